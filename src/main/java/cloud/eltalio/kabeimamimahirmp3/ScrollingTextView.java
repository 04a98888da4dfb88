package cloud.eltalio.kabeimamimahirmp3;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * ScrollingTextView
 *
 * A TextView that always reports itself as focused, so that a marquee keeps
 * scrolling, and that only passes focus gains on to TextView.
 */

public class ScrollingTextView extends TextView {

    public ScrollingTextView(final Context context) {
        super (context);

    }


    public ScrollingTextView(final Context context, final AttributeSet attrs) {
        super (context, attrs);
    }


    public ScrollingTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super (context, attrs, defStyle);
    }


    // Normally you need to override this to work correctly with the marquee stuff
    @Override
    public boolean isFocused() {
        // Always true, so a marquee keeps scrolling even when the view has no real focus.
        return true;
    }


    // Only allow this ... to make sure the marquee stuff works correctly
    @Override
    protected void onFocusChanged(final boolean focused, final int direction, final Rect previouslyFocusedRect) {
        // Focus losses are swallowed, so TextView never sees the marquee lose focus.
        if (focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }


    // Only allow this ... to make sure the marquee stuff works correctly
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Window focus losses are swallowed for the same reason.
        if (hasWindowFocus)
            super.onWindowFocusChanged(hasWindowFocus);
    }

}
