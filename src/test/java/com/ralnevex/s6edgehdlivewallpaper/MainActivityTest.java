/*
 * Tests the settings screen through its single ImageView, ivStart. touch takes points in the
 * bitmap's own pixels, maps them through the view's image matrix and dispatches down and up
 * events. settle then lets the screen's loop and thumbnail threads repaint. Results are read back
 * by sampling pixels of the shown bitmap against thumbnail resources or yellow, and by reading the
 * S6EHDLWP preferences the screen writes. Each test starts from a screen built in open, whose
 * first-run state assertScreen checks as fg 1, bg 0, speed 4, motion 0 and position 2.
 */
package com.ralnevex.s6edgehdlivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.ImageView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The settings screen, opened as the launcher opens it and tapped as a finger taps it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * Points are x and y in the 720-pixel-wide bitmap; touch maps them to view coordinates, so
     * they hold whatever size the view is laid out at.
     */
    static final int[] FG_MINUS = {476, 101}, FG_PLUS = {629, 101}, BG_MINUS = {476, 302}, BG_PLUS = {629, 302},
            SPEED_MINUS = {476, 489}, SPEED_PLUS = {629, 489}, MODE_MINUS = {476, 662}, MODE_PLUS = {629, 662},
            POS_MINUS = {476, 833}, POS_PLUS = {629, 833}, GO = {133, 1041}, RESTART = {133, 1223},
            ADS = {492, 1098}, NOWHERE = {200, 600};
    /**
     * The colour the tests expect for a pressed control and for the selected speed, motion and
     * position marks.
     */
    static final int YELLOW = Color.rgb(255, 255, 0);

    ActivityController<MainActivity> controller;
    MainActivity screen;

    @Before
    public void open() throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        screen = controller.get();
        // Lets the first repaints and thumbnail loads finish before any test reads pixels.
        settle();
    }

    /** Lets the 30 ms loop and the thumbnail threads run. */
    static void settle() throws InterruptedException {
        // This is 10 looper steps of 30 ms, with 20 ms real sleeps between them.
        Launch.run(300);
    }

    void touch(int action, int[] at) {
        ImageView view = screen.findViewById(R.id.ivStart);
        float[] point = {at[0], at[1]};
        // The image matrix maps bitmap pixels onto the view, so mapping the point gives the view
        // coordinate a finger would touch.
        view.getImageMatrix().mapPoints(point);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, point[0], point[1], 0));
    }

    /**
     * Sends each button's down and up back to back without running the loop, so several presses
     * queue before any repaint; tap adds settle after them.
     */
    void press(int[]... buttons) {
        for (int[] at : buttons) {
            touch(MotionEvent.ACTION_DOWN, at);
            touch(MotionEvent.ACTION_UP, at);
        }
    }

    void tap(int[]... buttons) throws InterruptedException {
        press(buttons);
        settle();
    }

    int pixel(int x, int y) {
        ImageView view = screen.findViewById(R.id.ivStart);
        // Samples the bitmap, not the view, so x and y are bitmap pixels like the touch points.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(x, y);
    }

    /** Whether the 40x20 box at (x, y), where the code writes an index text, holds a light pixel. */
    boolean lightPixelIn(int x, int y) {
        for (int i = x; i < x + 40; i++) {
            for (int j = y; j < y + 20; j++) {
                // Only the red channel is checked; above 120 counts as light.
                if (Color.red(pixel(i, j)) > 120) {
                    return true;
                }
            }
        }
        return false;
    }

    static int colourOf(int rawId) {
        // A thumbnail is recognised by its top-left pixel, which relies on the thumbnails
        // differing there.
        return BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), rawId).getPixel(0, 0);
    }

    static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; the name matches the file Launch.prefsFile reads.
        return RuntimeEnvironment.getApplication().getSharedPreferences("S6EHDLWP", 0);
    }

    /**
     * One sample per setting: the foreground thumbnail at (100,100), the background at (100,300),
     * and a yellow mark whose x follows the index. For example, speed 4 gives x 28 + 4 * 84.5 =
     * 366, motion 2 gives 10 + 192 = 202, and position 1 gives 163.
     */
    void assertScreen(int fg, int bg, int speed, int motion, int pos) {
        assertEquals(colourOf(R.raw.i_th_s00 + fg), pixel(100, 100));
        assertEquals(colourOf(R.raw.i_th_bg00 + bg), pixel(100, 300));
        assertEquals(YELLOW, pixel((int) (28 + speed * 84.5f), 503));
        assertEquals(YELLOW, pixel(10 + motion * 96, 672));
        assertEquals(YELLOW, pixel(63 + pos * 100, 845));
    }

    void assertSaved(String key, int value) {
        // A default of -1 makes a missing key fail against any real index.
        assertEquals(value, prefs().getInt(key, -1));
    }

    @Test
    public void opensWithDefaultsOnFirstRun() {
        // A 720-pixel-wide bitmap is the width the touch points assume.
        assertEquals(720, ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.ivStart)).getDrawable())
                .getBitmap().getWidth());
        Bitmap start = BitmapFactory.decodeResource(screen.getResources(), R.raw.iv_start);
        // Away from the controls, the pixels must equal those of the iv_start resource.
        assertEquals(start.getPixel(100, 1000), pixel(100, 1000));
        assertEquals(start.getPixel(600, 1000), pixel(600, 1000));
        assertScreen(1, 0, 4, 0, 2);
        // Both index boxes must show text.
        assertTrue(lightPixelIn(157, 8) && lightPixelIn(157, 209));
    }

    @Test
    public void touchDownHighlightsAndReleaseClears() throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, FG_PLUS);
        settle();
        // A down alone paints the highlight; an up away from every control clears it.
        assertEquals(YELLOW, pixel(555, 101));
        touch(MotionEvent.ACTION_UP, NOWHERE);
        settle();
        assertNotEquals(YELLOW, pixel(555, 101));
    }

    @Test
    public void foregroundStepsAndWraps() throws InterruptedException {
        // From fg 1, one minus gives 0 and the next wraps to 24; plus from 24 wraps back to 0.
        tap(FG_MINUS);
        assertScreen(0, 0, 4, 0, 2);
        assertSaved("idxFG", 0);
        tap(FG_MINUS);
        assertScreen(24, 0, 4, 0, 2);
        assertSaved("idxFG", 24);
        tap(FG_PLUS);
        assertScreen(0, 0, 4, 0, 2);
        assertSaved("idxFG", 0);
    }

    @Test
    public void backgroundStepsAndWraps() throws InterruptedException {
        // bg wraps the same way: 0 minus one gives 5, and 5 plus one gives 0.
        tap(BG_MINUS);
        assertScreen(1, 5, 4, 0, 2);
        assertSaved("idxBG", 5);
        tap(BG_PLUS);
        assertScreen(1, 0, 4, 0, 2);
        assertSaved("idxBG", 0);
        tap(BG_PLUS);
        assertScreen(1, 1, 4, 0, 2);
        assertSaved("idxBG", 1);
    }

    @Test
    public void speedStopsAtItsEnds() throws InterruptedException {
        // Speed starts at its top, 4, so plus changes nothing; four minuses reach 0, and the fifth
        // leaves it there.
        tap(SPEED_PLUS);
        assertScreen(1, 0, 4, 0, 2);
        tap(SPEED_MINUS, SPEED_MINUS, SPEED_MINUS, SPEED_MINUS, SPEED_MINUS);
        assertScreen(1, 0, 0, 0, 2);
        assertSaved("idxSpeed", 0);
        tap(SPEED_PLUS);
        assertScreen(1, 0, 1, 0, 2);
        assertSaved("idxSpeed", 1);
    }

    @Test
    public void motionModeStopsAtItsEnds() throws InterruptedException {
        // Motion starts at its bottom, 0; the fourth plus cannot pass 3.
        tap(MODE_MINUS);
        assertScreen(1, 0, 4, 0, 2);
        tap(MODE_PLUS, MODE_PLUS, MODE_PLUS, MODE_PLUS);
        assertScreen(1, 0, 4, 3, 2);
        assertSaved("idxMotion", 3);
        tap(MODE_MINUS);
        assertScreen(1, 0, 4, 2, 2);
        assertSaved("idxMotion", 2);
    }

    @Test
    public void positionStopsAtItsEnds() throws InterruptedException {
        // Position starts at its top, 2, and the third minus cannot pass 0.
        tap(POS_PLUS);
        assertScreen(1, 0, 4, 0, 2);
        tap(POS_MINUS, POS_MINUS, POS_MINUS);
        assertScreen(1, 0, 4, 0, 0);
        assertSaved("idxPos", 0);
        tap(POS_PLUS);
        assertScreen(1, 0, 4, 0, 1);
        assertSaved("idxPos", 1);
    }

    @Test
    public void goWithNoLiveWallpaperOpensTheChooserForTheWallpaper() throws InterruptedException {
        // With no live wallpaper set, GO starts the chooser with theWps preselected and closes the
        // screen without writing flagUpdate.
        tap(GO);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.getAction());
        assertEquals(new ComponentName(screen, theWps.class),
                chooser.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, ComponentName.class));
        assertTrue(screen.isFinishing());
        assertFalse(prefs().contains("flagUpdate"));
    }

    @Test
    public void goWhileTheWallpaperRunsAsksItToReload() throws Exception {
        // Robolectric's WallpaperManager requires this permission before setWallpaperComponent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
        WallpaperManager.getInstance(screen).setWallpaperComponent(new ComponentName(screen, theWps.class));
        settle();
        tap(GO);
        // With theWps already the wallpaper, GO writes flagUpdate 1 instead of starting an
        // activity; WallpaperTest checks that the running engine sets it back to 0.
        assertSaved("flagUpdate", 1);
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void restartOpensTheChooserForTheResetWallpaper() throws InterruptedException {
        tap(RESTART);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.getAction());
        assertEquals(new ComponentName(screen, theWps2.class),
                chooser.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, ComponentName.class));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void adsOpensTheStorePageAndStays() throws InterruptedException {
        tap(ADS);
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.example.livewallpapers"),
                store.getData());
        // Unlike GO and RESTART, this leaves the screen open.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void onlyTheButtonUnderTheReleaseFires() throws InterruptedException {
        // A control fires on release at the release point: an up over nothing fires none, and an
        // up over BG_PLUS steps bg, not fg. The save then still holds idxFG 1.
        touch(MotionEvent.ACTION_DOWN, FG_PLUS);
        touch(MotionEvent.ACTION_UP, NOWHERE);
        settle();
        assertFalse(prefs().contains("idxFG"));
        assertScreen(1, 0, 4, 0, 2);
        touch(MotionEvent.ACTION_DOWN, FG_PLUS);
        touch(MotionEvent.ACTION_UP, BG_PLUS);
        settle();
        assertScreen(1, 1, 4, 0, 2);
        assertSaved("idxFG", 1);
    }

    @Test
    public void adPageButtonsDoNotAnswerOnTheControlPage() throws InterruptedException {
        // A down at (200,200) must not highlight (53,200) on this page.
        touch(MotionEvent.ACTION_DOWN, new int[] {200, 200});
        settle();
        assertNotEquals(YELLOW, pixel(53, 200));
    }

    @Test
    public void closingWhileThumbnailsLoadDoesNotCrash() throws InterruptedException {
        // Without settle, thumbnail work is still pending when the activity is destroyed; settle
        // lets it finish afterwards, and the test passes if nothing throws.
        press(FG_PLUS, BG_PLUS);
        controller.pause().stop().destroy();
        settle();
    }

    @Test
    public void savedSettingsComeBackAfterARestart() throws InterruptedException {
        // One step on each control from the first-run state gives 2, 1, 3, 1, 1, which a new
        // activity must read back from the preferences.
        tap(FG_PLUS, BG_PLUS, SPEED_MINUS, MODE_PLUS, POS_MINUS);
        controller.pause().stop().destroy();
        screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        assertScreen(2, 1, 3, 1, 1);
    }
}
