/*
 * Static helpers that read and write keyframes and static configuration in an Animation, looking
 * up sequences and views by name. Most setters write to a view property's earliest keyframe, found
 * by asking the sequence for the next keyframe after time -1, or to time 0 when the property has
 * none. Float setters fill a single static KeyFrame and pass it to addKeyFrame, so its contents
 * are overwritten on every call. The readers take float properties at time 0 and combine them into
 * positions and bounding boxes.
 */
package com.welronix.pbachallenge.util;

import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationSequence.KeyFrame;
import com.welronix.ui.animation.AnimationSequence.Property;
import com.welronix.util.Dictionary;
import com.welronix.util.RGBAColor;
import com.welronix.util.Rect;
import com.welronix.util.Size;

public class AnimationUtils
{
    /**
     * Scratch frame shared by the float setters; each call sets its value, and its type and map
     * either by copying an existing frame or by setting them to linear, before handing it to
     * addKeyFrame, so what it holds between calls carries no meaning.
     */
    private static final KeyFrame tempFrame = new KeyFrame(0.0f);

    // Sets a single entry in the static config of the view for the given sequence.
    public static void setStaticProperty(Animation animation, String sequenceName, String viewName,
            String propertyName, String propertyValue)
    {
        AnimatedViewInfo view = animation.getView(viewName);
        AnimationSequence seq = animation.getSequence(sequenceName);
        Dictionary dict = seq.getStaticConfig(view);
        // The stored dictionary is copied, the copy gets the new entry and is stored back with
        // setStaticConfig; when the view has no config yet, a fresh one-entry dictionary is stored
        // instead.
        if (dict == null)
            dict = Dictionary.dictionaryWithObjectsAndKeys(propertyValue, propertyName);
        else
        {
            dict = new Dictionary(dict);
            dict.put(propertyName, propertyValue);
        }
        seq.setStaticConfig(dict, view);
    }

    /**
     * Writes a string value for one property into every sequence of the animation, at that
     * property's earliest keyframe in each sequence, or at time 0 in a sequence that has no
     * keyframe for it.
     */
    public static void setPropertyInAllSequences(Animation animation, String viewName,
            Property property, String value)
    {
        AnimatedViewInfo view = animation.getView(viewName);
        for (AnimationSequence seq : animation.getSequences())
        {
            // Searching after -1 reaches a keyframe at time 0; POSITIVE_INFINITY is treated as no
            // keyframe, and the value then goes at time 0.
            float time = seq.getNextKeyFrame(view, property, -1);
            if (time == Float.POSITIVE_INFINITY)
                time = 0;
            seq.addKeyFrame(view, property, time, value);
        }
    }

    /**
     * Float form of the above: an existing first frame is read into tempFrame, so its
     * interpolation type and map are kept and only its value changes, while a sequence with no
     * frame gets a linear one at 0.
     */
    public static void setPropertyInAllSequences(Animation animation, String viewName,
            Property property, float value)
    {
        AnimatedViewInfo view = animation.getView(viewName);
        for (AnimationSequence seq : animation.getSequences())
        {
            float time = seq.getNextKeyFrame(view, property, -1);
            if (time == Float.POSITIVE_INFINITY)
            {
                time = 0;
                tempFrame.type = KeyFrame.Type.LINEAR;
                tempFrame.map = AnimationSequence.LINEAR_MAP;
            }
            else
                seq.getKeyFrame(view, property, time, tempFrame);
            tempFrame.value = value;

            seq.addKeyFrame(view, property, time, tempFrame);
        }
    }

    /**
     * Name-based overloads look up the sequence and delegate; a name with no sequence passes null
     * and nothing is written.
     */
    public static void setProperty(Animation animation, String sequenceName,
            String viewName, Property property, String value)
    {
        setProperty(animation, animation.getSequence(sequenceName), viewName, property, value);
    }

    public static void setProperty(Animation animation, String sequenceName,
            String viewName, Property property, int value)
    {
        setProperty(animation, animation.getSequence(sequenceName), viewName, property, value);
    }

    public static void setProperty(Animation animation, AnimationSequence seq,
            String viewName, Property property, String value)
    {
        // Makes a null sequence a no-op, which also covers unknown names from the overloads above.
        if (seq == null)
            return;
        AnimatedViewInfo view = animation.getView(viewName);

        float time = seq.getNextKeyFrame(view, property, -1);
        if (time == Float.POSITIVE_INFINITY)
            time = 0;

        seq.addKeyFrame(view, property, time, value);
    }
    
