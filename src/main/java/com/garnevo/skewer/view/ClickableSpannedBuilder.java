/*
 * Builds a Spanned by filling a format string's slots with plain text or HTML anchor tags and then
 * parsing the result with Html.fromHtml. Entries are added in order, and build passes them in that
 * same order as positional arguments. The number and order of entries must therefore match the
 * format's placeholders. Newlines in both the format and the link text become <br /> before
 * parsing.
 */
package com.garnevo.skewer.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ClickableSpannedBuilder {
    private final static String TAG = "ClickableSpannedBuilder";

    private Context context;
    /**
     * Each entry's Uri is null for plain text and non-null for a link. Entries are never removed,
     * so every call to build reuses all of them.
     */
    private List<Pair<String, Uri>> links = Collections.synchronizedList(new ArrayList<Pair<String, Uri>>());
    private String format;

    public ClickableSpannedBuilder(Context context) {
        this.context = context.getApplicationContext();
    }

    public ClickableSpannedBuilder(Context context, String format) {
        this.context = context.getApplicationContext();
        this.format = format;
    }

    public ClickableSpannedBuilder(Context context, int resId) {
        this(context, context.getString(resId));
    }

    public ClickableSpannedBuilder setFormat(int resId) {
        this.setFormat(context.getString(resId));

        return this;
    }

    public ClickableSpannedBuilder setFormat(String format) {
        this.format = format;

        return this;
    }

    private ClickableSpannedBuilder addPair(Pair<String, Uri> p) {
        this.links.add(p);
        return this;
    }

    public ClickableSpannedBuilder addLinkedText(int resId, Uri uri) {
        return this.addLinkedText(context.getString(resId), uri);
    }

    public ClickableSpannedBuilder addLinkedText(int resId, String uri) {
        return this.addLinkedText(context.getString(resId), uri);
    }

    public ClickableSpannedBuilder addLinkedText(String text, String uri) {
        return this.addPair(new Pair<>(text, Uri.parse(uri)));
    }

    public ClickableSpannedBuilder addLinkedText(String text, Uri uri) {
        return this.addPair(new Pair<>(text, uri));
    }

    public ClickableSpannedBuilder addText(int resId) {
        return this.addText(context.getString(resId));
    }

    public ClickableSpannedBuilder addText(String text) {
        return this.addPair(new Pair<>(text, (Uri) null));
    }

    public Spanned build() {
        if (format == null) {
            // Without a format there is nothing to fill, so the caller gets null rather than an
            // empty Spanned.
            return null;
        }

        List<Object> params = new ArrayList<>();

        for (Pair<String, Uri> pair : this.links) {
            if (pair.second != null) {
                // The link text is escaped, while the Uri goes in through its string form; for
                // example, the text "A & B" yields an anchor whose body is A &amp; B.
                params.add(String.format("<a href=\"%s\">%s</a>", pair.second, this.escapeHtml(pair.first)));
            } else {
                // Plain text is passed through unescaped, so any markup it contains is interpreted
                // by Html.fromHtml.
                params.add(pair.first);
            }
        }

        String format = newlinesToBr(this.format);
        // API 24 and later use the overload that takes a mode flag; older releases only offer the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return buildSpannedApi24(format, params.toArray(new Object[0]));
        } else {
            return buildSpanned(format, params.toArray(new Object[0]));
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    private Spanned buildSpannedApi24(String format, Object[] params) {
        return Html.fromHtml(String.format(format, params), Html.FROM_HTML_MODE_COMPACT);
    }

    private Spanned buildSpanned(String format, Object[] params) {
        return Html.fromHtml(String.format(format, params));
    }

    String escapeHtml(String text) {
        if (text == null) {
            return text;
        }

        // & is replaced first so the entities added by the later steps are not escaped again; for
        // example, < becomes &lt; and not &amp;lt;.
        text = text.replaceAll("&", "&amp;");
        text = text.replaceAll("<", "&lt;");
        text = text.replaceAll(">", "&gt;");
        text = text.replaceAll("\"", "&quot;");
        text = text.replaceAll("'", "&#39;");
        return newlinesToBr(text);
    }

    String newlinesToBr(String text) {
        if (text == null) {
            return null;
        }

        return text.replaceAll("\n", "<br />");
    }
}
