/*
 * Two static checks on the current resources: whether the UI mode is television, and how wide the
 * display is in pixels.
 */
package com.app.rodstewartsongsalbum;

import android.content.Context;
import android.content.res.Configuration;

/**
 * What the controls need to know of the screen they are on.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * Whether the device runs in the television UI mode.
     */
    public static boolean isTv(Context context) {
        int uiMode = context.getResources().getConfiguration().uiMode;
        // The mask drops the night-mode bits that uiMode also carries, so a television in night
        // mode still matches.
        return (uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * The display's width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
