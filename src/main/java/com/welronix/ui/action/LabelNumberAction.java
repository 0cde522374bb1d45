package com.welronix.ui.action;

import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.view.Label;
import com.welronix.util.Log;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * This class animates the text property of a Label from an initial number to the given number, either
 * directly or in an AnimatedView. The number is rounded up when counting up and rounded down otherwise.
 */
public class LabelNumberAction extends BezierAction {
    private AnimationSequence labelSequence;

    private AnimatedViewInfo labelViewInfo;

    private boolean ceil, reset;
    
    private NumberFormat formatter;
    private Label label;

    protected LabelNumberAction( PLStateLoader load ) {
        super( load );
        // US locale so parsing and formatting agree on the grouping and decimal marks, whatever
        // the device locale.
        formatter = NumberFormat.getInstance( Locale.US );
    }

    /**
     * Creates an action that animates the number in the label to a number
     * 
     * @param seq
     *            the animation sequence to modify
     * @param labelInfo
     *            the label to modify
     * @param duration
     *            the duration of the animation
     * @param from
     *            the first number
     * @param to
     *            the last number
     */
    public LabelNumberAction( AnimationSequence seq, AnimatedViewInfo labelInfo, float duration,
            int from, int to ) {
        super( duration, new float[][] { new float[] { from, to } });
        labelSequence = seq;
        labelViewInfo = labelInfo;
        // Rounds up when counting up and down otherwise, so the shown number never passes the
        // target mid-run.
        ceil = to > from;
        formatter = NumberFormat.getInstance( Locale.US );
    }
    
    /**
     * Creates a LabelNumberAction that does not use an animation sequence
     */
    public LabelNumberAction(Label label, float duration, int from, int to)
    {
        super( duration, new float[][] { new float[] { from, to } });
        this.label = label;
        ceil = to > from;
        formatter = NumberFormat.getInstance( Locale.US );
    }

    /**
     * Creates an action that animates the number in the label to a number
     * 
     * @param seq
     *            the animation sequence to modify
     * @param labelInfo
     *            the label to modify
     * @param duration
     *            the duration of the animation
     * @param to
     *            the last number
     */
    public LabelNumberAction( AnimationSequence seq, AnimatedViewInfo labelInfo, float duration,
            int to ) {
        this( seq, labelInfo, duration, 0, to);
        // The 0 start is a placeholder; the first update parses the start from the label's current
        // text.
        reset = true;
    }
    
    /**
     * Creates a LabelNumberAction that does not use an animation sequence
     */
    public LabelNumberAction(Label label, float duration, int to)
    {
        this( label, duration, 0, to );
        reset = true;
    }

    public void initWithStateLoader( PLStateLoader load ) {
        Log.tagD( "LabelNumberAction", "Saving/Loading LabelNumberActions is not implemented" );
    }

    public void saveState( PLStateSaver save ) {
        Log.tagD( "LabelNumberAction", "Saving/Loading LabelNumberActions is not implemented" );
    }

    /**
     * Sets a custom number formatter. It must parse and format longs and floats
     */
    public void setNumberFormatter( NumberFormat formatter ) {
        // The formatter's own locale replaces the US default.
        this.formatter = formatter;
    }

    public NumberFormat getNumberFormatter() {
        return formatter;
    }

    @Override
    protected void prepareForFirstUpdate() {
        // A text that fails to parse is ignored, so counting starts from 0.
        try {
            if (reset) {
                // The sequence's text is read at time 0 when there is no direct label.
                String old = label == null ? 
                    labelSequence.getStringProperty(labelViewInfo, AnimationSequence.Property.TEXT, 0f).toString() :
                    label.getText().toString();
                controlPoints[0][0] = formatter.parse(old).floatValue();
            }
        } catch (ParseException e) {
        }
    }

    @Override
    protected void update( float[] newConfig ) {
        // Cast to int after rounding, so values past the int range are clamped before formatting.
        String text = formatter
                .format( (int) (ceil ? Math.ceil( newConfig[0] ) : Math.floor( newConfig[0] )));
        if (label == null)
        {
            labelSequence.setProperty( labelViewInfo, AnimationSequence.Property.TEXT, 0f, text);
        }
        else
        {
            label.setText(text);
        }
    }
}
