/*
 * Moves a Movable3D along a 3D curve. BezierAction supplies three control-point rows for x, y and
 * z, and each step passes the current point to setPosition. An offset type decides how the rows
 * are read: ABSOLUTE uses them as given, FIRST_POINT_UNKNOWN replaces the first point with the
 * target's position, and RELATIVE adds that position to every point. The prepared flag makes this
 * shift happen once per run; rewind undoes a relative shift and clears the flag, so the next run
 * reads the position again. An optional reorient step rotates the points by the target's own
 * rotation at construction.
 */
package com.welronix.ui.action;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.interfaces.Movable3D;
import com.welronix.ui.interfaces.Transformable3D;
import com.welronix.util.Point3D;

public class Move3DAction extends BezierAction {
    private Movable3D object;
    private boolean resetFirstPoint;
    private boolean isOffset;
    private boolean prepared;
    /**
     * Shared by every instance as scratch space for the 3x3 rotation read in the reorienting
     * constructor.
     */
    private static float[] tmp;

    public Move3DAction( Movable3D target, float duration, float startX,
            float startY, float startZ, float endX, float endY, float endZ ) {
        this( target, duration, new float[][] { new float[] { startX, endX },
            new float[] { startY, endY }, new float[] { startZ, endZ }},
            BezierActionOffsetType.ABSOLUTE);
    }

    public Move3DAction( Movable3D target, float duration, float endX,
            float endY, float endZ ) {
        // The zeros in the first column are overwritten with the target's current position at the
        // first update.
        this( target, duration, new float[][] { new float[] { 0, endX },
            new float[] { 0, endY }, new float[] { 0, endZ }}, BezierActionOffsetType.FIRST_POINT_UNKNOWN);
    }

    public Move3DAction( Movable3D target, float duration, Point3D endPoint ) {
        this( target, duration, new float[][] { new float[] { 0, endPoint.x },
            new float[] { 0, endPoint.y }, new float[] { 0, endPoint.z }},
            BezierActionOffsetType.FIRST_POINT_UNKNOWN);
    }

    public static Move3DAction createRelativeMove( Movable3D target, float duration, Point3D offset ) {
        // Every row starts at 0, so after the current position is added the move begins where the
        // target is.
        return new Move3DAction( target, duration, new float[][] { new float[] { 0, offset.x },
            new float[] { 0, offset.y }, new float[] { 0, offset.z }},
            BezierActionOffsetType.RELATIVE);
    }

    public static Move3DAction createRelativeMove( Movable3D target, float duration, Point3D control,
            Point3D offset ) {
        // The control point is an offset too, and it is shifted along with the other points.
        return new Move3DAction( target, duration, new float[][] { new float[] { 0, control.x, offset.x },
            new float[] { 0, control.y, offset.y }, new float[] { 0, control.z, offset.z }},
            BezierActionOffsetType.RELATIVE);
    }

    public Move3DAction( Movable3D target, float duration, Point3D start,
            Point3D endPoint ) {
        this( target, duration, new float[][] { new float[] { start.x, endPoint.x },
            new float[] { start.y, endPoint.y }, new float[] { start.z, endPoint.z }},
            BezierActionOffsetType.ABSOLUTE);
    }

    public Move3DAction( Movable3D target, float duration, Point3D start,
            Point3D control, Point3D endPoint ) {
        this( target, duration, new float[][] {
            new float[] { start.x, control.x, endPoint.x }, new float[] { start.y, control.y, endPoint.y },
            new float[] { start.z, control.z, endPoint.z }}, BezierActionOffsetType.ABSOLUTE);
    }

    public Move3DAction( Movable3D target, float duration, float[][] controlPoints ) {
        this(target, duration, controlPoints, BezierActionOffsetType.ABSOLUTE);
    }

    protected Move3DAction( PLStateLoader load ) {
        super( load );
    }

