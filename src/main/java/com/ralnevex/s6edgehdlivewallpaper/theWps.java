/*
 * A live wallpaper that plays a frame animation stored as consecutive raw resources over a
 * background bitmap, placed on the left edge, the right edge or both. The engine's constructor
 * builds a table of animation sets, each with a first resource id, a last frame index and a delay
 * per speed. A non-preview engine reads its choices from shared preferences in loadBmaps and then
 * runs two handler loops: updateRun draws one frame and reposts itself after the set's delay, and
 * refreshRun polls an update flag every second and reloads bitmaps when the flag is set. A preview
 * engine loads nothing and only draws a ready message. The loops share the engine fields, above
 * all frn, idxFG and bmapStrip.
 */
package com.ralnevex.s6edgehdlivewallpaper;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.util.Random;

public class theWps extends WallpaperService {

	@Override
	public Engine onCreateEngine() {
		return new theEngine();
	}

	private class theEngine extends Engine {

		private SurfaceHolder holder;
		/**
		 * Set by onVisibilityChanged and cleared in onSurfaceDestroyed; both draw methods do
		 * nothing while it is false.
		 */
		private boolean visible;
		
		// variables
		public Paint paintDefault = null, paintStrip = null, paintReady = null;
		public int sur_width = 0, sur_height = 0;
		/**
		 * Scale factors from a 720x1280 layout to the real surface, e.g. a 1080x1920 surface gives
		 * 1.5 for both.
		 */
		public float sur_scale_w = 1.0f, sur_scale_h = 1.0f;
		public String strTmp = "";
		/**
		 * frn is the current frame index into bmapStrip and is kept within 0..fr_last of the
		 * chosen set.
		 */
		public int counter = 0, frn = 0;
		public BitmapFactory.Options options = null;
		/**
		 * Only entries 0..fr_last of the chosen set hold bitmaps.
		 */
		public Bitmap bmapBG = null, bmapStrip[];
		// CONSTANTS & config
		public class set_info {
			/**
			 * speed holds a delay in milliseconds for each speed index, and fr_last is the frame
			 * count minus one.
			 */
			public int baseId = 0, fr_last = 0, speed[] = new int[5];			// speed[SPEED_..]
			public set_info() {
				baseId = R.raw.s_0none_n0000;
				for (int i = 0; i < 5; i++) speed[i] = 1000;
				fr_last = 0;
			}
		}
		/**
		 * A set can have at most STRIP_MAX frames, so fr_last must stay below 512. RATE_OFF is a
		 * 500000 ms delay, which makes an "off" set redraw about every 500 seconds.
		 */
		public int STRIP_MAX = 512, SET_MAX = 32, REFRESH_INTERVAL = 1000, interval = 1000,
			SPEED_OFF = 0, SPEED_SLOW = 1, SPEED_NORMAL = 2, SPEED_FAST = 3, SPEED_VFAST = 4,
			RATE_OFF = 500000;
		public set_info setInfo[] = null;

		
		/**
		 * idxPos chooses left (0), right (1) or both (2); idxMotion chooses forward, backward,
		 * random or sine (0 to 3).
		 */
		public int idxFG = 0, idxBG = 0, idxSpeed = 0, idxMotion = 0, idxPos = 0, stripWidth = 0;
		public String strFilename = "S6EHDLWP";
		/**
		 * Phase for sine motion; it grows by 0.08 on every drawn frame.
		 */
		public double xfv = 0.0;
		public int frDir = 1;
		public boolean flagLow_mem = false;
		

