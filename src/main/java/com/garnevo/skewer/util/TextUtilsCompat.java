/*
 * Joins the elements of an array or an Iterable into one string, putting the delimiter between
 * each pair. StringBuilder.append writes a null element as "null". Empty input gives "", and a
 * null array or collection throws NullPointerException.
 */
package com.garnevo.skewer.util;

import java.util.Iterator;

public class TextUtilsCompat {

    private static final String TAG = "TextUtilsCompat";

    private TextUtilsCompat() {
    }

    private static TextUtilsCompat instance;

    public static synchronized TextUtilsCompat getInstance() {
        if (instance == null) {
            instance = new TextUtilsCompat();
        }

        return instance;
    }
    
    public static String join(CharSequence delimiter, Object[] objs) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (Object obj : objs) {
            // The flag puts the delimiter before every element except the first; for example, a, b
            // and c with "," give "a,b,c".
            if (first) {
                first = false;
            } else {
                builder.append(delimiter);
            }
            builder.append(obj);
        }

        return builder.toString();
    }

    public static String join(CharSequence delimiter, Iterable tokens) {
        final StringBuilder sb = new StringBuilder();
        final Iterator i = tokens.iterator();
        // Appending the first element outside the loop gives the same result as the array form,
        // without needing a flag.
        if (i.hasNext()) {
            sb.append(i.next());
            while (i.hasNext()) {
                sb.append(delimiter);
                sb.append(i.next());
            }
        }
        return sb.toString();
    }
}
