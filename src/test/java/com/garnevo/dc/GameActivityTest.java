/*
 * Drives DcUnityPlayerActivity and SchemeIntentActivity through Robolectric lifecycles and checks
 * what reaches UnityPlayer's sent messages, NovaNative's call log and the player's own call list.
 * The tests cover a launch with a link, a failed native load, a link arriving while the game runs,
 * activity results, and the scheme entry that forwards a link and then brings the game to the
 * front.
 */
package com.garnevo.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;

import org.robolectric.RuntimeEnvironment;

import com.garnevo.dc.schemelib.SchemeIntentActivity;
import com.linecorp.nova.android.NovaNative;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    @Before
    public void clear() {
        // UnityPlayer and NovaNative keep their records in static state, so each test starts by
        // emptying them.
        UnityPlayer.clearMessages();
        NovaNative.calls.clear();
    }

    private static ActivityController<DcUnityPlayerActivity> launch(String link) {
        // The manifest's launch intent for the game package, with the link set as its data, is
        // what Android would deliver at startup.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.garnevo.dreamcompany");
        intent.setData(Uri.parse(link));
        return Robolectric.buildActivity(DcUnityPlayerActivity.class, intent);
    }

    @Test
    public void launchSetsUpNovaThenPlayerAndSendsTheLink() {
        ActivityController<DcUnityPlayerActivity> game = launch("dreamcompany://invite?id=1").setup();
        DcUnityPlayerActivity activity = game.get();
        // setup() runs create through resume: exactly one link message arrives, and NovaNative
        // gets setActivity and loadNativeModules before onResume.
        assertEquals(Arrays.asList("LinkTagManager.OnOpenUrl(dreamcompany://invite?id=1)"), UnityPlayer.sentMessages());
        assertEquals(Arrays.asList("setActivity", "loadNativeModules", "onResume"), NovaNative.calls);
        assertTrue(UnityPlayer.currentActivity == activity);
        // The player is found as the focused view under the content root, and its call log is read
        // from there.
        UnityPlayer player = (UnityPlayer) activity.findViewById(android.R.id.content).getRootView()
                .findFocus();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.onTrimMemory(Activity.TRIM_MEMORY_RUNNING_CRITICAL);
        // Only RUNNING_CRITICAL reaches the player, as lowMemory; RUNNING_LOW leaves no entry in
        // the expected list.
        activity.onTrimMemory(Activity.TRIM_MEMORY_RUNNING_LOW);
        game.configurationChange(new Configuration());
        game.windowFocusChanged(false);
        game.pause().stop().destroy();
        // subList from start drops whatever the player recorded before starting; destroy shows up
        // as quit.
        assertEquals(Arrays.asList("start", "resume", "injectEvent(KeyEvent)", "lowMemory",
                "configurationChanged", "windowFocusChanged(false)", "pause", "stop", "quit"),
                player.calls().subList(player.calls().indexOf("start"), player.calls().size()));
    }

    @Test
    public void failedNovaLoadStillStartsTheGame() {
        // finally restores the static flag, so a failure here can't leak into later tests.
        NovaNative.loadResult = false;
        try {
            launch("dreamcompany://a").setup();
        } finally {
            NovaNative.loadResult = true;
        }
        assertEquals(Arrays.asList("LinkTagManager.OnOpenUrl(dreamcompany://a)"), UnityPlayer.sentMessages());
    }

    @Test
    public void linkWhileRunningSendsTheNewUrl() {
        ActivityController<DcUnityPlayerActivity> game = launch("dreamcompany://first").setup();
        game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("dreamcompany://second")));
        assertEquals("LinkTagManager.OnOpenUrl(dreamcompany://second)", UnityPlayer.sentMessages().get(1));
        // The new URL is the second message, after the launch link, and it also replaces the
        // static mIntentData.
        assertEquals("dreamcompany://second", DcUnityPlayerActivity.mIntentData);
    }

    @Test
    public void activityResultsReachNovaAndAuthenticationOpensTheSpinner() {
        DcUnityPlayerActivity activity = launch("dreamcompany://a").setup().get();
        // Clears the launch link so only messages caused by the results remain.
        UnityPlayer.clearMessages();
        Bundle extras = new Bundle();
        extras.putString("authentication_result", "ok");
        activity.onActivityResult(7, Activity.RESULT_OK, new Intent().putExtras(extras));
        activity.onActivityResult(8, Activity.RESULT_CANCELED, null);
        activity.onActivityResult(9, Activity.RESULT_OK, new Intent().putExtra("other", 1));
        // Only the result whose extras hold authentication_result sends the spinner message; the
        // cancelled result and the one with another extra send nothing.
        assertEquals(Arrays.asList("SystemManager.OpenLineSpinner()"), UnityPlayer.sentMessages());
        // Every result reaches NovaNative as request code, result code (-1 for OK, 0 for
        // cancelled) and whether data was non-null.
        assertEquals(Arrays.asList("onActivityResult(7,-1,true)", "onActivityResult(8,0,false)", "onActivityResult(9,-1,true)"),
                NovaNative.calls.subList(NovaNative.calls.size() - 3, NovaNative.calls.size()));
    }

    @Test
    public void schemeLinkGoesToUnityThenBringsTheGameForward() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("dreamcompany://gift?code=9"));
        // The manifest must route a VIEW intent with this scheme to SchemeIntentActivity.
        assertEquals(SchemeIntentActivity.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(link, 0).activityInfo.name);
        SchemeIntentActivity activity = Robolectric.buildActivity(SchemeIntentActivity.class, link).create().get();
        assertEquals(Arrays.asList("LinkTagManager.OnOpenUrl(dreamcompany://gift?code=9)"), UnityPlayer.sentMessages());
        // The link goes to Unity during create, but the game activity starts only after the main
        // looper runs a posted step; 10 ms of looper time is enough for it.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DcUnityPlayerActivity.class.getName(), started.getComponent().getClassName());
        // The flags must be exactly REORDER_TO_FRONT, so a running game is brought forward instead
        // of launched again; the scheme activity then finishes itself.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, started.getFlags());
        assertTrue(activity.isFinishing());
    }
}
