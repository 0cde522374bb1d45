package com.welronix.ui.scene;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.saving.Store;
import com.welronix.ui.Director;
import com.welronix.ui.control.Button;
import com.welronix.ui.control.ScrollView;
import com.welronix.ui.view.Label;
import com.welronix.ui.view.NativeViewWrapper;
import com.welronix.ui.view.Scene;
import com.welronix.util.PropertyList;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.PropertyListWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Scene that allows entering cheat codes. The cheat codes are entered using the device's native text editing. Once the
 * user finishes editing, the cheat is handed to the cheat methods. The history of successful cheats is stored and the
 * user is presented with it when next starting up the Scene.
 * <p>
 * There are two types of cheats. Simple cheats, like "add 100 coins" or "unlock everything" are single strings. Compound
 * cheats include a key and a value, like "coins=100" or "level=2". The difference between the two types of cheats is
 * only important in the Delegate methods. Clients should override one of the doCheat methods and it will pass along the
 * cheats as appropriate.
 */
public class CheatScene extends Scene {

	public static interface Delegate {
		/**
		 * @see {@link CheatScene#getDefaultCheats()}
		 */
		String[] getDefaultCheats();

		/**
		 * @see {@link CheatScene#getCheatHistoryLength()}
		 */
		int getCheatHistoryLength();

		/**
		 * @see {@link CheatScene#doCheat(String)}
		 */
		boolean doCheat(String cheat);

		/**
		 * @see {@link CheatScene#doCompoundCheat(String, String)}
		 */
		boolean doCompoundCheat(String key, String value);
	}

	private static final int DEFAULT_CHEATS_HISTORY_LENGTH = 50;

	private List<String> pastCheats;
	private ScrollView scrollView;
	private NativeViewWrapper input;
	private int lastClickedButton = -1;

	private EditText nativeTextInput;

	private com.welronix.ui.control.Button.Listener cheatButtonListener = new com.welronix.ui.control.Button.Listener() {
		public void buttonClicked(com.welronix.ui.control.Button button) {
			// A first tap on a history entry only copies it into the text field; a second tap on
			// the same entry runs it right away.
			if (lastClickedButton == button.tag) {
				cheatEntered(pastCheats.get(button.tag));
			} else {
				lastClickedButton = button.tag;
				final String clickedCheat = pastCheats.get(button.tag);
				Director.runOnUiThread(new Runnable() {
					public void run() {
						// The EditText is a native Android view, so its text is changed on the UI
						// thread rather than the thread delivering button clicks.
						nativeTextInput.setText(clickedCheat);
					}
				}, false);
			}
		}
	};
	private Delegate delegate;

