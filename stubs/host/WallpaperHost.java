package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Binder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for Android's wallpaper system, which Robolectric lacks: it binds a WallpaperService,
 * attaches its engine through IWallpaperService.attach, and shows, hides or destroys it, as the
 * system does. It draws nothing itself.
 */
public class WallpaperHost extends IWallpaperConnection.Stub {
    private IWallpaperEngine engine;

    /** Binds the service and attaches its engine, normal or preview, asking for the given size. */
    public WallpaperHost(Class<? extends WallpaperService> type, boolean preview, int width, int height)
            throws RemoteException {
        WallpaperService service = Robolectric.buildService(type).get();
        service.onCreate();
        IWallpaperService.Stub.asInterface(service.onBind(new Intent(WallpaperService.SERVICE_INTERFACE)))
                .attach(this, new Binder(), WindowManager.LayoutParams.TYPE_WALLPAPER, preview, width, height,
                        new Rect(), Display.DEFAULT_DISPLAY, WallpaperManager.FLAG_SYSTEM, null);
        for (int i = 0; i < 100 && engine == null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    /** Reports the wallpaper shown or hidden; the engine hears it when the main looper runs. */
    public void setVisible(boolean visible) throws RemoteException {
        engine.setVisibility(visible);
    }

    /** Detaches the engine, as the system does when another wallpaper replaces it. */
    public void destroy() throws RemoteException {
        engine.destroy();
    }

    /** The engine that the service created. */
    public WallpaperService.Engine engine() {
        return ReflectionHelpers.getField(engine, "mEngine");
    }

    /** The canvas of the engine's surface, which keeps what was drawn on it. */
    public Canvas canvas() {
        SurfaceHolder holder = engine().getSurfaceHolder();
        return ReflectionHelpers.getField(shadowOf(holder.getSurface()), "canvas");
    }

    @Override public void attachEngine(IWallpaperEngine engine, int displayId) { this.engine = engine; }
    @Override public void engineShown(IWallpaperEngine engine) {}
    @Override public ParcelFileDescriptor setWallpaper(String name) { return null; }
    @Override public void onWallpaperColorsChanged(android.app.WallpaperColors colors, int displayId) {}
    @Override public void onLocalWallpaperColorsChanged(android.graphics.RectF area,
            android.app.WallpaperColors colors, int displayId) {}
}
