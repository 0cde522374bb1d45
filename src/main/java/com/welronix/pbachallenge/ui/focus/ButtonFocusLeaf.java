/*
 * Joins a button to focus navigation as a focus leaf. setView routes every button through
 * setButton, so the button field and the base view stay the same object. A confirm press first
 * goes to navigateBeforeGroup, which clicks the button unless click-on-focus is set. In that case
 * gainedFocus clicks the button as soon as focus arrives, and setNavigationButtonPressed passes
 * confirm down and up to the button's pressed state only when the base class did nothing with the
 * event.
 */
package com.welronix.pbachallenge.ui.focus;

import com.welronix.ui.View;
import com.welronix.ui.control.AbstractButton;

/**
 * Focus leaf wrapping a button. Confirming clicks the button; optionally the button is also clicked
 * when focus is entered.
 */
public class ButtonFocusLeaf extends FocusLeaf {
    /**
     * When true, entering focus clicks the button and a confirm no longer clicks it through
     * navigateBeforeGroup.
     */
    private boolean clickButtonOnFocus;
    private AbstractButton<?> button;
    
    public ButtonFocusLeaf(String id) {
        super(id);
    }
    
    public void setButton(AbstractButton<?> b) {
        super.setView(b);
        button = b;
    }
    
    public AbstractButton<?> getButton() {
        return button;
    }

    @Override
    public void setView(View aView) {
        if (aView instanceof AbstractButton<?>) {
            setButton((AbstractButton<?>) aView);
        } else {
            super.setView(aView);
        }
    }

    public void setClickOnFocus(boolean b) {
        clickButtonOnFocus = b;
    }
    
    @Override
    public boolean setNavigationButtonPressed(FocusDisplayer.NavigationType type, boolean down) {
        boolean didSomething = super.setNavigationButtonPressed(type, down);
        
        // Confirm presses or releases the button only when the base class did nothing with the
        // event. `down` is passed on as the pressed state.
        if (!didSomething) {
            if (type == FocusDisplayer.NavigationType.CONFIRM) {
                if (button != null && !button.getDisabled()) {
                    didSomething = true;
                    button.setClicked(down);                      
                }
            }
        }
        
        return didSomething;
    }

    @Override
    protected boolean navigateBeforeGroup(FocusDisplayer.NavigationType type) {
        boolean didSomething = false;
        if (type == FocusDisplayer.NavigationType.CONFIRM) {
            if (!clickButtonOnFocus && button != null && !button.getDisabled()) {
                // A full click followed by clearing the pressed state, so the button does not stay
                // drawn as held.
                button.click();
                button.setClicked(false);
                didSomething = true;
            }
        }
        
        return didSomething;
        
    }

    @Override
    protected void gainedFocus() {
        super.gainedFocus();
        // Disabled buttons are skipped, as they are in the confirm paths.
        if (clickButtonOnFocus && !button.getDisabled()) {
            button.click();
        }
    }

    @Override
    public String toString() {
        return super.toString() + ": {button=" + button + "}";
    }
}
