/*
 * Names disk-cache files by the MD5 of the URI. When the text after "://" is an existing non-empty
 * file, the file's length is appended first, so a file whose size changes gets a new cache name.
 */
package de.calbeto.musicfolderplayer.donatg;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UriCacheKeyGenerator implements com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator {

	@Override
	public String generate(String uri) { 	
		int pos = uri.indexOf("://");
		long size = 0;
		if (pos >= 0) {
			File file = new File(uri.substring(pos + 3));
			if (file != null && file.exists() && file.isFile()) {
				size = file.length();
			}
		}
		
		if (size > 0) {
			uri += "_" + size;
		}
		
	    byte[] data = uri.getBytes();
        byte[] digest = md5(data);
        // abs drops the sign so the name has no '-'. A 128-bit value in base 36 has at most 25
        // characters.
        BigInteger bi = new BigInteger(digest).abs();
        return bi.toString(36); // base36 of 128bit BigInteger
	}	
	
    private byte[] md5(byte[] data) {
        byte[] digest = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(data);
            digest = md.digest();
        } catch (NoSuchAlgorithmException e) {
        }
        return digest;
    }
}
