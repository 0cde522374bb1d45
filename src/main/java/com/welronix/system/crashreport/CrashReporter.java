/*
 * Shows a crash report form that is built entirely in code, and submits the user's answers along
 * with the crash report held by CrashReporting. onCreate loads that report and notes whether the
 * crash happened in an earlier session; that flag picks the prompt and button labels and decides
 * whether the form closes at once or waits for the upload to finish. Quit/Continue, the reset-data
 * dialogs and Skip all end in fillInReportDataSubmitAnd or finish(). The submitting flag is set
 * before any upload starts and blocks repeat submissions, the Back key and the privacy link.
 * clearDataChoice carries the chosen reset level from the choice dialog to its confirmation
 * dialog.
 */
package com.welronix.system.crashreport;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.StringFetcher;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;

/**
 * Registers itself with CrashReporting in its constructor, so that link exists before onCreate
 * runs.
 */
public class CrashReporter extends Activity {
	/**
	 * Indexes into the fields array below; the values match the order in which makeCrashReporter
	 * stores the three EditTexts.
	 */
	private final static int DETAIL_FIELD = 0;
	private final static int EMAIL_FIELD = 1;
	private final static int NAME_FIELD = 2;

	/**
	 * View ids used only for RelativeLayout positioning rules, so they need only be unique and
	 * non-zero within this layout.
	 */
	private final static int MESSAGE_ID = 1;
	private final static int DETAIL_ID = 2;
	private final static int CONTACT_INFO_ID = 3;
	private final static int EMAIL_LABEL_ID = 4;
	private final static int EMAIL_FIELD_ID = 5;
	private final static int NAME_LABEL_ID = 6;
	private final static int NAME_FIELD_ID = 7;
	private final static int CONTACT_INFO_USAGE_ID = 8;
	private final static int QUIT_BUTTON_ID = 9;
	private final static int RESET_AND_QUIT_BUTTON_ID = 10;
	private final static int PRIVACY_POLICY_ID = 11;
	private final static int SKIP_ID = 12;
	
	/**
	 * Both values are in pixels and derived from screen density in onCreate; setMargins reads
	 * them, so they must be set before makeCrashReporter runs.
	 */
	private int edgeMargin;
	private int controlPadding;
	
	/**
	 * Index of the selected reset option (0 cache, 1 settings and cache, 2 all data). It starts at
	 * 0 and keeps the last choice across repeated openings of the reset dialog.
	 */
	private int clearDataChoice;

	private ProgressBar spinner;

	/**
	 * Public static flag set to true in onStart.
	 */
	public static boolean displayed;

	private Dictionary reportToSubmit;

	private Button quit;
	private Button resetDataAndQuit;

	private EditText[] fields = new EditText[3];

	/**
	 * Set once a submission begins and never cleared here, so every later tap that checks it does
	 * nothing while the form waits to close.
	 */
	private boolean submitting;
	/**
	 * Copied from CrashReporting.continueAfterReport; true means the app keeps running after the
	 * report instead of quitting.
	 */
	private boolean crashFromPreviousSession;

	private FrameLayout root;
	
	public CrashReporter () {
		CrashReporting.setMainActivity(this);
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// The default context and the static strings are set up before the report is loaded and
		// before makeCrashReporter looks up any text.
		ConcreteApplication.setDefaultContext(this);
		StringFetcher.initStatics();
		
		CrashReporting.loadReport();

		reportToSubmit = CrashReporting.getCurrentReport();
		crashFromPreviousSession = CrashReporting.continueAfterReport;

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The casts truncate toward zero. For example, density 1.5 gives edgeMargin 30 and
		// controlPadding 12, while density 0.75 gives 15 and 6.
		edgeMargin = (int) (dm.density * 20);
		controlPadding = (int) (dm.density * 8);
		
		setContentView(makeCrashReporter());
		// A custom title, when one is set, replaces the activity's default title after the content
		// view is in place.
		if (CrashReporting.customTitle != null)
			setTitle(CrashReporting.customTitle);
	}

