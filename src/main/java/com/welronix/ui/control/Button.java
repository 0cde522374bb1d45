/*
 * Implements a skinnable push, switch or radio button whose look is set per state. Each state
 * index holds an optional StateInfo whose null fields inherit from the state returned by
 * getSuperState, ending at STATE_NORMAL. Every setter writes a field and then calls
 * configureForCurrentState only if the resolved value for the current state changed.
 * configureForCurrentState rebuilds the background ImageView, the icon view and the title Label
 * from the resolved values. The ignoreConfiguration counter suppresses that rebuild while
 * constructors and setupNode assemble the button. Saving writes the states, the background draw
 * mode and the title; loading rebuilds the subviews through setupNode.
 */
package com.welronix.ui.control;

import com.welronix.system.layout.Layout;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.system.sound.SoundEffect;
import com.welronix.ui.Font;
import com.welronix.ui.Image;
import com.welronix.ui.view.ImageView;
import com.welronix.ui.view.ImageView.DrawMode;
import com.welronix.ui.view.Label;
import com.welronix.util.AnchorAlignment;
import com.welronix.util.Dictionary;
import com.welronix.util.Insets;
import com.welronix.util.Point;
import com.welronix.util.RGBAColor;
import com.welronix.util.Rect;

public class Button extends AbstractButton<Button>
{
	/**
	 * Fixes the generic parameter to Button, so listeners can be declared without spelling out
	 * AbstractButton's type argument.
	 */
	public static interface Listener extends AbstractButton.Listener<Button>
	{
	}

	/**
	 * One optional entry per state index. A null slot, or a null field inside an entry, means the
	 * getters fall back to the super state.
	 */
	protected StateInfo[] states = new StateInfo[STATE_COUNT];

	protected ImageView buttonImage;

	protected ImageView icon;

	protected Label titleLabel;

	/**
	 * Nesting counter, not a flag: setupNode runs inside the copy constructor, which already
	 * raised it, so the count goes 1, 2, 1 and then 0. configureForCurrentState does nothing while
	 * it is above zero.
	 */
	private int ignoreConfiguration;

	/**
	 * When true, the background frame follows the button's size and sizeToFit fits the content.
	 * When false, the frame uses the background image's own size.
	 */
	private boolean scaleBackgroundImage;

	public Button()
	{
		super();
		setupNode(null);
	}

	protected Button(PLStateLoader loader)
	{
		// Subviews are not created here; initWithStateLoader builds them through setupNode once
		// the saved states are read.
		super(loader);
	}

	protected Button(Button other)
	{
		super(other);
		// Raised before setupNode so that its closing configureForCurrentState is skipped. The
		// states are still empty at that point; the one real configure runs after the copy
		// finishes.
		ignoreConfiguration++;
		setupNode(null);
		if (other != null)
		{
			scaleBackgroundImage = other.scaleBackgroundImage;

			// Each entry is duplicated with StateInfo.copy, so later per-state edits on either
			// button do not reach the other.
			for (int i = 0; i < states.length; i++)
				if (other.states[i] != null)
					states[i] = other.states[i].copy();

			buttonImage.setDrawMode(other.buttonImage.getDrawMode());
			setExclusiveTouch(other.isExclusiveTouch());
			setTitle(other.getTitle());
			// Applied last, so it replaces whatever size setupNode's sizeToFit computed while the
			// states array was still empty.
			setSize(other.getSize());
		}
		ignoreConfiguration--;
		configureForCurrentState();
	}

	public Button(Dictionary dictionary)
	{
		setExclusiveTouch(true);
		// States are loaded before setupNode, so the configure and sizeToFit at the end of
		// setupNode already see every per-state image and inset.
		setupState(dictionary.getDictionary("states"));
		setupNode(dictionary);
	}

	private static String realStyle(String s)
	{
		if (s == null || s.length() == 0)
		{
			s = "ui.Button";
		}
		return s;
	}

