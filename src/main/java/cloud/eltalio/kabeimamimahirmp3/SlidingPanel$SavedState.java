package cloud.eltalio.kabeimamimahirmp3;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

class SlidingPanel$SavedState extends View.BaseSavedState {
    public static final Parcelable.Creator CREATOR;
    int savedValue;

    static {
        CREATOR = new SavedStateCreator();
    }

    private SlidingPanel$SavedState(Parcel in) {
        super(in);
        // The read order must mirror writeToParcel: the superclass state first, then savedValue as
        // an int.
        this.savedValue = in.readInt();
    }

    // Reachable from SavedStateCreator
    SlidingPanel$SavedState(Parcel in, byte ignored) {
        this(in);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(this.savedValue);
    }
}
