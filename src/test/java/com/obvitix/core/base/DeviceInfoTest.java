/*
 * Checks that DeviceInfo reports the IMEI, model and SDK level from the Android framework, and
 * that reading them records an entry in the static Trail log. stat() returns the entries joined by
 * newlines, and backtrack() returns one shared Bundle holding that text under Trail.KEY.
 */
package com.obvitix.core.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    @Test
    public void deviceInfoLeavesItsPointInTheTrail() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's telephony shadow supplies the IMEI that getDeviceInfo reads.
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("358240051111110");
        DeviceInfo device = new DeviceInfo(app);

        Bundle info = device.getDeviceInfo();
        assertEquals("358240051111110", info.getString(DeviceInfo.KEY_IMEI));
        assertEquals(Build.MODEL, info.getString(DeviceInfo.KEY_MODEL));
        assertEquals(Integer.toString(Build.VERSION.SDK_INT), info.getString(DeviceInfo.KEY_OS_VERSION));
        // Under Robolectric, no data connection is reported.
        assertFalse(device.dataConnected());

        // Trail is static and shared across tests, so only its last entries are checked, not its
        // whole content.
        assertTrue(Trail.stat().endsWith("DeviceInfo getDeviceInfo: imei: 358240051111110"));
        Trail.pitstop("T", "k", "v");
        String[] points = Trail.stat().split("\n");
        assertEquals("DeviceInfo getDeviceInfo: imei: 358240051111110", points[points.length - 2]);
        assertEquals("T k: v", points[points.length - 1]);
        assertSame(Trail.backtrack(), Trail.backtrack());
        assertEquals(Trail.stat(), Trail.backtrack().getString(Trail.KEY));
    }
}