	/**
	 * Creates a button with the properties of the specified style.
	 * 
	 * @param style
	 *            the name of the style to use. A null or empty name uses the
	 *            default "ui.Button" style.
	 */
	public Button(String style)
	{
		this(Layout.getDefaultProperties().getMergedChildDictionary(realStyle(style), null));
	}

	@Override
	public void initWithStateLoader(PLStateLoader loader) throws StateSaverException
	{
		super.initWithStateLoader(loader);

		// Refills the states array from the saved list before setupNode runs, so the rebuilt
		// subviews are configured from the loaded state data.
		states = loader.getSavedList("states").toArray(states);

		// The loader is passed in as the dictionary, so click sound, background draw mode, title
		// and behavior are read back under the same keys saveState writes.
		setupNode(loader);
	}

	@Override
	public void saveState(PLStateSaver saver) throws StateSaverException
	{
		super.saveState(saver);

		saver.putArray("states", states);

		DrawMode drawMode = buttonImage.getDrawMode();
		// Unscaled buttons are always saved as CROP. This is the value setupNode reads back as
		// "not scaled", so the flag survives a save and load even though the live view uses
		// STRETCH.
		if (!scaleBackgroundImage)
			drawMode = DrawMode.CROP;
		saver.putDrawMode("backgroundDrawMode", drawMode);

		if (titleLabel != null)
			saver.putString("title", titleLabel.getText().toString());
	}

	@Override
	protected boolean shouldSaveChildren()
	{
		return false;
	}

	public Button copy()
	{
		return new Button(this);
	}

	private void setupNode(Dictionary dictionary)
	{
		// Keeps the configure calls made by setTitle and the other setters below from running on a
		// half-built button. One configure runs at the end instead.
		ignoreConfiguration++;
		buttonImage = new ImageView();
		addSubview(buttonImage);

		if (dictionary != null)
		{
			String sound = dictionary.getString("clickSound");
			if (sound != null)
				setClickSound(SoundEffect.getSoundEffectNamed(sound));
			else
				setClickSound(null);

			try
			{
				DrawMode backgroundDrawMode = dictionary.getDrawMode("backgroundDrawMode", DrawMode.CROP);
				// CROP, which is also the default when the key is absent, marks an unscaled
				// background. The view itself then draws in STRETCH mode into a frame the size of
				// the image. Any other mode turns scaling on and is used as is.
				scaleBackgroundImage = backgroundDrawMode != DrawMode.CROP;

				if (backgroundDrawMode == DrawMode.CROP)
					backgroundDrawMode = DrawMode.STRETCH;
				buttonImage.setDrawMode(backgroundDrawMode);
			}
			catch (Exception x)
			{
				// Any failure while reading the mode leaves the button unscaled with the view in
				// CROP mode.
				buttonImage.setDrawMode(DrawMode.CROP);
				scaleBackgroundImage = false;
			}

			Insets padding = dictionary.getInsets("touchAreaPadding");
			if (padding != null)
				setTouchAreaPadding(padding);

			// A missing title gives null, which setTitle treats as "no label".
			setTitle(dictionary.getString("title"));
			String behaviorStr = dictionary.getString("behavior", "PushButton");
			// Only the exact strings "Switch" and "Radio" are recognised. A missing key or any
			// other value gives a push button.
			if (behaviorStr.equals("Switch"))
			{
				setBehavior(Behavior.SWITCH);
			}
			else if (behaviorStr.equals("Radio"))
			{
				setBehavior(Behavior.RADIO);
			}
			else
			{
				setBehavior(Behavior.PUSH_BUTTON);
			}
		}
		ignoreConfiguration--;
		configureForCurrentState();
		// Runs whether or not configuration was suppressed. From the copy constructor it runs with
		// empty states, giving a 1 by 1 size that the copy then overrides.
		sizeToFit();
	}

