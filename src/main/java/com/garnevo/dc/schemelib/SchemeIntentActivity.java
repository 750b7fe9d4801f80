/*
 * Handles a deep-link launch: onCreate passes the incoming URI string to the Unity object
 * LinkTagManager through OnOpenUrl. It then queues a message that, about 10 ms later, brings
 * DcUnityPlayerActivity to the front and finishes this activity. Both steps share the static
 * currentActivity field, which onCreate sets and the handler clears.
 */
package com.garnevo.dc.schemelib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.unity3d.player.UnityPlayer;
import com.garnevo.dc.DcUnityPlayerActivity;

public class SchemeIntentActivity extends Activity {
    private static String url;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        url = intent.getData().toString();
        UnityPlayer.UnitySendMessage("LinkTagManager","OnOpenUrl",url);
        currentActivity=this;
        handler.sendEmptyMessageDelayed(0, 10);
    }

    private static Activity currentActivity;

    private static Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // This null check and the reset below make the switch run once per onCreate; a
            // repeated message finds null and does nothing.
            if (currentActivity!=null){
                Intent intent = new Intent(currentActivity.getApplication(),DcUnityPlayerActivity.class);
                // REORDER_TO_FRONT brings an existing DcUnityPlayerActivity forward instead of
                // stacking a new one on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                currentActivity.startActivity(intent);
                currentActivity.finish();
                currentActivity=null;
            }
        }
    };
}
