package cloud.eltalio.kabeimamimahirmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int animationDuration = 300;
    private boolean isOpen = false;
    private Animation animation = null;
    /**
     * Each panel gets its own listener, which holds a reference to this panel.
     */
    Animation.AnimationListener animationListener = new PanelAnimationListener(this);

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0); // get the attrs values of the SlidingPanel styleable
        // When the attribute is absent, the duration falls back to 300 ms.
        animationDuration = styledAttributes.getInt(R.styleable.SlidingPanel_animationDuration, 300);

        // Don't forget to do the recycle() call at the end
        styledAttributes.recycle();
        // The TypedArray has been recycled above and must not be read after this point.
        animation = AnimationUtils.loadAnimation(context, R.anim.fade); //animation fade.xml in anim folder
    }

    static class SavedState extends View.BaseSavedState {
        public static final Parcelable.Creator CREATOR;
        int savedValue;

        static {
            CREATOR = new SavedStateCreator();
        }

        private SavedState(Parcel in) {
            super(in);
            // The read order must mirror writeToParcel: the superclass state first, then savedValue as
            // an int.
            this.savedValue = in.readInt();
        }

        // Reachable from SavedStateCreator
        SavedState(Parcel in, byte ignored) {
            this(in);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.savedValue);
        }
    }
}
