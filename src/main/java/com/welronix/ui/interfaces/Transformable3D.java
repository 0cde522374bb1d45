/*
 * Combines Movable3D, Rotatable3D and Scalable3D into one 3D transform contract.
 */
package com.welronix.ui.interfaces;

public interface Transformable3D extends Movable3D, Rotatable3D, Scalable3D
{
}