		// handlers
		private Handler handler;
		
		
		// instantiate handler, paint, settings & memory management
		@SuppressWarnings("deprecation")
		public theEngine() {
			super();
			// The engine gets no offset callbacks, so the image does not follow home screen
			// scrolling.
			this.setOffsetNotificationsEnabled(false);
			
			// instantiate Handler 
			handler = new Handler();
			
			// create Typeface & instacinate paint 
			Typeface tf1 = Typeface.create("sans", Typeface.NORMAL);
			
			paintDefault = new Paint(Paint.FILTER_BITMAP_FLAG);
			paintDefault.setTypeface(tf1);
			paintDefault.setTextSize(22f);
			paintDefault.setColor(Color.rgb(255, 255, 255));
			paintDefault.setStyle(Paint.Style.FILL);
			paintDefault.setStrokeWidth(1.0f);
			paintDefault.setAntiAlias(true);
				
			paintReady = new Paint(Paint.FILTER_BITMAP_FLAG);
			paintReady.setTypeface(tf1);
			paintReady.setTextSize(36f);
			paintReady.setColor( Color.rgb(0, 255, 0) );
			paintReady.setStyle(Paint.Style.FILL);
			paintReady.setStrokeWidth(1.0f);
			paintReady.setAntiAlias(true);
			
			paintStrip = new Paint(Paint.FILTER_BITMAP_FLAG);
			paintStrip.setTypeface(tf1);
			paintStrip.setTextSize(22f);
			paintStrip.setColor( Color.rgb(255, 255, 255) );
			paintStrip.setStyle(Paint.Style.FILL);
			paintStrip.setStrokeWidth(1.0f);
			paintStrip.setAntiAlias(true);
			
			idxFG = 0; idxBG = 0; idxSpeed = 0; idxMotion = 0; idxPos = 0;
			
			
			// instanciate & clear & assign entire setInfo array
			setInfo = new set_info[SET_MAX];
			// Default delays for every set are RATE_OFF, then 120, 30, 20 and 0 ms.
			for (int i = 0; i < SET_MAX; i++) {
				setInfo[i] = new set_info();
				setInfo[i].speed[SPEED_OFF] = RATE_OFF;
				setInfo[i].speed[SPEED_SLOW] = 120;
				setInfo[i].speed[SPEED_NORMAL] = 30;
				setInfo[i].speed[SPEED_FAST] = 20;
				setInfo[i].speed[SPEED_VFAST] = 0;
			}
			
			// set info[id], last_idx_frame = res_count - 1
			// CAREFUL DEAR, first frame = 0 so LAST FRAME MUST BE MINUS ONE !
			// SET NO ANIMATION
			setInfo[0].baseId = R.raw.s_0none_n0000; setInfo[0].fr_last = 0;
			// Set 0 is a single frame with RATE_OFF at every speed, so it is redrawn only rarely.
			setInfo[0].speed[SPEED_OFF] = RATE_OFF;
			setInfo[0].speed[SPEED_SLOW] = RATE_OFF;
			setInfo[0].speed[SPEED_NORMAL] = RATE_OFF;
			setInfo[0].speed[SPEED_FAST] = RATE_OFF;
			setInfo[0].speed[SPEED_VFAST] = RATE_OFF;
			
			// SET MODE CLASSIC
			setInfo[1].baseId = R.raw.s_led_red_n0000; setInfo[1].fr_last = 59;
			setInfo[2].baseId = R.raw.s_led_green_n0000; setInfo[2].fr_last = 59;
			setInfo[3].baseId = R.raw.s_ledline_blue_n0000; setInfo[3].fr_last = 125;
			setInfo[4].baseId = R.raw.s_ledline_1white_n0000; setInfo[4].fr_last = 55;
			
			// SET MODE FLAT
			setInfo[13].baseId = R.raw.s_dna_n0000; setInfo[13].fr_last = 20;
			setInfo[11].baseId = R.raw.s_flow_blue_n0000; setInfo[11].fr_last = 24;
			
			// SET MODE 3D SPHERE
			setInfo[6].baseId = R.raw.s_helix_blue_n0000; setInfo[6].fr_last = 250;
			setInfo[12].baseId = R.raw.s_flow_black_n0000; setInfo[12].fr_last = 24;
			setInfo[5].baseId = R.raw.s_helix_n0000; setInfo[5].fr_last = 250;
			
			// SET SILHOUETTES
			setInfo[8].baseId = R.raw.s_glows_n0000; setInfo[8].fr_last = 91;
			setInfo[15].baseId = R.raw.s_silh_n0000; setInfo[15].fr_last = 127;
			setInfo[17].baseId = R.raw.s_crank_n0000; setInfo[17].fr_last = 30;
			setInfo[18].baseId = R.raw.s_f18_n0000; setInfo[18].fr_last = 34;
			setInfo[19].baseId = R.raw.s_hellfire_n0000; setInfo[19].fr_last = 32;
			setInfo[20].baseId = R.raw.s_kepler_n0000; setInfo[20].fr_last = 32;
			setInfo[16].baseId = R.raw.s_silh_w_n0000; setInfo[16].fr_last = 33;
			
			setInfo[9].baseId = R.raw.s_glows_red_n0000; setInfo[9].fr_last = 91;
			setInfo[10].baseId = R.raw.s_glow_flow_n0000; setInfo[10].fr_last = 50;
			setInfo[7].baseId = R.raw.s_helix_red_n0000; setInfo[7].fr_last = 250;
			
			setInfo[14].baseId = R.raw.s_kanji_n0000; setInfo[14].fr_last = 50;
			
			// SET MISC ANIMATION
			setInfo[21].baseId = R.raw.s_droid_n0000; setInfo[21].fr_last = 150;
			setInfo[22].baseId = R.raw.s_droidteam_n0000; setInfo[22].fr_last = 40;
			setInfo[23].baseId = R.raw.s_kitkat_n0000; setInfo[23].fr_last = 100;
			
			setInfo[24].baseId = R.raw.s_bulb_n0000; setInfo[24].fr_last = 127;
			// The bulb set overrides the defaults with slower delays of 1000, 400, 120 and 30 ms.
			setInfo[24].speed[SPEED_OFF] = RATE_OFF;
			setInfo[24].speed[SPEED_SLOW] = 1000;
			setInfo[24].speed[SPEED_NORMAL] = 400;
			setInfo[24].speed[SPEED_FAST] = 120;
			setInfo[24].speed[SPEED_VFAST] = 30;
			
			
			// memory management				
			// memory availability check
			if ( Runtime.getRuntime().maxMemory()/1024F/1024F < 126F ) {
				// too low, limit every set to a single frame
				flagLow_mem = true;
				// With a heap limit under 126 MB, loadBmaps decodes only frame 0 of each set and
				// the animation holds still.
				for (int i = 0; i < SET_MAX; i++) setInfo[i].fr_last = 0;
			}			
			
			
			// instantiate BitmapFactory.Options for bitmap loading
			options = new BitmapFactory.Options();
			
			options.inJustDecodeBounds = false;
			// inScaled false keeps the raw pixel size whatever the screen density, so frames keep
			// their size in the 720x1280 layout.
			options.inScaled = false;
			options.inSampleSize = 1;
			options.inMutable = true;
			
			// big instance !
			bmapStrip = new Bitmap[STRIP_MAX];
		}
		

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			
			super.onCreate(surfaceHolder);
			holder = surfaceHolder;
			
