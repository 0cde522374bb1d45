package com.welronix.ui.view;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;

import com.welronix.system.layout.Layout;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;
import com.welronix.ui.Font;
import com.welronix.ui.Font.GlyphInfo;
import com.welronix.ui.Font.TextLayoutInfo;
import com.welronix.ui.FontTextureAtlas;
import com.welronix.ui.TextureAtlas;
import com.welronix.ui.View;
import com.welronix.util.AnchorAlignment;
import com.welronix.util.Dictionary;
import com.welronix.util.IterableList;
import com.welronix.util.RGBAColor;
import com.welronix.util.Rect;
import com.welronix.util.Size;
import com.welronix.util.StringUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclass of View that displays text from a Concrete Font. If you know that
 * your text is going to be short, consider using Label.labelFont() to reuse
 * the default label font.
 * 
 * If the text includes a newline and the label does not wrap, only the first
 * line of the text is displayed.
 */

public class Label extends AtlasSpriteGroup {
	private static final float SQUISH_THRESHOLD = 0.85f;
	private static final String ELLIPSIS = "...";
	public static enum DisplayMode {
		/**
		 * Do not display a portion of the string that is too big to fit. 
		 */
		CROP,
		/**
		 * Truncate the string to fit the label or cut off the first line of the
		 * string if the label is too small for it.
		 */
		TRUNCATE,
		/**
		 * Decrease the size of the font to make the string fit.
		 */
		SHRINK,
		/**
		 * Maintain the height of the font layout, but squish horizontally to
		 * fit, down to a horizontal scale of no less than 0.85.
		 */
		SQUISH,
		
		/**
		 * For use when masking out parts of DisplayMode.ALL
		 */
		DONT_TRUNCATE,
		/**
		 * @see #DONT_TRUNCATE
		 */
		DONT_SHRINK,
		/**
		 * @see #DONT_TRUNCATE
		 */
		DONT_SQUISH,
		/**
		 * Display a string in whatever way necessary; look in #hasMode for how
		 * an individual display type is tested. This will truncate, shrink and
		 * squish a String in order to make it fit.
		 */
		ALL;
		
		/**
		 * CROP matches only itself and ALL matches every mode. A DONT_ value matches every other
		 * fitting mode except the one it names, and TRUNCATE, SHRINK or SQUISH matches only
		 * itself.
		 */
		boolean hasMode(DisplayMode mode) {
			if (this == mode) {
				return true;
			}
			if (this == CROP || this == TRUNCATE || this == SHRINK || this == SQUISH) {
				return false;
			}
			if (this == ALL) {
				return true;
			}
			switch (mode) {
			case TRUNCATE:
				return this != DONT_TRUNCATE;
			case SHRINK:
				return this != DONT_SHRINK;
			case SQUISH:
				return this != DONT_SQUISH;
			}
			return false;
		}
	}

    private static Font labelFont;

    static {
        labelFont = Layout.getDefaultProperties().getChildDictionary("ui.Label", true).getFont("font");
    }

    /**
     * Returns the font that all labels use by default. This can be used for speed optimizations, or if you just want
     * to reuse a font that's already in use.
     * 
     * @return The default {@link Font} for labels.
     */
    public static Font labelFont() {
        return labelFont;
    }
    private DisplayMode displayMode;
    private Font font, displayFont, lastDisplayFont;
    private CharSequence text, croppedText;
    private AnchorAlignment alignment;
    private int textHeight;

    private boolean wraps;
    private boolean needsRelayout;
    private boolean charactersNeedReplace;

    private float squishFactor;
    private Font.TextLayoutInfo layout;

    private float tracking;

    // if the user explicitly specifies the size of this label, we don't want to
    // auto-size it
    private boolean explicitSizeSet;

    private ArrayList<AtlasSprite> glyphSprites;

    public Label() {
        super((TextureAtlas) null);
        displayMode = DisplayMode.ALL;
        alignment = AnchorAlignment.TOP_LEFT;
        text = "";
        needsRelayout = true;
        squishFactor = 1;
        tracking = 0;
        setupLabel(null);
    }

    protected Label(PLStateLoader stateLoader) {
        super(stateLoader);
        displayMode = DisplayMode.ALL;
        alignment = AnchorAlignment.TOP_LEFT;
        text = "";
        needsRelayout = true;
        squishFactor = 1;
        tracking = 0;
    }

