/*
 * Opens a URL in a Custom Tab, passing its start animation options through a support-library
 * startActivity helper found by reflection. The static block picks the Activity-based overload in
 * ActivityCompat, or the Context-based one in ContextCompat when the first is absent. launchUrl
 * invokes whichever was found.
 */
package com.garnevo.skewer.net;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.lang.reflect.Method;

public class CustomTabsIntentCompat {

    private static final String TAG = CustomTabsIntentCompat.class.getSimpleName();
    private static final Class<?> compatClass;
    private static final Method startActivityMethod;

    private final CustomTabsIntent customTabsIntent;

    // Resolve startActivity with options from ActivityCompat, falling back to ContextCompat
    static {
        Class<?> resolvedClass = ActivityCompat.class;
        Method resolvedMethod;
        try {
            resolvedMethod = resolvedClass.getDeclaredMethod
                    ("startActivity", Activity.class, Intent.class, Bundle.class);
        } catch (NoSuchMethodException e) {
            resolvedClass = ContextCompat.class;
            try {
                resolvedMethod = resolvedClass.getDeclaredMethod
                        ("startActivity", Context.class, Intent.class,
                                Bundle.class);
            } catch (NoSuchMethodException e1) {
                // With neither overload present the class fails to initialize, because no further
                // fallback exists.
                throw new RuntimeException(e1);
            }
        }
        compatClass = resolvedClass;
        startActivityMethod = resolvedMethod;
    }

    public CustomTabsIntentCompat(CustomTabsIntent customTabsIntent) {
        this.customTabsIntent = customTabsIntent;
    }

    public void launchUrl(Activity activity, Uri uri) {
        Intent intent = customTabsIntent.intent;
        // setData changes the intent held by the CustomTabsIntent itself, so the last URI stays on
        // it between launches.
        intent.setData(uri);
        try {
            // The resolved method is static, so reflection ignores the receiver argument.
            startActivityMethod.invoke(compatClass, activity, intent,
                    customTabsIntent.startAnimationBundle);
        } catch (Exception e) {
            Log.w(TAG, "CustomTabsIntentCompat method access fail", e);
            activity.startActivity(intent);
        }
    }
}
