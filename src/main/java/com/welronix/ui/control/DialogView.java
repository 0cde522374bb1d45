/*
 * Shows simple message dialogs through a swappable static factory, by default one that wraps the
 * platform AlertDialog. Callers pick a DialogType, which fixes the buttons, and read back a
 * DialogResult. For CUSTOM, the dialog shows a list of choices, and getCustomResult gives the
 * object that was chosen. The default implementation builds the dialog on the UI thread through
 * Director and records the outcome in its listener callbacks. It guards the
 * stopRunningModalInputHandler that matches showModal's start with a flag, so only the first of
 * dismiss, cancel or click afterwards calls it. Escape handling goes through escapePressed and the
 * canDismissWithEscape flag.
 */
package com.welronix.ui.control;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.StringFetcher;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.event.KeyEvent;

public abstract class DialogView extends View {
    /**
     * Factory used by createDialog and showDialog; starts as the built-in AlertDialog one.
     */
    private static DialogViewFactory dialogViewFactory = BasicDialogView.FACTORY;

    public static void setDialogViewFactory(DialogViewFactory factory) {
        // Passing null restores the built-in factory, so dialogViewFactory is never null.
        if (factory == null) {
            factory = BasicDialogView.FACTORY;
        }
        dialogViewFactory = factory;
    }

    public static DialogViewFactory getDialogViewFactory() {
        return dialogViewFactory;
    }

    public static DialogView createDialog(DialogType type, String message, Object... alternateTitles) {
        return dialogViewFactory.createDialogView(type, message, alternateTitles);
    }

    public static DialogResult showDialog(DialogType type, String message) {
        // Creates the dialog with no alternate titles; a factory that returns null makes the
        // result null.
        final DialogView view = createDialog(type, message);
        DialogResult result = null;
        if (view != null) {
            // getResult is read as soon as showModal returns, so it gives whatever the listener
            // callbacks have recorded by then.
            result = view.showModal().getResult();
        }
        return result;
    }

    public enum DialogType {OK, OK_CANCEL, YES_NO, YES_NO_CANCEL, CUSTOM}

    public enum DialogResult {OK, CANCEL, YES, NO, ESCAPE, DISMISSED, OTHER}

    /**
     * Ignores its arguments; subclasses keep their own copies of the type, message and titles.
     */
    protected DialogView(DialogType type, String message, Object[] alternateTitles) {}

    public abstract DialogView showModal();

    public abstract DialogView show();

    public abstract void dismiss();

    public abstract String getMessage();

    /**
     * Default for subclasses that record no result; the built-in dialog overrides this and gives
     * null until a callback or dismiss sets it.
     */
    public DialogResult getResult() {
        return DialogResult.OTHER;
    }

    public Object getCustomResult() {
        return null;
    }

    /**
     * The built-in dialog also reads this in show to make the AlertDialog cancelable, so changing
     * it later does not reach a dialog already built.
     */
    private boolean canDismissWithEscape = true;

    public void setCanDismissWithEscape(boolean canEscape) {
        this.canDismissWithEscape = canEscape;
    }

    public boolean canDismissWithEscape() {
        return canDismissWithEscape;
    }

    @Override
    public final boolean escapePressed(KeyEvent event) {
        // When escape is allowed the key is consumed and dismissFromEscape runs; otherwise
        // returning false leaves the key for other handlers. The method is final, so subclasses
        // customize through dismissFromEscape.
        if (canDismissWithEscape) {
            dismissFromEscape();
            return true;
        }
        return false;
    }

    protected void dismissFromEscape() {}

    /**
     * Default DialogView that builds an AlertDialog and serves as its own cancel and click
     * listener, storing the outcome in result and customResult.
     */
    private static class BasicDialogView extends DialogView implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {
        private DialogType dialogType;
        private String message;
        private Object[] alternateTitles;
        private AlertDialog dialog;
        private DialogResult result;
        private Object customResult;

        /**
         * Set by showModal and cleared by the first of dismiss, onCancel or onClick, so the modal
         * input handler is stopped once for each showModal.
         */
        private boolean runningModal;

        private static final DialogViewFactory FACTORY = new DialogViewFactory() {
            @Override
            public DialogView createDialogView(DialogType type, String message, Object... alternateTitles) {
                return new BasicDialogView(type, message, alternateTitles);
            }
        };

        protected BasicDialogView(DialogType type, String message, Object[] alternateTitles) {
            super(type, message, alternateTitles);
            this.dialogType = type;
            this.message = message;
            this.alternateTitles = alternateTitles;
        }

        @Override
        public DialogView showModal() {
            show();
            runningModal = true;
            Director.startRunningModalInputHandler();
            return this;
        }

        /**
         * Prefers a non-null alternate title at the button's slot; otherwise it looks up
         * "DialogViewButton" plus the default, such as "DialogViewButtonCancel", in the
         * application strings, and falls back to the default itself.
         */
        private String buttonTitle(String defaultTitle, int index) {
            String title = defaultTitle;

            // See if we have an alternateTitle in the slot needed. If so, use it.
            if (alternateTitles != null && alternateTitles.length > index) {
                final Object alternateTitleObj = alternateTitles[index];
                if (alternateTitleObj != null) {
                    title = alternateTitleObj.toString();
                    return title;
                }
            }

            final ConcreteApplication app = ConcreteApplication.getConcreteApplication();
            final StringFetcher fetcher = app.getStrings();
            if (fetcher != null) {
                final String stringsTitle = fetcher.getString("DialogViewButton" + defaultTitle);
                if (stringsTitle != null) {
                    title = stringsTitle;
                }
            }

            return title;
        }

