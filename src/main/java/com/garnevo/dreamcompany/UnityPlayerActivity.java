/*
 * Hosts a UnityPlayer as the full content view of a title-less activity and forwards to it each
 * lifecycle, memory, configuration, focus and input callback this class overrides, all but
 * onNewIntent. Lifecycle overrides call super first and then the player, except onDestroy, which
 * quits the player before calling super. Key events reach the player by two routes:
 * multiple-action events go straight from dispatchKeyEvent, and the rest go through normal
 * dispatch into onKeyDown and onKeyUp.
 */
package com.garnevo.dreamcompany;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.unity3d.player.UnityPlayer;

public class UnityPlayerActivity extends Activity {
  protected UnityPlayer unityPlayer;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // requestWindowFeature must run before any content is set, so it comes before super.onCreate
    // and setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);

    unityPlayer = new UnityPlayer(this);
    setContentView(unityPlayer);
    unityPlayer.requestFocus();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    // Stores the newer intent so later getIntent calls return it instead of the launch intent;
    // nothing is passed to the player here.
    setIntent(intent);
  }

  @Override
  protected void onDestroy() {
    unityPlayer.quit();
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    super.onPause();
    unityPlayer.pause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    unityPlayer.resume();
  }

  @Override
  protected void onStart() {
    super.onStart();
    unityPlayer.start();
  }

  @Override
  protected void onStop() {
    super.onStop();
    unityPlayer.stop();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    unityPlayer.lowMemory();
  }

  @Override
  public void onTrimMemory(int level) {
    super.onTrimMemory(level);

    // Only the running-critical trim level counts as low memory; other levels reach only the
    // superclass.
    if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
      unityPlayer.lowMemory();
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    unityPlayer.configurationChanged(newConfig);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    unityPlayer.windowFocusChanged(hasFocus);
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // ACTION_MULTIPLE events are not delivered to onKeyDown or onKeyUp, so they go straight to the
    // player; all other key events take the normal dispatch path.
    if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
      return unityPlayer.injectEvent(event);
    return super.dispatchKeyEvent(event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    return unityPlayer.injectEvent(event);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    return unityPlayer.injectEvent(event);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return unityPlayer.injectEvent(event);
  }

  @Override
  public boolean onGenericMotionEvent(MotionEvent event) {
    return unityPlayer.injectEvent(event);
  }
}
