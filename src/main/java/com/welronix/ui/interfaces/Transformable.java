/*
 * Combines Movable, Rotatable and Scalable into one 2D transform contract.
 */
package com.welronix.ui.interfaces;

public interface Transformable extends Movable, Rotatable, Scalable
{
}
