/*
 * Tests the link text builder and the movement method that opens tapped links.
 * ClickableSpannedBuilder fills a format string's numbered placeholders, and only linked arguments
 * get a URLSpan. CustomLinkMovementMethod passes a tap on that span to ChromeCustomTabListener,
 * which starts a Custom Tabs VIEW intent carrying the configured title, toolbar color and
 * animations. Spans that the listener does not handle still get their own onClick. Both tests go
 * through tap, which lays the text out and sends a real down/up touch pair.
 */
package com.garnevo.skewer.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.customtabs.CustomTabsIntent;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LinkViewsTest {
    /**
     * A fully set up activity, so the TextView can be attached and the listener can start
     * activities that Robolectric records.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Lays the text out in a TextView with the movement method and taps the start of its first
     * line, where the span under test begins (Robolectric's default text layout maps no finer).
     */
    private void tap(CharSequence text, CustomLinkMovementMethod movement) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setMovementMethod(movement);
        activity.setContentView(view);
        // Exact 2000 by 400 measure specs followed by layout make getLayout return a layout, which
        // the tap coordinates are computed from.
        view.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 2000, 400);
        Layout layout = view.getLayout();
        // One pixel right of the padding lands on the first character, where the span under test
        // begins.
        float x = view.getTotalPaddingLeft() + 1;
        float y = view.getTotalPaddingTop() + (layout.getLineTop(0) + layout.getLineBottom(0)) / 2f;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event follows 50 ms later at the same point, so the pair is a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void linkedFormatOpensTappedUrlInCustomTab() {
        // Placeholder %1$s takes the linked text and %2$s the plain text, in the order the add
        // calls are made.
        Spanned text = new ClickableSpannedBuilder(activity, "%1$s, read them\nand %2$s.")
                .addLinkedText("Terms <&> \"Rules\"", "https://example.com/terms?a=1&b=2")
                .addText("enjoy")
                .build();
        // The linked text is inserted exactly as given: the characters <, &, > and quotes are
        // neither escaped nor parsed as markup.
        assertEquals("Terms <&> \"Rules\", read them\nand enjoy.", text.toString());
        URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
        // Only addLinkedText produces a URLSpan; the text from addText has none.
        assertEquals(1, spans.length);
        assertEquals("https://example.com/terms?a=1&b=2", spans[0].getURL());
        // The span covers exactly the inserted linked text, with the URL query kept as given.
        assertEquals("Terms <&> \"Rules\"", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());

        // The listener is given a color resource id, so the expected value is that resource
        // resolved to a color.
        int color = activity.getColor(android.R.color.holo_red_dark);
        tap(text, new CustomLinkMovementMethod(new ChromeCustomTabListener(activity)
                .setShowTitle(true)
                .setToolColorId(android.R.color.holo_red_dark)
                .setStartAnimation(android.R.anim.fade_in, android.R.anim.fade_out)
                .setExitAnimation(android.R.anim.slide_in_left, android.R.anim.slide_out_right)));

        // The link is opened with startActivityForResult, so it is read from the for-result record
        // together with its options.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Intent intent = started.intent;
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/terms?a=1&b=2", intent.getDataString());
        // The session extra is present even though no session was set up here.
        assertTrue(intent.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        assertEquals(CustomTabsIntent.SHOW_PAGE_TITLE, intent.getIntExtra(CustomTabsIntent.EXTRA_TITLE_VISIBILITY_STATE, -1));
        // The toolbar color extra holds the resolved color, not the resource id.
        assertEquals(color, intent.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0));
        // The exit animations travel inside the intent as a bundle, while the start animations
        // make started.options non-null.
        assertNotNull(intent.getBundleExtra(CustomTabsIntent.EXTRA_EXIT_ANIMATION_BUNDLE));
        assertNotNull(started.options);
    }

    @Test
    public void spanTheListenerDoesNotHandleGetsItsOwnClick() {
        // A one-element array lets the anonymous span write the flag from onClick.
        final boolean[] clicked = {false};
        ClickableSpan own = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                clicked[0] = true;
            }
        };
        SpannableString text = new SpannableString("press here");
        text.setSpan(own, 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tap(text, new CustomLinkMovementMethod(new ChromeCustomTabListener(activity)));
        // The span was not a URLSpan, so its own onClick ran and no activity was started.
        assertTrue(clicked[0]);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
