/*
 * Returns the proportional set size of the current process, summed over the memory info the
 * activity manager returns for its own pid.
 */
package com.garnevo.lib.deviceinfo;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import com.unity3d.player.UnityPlayer;

public class Memory {
    public static long getUsedMemorySize() {
        long mTotalMem = 0;

        // メモリ取得
        ActivityManager am = (ActivityManager)UnityPlayer.currentActivity.getApplication().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

        int[] pids = new int[] { android.os.Process.myPid() };
        Debug.MemoryInfo[] memoryInfo = am.getProcessMemoryInfo(pids);

        for (Debug.MemoryInfo pidMemoryInfo: memoryInfo) {
            // getTotalPss is in kilobytes, so the returned total is in kB as well.
            mTotalMem += pidMemoryInfo.getTotalPss();
        }

        return mTotalMem;
    }
}
