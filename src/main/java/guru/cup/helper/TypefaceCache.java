/*
 * Loads typefaces from app assets by path and keeps each one in a static map, so later requests
 * for that path reuse it; setFont applies the result to a TextView.
 */
package guru.cup.helper;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.TreeMap;

public class TypefaceCache {
    public final static String FONT_AVENIR = "fonts/Avenir-Book.ttf";
    public final static String FONT_AVENIR_BOLD = "fonts/Avenir-Heavy.ttf";
    private static TreeMap<String, Typeface> fontCache = new TreeMap<>();

    public static Typeface getFont(Context c, String name) {
        Typeface tf = fontCache.get(name);

        if (tf == null) {
            try {
                tf = Typeface.createFromAsset(c.getAssets(), name);
            } catch (Exception e) {
                // A failed load returns null without caching anything, so the next call with that
                // path tries the asset again.
                return null;
            }
            fontCache.put(name, tf);
        }

        return tf;
    }

    public static void setFont(TextView tv, String fontName) {
        Typeface tf = getFont(tv.getContext(), fontName);
        tv.setTypeface(tf);
    }
}
