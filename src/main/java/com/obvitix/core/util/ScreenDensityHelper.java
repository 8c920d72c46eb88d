/*
 * Maps the display's `densityDpi` to four forms that the four methods return: a scale string, a
 * dpi label, an integer percentage and a bucket name. Each call reads the metrics again from the
 * default display, so results follow the current display. Only the low, medium, high and xhigh
 * densities are recognised; any other value falls back to "1.0", "", 100 or "" respectively.
 */
package com.obvitix.core.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

public class ScreenDensityHelper {

    public static final String TAG = "ScreenDensityHelper";

    public static String getInitialScaleString(Context context) {
	String initialScale;
	DisplayMetrics metrics = new DisplayMetrics();
	WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	windowManager.getDefaultDisplay().getMetrics(metrics);
	int dpi = metrics.densityDpi;
	initialScale = "1.0";
	// A 240 dpi display gives "1.5" here, "240dpi", 150 and "hdpi" from the methods below.
	if (dpi == DisplayMetrics.DENSITY_XHIGH) {
	    initialScale = "2.0";
	} else if (dpi == DisplayMetrics.DENSITY_HIGH) {
	    initialScale = "1.5";
	} else if (dpi == DisplayMetrics.DENSITY_MEDIUM) {
	    initialScale = "1.0";
	} else if (dpi == DisplayMetrics.DENSITY_LOW) {
	    initialScale = "0.75";
	}
	return initialScale;
    }

    public static String getDensityDpiString(Context context) {
	String dpiString;
	DisplayMetrics metrics = new DisplayMetrics();
	WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	windowManager.getDefaultDisplay().getMetrics(metrics);
	int dpi = metrics.densityDpi;
	dpiString = "";
	if (dpi == DisplayMetrics.DENSITY_XHIGH) {
	    dpiString = "320dpi";
	} else if (dpi == DisplayMetrics.DENSITY_HIGH) {
	    dpiString = "240dpi";
	} else if (dpi == DisplayMetrics.DENSITY_DEFAULT) {
	    dpiString = "160dpi";
	} else if (dpi == DisplayMetrics.DENSITY_LOW) {
	    dpiString = "120dpi";
	}
	return dpiString;
    }

    public static int getInitialScaleInt(Context context) {
	int initialScale;
	DisplayMetrics metrics = new DisplayMetrics();
	WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	windowManager.getDefaultDisplay().getMetrics(metrics);
	int dpi = metrics.densityDpi;
	// A medium display needs no branch, since the default of 100 already covers it.
	initialScale = 100;
	if (dpi == DisplayMetrics.DENSITY_XHIGH) {
	    initialScale = 200;
	} else if (dpi == DisplayMetrics.DENSITY_HIGH) {
	    initialScale = 150;
	} else if (dpi == DisplayMetrics.DENSITY_LOW) {
	    initialScale = 75;
	}
	Log.d(TAG, String.format("initial scale: %s", initialScale));
	return initialScale;
    }

    public static String getDensityAsString(Context context) {
	DisplayMetrics metrics = new DisplayMetrics();
	WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	windowManager.getDefaultDisplay().getMetrics(metrics);
	
	String density = "";
	// Densities between the buckets, such as 213, match no case and return an empty string.
	switch (metrics.densityDpi) {
        case DisplayMetrics.DENSITY_LOW:
            density = "ldpi";
            break;
        case DisplayMetrics.DENSITY_MEDIUM:
            density = "mdpi";
            break;
        case DisplayMetrics.DENSITY_HIGH:
            density = "hdpi";
            break;
        case DisplayMetrics.DENSITY_XHIGH:
            density = "xhdpi";
            break;
        }
	
	return density;
    }

}