	@Override
	protected void onStart() {
		super.onStart();
		displayed = true;
	}

	/**
	 * Returns the localized text for key when a fetcher exists and knows the key; otherwise it
	 * returns defaultValue, so a null fetcher or a missing key still yields readable text.
	 */
	private String getString (StringFetcher fetcher, String key, String defaultValue) {
		if (fetcher != null) {
			String ans = fetcher.getString(key);
			if (ans != null)
				defaultValue = ans;
		}
		return defaultValue;
	}
	
	/**
	 * Each true flag gives that side edgeMargin. Any other top or left side gets 0, and any other
	 * right or bottom side gets controlPadding. For example (true, true, false, true) gives left
	 * 30, top 30, right 30 and bottom 12 at density 1.5. Note that the Android argument order is
	 * left, top, right, bottom.
	 */
	private RelativeLayout.LayoutParams setMargins (RelativeLayout.LayoutParams layoutParams, boolean top, boolean left, boolean bottom, boolean right) {
		layoutParams.setMargins((left ? edgeMargin : 0),
				(top ? edgeMargin : 0),
				(right ? edgeMargin : controlPadding),
				(bottom ? edgeMargin : controlPadding));
		return layoutParams;
	}

	private RelativeLayout.LayoutParams setMargins (boolean top, boolean left, boolean bottom, boolean right) {
		return setMargins(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT), top, left, bottom, right);
	}

	/**
	 * The default for inner rows: screen-edge margins on the left and right, no top margin, and
	 * control padding below.
	 */
	private RelativeLayout.LayoutParams setMargins (RelativeLayout.LayoutParams layoutParams) {
		return setMargins(layoutParams, false, true, false, true);
	}

	private RelativeLayout.LayoutParams setMargins () {
		return setMargins(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
	}

	private View makeCrashReporter () {
		// A FrameLayout root lets startSpinner later lay the progress bar over the scrolling form
		// without rebuilding the layout.
		root = new FrameLayout(this);

		ScrollView scroll = new ScrollView(this);
		root.addView(scroll);


		RelativeLayout layout = new RelativeLayout(this);
		scroll.addView(layout);

		StringFetcher fetcher = CrashReporting.stringFetcher;

		RelativeLayout.LayoutParams layoutParams;

		TextView message = new TextView(this);
		// A custom prompt replaces both built-in messages, whichever session the crash came from.
		if (CrashReporting.customPrompt == null) {
			if (crashFromPreviousSession)
				message.setText(getString(fetcher, "CSCrashReportingMessageContinue", "Sorry the application crashed last session. Please help us solve the problem by describing what you were doing:"));
			else
				message.setText(getString(fetcher, "CSCrashReportingMessageCrash", "Sorry! The application has crashed. Please help us solve the problem by describing what you were doing:"));
		} else {
			message.setText(CrashReporting.customPrompt);
		}
		message.setId(MESSAGE_ID);
		layoutParams = setMargins(true, true, false, true);
		layout.addView(message, layoutParams);

		EditText detail = new EditText(this);
		fields[DETAIL_FIELD] = detail;
		if (CrashReporting.customDetailHint == null)
			detail.setHint(getString(fetcher, "CSCrashReportingDetailPlaceholder", "Enter details of what you were doing before the problem here"));
		else
			detail.setHint(CrashReporting.customDetailHint);
		detail.setId(DETAIL_ID);
		layoutParams = setMargins();
		layoutParams.width = RelativeLayout.LayoutParams.FILL_PARENT;
		layoutParams.addRule(RelativeLayout.BELOW, MESSAGE_ID);
		layout.addView(detail, layoutParams);

		TextView contactInfoMessage = new TextView(this);
		contactInfoMessage.setText(getString(fetcher, "CSCrashReportingContactInfoMessage", "If you would like us to contact you regarding this issue, please provide contact information"));
		contactInfoMessage.setId(CONTACT_INFO_ID);
		layoutParams = setMargins();
		layoutParams.addRule(RelativeLayout.BELOW, DETAIL_ID);
		layout.addView(contactInfoMessage, layoutParams);

		TextView emailLabel = new TextView(this);
		emailLabel.setText(getString(fetcher, "CSCrashReportingContactInfoEmail", "E-mail:"));
		emailLabel.setId(EMAIL_LABEL_ID);
		layoutParams = setMargins(false, true, false, false);
		layoutParams.addRule(RelativeLayout.BELOW, CONTACT_INFO_ID);
		// The label's baseline rule points at the email field, which is added later;
		// RelativeLayout resolves rules by id after all its children are added, so this forward
		// reference works.
		layoutParams.addRule(RelativeLayout.ALIGN_BASELINE, EMAIL_FIELD_ID);
		layout.addView(emailLabel, layoutParams);

		EditText emailField = new EditText(this);
		fields[EMAIL_FIELD] = emailField;
		emailField.setHint(getString(fetcher, "CSCrashReportingEmailContactInfoPlaceholder", "Required for us to get back to you"));
		emailField.setId(EMAIL_FIELD_ID);
		emailField.setGravity(Gravity.FILL_HORIZONTAL);
		// Sets the keyboard action to Next; onEditorAction answers it by moving focus to the name
		// field.
		emailField.setImeActionLabel("Next", EditorInfo.IME_ACTION_NEXT);
		emailField.setOnEditorActionListener(onEditorActionListener);
		layoutParams = setMargins(false, false, false, true);
		layoutParams.addRule(RelativeLayout.BELOW, CONTACT_INFO_ID);
		layoutParams.addRule(RelativeLayout.RIGHT_OF, EMAIL_LABEL_ID);
		layoutParams.width = RelativeLayout.LayoutParams.FILL_PARENT;
		layout.addView(emailField, layoutParams);

		TextView nameLabel = new TextView(this);
		nameLabel.setText(getString(fetcher, "CSCrashReportingContactInfoName", "Name:"));
		nameLabel.setId(NAME_LABEL_ID);

		layoutParams = setMargins(false, true, false, false);
		layoutParams.addRule(RelativeLayout.BELOW, EMAIL_FIELD_ID);
		layoutParams.addRule(RelativeLayout.ALIGN_BASELINE, NAME_FIELD_ID);
		layout.addView(nameLabel, layoutParams);

		EditText nameField = new EditText(this);
		fields[NAME_FIELD] = nameField;
		nameField.setHint(getString(fetcher, "CSCrashReportingContactInfoPlaceholder", "Optional"));
		nameField.setId(NAME_FIELD_ID);
		nameField.setGravity(Gravity.FILL_HORIZONTAL);
		nameField.setImeActionLabel("Done", EditorInfo.IME_ACTION_DONE);
		nameField.setOnEditorActionListener(onEditorActionListener);
		layoutParams = setMargins(false, false, false, true);
		layoutParams.addRule(RelativeLayout.BELOW, EMAIL_FIELD_ID);
		// Aligning the name field's left edge with the email field keeps the two inputs in one
		// column even though "Name:" and "E-mail:" differ in width.
		layoutParams.addRule(RelativeLayout.ALIGN_LEFT, EMAIL_FIELD_ID);
		layoutParams.addRule(RelativeLayout.RIGHT_OF, NAME_LABEL_ID);
		layoutParams.width = RelativeLayout.LayoutParams.FILL_PARENT;
		layout.addView(nameField, layoutParams);

		TextView contactInfoUsage = new TextView(this);
		contactInfoUsage.setText(getString(fetcher, "CSCrashReportingContactInfoUsageMessage", "The above information will only be used to contact you regarding this problem"));
		contactInfoUsage.setId(CONTACT_INFO_USAGE_ID);
		layoutParams = setMargins();
		layoutParams.addRule(RelativeLayout.BELOW, NAME_FIELD_ID);
		layout.addView(contactInfoUsage, layoutParams);

		quit = new Button(this);
		if (crashFromPreviousSession)
			quit.setText(getString(fetcher, "CSCrashReportingContinue", "Continue"));
		else
			quit.setText(getString(fetcher, "CSCrashReportingQuit", "Quit"));

		quit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				quitClicked();
			}
		});
		quit.setId(QUIT_BUTTON_ID);	
		layoutParams = setMargins();
		layoutParams.width = RelativeLayout.LayoutParams.FILL_PARENT;
		layoutParams.addRule(RelativeLayout.BELOW, CONTACT_INFO_USAGE_ID);				
		layout.addView(quit, layoutParams);

		// When clearing data is hidden, resetDataAndQuit stays null; disableUI and the privacy
		// button's BELOW rule both account for that.
		if (!CrashReporting.hideClearData) {
			resetDataAndQuit = new Button(this);
			if (crashFromPreviousSession)
				resetDataAndQuit.setText(getString(fetcher, "CSCrashReportingResetDataAndContinue", "Reset Data & Continue"));
			else
				resetDataAndQuit.setText(getString(fetcher, "CSCrashReportingResetDataAndQuit", "Reset Data & Quit"));
			resetDataAndQuit.setId(RESET_AND_QUIT_BUTTON_ID);	
			resetDataAndQuit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					clearDataAndQuitClicked();
				}
			});
			layoutParams = setMargins();
			layoutParams.width = RelativeLayout.LayoutParams.FILL_PARENT;
			layoutParams.addRule(RelativeLayout.BELOW, QUIT_BUTTON_ID);				
			layout.addView(resetDataAndQuit, layoutParams);
		}

		Button privacyPolicy = new Button(this);
		privacyPolicy.setText(getString(fetcher, "CSCrashReportingPrivacyPolicy", "Privacy Policy"));
		privacyPolicy.setId(PRIVACY_POLICY_ID);
		privacyPolicy.setBackgroundColor(0);
        // ColorStateList picks the first state set that matches, so the combined
        // focused-and-pressed entry must come before the single-state entries, and the empty set
        // goes last as the default.
        ColorStateList csl = new ColorStateList(
                new int [][] { new int [] {android.R.attr.state_focused, android.R.attr.state_pressed }, new int [] {android.R.attr.state_pressed}, new int [] {android.R.attr.state_focused}, new int []{} },
                new int [] { Color.RED,   Color.RED,     0xFF800080,          Color.BLUE }
        );
		privacyPolicy.setTextColor(csl);
		privacyPolicy.setHighlightColor(Color.RED);
		privacyPolicy.setTextSize(privacyPolicy.getTextSize() * 0.7f);
		privacyPolicy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				privacyPolicyClicked();
			}
		});
		layoutParams = setMargins();
		layoutParams.width = RelativeLayout.LayoutParams.FILL_PARENT;
		// Anchors the privacy link under whichever button is really the lowest, because a BELOW
		// rule naming an id that is absent from the layout would not place it under the buttons.
		layoutParams.addRule(RelativeLayout.BELOW, CrashReporting.hideClearData ? QUIT_BUTTON_ID : RESET_AND_QUIT_BUTTON_ID);				
		layout.addView(privacyPolicy, layoutParams);

		Button skip = new Button(this);
		skip.setText(getString(fetcher, "CSCrashReportingSkipSubmit", "Skip"));
		skip.setId(SKIP_ID);
		skip.setBackgroundColor(0);
		skip.setTextColor(csl);
		skip.setTextSize(skip.getTextSize() * 0.7f);
		skip.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				confirmDontSubmit();
			}
		});
		layoutParams = setMargins(false, true, true, true);
		layoutParams.width = RelativeLayout.LayoutParams.FILL_PARENT;
		layoutParams.addRule(RelativeLayout.BELOW, PRIVACY_POLICY_ID);				
		layout.addView(skip, layoutParams);

		// Created here but only attached to root when startSpinner runs.
		spinner = new ProgressBar(this);
		spinner.setIndeterminate(true);

		return root;
	}
	
	/**
	 * A field initializer, so the listener exists before onCreate attaches it to the email and
	 * name fields.
	 */
	private TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener () {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			return CrashReporter.this.onEditorAction(v, actionId, event);
		}
	};

	/**
	 * Finds which form field raised the action by comparing references. The email field passes
	 * focus to the name field, the name field hides the soft keyboard, and every case returns true
	 * to consume the action.
	 */
	private boolean onEditorAction (TextView v, int actionId, KeyEvent event) {
		int whichField = 0;
		while (whichField < fields.length && v != fields[whichField])
			whichField++;
		if (whichField > fields.length) {
			Log.w("Unknown field actioned!");
			return false;
		}
		if (whichField == EMAIL_FIELD) {
			fields[NAME_FIELD].requestFocus();
		} else if (whichField == NAME_FIELD) {
			InputMethodManager imm = (InputMethodManager)getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(fields[whichField].getWindowToken(), 0);
		}
		return true;
	}

	/**
	 * Only non-empty inputs are added, so blank fields leave the "UserDescription", "realname" and
	 * "email" keys out of the report rather than storing empty strings. runAfter is passed on
	 * unchanged to CrashReporting.doSubmitReport.
	 */
	private void fillInReportDataSubmitAnd (Runnable runAfter) {
		if (fields[DETAIL_FIELD].getText().length() > 0)
			reportToSubmit.put("UserDescription", fields[DETAIL_FIELD].getText().toString());
		if (fields[NAME_FIELD].getText().length() > 0)
			reportToSubmit.put("realname", fields[NAME_FIELD].getText().toString());
		if (fields[EMAIL_FIELD].getText().length() > 0)
			reportToSubmit.put("email", fields[EMAIL_FIELD].getText().toString());

		CrashReporting.doSubmitReport(reportToSubmit, true, runAfter);
	}

	/**
	 * Runs when an upload starts, so the user cannot edit the report or press the action buttons
	 * while it is in progress.
	 */
	private void disableUI () {
		// The reset button is not created when clearing data is hidden
		if (resetDataAndQuit != null)
			resetDataAndQuit.setEnabled(false);
		quit.setEnabled(false);
		for (int i = 0; i < fields.length; i++) {
			fields[i].setEnabled(false);
			if (fields[i].isFocused())
				fields[i].clearFocus();
			// Focus is cleared before the field is made unfocusable, so no disabled field keeps
			// the cursor or the keyboard.
			fields[i].setFocusable(false);
		}
	}

	private void doDismiss () {
		finish();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!submitting)
				confirmDontSubmit();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Offers three ways out: Don't Submit closes the form without sending anything, Cancel simply
	 * closes the dialog, and Submit goes through the same path as the main button.
	 */
	private void confirmDontSubmit () {
		StringFetcher fetcher = CrashReporting.stringFetcher;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String escapeMessage = getString(fetcher, "CSCrashReportingEscapeMessage", "Submit problem report now? Submitting a report helps us fix the problem more quickly.");
		String cancel = getString(fetcher, "CSCrashReportingCancel", "Cancel");
		String submit = getString(fetcher, "CSCrashReportingSubmit", "Submit");
		String dontSubmit = getString(fetcher, "CSCrashReportingDontSubmit", "Don't Submit");

		builder.setCancelable(true)
		.setMessage(escapeMessage)
		.setNegativeButton(dontSubmit, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				doDismiss();
			}
		})
		.setNeutralButton(cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		}).setPositiveButton(submit, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				quitClicked();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}


	/**
	 * The submitting guard makes a double tap, or a tap arriving from the dialog, submit only
	 * once. After a crash in an earlier session the form closes right away while the upload
	 * continues with no callback; for a crash in the current session it shows the spinner and
	 * closes only in the completion callback.
	 */
	private void quitClicked () {
		if (!submitting) {
			submitting = true;

			if (crashFromPreviousSession) {
				fillInReportDataSubmitAnd(null);
				doDismiss();
			} else {
				startSpinner();
				disableUI();
				fillInReportDataSubmitAnd(new Runnable() {
					public void run () {
						doDismiss();
					}
				});
			}
		}
	}
	
	/**
	 * Lays a 120 by 120 pixel progress bar in the center of root, on top of the scroll view.
	 */
	private void startSpinner () {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(120, 120, Gravity.CENTER);
		root.addView(spinner, params);
	}

	/**
	 * The single-choice list starts on clearDataChoice and records each tap at once, so pressing
	 * Cancel still keeps the last selection. The positive button opens a second confirmation
	 * through warnClearData.
	 */
	private void clearDataAndQuitClicked () {
		if (!submitting) {
			StringFetcher fetcher = CrashReporting.stringFetcher;

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			String clearData = getString(fetcher, "CSCrashReportingWarnResetData", "Reset some or all data?");
			String cancel = getString(fetcher, "CSCrashReportingCancel", "Cancel");
			String clearCache = getString(fetcher, "CSCrashReportingClearCache", "Clear Cache...");
			String resetSettings = getString(fetcher, "CSCrashReportingResetSettings", "Reset Settings...");
			String deleteData = getString(fetcher, "CSCrashReportingDeleteData", "Delete Data...");
			String continue2 = getString(fetcher, "CSCrashReportingContinue", "Continue");
			String quit2 = getString(fetcher, "CSCrashReportingQuit", "Quit");

			builder.setTitle(clearData)
				.setCancelable(true)
				.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.setSingleChoiceItems(new CharSequence [] { clearCache, resetSettings, deleteData }, clearDataChoice, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						clearDataChoice = which;
					}
				})
				.setPositiveButton(crashFromPreviousSession ? continue2 : quit2, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						warnClearData();
					}
				});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Builds the confirmation text for the chosen level 0, 1 or 2; any other value returns without
	 * a dialog.
	 */
	private void warnClearData () {
		StringFetcher fetcher = CrashReporting.stringFetcher;

		String message;
		String confirmButton;
		String negativeButton = getString(fetcher, "CSCrashReportingCancel", "Cancel");

		if (clearDataChoice == 0) {
			confirmButton = getString(fetcher, "CSCrashReportingReallyClearCache", "Clear Cache");
			message = getString(fetcher, "CSCrashReportingWarnDeleteCaches", "Clear this app's cache? (Cached data can be recreated automatically)");
		} else if (clearDataChoice == 1) {
			confirmButton = getString(fetcher, "CSCrashReportingReallyResetSettings", "Reset Settings");
			message = getString(fetcher, "CSCrashReportingWarnDeleteSettingsAndCaches", "Reset settings to defaults for this app and remove cached data?");
		} else if (clearDataChoice == 2) {
			confirmButton = getString(fetcher, "CSCrashReportingReallyDeleteData", "Delete All Data");
			message = getString(fetcher, "CSCrashReportingWarnDeleteAllData", "Delete ALL save data for this app?");
		} else {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setCancelable(true)
		.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.setPositiveButton(confirmButton, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// clearDataChoice is read again at confirm time to map it to a ResetLevel; 0, 1
				// and 2 match the order of the items in the choice dialog.
				final ConcreteApplication.ResetLevel resetLevel;
				switch (clearDataChoice) {
				case 0:
					resetLevel = ConcreteApplication.ResetLevel.CACHES;
					break;
				case 1:
					resetLevel = ConcreteApplication.ResetLevel.CACHES_AND_SETTINGS;
					break;
				case 2:
					resetLevel = ConcreteApplication.ResetLevel.ALL_DATA;
					break;
				default:
					resetLevel = null;
				}

				// Unlike quitClicked, this path always waits for the upload. Application data is
				// reset only in the completion callback, after the report has been sent, and the
				// form closes then.
				submitting = true;
				startSpinner();
				disableUI();
				fillInReportDataSubmitAnd(new Runnable() {
					public void run () {
						ConcreteApplication.resetApplicationData(resetLevel);
						doDismiss();
					}
				});
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Opens the policy page in an external viewer through ACTION_VIEW; the tap is ignored once
	 * submission has begun.
	 */
	private void privacyPolicyClicked () {
		if (!submitting) {
			Uri uri = Uri.parse("http://www.privacy-host.example/redir/crash_android_privacy.html");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}
}