	@Override
	public void setTitle(CharSequence title)
	{
		super.setTitle(title);

		// Null and empty titles are treated the same: either one removes the label.
		boolean hasTitle = (title != null && title.length() > 0);
		if (titleLabel == null && hasTitle)
		{
			// The label is created lazily on the first non-empty title. Configuring right away
			// gives it the resolved font, color and rect; otherwise it would keep defaults until
			// the next state change or resize.
			titleLabel = new Label();
			titleLabel.setText(title);
			titleLabel.setAlignment(getTextAlignmentForState(getState()));
			addSubview(titleLabel);
			configureForCurrentState();
		}
		else if (hasTitle)
		{
			titleLabel.setText(title);
		}
		else if (titleLabel != null)
		{
			// Detaching the label and dropping the reference makes the next non-empty title create
			// a fresh one.
			titleLabel.removeFromParent();
			titleLabel = null;
		}
	}

	/**
	 * Used only by the setters. It creates an empty entry on first write so the single field can
	 * be set; the getters never create entries.
	 */
	private StateInfo getStateInfo(int state)
	{
		state = normalizeState(state);
		StateInfo stateInfo = states[state];
		if (stateInfo == null)
		{
			// Goes through the overridable factory, so subclasses with their own StateInfo type
			// get their type for entries created lazily here.
			stateInfo = createStateInfo(null);
			states[state] = stateInfo;
		}

		return stateInfo;
	}

	/**
	 * Resolution example: for a state whose entry has no background, the call recurses to
	 * getSuperState of that state, and on to STATE_NORMAL. If no entry up the chain has an image,
	 * the result is null.
	 */
	public Image getBackgroundForState(int state)
	{
		StateInfo stateInfo = states[normalizeState(state)];
		if (stateInfo != null && stateInfo.background != null)
			return stateInfo.background;

		// The recursion stops only at STATE_NORMAL, so getSuperState must eventually lead there
		// for every state.
		if (state != STATE_NORMAL)
			return getBackgroundForState(getSuperState(state));

		return null;
	}

	public void setBackgroundForState(int state, Image background)
	{
		int currentState = getState();

		// Images are compared by reference only. Replacing an image with a distinct but equal one
		// still triggers a reconfigure.
		Image oldBackgroundForCurrentState = getBackgroundForState(currentState);
		StateInfo stateInfo = getStateInfo(state);

		stateInfo.background = background;

		Image newBackgroundForCurrentState = getBackgroundForState(currentState);

		// Setting a value for a state that is neither current nor inherited by the current state
		// changes nothing on screen, so no reconfigure is done.
		if (newBackgroundForCurrentState != oldBackgroundForCurrentState)
			configureForCurrentState();
	}

	public Insets getBackgroundInsetsForState(int state)
	{
		StateInfo stateInfo = states[normalizeState(state)];
		if (stateInfo != null && stateInfo.backgroundInsets != null)
			return stateInfo.backgroundInsets;

		if (state != STATE_NORMAL)
		{
			return getBackgroundInsetsForState(getSuperState(state));
		}

		return null;
	}

	public void setBackgroundInsetsForState(int state, Insets insets)
	{
		int currentState = getState();
		Insets oldInsetsForCurrentState = getBackgroundInsetsForState(currentState);
		StateInfo stateInfo = getStateInfo(state);

		stateInfo.backgroundInsets = insets;

		Insets newInsetsForCurrentState = getBackgroundInsetsForState(currentState);

		if (newInsetsForCurrentState != oldInsetsForCurrentState)
		{
			// Different references alone are not enough. Equal insets skip the reconfigure, while
			// a change to null (old is non-null here) always reconfigures.
			if (newInsetsForCurrentState == null
					|| !newInsetsForCurrentState.equals(oldInsetsForCurrentState))
			{
				configureForCurrentState();
			}
		}
	}

	public RGBAColor getColorForState(int state)
	{
		StateInfo stateInfo = states[normalizeState(state)];
		if (stateInfo != null && stateInfo.color != null)
			return stateInfo.color;

		if (state != STATE_NORMAL)
			return getColorForState(getSuperState(state));

		return null;
	}

	public void setColorForState(int state, RGBAColor color)
	{
		int currentState = getState();
		RGBAColor oldColorForCurrentState = getColorForState(currentState);
		StateInfo stateInfo = getStateInfo(state);

		stateInfo.color = color;

		RGBAColor newColorForCurrentState = getColorForState(currentState);

		if (newColorForCurrentState != oldColorForCurrentState)
		{
			if (newColorForCurrentState == null || !newColorForCurrentState.equals(oldColorForCurrentState))
				configureForCurrentState();
		}
	}

