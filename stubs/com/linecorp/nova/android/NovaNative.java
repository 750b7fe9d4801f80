package com.linecorp.nova.android;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the sign-in SDK's native bridge (stubs/, not the SDK). It loads nothing; it keeps
 * the activity it is given and records each call so a run can see them. {@link #loadResult} is
 * what loadNativeModules answers.
 */
public class NovaNative {
    public static Activity activity;
    public static boolean loadResult = true;
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    public static void setActivity(Activity a) {
        activity = a;
        calls.add("setActivity");
    }

    public static boolean loadNativeModules() {
        calls.add("loadNativeModules");
        return loadResult;
    }

    public static void onPause() { calls.add("onPause"); }

    public static void onResume() { calls.add("onResume"); }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        calls.add("onActivityResult(" + requestCode + "," + resultCode + "," + (data != null) + ")");
    }
}