	public CheatScene(Delegate delegate) {
		this.delegate = delegate;
		input = new NativeViewWrapper(new NativeViewWrapper.NativeViewCreator() {
			public View createView() {
				nativeTextInput = new EditText(ConcreteApplication.getConcreteApplication());
				nativeTextInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					/**
					 * Set once the editor action has been handled, so that repeated calls do not enter the cheat
					 * more than once.
					 */
					private boolean acted;

					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						// Only IME_NULL counts as finishing the entry, and it counts only once, so
						// a second action cannot run the cheat again or remove the scene twice.
						if (actionId == EditorInfo.IME_NULL && !acted) {
							acted = true;
							// The text is read on the UI thread, but the cheat runs on the main
							// thread, where the scene stack and history are changed.
							Director.runOnMainThread(new Runnable() {
								public void run() {
									cheatEntered(nativeTextInput.getText().toString());
								}
							});
							return true;
						} else {
							return false;
						}
					}
				});
				return nativeTextInput;
			}
		});
		// The input strip takes the top sixth of the screen; the scroll view fills the remaining
		// five sixths below it.
		input.setSize(Director.screenSize.width, Director.screenSize.height / 6.0F);

		addSubview(input);

		scrollView = new ScrollView();
		scrollView.setRect(0, input.getHeight(), Director.screenSize.width, Director.screenSize.height
				- input.getHeight());
		addSubview(scrollView);

		loadHistory();

		for (int i = 0, len = pastCheats.size(); i < len; i++) {
			com.welronix.ui.control.Button button = new com.welronix.ui.control.Button();
			button.setTitle(pastCheats.get(i));
			// The tag is the button's index into pastCheats, so the list must not be reordered
			// while these buttons are showing.
			button.tag = i;
			button.addListener(cheatButtonListener);
			button.setWidth(Director.screenSize.width);
			// Each row is one and a half label lines tall. For example, a 20-unit line height
			// gives 30-unit buttons, so row 4 starts at y = 120.
			int height = (int) Label.labelFont().getLineHeight() * 3 / 2;
			button.setHeight(height);
			button.setY(height * i);
			scrollView.getContentView().addSubview(button);
		}

		// The content view is sized only after all buttons are added, so the scroll range covers
		// every row.
		scrollView.getContentView().sizeToFit();
		scrollView.resetScrollSize();
	}

	protected CheatScene() {
		this(null);
	}

	/**
	 * If the stored history is missing or cannot be parsed, the list falls back to the default
	 * cheats. This always leaves pastCheats non-null.
	 */
	private void loadHistory() {
		byte[] bytes = Store.readData("cheats");
		if (bytes != null) {
			try {
				pastCheats = PropertyListFetcher.convertToList(new PropertyList(bytes).getRootObject(), null);
			} catch (IOException ex) {
				// Unreadable history falls back to the default cheats below
			}
		}

		if (pastCheats == null) {
			pastCheats = new ArrayList<String>();
			for (String cheat : getDefaultCheats())
				pastCheats.add(cheat);
		}
	}

	/**
	 * If there is no history of cheats, then this method will be called to get a default set. By default this returns
	 * the Delegate's default cheats, or nothing if there is no Delegate.
	 * 
	 * @return An array of strings used as the initial cheat history.
	 */
	protected String[] getDefaultCheats() {
		return delegate != null ? delegate.getDefaultCheats() : new String[0];
	}

	/**
	 * A write failure is only logged, and whatever bytes were produced are still stored.
	 */
	private void saveHistory() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			PropertyListWriter.writeObjectToStream(pastCheats, out);
		} catch (IOException e) {
			e.printStackTrace();
		}

		Store.writeData(out.toByteArray(), "cheats");
	}

	/**
	 * Returns the maximum number of cheats to store history for.
	 * {@value CheatScene#DEFAULT_CHEATS_HISTORY_LENGTH}
	 * 
	 * @return max length
	 */
	protected int getCheatHistoryLength() {
		return delegate != null ? delegate.getCheatHistoryLength() : DEFAULT_CHEATS_HISTORY_LENGTH;
	}

	/**
	 * The old index is looked up before the cheat runs, so a repeated cheat is moved to the front
	 * instead of being listed twice.
	 */
	private void cheatEntered(String cheatCode) {
		int indexOfCheat = pastCheats.indexOf(cheatCode);

		// A compound parse is tried first; the whole string goes to doCheat only when that parse
		// does not succeed.
		boolean success = parseAndDoCompoundCheat(cheatCode);
		if (!success) {
			success = doCheat(cheatCode);
		}

		// Only successful cheats enter the history. The newest goes first, and the oldest entries
		// are dropped beyond the length limit; a limit of 0 empties the list.
		if (success) {
			if (indexOfCheat > -1) {
				pastCheats.remove(indexOfCheat);
			}
			pastCheats.add(0, cheatCode);
			int maxLength = getCheatHistoryLength();
			while (pastCheats.size() > maxLength)
				pastCheats.remove(pastCheats.size() - 1);
			saveHistory();
		}

		// The scene removes itself from a copy of the stack whether or not the cheat worked.
		ArrayList<Scene> scenes = new ArrayList<Scene>(Director.getSceneStack());
		scenes.remove(this);
		Director.setSceneStack(scenes);
	}

	/**
	 * Tries to parse the cheat code as a compound cheat, looking for key=value or key:value. If the cheat matches this
	 * pattern, then {@link #doCompoundCheat(String, String)} will be called.
	 * 
	 * @param cheatCode
	 *            The unparsed cheat code.
	 * @return true if the cheat code was parsed and successfully run as a compound cheat.
	 */
	protected boolean parseAndDoCompoundCheat(String cheatCode) {
		boolean success = false;

		// '=' takes precedence. In "a:b=c" the key is "a:b" and the value is "c".
		int delimeterLocation = cheatCode.indexOf('=');
		if (delimeterLocation == -1)
			delimeterLocation = cheatCode.indexOf(':');
		// The delimiter must have at least one character on each side. "=5" and "coins=" are not
		// parsed as compound, but after trimming, "coins= " still gives an empty value.
		if (delimeterLocation > 0 && cheatCode.length() > delimeterLocation + 1) {
			String key = cheatCode.substring(0, delimeterLocation).trim();
			String value = cheatCode.substring(delimeterLocation + 1).trim();

			success = doCompoundCheat(key, value);
		}

		return success;
	}

	/**
	 * Does the compound cheat specified by parsing the cheat code. The default implementation is to call the Delegate's
	 * implementation.
	 * 
	 * @param key
	 *            The first part of the cheat code before the delimeter.
	 * @param value
	 *            The second part of the cheat code after the delimiter.
	 * @return true if the cheat was successfully run.
	 */
	protected boolean doCompoundCheat(String key, String value) {
		// Without a Delegate, every compound cheat fails.
		return delegate != null ? delegate.doCompoundCheat(key, value) : false;
	}

	/**
	 * Does the simple cheat specified by the cheat code. The default implementation is to call the Delegate's
	 * implementation.
	 * 
	 * @param cheatCode
	 *            The cheat code.
	 * @return true if the cheat was successfully run.
	 */
	protected boolean doCheat(String cheatCode) {
		return delegate != null ? delegate.doCheat(cheatCode) : false;
	}
}