    protected Label(Label label) {
        super((TextureAtlas) null);
        displayMode = DisplayMode.ALL;
        alignment = AnchorAlignment.TOP_LEFT;
        text = "";
        needsRelayout = true;
        squishFactor = 1;
        tracking = 0;
        setupLabel(null);

        setFont(label.getFont());
        setText(label.getText());
        setDisplayMode(label.getDisplayMode());
        setTracking(label.getTracking());
        setAlignment(label.getAlignment());
        setWraps(label.getWraps());
        setColor(label.getColor());
        setSize(label.getSize());
        // Copied last, because setSize above marks the size as explicit whatever the source label
        // had.
        explicitSizeSet = label.explicitSizeSet;
    }

    public Label(Dictionary properties) {
        super((TextureAtlas) null);
        displayMode = DisplayMode.ALL;
        alignment = AnchorAlignment.TOP_LEFT;
        text = "";
        needsRelayout = true;
        squishFactor = 1;
        tracking = 0;
        setupLabel(properties);
    }

	public Label copy() {
		return new Label(this);
	}

    private static String realStyle(String style) {
        if (style == null || style.length() == 0)
            return "ui.Label";
        return style;
    }

    public Label(String style) {
        this(Layout.getDefaultProperties().getMergedChildDictionary(realStyle(style), null));
    }

    @Override
	public void initWithStateLoader(PLStateLoader stateLoader)
			throws StateSaverException {
		super.initWithStateLoader(stateLoader);
        setupLabel(stateLoader);
	}

	@Override
    public void saveState(PLStateSaver stateSaver) throws StateSaverException {
        super.saveState(stateSaver);
        stateSaver.putFont("font", getFont());
        stateSaver.putString("text", getText().toString());
        stateSaver.putAlignment("alignment", getAlignment());
        stateSaver.putBoolean("wraps", getWraps());
        stateSaver.putFloat("tracking", getTracking());
        stateSaver.putString("displayMode", getDisplayMode().name());
        stateSaver.putBoolean("explicitSizeSet", explicitSizeSet);
    }

	@Override
	protected boolean shouldSaveChildren() {
		return false;
	}
	
    /**
     * displayMode and squishFactor are reset here because the state-loading path calls this after
     * construction. An unknown displayMode name leaves ALL in place. A label built from properties
     * counts as explicitly sized unless the properties say otherwise.
     */
    private void setupLabel(Dictionary properties) {
        displayMode = DisplayMode.ALL;
        squishFactor = 1;
        setBufferMode(BUFFER_MODE_UNBUFFERED);
        setVertexFormat(VERTEX_FORMAT_TEXTURE_SHORT | VERTEX_FORMAT_POSITION_FLOAT);
        setInteractionEnabled(false);
        if (properties != null) {
            setFont(properties.getFont("font"));
            setText(properties.getString("text"));
            setAlignment(properties.getAlignment("alignment"));
            setWraps(properties.getBoolean("wraps"));
            setTracking(properties.getFloat("tracking"));
            String displayModeString = properties.getString("displayMode", displayMode.name());
            try {
                displayMode = DisplayMode.valueOf(displayModeString);
            } catch (Exception e) {
                // do nothing
            }
            explicitSizeSet = properties.getBoolean("explicitSizeSet", true);
        }

        // The initial capacity is one sprite per character of the current text, or 0 if there is
        // no text.
        int expectedSize = text != null ? text.length() : 0;
        glyphSprites = new ArrayList<AtlasSprite>(expectedSize);
    }

    // text style stuff

    /**
     * Returns the font this label uses to display text.
     * 
     * @return The font displayed by this label.
     */
    public Font getFont() {
        return (font == null) ? labelFont : font;
    }

    /**
     * Sets the font to use when displaying text.
     * 
     * @param font
     */
    public void setFont(Font font) {
        if (font == null)
            font = labelFont;
        if (this.font != font) {
            this.font = font;
            needsRelayout = true;
        }
    }

    // just text stuff ...
    public void setText(CharSequence aText) {
        if (aText == null) {
            aText = "";
        }

        // The content flag changes only when the text goes between empty and non-empty.
        if (this.text.equals(aText) == false) {
            if ((this.text.length() == 0) != (aText.length() == 0)) {
                setHasContent(aText.length() != 0);
            }

            needsRelayout = true;
            this.text = aText;
        }
    }