	public Font getFontForState(int state)
	{
		StateInfo stateInfo = states[normalizeState(state)];
		if (stateInfo != null && stateInfo.font != null)
			return stateInfo.font;

		if (state != STATE_NORMAL)
			return getFontForState(getSuperState(state));

		return null;
	}

	public void setFontForState(int state, Font font)
	{
		int currentState = getState();
		Font oldFontForCurrentState = getFontForState(currentState);

		StateInfo stateInfo = getStateInfo(state);
		stateInfo.font = font;

		Font newFontForCurrentState = getFontForState(currentState);
		if (newFontForCurrentState != oldFontForCurrentState)
			configureForCurrentState();

	}

	public RGBAColor getFontColorForState(int state)
	{
		StateInfo stateInfo = states[normalizeState(state)];
		if (stateInfo != null && stateInfo.fontColor != null)
			return stateInfo.fontColor;

		if (state != STATE_NORMAL)
			return getFontColorForState(getSuperState(state));

		return null;
	}

	public void setFontColorForState(int state, RGBAColor color)
	{
		int currentState = getState();
		RGBAColor oldFontColorForCurrentState = getFontColorForState(currentState);

		StateInfo stateInfo = getStateInfo(state);

		stateInfo.fontColor = color;

		RGBAColor newFontColorForCurrentState = getFontColorForState(currentState);
		if (newFontColorForCurrentState != oldFontColorForCurrentState)
		{
			if (newFontColorForCurrentState == null || !newFontColorForCurrentState.equals(oldFontColorForCurrentState))
			{
				configureForCurrentState();
			}
		}
	}

	public Insets getContentInsetsForState(int state)
	{
		StateInfo stateInfo = states[normalizeState(state)];
		if (stateInfo != null && stateInfo.contentInsets != null)
			return stateInfo.contentInsets;

		if (state != STATE_NORMAL)
			return getContentInsetsForState(getSuperState(state));

		return null;
	}

	public void setContentInsetsForState(int state, Insets insets)
	{
		int currentState = getState();
		Insets oldContentInsetsForCurrentState = getContentInsetsForState(currentState);

		StateInfo stateInfo = getStateInfo(state);
		stateInfo.contentInsets = insets;

		Insets newContentInsetsForCurrentState = getContentInsetsForState(currentState);
		if (newContentInsetsForCurrentState != oldContentInsetsForCurrentState)
		{
			if (newContentInsetsForCurrentState == null || !newContentInsetsForCurrentState.equals(oldContentInsetsForCurrentState))
			{
				configureForCurrentState();
			}
		}
	}

	public AnchorAlignment getTextAlignmentForState(int state)
	{
		StateInfo stateInfo = states[normalizeState(state)];
		if (stateInfo != null && stateInfo.textAlignment != null)
			return stateInfo.textAlignment;

		if (state != STATE_NORMAL)
			return getTextAlignmentForState(getSuperState(state));

		// With no alignment stored anywhere in the chain, the text is centered on both axes.
		return AnchorAlignment.MIDDLE_CENTER;
	}

	/**
	 * Writes the textAlignment field that getTextAlignmentForState reads. Alignments are compared
	 * by reference.
	 */
	public void setTitleAlignmentForState(int state, AnchorAlignment alignment)
	{
		int currentState = getState();
		AnchorAlignment oldAlignmentForCurrentState = getTextAlignmentForState(currentState);

		StateInfo stateInfo = getStateInfo(state);

		stateInfo.textAlignment = alignment;

		if (getTextAlignmentForState(currentState) != oldAlignmentForCurrentState)
		{
			configureForCurrentState();
		}
	}

	public Image getIconForState(int state)
	{
		StateInfo stateInfo = states[normalizeState(state)];
		if (stateInfo != null && stateInfo.icon != null)
			return stateInfo.icon;

		if (state != STATE_NORMAL)
			return getIconForState(getSuperState(state));

		return null;
	}