    /**
     * Same steps as the string version, with an int value passed to addKeyFrame.
     */
    public static void setProperty(Animation animation, AnimationSequence seq,
            String viewName, Property property, int value)
    {
        if (seq == null)
            return;
        AnimatedViewInfo view = animation.getView(viewName);

        float time = seq.getNextKeyFrame(view, property, -1);
        if (time == Float.POSITIVE_INFINITY)
            time = 0;

        seq.addKeyFrame(view, property, time, value);
    }

    public static void setProperty(Animation animation, String sequenceName,
            String viewName, Property property, float value)
    {
        setProperty(animation, animation.getSequence(sequenceName), viewName, property, value);
    }

    /**
     * Float version for a single sequence; it follows the same steps as the all-sequences float
     * setter but stops early on a null sequence.
     */
    public static void setProperty(Animation animation, AnimationSequence seq,
            String viewName, Property property, float value)
    {
        if (seq == null)
            return;
        AnimatedViewInfo view = animation.getView(viewName);

        float time = seq.getNextKeyFrame(view, property, -1);
        if (time == Float.POSITIVE_INFINITY)
        {
            time = 0;
            // If there are currently no frames, we want to make curve linear.
            // Otherwise, the new frame will copy the mapping of the last frame.
            tempFrame.type = KeyFrame.Type.LINEAR;
            tempFrame.map = AnimationSequence.LINEAR_MAP;
        }
        else
            seq.getKeyFrame(view, property, time, tempFrame);
        // Only the value is replaced; type and map stay as copied from the existing frame or as
        // set in the branch above.
        tempFrame.value = value;

        seq.addKeyFrame(view, property, time, tempFrame);
    }

    public static void setColor(Animation animation, String sequenceName,
            String viewName, RGBAColor color)
    {
        // The RGBAColor overloads unpack r, g, b and a and reach the four-float version below.
        setColor(animation, animation.getSequence(sequenceName), viewName, color.r, color.g, color.b, color.a);
    }

    public static void setColor(Animation animation, AnimationSequence seq,
            String viewName, RGBAColor color)
    {
        setColor(animation, seq, viewName, color.r, color.g, color.b, color.a);
    }

    public static void setColor(Animation animation, String sequenceName,
            String viewName, float red, float green, float blue, float alpha)
    {
        setColor(animation, animation.getSequence(sequenceName), viewName, red, green, blue, alpha);
    }

    /**
     * Each channel is a separate float property written at its own earliest keyframe, so channels
     * whose first keyframes sit at different times each keep their own time.
     */
    public static void setColor(Animation animation, AnimationSequence seq,
            String viewName, float red, float green, float blue, float alpha)
    {
        setProperty(animation, seq, viewName, Property.COLOR_RED, red);
        setProperty(animation, seq, viewName, Property.COLOR_GREEN, green);
        setProperty(animation, seq, viewName, Property.COLOR_BLUE, blue);
        setProperty(animation, seq, viewName, Property.COLOR_ALPHA, alpha);
    }

    /**
     * Reads the value the named view's property has at time 0 in the named sequence.
     */
    public static float getFloatProperty(Animation animation, String sequenceName,
            String viewName, Property property)
    {
        AnimationSequence seq = animation.getSequence(sequenceName);
        AnimatedViewInfo view = animation.getView(viewName);
        return seq.getFloatProperty(view, property, 0);
    }

    public static void addSubstituteImage(Animation animationView, String oldImage,
            String newImage)
    {
        // Copies the image size recorded for oldImage onto newImage.
        Size size = animationView.getImageSize(oldImage);
        animationView.setImageSize(size, newImage);
    }

    /**
     * Unknown view names are ignored.
     */
    public static void removeView(Animation anim, String viewName)
    {
        AnimatedViewInfo view = anim.getView(viewName);
        if (view != null)
            anim.removeView(view);
    }

    /**
     * Computes the maximum y position the view will reach.
     * Not valid for rotated views.
     */
    public static float getMaxY(Animation animation, String sequenceName, String viewName)
    {
        AnimationSequence sequence = animation.getSequence(sequenceName);
        AnimatedViewInfo view = animation.getView(viewName);
        
        float translateY = sequence.getFloatProperty(view, Property.POSITION_Y, 0);
        float size = sequence.getFloatProperty(view, Property.SIZE_Y, 0);
        float offsetY = sequence.getFloatProperty(view, Property.ANCHOR_Y, 0);
        float scaleY = sequence.getFloatProperty(view, Property.SCALE_Y, 0);
        // Below the anchor lies size*(1-offsetY) of the height, scaled by scaleY, all taken at
        // time 0. Example: y 100, height 40, anchor 0.5, scale 2 gives 100 + 40*0.5*2 = 140.
        return translateY + size * (1-offsetY) * scaleY;
    }

