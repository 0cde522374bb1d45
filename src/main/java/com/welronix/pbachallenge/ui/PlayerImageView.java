/*
 * Shows a player's profile picture while keeping the scale that callers set independent of that
 * picture's pixel size. The image a caller sets is stored only as a logical size. Comparing it
 * with the picture the base view actually draws gives adjust factors, which every scale setter
 * multiplies in and the scale getters divide out. setPlayer observes the player's profile image
 * change notification, swaps the drawn picture and recomputes the factors.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.game.Player;
import com.welronix.ui.Image;
import com.welronix.ui.view.ImageView;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

public class PlayerImageView extends ImageView {
	private float scaleX = 1;
	private float scaleY = 1;
	/**
	 * Ratio of the logical image size to the drawn picture size. For a 100-wide logical image and
	 * a 200-wide picture this is 0.5, so a caller scale of 1 draws the picture 100 wide.
	 */
	private float scaleAdjustX = 1;
	private float scaleAdjustY = 1;
	
	private Player player;
	private Image image;
	
	@Override
	public void setImage(Image newImage) {
		image = newImage;
		if (image != null) {
			updateScaling();
		}
	}
	
	@Override
	public Image getImage() {
		return image;
	}

	/**
	 * Needs both images, otherwise the old factors stay. It reapplies the last caller scale so the
	 * new factors take effect at once.
	 */
	private void updateScaling() {
		Image actualImage = super.getImage();
		if (actualImage != null && image != null) {
			float actualImageWidth = actualImage.getWidth();
			float actualImageHeight = actualImage.getHeight();
			scaleAdjustX = image.getWidth() / actualImageWidth;
			scaleAdjustY = image.getHeight() / actualImageHeight;
			setScale(scaleX, scaleY);
		}
	}
	
	@Override
	public void setScale(float newScaleX, float newScaleY) {
		scaleX = newScaleX;
		scaleY = newScaleY;
		super.setScale(scaleAdjustX * newScaleX, scaleAdjustY * newScaleY);
	}
	
	@Override
	public void setScaleX(float newScaleX) {
		scaleX = newScaleX;
		super.setScaleX(scaleAdjustX * newScaleX);
	}
	
	@Override
	public void setScaleY(float newScaleY) {
		scaleY = newScaleY;
		super.setScaleY(scaleAdjustY * newScaleY);
	}
	
	@Override
	public void setScale(float scaleFactor) {
		scaleY = scaleX = scaleFactor;
		super.setScale(scaleAdjustX * scaleFactor, scaleAdjustY * scaleFactor);
	}
	
	@Override
	public float getScaleX() {
		return super.getScaleX() / scaleAdjustX;
	}
	
	@Override
	public float getScaleY() {
		return super.getScaleY() / scaleAdjustY;
	}
	
	@Override
	public void setSize(float width, float height) {
		Image actualImage = super.getImage();
		if(actualImage != null) {
			super.setSize(actualImage.getWidth(), actualImage.getHeight());
		} else {
            super.setSize(width, height);
        }
	}
	
	public void setPlayer(Player newPlayer) {
		// Moves the observer from the old player to the new one, so only the current player's
		// change notifications refresh the picture.
		if (player != newPlayer) {
			if (player != null) {
				NotificationCenter.getDefaultCenter().removeObserver(this, "profileImageChanged", player);
			}
			player = newPlayer;
			if (newPlayer != null) {
    			NotificationCenter.getDefaultCenter().addObserver(this, "profileImageChanged", "profileImageChanged", newPlayer);
			}
			setPlayerImage();
		}
	}
	
	@SuppressWarnings("unused") // called via reflection
	private void profileImageChanged(Notification note) {
		setPlayerImage();
	}
	
	private void setPlayerImage() {
		if (player != null) {
			super.setImage(player.getImage());
		} else {
			super.setImage(null);
		}
		updateScaling();
	}
}