	public void setIconForState(int state, Image icon)
	{
		int currentState = getState();
		Image oldIconForCurrentState = getIconForState(currentState);

		StateInfo stateInfo = getStateInfo(state);

		stateInfo.icon = icon;

		if (getIconForState(currentState) != oldIconForCurrentState)
		{
			configureForCurrentState();
		}
	}

	public AnchorAlignment getIconAlignmentForState(int state)
	{
		StateInfo stateInfo = states[normalizeState(state)];
		if (stateInfo != null && stateInfo.iconAlignment != null)
			return stateInfo.iconAlignment;

		if (state != STATE_NORMAL)
			return getIconAlignmentForState(getSuperState(state));

		return AnchorAlignment.MIDDLE_CENTER;
	}

	public void setIconAlignmentForState(int state, AnchorAlignment alignment)
	{
		int currentState = getState();
		AnchorAlignment oldIconAlignmentForCurrentState = getIconAlignmentForState(currentState);

		StateInfo stateInfo = getStateInfo(state);

		stateInfo.iconAlignment = alignment;

		if (getIconAlignmentForState(currentState) != oldIconAlignmentForCurrentState)
		{
			configureForCurrentState();
		}
	}

	public int getIconPaddingForState(int state)
	{
		StateInfo stateInfo = states[normalizeState(state)];
		// iconPadding is a primitive, so any existing entry ends the lookup. An entry created only
		// to hold, say, a color reports 0 here rather than its super state's padding.
		if (stateInfo != null)
			return stateInfo.iconPadding;

		if (state != STATE_NORMAL)
			return getIconPaddingForState(getSuperState(state));

		return 0;
	}

	public void setIconPaddingForState(int state, int padding)
	{
		int currentState = getState();
		int oldIconPaddingForCurrentState = getIconPaddingForState(currentState);
		StateInfo stateInfo = getStateInfo(state);

		stateInfo.iconPadding = padding;

		if (getIconPaddingForState(currentState) != oldIconPaddingForCurrentState)
		{
			configureForCurrentState();
		}
	}

	public Insets getExpandableInsetsForState(int state)
	{
		StateInfo stateInfo = states[normalizeState(state)];
		if (stateInfo != null && stateInfo.expandableInsets != null)
			return stateInfo.expandableInsets;

		if (state != STATE_NORMAL)
			return getExpandableInsetsForState(getSuperState(state));

		return null;
	}

	public void setExpandableInsetsForState(int state, Insets insets)
	{
		int currentState = getState();
		Insets oldExpandableInsetsForCurrentState = getExpandableInsetsForState(currentState);

		StateInfo stateInfo = getStateInfo(state);
		stateInfo.expandableInsets = insets;

		Insets newExpandableInsetsForCurrentState = getExpandableInsetsForState(currentState);

		if (newExpandableInsetsForCurrentState != oldExpandableInsetsForCurrentState)
		{
			if (newExpandableInsetsForCurrentState == null || !newExpandableInsetsForCurrentState.equals(oldExpandableInsetsForCurrentState))
			{
				configureForCurrentState();
			}
		}
	}

	/**
	 * Only stores the settings. The frame is recomputed on the next configure, for example a state
	 * change, a resize or a setter whose resolved value changes.
	 */
	public void setScaleBackground(boolean scaleBackgroundImage, DrawMode backgroundImageDrawMode)
	{
		this.scaleBackgroundImage = scaleBackgroundImage;
		buttonImage.setDrawMode(backgroundImageDrawMode);
	}

	/**
	 * Null builds an entry with every field empty, meaning "inherit everything". A dictionary
	 * fills the fields from its keys.
	 */
	protected StateInfo createStateInfo(Dictionary dictionary)
	{
		return dictionary != null ? new StateInfo(dictionary) : new StateInfo();
	}

	@Override
	protected void loadStateDictionary(Dictionary dictionary, int state)
	{
		// Overrides the superclass hook and replaces any entry already stored at that index.
		states[state] = createStateInfo(dictionary);
	}

