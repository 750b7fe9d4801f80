/*
 * Runs as a test but asserts nothing: it drives the manifest's launcher activity through a full
 * lifecycle and prints UnityPlayer's messages. The links come from the link and link2 system
 * properties, each with a built-in default.
 */
package com.garnevo.dc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the game as Android and Unity's player do, with Robolectric as the device and the Unity
 * stand-in as the engine: the launcher activity from the manifest gets the link, goes through
 * pause and resume, gets a second link while running, then stops. Prints what Unity received.
 * <pre>mvn -q test -Dtest=StartGame -Dsurefire.failIfNoSpecifiedTests=false -Dlink=URL [-Dlink2=URL]</pre>
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        // Asks the package manager for the app's own launcher, so it follows whatever activity the
        // manifest names instead of a fixed class.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launch.setData(Uri.parse(System.getProperty("link", "dreamcompany://start")));
        // The class is loaded by name; the unchecked cast assumes the launcher is an Activity,
        // which buildActivity needs.
        Class<Activity> launcher = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<Activity> game = Robolectric.buildActivity(launcher, launch).setup();
        game.pause().resume();
        // newIntent delivers the second link to the running activity, as a link tapped during play
        // would arrive.
        game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("link2", "dreamcompany://again"))));
        game.pause().stop().destroy();
        for (String message : UnityPlayer.sentMessages()) {
            System.out.println("Unity received " + message);
        }
    }
}
