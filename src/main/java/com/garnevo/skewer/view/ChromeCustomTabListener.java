/*
 * Opens tapped URL links in a Custom Tab built from the settings this listener holds. A caller
 * configures it through the chained setters and then passes it to CustomLinkMovementMethod. That
 * class asks isHandling about each tapped span and calls onClick only for the spans it accepts.
 * onClick reads the fields afresh on every tap, so setter calls made later change later taps.
 */
package com.garnevo.skewer.view;

import android.app.Activity;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.garnevo.skewer.net.CustomTabsIntentCompat;

public class ChromeCustomTabListener implements CustomLinkMovementMethod.CustomOnClickListener {
    private Activity activity;
    private boolean showTitle;
    private Pair<Integer, Integer> startAnimation;
    private Pair<Integer, Integer> exitAnimation;
    /**
     * A color resource id rather than a color value: it is resolved against the activity at click
     * time, and null leaves the toolbar color unset.
     */
    private Integer toolColorId;

    public ChromeCustomTabListener(Activity activity) {
        this.activity = activity;
        this.showTitle = true;
    }

    public ChromeCustomTabListener setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
        return this;
    }

    public ChromeCustomTabListener setToolColorId(Integer id) {
        this.toolColorId = id;
        return this;
    }

    public ChromeCustomTabListener setStartAnimation(int enter, int exit) {
        startAnimation = new Pair<>(enter, exit);
        return this;
    }

    public ChromeCustomTabListener setExitAnimation(int enter, int exit) {
        exitAnimation = new Pair<>(enter, exit);
        return this;
    }

    public ChromeCustomTabListener clearStartAnimation() {
        startAnimation = null;
        return this;
    }

    public ChromeCustomTabListener clearExitAnimation() {
        exitAnimation = null;
        return this;
    }

    @Override
    public boolean isHandling(ClickableSpan span) {
        // Only URLSpan is accepted, which lets onClick cast the span without checking; any other
        // span falls back to its own onClick in CustomLinkMovementMethod.
        return span instanceof URLSpan;
    }

    @Override
    public void onClick(TextView view, ClickableSpan span) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder().setShowTitle(showTitle);

        if (toolColorId != null) {
            builder.setToolbarColor(ContextCompat.getColor(activity, toolColorId));
        }

        if (startAnimation != null) {
            builder.setStartAnimations(activity, startAnimation.first, startAnimation.second);
        }

        if (exitAnimation != null) {
            builder.setExitAnimations(activity, exitAnimation.first, exitAnimation.second);
        }

        // A new builder and intent are made on every tap, so nothing is cached between clicks.
        CustomTabsIntentCompat intent = new CustomTabsIntentCompat(builder.build());
        intent.launchUrl(activity, Uri.parse(((URLSpan) span).getURL()));
    }
}
