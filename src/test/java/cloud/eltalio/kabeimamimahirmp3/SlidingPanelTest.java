/*
 * Robolectric tests of SlidingPanel that read its private fields by reflection and round-trip its
 * SavedState through a Parcel.
 */
package cloud.eltalio.kabeimamimahirmp3;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SlidingPanelTest {

    /**
     * Constructs a new panel from the attributes on every read, so each field comes from a fresh
     * object.
     */
    private static Object field(AttributeSet attrs, String name) throws Exception {
        Field field = SlidingPanel.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(new SlidingPanel(RuntimeEnvironment.getApplication(), attrs));
    }

    private static SlidingPanel.SavedState read(Parcel parcel) {
        // Rewinds to the start, since writing leaves the position at the end.
        parcel.setDataPosition(0);
        return (SlidingPanel.SavedState) SlidingPanel.SavedState.CREATOR.createFromParcel(parcel);
    }

    @Test
    public void panelReadsItsDurationOr300AndLoadsItsFade() throws Exception {
        // animationDuration takes the attribute's 500, or 300 when absent, while the loaded fade
        // keeps 300 even when the attribute says 500.
        AttributeSet timed = Robolectric.buildAttributeSet().addAttribute(R.attr.animationDuration, "500").build();
        assertEquals(500, field(timed, "animationDuration"));
        assertEquals(300, field(Robolectric.buildAttributeSet().build(), "animationDuration"));
        assertEquals(300, ((AlphaAnimation) field(timed, "animation")).getDuration());
    }

    @Test
    public void savedStateReadsBackThroughItsCreator() {
        Parcel parcel = Parcel.obtain();
        // Writes the parent state, then the int, the order the CREATOR reads them back.
        new View.BaseSavedState(View.BaseSavedState.EMPTY_STATE).writeToParcel(parcel, 0);
        parcel.writeInt(42);
        Parcel written = Parcel.obtain();
        // Writing the read state out again and reading that copy checks that writeToParcel keeps
        // savedValue at 42.
        read(parcel).writeToParcel(written, 0);
        assertEquals(42, read(written).savedValue);
    }
}
