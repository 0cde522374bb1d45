/*
 * Shows a dialog drawn from "dialog.animation", with a title, a small and a large message, and up
 * to two buttons whose titles come from the caller or from the dialog type. The constructor fills
 * the texts into every sequence, removes buttons with empty titles, and pre-builds a focus layer.
 * show() attaches the dialog to the key window and pushes that layer. A button or the back key
 * calls dismiss(), which plays the close sequence; when that sequence finishes, the delegate calls
 * hideFinished(). hideFinished() unwinds the static stack of modal dialogs and hands key events
 * back to the previous dialog or to the scene. A dialog tied to a save game hides itself while the
 * cloud save is not ready and comes back afterwards.
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.pbachallenge.game.CheatCodes;
import com.welronix.pbachallenge.sounds.SoundManager;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AnimationButton;
import com.welronix.ui.control.DialogView;
import com.welronix.ui.event.KeyEvent;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.Stack;

public class AnimationDialog extends DialogView
{

    private static final String ANIMATION_NAME = "dialog.animation";

    private static final String YES_STRING = "Yes";
    private static final String NO_STRING = "No";
    private static final String OK_STRING = "OK";
    private static final String CANCEL_STRING = "Cancel";

    protected static final String TITLE_NAME = "dialogTitle";
    protected static final String LEFT_BUTTON_NAME = "button_grey_L";
    protected static final String RIGHT_BUTTON_NAME = "button_blue_R";
    protected static final String SHOW_SEQUENCE_NAME = "dialog open";
    protected static final String HIDE_SEQUENCE_NAME = "dialog close";
    protected static final String SMALL_MESSAGE_NAME = "dialogContentSmall";
    protected static final String LARGE_MESSAGE_NAME = "dialogContentLarge";

    protected DialogResult result;
    protected Animation dialogAnimation;
    protected AnimationView dialogView;
    private FocusLayer myLayer;
    private boolean dismissed;
    private Runnable runOnClosed;
    private String displayedMessage;
    private DialogType type;
    private String leftButtonTitle;
    private String rightButtonTitle;

    private boolean restoreWhenSaveReady;
    private SaveGame saveGame;
    private boolean modal;

    /**
     * Shared by every dialog. The top entry is the front-most modal dialog; a dismissed entry
     * stays on the stack until everything above it is gone too.
     */
    private static Stack<AnimationDialog> modalDialogStack = new Stack<AnimationDialog>();

    public interface KeyViewResetter
    {
        /**
         * Take whatever action is necessary to make sure the proper view has its
         * pushKeyView() method called. Do not call any pop or push methods on the
         * original key view, just do the real work.
         */
        public void resetKeyView();

        /**
         * Send key events to the given view. Be sure to call this when a dialog
         * becomes actually visible.
         */
        public void pushKeyView(View view);

        /**
         * Remove the given view from the collection of key views. If the view
         * is currently receiving key events, send a notification to the new top-most
         * key view that it can receive key events now (if there is a top-most key view).
         * 
         * Be sure to call this when a dialog is finally dismissed. If this causes the
         * last key view to be removed, the resetKeyView() method will be called just
         * like it would have been if the original key view was dismissed.
         */
        public void popKeyView(View view);
    }

    /**
     * Reads args only when at least five are given, in the order save game, title, large message,
     * right title, left title, which is the order createDialog passes them. With fewer args, every
     * one of these stays null, so the constructor's defaults apply.
     */
    public static final DialogViewFactory FACTORY = new DialogViewFactory()
    {

        public DialogView createDialogView(DialogType type, String message,
                Object... args)
        {
            SaveGame saveGame = null;
            String title = null;
            String largeMessage = null;
            String rightButtonTitle = null;
            String leftButtonTitle = null;
            if ((null != args) && (args.length >= 5))
            {
                saveGame = (SaveGame) args[0];
                title = (String) args[1];
                largeMessage = (String) args[2];
                rightButtonTitle = (String) args[3];
                leftButtonTitle = (String) args[4];
            }
            return new AnimationDialog(type, message, saveGame, title, largeMessage, rightButtonTitle, leftButtonTitle);
        }
    };

    public static AnimationDialog createDialog(SaveGame saveGame, String title, String smallMessage, String largeMessage, String rightButtonTitle, String leftButtonTitle)
    {
        return (AnimationDialog) DialogView.createDialog(DialogType.CUSTOM, smallMessage, saveGame, title, largeMessage, rightButtonTitle, leftButtonTitle);
    }

    /**
     * Returns the result as read right after showModal returns, or null when no dialog could be
     * created.
     */
    public static DialogResult showDialog(SaveGame saveGame, String title, String smallMessage, String largeMessage, String rightButtonTitle, String leftButtonTitle)
    {
        DialogView dialog = AnimationDialog.createDialog(saveGame, title, smallMessage, largeMessage, rightButtonTitle, leftButtonTitle);
        if (null != dialog)
            return dialog.showModal().getResult();
        else
            return null;
    }

    protected AnimationDialog(DialogType aType, String message, SaveGame inSaveGame, String title,
            String largeMessage, String rightButtonTitle, String leftButtonTitle)
    {
        super(aType, message, null);

        this.type = aType;
        // YES_NO_CANCEL is folded into YES_NO, so only tags 0 and 1 ever get titles; the layout
        // has just a right and a left button.
        if (this.type == DialogType.YES_NO_CANCEL)
            this.type = DialogType.YES_NO;

        dialogAnimation = Animation.load(ANIMATION_NAME);

        displayedMessage = message;
        // Text is written into every sequence of the animation, so the open and close sequences
        // show the same content.
        updateContentString(SMALL_MESSAGE_NAME, AnimationSequence.Property.TEXT, message);

        this.saveGame = inSaveGame;

        if (title == null)
            title = "Alert";
        if (largeMessage == null)
            largeMessage = "";
        // The right button is tag 0 and the left button is tag 1. For example, an OK dialog with
        // null titles gets a right button "OK" and a left title "", so the left button is removed
        // below.
        if (rightButtonTitle == null)
            this.rightButtonTitle = getButtonTitle(0, "");
        else
            this.rightButtonTitle = rightButtonTitle;

        if (leftButtonTitle == null)
            this.leftButtonTitle = getButtonTitle(1, "");
        else
            this.leftButtonTitle = leftButtonTitle;

        // Buttons are removed from the animation data before the view is built, which is why the
        // title setters must allow a missing button.
        if ((this.leftButtonTitle == null) || (this.leftButtonTitle.length() == 0))
            dialogAnimation.removeView(dialogAnimation.getView(LEFT_BUTTON_NAME));

        if ((this.rightButtonTitle == null) || (this.rightButtonTitle.length() == 0))
            dialogAnimation.removeView(dialogAnimation.getView(RIGHT_BUTTON_NAME));
        updateContentString(TITLE_NAME, AnimationSequence.Property.TEXT, title);
        updateContentString(LARGE_MESSAGE_NAME, AnimationSequence.Property.TEXT, largeMessage);

        dialogView = new AnimationView();
        dialogView.setDelegate(new AnimationDialogAnimationViewDelegate());
        // The open sequence is set while a fresh focus layer is on top, so the setup lands in that
        // layer. Popping the layer afterwards keeps it as myLayer, so show() can push it again and
        // dismiss() can remove it.
        FocusManager.getSharedManager().pushLayer();
        // Initialize the layer
        dialogView.setSequence(dialogAnimation.getSequence(SHOW_SEQUENCE_NAME));
        myLayer = FocusManager.getSharedManager().popLayer();
        setSize(Director.screenSize);
        addSubview(dialogView);
        // Centres the dialog on screen; for example, with a 1280-wide screen and a 400-wide view,
        // x = (1280 - 400) / 2 = 440.
        dialogView.setPosition((int) (Director.screenSize.width - dialogView.getWidth()) / 2, (int) (Director.screenSize.height - dialogView.getHeight()) / 2);

        // Only dialogs tied to a save game react to cloud-save readiness. The observer names are
        // the private methods below.
        if (inSaveGame != null)
        {
            NotificationCenter.getDefaultCenter().addObserver(this, "saveNotReady",
                    "SaveManagerCloudSaveNotReady", null);
            NotificationCenter.getDefaultCenter().addObserver(this, "saveReady",
                    "SaveManagerCloudSaveReady", null);
        }
    }

    /**
     * Runs on the main thread. It only acts if the dialog is currently in a window: it detaches
     * the dialog, stops its key events and drops its focus layer, then remembers to bring it back.
     */
    private void saveNotReady(Notification inNote)
    {
        Director.runOnMainThread(new Runnable() {
           public void run()
           {
               restoreWhenSaveReady = (getWindow() != null);
               if (restoreWhenSaveReady)
               {
                   removeFromParent();
                   Director.getKeyWindow().setSendKeyEvents(AnimationDialog.this, false);
                   FocusManager.getSharedManager().removeLayer(myLayer);
               }
           }
        });
    }

    /**
     * A hidden dialog returns only if the same save game is still current. Otherwise it is closed
     * with a DISMISSED result through the normal cleanup, as if it had been dismissed.
     */
    private void saveReady(Notification inNote)
    {
        if (restoreWhenSaveReady)
        {
            restoreWhenSaveReady = false;
            if (saveGame == SaveManager.getInstance().getCurrentSaveGame())
                show();
            else
            {
                result = DialogResult.DISMISSED;
                hideFinished();
            }
        }
    }

    protected void hideFinished()
    {
        // The flag is set first so that the stack loop below treats this dialog as finished.
        dismissed = true;
        // If we're supposed to have a modal input handler, we need to clean
        // up at least all the dialogs that we should not be in front of any more.
        if (modal)
        {
            // Pops only from the top while entries are dismissed, stopping one modal input handler
            // per pop. For example, with stack [A, B, C] where B was dismissed earlier but was
            // still covered by C, finishing C pops C and B, stops two handlers, and gives key
            // events back to A.
            while (!modalDialogStack.isEmpty() && modalDialogStack.peek().dismissed)
            {
                modalDialogStack.pop();
                Director.stopRunningModalInputHandler();
            }
        }

        // When our last dialog is closed, let the current scene know.
        if (modalDialogStack.isEmpty())
        {
            // Non-modal dialogs skip the stack loop but still end up here, so the scene or the
            // front-most modal dialog regains key events.
            if (Director.getCurrentScene() instanceof KeyViewResetter)
                ((KeyViewResetter) Director.getCurrentScene()).resetKeyView();
        }
        // If we had a previous dialog, let it know that it needs to
        // receive key events again.
        else
        {
            Director.getKeyWindow().setSendKeyEvents(modalDialogStack.peek(), true);
        }

        removeFromParent();
        if (runOnClosed != null)
            runOnClosed.run();
    }

    @Override
    protected void update(float dt)
    {
        // Scales animation time by the cheat factor; for example, a factor of 0.5 makes the dialog
        // animate at half speed.
        super.update(dt * CheatCodes.timeDistortionFactor);
    }

    private void updateContentString(String viewID, AnimationSequence.Property prop, String str)
    {
        AnimationUtils.setPropertyInAllSequences(dialogAnimation, viewID, prop, str);
    }

    void buttonClicked(int tag)
    {
        dismiss();
        // dismiss() sets the result to DISMISSED, so the button's result must be assigned after
        // it, or DISMISSED would stick.
        result = getButtonResult(tag);
    }

    /**
     * Returns defaultTitle unchanged for CUSTOM dialogs and for tags a type does not use; for
     * example, tag 1 of an OK dialog stays "".
     */
    private String getButtonTitle(int tag, String defaultTitle)
    {
        switch (type)
        {
            case OK:
                if (tag == 0)
                    defaultTitle = OK_STRING;
                break;
            case OK_CANCEL:
                switch (tag)
                {
                    case 0:
                        defaultTitle = OK_STRING;
                        break;
                    case 1:
                        defaultTitle = CANCEL_STRING;
                        break;
                }
                break;
            case YES_NO:
                switch (tag)
                {
                    case 0:
                        defaultTitle = YES_STRING;
                        break;
                    case 1:
                        defaultTitle = NO_STRING;
                        break;
                }
                // falls through
            case YES_NO_CANCEL:
                switch (tag)
                {
                    case 0:
                        defaultTitle = YES_STRING;
                        break;
                    case 1:
                        defaultTitle = NO_STRING;
                        break;
                    case 2:
                        defaultTitle = CANCEL_STRING;
                        break;
                }
                break;
        }

        return defaultTitle;
    }

    /**
     * An OK dialog answers OK for any tag. Unmatched tags in the other types end in OTHER; for
     * YES_NO, an unmatched tag falls through to the YES_NO_CANCEL cases first.
     */
    private DialogResult getButtonResult(int tag)
    {
        switch (type)
        {
            case OK:
                return DialogResult.OK;

            case OK_CANCEL:
                switch (tag)
                {
                    case 0:
                        return DialogResult.OK;
                    case 1:
                        return DialogResult.CANCEL;
                    default:
                        return DialogResult.OTHER;
                }

            case YES_NO:
                switch (tag)
                {
                    case 0:
                        return DialogResult.YES;
                    case 1:
                        return DialogResult.NO;
                }
            case YES_NO_CANCEL:
                switch (tag)
                {
                    case 0:
                        return DialogResult.YES;
                    case 1:
                        return DialogResult.NO;
                    case 2:
                        return DialogResult.CANCEL;
                }
                break;
            case CUSTOM:
                switch (tag)
                {
                    case 0:
                        return DialogResult.OK;
                    case 1:
                        return DialogResult.CANCEL;
                }
                break;
        }

        return DialogResult.OTHER;
    }

    public DialogResult getResult()
    {
        return result;
    }

    @Override
    public DialogView showModal()
    {
        return showModal(null);
    }

    /**
     * The dialog is pushed onto the stack before the modal input handler starts, so hideFinished
     * can find it and stop that handler. onClose goes to the Director, not to runOnClosed.
     */
    public DialogView showModal(Runnable onClose)
    {
        modal = true;
        show();
        modalDialogStack.push(this);
        Director.startRunningModalInputHandler(onClose);
        return this;
    }

    /**
     * modal stays false, so closing this dialog leaves the modal stack untouched and runs
     * runWhenClosed at the end of hideFinished.
     */
    public void showNonModal(Runnable runWhenClosed)
    {
        runOnClosed = runWhenClosed;
        show();
    }

    @Override
    public DialogView show()
    {
        Director.getKeyWindow().addSubview(this);
        Director.getKeyWindow().setSendKeyEvents(this, true);
        FocusManager.getSharedManager().pushLayer(myLayer);
        return this;
    }

    /**
     * Does not detach the dialog. Key input stops and the focus layer goes at once, but detaching
     * waits until the close sequence finishes and the delegate calls hideFinished.
     */
    public void dismiss()
    {
        Director.getKeyWindow().setSendKeyEvents(this, false);
        result = DialogResult.DISMISSED;
        dialogView.setSequence(dialogAnimation.getSequence(HIDE_SEQUENCE_NAME));
        FocusManager.getSharedManager().removeLayer(myLayer);
    }

    /**
     * Every key is reported as handled, so no key press passes beyond an open dialog. The raw code
     * is mapped through KEY_MAP, falling back to itself when there is no entry.
     */
    @Override
    public boolean keyPressed(KeyEvent event)
    {
        // 4 is the back/escape key code
        if (KeyEvent.KEY_MAP.get(event.getKeyCode(), event.getKeyCode()) == KeyEvent.KEY_BACK)
        {
            cancelPressed();
        }

        return true;
    }

    private void cancelPressed()
    {
        if (canDismissWithEscape())
        {
            this.dismiss();
            // Assigned after dismiss() so that ESCAPE replaces the DISMISSED result that dismiss()
            // sets. Nothing changes when escape dismissal is not allowed.
            result = DialogResult.ESCAPE;
        }
    }

    /**
     * Returns the message given at construction; setSmallMessage does not change it.
     */
    public String getMessage()
    {
        return displayedMessage;
    }

    public void setLargeMessage(String message)
    {
        updateContentString(LARGE_MESSAGE_NAME, AnimationSequence.Property.TEXT, message);
    }

    public void setSmallMessage(String message)
    {
        updateContentString(SMALL_MESSAGE_NAME, AnimationSequence.Property.TEXT, message);
    }

    /**
     * An empty title and a missing button both come back as null.
     */
    public String getLeftButtonTitle()
    {
        AnimationButton button = (AnimationButton) this.getViewWithID(LEFT_BUTTON_NAME);
        String ret = (button != null) ? (String) button.getTitle() : null;
        if ((ret == null) || (ret.length() == 0))
            ret = null;
        return ret;
    }

    public void setLeftButtonTitle(String title)
    {
        // The field is stored before the lookup so that applyStaticConfig uses the new title
        // whenever the button view is configured. An empty or null title hides the button rather
        // than removing it.
        this.leftButtonTitle = title;

        AnimationButton button = (AnimationButton) this.getViewWithID(LEFT_BUTTON_NAME);
        // A button removed at construction has no view to update.
        if (button == null)
            return;
        button.setTitle(title);
        button.setVisible((title != null) && (title.length() > 0));
    }

    public String getRightButtonTitle()
    {
        AnimationButton button = (AnimationButton) this.getViewWithID(RIGHT_BUTTON_NAME);
        String ret = (button != null) ? (String) button.getTitle() : null;
        if ((ret == null) || (ret.length() == 0))
            ret = null;
        return ret;
    }

    public void setRightButtonTitle(String title)
    {
        // Same rules as the left button: the field is stored first, and an empty or null title
        // hides the button.
        this.rightButtonTitle = title;

        AnimationButton button = (AnimationButton) this.getViewWithID(RIGHT_BUTTON_NAME);
        // A button removed at construction has no view to update.
        if (button == null)
            return;
        button.setTitle(title);
        button.setVisible((title != null) && (title.length() > 0));
    }

    /**
     * rightButton, leftButton and cancel are not called from the Java code shown and are marked as
     * unused. Only the right button plays the confirm sound.
     */
    private class AnimationDialogAnimationViewDelegate extends AnimationDelegate
    {
        @SuppressWarnings("unused")
        void rightButton()
        {
            SoundManager.playConfirm();
            buttonClicked(0);
        }

        @SuppressWarnings("unused")
        void leftButton()
        {
            buttonClicked(1);
        }

        @SuppressWarnings("unused")
        void cancel()
        {
            cancelPressed();
        }

        @Override
        public void didFinishSequence(AnimationView view,
                AnimationSequence finishedSequence)
        {
            // Only the end of the close sequence triggers cleanup; the end of the open sequence is
            // ignored.
            if (finishedSequence.getName().equals(HIDE_SEQUENCE_NAME))
            {
                hideFinished();
            }
        }

        @Override
        public void applyStaticConfig(AnimationView parentView, AnimatedViewInfo viewInfo, View newView)
        {
            // Titles are applied as each button view is configured, so whatever the title fields
            // hold at that moment is shown.
            super.applyStaticConfig(parentView, viewInfo, newView);
            if (viewInfo.getIdentifier().equals(LEFT_BUTTON_NAME))
                ((AnimationButton) newView).setTitle(leftButtonTitle);
            else if (viewInfo.getIdentifier().equals(RIGHT_BUTTON_NAME))
                ((AnimationButton) newView).setTitle(rightButtonTitle);
        }
    }
}
