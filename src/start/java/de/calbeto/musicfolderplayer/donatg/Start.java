/*
 * main stores the optional folder argument in the start.music property and runs this class through
 * JUnitCore. The test then copies that folder, grants storage access, builds the launcher
 * activity, lets it settle and dumps its visible texts and a PNG. The process exit code is 0 only
 * when the test passed.
 */
package de.calbeto.musicfolderplayer.donatg;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of starting the app under Robolectric, as a launcher on a device would: the emulated device storage
 * is filled from the folder given on the command line, the storage permission is granted as a user does when asked,
 * then the launcher activity of the manifest is started (bindService reaches the manifest's real service, as on a device,
 * through robolectric.bindRealServices, set in the start's command line in pom.xml), the main looper runs, and the screen's text is printed and
 * a screenshot written to target/screen.png. Everything else is the app's own code.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        // A system property carries the argument because JUnit creates the test class itself and
        // passes it no arguments.
        if (args.length > 0) System.setProperty("start.music", args[0]);
        Result result = JUnitCore.runClasses(Start.class);
        // runClasses prints nothing by itself, so each failure's stack trace is written here.
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String music = System.getProperty("start.music", "");
        // An empty property, the default, skips the copy and starts on the emulated storage as it
        // is.
        if (!music.isEmpty()) copy(new File(music).toPath(), Environment.getExternalStorageDirectory().toPath());
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class comes from the manifest's launcher entry rather than being named in
        // the code.
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launch).create().start().postCreate(null).resume().visible().get();
        // Thirty rounds advance the paused main looper by 3 s of clock time in total, while the
        // real 100 ms sleeps let the app's background threads progress between rounds.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // The decor view is measured and laid out at exactly 480 by 800 px so that it fills the
        // bitmap of the same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // target/ is resolved against the working directory and must already exist, or
        // FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
    }

    /**
     * Walks the tree depth first, so texts print in view order; a view that is not VISIBLE skips
     * its whole subtree.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
    }

    private static void copy(Path from, Path to) throws Exception {
        try (var paths = Files.walk(from)) {
            // Files.walk yields each directory before its contents, so parent folders exist by the
            // time their files are copied.
            for (Path p : (Iterable<Path>) paths::iterator) {
                // Resolving the relative path as a string lets from and to belong to different
                // file systems.
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