	@Override
	public boolean getHasContent() {
		return text != null && text.length() > 0;
	}

    public CharSequence getText() {
        return text;
    }

    public void setTracking(float tracking) {
        if (this.tracking != tracking) {
            this.tracking = tracking;
            needsRelayout = true;
        }
    }

    public float getTracking() {
        return tracking;
    }

    public CharSequence getCroppedText() {
        if (croppedText == null) {
            updateDisplayString();
        }
        return croppedText;
    }

    /** overridden methods **/

    // We don't want people messing with our children.
    @Override
    public IterableList<View> getSubviews() {
        return IterableList.getZeroList(View.class);
    }

    /**
     * Auto-sized labels lay out on demand so the reported size matches the text. An explicit size
     * is returned as set.
     */
    public float getWidth() {
        if (!explicitSizeSet && needsRelayout)
            updateLayout();
        return super.getWidth();
    }

    public float getHeight() {
        if (!explicitSizeSet && needsRelayout)
            updateLayout();
        return super.getHeight();
    }

    public Size getSize() {
        if (!explicitSizeSet && needsRelayout)
            updateLayout();
        return super.getSize();
    }

    public Rect getRect() {
        if (!explicitSizeSet && needsRelayout)
            updateLayout();
        return super.getRect();
    }

    public Rect getBoundingBox() {
        if (!explicitSizeSet && needsRelayout)
            updateLayout();
        return super.getBoundingBox();
    }

    /**
     * Changes the size of the label based on the text it contains.
     * 
     * In the case of a label whose size is not explicitly set, this can change the size of the label. In the case of a
     * label with a <tt>wraps</tt> flag, this will resize the label to fit the current string.
     */
    public void sizeToFit() {
        Size size = super.getSize();

        if(!wraps)
            explicitSizeSet = false;

        if (needsRelayout) {
            updateLayout();

            if (!explicitSizeSet) {
                explicitSizeSet = true;
                // when explicitSizeSet is false, updateLayout() sets the size itself.
                return;
            }
        }

        size.height = textHeight;


        if(!wraps) {
            int textWidth = (int)(getTextWidth() + 0.5f);
            // A wider label leaves room for text that was truncated or squished before, so the
            // layout is redone.
            if(textWidth > size.width)
                needsRelayout = true;
            size.width = textWidth;
        }
        setSize(size);
    }

    /**
     * Changes the size of the label based on the text it contains.
     * 
     * In the case of a label whose size is not explicitly set, this can change the size of the label. In the case of a
     * label with a <tt>wraps</tt> flag, this will resize the label to fit the current string.
     * 
     * True will size the label width to the real text width, false will keep it the same. NOTE: This is only
     * supported if wraps is true.
     */
    public void sizeToFit(boolean sizeByRealWidth) {
        sizeToFit();
        if (sizeByRealWidth && wraps)
            setWidth(getTextWidth());
    }

    /**
     * Returns whether the label has multiple lines or not. If this is false, then the label might have multiple lines,
     * but you've set the it to be only one line. Default is false.
     */
    public boolean getWraps() {
        return this.wraps;
    }

    /**
     * Sets whether the label is split into multiple lines or not. If this is false, then the it has one line. Default
     * is false.
     * 
     * @param wraps
     */
    public void setWraps(boolean wraps) {
        if (wraps != this.wraps) {
            this.wraps = wraps;
            needsRelayout = true;
        }
    }

    public void setPositionAndSize(float x, float y, float width, float height) {
        // Only a real change of size marks the size as explicit and forces a layout. Moving the
        // label alone does neither.
        if ((super.getWidth() != width) || (super.getHeight() != height)) {
            needsRelayout = true;
            explicitSizeSet = true;
        }
        super.setPositionAndSize(x, y, width, height);
    }

    /**
     * Returns the width of the text actually being drawn, not including extra space created by a label's size.
     * 
     */
    public float getTextWidth() {
        float textWidth;

        if (wraps) {
            if (needsRelayout)
                updateLayout();
            int tw = 0;
            if (layout != null)
                for (TextLayoutInfo.LineLayoutInfo line : layout.lines())
                    tw = Math.max(tw, line.visibleWidth());
            textWidth = tw;
        } else {
            if (needsRelayout)
                updateLayout();
            textWidth = displayFont.getAdvanceForString(text, 0, text.length(), tracking);
        }

        return textWidth;
    }