	/**
	 * Scratch point shared by every Button instance. It is filled and then read within a single
	 * configure call, so it holds nothing between calls.
	 */
	private static final Point tmpPoint = new Point();

	private void configureForCurrentState()
	{
		if (ignoreConfiguration != 0)
			return;

		int state = getState();
		Image image = getBackgroundForState(state);

		buttonImage.setImage(image);
		float width, height;

		// Scaled backgrounds fill the whole button. Unscaled ones use the image's pixel size, or 0
		// by 0 when the current state resolves no background.
		if (scaleBackgroundImage)
		{
			width = getWidth();
			height = getHeight();
		}
		else
		{
			if (image == null)
				width = height = 0;
			else
			{
				width = image.getWidth();
				height = image.getHeight();
			}
		}

		buttonImage.setEdgeInsets(getExpandableInsetsForState(state));
		setColor(getColorForState(state));

		Insets insets = getBackgroundInsetsForState(state);

		// The frame always starts at the button's origin, and the background insets are then
		// applied to it. The background view's position therefore never depends on the button's
		// position.
		Rect frame = new Rect(0, 0, width, height);
		if (insets != null)
			frame.inset(insets);

		buttonImage.setRect(frame);

		Image iconImage = getIconForState(state);
		// An icon and a title are never shown together. A resolved icon hides the label, and the
		// label is only shown and restyled when no icon applies.
		if (iconImage != null)
		{
			if (icon == null)
			{
				// Created once on first need and then only hidden or shown. sizeToFitContent uses
				// its existence to decide whether to size for icons.
				icon = new ImageView();
				addSubview(icon);
			}

			if (titleLabel != null)
			{
				titleLabel.setVisible(false);
			}

			icon.setVisible(true);
			icon.setImage(iconImage);

			// Position the icon
			Insets contentInsets = getContentInsetsForState(state);
			AnchorAlignment alignment = getIconAlignmentForState(state);
			if (contentInsets != null)
			{
				// The icon is aligned inside the content area and then shifted by the top-left
				// insets. For example, a 100 by 40 button with insets of 10 on each side aligns
				// within 80 by 20, offset by (10, 10).
				AnchorAlignment.align(alignment, icon.getWidth(), icon.getHeight(),
					getWidth() - contentInsets.left - contentInsets.right,
					getHeight() - contentInsets.top - contentInsets.bottom, tmpPoint);
				tmpPoint.x += contentInsets.left;
				tmpPoint.y += contentInsets.top;
			}
			else
			{
				AnchorAlignment.align(alignment, icon.getWidth(), icon.getHeight(), getWidth(), getHeight(), tmpPoint);
			}
			icon.setPosition(tmpPoint);
		}
		else
		{
			// Hide the icon
			if (icon != null)
			{
				icon.setVisible(false);
			}

			if (titleLabel != null)
			{
				titleLabel.setVisible(true);
				titleLabel.setFont(getFontForState(state));
				RGBAColor fontColor = getFontColorForState(state);
				if (fontColor != null)
				{
					titleLabel.setColor(fontColor.r, fontColor.g, fontColor.b, fontColor.a);
				}
				else
				{
					// With no font color resolved, the title is drawn opaque white.
					titleLabel.setColor(1.0F, 1.0F, 1.0F, 1.0F);
				}
				Insets contentInsets = getContentInsetsForState(state);
				if (contentInsets != null)
				{
					// The label fills the content area: for a 100 by 40 button with insets of 10,
					// it sits at (10, 10) and is 80 by 20.
					titleLabel.setPosition(contentInsets.left, contentInsets.top);
					titleLabel.setSize(getWidth() - contentInsets.left - contentInsets.right, getHeight() - contentInsets.top - contentInsets.bottom);
				}
				else
				{
					titleLabel.setRect(0, 0, getWidth(), getHeight());
				}
				titleLabel.setAlignment(getTextAlignmentForState(state));

			}
		}
	}

	@Override
	protected void stateChanged(int oldState, int newState)
	{
		configureForCurrentState();
	}

