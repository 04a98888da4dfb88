/*
 * Makes a SlidingPanel visible as soon as its animation starts. The end and repeat callbacks do
 * nothing, so after the animation the panel keeps the visibility that the start callback set.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.view.View;
import android.view.animation.Animation;

/** Listens to a SlidingPanel's animation and keeps the panel visible while it runs. */
public class PanelAnimationListener implements Animation.AnimationListener {

    private final SlidingPanel panel;

    /** Called while the panel is still being constructed, so the panel is only stored here. */
    public PanelAnimationListener(SlidingPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // Setting VISIBLE at the start means that a panel which was hidden or gone is drawn while
        // the animation plays, rather than animating unseen.
        panel.setVisibility(View.VISIBLE);
    }

    /** The fade ends fully opaque, so the panel stays as it is. */
    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
