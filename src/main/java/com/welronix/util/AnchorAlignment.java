/*
 * Encodes a two-axis anchor as a 4-bit value, with the low two bits for horizontal and the next
 * two for vertical, where an all-ones field means that axis is unspecified. Each constant's value
 * equals its ordinal, and getAlignment(int) maps any value back to its constant through a lookup
 * array. Component extraction and merging work by masking these fields. The align methods read the
 * same fields to place an object inside a container or to shift an anchor point to a top-left
 * origin.
 */
package com.welronix.util;

public enum AnchorAlignment
{
    TOP_LEFT(0),
    TOP_RIGHT(1),
    TOP_CENTER(2),
    /**
     * TOP is 3 because its horizontal field is all ones (unspecified); likewise VCENTER is 8|3,
     * LEFT is 12|0, and NONE sets both fields.
     */
    TOP(3),
    BOTTOM_LEFT(4),
    BOTTOM_RIGHT(5),
    BOTTOM_CENTER(6),
    BOTTOM(7),
    MIDDLE_LEFT(8),
    MIDDLE_RIGHT(9),
    MIDDLE_CENTER(10),
    VCENTER(11),
    LEFT(12),
    RIGHT(13),
    HCENTER(14),
    NONE(15);
    
    private static final int ANCHOR_LEFT = 0;
    private static final int ANCHOR_RIGHT = 1;
    private static final int ANCHOR_HCENTER = 2;
    /**
     * A horizontal field equal to this mask means no horizontal anchor, so align and alignX leave
     * x unchanged.
     */
    private static final int ANCHOR_HORIZONTAL_MASK = 3;
    private static final int ANCHOR_TOP = 0;
    private static final int ANCHOR_BOTTOM = 4;
    private static final int ANCHOR_VCENTER = 8;
    /**
     * A vertical field equal to this mask means no vertical anchor, so align and alignY leave y
     * unchanged.
     */
    private static final int ANCHOR_VERTICAL_MASK = 12;

    private final int anchor;

    private AnchorAlignment(int anchor)
    {
        this.anchor = anchor;
    }
    
    public AnchorAlignment getHorizontalComponent()
    {
        // Forcing the vertical field to all ones drops it, e.g. BOTTOM_RIGHT (5) | 12 = 13, which
        // is RIGHT.
        return getAlignment(anchor | ANCHOR_VERTICAL_MASK);
    }
    
    public AnchorAlignment getVerticalComponent()
    {
        // E.g. BOTTOM_RIGHT (5) | 3 = 7, which is BOTTOM.
        return getAlignment(anchor | ANCHOR_HORIZONTAL_MASK);
    }
    
    public int getAnchorValue()
    {
        return anchor;
    }
    
    public AnchorAlignment mergeWithAlignment(AnchorAlignment other)
    {
        AnchorAlignment result = this;
        if (other != null) {
            int newAnchor = anchor;
            int otherAnchor = other.anchor;
            // Only axes that the other alignment specifies override this one; e.g. TOP_LEFT merged
            // with HCENTER (14) keeps vertical 0 and takes horizontal 2, giving TOP_CENTER.
            if ((otherAnchor & ANCHOR_VERTICAL_MASK) != ANCHOR_VERTICAL_MASK) {
                newAnchor = (newAnchor & ANCHOR_HORIZONTAL_MASK) | (otherAnchor & ANCHOR_VERTICAL_MASK);
            }
            if ((otherAnchor & ANCHOR_HORIZONTAL_MASK) != ANCHOR_HORIZONTAL_MASK) {
                newAnchor = (newAnchor & ANCHOR_VERTICAL_MASK) | (otherAnchor & ANCHOR_HORIZONTAL_MASK);
            }
            result = getAlignment(newAnchor);
        }
        return result;
    }
    
    /**
     * Order must match the anchor values so that indexing by a value returns the constant with
     * that value.
     */
    private static AnchorAlignment[] alignments =
        new AnchorAlignment[] { TOP_LEFT, TOP_RIGHT, TOP_CENTER, TOP, BOTTOM_LEFT, BOTTOM_RIGHT, BOTTOM_CENTER,
                BOTTOM, MIDDLE_LEFT, MIDDLE_RIGHT, MIDDLE_CENTER, VCENTER, LEFT, RIGHT, HCENTER, NONE };
    
    public static AnchorAlignment getAlignment(int anchor)
    {
        // Values outside 0..15 map to NONE.
        return anchor < 0 || anchor > 15 ? NONE : alignments[anchor];
    }
    
    public static AnchorAlignment getAlignment(String string)
    {
        AnchorAlignment alignment;
        try {
            alignment = Enum.valueOf(AnchorAlignment.class, string);
        } catch (IllegalArgumentException e) {
            // Unknown names fall back to NONE instead of propagating the exception.
            alignment = NONE;
        }
        
        return alignment;
    }
    
    public static Point align(AnchorAlignment alignment, Size objectSize, Size containerSize)
    {
        return align(alignment, objectSize.width, objectSize.height, containerSize.width, containerSize.height, new Point());
    }
    
    public static Point align(AnchorAlignment alignment, Size objectSize, Size containerSize, Point result)
    {
        return align(alignment, objectSize.width, objectSize.height, containerSize.width, containerSize.height, result);
    }
    
    public static Point align(AnchorAlignment alignment, float objectWidth, float objectHeight, float containerWidth, float containerHeight, Point result)
    {
        // An unspecified horizontal field matches no case and leaves result.x as passed in; e.g. a
        // 40-wide object centered in 100 gets x = 30, and the offset is negative when the object
        // is wider.
        switch (alignment.anchor & ANCHOR_HORIZONTAL_MASK) {
            case ANCHOR_LEFT:
                result.x = 0;
                break;
            case ANCHOR_RIGHT:
                result.x = containerWidth - objectWidth;
                break;
            case ANCHOR_HCENTER:
                result.x = (containerWidth - objectWidth) / 2;
                break;
        }
        switch (alignment.anchor & ANCHOR_VERTICAL_MASK) {
            case ANCHOR_TOP:
                result.y = 0;
                break;
            case ANCHOR_BOTTOM:
                result.y = containerHeight - objectHeight;
                break;
            case ANCHOR_VCENTER:
                result.y = (containerHeight - objectHeight) / 2;
                break;
        }
        return result;
    }
    
    public static float alignX(AnchorAlignment alignment, float x, float width)
    {
        // Converts an anchor x into a left edge: with width 40, a right anchor at 100 gives 60 and
        // a centre anchor gives 80; left or unspecified keeps x.
        switch (alignment.anchor & ANCHOR_HORIZONTAL_MASK) {
            case ANCHOR_RIGHT:
                x -= width;
                break;
            case ANCHOR_HCENTER:
                x -= width/2;
                break;
        }
        return x;
    }

    public static float alignY(AnchorAlignment alignment, float y, float height)
    {
        // Same conversion for a top edge, e.g. a bottom anchor at 50 with height 20 gives 30.
        switch (alignment.anchor & ANCHOR_VERTICAL_MASK) {
        case ANCHOR_BOTTOM:
            y -= height;
            break;
        case ANCHOR_VCENTER:
            y -= height/2;
            break;
        }
        return y;
    }

}
