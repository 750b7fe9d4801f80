/*
 * Replaces LinkMovementMethod's tap handling so that a tap on a clickable span is first offered to
 * a CustomOnClickListener. A press selects the span under the finger and a release fires it.
 * Touches that hit no span clear the selection and go on to the base class.
 */
package com.garnevo.skewer.view;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class CustomLinkMovementMethod extends LinkMovementMethod {
    public interface CustomOnClickListener {
        boolean isHandling(ClickableSpan span);
        void onClick(TextView view, ClickableSpan span);
    }

    private final CustomOnClickListener listener;

    public CustomLinkMovementMethod(CustomOnClickListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Turns view coordinates into layout coordinates by removing padding and adding
            // scroll, so the offset lookup matches the text shown on screen.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

            if (link.length != 0) {
                // When several spans cover the offset, only the first one returned is used.
                ClickableSpan span = link[0];
                if (action == MotionEvent.ACTION_UP) {
                    if (listener.isHandling(span)) {
                        listener.onClick(widget, span);
                    } else {
                        span.onClick(widget);
                    }
                } else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer,
                            buffer.getSpanStart(span),
                            buffer.getSpanEnd(span));
                }
                // Returning here without calling super keeps the base class from handling the same
                // tap a second time.
                return true;
            }
            else {
                Selection.removeSelection(buffer);
            }
        }

        return super.onTouchEvent(widget, buffer, event);
    }
}