			// A preview engine never loads bitmaps because drawPreview only draws text.
			if (isPreview() == false) {
				// load bitmaps
				loadBmaps();
			}
		}
		
		
		@Override
		public void onDestroy() {
			super.onDestroy();
			
			// free allocated handlers
			removeCallbacks();
			
			// free allocated paints
			paintDefault = null;
			paintStrip = null;
			paintReady = null;
			
			// free allocated bitmaps
			bmapBG = null;
			
			for (int i = 0; i < STRIP_MAX; i++) bmapStrip[i] = null;
			bmapStrip = null;
			
			// free allocated class instances
			for (int i = 0; i < SET_MAX; i++) {
				setInfo[i] = null;
			}
			setInfo = null;
		}
		
		
		@Override
		public void onVisibilityChanged(boolean visibility) {
			visible = visibility;
			// Pending posts are cancelled first so that repeated visibility changes do not start a
			// second loop. update still reposts itself while hidden, but draw then does nothing.
			removeCallbacks();
			
			handler.post(updateRun);			
			
			// Non-Preview Mode Reload After Config
			if (isPreview() == false) {
				// The flag is checked right away, so settings changed while the wallpaper was
				// hidden are loaded as soon as it shows again.
				handler.post(refreshRun);
			}
		}
		
		
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			
			visible = false;
			removeCallbacks();
		}
		
		
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			
			sur_width = width;
			sur_height = height;
			
			sur_scale_h = 1.0f;
			// The divisors are the 720x1280 layout that all draw coordinates use.
			sur_scale_h = sur_height / 1280f;
			
			sur_scale_w = 1.0f;
			sur_scale_w = sur_width / 720f;
		}
		
		
		public void removeCallbacks() {
			handler.removeCallbacks(updateRun);
			handler.removeCallbacks(refreshRun);
		}
		
		
		
		
		// data management
		public void loadBmaps() {
			// read selection
			SharedPreferences prefs = getSharedPreferences(strFilename, MODE_PRIVATE);
			// The second arguments are used when a key is absent: set 1, background 0, speed 4,
			// forward motion and both edges.
			idxFG = prefs.getInt("idxFG", 1);
			idxBG = prefs.getInt("idxBG", 0);
			idxSpeed = prefs.getInt("idxSpeed", 4);
			idxMotion = prefs.getInt("idxMotion", 0);
			idxPos = prefs.getInt("idxPos", 2);
			
			// load sequence
			int baseId = setInfo[idxFG].baseId,
				fr_last = setInfo[idxFG].fr_last;	
			
			for(int i = 0; i <= fr_last; i++){
				// Frames are consecutive ids starting at baseId, e.g. set 1 with fr_last 59
				// decodes baseId..baseId+59, which is 60 bitmaps. Density 0 is
				// Bitmap.DENSITY_NONE, so the canvas draws them without density scaling.
				bmapStrip[i] = BitmapFactory.decodeResource(getResources(), baseId + i, options);
				bmapStrip[i].setDensity(0);
			}
			// Frames past this set's last are dropped, so a shorter set frees the longer one's.
			for (int i = fr_last + 1; i < STRIP_MAX; i++) bmapStrip[i] = null;
			
			// Clamps the frame when switching to a shorter set, e.g. frn 100 with a new fr_last of
			// 59 restarts at 0.
			if (frn > setInfo[idxFG].fr_last) frn = 0;
			// The width of frame 0 serves for mirroring and right alignment of every frame.
			stripWidth = bmapStrip[0].getWidth();
			
			// load background, backgrounds are consecutive resource ids
			bmapBG = BitmapFactory.decodeResource(getResources(), R.raw.bg00 + idxBG, options);
			bmapBG.setDensity(0);
		}
		
		
		// check for preference updates, flush change, reload bitmap
		public void refreshCheck() {
			SharedPreferences prefs = getSharedPreferences(strFilename, MODE_PRIVATE);
			// The flag defaults to 1 when absent, so the first check after install reloads. commit
			// writes 0 before the reload so the next poll does not reload again.
			if (prefs.getInt("flagUpdate", 1) != 0) {
				// stop drawing routine (both draw and load are in same handler)
				handler.removeCallbacks(updateRun);
				
				// flush update flag
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("flagUpdate", 0);				
				editor.commit();
				
				// loading bitmaps
				loadBmaps();
				
				// restart drawing routine
				handler.post(updateRun);
			}
		}
			
		

		
		
		// runnable routine
		private Runnable refreshRun = new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		};
		
		private Runnable updateRun = new Runnable() {
			@Override
			public void run() {
				update();
			}
		};
		

		// draw routine
		public void drawPreview() {
			//	draw only if visible
			if (visible) {
				Canvas canvas = holder.lockCanvas();
				// The canvas is null while the surface is not ready or is being torn down.
				if (canvas == null) return;
				canvas.save();
				
				// Text positions below are in the 720x1280 layout, so y 1130 sits near the bottom
				// on any screen.
				canvas.scale(sur_scale_w, sur_scale_h);
				if (flagLow_mem == true) {
					strTmp = "WARNING: NOT ENOUGH MEMORY !!!";
					paintReady.setColor( Color.rgb(255, 0, 0) );
					canvas.drawText(strTmp, 15, 1080, paintReady);
				}
				// The paint is set back to green because the low-memory line turned it red.
				paintReady.setColor( Color.rgb(0, 255, 0) );
				strTmp = "READY !";
				canvas.drawText(strTmp, 15, 1130, paintReady);
				
				strTmp = "Press: Set Wallpaper";
				canvas.drawText(strTmp, 15, 1170, paintReady);
				
				canvas.restore();
				holder.unlockCanvasAndPost(canvas);
			}
		}
		
		
		public void draw() {
			// draw only if visible
			if (visible) {
				Matrix mat = new Matrix();				
				Canvas canvas = holder.lockCanvas();
				// Same as drawPreview; update() keeps the loop going.
				if (canvas == null) return;
				canvas.save();				
				
				// draw background & frame
				canvas.scale(sur_scale_w, sur_scale_h);
				
				canvas.drawBitmap(bmapBG, 0.0f, 0.0f, paintDefault);
				
				// draw
				if (idxPos == 0) {
					// Sets 14 and 24 are drawn as stored. The others are mirrored:
					// preTranslate(stripWidth) after preScale(-1,1) maps x to stripWidth - x, so
					// the flipped frame still covers 0..stripWidth.
					if (idxFG == 14 || idxFG == 24) {
						mat.reset();
						canvas.drawBitmap(bmapStrip[frn], mat, paintStrip);
					}
					else {
						mat.reset();
						mat.preTranslate(stripWidth, 0);
						mat.preScale(-1.0f, 1.0f);
						canvas.drawBitmap(bmapStrip[frn], mat, paintStrip);
					}
				}

				if (idxPos == 1) {
					// Right-aligns in the 720 layout, e.g. stripWidth 100 gives x = 620.
					canvas.drawBitmap(bmapStrip[frn], (720 - stripWidth), 0.0f, paintStrip);
				}
				
				// Both edges: the left copy as in case 0, plus an unflipped copy at the right.
				if (idxPos == 2) {
					if (idxFG == 14 || idxFG == 24) {
						mat.reset();
						canvas.drawBitmap(bmapStrip[frn], mat, paintStrip);
					}
					else {
						mat.reset();
						mat.preTranslate(stripWidth, 0);
						mat.preScale(-1.0f, 1.0f);
						canvas.drawBitmap(bmapStrip[frn], mat, paintStrip);
					}
					
					canvas.drawBitmap(bmapStrip[frn], (720 - stripWidth), 0.0f, paintStrip);
				}
				
				xfv = xfv + 0.08;
				Random randomGenerator = new Random();  
	            // On each frame, 10% of draws set direction backward, 10% set it forward, and the
	            // other 80% keep it.
	            int num = randomGenerator.nextInt(100);
	            
	            if(num >= 0 && num < 10){
	            	frDir = -1;
	            }
	            if(num >= 10 && num < 20){
	            	frDir = 1;
	            }
	            
				if (idxMotion == 0) frn++;					// FORWARD
				if (idxMotion == 1) frn--;					// BACKWARD
				if (idxMotion == 2) frn += frDir;			// RANDOM
				// Maps sin in -1..1 onto 0..fr_last and truncates, e.g. fr_last 59 with sin 0
				// gives 29. fr_last itself is reached only when sin is exactly 1.
				if (idxMotion == 3) frn = (int)(setInfo[idxFG].fr_last * ((Math.sin(xfv) + 1.0)/2.0) );	// SINE WAVE
					
				// Forward motion wraps past the end to 0 and backward motion wraps below 0 to
				// fr_last; a single-frame set stays at 0.
				if (frn > setInfo[idxFG].fr_last) frn = 0;
				if (frn < 0) frn = setInfo[idxFG].fr_last;
				
				canvas.restore();
				holder.unlockCanvasAndPost(canvas);
			}
		}
		
		
		// runnables subroutines
		private void refresh() {
			// check if refresh required
			refreshCheck();
			
			// refresh loop
			handler.removeCallbacks(refreshRun);
			// Removing first keeps only one refreshRun pending; the poll repeats every 1000 ms.
			handler.postDelayed(refreshRun, REFRESH_INTERVAL);
		}
		
		
		private void update() {
			// Preview draws once per post and does not repost, so it redraws only when visibility
			// changes.
			if (isPreview() == true) drawPreview();
			else {
				//	draw & move
				interval = setInfo[idxFG].speed[idxSpeed];
				draw();
				
				// anim loop
				handler.removeCallbacks(updateRun);
				handler.postDelayed(updateRun, interval);
			}
			counter++;
		}		
	};	
};
