/*
 * Gives Unity the battery charge and charging state in two ways: on demand through the static
 * getters, or as messages pushed to a named Unity object while a receiver is registered. Both
 * paths use the ACTION_BATTERY_CHANGED broadcast and map its status to 1 for charging, 0 for
 * discharging or not charging, 2 for full, and -1 for any other value. The push path keeps the
 * last sent level and state on the instance and sends a message only when one of them changes.
 */
package com.garnevo.lib.deviceinfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.unity3d.player.UnityPlayer;

public class Battery {
    /**
     * An empty name means no receiver is registered; UnregisterCallback and handleBatteryChanged
     * both test it.
     */
    String callbackName = "";
    
    /**
     * These hold the last values sent to Unity; RegisterCallback resets them so the first
     * broadcast after registering sends both messages.
     */
    int batteryState = -1;
    float batteryLevel = 0f;

    public static int GetBatteryState()
    {
        // Registering a null receiver registers nothing and just returns the current sticky
        // battery intent.
        Intent intent = UnityPlayer.currentActivity.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int statusType = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

        int status = -1;
        switch (statusType)
        {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                status = 1;
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                status = 0;
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                status = 2;
                break;
        }

        return status;
    }

    public static float GetBatteryLevel() {
        Intent intent = UnityPlayer.currentActivity.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Level over scale gives a fraction, not a percent: level 45 with scale 100 returns 0.45.
        return (float) level / (float) scale;
    }
    

    public void RegisterCallback(String name) {
        // A second registration replaces the first, so the receiver is registered once.
        UnregisterCallback();
        callbackName = name;
        final Context context = UnityPlayer.currentActivity.getApplicationContext();

        batteryState = -1;
        batteryLevel = 0f;
        IntentFilter batteryIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // The broadcast is sticky, so the receiver gets the current battery intent soon after
        // registering, not only at the next change.
        context.registerReceiver(batteryReceiver, batteryIntentFilter);
    }
    
    public void UnregisterCallback() {
    	// Clears the name, which stops the messages, and releases the receiver if one is registered.
    	if (!callbackName.isEmpty()) {
    		UnityPlayer.currentActivity.getApplicationContext().unregisterReceiver(batteryReceiver);
    	}
    	callbackName = "";
    }

    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                handleBatteryChanged(intent);
            }
        }
    };

    private void handleBatteryChanged(Intent batteryIntent) {
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
        // This local variable shadows the field of the same name, so the comparison below uses
        // this. to reach the stored value. Level 80 with scale 100 gives 0.8, which is sent as the
        // text 0.8.
        float batteryLevel = ((float) level) / scale;

        int statusType = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

        int status = -1;
        switch (statusType)
        {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                status = 1;
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                status = 0;
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                status = 2;
                break;
        }
        
        if(!callbackName.isEmpty()) {
	        if (this.batteryLevel != batteryLevel) {
	            UnityPlayer.UnitySendMessage(callbackName, "OnBatteryLevelChange", String.valueOf(batteryLevel));
	            this.batteryLevel = batteryLevel;
	        }
	
	        if (this.batteryState != status) {
	            UnityPlayer.UnitySendMessage(callbackName, "OnBatteryStateChange", String.valueOf(status));
	            this.batteryState = status;
	        }
        }
    }
}
