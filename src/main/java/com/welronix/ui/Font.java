/*
 * Loads bitmap fonts from a binary resource and measures and lays out text with them. A static
 * registry built by initStatics maps each face to its sizes and each "face_size" key to a file
 * entry. The getFont methods construct a Font from that file on first request and cache it in the
 * entry. The constructor parses tagged blocks into glyph records, a character-to-glyph map and a
 * kerning table. Measurement sums rounded glyph advances plus tracking and kerning, and
 * formatString drives a GlyphStream that feeds a TextLayoutInfo with per-glyph, per-character and
 * per-line results, wrapping lines at the given width.
 */
package com.welronix.ui;

import android.text.SpannableString;

import com.welronix.system.ResourceLoader;
import com.welronix.system.layout.Layout;
import com.welronix.util.Dictionary;
import com.welronix.util.LittleEndianDataInputStream;
import com.welronix.util.Log;
import com.welronix.util.Rect;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Font {
	/**
	 * Keys read from the params dictionary of formatString: first-line indent, pen position used
	 * for wrapped lines, and the character index at which that pen position is captured.
	 */
	public static final String INDENT_POS_KEY = "IndentPos";
	public static final String HANGING_INDENT_POS_KEY = "HangingIndentPos";
	public static final String HANGING_INDENT_IDX_KEY = "HangingIndentIdx";

	
	/**
	 * Block codes dispatched by readBinaryFile after the header, plus the two mapping record types
	 * understood by readMappings.
	 */
	private static final byte MAPPING_TYPE_ANY_TO_ONE = 1;
	private static final int GLYPHS_CODE = 4;
	private static final int KERNINGS_CODE = 5;
	private static final int UNPACKED_FONT_CODE = 7;
	private static final int COMMON_CODE = 2;
	private static final int PAGES_CODE = 3;
	private static final int MAPPINGS_CODE = 6;
	private static final byte MAPPING_TYPE_ONE_TO_ONE = 0;
	private static final int INFO_CODE = 1;

	/**
	 * Set by readGlyphs; valid glyph indices run from 0 to glyphCount-1, which infoForGlyph
	 * enforces.
	 */
	private int glyphCount;
	private GlyphInfo[] glyphStorage;

	/**
	 * Characters missing from this map become defaultGlyph in getGlyphsForCharacters, but count as
	 * zero glyphs in getNumberOfGlyphsForCharacter and are dropped by removeInvalidCharacters.
	 */
	private Map<Character, Short> charToGlyphMap = new HashMap<Character, Short>();
	/**
	 * Keyed first by the left glyph, then by the right glyph; getKerning treats a missing level as
	 * 0.
	 */
	private Map<Short, Map<Short, Float>> glyphToKerningTable = new HashMap<Short, Map<Short,Float>>();
	/**
	 * Set only by an any-to-one mapping group; without one it keeps the field default of 0.
	 */
	private short defaultGlyph;
	private float lineHeight;
	private float xHeight;
	private float capHeight;
	private float ascent;
	private float descent;
	/**
	 * Converts tracking in thousandths of an em to pixels as pointSize * tracking * 0.001, so 20pt
	 * with tracking 50 adds 1.0 between adjacent glyphs.
	 */
	private float pointSize;
	private String face;
	protected String imageName;

	/**
	 * Face to its registered sizes, sorted ascending at the end of loadFromLayout so the
	 * size-picking getFont methods can rely on the order.
	 */
	protected static Map<String, List<Float>> fontFamilies;
	/**
	 * Key is face plus size formatted with no decimals, so 12.0 and 12.4 share "face_12" and the
	 * later addFont replaces the entry; each entry holds "file" and, once loaded, "loadedFont".
	 */
	protected static Map<String, Map<String, Object>> fonts;

	/**
	 * Matches one unit that formatString will not split: optional leading punctuation, then a
	 * single punctuation mark, a single character from either listed code point range, or a run of
	 * other non-space, non-newline characters, followed by optional spaces and closing, dash or
	 * connector punctuation. Each match end becomes a line-break candidate.
	 */
	private static Pattern nonbreakingCharacterRanges = Pattern.compile("(\\p{P})*(\\p{P}|[\\u2e80-\\ua000]|[\\uac00-\\ufb00]|([^\\p{Pd}\\p{Pi}\\p{Ps} \\n([\\u2e80-\\ua000]|[\\uac00-\\ufb00])])+)( *(\\p{Pc}|\\p{Pd}|\\p{Pe}|\\p{Pf})+)?");
	
	/**
	 * Tracks the pen position of the line being laid out. advance is the pen after the last
	 * character, computed with the same per-glyph rounding as getAdvanceForGlyphs. visibleAdvance
	 * ignores trailing spaces. buffer keeps the line's glyph indices so kerning against the
	 * previous glyph can be looked up; reset starts a new line.
	 */
	private class GlyphStream {
		short[] buffer = new short[128];
		int count;
		int advance;
		int visibleAdvance;
		public float tracking;
		char[] charBuffer = new char[] { 0 };

		public GlyphStream() {
		}

		public void reset() {
			advance = 0;
			visibleAdvance = 0;
			count = 0;
		}

		/**
		 * Doubling when full is enough because getGlyphsForCharacters writes exactly one glyph per
		 * character, so only one free slot is needed.
		 */
		public void appendCharacter( char c, TextLayoutInfo textLayout ) {
			if ( count >= buffer.length ) {
				short[] newBuffer = new short[buffer.length * 2];
				System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
				buffer = newBuffer;
			}
			
			charBuffer[0] = c;
			int numGlyphs = getGlyphsForCharacters(buffer, count, charBuffer, 1);
			
			float trackingPerGlyph = pointSize * tracking * 0.001f;
			// Each glyph is recorded at the pen before it. With a previous glyph, its bare rounded
			// advance already counted in advance is swapped for the rounded advance including
			// tracking and kerning: previous 10.4, gap 1.0 and kerning -0.6 give advance - 10 +
			// round(10.8), one pixel further.
			for ( int glyphIndex = count; glyphIndex < count+numGlyphs; glyphIndex++ ) {
				int glyphAdvance = advance;
				if ( glyphIndex > 0 ) {
					float lastAdvance = infoForGlyph(buffer[glyphIndex-1]).advance;
					glyphAdvance -= Math.round(lastAdvance);
					glyphAdvance += Math.round(lastAdvance + trackingPerGlyph + Font.this.getKerning(buffer[glyphIndex-1], buffer[glyphIndex]));
				}
				textLayout.addGlyph(buffer[glyphIndex], glyphAdvance);
			}
			
			// Measuring the previous glyph together with the new one includes the kerning between
			// them, and subtracting the previous glyph alone removes its already-counted part.
			// Because every rounded term is identical, the running total equals
			// getAdvanceForGlyphs over the whole line.
			if ( count > 0 ) {
				advance += getAdvanceForGlyphs(buffer, count-1, numGlyphs+1, tracking);
				advance -= getAdvanceForGlyphs(buffer, count-1, 1, tracking);
			} else {
				advance += getAdvanceForGlyphs(buffer, 0, numGlyphs, tracking);
			}
			
			// Only characters above space move visibleAdvance, so a line's trailing spaces add to
			// width but not to visibleWidth.
			if ( c > ' ' )
				visibleAdvance = advance;
			
			// Must follow the addGlyph calls, because charFinished bundles every glyph added since
			// the previous character.
			textLayout.charFinished(c, advance, visibleAdvance);
			
			// Bumped last because the code above uses count as the index of the first new glyph
			// and count-1 as the previous one.
			count += numGlyphs;
		}
	}

	/**
	 * A missing resource is logged and raised as a RuntimeException. The face and size passed in
	 * are assigned after parsing, so they replace the values read from the info block.
	 */
	private Font(String face, float size, String filename) throws IOException {
		InputStream inputStream = ResourceLoader.getInstance().loadResourceNamed(filename);
		if ( inputStream == null ) {
			Log.tagW("Font", "Couldn't find font %s_%.0f (%s, %s)", face, size, filename, ResourceLoader.getInstance().fileNameForResourceNamed(filename));
			throw new RuntimeException("Unable to load font");
		}
		readBinaryFile(inputStream);
		inputStream.close();
		this.face = face;
		this.pointSize = size;
	}

	public float getLineHeight() {
		return lineHeight;
	}

	public float getXHeight() {
		return xHeight;
	}

	public String getImageName() {
		return imageName;
	}

	public String getFace() {
		return face;
	}

	public float getSize() {
		return pointSize;
	}

	public float getCapHeight() {
		return capHeight;
	}

	public float getAscent() {
		return ascent;
	}

	public float getDescent() {
		return descent;
	}

	/**
	 * Collects formatString output in three levels. addGlyph buffers glyphs until charFinished
	 * wraps them into a CharLayoutInfo, and characters buffer until lineFinished wraps them into a
	 * LineLayoutInfo, so calls must come in that order.
	 */
	public static class TextLayoutInfo {
		public static class LineLayoutInfo {
			public static class CharLayoutInfo {
				public static class GlyphLayoutInfo {
					private final short glyph;
					private final float advance;
					public GlyphLayoutInfo(short glyph, float advance) {
						this.glyph = glyph;
						this.advance = advance;
					}
					public short getGlyph() { return glyph; }
					public float getAdvance() { return advance; }
				}
				
				private final char c;
				private final int advance;
				private final int visibleAdvance;
				private final GlyphLayoutInfo[] glyphs;
				public CharLayoutInfo( char c, int advance, int visibleAdvance, GlyphLayoutInfo[] glyphs ) {
					this.c = c;
					this.advance = advance;
					this.visibleAdvance = visibleAdvance;
					this.glyphs = glyphs;
				}
				public GlyphLayoutInfo[] glyphs() { return glyphs; }
				public char getChar() { return c; }
				public int getAdvance() { return advance; }
			}
			
			private final int width;
			private final int visibleWidth;
			private final int endIndex;
			private final CharLayoutInfo[] chars;
			/**
			 * width is the pen after the last character and visibleWidth the pen after the last
			 * character above space; both are 0 for an empty line.
			 */
			public LineLayoutInfo( int endIndex, CharLayoutInfo[] chars ) {
				this.width = (chars.length > 0 ? chars[chars.length-1].advance : 0);
				this.visibleWidth = (chars.length > 0 ? chars[chars.length-1].visibleAdvance : 0);
				this.endIndex = endIndex;
				this.chars = chars;
			}
			public int width() { return width; }
			public int visibleWidth() { return visibleWidth; }
			public int endIndex() { return endIndex; }
			public CharLayoutInfo[] chars() { return chars; }
		}
		private List<LineLayoutInfo> lines = new ArrayList<TextLayoutInfo.LineLayoutInfo>();
		private List<LineLayoutInfo.CharLayoutInfo> chars = new ArrayList<TextLayoutInfo.LineLayoutInfo.CharLayoutInfo>();
		private List<LineLayoutInfo.CharLayoutInfo.GlyphLayoutInfo> glyphs = new ArrayList<TextLayoutInfo.LineLayoutInfo.CharLayoutInfo.GlyphLayoutInfo>();	
		public void addGlyph( short glyph, float advance ) {
			glyphs.add(new LineLayoutInfo.CharLayoutInfo.GlyphLayoutInfo(glyph, advance));
		}
		public void charFinished( char c, int advance, int visibleAdvance ) {
			LineLayoutInfo.CharLayoutInfo charLayoutInfo = new LineLayoutInfo.CharLayoutInfo(c, advance, visibleAdvance, glyphs.toArray(new LineLayoutInfo.CharLayoutInfo.GlyphLayoutInfo[glyphs.size()]));
			chars.add( charLayoutInfo );
			glyphs.clear();
		}
		/**
		 * newLineStartIndex is the text index where the next line begins; the previous line's
		 * endIndex gives this line's start.
		 */
		public void lineFinished( int newLineStartIndex ) {
			int lastIndex = 0;
			if ( lines.size() > 0 )
				lastIndex = lines.get(lines.size()-1).endIndex;
			// Drops characters laid out past the break, which formatString lays out again on the
			// next line. With a previous endIndex of 10, a break at 16 and 8 buffered characters,
			// 6 are kept. The min caps the count when the break moved past characters never laid
			// out, such as skipped spaces.
			int realSize = Math.min(chars.size(), newLineStartIndex - lastIndex);
			LineLayoutInfo lineLayoutInfo = new LineLayoutInfo(newLineStartIndex, chars.subList(0, realSize).toArray(new LineLayoutInfo.CharLayoutInfo[realSize]));
			lines.add(lineLayoutInfo);
			chars.clear();
		}
		public List<LineLayoutInfo> lines() {
			return lines;
		}
	}

	/**
	 * Throws for any index outside 0 to glyphCount-1, including negative values from signed
	 * shorts.
	 */
	public GlyphInfo infoForGlyph(short glyph) {
	    if (glyph < 0 || glyph >= glyphCount)
	        throw new RuntimeException(String.format("Requested glyph (%d) beyound bounds (%d) (font = %s_%.0f)",
	                glyph, glyphCount, this.face, this.pointSize));
	    
		return glyphStorage[glyph];
	}

	/**
	 * Writes from index 0 of outArray and returns count, one glyph per character; Strings copy
	 * characters directly, and other sequences go through a temporary String.
	 */
	public int getGlyphsForString(short[] outArray, CharSequence string, int start, int count)
	{
		char[] characters = new char[count];
		if ( string instanceof String )
			((String) string).getChars(start, start+count, characters, 0);
		else
			string.subSequence(start, start+count).toString().getChars(0, count, characters, 0);
		return getGlyphsForCharacters(outArray, 0, characters, count);
	}
	
	/**
	 * Returns count, since unmapped characters still produce defaultGlyph; outArray needs room for
	 * outArrayIndex + count entries.
	 */
	public int getGlyphsForCharacters(short[] outArray, int outArrayIndex, char[] characters, int count) {
		int index = outArrayIndex;
		for (int i = 0; i < count; i++) {
			Short shortGlyph = charToGlyphMap.get(characters[i]);
			if (shortGlyph == null)
				outArray[index++] = defaultGlyph;
			else
				outArray[index++] = shortGlyph;
		}
		return index-outArrayIndex;
	}

	/**
	 * Indexes glyphStorage directly without the range check of infoForGlyph, so a bad index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public GlyphInfo[] getGlyphInfos(short[] glyphs) {
		GlyphInfo[] infos = new GlyphInfo[glyphs.length];
		for (int i = 0; i < infos.length; i++) {
			infos[i] = glyphStorage[glyphs[i]];
		}
		return infos;
	}

	public int getGlyphCount() {
		return glyphCount;
	}

	/**
	 * Counting at least one per character matches the one-glyph-per-character output of
	 * getGlyphsForString, which callers use to size their arrays.
	 */
	public int getNumberOfGlyphsForString(CharSequence chars, int start, int length) {
		int count = 0;
		for (int i = start, end = start+length-1; i <= end; i++) {
			count += Math.max(1, getNumberOfGlyphsForCharacter(chars.charAt(i)));
		}
		return count;
	}

	public short[] getGlyphs() {
		short[] glyphs = new short[glyphCount];
		for (short i = 0; i < glyphCount; i++) {
			glyphs[i] = i;
		}
		return glyphs;
	}

	public int getNumberOfGlyphsForCharacter(char c) {
		return charToGlyphMap.containsKey(c) ? 1 : 0;
	}

	/**
	 * Returns null for an unmapped character rather than substituting defaultGlyph.
	 */
	public short[] getGlyphsForCharacter(char c) {
		return charToGlyphMap.containsKey(c) ? new short[] { charToGlyphMap.get(c) } : null;
	}
	
	/**
	 * Walks backwards so deleting a character does not shift positions still to be visited.
	 */
	public String removeInvalidCharacters( String str ) {
		StringBuilder sb = new StringBuilder(str);
		for ( int i = sb.length()-1; i >= 0; i-- ) {
			char c = sb.charAt(i);
	        if (!charToGlyphMap.containsKey(c))
	        	sb.deleteCharAt(i);
		}
		return sb.toString();
	}

	public int getAdvanceForString(CharSequence chars) {
		return getAdvanceForString(chars, 0, chars.length(), 0);
	}

	/**
	 * A TrackingSpan boundary inside the range means tracking changes partway through, so the
	 * range is laid out by formatString with unlimited width and the first line's width is
	 * returned. Otherwise the tracking of every span covering the range is added to the base
	 * tracking, and the glyphs are summed.
	 */
	public int getAdvanceForString(CharSequence chars, int start, int count, float tracking) {
		if ( chars instanceof SpannableString ) {
			SpannableString sps = (SpannableString) chars;
			if ( sps.nextSpanTransition(start, start+count, TrackingSpan.class) < start+count ) {
				// We need to format the whole string
				TextLayoutInfo layoutInfo = formatString(chars.subSequence(start, start+count), Integer.MAX_VALUE, Dictionary.dictionaryWithObjectsAndKeys(tracking, TRACKING_KEY));
				return layoutInfo.lines().size() > 0 ? layoutInfo.lines().get(0).width : 0;
			} else {
				for ( TrackingSpan span : sps.getSpans(start, start+count, TrackingSpan.class) ) {
					tracking += span.tracking;
				}
			}
		}
		// The array is sized from the same count the glyph lookup returns, so it is filled
		// exactly.
		short[] glyphs = new short[getNumberOfGlyphsForString(chars, start, count)];
		return getAdvanceForGlyphs(glyphs, 0, getGlyphsForString(glyphs, chars, start, count), tracking);
	}

	/**
	 * Each glyph contributes its advance plus, unless it is last, tracking and kerning to its
	 * successor, rounded separately. Advances 10.4 and 7.6 with kerning -0.5 and no tracking give
	 * round(9.9) + round(7.6) = 18; the last glyph never gets tracking.
	 */
	public int getAdvanceForGlyphs(short[] glyphs, int start, int length, float tracking)
	{
		int advance = 0;
		
		int end = start + length;
		float trackingPerGlyph = 0.001f * (pointSize * tracking);
		for (int i = start; i < end; i++)
		{
			float kerningVal = 0;
			// The gap belongs to the left glyph of each pair, which keeps the sum equal to the pen
			// positions GlyphStream records.
			if (i + 1 < end) {
				kerningVal += trackingPerGlyph;
				kerningVal += getKerning(glyphs[i], glyphs[i + 1]);
			}

			// Each glyph's advance is rounded to a whole number
			advance += Math.round(glyphStorage[glyphs[i]].advance + kerningVal);
		}
		
		return advance;
	}

	/**
	 * Uses the same one-glyph-per-character lookup as getAdvanceForString, so unmapped characters
	 * are measured as defaultGlyph.
	 */
	public Rect getBoundingBoxForString(CharSequence chars, float tracking, Rect boundingBox) {
		short[] glyphs = new short[getNumberOfGlyphsForString(chars, 0, chars.length())];
		getGlyphsForString(glyphs, chars, 0, chars.length());
		return getBoundingBoxForGlyphs(glyphs, tracking, boundingBox);
	}
	
	/**
	 * Returns the union of all the bounding boxes, given the tracking, that would be imposed by the specified glyphs.
	 *
	 * @return The boundingBox passed in, or a new Rect if boundingBox was null.
	 */
	public Rect getBoundingBoxForGlyphs(short[] glyphs, float tracking, Rect stringRect)
	{
		// A null rectangle is replaced with a new one so the method can always return the result.
		if (stringRect == null) {
			stringRect = new Rect();
		}

		// Unlikely, but possible, edge case
		if (glyphs.length == 0) {
			stringRect.set(0, 0, 0, 0);
		} else {
            // Set up the x,y,right,bottom to be the first glyph's box
            int x = glyphStorage[glyphs[0]].boundingBoxX;
            int y = glyphStorage[glyphs[0]].boundingBoxY;
            int right = x + glyphStorage[glyphs[0]].boundingBoxW;
            int bottom = y + glyphStorage[glyphs[0]].boundingBoxH;
            
            // The first glyph sits at pen 0, and its box seeds the union; each later glyph's box
            // is offset by the pen.
            int penX = 0;
            float trackingPerGlyph = pointSize * tracking * 0.001f;
            
            int numGlyphs = glyphs.length;
            for (int i = 1; i < numGlyphs; i++) {
                float trackingGap = trackingPerGlyph;
                trackingGap += getKerning(glyphs[i-1], glyphs[i]);
                
                // The pen moves by the previous glyph's rounded advance including tracking and
                // kerning, matching getAdvanceForGlyphs. The set call receives x, y, width and
                // height, computed as right - x and bottom - y.
                GlyphInfo info = glyphStorage[glyphs[i]];
                
                // Advance
                penX += Math.round(glyphStorage[glyphs[i-1]].advance + trackingGap);
                
                // Report on the character's bounding box (offset by the current penX)
                int cy = info.boundingBoxY;
                int charBottom = cy + info.boundingBoxH;
                y = Math.min(y, cy);
                bottom = Math.max(bottom, charBottom);

                int cx = penX + info.boundingBoxX;
                int charRight = cx + info.boundingBoxW;
                x = Math.min(x, cx);
                right = Math.max(right, charRight);
            }
            stringRect = stringRect.set(x, y, right - x, bottom - y);
        }
        
        return stringRect;
	}
    
    /**
     * Same as getBoundingBoxForGlyphs(), but computes the bounding box using the actual glyphs
     * rather than including the advance padding.
     * 
     * @param glyphs The list of glyphs to calculate the bounding box for.
     * @param tracking The number of thousandths of ems to add to each glyph.
	 * @param stringRect A rectangle to assign the bounds to. If provided, it will be returned. If not provided, a new Rect will be created.
	 * @return The boundingBox passed in. If no Rect was provided, a new Rect; or if the list is empty, a Rect with 0,0,0,0.
     */
	public Rect getActualBoundingBoxForGlyphs(short[] glyphs, float tracking, Rect stringRect)
    {
        if (stringRect == null) {
            stringRect = new Rect();
        }

        // Unlikely, but possible, edge case
        if (glyphs.length == 0) {
            stringRect = stringRect.set(0, 0, 0, 0);
        } else {
            // Set up the x,y,right,bottom to be the first glyph's box
            int x = glyphStorage[glyphs[0]].xoffset;
            int y = glyphStorage[glyphs[0]].yoffset;
            int right = x + glyphStorage[glyphs[0]].width;
            int bottom = y + glyphStorage[glyphs[0]].height;
            
            int penX = 0;
            float trackingPerGlyph = pointSize * tracking * 0.001f;
        
            int numGlyphs = glyphs.length;
            for (int i = 1; i < numGlyphs; i++) {
                float trackingGap = trackingPerGlyph;
                trackingGap += getKerning(glyphs[i-1], glyphs[i]);
                
                // Offsets and extents are signed shorts, so x and y of the union can be negative.
                GlyphInfo info = glyphStorage[glyphs[i]];
                
                // Advance
                penX += Math.round(glyphStorage[glyphs[i-1]].advance + trackingGap);
                
                // Report on the character's bounding box (offset by the current penX)
                int cy = info.yoffset;
                int charBottom = cy + info.height;
                y = Math.min(y, cy);
                bottom = Math.max(bottom, charBottom);

                int cx = penX + info.xoffset;
                int charRight = cx + info.width;
                x = Math.min(x, cx);
                right = Math.max(right, charRight);
            }
            stringRect = stringRect.set(x, y, right - x, bottom - y);
        }
        
        return stringRect;
    }

	/**
	 * Missing left or right entries both yield 0, so unkerned pairs need no entry.
	 */
	public float getKerning(short left, short right)
	{
		final Map<Short, Float> leftMap= glyphToKerningTable.get(left);
		Float kerningAmount = null;
		if (leftMap != null)
			kerningAmount = leftMap.get(right);
		if (kerningAmount != null) {
		    return kerningAmount;
		} else {
		    return 0f;
		}
	} 

	/**
	 * Creates the inner map on first use and replaces any existing value for the pair.
	 */
	public void setKerning(float kerningVal, short glyph1, short glyph2) {
		Map<Short, Float> leftMap = glyphToKerningTable.get(glyph1);
		if (leftMap == null) {
			leftMap = new HashMap<Short, Float>();
			glyphToKerningTable.put(glyph1, leftMap);
		}
		leftMap.put(glyph2, kerningVal);
	}

	@Override
	public String toString() {
		return super.toString() + " {" + getFace() + " " + getSize() + "}";
	}

	/**
	 * Replaces both registries before reloading, so a repeat call discards every cached Font; it
	 * must run before any static getFont.
	 */
	public static void initStatics() {
		fontFamilies = new HashMap<String, List<Float>>();
		fonts = new HashMap<String, Map<String, Object>>();
		loadFromLayout();
	}
	
	/**
	 * Without a "fonts" dictionary, the method logs and returns, leaving the registries empty.
	 */
	private static void loadFromLayout() {
		Dictionary fontDict = Layout.getDefaultResources().getDictionary("fonts", false);
		if ( fontDict == null ) {
			Log.tagD("Font", "No font resource information available. No text will be displayed. Did you include font information in the layout for this screen size? Is layout.plist included?");
			return;
		}
		Dictionary fileMap = fontDict.getDictionary("filemap");
		Dictionary metadataMap = fontDict.getDictionary("metadatamap");
		
		// Each file takes its face and size from metadata when present; any missing part is parsed
		// from a name ending in ".bfnt".
		for ( String filename : fileMap.keySet() ) {
			Dictionary metadata = metadataMap.getDictionary(filename, true);
			String face = metadata.getString("face");
			// hasSize records whether the size key exists, since the float value alone cannot
			// tell.
			boolean hasSize = metadata.containsKey("size");
			float size = metadata.getFloat("size");
			if ( face == null || !hasSize ) {
				if ( filename.endsWith(".bfnt") ) {
					int lastIndex = filename.lastIndexOf('_');
					if ( lastIndex >= 0 ) {
						// For "font_Serif_24.bfnt", lastIndex is 10 and length is 18 - 5 - 10 = 3,
						// which counts the underscore plus the two digits.
						int length = filename.length()-5-lastIndex; // remove underscore, "bfnt" extension and period
						if ( length > 0 ) {
							if ( face == null ) {
								// The "font_" prefix is stripped only when another underscore
								// follows it, so "font_Serif_24.bfnt" gives "Serif" while
								// "font_24.bfnt" keeps "font".
								int startIndex = (lastIndex > 5 && "font_".equalsIgnoreCase(filename.substring(0,5))) ? 5 : 0;
								face = filename.substring(startIndex, lastIndex);
							}
							if ( !hasSize ) {
								// Runs from after the underscore to just before the period, giving
								// "24" in the example; length 1 gives an empty string.
								String sizeStr = filename.substring(lastIndex + 1, lastIndex + length);
								// A size that fails to parse leaves hasSize false, so the file is
								// not registered.
								try {
									size = Float.parseFloat(sizeStr);
									hasSize = true;
								} catch ( Exception e ) {}
							}
						}
					}
				}
			}
			if ( face != null && hasSize ) {
				addFont(filename, face, size);
			}
		}
		
		// Sorting lets getFont(face) take the largest size and the width-fitting getFont scan
		// downward.
		for ( List<Float> sizes : fontFamilies.values() ) {
			Collections.sort(sizes);
		}
	}
	
	/**
	 * The same size added twice appears twice in the family list but keeps one fonts entry.
	 */
	private static void addFont( String filename, String face, float size ) {
		List<Float> sizes = fontFamilies.get(face);
		if ( sizes == null ) {
			sizes = new ArrayList<Float>(4);
			fontFamilies.put(face, sizes);
		}
		sizes.add(size);

		Map<String,Object> fontEntry = new HashMap<String,Object>();
		fontEntry.put("file", filename);
		fonts.put(String.format("%s_%.0f", face, size), fontEntry);
	}

	/**
	 * Formats the key like addFont, so a request for 23.6 finds "face_24"; an unregistered key
	 * returns null.
	 */
	public static Font getFont(String face, float forSize) {
		Font font = null;
		Map<String, Object> fontData = fonts.get(String.format("%s_%.0f", face, forSize));
		if ( fontData == null ) return font;
		// Locking the entry map means concurrent first requests for one font construct it once. An
		// IOException is logged and yields null, but a RuntimeException from the constructor
		// propagates.
		synchronized ( fontData ) {
			font = (Font) fontData.get("loadedFont");
			if ( font == null ) {
				try {
					font = new Font(face, forSize, fontData.get("file").toString());
					fontData.put("loadedFont", font);
				} catch (IOException e) {
					Log.tagE("Font", "Error loading font (%s): ", e, fontData.get("file"));
				}
			}
		}
		return font;
	}

	/**
	 * When not exact, picks the registered size with the smallest squared distance. With sizes 12
	 * and 18 and a request of 15, both distances are 9; the strict comparison keeps the first, so
	 * 12 wins.
	 */
	public static Font getFont( String face, float size, boolean exact ) {
		Font ret = null;
		if ( exact ) {
			ret = getFont(face, size);
		} else {
			List<Float> sizes = fontFamilies.get(face);
			if ( sizes != null && sizes.size() > 0 ) {
				float closestSize = sizes.get(0);
				float minSquareDistance = Float.MAX_VALUE;
				for ( float candidateSize : sizes ) {
					float squareDistance = (candidateSize - size) * (candidateSize - size);
					if ( squareDistance < minSquareDistance ) {
						minSquareDistance = squareDistance;
						closestSize = candidateSize;
					}
				}
				ret = getFont(face, closestSize);
			}
		}
		return ret;
	}
	
	/**
	 * Takes the last and so largest size, which requires the face to be registered with at least
	 * one size.
	 */
	public static Font getFont( String face ) {
		List<Float> sizes = fontFamilies.get(face);
		float justPick = sizes.get(sizes.size()-1);
		return getFont(face, justPick);
	}
	
	/**
	 * Finds the largest font point size of the given font face that will fit string in lineWidth
	 * 
	 * @param face font face
	 * @param string string to use to determine size
	 * @param lineWidth maximum width
	 * @return largest font with string that fits in lineWidth, or the smallest font if no font fits
	 */
	public static Font getFont(String face, CharSequence string, int lineWidth) {
		List<Float> sizes = fontFamilies.get(face);
		// Stops above index 0, so the smallest size is returned without being tested. Each tested
		// size is loaded and cached, and the width is measured without tracking.
		for ( int i = sizes.size()-1; i > 0; i-- ) {
			Font candidateFont = getFont(face, sizes.get(i));
			if ( candidateFont.getAdvanceForString(string) <= lineWidth ) return candidateFont;
		}
		return getFont(face, sizes.get(0));
	}

	/**
	 * Returns a read-only view of the live list, or null for an unknown face.
	 */
	public static List<Float> sizesOfFont( String face ) {
		List<Float> sizes = fontFamilies.get(face);
		if ( sizes == null ) return null;
		return Collections.unmodifiableList(sizes);
	}
	
	public static final String TRACKING_KEY = "Tracking";
	/**
	 * Returns a result with no lines for null or empty text or zero width. The first line's pen
	 * starts at INDENT_POS_KEY plus any IndentSpan. Lines wrapped for width start at the hanging
	 * indent, but lines after a hard newline start at 0 because reset clears the pen.
	 */
	public TextLayoutInfo formatString( CharSequence text, int width, Dictionary params ) {
		TextLayoutInfo result = new TextLayoutInfo();
		if ( null == text || 0 == text.length() || width == 0 ) return result;

		int nc = text.length();
		
		if ( params == null )
			params = Dictionary.EMPTY_DICTIONARY;
		
		float tracking = params.getFloat(TRACKING_KEY);
		
		// When layout reaches character hangIdx, the pen position there becomes the hanging
		// indent; the default nc+1 is never reached.
		int hangIdx = params.getInt(HANGING_INDENT_IDX_KEY, nc + 1); // Defaults to an impossible (> nc) number.
		int hangingIndent = params.getInt(HANGING_INDENT_POS_KEY, 0);
		
		int advance = params.getInt(INDENT_POS_KEY)
				+ IndentSpan.getIndent(text);

		// A span with no position overrides the params by capturing the pen at the span's start; a
		// span with a position uses that value directly.
		HangingIndentSpan hangingIndentSpan = HangingIndentSpan.getHangingIndent(text);
		if ( hangingIndentSpan != null ) {
			if ( hangingIndentSpan.pos < 0 ) {
				hangIdx = ((SpannableString) text).getSpanStart(hangingIndentSpan);
				hangingIndent = 0;
			} else {
				hangingIndent = hangingIndentSpan.pos;
				hangIdx = nc+1; // Another impossible (> nc) number.
			}
		}
		
		// breakIdx trails behind layout as the last safe break; it only moves forward to the end
		// of a matched unit that fit, or to a forced break.
		int lineStartIdx = 0, // lineStartIdx: idx of the first char of the current line
			startIdx = 0, // startIdx: idx of the char being laid out
			breakIdx = 0; // breakIdx: idx where the current line may be broken

		GlyphStream stream = new GlyphStream();
		stream.tracking = tracking;
		stream.advance = advance;
		
		// Index of the next TrackingSpan boundary, where tracking must be recomputed; for plain
		// text, nc+1 is never reached.
		int lastTrackingIdx = (text instanceof SpannableString ? ((SpannableString)text).nextSpanTransition(-1, nc+1, TrackingSpan.class) : nc+1);
		
		Matcher matcher = nonbreakingCharacterRanges.matcher(text);
		while ( startIdx < nc ) {
			// Let's skip to the next group of "no break" characters
			int matchEndIdx = nc;
			// If there is no further match or the match touched the end of input, the current unit
			// runs to the end of the text.
			boolean foundMatch = matcher.find();
			if ( !matcher.hitEnd() && foundMatch ) matchEndIdx = matcher.end();
			
			// Layout resumes from the last committed break, which after a fitting unit is that
			// unit's end.
			startIdx = breakIdx;
			while ( startIdx < matchEndIdx ) {
				char c = text.charAt(startIdx);
				// A newline ends the line right after itself and is given no layout entry.
				if ('\n' == c) {
					result.lineFinished(startIdx+1);
					startIdx += 1; // Skip aside the newline. We have it.
					stream.reset();
					lineStartIdx = startIdx;
					continue;
				}
			
				// On crossing a boundary, tracking becomes the base plus every span covering this
				// character, and the next boundary is looked up.
				if ( startIdx == lastTrackingIdx ) {
					stream.tracking = tracking;
					for ( TrackingSpan span : ((SpannableString)text).getSpans(startIdx, startIdx+1, TrackingSpan.class) )
						stream.tracking += span.tracking;
					// Enter a next span
					lastTrackingIdx = ((SpannableString)text).nextSpanTransition(lastTrackingIdx, nc+1, TrackingSpan.class);
				}
				
				if ( startIdx == hangIdx )
					hangingIndent = stream.advance;
				
				stream.appendCharacter(c, result);

				// On overflow with no break on this line, the line breaks before the current
				// character, or after it when it is the line's first character, so each line holds
				// at least one character and the loop advances.
				if ( stream.advance > width ) {
					if ( breakIdx <= lineStartIdx ) {
						if ( startIdx > lineStartIdx )
							breakIdx = startIdx;
						else breakIdx = lineStartIdx + 1;
					}
					
					// Spaces after the break and one following newline are skipped, so the next
					// line does not start with them.
					for ( ; breakIdx < nc && ' ' == text.charAt(breakIdx); breakIdx++){}
					
					if ( breakIdx < nc && '\n' == text.charAt(breakIdx) )
						breakIdx += 1; // toss in the newline
					
					// Characters laid out past breakIdx are trimmed by lineFinished and laid out
					// again, since startIdx moves back to breakIdx.
					result.lineFinished(breakIdx);
					
					stream.reset();
					stream.advance = hangingIndent;
					
					// Skip to after the break whitespace
					lineStartIdx = breakIdx;
					startIdx = breakIdx;
				} else {
					startIdx++;
				}
			}
			// Once a whole unit fits, its end becomes the next break candidate.
			if ( breakIdx < matchEndIdx )
				breakIdx = matchEndIdx;
		}
		// nc+1 exceeds every index, so all remaining buffered characters are kept; text ending in
		// a newline yields a final empty line.
		result.lineFinished(nc+1);
		return result;
	}
	
	/**
	 * Expects 'B', 'M', 'F' and version byte 5, then blocks of an unsigned code byte, a
	 * little-endian int byte count and a payload. End of stream ends the loop as success, and
	 * other IOExceptions return false. Each reader consumes its own fixed layout rather than count
	 * bytes, so the stream stays aligned only when the two agree.
	 */
	private boolean readBinaryFile(InputStream file) {
		LittleEndianDataInputStream dis = new LittleEndianDataInputStream(file);
		try {
			if ( dis.readByte() != 'B' ) {
				Log.tagW("Font", "Header read error");
				return false;
			}
			if ( dis.readByte() != 'M' ) {
				Log.tagW("Font", "Header read error");
				return false;
			}
			if ( dis.readByte() != 'F' ) {
				Log.tagW("Font", "Header read error");
				return false;
			}
			
			byte version = dis.readByte();
			if ( version != 5 ) {
				Log.tagW("Font", "Unsupported file version: %d", (int)version);
				return false;
			}
			
			while(true) {
				int code = dis.readUnsignedByte();
				int count = dis.readInt();
				switch ( code ) {
				case INFO_CODE:
					if ( !(readInfo(dis, count)) )
						return false;
					break;
				case COMMON_CODE:
					if ( !(readCommon(dis, count)) )
						return false;
					break;
				case PAGES_CODE:
					if ( !(readPages(dis, count)) )
						return false;
					break;
				case GLYPHS_CODE:
					if ( !(readGlyphs(dis, count)) )
						return false;
					break;
				case UNPACKED_FONT_CODE:
					// This RuntimeException passes through the constructor and out of getFont,
					// which catches only IOException.
					throw new RuntimeException(String.format("Font file for \"%s\" size %.0f has not been optimized! Fonts must be optimized for release.", face, pointSize));
				case KERNINGS_CODE:
					if ( !(readKernings(dis, count)) )
						return false;
					break;
				case MAPPINGS_CODE:
					if ( !(readMappings(dis, count)) )
						return false;
					break;
				default:
					Log.tagW("Font", "Unknown code in bfnt. (%d) Ignoring and skipping %d bytes.", code, count);
					// Unknown blocks are skipped by their declared byte count so later blocks
					// still line up.
					dis.skip(count);
				}
			}
		} catch (EOFException e) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Reads an int length prefix, then that many UTF-8 bytes; lengths over 1,000,000 return null
	 * before any allocation.
	 */
	private static String readString(LittleEndianDataInputStream dis) throws IOException {
		int strLen = dis.readInt();
		if ( strLen > 1000000 ) {
			Log.tagW("Font", "String length (%d) is ridiculous", strLen);
			return null;
		}
		byte[] strBytes = new byte[strLen];
		dis.readFully(strBytes);
		return new String(strBytes, "UTF-8");
	}
	
	/**
	 * Eight bytes is the minimum: a float size and the string's length prefix.
	 */
	private boolean readInfo(LittleEndianDataInputStream stream, int size) throws IOException {
		if ( size < 8 ) return false;

		pointSize = stream.readFloat();
		face = readString(stream);
		if ( face == null ) return false;
		
		return true;
	}

	/**
	 * Five floats of four bytes each.
	 */
	private boolean readCommon(LittleEndianDataInputStream stream, int size) throws IOException {
		if ( size < 5*4 ) return false;

		lineHeight = stream.readFloat();
		ascent = stream.readFloat();
		descent = stream.readFloat();
		capHeight = stream.readFloat();
		xHeight = stream.readFloat();
		
		return true;
	}
	
	/**
	 * Reads the page count and one image name; only the first name is read, whatever the count.
	 */
	private boolean readPages(LittleEndianDataInputStream stream, int size) throws IOException {
		if ( size < 1 + 4 ) return false;
		int pageCount = stream.readUnsignedByte();
		if ( pageCount == 0 ) {
			Log.tagW("Font", "No pages recorded; Illegal file");
			return false;
		}
		
		imageName = readString(stream);
		if ( imageName == null ) return false;
		
		return true;
	}
	
	private boolean readGlyphs(LittleEndianDataInputStream dis, int size) throws IOException {
		// Each record is 25 bytes: four unsigned shorts, two shorts, a float, four shorts and a
		// byte, so a 2500-byte block holds 100 glyphs and leftover bytes are not read.
		int glyphCount = size / (2*4 + 2*2 + 4 + 2*4 + 1);
		this.glyphCount = glyphCount;
		glyphStorage = new GlyphInfo[glyphCount];
		for (int i = 0; i < glyphCount; i++)
		{
			// Unsigned values above 32767 turn negative when cast to short for GlyphInfo.
			int x = dis.readUnsignedShort();
			int y = dis.readUnsignedShort();
			int width = dis.readUnsignedShort();
			int height = dis.readUnsignedShort();
			short xoffset = dis.readShort();
			short yoffset = dis.readShort();
			float xadvance = dis.readFloat();
			short boundingBoxX = dis.readShort();
			short boundingBoxY = dis.readShort();
			short boundingBoxW = dis.readShort();
			short boundingBoxH = dis.readShort();
			byte page = dis.readByte();
			
			glyphStorage[i] = new GlyphInfo((short)x, (short)y, (short)width, (short)height, xoffset, yoffset, xadvance, boundingBoxX, boundingBoxY, boundingBoxW, boundingBoxH, page);
		}
		
		return true;
	}

	/**
	 * Records are 8 bytes: left glyph, right glyph, float amount. The table is replaced only when
	 * at least one record exists, and a repeated pair keeps the later amount.
	 */
	private boolean readKernings(LittleEndianDataInputStream stream, int size) throws IOException {
		int kernCount = size / (2*2 + 4);
		float leftKern;
		short left, right;
		if (kernCount > 0) {
			glyphToKerningTable = new HashMap<Short, Map<Short,Float>>();
			for (int i = 0; i < kernCount; i++) {
				left = stream.readShort();
				right = stream.readShort();
				leftKern = stream.readFloat();
				final Map<Short, Float> subMap;
				if (!glyphToKerningTable.containsKey(left)) {
					subMap = new HashMap<Short, Float>();
					glyphToKerningTable.put(left, subMap);
				} else {
					subMap = glyphToKerningTable.get(left);
				}
				subMap.put(right, leftKern);
			}
		}
		return true;
	}
	
	private boolean readMappings(LittleEndianDataInputStream dis, int byteCount) throws IOException {
		byte mappingType;
		int glyphCount;
		char character;
		short glyphIndex;
		int readCount = 0;
		
		// readCount tracks bytes consumed by groups of a type byte, a count short and records,
		// stopping once byteCount is reached.
		while (readCount < byteCount) {
			mappingType = dis.readByte();
			glyphCount = dis.readShort();
			
			int recordSize;
			switch (mappingType) {
				// Each 4-byte record maps a character to a glyph index; a repeated character keeps
				// the later glyph.
				case MAPPING_TYPE_ONE_TO_ONE:
					recordSize = 2+2;
					for (int i = 0; i < glyphCount; i++) {
						character = dis.readChar();
						glyphIndex = dis.readShort();
						charToGlyphMap.put(character, glyphIndex);
					}
					break;
				// Only the first record sets defaultGlyph; the rest are skipped by size.
				case MAPPING_TYPE_ANY_TO_ONE:
					recordSize = 2;
					defaultGlyph = dis.readShort();
					if (glyphCount > 1) {
						Log.tagD("Font", "Too many any-to-one mappings. Skipping.");
						dis.skip((glyphCount - 1) * recordSize);
					}
					break;
				default:
					recordSize = byteCount / glyphCount; // Skip this mapping.
					Log.tagD("Font", "Unknown mapping type: %d", mappingType);
			}
			// A one-to-one group with 3 records accounts for 1 + 2 + 3 * 4 = 15 bytes.
			readCount += (1 + 2 + glyphCount * recordSize);
		}
		
		return true;
	}

	/**
	 * getIndent returns the indent of the first span found over the whole text, or 0 when none or
	 * for non-spannable text.
	 */
	public static class IndentSpan {
		private final int indent;
		public IndentSpan( int indent ) { this.indent = indent; }
		
		public static int getIndent(CharSequence sequence) {
			if ( sequence instanceof SpannableString ) {
				SpannableString sps = (SpannableString) sequence;
				IndentSpan[] spans = sps.getSpans(0, sequence.length(), IndentSpan.class);
				if ( 0 < spans.length ) {
					return spans[0].indent;
				}
			}
			return 0;
		}
	}

	/**
	 * Read by formatString through getHangingIndent, which uses the first span found over the
	 * whole text.
	 */
	public static class HangingIndentSpan {
		private final int pos;
	
		/**
		 * -1 marks a span whose start index sets the hanging indent; the int form clamps negative
		 * values to 0.
		 */
		public HangingIndentSpan() { pos = -1; }
		public HangingIndentSpan( int indent ) { this.pos = Math.max(0, indent); }
		
		public static HangingIndentSpan getHangingIndent(CharSequence sequence) {
			if ( sequence instanceof SpannableString ) {
				SpannableString sps = (SpannableString) sequence;
				HangingIndentSpan spans[] = sps.getSpans(0, sequence.length(), HangingIndentSpan.class);
				if ( spans.length > 0 ) {
					return spans[0];
				}
			}
			return null;
		}
	}

	/**
	 * Extra tracking for the characters it covers, added to the base tracking; overlapping spans
	 * sum.
	 */
	public static class TrackingSpan {
		private final float tracking;
		public TrackingSpan( float tracking ) { this.tracking = tracking; }
	}

	/**
	 * Per-glyph record in readGlyphs order. advance drives all pen movement, the boundingBox
	 * fields feed getBoundingBoxForGlyphs, and xoffset, yoffset, width and height feed
	 * getActualBoundingBoxForGlyphs; x, y and page are not read by this class.
	 */
	public static class GlyphInfo {
		public final short x;
		public final short y;
		public final short width;
		public final short height;
		public final short xoffset;
		public final short yoffset;
		public final float advance;
		public final short boundingBoxX;
		public final short boundingBoxY;
		public final short boundingBoxW;
		public final short boundingBoxH;
		public final byte page;
		
		public GlyphInfo ( short x, short y, short width, short height, short xoffset, short yoffset, float advance, short boundingBoxX, short boundingBoxY, short boundingBoxW, short boundingBoxH, byte page ) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			this.xoffset = xoffset;
			this.yoffset = yoffset;
			this.advance = advance;
			this.boundingBoxX = boundingBoxX;
			this.boundingBoxY = boundingBoxY;
			this.boundingBoxW = boundingBoxW;
			this.boundingBoxH = boundingBoxH;
			this.page = page;
		}
	}
	
}
