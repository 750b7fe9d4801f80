/*
 * Covers the static device readers Battery, Memory and ApplicationInfo. Battery is fed through
 * sticky ACTION_BATTERY_CHANGED broadcasts, so its getters read the last one sent, and a
 * registered Battery reports changes as Unity messages to the object named at registration. Memory
 * gets a fixed process PSS from a custom ActivityManager shadow that only one test enables. Unity
 * messages are cleared after the game activity is set up, so each list assertion starts empty.
 */
package com.garnevo.lib.deviceinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Debug;

import com.garnevo.dc.DcUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    @Before
    public void setUp() {
        Robolectric.buildActivity(DcUnityPlayerActivity.class).setup();
        UnityPlayer.clearMessages();
    }

    /**
     * The broadcast is sticky, so later reads without a receiver still find it. Idling the main
     * looper lets registered receivers run before any assertion. The scale is always 200, so the
     * level is level / 200.
     */
    private static void battery(int status, int level) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 200));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void batteryStateAndLevelComeFromTheStickyIntent() {
        // Each pair is a BatteryManager status and the state code expected for it: charging 1,
        // discharging and not charging 0, full 2, unknown -1.
        int[][] states = {{BatteryManager.BATTERY_STATUS_CHARGING, 1}, {BatteryManager.BATTERY_STATUS_DISCHARGING, 0},
                {BatteryManager.BATTERY_STATUS_NOT_CHARGING, 0}, {BatteryManager.BATTERY_STATUS_FULL, 2},
                {BatteryManager.BATTERY_STATUS_UNKNOWN, -1}};
        for (int[] state : states) {
            battery(state[0], 90);
            assertEquals(state[1], Battery.GetBatteryState());
        }
        // The last broadcast gave level 90, and 90 / 200 = 0.45.
        assertEquals(0.45f, Battery.GetBatteryLevel(), 0.0001f);
    }

    @Test
    public void registeredCallbackGetsChangesUntilUnregistered() {
        Battery battery = new Battery();
        battery.RegisterCallback("BatteryWatcher");
        // The first broadcast is 100 / 200 = 0.5 and charging, which sends both messages, level
        // first. The identical second broadcast sends nothing, so messages go out only on change.
        battery(BatteryManager.BATTERY_STATUS_CHARGING, 100);
        battery(BatteryManager.BATTERY_STATUS_CHARGING, 100);
        // 200 / 200 = 1.0 and full state 2 are both changes, so two more messages go out.
        battery(BatteryManager.BATTERY_STATUS_FULL, 200);
        battery.UnregisterCallback();
        // Sent after unregistering, so this change adds no message to the list.
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 20);
        assertEquals(Arrays.asList("BatteryWatcher.OnBatteryLevelChange(0.5)", "BatteryWatcher.OnBatteryStateChange(1)",
                "BatteryWatcher.OnBatteryLevelChange(1.0)", "BatteryWatcher.OnBatteryStateChange(2)"), UnityPlayer.sentMessages());
    }

    /** Robolectric's ActivityManager has no process memory; this one reports a known PSS for each pid. */
    @Implements(ActivityManager.class)
    public static class ProcessMemory extends ShadowActivityManager {
        /**
         * Returns one entry whatever pids are asked for, with dalvik PSS 1000 and native PSS 234.
         */
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            info.dalvikPss = 1000;
            info.nativePss = 234;
            return new Debug.MemoryInfo[] {info};
        }
    }

    @Test
    @Config(shadows = ProcessMemory.class)
    public void usedMemoryIsTheProcessTotalPss() {
        // The shadow's two PSS fields add up to 1000 + 234 = 1234, so the reported size is their
        // sum.
        assertEquals(1234, Memory.getUsedMemorySize());
    }

    @Test
    public void packageInstalledOnlyForAKnownPackage() {
        // A package registered with the shadow package manager counts as installed, and a name
        // never registered reports false.
        PackageInfo line = new PackageInfo();
        line.packageName = "jp.naver.line.android";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(line);
        assertTrue(ApplicationInfo.IsPackageInstall("jp.naver.line.android"));
        assertFalse(ApplicationInfo.IsPackageInstall("com.example.absent"));
    }
}
