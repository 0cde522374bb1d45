/*
 * Names the three coordinate axes of 3D space.
 */
package com.welronix.util;

public enum Axis3D
{
    X,Y,Z;
}
