package com.ralnevex.s6edgehdlivewallpaper;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * Second wallpaper that draws only a black screen with reset instructions, redrawn every INTERVAL
 * ms.
 */
public class theWps2 extends WallpaperService {

	@Override
	public Engine onCreateEngine() {
		return new theEngine();
	}

	private class theEngine extends Engine {

		private SurfaceHolder holder;
		private boolean visible;
		
		// variables
		public Paint paintDefault = null;
		public int sur_width = 0, sur_height = 0;
		public float sur_scale_w = 1.0f, sur_scale_h = 1.0f;
		public String strTmp = "";
		public int counter = 0, INTERVAL = 600;
		
		// handlers
		private Handler handler;		
		
		// instantiate handler & paint
		@SuppressWarnings("deprecation")
		public theEngine() {
			super();
			
			// instantiate Handler
			handler = new Handler();
			
			// create Typeface & instacinate paint 
			Typeface tf1 = Typeface.create("sans", Typeface.NORMAL);
			
			paintDefault = new Paint(Paint.FILTER_BITMAP_FLAG);
			paintDefault.setTypeface(tf1);
			paintDefault.setTextSize(30f);
			paintDefault.setColor(Color.rgb(255, 255, 255));
			paintDefault.setStyle(Paint.Style.FILL);
			paintDefault.setStrokeWidth(1.0f);
			paintDefault.setAntiAlias(true);
			
			// nothing to load, wallpaper2 app is simple solid color
		};
		

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {	
			super.onCreate(surfaceHolder);
			holder = surfaceHolder;
			// nothing to load, wallpaper2 is solid color
		}
		
		
		@Override
		public void onDestroy() {
			super.onDestroy();
			
			// free allocated handlers
			handler.removeCallbacks(updateRun);
			
			// free allocated paints
			paintDefault = null;
		}
		
		
		@Override
		public void onVisibilityChanged(boolean visibility) {
			visible = visibility;
			handler.removeCallbacks(updateRun);
			// Removing first keeps a single redraw chain pending.
			handler.post(updateRun);
		}
		
		
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);

			visible = false;
			handler.removeCallbacks(updateRun);
		}
		
		
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			
			sur_width = width;
			sur_height = height;
			
			sur_scale_h = 1.0f;
			// Same 720 by 1280 layout scaling; a 1080 by 1920 surface gives 1.5 on both axes.
			sur_scale_h = sur_height / 1280f;
			
			sur_scale_w = 1.0f;
			sur_scale_w = sur_width / 720f;
		}
		
		
		@Override
	    public void onTouchEvent(MotionEvent event) {
	    	
	    }
		
		
		
		// runnable routine
		private Runnable updateRun = new Runnable() {
			@Override
			public void run() {
				update();
			}
		};
		

		// draw routine
		public void draw() {
			//	draw only if visible
			if (visible) {
				Canvas canvas = holder.lockCanvas();
				// The canvas is null while the surface is not ready or is being torn down; the loop
				// goes on and draws once it is back.
				if (canvas != null) {
					canvas.save();
				
					canvas.scale(sur_scale_w, sur_scale_h);				
					// drawColor fills the whole clip, so scaling does not shrink the black fill.
					canvas.drawColor(Color.BLACK);
				
					strTmp = "FULL RESET";
					// Text positions are in the 720 by 1280 space, near the bottom edge.
					canvas.drawText(strTmp, 15, 1040, paintDefault);
				
					strTmp = "1. SET (this) WALLPAPER";
					canvas.drawText(strTmp, 15, 1070, paintDefault);

					strTmp = "2. Run App Again (Normally)";
					canvas.drawText(strTmp, 15, 1100, paintDefault);
						
					canvas.restore();
					holder.unlockCanvasAndPost(canvas);
				}
				
				// anim loop
				handler.removeCallbacks(updateRun);
				handler.postDelayed(updateRun, INTERVAL);
			}
		}
		
		
		// runnables subroutine
		private void update() {
			draw();
			counter++;
		}		
	};	
};
