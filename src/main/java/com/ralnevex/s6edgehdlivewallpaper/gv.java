/*
 * Holds a static interstitial setup hook whose body does nothing.
 */
package com.ralnevex.s6edgehdlivewallpaper;

import android.content.Context;

public class gv {
    public static void init_inters(Context context) {}
}
