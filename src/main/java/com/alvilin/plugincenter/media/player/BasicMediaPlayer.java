package com.alvilin.plugincenter.media.player;

import android.os.Build;

import java.util.Locale;

public class BasicMediaPlayer {

    /**
     * True when the device's model names a WeBox, in any case.
     */
    public static boolean isWeboxDevice() {
        return Build.MODEL.toLowerCase(Locale.ROOT).contains("webox");
    }
}