    /**
     * Returns the current alignment for this label. Default is AnchorAlignment.TOP_LEFT.
     */
    public AnchorAlignment getAlignment() {
        return this.alignment;
    }

    /**
     * Sets the alignment of the label. This determines which part of the label's contents are fixed as the label is
     * resized.
     */
    public void setAlignment(AnchorAlignment newAlignment) {
        // The new alignment is merged with the current one, and a layout is needed only if the
        // result differs.
        AnchorAlignment merged = alignment.mergeWithAlignment(newAlignment);
        if (merged != alignment) {
            alignment = merged;
            needsRelayout = true;
        }
    }

    public void setDisplayMode(DisplayMode mode) {
        if (mode != displayMode) {
            displayMode = mode;
            needsRelayout = true;
            // squishFactor is reset so the new mode starts from full width.
            squishFactor = 1;
        }
    }

    public DisplayMode getDisplayMode() {
        return displayMode;
    }

    /**
     * Layout must come before sprite placement, because placement reads the layout, displayFont
     * and squishFactor that layout sets.
     */
    @Override
    public void render() {
        if (needsRelayout)
            updateLayout();

        if (charactersNeedReplace)
            rearrangeCharacterSprites();

        super.render();
    }

    /**
     * Returns true only when the text fits at a horizontal scale between the threshold and 1. For
     * example, a 170-wide label with 200-wide text gives a ratio of 0.85, so squishFactor becomes
     * 0.85 and the result is true. At 160 the ratio is 0.8, squishFactor is held at 0.85 and the
     * result is false, so the caller must still shrink or truncate. A text width of 0 gives an
     * infinite ratio, which counts as fitting at scale 1.
     */
    private boolean squishTextToFit() {
        boolean squished = false;
        float labelWidth = super.getWidth();
        int textWidth = displayFont.getAdvanceForString(croppedText, 0, croppedText.length(), tracking);
        // Float division, so a zero text width gives infinity rather than throwing.
        float ratio = labelWidth / textWidth;
        if (ratio < SQUISH_THRESHOLD)
            squishFactor = SQUISH_THRESHOLD;
        else if (ratio > 1) {
            squishFactor = 1;
            squished = true;
        } else {
            squishFactor = ratio;
            squished = true;
        }
        return squished;
    }

    /**
     * The fitting steps run in a fixed order: squish, then shrink, then truncate. Each step
     * returns as soon as the text fits. Each later step measures against the width divided by
     * squishFactor, because glyph positions are multiplied by squishFactor when drawn.
     */
    private void updateDisplayString() {
        float maxWidth = super.getWidth();
        croppedText = firstLineOfText();
        displayFont = getFont();
        if (displayMode.hasMode(DisplayMode.SQUISH)) {
            if (squishTextToFit())
                return;
            // For example, a 170-wide label at squishFactor 0.85 gives 200 units of unsquished
            // text space.
            maxWidth = super.getWidth() / squishFactor;
        } else {
            squishFactor = 1;
        }

        if (displayMode.hasMode(DisplayMode.SHRINK)) {
            // Asks for a font of the same face that fits croppedText within maxWidth. It is used
            // only if it is smaller than the current one, so shrinking never enlarges the text.
            Font font = Font.getFont(displayFont.getFace(), croppedText, (int)maxWidth);
            if (font.getSize() < displayFont.getSize())
                displayFont = font;
            if (squishTextToFit())
                return;
            maxWidth = super.getWidth() / squishFactor;
        }

        if (displayMode.hasMode(DisplayMode.TRUNCATE)) {
            short[] ellipsisStrip = new short[displayFont.getNumberOfGlyphsForString(ELLIPSIS, 0, ELLIPSIS.length())];
            displayFont.getGlyphsForString(ellipsisStrip, ELLIPSIS, 0, ELLIPSIS.length());
            int ellipsisWidth = displayFont.getAdvanceForGlyphs(ellipsisStrip, 0, ELLIPSIS.length(), tracking);
            short firstEllipsis = ellipsisStrip[0];
            int i;
            // Lays out the single line at unbounded width, so every character sits on line 0 and
            // carries its advance from the line start.
            TextLayoutInfo firstLineLayout = displayFont.formatString(croppedText, Integer.MAX_VALUE, Dictionary.dictionaryWithObjectsAndKeys(tracking, "Tracking"));
            TextLayoutInfo.LineLayoutInfo.CharLayoutInfo[] chars = firstLineLayout.lines().get(0).chars();
            int charactersInLine = chars.length;
            // Walks back from the last character to find the longest prefix that still fits with
            // the ellipsis appended. If nothing fits, the loop ends at -1 and the result is the
            // ellipsis alone.
            for (i = charactersInLine - 1; i >= 0; i--) {
                if (chars[i].getAdvance() > maxWidth)
                    continue;
                TextLayoutInfo.LineLayoutInfo.CharLayoutInfo.GlyphLayoutInfo[] glyphArray = chars[i].glyphs();
                short finalGlyph = glyphArray[glyphArray.length - 1].getGlyph();
                GlyphInfo glyphInfo = displayFont.infoForGlyph(finalGlyph);

                float fractionalGlyphWidth = glyphInfo.advance;
                // Tracking is in thousandths of the font size. For example, size 20 with tracking
                // 50 adds 20 * 50 * 0.001 = 1 unit per glyph.
                float fractionalTracking = displayFont.getSize() * tracking * 0.001f;

                float fractionalKerning = displayFont.getKerning(finalGlyph, firstEllipsis);
                int wholeGlyphWidth = Math.round(fractionalGlyphWidth);
                // Replaces the rounded width of the last kept glyph with its exact width plus
                // kerning against the first ellipsis glyph plus tracking, rounded once. This keeps
                // separate rounding from pushing a fitting prefix over the limit.
                int width = (chars[i].getAdvance() - wholeGlyphWidth) + Math.round(fractionalKerning + (fractionalGlyphWidth + fractionalTracking)) + ellipsisWidth;
                if (width <= maxWidth) {
                    break;
                }
            }
            // Keeps the characters before index i + 1. After truncation the text is squished again
            // so it uses as much of the width as it can.
            croppedText = ellipsize(croppedText, i + 1);
            squishTextToFit();
            return;
        }
    }