    /**
     * Computes the bounding box of the rectangle you'd get if you took the
     * untransformed rectangle of the anim view of the specified sequence at time 
     * 0 and transformed it according to its position, rotation, and scale.
     * @param dest if not null, the returned rectangle.
     * @return if dest is null -- a new rectangle, otherwise dest, filled in appropriately.
     */
    public static Rect getBoundingBox(Animation animation, String sequenceName, String viewName,
            Rect dest)
    {
        if (dest == null)
            dest = new Rect();
        AnimationSequence sequence = animation.getSequence(sequenceName);
        AnimatedViewInfo view = animation.getView(viewName);
        
        // gather properties
        float tx = sequence.getFloatProperty(view, Property.POSITION_X, 0);
        float ty = sequence.getFloatProperty(view, Property.POSITION_Y, 0);
        float sx = sequence.getFloatProperty(view, Property.SIZE_X, 0);
        float sy = sequence.getFloatProperty(view, Property.SIZE_Y, 0);
        float ox = sequence.getFloatProperty(view, Property.ANCHOR_X, 0);
        float oy = sequence.getFloatProperty(view, Property.ANCHOR_Y, 0);
        float scx = sequence.getFloatProperty(view, Property.SCALE_X, 0);
        float scy = sequence.getFloatProperty(view, Property.SCALE_Y, 0);
        float rotation = sequence.getFloatProperty(view, Property.ROTATION, 0);
        
        // calculate trig
        float st = (float)Math.sin(rotation);
        // The rotation is passed straight to Math.sin and Math.cos, so it is in radians.
        float ct = (float)Math.cos(rotation);
        
        // corners of the untransformed rectangle, as x/y pairs
        float[] points = new float[] {
                0,      0,
                sx, 0,
                0,      sy,
                sx, sy,
        };
        
        // scaled anchor offset
        float mx = sx * ox * scx;
        // Position of the anchor inside the scaled rectangle, in pixels from its top-left corner.
        float my = sy * oy * scy;
        
        // Chosen so that the anchor point, after scaling and rotation, lands exactly on (tx, ty).
        // Example with no rotation: size 10x20, anchor 0.5, scale 1, position 0,0 gives mx 5, my
        // 10, postpx -5, postpy -10, so the corners become (-5,-10), (5,-10), (-5,10), (5,10).
        float postpx = tx - my * st - mx * ct;    
        float postpy = mx * st + ty - my * ct;
        float[] rotated = new float[8];
        // scale, rotate and translate each corner
        for (int i=0; i<8; i+=2)
        {
            float x = points[i];
            float y = points[i+1];
            // Scale each axis first, then rotate with x' = cos*x + sin*y and y' = -sin*x + cos*y,
            // then add the translation above.
            float x_new = scx*ct*x + scy*st*y + postpx;
            float y_new = -scx*st*x + scy*ct*y + postpy;
            rotated[i] = x_new;
            rotated[i+1] = y_new;
        }
        // dest receives all four transformed corners as eight x/y values.
        dest.set(rotated);
        return dest;
    }

    /**
     * Searches all sequences for a string property.  Returns the
     * first string found.
     */
    public static String getStringPropertyInAnySequence(Animation animation, String viewName,
            Property property)
    {
        // Only time 0 is checked in each sequence, and the order of getSequences decides which
        // value wins; null comes back if the view is unknown or no sequence has a string there.
        String result = null;

        AnimatedViewInfo view = animation.getView(viewName);
        if (view != null)
        {
            for (AnimationSequence sequence : animation.getSequences())
            {
                CharSequence value = sequence.getStringProperty(view, property, 0);
                if (value != null)
                {
                    result = value.toString();
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns the static config of the first sequence that has one for the view, or null if the
     * view is unknown or none does.
     */
    public static Dictionary getStaticConfigInAnySequence(Animation animation, String viewName)
    {
        Dictionary staticConfig = null;
        
        AnimatedViewInfo view = animation.getView(viewName);
        if (view != null)
        {
            for (AnimationSequence sequence : animation.getSequences())
            {
                staticConfig = sequence.getStaticConfig(view);
                if (staticConfig != null)
                    break;
            }
        }
        return staticConfig;
    }

    /**
     * Hands the one dictionary to every sequence for the view; an unknown view name changes
     * nothing.
     */
    public static void setStaticConfigInAllSequences(Animation animation, String viewName,
            Dictionary staticConfig)
    {
        AnimatedViewInfo view = animation.getView(viewName);
        if (view != null)
        {
            for (AnimationSequence sequence : animation.getSequences())
                sequence.setStaticConfig(staticConfig, view);
        }
    }
}
