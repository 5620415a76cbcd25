package android.app.wallpaper;

/**
 * Stand-in: an empty class that SDK 35 lacks, named by Robolectric's WallpaperManager shadow, so
 * that the shadow loads. Nothing reads it.
 */
public final class WallpaperDescription {}