    /**
     * Spannable text is rebuilt through a builder so that its spans, including colours, survive
     * the cut. Any other CharSequence becomes a plain String.
     */
    private static CharSequence ellipsize(CharSequence text, int cropPoint) {
        CharSequence result;
        if (text instanceof SpannableString) {
            SpannableStringBuilder builder = new SpannableStringBuilder(text);
            builder.delete(cropPoint, text.length());
            builder.append(ELLIPSIS);
            result = new SpannableString(builder);
        } else {
            result = text.subSequence(0, cropPoint) + ELLIPSIS;
        }
        return result;
    }

    /**
     * Returns the text up to, but not including, the first newline, or the whole text if it has
     * none.
     */
    private CharSequence firstLineOfText() {
        CharSequence cropped = text;
        int newlinePos;
        for (newlinePos = 0; newlinePos < text.length(); newlinePos++) {
            if (text.charAt(newlinePos) == '\n')
                break;
        }
        if (newlinePos < text.length())
            cropped = text.subSequence(0, newlinePos);
        return cropped;
    }

    /**
     * This sizes the view to fit it's text if it's size is not explicitly set. Does not center or anything else. you
     * don't need to call this method.
     */
    private void updateLayout() {
        boolean autoSizingSize = !explicitSizeSet;
        if (!explicitSizeSet) {
            // expand to a huge size while auto-sizing
            super.setSize(Integer.MAX_VALUE, Integer.MAX_VALUE);
        }

        int thisWidth = (int) super.getWidth();
        if (autoSizingSize) {
            if (!wraps) {
                super.setSize(Integer.MAX_VALUE, getFont().getLineHeight());
                thisWidth = Integer.MAX_VALUE;
            } else {
                // A wrapping auto-sized label wraps at the width left in its superview to the
                // right of its x, and never below 0. Without a superview it wraps at the screen
                // width.
                if (this.getSuperview() != null) {
                    thisWidth = (int) Math.max(0, this.getSuperview().getWidth() - this.getX());
                } else {
                    thisWidth = (int) Director.screenSize.width;
                }
            }
        }

        if (wraps) {
            croppedText = text;
            displayFont = getFont();
        } else {
            updateDisplayString();
            // Non-wrapping text has already been fitted by updateDisplayString, so it is laid out
            // as one unbounded line.
            thisWidth = Integer.MAX_VALUE;
        }

        Dictionary renderOptions = null;
        if (tracking != 0.0f) {
            renderOptions = new Dictionary();
            renderOptions.putFloat("Tracking", tracking);
        }
        this.layout = displayFont.formatString(croppedText, thisWidth, renderOptions);

        // Height is the number of lines times the rounded line height. For example, 3 lines at
        // 17.6 give 3 * 18 = 54.
        textHeight = (layout.lines().size() * (int) (displayFont.getLineHeight() + 0.5f));

        if (autoSizingSize) {
            if (!wraps) {
                // needsRelayout is cleared before setWidth so that the width getters called from
                // here do not start another layout.
                needsRelayout = false;
                setWidth((int) (getTextWidth() + 0.5f));
            } else {
                super.setSize(thisWidth, textHeight);
            }
        }
        charactersNeedReplace = true;
        needsRelayout = false;
        // Restores the explicit-size flag whatever the size setters above changed, so an
        // auto-sized label stays auto-sized.
        explicitSizeSet = !autoSizingSize;
    }

