package cloud.eltalio.kabeimamimahirmp3;

/** The styleable attribute arrays that custom views read, taken from the generated R. */
public final class StyleableIds {

    /** The SlidingPanel attributes; index 0 is animationDuration. */
    public static final int[] SlidingPanel = R.styleable.SlidingPanel;
}
