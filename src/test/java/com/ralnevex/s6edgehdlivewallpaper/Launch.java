/*
 * Drives the app the way a device would, in two tests that JUnit runs in name order. The order
 * matters because they share the static field saved. a_screen resolves the launcher activity
 * through the package manager and starts it. It then lets the activity's loop run, writes the
 * ImageView's bitmap to target/screen.png and keeps the raw bytes of the shared-preferences file.
 * b_wallpapers writes those bytes back so the engines read what the screen saved. It then hosts
 * theWps as wallpaper and as preview, and theWps2, through WallpaperHost, and prints what each
 * drew from engine fields and the shadow canvas. The helpers run, count and step are also used by
 * MainActivityTest and WallpaperTest.
 */
package com.ralnevex.s6edgehdlivewallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.widget.ImageView;
import host.WallpaperHost;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start, run by the README: the launcher opens the settings screen, whose frame is
 * written to target/screen.png; then the system runs theWps with the settings the screen saved,
 * as wallpaper and as preview, and theWps2.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Launch {
    /** The settings file as the screen left it; the device keeps it for the wallpaper. */
    static byte[] saved;

    /**
     * Path Android uses for the preferences file named S6EHDLWP, under the app's data directory;
     * the other tests open the same name with getSharedPreferences.
     */
    static File prefsFile() {
        return new File(RuntimeEnvironment.getApplication().getDataDir(), "shared_prefs/S6EHDLWP.xml");
    }

    /** Lets the main looper run for the given time, and background threads post to it. */
    static void run(int millis) throws InterruptedException {
        // Each pass sleeps 20 ms of real time so background threads can progress and post, then
        // advances the paused main looper by 30 ms. For example, run(600) makes 20 passes: 600 ms
        // of looper time and about 400 ms of wall time.
        for (int t = 0; t < millis; t += 30) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void a_screen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Takes the first activity that resolves for the launcher intent; get(0) throws if none
        // does.
        ActivityInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo;
        launcher.setClassName(info.packageName, info.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.name);
        // setup() drives create, start, resume and visible, so the activity is on screen before
        // its loop is run.
        Activity screen = Robolectric.buildActivity(type, launcher).setup().get();
        run(600);
        // The casts require ivStart to hold a BitmapDrawable.
        Bitmap frame = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.ivStart)).getDrawable()).getBitmap();
        File png = new File("target/screen.png");
        // The path is relative to the working directory, so a target directory must exist there or
        // the stream throws.
        try (FileOutputStream out = new FileOutputStream(png)) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + frame.getWidth() + "x" + frame.getHeight() + " written to " + png);
        File prefs = prefsFile();
        // null when the screen saved nothing; b_wallpapers then leaves the preferences alone and
        // the engines start without chosen settings.
        saved = prefs.exists() ? Files.readAllBytes(prefs.toPath()) : null;
    }

    @Test
    public void b_wallpapers() throws Exception {
        if (saved != null) {
            // mkdirs first, since the shared_prefs directory may not exist yet when the bytes are
            // written back.
            prefsFile().getParentFile().mkdirs();
            Files.write(prefsFile().toPath(), saved);
        }
        WallpaperHost wallpaper = new WallpaperHost(theWps.class, false, 1080, 1920);
        wallpaper.setVisible(true);
        // A fixed 300 single tasks bounds how many frames theWps draws before its fields are read.
        step(300);
        WallpaperService.Engine engine = wallpaper.engine();
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // Private engine fields are read by name through reflection, so renaming one breaks this
        // line at run time, not at compile time.
        int idxFG = ReflectionHelpers.getField(engine, "idxFG");
        int idxBG = ReflectionHelpers.getField(engine, "idxBG");
        Object[] sets = ReflectionHelpers.getField(engine, "setInfo");
        int baseId = ReflectionHelpers.getField(sets[idxFG], "baseId");
        // The background's name comes from R.raw.bg00 plus idxBG, which only works while the bg
        // resources have consecutive ids in index order.
        System.out.println("theWps: set " + idxFG + " (" + res.getResourceEntryName(baseId) + "), background "
                + idxBG + " (" + res.getResourceEntryName(R.raw.bg00 + idxBG) + "), drew "
                + count(wallpaper, "raw/bg") + " frames, stands on frame " + ReflectionHelpers.getField(engine, "frn"));
        wallpaper.destroy();

        WallpaperHost preview = new WallpaperHost(theWps.class, true, 1080, 1920);
        preview.setVisible(true);
        step(20);
        System.out.println("theWps preview: drew its READY lines " + count(preview, "READY !") + " times");
        preview.destroy();

        WallpaperHost reset = new WallpaperHost(theWps2.class, false, 1080, 1920);
        reset.setVisible(true);
        // run gives theWps2 3000 ms of looper time in 100 steps of 30 ms, with real time for any
        // threads it starts.
        run(3000);
        System.out.println("theWps2: drew its reset screen " + count(reset, "FULL RESET") + " times in 3 s");
    }

    /** How many times the text, or the resource named, was drawn on the host's surface. */
    static int count(WallpaperHost host, String drawn) {
        // The legacy canvas shadow records bitmap draws in its description text and drawText calls
        // in a separate history, so both are searched.
        ShadowLegacyCanvas canvas = (ShadowLegacyCanvas) shadowOf(host.canvas());
        // split treats drawn as a regular expression, and the limit -1 keeps trailing empty
        // pieces, so pieces minus one is the match count even when a match ends the text. For
        // example, "x raw/bg y raw/bg" splits into 3 pieces, giving 2.
        int n = canvas.getDescription().split(drawn, -1).length - 1;
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            // A text draw counts only when its whole string equals drawn.
            n += drawn.equals(canvas.getDrawnTextEvent(i).text) ? 1 : 0;
        }
        return n;
    }

    /** Runs the main looper task by task, a millisecond apart, since a 0 ms loop never idles. */
    static void step(int tasks) {
        for (int i = 0; i < tasks; i++) {
            // Advancing the clock by 1 ms before each task lets delayed posts fall due one by one.
            ShadowSystemClock.advanceBy(Duration.ofMillis(1));
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }
}
