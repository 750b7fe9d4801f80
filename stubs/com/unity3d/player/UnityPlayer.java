package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.InputEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Unity engine's player view (stubs/, not the engine). It is a plain view the
 * activity shows; as the real player does, creating it makes its activity {@link #currentActivity}.
 * Every {@link #UnitySendMessage} and every call the activity makes on the player is recorded so a
 * run can see them.
 */
public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    private static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /** Records a message for the game object's method, as "object.method(text)". */
    public static void UnitySendMessage(String gameObject, String method, String text) {
        // Only records the call here, while Unity's UnitySendMessage calls the named method on
        // that game object in the running engine.
        messages.add(gameObject + "." + method + "(" + text + ")");
    }

    /** The messages sent so far, oldest first. */
    public static List<String> sentMessages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    public static void clearMessages() {
        messages.clear();
    }

    /** The calls the activity made on this player, oldest first. */
    public List<String> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    public void quit() { calls.add("quit"); }
    public void pause() { calls.add("pause"); }
    public void resume() { calls.add("resume"); }
    public void start() { calls.add("start"); }
    public void stop() { calls.add("stop"); }
    public void lowMemory() { calls.add("lowMemory"); }
    public void configurationChanged(Configuration config) { calls.add("configurationChanged"); }
    public void windowFocusChanged(boolean hasFocus) { calls.add("windowFocusChanged(" + hasFocus + ")"); }

    public boolean injectEvent(InputEvent event) {
        // Always answers true without passing the event anywhere, unlike Unity, which hands it to
        // the engine.
        calls.add("injectEvent(" + event.getClass().getSimpleName() + ")");
        return true;
    }
}
