/*
 * Lets an object's image be set either directly or by name.
 */
package com.welronix.ui.interfaces;

import com.welronix.ui.Image;

public interface Animatable
{
public void setImage(Image image);
public void setImageName(String imageName);
}