    @Override
    public void initWithStateLoader( PLStateLoader load )
        throws StateSaverException {
        super.initWithStateLoader( load );
        object = (Movable3D) load.getSavable( "object" );
        resetFirstPoint = load.getBoolean( "resetFirstPoint" );
        isOffset = load.getBoolean( "isOffset" );
        // Restoring prepared stops a relative move that was already shifted from being shifted a
        // second time.
        prepared = load.getBoolean( "prepared" );
    }

    @Override
    public void saveState( PLStateSaver save ) throws StateSaverException {
        super.saveState( save );
        saveObject(save, "object", object);
        save.putBoolean( "resetFirstPoint", resetFirstPoint );
        save.putBoolean( "isOffset", isOffset );
        save.putBoolean( "prepared", prepared );
    }

    /**
     * With reorient, each point is multiplied by the target's 3x3 rotation, read row by row from
     * tmp, and the given arrays are changed in place. Example: a 90 degree rotation about z, tmp
     * {0,-1,0, 1,0,0, 0,0,1}, turns offset (1,0,0) into (0,1,0).
     */
    public Move3DAction( Transformable3D target, float duration,
            float[][] controlPoints, BezierActionOffsetType offsetType, boolean reorient ) {
        this( target, duration, controlPoints, offsetType );
        if(reorient) {
            if(tmp == null) {
                tmp = new float[9];
            }
            target.getRotation(tmp);
            for(int i=0; i<controlPoints[0].length; i++) {
                float x = tmp[0] * controlPoints[0][i] + tmp[1] * controlPoints[1][i] + tmp[2] * controlPoints[2][i];
                float y = tmp[3] * controlPoints[0][i] + tmp[4] * controlPoints[1][i] + tmp[5] * controlPoints[2][i];
                float z = tmp[6] * controlPoints[0][i] + tmp[7] * controlPoints[1][i] + tmp[8] * controlPoints[2][i];
                controlPoints[0][i] = x;
                controlPoints[1][i] = y;
                controlPoints[2][i] = z;
            }
        }
    }
    
    private Move3DAction( Movable3D target, float duration,
            float[][] controlPoints, BezierActionOffsetType offsetType ) {
        super( duration, controlPoints );
        object = target;
        // Both non-absolute types read the position at the first update; only RELATIVE shifts
        // every point.
        resetFirstPoint = offsetType != BezierActionOffsetType.ABSOLUTE;
        isOffset = offsetType == BezierActionOffsetType.RELATIVE;
    }

    @Override
    protected void prepareForFirstUpdate() {
        // Stops the position from being added twice if this hook is called again in the same run.
        if (!prepared) {
            prepared = true;
            if (resetFirstPoint) {
                float x = object.getX();
                float y = object.getY();
                float z = object.getZ();
                if (isOffset) {
                    // Example: a target at x 5 with relative x points {0, 10} gives {5, 15}, a
                    // move from 5 to 15.
                    for (int i = 0, size = controlPoints[0].length; i < size; i++) {
                        controlPoints[0][i] += x;
                        controlPoints[1][i] += y;
                        controlPoints[2][i] += z;
                    }
                } else {
                    // Only the start is replaced; the control and end points stay absolute.
                    controlPoints[0][0] = x;
                    controlPoints[1][0] = y;
                    controlPoints[2][0] = z;
                }
            }
        }
    }

    @Override
    protected void update( float[] controlPoints ) {
        object.setPosition( controlPoints[0], controlPoints[1], controlPoints[2] );
    }

    @Override
    public void rewind() {
        super.rewind();
        if (prepared) {
            prepared = false;
            // Subtracts the first point, which for a relative move equals the position added
            // earlier, so the offsets come back: {5, 15} minus 5 gives {0, 10}. Non-relative moves
            // keep their points and read the start again on the next run.
            if (isOffset) {
                int len = controlPoints[0].length;
                float baseX = controlPoints[0][0], baseY = controlPoints[1][0], baseZ = controlPoints[2][0];
                for (int i = 0; i < len; i++) {
                    controlPoints[0][i] -= baseX;
                    controlPoints[1][i] -= baseY;
                    controlPoints[2][i] -= baseZ;
                }
            }
        }
    }
}
