/*
 * Gson-serialisable snapshot of app preferences, split into maps by value type and stamped with
 * its creation time and the version that wrote it.
 */
package de.calbeto.musicfolderplayer.donatg;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PreferencesBackup {

    @SerializedName("creationDate")
    public Date creationDate = new Date();
    @SerializedName("versionCode")
    public Integer versionCode;
    @SerializedName("versionName")
    public String versionName;

    @SerializedName("integers")
    public Map<String, Integer> integers;
    @SerializedName("floats")
    public Map<String, Float> floats;
    @SerializedName("strings")
    public Map<String, String> strings;
    @SerializedName("booleans")
    public Map<String, Boolean> booleans;

    /**
     * All four maps start empty so callers can put values in directly, and creationDate is the
     * moment of construction.
     */
    public PreferencesBackup(Integer versionCode, String versionName) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        integers = new HashMap<>();
        floats = new HashMap<>();
        strings = new HashMap<>();
        booleans = new HashMap<>();
    }
}