        private String[] getAlternateTitles() {
            final String[] alternateTitlesArray;
            // With no titles, a CUSTOM dialog lists a single item, the OK button title.
            if (alternateTitles == null || alternateTitles.length == 0) {
                alternateTitlesArray = new String[] { buttonTitle("OK", 0) };
            } else {
                alternateTitlesArray = new String[alternateTitles.length];
                for (int i = 0; i < alternateTitles.length; i++) {
                    // Each entry's toString becomes the list text, while the original objects stay
                    // in alternateTitles for onClick.
                    alternateTitlesArray[i] = alternateTitles[i].toString();
                }
            }
            return alternateTitlesArray;
        }

        @Override
        public DialogView show() {
            final AlertDialog.Builder builder = new AlertDialog.Builder(ConcreteApplication.getConcreteApplication());
            builder.setMessage(message)
            .setCancelable(canDismissWithEscape())
            .setOnCancelListener(this);
            // YES_NO_CANCEL adds its neutral Cancel and falls through to add Yes and No, and
            // OK_CANCEL adds Cancel and falls through to OK. The index given to buttonTitle is the
            // button's slot in the alternate titles: Yes, No and Cancel are 0, 1 and 2, while OK
            // and Cancel are 0 and 1.
            switch (dialogType) {
                case YES_NO_CANCEL:
                    builder.setNeutralButton(buttonTitle("Cancel", 2), this);
                case YES_NO:
                    builder.setPositiveButton(buttonTitle("Yes", 0), this);
                    builder.setNegativeButton(buttonTitle("No", 1), this);
                    break;
                case OK_CANCEL:
                    builder.setNegativeButton(buttonTitle("Cancel", 1), this);
                case OK:
                    builder.setPositiveButton(buttonTitle("OK", 0), this);
                    break;
                case CUSTOM:
                    // CUSTOM shows the message as the title and the titles as a tappable list, so
                    // onClick receives the item index as which.
                    builder.setMessage(null).setTitle(message).setItems(getAlternateTitles(), this);
                    break;
            }
            // The dialog is created and shown on the UI thread, and the dialog field is assigned
            // only when that runnable runs.
            Director.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    dialog = builder.create();
                    dialog.show();
                }
            }, false);

            return this;
        }

        @Override
        public void dismiss() {
            Director.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    dialog.dismiss();
                }
            }, false);
            // Overwrites any earlier result with DISMISSED.
            result = DialogResult.DISMISSED;
            if (runningModal) {
                Director.stopRunningModalInputHandler();
            }
            runningModal = false;
        }

        @Override
        public String getMessage() {
            return message;
        }

        @Override
        public DialogResult getResult() {
            return result;
        }

        @Override
        public Object getCustomResult() {
            return customResult;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancellation through the platform, possible only when canDismissWithEscape was true
            // at show time, is reported as ESCAPE.
            result = DialogResult.ESCAPE;
            if (runningModal) {
                Director.stopRunningModalInputHandler();
            }
            runningModal = false;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (dialogType) {
                case YES_NO_CANCEL:
                    switch (which) {
                        case android.content.DialogInterface.BUTTON_POSITIVE:
                            result = DialogResult.YES;
                            break;
                        case android.content.DialogInterface.BUTTON_NEGATIVE:
                            result = DialogResult.NO;
                            break;
                        case android.content.DialogInterface.BUTTON_NEUTRAL:
                            result = DialogResult.CANCEL;
                            break;
                        default:
                            result = DialogResult.OTHER;
                    }
                    break;
                case YES_NO:
                    // Any button other than the positive one counts as NO here, and as CANCEL for
                    // OK_CANCEL below.
                    result = (which == android.content.DialogInterface.BUTTON_POSITIVE) ? DialogResult.YES : DialogResult.NO;
                    break;
                case OK_CANCEL:
                    result = (which == android.content.DialogInterface.BUTTON_POSITIVE) ? DialogResult.OK : DialogResult.CANCEL;
                    break;
                case OK:
                    result = DialogResult.OK;
                    break;
                case CUSTOM:
                default:
                    result = DialogResult.OTHER;
                    // For CUSTOM, which is the list position, and the original object at that
                    // position becomes customResult; with no titles, tapping the lone OK item
                    // leaves customResult null.
                    if (alternateTitles != null && alternateTitles.length > which) {
                        customResult = alternateTitles[which];
                    }
                    break;
            }
            // This dismisses through the DialogInterface passed in, not this object's dismiss, so
            // the result just recorded is not replaced by DISMISSED.
            dialog.dismiss();
            if (runningModal) {
                Director.stopRunningModalInputHandler();
            }
            runningModal = false;
        }

    }

    /**
     * Creates the DialogView that createDialog returns; it is installed with setDialogViewFactory.
     */
    public interface DialogViewFactory {
        public DialogView createDialogView(DialogType type, String message, Object... alternateTitles);
    }
}
