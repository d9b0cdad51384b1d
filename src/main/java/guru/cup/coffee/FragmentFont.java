package guru.cup.coffee;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import guru.cup.helper.TypefaceCache;

/**
 * Base of the older screens' pages: gives every text view of a page the app's font, bold text the
 * bold one.
 */
public class FragmentFont extends Fragment {

    protected void setTypefaceToAll(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setTypefaceToAll(group.getChildAt(i));
            }
        } else if (view instanceof TextView) {
            Typeface typeface = ((TextView) view).getTypeface();
            boolean bold = typeface != null && typeface.isBold();
            TypefaceCache.setFont((TextView) view, bold ? TypefaceCache.FONT_AVENIR_BOLD : TypefaceCache.FONT_AVENIR);
        }
    }
}
