/*
 * Tests theWps and theWps2 by hosting them through WallpaperHost at 1080x1920. choose writes the
 * settings into the S6EHDLWP preferences before the host attaches. Time passes by idling the
 * paused main looper, and what an engine drew is read back from its surface's shadow canvas. drawn
 * parses bitmap draws into resource name and placement, frames reduces them to one frame number
 * per frame, and texts counts drawText calls. The @After hook destroys whatever host is left, so
 * tests that destroy it themselves set host to null.
 */
package com.ralnevex.s6edgehdlivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import host.WallpaperHost;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** theWps and theWps2, run by the wallpaper system's stand-in as the system runs them. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
    /**
     * Group 1 is the resource name after raw/; group 2 is the rest of the line, holding position
     * and matrix.
     */
    static final Pattern DRAWN = Pattern.compile("raw/(\\w+)(.*)");
    WallpaperHost host;

    @After
    public void detach() throws Exception {
        if (host != null) {
            host.destroy();
        }
    }

    /** Saves the settings as the screen does. */
    static void choose(int fg, int bg, int speed, int motion, int pos) {
        // commit writes before returning, so an engine attached afterwards reads these values.
        RuntimeEnvironment.getApplication().getSharedPreferences("S6EHDLWP", Context.MODE_PRIVATE).edit()
                .putInt("idxFG", fg).putInt("idxBG", bg).putInt("idxSpeed", speed)
                .putInt("idxMotion", motion).putInt("idxPos", pos).commit();
    }

    WallpaperHost show(Class<? extends WallpaperService> type, boolean preview)
            throws Exception {
        // Replaces host, so a test that shows twice must destroy the first host itself.
        host = new WallpaperHost(type, preview, 1080, 1920);
        host.setVisible(true);
        return host;
    }

    static void idle(int millis) {
        // idleFor runs every task falling due within the fake time, including ones posted
        // meanwhile.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Each bitmap drawn on the surface: its resource name and how it was placed. */
    List<String[]> drawn() {
        List<String[]> all = new ArrayList<>();
        for (String line : shadowOf(host.canvas()).getDescription().split("\n")) {
            Matcher m = DRAWN.matcher(line);
            if (m.find()) {
                all.add(new String[] {m.group(1), m.group(2)});
            }
        }
        return all;
    }

    /** The frame numbers of the strips drawn, one a frame. */
    List<Integer> frames() {
        List<Integer> frames = new ArrayList<>();
        List<String[]> all = drawn();
        for (int i = 0; i < all.size(); i++) {
            // Each frame starts with its background, and the next draw is the strip, whose name
            // ends in four frame digits; for example, s_led_green_n0003 gives 3. A background must
            // therefore be followed by a strip draw.
            if (all.get(i)[0].startsWith("bg")) {
                String strip = all.get(i + 1)[0];
                frames.add(Integer.parseInt(strip.substring(strip.length() - 4)));
            }
        }
        return frames;
    }

    int texts(String text) {
        return Launch.count(host, text);
    }

    @Test
    public void playsTheChosenSetOverItsBackgroundScaledToTheSurface() throws Exception {
        choose(2, 3, 2, 0, 1);
        show(theWps.class, false);
        idle(95);
        List<String[]> all = drawn();
        // The expected scale is surface size over 720x1280; for example, a 1080x1920 surface gives
        // 1.5 in both directions.
        int width = ReflectionHelpers.getField(host.engine(), "sur_width");
        int height = ReflectionHelpers.getField(host.engine(), "sur_height");
        assertEquals("bg03", all.get(0)[0]);
        assertTrue(all.get(0)[1].contains("scaled by (" + width / 720f + "," + height / 1280f + ")"));
        assertEquals("s_led_green_n0000", all.get(1)[0]);
        // 95 ms at speed 2 draws at 0, 30, 60 and 90 ms, so frames 0 to 3 appear.
        assertEquals(List.of(0, 1, 2, 3), frames());
    }

    @Test
    public void playsTheDefaultsWhenNothingWasChosen() throws Exception {
        show(theWps.class, false);
        // With nothing chosen, the run is bounded to 40 single tasks.
        Launch.step(40);
        assertEquals("bg00", drawn().get(0)[0]);
        assertEquals("s_led_red_n0000", drawn().get(1)[0]);
        assertTrue(frames().size() > 30);
        assertEquals(List.of(0, 1, 2, 3), frames().subList(0, 4));
    }

    @Test
    public void forwardWrapsToTheFirstFrameAfterTheLast() throws Exception {
        choose(13, 0, 2, 0, 1);
        show(theWps.class, false);
        idle(30 * 22);
        // 660 ms gives 23 frames of set 13; the 20th to 23rd show frame 20 wrapping to 0.
        assertEquals(List.of(19, 20, 0, 1), frames().subList(19, 23));
    }

    @Test
    public void backwardWrapsToTheLastFrame() throws Exception {
        choose(13, 0, 2, 1, 1);
        show(theWps.class, false);
        idle(90);
        // Backward from frame 0 goes straight to 20, set 13's last frame.
        assertEquals(List.of(0, 20, 19, 18), frames().subList(0, 4));
    }

    @Test
    public void randomWalksOneFrameAtATime() throws Exception {
        choose(13, 0, 2, 2, 1);
        show(theWps.class, false);
        idle(30 * 100);
        List<Integer> frames = frames();
        for (int i = 1; i < frames.size(); i++) {
            // Adding 21 before % 21 keeps the step positive: 20 to 0 gives 1, and 0 to 20 gives
            // 20.
            int move = (frames.get(i) - frames.get(i - 1) + 21) % 21;
            assertTrue(frames.subList(i - 1, i + 1).toString(), move == 1 || move == 20);
        }
    }

    @Test
    public void sineSwingsOverTheSet() throws Exception {
        choose(1, 0, 2, 3, 1);
        show(theWps.class, false);
        idle(30 * 60);
        List<Integer> frames = frames();
        for (int i = 1; i < frames.size(); i++) {
            // Frame i, from 1 on, is 59 * (sin(0.08 i) + 1) / 2, truncated; for example, i = 1
            // gives 59 * 0.53996 = 31.86, so 31.
            assertEquals((int) (59 * ((Math.sin(0.08 * i) + 1.0) / 2.0)), (int) frames.get(i));
        }
    }

    @Test
    public void leftStripIsMirroredButForSets14And24() throws Exception {
        choose(1, 0, 2, 0, 0);
        show(theWps.class, false);
        idle(10);
        // Position 0 draws the background and one strip; set 1's strip is flipped and shifted 120
        // pixels, while set 14's has no pre-transform.
        assertEquals(2, drawn().size());
        assertTrue(drawn().get(1)[1].contains("scale -1.0 1.0, translate 120.0 0.0"));
        host.destroy();
        choose(14, 0, 2, 0, 0);
        show(theWps.class, false);
        idle(10);
        assertEquals(2, drawn().size());
        assertTrue(drawn().get(1)[1].contains("pre=[]"));
    }

    @Test
    public void rightStripStandsAtTheRightEdgeAndBothDrawsTwo() throws Exception {
        choose(1, 0, 2, 0, 1);
        show(theWps.class, false);
        idle(10);
        assertEquals(2, drawn().size());
        // Position 1 draws the strip at (600,0); position 2 draws both, flipped first.
        assertTrue(drawn().get(1)[1].startsWith(" at (600,0)"));
        host.destroy();
        choose(1, 0, 2, 0, 2);
        show(theWps.class, false);
        idle(10);
        assertEquals(3, drawn().size());
        assertTrue(drawn().get(1)[1].contains("scale -1.0 1.0"));
        assertTrue(drawn().get(2)[1].startsWith(" at (600,0)"));
    }

    @Test
    public void speedSetsTheIntervalBetweenFrames() throws Exception {
        choose(1, 0, 1, 0, 1);
        show(theWps.class, false);
        // The interval depends on set as well as speed. At speed 1, set 1 draws 10 frames in 1199
        // ms and set 24 draws 3 in 2999 ms. At speed 0 only one frame appears in a minute, and set
        // 0 at speed 3 shows only frame 0.
        idle(1199);
        assertEquals(10, frames().size());
        host.destroy();
        choose(24, 0, 1, 0, 1);
        show(theWps.class, false);
        idle(2999);
        assertEquals(3, frames().size());
        host.destroy();
        choose(1, 0, 0, 0, 1);
        show(theWps.class, false);
        idle(60000);
        assertEquals(1, frames().size());
        host.destroy();
        choose(0, 0, 3, 0, 1);
        show(theWps.class, false);
        idle(60000);
        assertEquals(List.of(0), frames());
    }

    @Test
    public void goFromTheScreenReloadsTheRunningWallpaperWithinASecond() throws Exception {
        choose(1, 0, 1, 0, 1);
        show(theWps.class, false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
        android.app.WallpaperManager.getInstance(RuntimeEnvironment.getApplication())
                .setWallpaperComponent(new android.content.ComponentName(RuntimeEnvironment.getApplication(), theWps.class));
        idle(1000);
        // MainActivityTest is used as a helper object, so its screen shares this test's
        // preferences and main looper with the running engine.
        MainActivityTest screen = new MainActivityTest();
        screen.open();
        // FG_PLUS moves the set from 1 to 2, and GO, with theWps running, writes flagUpdate 1.
        screen.tap(MainActivityTest.FG_PLUS, MainActivityTest.GO);
        assertTrue(screen.screen.isFinishing());
        int before = drawn().size();
        idle(1000);
        List<String[]> after = drawn().subList(before, drawn().size());
        // Within a second the engine draws set 2's strip, whatever the frame, and sets flagUpdate
        // back to 0.
        assertEquals("s_led_green_n0000", after.get(after.size() - 1)[0].replaceAll("n\\d+", "n0000"));
        assertEquals(0, RuntimeEnvironment.getApplication().getSharedPreferences("S6EHDLWP", 0).getInt("flagUpdate", -1));
    }

    @Test
    public void previewLoadsNothingAndSaysReadyEachTimeItShows() throws Exception {
        show(theWps.class, true);
        // The preview draws READY and its instruction once, with no bitmaps and no bmapBG; showing
        // it again draws READY once more.
        idle(5000);
        assertEquals(1, texts("READY !"));
        assertEquals(1, texts("Press: Set Wallpaper"));
        assertEquals(0, texts("WARNING: NOT ENOUGH MEMORY !!!"));
        assertNull(ReflectionHelpers.getField(host.engine(), "bmapBG"));
        host.setVisible(false);
        idle(100);
        host.setVisible(true);
        idle(100);
        assertEquals(2, texts("READY !"));
        assertEquals(0, drawn().size());
    }

    @Test
    public void hiddenOrDestroyedStopsDrawingAndShownGoesOn() throws Exception {
        choose(1, 0, 1, 0, 1);
        show(theWps.class, false);
        idle(300);
        // Hiding stops frame draws, showing resumes them, and after destroy no frame follows.
        host.setVisible(false);
        idle(10);
        int shown = frames().size();
        idle(1000);
        assertEquals(shown, frames().size());
        host.setVisible(true);
        idle(300);
        assertTrue(frames().size() > shown);
        host.destroy();
        idle(10);
        int destroyed = frames().size();
        idle(1000);
        assertEquals(destroyed, frames().size());
        host = null;
    }

    @Test
    public void resetWallpaperDrawsItsBlackScreenEvery600msWhileShown() throws Exception {
        show(theWps2.class, false);
        // 1800 ms covers draws at 0, 600, 1200 and 1800 ms, hence 4. While hidden nothing is
        // drawn, showing draws at once, and after destroy nothing more is drawn.
        idle(1800);
        assertEquals(4, texts("FULL RESET"));
        assertEquals(4, texts("1. SET (this) WALLPAPER"));
        assertEquals(4, texts("2. Run App Again (Normally)"));
        host.setVisible(false);
        idle(1200);
        assertEquals(4, texts("FULL RESET"));
        host.setVisible(true);
        idle(10);
        assertEquals(5, texts("FULL RESET"));
        host.destroy();
        idle(1200);
        assertEquals(5, texts("FULL RESET"));
        host = null;
    }

    @Test
    public void aRedrawWhileTheSurfaceIsGoneDoesNotCrash() throws Exception {
        choose(1, 0, 1, 0, 1);
        for (Class<? extends WallpaperService> type : List.of(theWps2.class, theWps.class)) {
            show(type, false);
            idle(10);
            // Releasing the surface makes later timed redraws find it invalid; each type runs 1200
            // ms so, then is destroyed, and the test passes if nothing throws.
            host.engine().getSurfaceHolder().getSurface().release();
            idle(1200);
            host.destroy();
        }
        host = null;
    }
}