	@Override
	public void setPositionAndSize(float x, float y, float width, float height)
	{
		// Compared before the super call, because afterwards getWidth and getHeight already return
		// the new size.
		boolean sizeChanged = (width != getWidth() || height != getHeight());
		super.setPositionAndSize(x, y, width, height);
		if (sizeChanged)
		{
			// The size of button views is always the full size of the button,
			// so we don't need to do anything when position is changed.
			configureForCurrentState();
		}
	}

	@Override
	public void sizeToFit()
	{
		if (scaleBackgroundImage)
		{
			sizeToFitContent();
		}
		else
		{
			sizeToFitBackgroundImage();
		}
	}

	protected void sizeToFitContent()
	{
		// Size it to the BackgroundImage
		sizeToFitBackgroundImage();

		// Also expand it to make room for the icon or the title label
		int currentState;
		Font font;
		StateInfo stateInfo;
		float frameWidth = getWidth(), frameHeight = getHeight();

		// Icons take precedence, matching configureForCurrentState. Once the icon view exists,
		// title sizes are ignored even in states without an icon.
		if (this.icon != null)
		{
			for (int i = 0; i < STATE_COUNT; ++i)
			{
				stateInfo = states[i];
				if (stateInfo == null)
					continue;

				// Only icons stored directly in a state's entry count, not ones inherited from a
				// super state. Content insets are resolved through the chain.
				Image image = stateInfo.icon;
				if (image == null)
					continue;

				int requiredWidth = image.getWidth();
				int requiredHeight = image.getHeight();

				Insets insets = getContentInsetsForState(i);
				if (insets != null)
				{
					requiredWidth += insets.left + insets.right;
					requiredHeight += insets.top + insets.bottom;
				}

				if (requiredWidth > frameWidth)
				{
					frameWidth = requiredWidth;
				}

				if (requiredHeight > frameHeight)
				{
					frameHeight = requiredHeight;
				}
			}
		}
		else if (titleLabel != null)
		{
			for (currentState = 0; currentState < STATE_COUNT; currentState++)
			{
				stateInfo = states[currentState];

				if (stateInfo == null)
					continue;

				int requiredWidth, requiredHeight;

				font = stateInfo.font;
				if (font == null)
				{
					// Only the normal state falls back to the label's current font. Other states
					// with no font of their own are skipped.
					if (currentState == STATE_NORMAL)
						font = titleLabel.getFont();
					if (font == null)
						continue;
				}

				Rect rect;

				rect = font.getBoundingBoxForString(titleLabel.getText(), 0, null);
				requiredWidth = (int) rect.width;
				// Height is at least one line height, even when the measured text box is shorter.
				// Both values are truncated to int. For example, a 30 by 40 background and a title
				// 80 wide with left and right insets of 8 give 96 by 40.
				requiredHeight = (int) Math.max(font.getLineHeight(), rect.height);

				Insets insets = getContentInsetsForState(currentState);
				if (insets != null)
				{
					requiredWidth += insets.left + insets.right;
					requiredHeight += insets.top + insets.bottom;
				}

				if (requiredWidth > frameWidth)
				{
					frameWidth = requiredWidth;
				}

				if (requiredHeight > frameHeight)
				{
					frameHeight = requiredHeight;
				}
			}
		}

		setSize(frameWidth, frameHeight);
	}

	protected void sizeToFitBackgroundImage()
	{
		int currentState;
		StateInfo stateInfo;
		// Starting at 1 keeps the result at least 1 by 1, which is also the size when no state
		// stores a background.
		int frameWidth = 1, frameHeight = 1;

		for (currentState = 0; currentState < STATE_COUNT; currentState++)
		{
			stateInfo = states[currentState];

			if (stateInfo == null)
				continue;

			int requiredWidth, requiredHeight;

			Image image = stateInfo.background;
			if (image == null)
			{
				continue;
			}

			requiredWidth = image.getWidth();
			requiredHeight = image.getHeight();

			// Background insets add to the image size here. For example, a 64 by 32 image with
			// insets of 2 on every side gives 68 by 36.
			Insets insets = getBackgroundInsetsForState(currentState);
			if (insets != null)
			{
				requiredWidth += insets.left + insets.right;
				requiredHeight += insets.top + insets.bottom;
			}

			if (requiredWidth > frameWidth)
			{
				frameWidth = requiredWidth;
			}

			if (requiredHeight > frameHeight)
			{
				frameHeight = requiredHeight;
			}
		}

		setSize(frameWidth, frameHeight);
	}

