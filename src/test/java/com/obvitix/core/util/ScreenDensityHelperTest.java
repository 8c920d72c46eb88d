package com.obvitix.core.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ScreenDensityHelperTest {

    @Test
    @Config(qualifiers = "hdpi")
    public void highDensity() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("1.5", ScreenDensityHelper.getInitialScaleString(context));
        assertEquals("240dpi", ScreenDensityHelper.getDensityDpiString(context));
        assertEquals(150, ScreenDensityHelper.getInitialScaleInt(context));
        assertEquals("hdpi", ScreenDensityHelper.getDensityAsString(context));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void unlistedDensityFallsBackToDefaults() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("1.0", ScreenDensityHelper.getInitialScaleString(context));
        assertEquals("", ScreenDensityHelper.getDensityDpiString(context));
        assertEquals(100, ScreenDensityHelper.getInitialScaleInt(context));
        assertEquals("", ScreenDensityHelper.getDensityAsString(context));
    }
}
