/*
 * An animation button that, after each state change, marks its enclosing BufferedView's buffer as
 * needing an update so the cached image shows the new state. The flag is set through
 * Director.runOnMainThread and not directly inside the state-change call.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.control.AnimationButton;
import com.welronix.ui.view.BufferedView;

public class CarouselButton extends AnimationButton {

    public CarouselButton(Animation anAnimation) {
        super(anAnimation);
    }
    
    @Override
    protected void stateChanged(int oldState, int newState) {
        super.stateChanged(oldState, newState);

        final View superview = getSuperview();
        if (superview instanceof BufferedView) {
            Director.runOnMainThread(new Runnable() {
                public void run() {
                    ((BufferedView)superview).setBufferNeedsUpdate(true);
                }
            });
        }
    }

}
