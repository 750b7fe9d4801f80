/*
 * Hosts the Unity player, connects NovaNative to the activity lifecycle and passes launch URLs to
 * Unity. onCreate registers the activity with NovaNative and loads its native modules before the
 * Unity base class starts. Both onCreate and onNewIntent send any intent data URI to the Unity
 * object LinkTagManager. Pause, resume and activity results go to NovaNative after the base class
 * handles them.
 */
package com.garnevo.dc;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.linecorp.nova.android.NovaNative;
import com.unity3d.player.UnityPlayer;
import com.garnevo.dreamcompany.UnityPlayerActivity;

public class DcUnityPlayerActivity extends UnityPlayerActivity
{
	public static final String TAG = "DcUnityPlayerActivity";
	/**
	 * Holds the last URI string sent to Unity; being static it outlives the activity instance and
	 * keeps its old value when an intent carries no data.
	 */
	public static String mIntentData = "";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.d(TAG, TAG + " " + "onCreate");

		// The activity is handed to NovaNative before modules load; a failed load or an exception
		// is only logged, and startup continues.
		NovaNative.setActivity(this);
		try {
			if (!NovaNative.loadNativeModules())
				Log.e(TAG, TAG + " " + "Failed to load nova native lib and modules!!!");
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		handleIntentData();

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		Log.d(TAG, TAG + " " + "onNewIntent");
		// The base class stores the new intent first, so handleIntentData (which reads getIntent())
		// sends its URL.
		super.onNewIntent(intent);

		handleIntentData();
	}

	@Override
	protected void onPause()
	{
		Log.d(TAG, TAG + " " + "onPause");
		super.onPause();

		NovaNative.onPause ();
	}

	@Override protected void onResume()
	{
		Log.d(TAG, TAG + " " + "onResume");
		super.onResume();

		NovaNative.onResume ();
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(TAG, TAG + " " + "onActivityResult requestCode[" + requestCode + "] resultCode[" + resultCode + "] ");
		super.onActivityResult(requestCode, resultCode, data);

		if (data != null) {
			if ((data != null) && (data.getExtras() != null)) {
				if (data.getExtras().containsKey("authentication_result")) {
					// Any result whose extras contain authentication_result tells the Unity object
					// SystemManager to open its spinner, whatever the request code.
					UnityPlayer.UnitySendMessage("SystemManager", "OpenLineSpinner", "");
				}
			}
		}

		NovaNative.onActivityResult(requestCode, resultCode, data);
	}

	private void handleIntentData() {
		// Only a non-null intent with a data URI sends a message; otherwise this method does
		// nothing.
		if((getIntent() != null)&&(getIntent().getData() != null)) {
			mIntentData = getIntent().getData().toString();
			Log.d(TAG, TAG + " " + "OnCustomSchemeStart == " + mIntentData);
			UnityPlayer.UnitySendMessage("LinkTagManager", "OnOpenUrl", mIntentData);
		}
	}
}
