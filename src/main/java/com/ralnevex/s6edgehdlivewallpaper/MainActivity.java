/*
 * Shows a settings screen drawn by hand into one 720x1280 bitmap and turns taps on fixed
 * rectangles into changes to five indices: foreground, background, speed, motion and position. A
 * touch is mapped back into bitmap coordinates, and screenPress/screenUnpress hit-test it against
 * btInfo for the current page. Each change is saved to SharedPreferences right away. Foreground
 * and background changes also start a worker-thread decode of the matching thumbnail. A handler
 * loop, started in onResume and stopped in onPause/onDestroy, calls checkService and draw about
 * every 30 ms. onCreate must build the bitmaps, canvases and paints before that loop first runs.
 */
package com.ralnevex.s6edgehdlivewallpaper;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class MainActivity extends Activity {

    /**
     * Shared by both thumbnail decode threads and the start image; inScaled is off, so decoded
     * bitmaps keep their file's pixel size and the hard-coded coordinates below stay valid.
     */
    BitmapFactory.Options options = null;
    /**
     * Decoded background, redrawn at the start of each control-page frame to wipe the previous
     * frame's markers.
     */
    Bitmap bmapStart_pre = null;
    Bitmap bmapStart = null;

    /**
     * 378x140 preview drawn at (5,38); a decode thread repaints it after each foreground change.
     */
    Bitmap bmapFG_thumb = null;
    Bitmap bmapTmp_thumb_fg = null;
    Canvas canvasFG_thumb = null;

    /**
     * Same size as the foreground preview, drawn at (5,240).
     */
    Bitmap bmapBG_thumb = null;
    Bitmap bmapTmp_thumb_bg = null;
    Canvas canvasBG_thumb = null;

    Canvas canvasStart = null;


    Paint paintDefault = null;
    Paint paintButton = null;
    Paint paintOutline = null;

    Paint paintSpeed = null;

    ImageView ivStart = null;

    // Touch position (TEMPORARY ONLY!)
    double tx, ty;

    // Temporary string
    String strTmp = "";

    // Indices
    int idxFG = 0;
    /**
     * Inclusive maximum: 25 foreground choices, 0 to 24, wrapping at both ends.
     */
    int idxFG_last = 24;
    int idxBG = 0;
    /**
     * Inclusive maximum: 6 background choices, 0 to 5, wrapping.
     */
    int idxBG_last = 5;

    // Counter
    int counter = 0;

    // Speed index
    int idxSpeed = 1;
    /**
     * Speed is clamped to 0..4, not wrapped; the starting value is replaced by getPrefs in
     * onCreate.
     */
    int idxSpeed_last = 4;

    // Move Mode index
    int idxMotion = 0;
    /**
     * Motion is clamped to 0..3.
     */
    int idxMotion_last = 3;

    // Position index
    int idxPos = 0;
    /**
     * Position is clamped to 0..2.
     */
    int idxPos_last = 2;

    // Filename
    public String strFilename = "S6EHDLWP";

    // Service classpath+name
    public String strService = "com.ralnevex.s6edgehdlivewallpaper.theWps";

    // Current service name
    public String strService_cur = "";

    // WPmanager
    WallpaperManager wpm = null;

    // Flag
    public boolean flagRunning = false;


    // Buttons (struct)
    class bt_info {
        /**
         * Set on ACTION_DOWN when the touch lies inside r, and cleared for every button on
         * ACTION_UP; draw outlines a button while it is set.
         */
        boolean flagPressed = false;
        /**
         * Uses bitmap coordinates; Rect.contains takes left/top as inside and right/bottom as
         * outside, and an empty rect contains no point.
         */
        Rect r;
        /**
         * PAGE_CONTROL unless set after construction, as the ad buttons' are.
         */
        int onPage;

        bt_info (int L, int T, int R, int B) {
            onPage = PAGE_CONTROL;
            r = new Rect(L, T, R, B);
        }

        /**
         * A button only matches on its own page, so control buttons are inert on the ads page and
         * the reverse.
         */
        public boolean gotPressed (int ix, int iy, int p) {
            return r.contains(ix, iy) && p == onPage;
        }
    }

    // Buttons (variables)
    public int BUT_FG_MINUS = 0;
    public int BUT_FG_PLUS = 1;
    public int BUT_BG_MINUS = 2;
    public int BUT_BG_PLUS = 3;
    public int BUT_SPEED_MINUS = 4;
    public int BUT_SPEED_PLUS = 5;
    public int BUT_MODE_MINUS = 6;
    public int BUT_MODE_PLUS = 7;
    public int BUT_POS_MINUS = 8;
    public int BUT_POS_PLUS = 9;
    public int BUT_GO = 10;
    public int BUT_RESTART = 11;
    public int BUT_ADS = 12;

    public int BUT_AD01 = 13;
    public int BUT_AD02 = 14;
    public int BUT_AD03 = 15;
    public int BUT_AD04 = 16;
    public int BUT_AD_BACK = 17;

    public int BUTTON_MAX = 18;
    bt_info[] btInfo;

    // Pages
    public int PAGE_CONTROL = 0;
    public int PAGE_ADS = 1;

    // Current page
    int page = PAGE_CONTROL;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Fullscreen
        final View decorView = getWindow().getDecorView();
        // Hides the status bar. getActionBar may return null or throw on some themes, and that
        // failure is swallowed.
        final int uiOption = View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOption);
        try { getActionBar().hide(); } catch (Exception e) {}

        // Buttons
        btInfo = new bt_info[BUTTON_MAX];
        // Fills every slot with an empty rect first, so the loops over all BUTTON_MAX entries
        // never meet null.
        for (int i = 0; i < BUTTON_MAX; i++) {
            btInfo[i] = new bt_info(0, 0, 0, 0);    // (default values)
        }
        // Left column is minus (x 406..547) and right column is plus (x 555..703); each row lines
        // up with one setting.
        btInfo[BUT_FG_MINUS] = new bt_info(406, 21, 547, 181);
        btInfo[BUT_FG_PLUS] = new bt_info(555, 21, 703, 181);

        btInfo[BUT_BG_MINUS] = new bt_info(406, 222, 547, 383);
        btInfo[BUT_BG_PLUS] = new bt_info(555, 222, 703, 383);

        btInfo[BUT_SPEED_MINUS] = new bt_info(406, 409, 547, 569);
        btInfo[BUT_SPEED_PLUS] = new bt_info(555, 409, 703, 569);

        btInfo[BUT_MODE_MINUS] = new bt_info(406, 582, 547, 742);
        btInfo[BUT_MODE_PLUS] = new bt_info(555, 582, 703, 742);

        btInfo[BUT_POS_MINUS] = new bt_info(406, 754, 547, 913);
        btInfo[BUT_POS_PLUS] = new bt_info(555, 754, 703, 913);

        btInfo[BUT_GO] = new bt_info(9, 923, 257, 1160);
        btInfo[BUT_RESTART] = new bt_info(9, 1174, 257, 1273);
        btInfo[BUT_ADS] = new bt_info(274, 923, 710, 1273);

        // Ad buttons
        btInfo[BUT_AD01] = new bt_info(53, 9, 659, 247);
        // Ad buttons only react when page equals PAGE_ADS.
        btInfo[BUT_AD01].onPage = PAGE_ADS;
        btInfo[BUT_AD02] = new bt_info(53, 252, 659, 491);
        btInfo[BUT_AD02].onPage = PAGE_ADS;
        btInfo[BUT_AD03] = new bt_info(53, 496, 659, 734);
        btInfo[BUT_AD03].onPage = PAGE_ADS;
        btInfo[BUT_AD04] = new bt_info(53, 740, 659, 978);
        btInfo[BUT_AD04].onPage = PAGE_ADS;
        btInfo[BUT_AD_BACK] = new bt_info(158, 984, 552, 1097);
        btInfo[BUT_AD_BACK].onPage = PAGE_ADS;

        // BitmapFactory option
        options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inScaled = false;
        options.inSampleSize = 1;
        // Asks for a mutable bitmap from each decode.
        options.inMutable = true;

        // Typeface
        Typeface tf = Typeface.create("sans", Typeface.NORMAL);

        // Paint
        paintDefault = new Paint(Paint.FILTER_BITMAP_FLAG);
        paintDefault.setTypeface(tf);
        paintDefault.setTextSize(20);
        paintDefault.setColor(Color.rgb(200, 200, 200));
        paintDefault.setStyle(Paint.Style.FILL);
        paintDefault.setStrokeWidth(1);
        paintDefault.setAntiAlias(true);

        // Yellow stroke for the selection boxes and the pressed-button outlines.
        paintButton = new Paint(Paint.FILTER_BITMAP_FLAG);
        paintButton.setTypeface(tf);
        paintButton.setTextSize(24);
        paintButton.setColor(Color.rgb(255, 255, 0));
        paintButton.setStyle(Paint.Style.STROKE);
        paintButton.setStrokeWidth(3.5f);
        paintButton.setAntiAlias(true);

        // Thin white frame drawn around both thumbnails.
        paintOutline = new Paint(Paint.FILTER_BITMAP_FLAG);
        paintOutline.setTypeface(tf);
        paintOutline.setTextSize(24);
        paintOutline.setColor(Color.rgb(255, 255, 255));
        paintOutline.setStyle(Paint.Style.STROKE);
        paintOutline.setStrokeWidth(1.5f);
        paintOutline.setAntiAlias(true);

        paintSpeed = new Paint(Paint.FILTER_BITMAP_FLAG);
        paintSpeed.setTypeface(tf);
        paintSpeed.setTextSize(24);
        paintSpeed.setColor(Color.rgb(255, 255, 0));
        paintSpeed.setStyle(Paint.Style.FILL);
        paintSpeed.setStrokeWidth(3f);
        paintSpeed.setAntiAlias(true);



        // Create FG/BG preview bitmaps
        bmapFG_thumb = Bitmap.createBitmap(378, 140, Bitmap.Config.ARGB_8888);
        // Black until the first foreground decode is drawn into it.
        bmapFG_thumb.eraseColor(Color.rgb(0, 0, 0));
        // Density 0 means Bitmap.DENSITY_NONE, so drawing this bitmap applies no density scaling.
        bmapFG_thumb.setDensity(0);
        canvasFG_thumb = new Canvas(bmapFG_thumb);
        canvasFG_thumb.setMatrix(null);

        bmapBG_thumb = Bitmap.createBitmap(378, 140, Bitmap.Config.ARGB_8888);
        bmapBG_thumb.setDensity(0);
        canvasBG_thumb = new Canvas(bmapBG_thumb);
        canvasBG_thumb.setMatrix(null);


        // Start/background
        bmapStart_pre = BitmapFactory.decodeResource(getResources(), R.raw.iv_start, options);
        bmapStart_pre.setDensity(0);

        // Fixed 720x1280 target that every coordinate in this class refers to; the ImageView
        // scales it to the screen.
        bmapStart = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        bmapStart.setDensity(0);
        canvasStart = new Canvas(bmapStart);
        canvasStart.setMatrix(null);
        // Shows the bare background at once, before the handler loop draws the first full frame.
        canvasStart.drawBitmap(bmapStart_pre, 0, 0, paintDefault);

        ivStart = findViewById(R.id.ivStart);
        ivStart.setImageBitmap(bmapStart);

        // Setup touch/mouse listener
        ivStart.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch (View v, MotionEvent MEvent) {

                // Inverting the view's image matrix maps view pixels back into bitmap pixels. With
                // a uniform scale of 1.5, a touch at (600,300) maps to (400,200).
                Matrix hInverse = new Matrix();
                ivStart.getImageMatrix().invert(hInverse);

                float[] touchPoint = new float[] { MEvent.getX(), MEvent.getY() };
                hInverse.mapPoints(touchPoint);

                tx = touchPoint[0];
                ty = touchPoint[1];

                // Only down and up are handled; a drag is judged by where it is released.
                switch (MEvent.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        screenPress();
                        System.gc();
                        break;
                    case MotionEvent.ACTION_UP:
                        screenUnpress();
                        break;
                }
                // Consuming the event keeps the rest of the gesture coming here, including the
                // ACTION_UP that screenUnpress needs.
                return true;
            }
        });

        // Load preferences
        getPrefs();

        // Reset flag
        flagRunning = false;

        // Create WPmanager
        wpm = WallpaperManager.getInstance(getApplicationContext());

        // First page
        page = PAGE_CONTROL;

        // Init interstitials
        gv.init_inters(this);
    }



    // On pause
    @Override
    public void onPause() {
        super.onPause();
        // Stops the redraw loop while the activity is not in the foreground.
        removeAllMessages();
    }

    // On resume
    @Override
    public void onResume() {
        super.onResume();

        // Update FG
        updateFG();

        // Update BG
        updateBG();

        // Loop handler
        counter = 0;
        // Restarts the loop; onPause removed the old messages, so only one chain runs at a time.
        mHandler.sendEmptyMessageDelayed(MSG_UPDATE, 0);

    }

    // On destroy
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clear the loop
        removeAllMessages();

        // Release all references
        options = null;
        bmapStart_pre = null;
        bmapStart = null;
        bmapFG_thumb = null;
        bmapTmp_thumb_fg = null;
        canvasFG_thumb = null;
        bmapBG_thumb = null;
        bmapTmp_thumb_bg = null;
        canvasBG_thumb = null;
        canvasStart = null;

        paintDefault = null;
        paintButton = null;
        paintOutline = null;
        paintSpeed = null;

        for (int m = 0; m < BUTTON_MAX; m++) {
            btInfo[m] = null;
        }
        btInfo = null;
    }


    // Handler
    public void removeAllMessages() {
        mHandler.removeMessages(MSG_UPDATE);
    }
    public static final int MSG_UPDATE = 0;
    /**
     * Created during construction on the UI thread, so it uses that thread's looper and draw runs
     * there.
     */
    public final Handler mHandler = new Handler() {
        @Override public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_UPDATE:
                {
                    // Repeat
                    mHandler.sendEmptyMessageDelayed(MSG_UPDATE, 30);

                    // Check if already running
                    checkService();

                    // Draw
                    draw();

                    // Bump counter
                    counter++;

                    break;
                }
            }
        }
    };



    // Update FG thumb (resource id of the first FG thumbnail plus index)
    public void updateFG () {
        // Each thread keeps its own index and bitmap, so a slower decode from an earlier tap
        // draws nothing.
        final int idx = idxFG;
        // Resource ids are computed as the first thumbnail's id plus idx, so the thumbnails must
        // have consecutive generated ids in index order.
        Thread t = new Thread (new Runnable() {
            public void run () {
                final Bitmap bmap = BitmapFactory.decodeResource(getResources(), R.raw.i_th_s00 + idx, options);
                bmapTmp_thumb_fg = bmap;
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Canvas drawing is done back on the UI thread, unless onDestroy has
                        // released the canvas or the index has changed meanwhile.
                        if (canvasFG_thumb != null && idx == idxFG) canvasFG_thumb.drawBitmap(bmap, 0, 0, paintDefault);
                    }
                });
            }
        });
        t.start();
    }

    // Update BG thumb (resource id of the first BG thumbnail plus index)
    public void updateBG () {
        final int idx = idxBG;
        Thread t = new Thread (new Runnable() {
            public void run () {
                // Mirrors updateFG with the background resources and canvas.
                final Bitmap bmap = BitmapFactory.decodeResource(getResources(), R.raw.i_th_bg00 + idx, options);
                bmapTmp_thumb_bg = bmap;
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (canvasBG_thumb != null && idx == idxBG) canvasBG_thumb.drawBitmap(bmap, 0, 0, paintDefault);
                    }
                });
            }
        });
        t.start();
    }

    public void screenPress() {
        int ix = (int)tx;
        int iy = (int)ty;

        for (int i = 0; i < BUTTON_MAX; i++) {
            // Every button containing the point on the current page gets marked, so overlapping
            // rects would all light up.
            if (btInfo[i].gotPressed(ix, iy, page)) {
                btInfo[i].flagPressed = true;
            }
        }
    }


    // Touch/click response
    public void screenUnpress() {
        // Release position from the touch listener; a button acts only if the finger is released
        // inside it.
        int ix = (int)tx;
        int iy = (int)ty;

        // Tap effect
        for (int i = 0; i < BUTTON_MAX; i++) {
                // Clears every outline; on the control page the next draw erases them with the
                // background.
                btInfo[i].flagPressed = false;
        }

        // Face buttons (minus)
        if (btInfo[BUT_FG_MINUS].gotPressed(ix, iy, page)) {
            idxFG--;
            // Wraps: minus at 0 jumps to 24, and plus at 24 returns to 0 below.
            if (idxFG < 0) { idxFG = idxFG_last; }
            updateFG();
            updatePrefs();
        }

        // Face buttons (plus)
        if (btInfo[BUT_FG_PLUS].gotPressed(ix, iy, page)) {
            idxFG++;
            if (idxFG > idxFG_last) { idxFG = 0; }
            updateFG();
            updatePrefs();
        }

        // Back buttons (minus)
        if (btInfo[BUT_BG_MINUS].gotPressed(ix, iy, page)) {
            idxBG--;
            if (idxBG < 0) { idxBG = idxBG_last; }
            updateBG();
            updatePrefs();
        }

        // Back buttons (plus)
        if (btInfo[BUT_BG_PLUS].gotPressed(ix, iy, page)) {
            idxBG++;
            if (idxBG > idxBG_last) { idxBG = 0; }
            updateBG();
            updatePrefs();
        }

        // Speed (minus)
        if (btInfo[BUT_SPEED_MINUS].gotPressed(ix, iy, page)) {
            idxSpeed--;
            // Clamps, so minus at 0 stays 0 and plus at 4 stays 4.
            if (idxSpeed < 0) { idxSpeed = 0; }
            updatePrefs();
        }

        // Speed (plus)
        if (btInfo[BUT_SPEED_PLUS].gotPressed(ix, iy, page)) {
            idxSpeed++;
            if (idxSpeed > idxSpeed_last) { idxSpeed = idxSpeed_last; }
            updatePrefs();
        }


        // Mode (minus)
        if (btInfo[BUT_MODE_MINUS].gotPressed(ix, iy, page)) {
            idxMotion--;
            if (idxMotion < 0) { idxMotion = 0; }
            updatePrefs();
        }

        // Mode (plus)
        if (btInfo[BUT_MODE_PLUS].gotPressed(ix, iy, page)) {
            idxMotion++;
            if (idxMotion > idxMotion_last) { idxMotion = idxMotion_last; }
            updatePrefs();
        }


        // Position (minus)
        if (btInfo[BUT_POS_MINUS].gotPressed(ix, iy, page)) {
            idxPos--;
            if (idxPos < 0) { idxPos = 0; }
            updatePrefs();
        }

        // Position (plus)
        if (btInfo[BUT_POS_PLUS].gotPressed(ix, iy, page)) {
            idxPos++;
            if (idxPos > idxPos_last) { idxPos = idxPos_last; }
            updatePrefs();
        }


        // GO! button
        if (btInfo[BUT_GO].gotPressed(ix, iy, page)) {
            // If this app's service is already the active wallpaper, it only sets flagUpdate.
            // Otherwise it opens the system live-wallpaper preview for theWps. Both paths close
            // the activity.
            if (flagRunning) {
                sendUpdate();
                finish();
            } else {
                startPreview();
                finish();
            }
        }


        // RESTART button
        if (btInfo[BUT_RESTART].gotPressed(ix, iy, page)) {
            // Opens the live-wallpaper preview for the theWps2 component and closes.
            startReset();
            finish();
        }


        // ADs button
        if (btInfo[BUT_ADS].gotPressed(ix, iy, page)) {
            // Open the store page
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Opens a store page in whatever activity handles the view intent.
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.livewallpapers"));
            startActivity(intent);
            // Skips anything after this button; no later checks follow.
            return;
        }


    }



    // Load/save
    public void getPrefs () {
        SharedPreferences prefs = getSharedPreferences(strFilename, MODE_PRIVATE);
        // Defaults for a first run are foreground 1, background 0, speed 4, motion 0 and position
        // 2; stored values are used without range checks.
        idxFG = prefs.getInt("idxFG", 1);
        idxBG = prefs.getInt("idxBG", 0);
        idxSpeed = prefs.getInt("idxSpeed", 4);
        idxMotion = prefs.getInt("idxMotion", 0);
        idxPos = prefs.getInt("idxPos", 2);
    }

    public void updatePrefs () {
        SharedPreferences prefs = getSharedPreferences(strFilename, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("idxFG", idxFG);
        editor.putInt("idxBG", idxBG);
        editor.putInt("idxSpeed", idxSpeed);
        editor.putInt("idxMotion", idxMotion);
        editor.putInt("idxPos", idxPos);
        // commit writes synchronously on the UI thread and saves all five indices on every change.
        editor.commit();
    }

    // Preview wallpaper
    public void startPreview () {
        Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(this, theWps.class));
        startActivity(intent);
    }

    // Reset
    public void startReset () {
        Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(this, theWps2.class));
        startActivity(intent);
    }

    // Send update to service
    public void sendUpdate () {
        SharedPreferences prefs = getSharedPreferences(strFilename, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Sets a flag in the same preferences file; nothing in this class resets it.
        editor.putInt("flagUpdate", 1);
        editor.commit();
    }

    // Check current service
    public void checkService () {
        try {
            // If this throws, for example when no live wallpaper is active, strService_cur is
            // cleared, so a wallpaper replaced meanwhile no longer counts as running.
            strService_cur = wpm.getWallpaperInfo().getServiceName();
        } catch (Exception e) { strService_cur = ""; }

        // Running means an exact match between the active wallpaper's service class name and
        // strService.
        if (strService_cur.equals(strService)) {
            flagRunning = true;
        } else {
            flagRunning = false;
        }
    }


    // Draw
    public void draw() {

        ivStart = findViewById(R.id.ivStart);

        // Only the control page redraws the whole frame; on other pages only press outlines are
        // added over the last frame.
        if (page == PAGE_CONTROL) {

            // Background
            canvasStart.drawBitmap(bmapStart_pre, 0, 0, paintDefault);

            // FG/BG thumbs
            canvasStart.drawBitmap(bmapFG_thumb, 5, 38, paintDefault);
            // Frame matches the thumbnail's bounds: x 5..383, y 38..178.
            canvasStart.drawRect(5, 38, 5 + bmapFG_thumb.getWidth(), 38 + bmapFG_thumb.getHeight(), paintOutline);

            canvasStart.drawBitmap(bmapBG_thumb, 5, 240, paintDefault);
            canvasStart.drawRect(5, 240, 5 + bmapBG_thumb.getWidth(), 240 + bmapBG_thumb.getHeight(), paintOutline);


            // Index strings
            strTmp = idxFG + "/" + idxFG_last;
            // Shows the current index over the maximum, such as "3/24".
            canvasStart.drawText(strTmp, 157, 26, paintDefault);

            strTmp = idxBG + "/" + idxBG_last;
            canvasStart.drawText(strTmp, 157, 227, paintDefault);


            // Speed dot
            float xTmp = 28 + (idxSpeed * 84.5f);
            canvasStart.drawCircle(xTmp, 503, 14, paintSpeed);


            // Mode box
            Rect rx = new Rect(10, 631, 94, 714);
            // Left and right are recomputed from the index, giving 96 px steps: motion 3 gives x
            // 298..382 at y 631..714.
            rx.left = 10 + (idxMotion * 96);
            rx.right = rx.left + 84;
            canvasStart.drawRect(rx, paintButton);


            // Position box
            Rect ry = new Rect(8, 799, 88, 891);
            // Steps of 100 px from x 63: position 2 gives x 263..343 at y 799..891.
            ry.left = 63 + (idxPos * 100);
            ry.right = ry.left + 80;
            canvasStart.drawRect(ry, paintButton);

        }

        // Button press effect
        for (int k = 0; k < BUTTON_MAX; k++) {
            if (btInfo[k].flagPressed) {
                canvasStart.drawRect(btInfo[k].r, paintButton);
            }
        }

        // The bitmap changed in place, so the view must be invalidated to show it.
        ivStart.invalidate();
    }
}