	/**
	 * One state's visual settings. A null object field means "inherit from the super state";
	 * iconPadding cannot be null and defaults to 0.
	 */
	protected static class StateInfo implements PLSavable
	{
		public Image background;
		public Insets backgroundInsets;
		public RGBAColor color;
		public Font font;
		public RGBAColor fontColor;
		public Insets contentInsets;
		public AnchorAlignment textAlignment;
		public Image icon;
		public AnchorAlignment iconAlignment;
		public int iconPadding;
		public Insets expandableInsets;

		public StateInfo()
		{
		}

		public StateInfo(Dictionary dictionary)
		{
			background = dictionary.getImage("background");
			backgroundInsets = dictionary.getInsets("backgroundInsets");
			color = dictionary.getColor("color");
			font = dictionary.getFont("font");
			fontColor = dictionary.getColor("fontColor");
			contentInsets = dictionary.getInsets("contentInsets");
			textAlignment = dictionary.getAlignment("textAlignment", null);
			icon = dictionary.getImage("icon");
			iconAlignment = dictionary.getAlignment("iconAlignment", null);
			iconPadding = dictionary.getInt("iconPadding");
			expandableInsets = dictionary.getInsets("expandableInsets");
		}

		protected StateInfo(PLStateLoader loader)
		{
			// Reads the loader as a Dictionary, so it depends on the loader also being a
			// Dictionary. It uses the same keys saveState writes.
			this((Dictionary)loader);
		}

		public void initWithStateLoader(PLStateLoader loader) throws StateSaverException
		{
			// Unused
		}

		public void saveState(PLStateSaver saver) throws StateSaverException
		{
			// Writes all eleven fields under the keys the dictionary constructor reads, so a saved
			// entry loads back into an equal one.
			saver.putImage("background", background);
			saver.putInsets("backgroundInsets", backgroundInsets);
			saver.putColor("color", color);
			saver.putFont("font", font);
			saver.putColor("fontColor", fontColor);
			saver.putInsets("contentInsets", contentInsets);
			saver.putAlignment("textAlignment", textAlignment);
			saver.putImage("icon", icon);
			saver.putAlignment("iconAlignment", iconAlignment);
			saver.putInt("iconPadding", iconPadding);
			saver.putInsets("expandableInsets", expandableInsets);
		}

		public StateInfo copy()
		{
			// Insets and colors become new objects, so later edits to the copy do not reach the
			// source. Images, fonts and alignments are shared by reference.
			StateInfo copy = new StateInfo();
			copy.background = this.background;
			if (this.backgroundInsets != null)
			{
				copy.backgroundInsets = new Insets(this.backgroundInsets);
			}
			if (this.color != null)
			{
				copy.color = new RGBAColor(this.color);
			}
			copy.font = this.font;
			if (this.fontColor != null)
			{
				copy.fontColor = new RGBAColor(this.fontColor);
			}
			if (this.contentInsets != null)
			{
				copy.contentInsets = new Insets(this.contentInsets);
			}
			copy.textAlignment = this.textAlignment;
			copy.icon = this.icon;
			copy.iconAlignment = this.iconAlignment;
			copy.iconPadding = this.iconPadding;
			if (this.expandableInsets != null)
			{
				copy.expandableInsets = new Insets(this.expandableInsets);
			}
			return copy;
		}
	}

	@Override
    protected String defaultAnalyticsIdentifier()
    {
	    // Uses the name of the normal state's resolved icon, or null when the button has no icon.
	    Image icon = getIconForState(STATE_NORMAL);
	    return icon != null ? icon.getImageName() : null;
    }
}