    /**
     * Returns the number of rows this label contains (how many newlines + 1).
     */
    public int getNumberOfRows() {
    	// A non-wrapping or empty label always reports one row.
    	if (!wraps || text.length() == 0)
    		return 1;
        if (needsRelayout)
            updateLayout();
        
        // if the text ends with a newline, the layout still puts it at the end of the
        // previous line, so we have to check for that
        if (text.charAt(text.length() - 1) == '\n')
        	return layout.lines().size() + 1;
        else
        	return layout.lines().size();
    }

    private void rearrangeCharacterSprites() {
        // The atlas is swapped only when the display font changes, for example after shrinking.
        if (displayFont != lastDisplayFont) {
            setAtlas(FontTextureAtlas.getAtlasForFont(displayFont));
            lastDisplayFont = displayFont;
        }

        removeAllSprites();
        charactersNeedReplace = false;
        int maxRows = layout.lines().size();
        // A non-wrapping label draws at most one row.
        if (!wraps)
            maxRows = Math.min(1, maxRows);

        // Where on the Y axis to draw the next character
        int fontLineHeight = (int) (displayFont.getLineHeight() + 0.5);
        int startY = 0;

        // BOTTOM places the last line's descent at the label's bottom edge. VCENTER centres the
        // block measured from the first line's cap height to the last baseline. Any other
        // alignment puts the first baseline at the rounded ascent below the top.
        switch (alignment.getVerticalComponent()) {
        case BOTTOM: {
            maxRows--;
            int physicalHeight = (int) (maxRows * fontLineHeight + displayFont.getAscent() - displayFont.getDescent());
            startY = (int) (super.getHeight() - (physicalHeight - displayFont.getAscent()));
            break;
        }
        case VCENTER: {
            int realCapHeight = (int) (displayFont.getCapHeight() + 0.5f);
            int physicalHeight = (int) (textHeight - fontLineHeight + displayFont.getCapHeight() + 0.5f);
            startY = (int) (realCapHeight + (super.getHeight() - physicalHeight) / 2f);
        }
            break;
        default:
            startY = (int) (displayFont.getAscent() + 0.5f);
            break;
        }

        RGBAColor color = null;
        // colors are needed only if a color span starts within the displayed text
        boolean useColors = text instanceof SpannableString
                && ((SpannableString) text).nextSpanTransition(-1, croppedText.length() + 1, RGBAColor.class) < croppedText.length();
        if (useColors)
            color = new RGBAColor(1f, 1f, 1f, 1f);
        // Changes the vertex format only when colour use differs from the current format.
        if (useColors != ((getVertexFormat() & VERTEX_FORMAT_COLOR_MASK) != 0)) {
            if (useColors)
                setVertexFormat(getVertexFormat() | VERTEX_FORMAT_COLOR_BYTE);
            else
                setVertexFormat(getVertexFormat() & ~VERTEX_FORMAT_COLOR_MASK);
        }

        int charIndex = 0;
        int lastIndex = 0;
        for (TextLayoutInfo.LineLayoutInfo line: layout.lines()) {
            int startX = 0;
            if (alignment.getHorizontalComponent() != AnchorAlignment.LEFT) {
                int lineWidth = line.visibleWidth();
                // The width is divided by squishFactor because x positions are multiplied by it in
                // recreateCharacters. This keeps right and centre alignment correct on squished
                // text.
                startX = ((alignment.getHorizontalComponent() == AnchorAlignment.RIGHT)) ? (int) (super.getWidth() / squishFactor) - lineWidth : (int) (((super.getWidth() / squishFactor) - lineWidth) / 2);
            }
            charIndex = recreateCharacters(line.chars(), lastIndex, charIndex, startX, startY, color);
            startY += fontLineHeight;
            lastIndex = line.endIndex() + 1;
        }

        // A double-buffered mode is left alone. Otherwise the mode is chosen by sprite count, with
        // fewer than 20 giving unbuffered.
        int mode = getBufferMode();
        if (mode != BUFFER_MODE_DOUBLE_BUFFERED) {
            mode = getNumberOfChildren() < 20 ? BUFFER_MODE_UNBUFFERED : BUFFER_MODE_SINGLE_BUFFERED;
            if (mode != getBufferMode())
                setBufferMode(mode);
        }
    }

