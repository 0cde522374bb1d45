/*
 * Declares key and rim light position accessors, which lighting configs use to upload those
 * positions as shader uniforms.
 */
package com.welronix.pbachallenge.object.programconfig;

import com.welronix.util.Point3D;

public interface LightingPositionConfig {
	Point3D getKeyLightPosition();
	void setKeyLightPosition(Point3D keyLightPosition);
	Point3D getRimLightPosition();
	void setRimLightPosition(Point3D rimLightPosition);
}