    /**
     * charIndex is the index in croppedText of the first character of this line. spriteOffset
     * counts sprites already placed and is returned for the next line. The color argument is
     * non-null whenever croppedText carries colour spans inside its range.
     */
    private int recreateCharacters(TextLayoutInfo.LineLayoutInfo.CharLayoutInfo[] chars, int charIndex, int spriteOffset, int startX, int startY, RGBAColor color) {
        int nextColorTransition = croppedText.length() + 1;
        SpannableString spannableString = null;
        if (croppedText instanceof SpannableString) {
            spannableString = (SpannableString) croppedText;
            nextColorTransition = spannableString.nextSpanTransition(charIndex - 1, spannableString.length() + 1, RGBAColor.class);
        }
        for (TextLayoutInfo.LineLayoutInfo.CharLayoutInfo character : chars) {
            if (charIndex == nextColorTransition) {
                RGBAColor[] spans = spannableString.getSpans(charIndex, charIndex+1, RGBAColor.class);
                // Overlapping colour spans multiply. For example, an alpha of 0.5 inside an alpha
                // of 0.5 gives 0.25.
                color.set(1f, 1f, 1f, 1f);
                for (RGBAColor spanColor: spans) {
                    color.r *= spanColor.r;
                    color.g *= spanColor.g;
                    color.b *= spanColor.b;
                    color.a *= spanColor.a;
                }
                nextColorTransition = spannableString.nextSpanTransition(charIndex, spannableString.length() + 1, RGBAColor.class);
            }
            for (TextLayoutInfo.LineLayoutInfo.CharLayoutInfo.GlyphLayoutInfo thisGlyph : character.glyphs()) {
                short glyph = thisGlyph.getGlyph();
                GlyphInfo info = displayFont.infoForGlyph(glyph);
                // Glyphs with no width, such as spaces, get no sprite, so sprite indices count
                // only drawn glyphs.
                if (info.width > 0) {
                    float x = thisGlyph.getAdvance() + startX;
                    createGlyph(glyph, info, spriteOffset, x * squishFactor, startY, color);
                    ++spriteOffset;
                }
            }
            ++charIndex;
        }
        return spriteOffset;
    }

    /**
     * Sprites are pooled in glyphSprites by index and reused on every rebuild. A new one is made
     * only when the index passes the end of the pool.
     */
    private void createGlyph(short glyph, GlyphInfo info, int spriteIndex, float x, float y, RGBAColor color) {
        AtlasSprite sprite;
        if (glyphSprites.size() <= spriteIndex) {
            sprite = new AtlasSprite();
            glyphSprites.add(sprite);
        } else {
            sprite = glyphSprites.get(spriteIndex);
        }
        addSprite(sprite);
        sprite.setSubtextureInfo(((FontTextureAtlas) getAtlas()).getInfoForGlyph(glyph));
        sprite.setPosition(info.xoffset + x, info.yoffset + y);
        sprite.setScaleX(squishFactor);
        sprite.setColor(color);
    }

    @Override
	public String toString() {
        List<String> bits = new ArrayList<String>();
        bits.add("Font: " + this.getFont());
        bits.add("Text: \"" + this.getText() + "\"");
        bits.add("Display: " + displayMode);
        bits.add("Wraps: " + wraps);

        String contents = StringUtilities.componentsJoinedByString(bits, ", ");
		return super.toString() + "; Label: {" + contents + "}";
	}

}
