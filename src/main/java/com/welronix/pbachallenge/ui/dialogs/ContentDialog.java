/*
 * Abstract base for dialogs whose body is a separate animation file loaded into a "content" view,
 * with a title and up to two buttons. Subclasses supply the title and content file name and may
 * override the size and button titles. animationCreated applies these to the loaded frame
 * animation, and removes a button and its focus item when its title is null or empty.
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationSequence.Property;
import com.welronix.ui.animation.AnimationUtils;
import com.welronix.ui.animation.AnimationView;
import com.welronix.util.Dictionary;

import java.util.Collections;

public abstract class ContentDialog extends Dialog {
  
  /**
   * Picks which of three frame animation files getAnimationFileName returns.
   */
  public static enum DialogSize { SMALL, MEDIUM, LARGE };

  /**
   * The view "content" gets configured with an animation named by getContentFileName()
   */
  public ContentDialog(SaveGame gameState) {
    super(gameState);
  }

  protected DialogSize getDialogSize() {
    return DialogSize.MEDIUM;
  }

  @Override
  protected final String getAnimationFileName() {
    switch (getDialogSize()) {
      case SMALL: return "dialog_sourcesm.animation";
      case MEDIUM:return "dialog_sourcemed.animation";
      case LARGE: return "dialog_sourcelg.animation";
      default:    return "dialog_sourcemed.animation";
    }
  }
  
  @Override
  protected void animationCreated() {
    // The title is written into every sequence, so it stays the same whichever sequence plays.
    AnimationUtils.setPropertyInAllSequences(getAnimation(), "dialogTitle", Property.TEXT, getDialogTitle());
    String title = getLeftButtonTitle();
    if (title != null && title.length() != 0) {
      addKey("title", title, LEFT_BUTTON_NAME);
    } else {
      // Both the focus item in the current layer and the view are removed, so focus cannot move to
      // a button that is not shown.
      FocusManager.getSharedManager().getCurrentLayer().removeFocusItem(FocusManager.getSharedManager().getCurrentLayer().getFocusItem(LEFT_BUTTON_NAME));
      getAnimation().removeView(getAnimation().getView(LEFT_BUTTON_NAME));
    }

    title = getRightButtonTitle();
    if (title != null && title.length() != 0) {
      addKey("title", title, RIGHT_BUTTON_NAME);
    } else {
      FocusManager.getSharedManager().getCurrentLayer().removeFocusItem(FocusManager.getSharedManager().getCurrentLayer().getFocusItem(RIGHT_BUTTON_NAME));
      getAnimation().removeView(getAnimation().getView(RIGHT_BUTTON_NAME));
    }
    
    String contentAnimationFileName = getContentFileName();
    if (null != contentAnimationFileName && contentAnimationFileName.length() > 0) {
      // Sets type "instance" and style to the content file name on the "content" view. This is
      // skipped when the name is null or empty.
      getAnimation().getSequence("content").setStaticConfig(Dictionary.dictionaryWithObjectsAndKeys("instance", "type", contentAnimationFileName, "style"), 
          getAnimation().getView("content"));
    }
  }
  
  /* Add a style to a view in all available sequences */
  private void addKey(String key, String value, String controlID) {
    // Merges the key into each sequence's existing static config, or creates a one-entry config
    // when a sequence has none.
    AnimatedViewInfo viewToAddStyleTo = getAnimation().getView(controlID);
    for (AnimationSequence sequence : getAnimation().getSequences()) {
      Dictionary styles = sequence.getStaticConfig(viewToAddStyleTo);
      if (null != styles) {
        styles.putObject(key, value);
        sequence.setStaticConfig(styles, viewToAddStyleTo);
      } else
        sequence.setStaticConfig(Dictionary.wrap(Collections.singletonMap(key, value)), viewToAddStyleTo);
    }
  }
  
  /**
   * Returning null or an empty string removes the button.
   */
  protected String getLeftButtonTitle() {
    return "Cancel";
  }

  protected String getRightButtonTitle() {
    return "Continue";
  }

  /**
   * Returns null when "contentseq.content" is not an AnimationView, for example when no content
   * file was configured.
   */
  public Animation getContentAnimation() {
    View contentView = this.getAnimationView().getView("contentseq.content");
    if (contentView instanceof AnimationView) {
      AnimationSequence seq = ((AnimationView) contentView).getSequence();
      return seq.getAnimation();
    }
    
    return null;
  }

  protected abstract String getContentFileName();

  protected abstract String getDialogTitle();
  /**
   * Ids of the button views that animationCreated titles or removes.
   */
  protected static final String LEFT_BUTTON_NAME = "button_grey_L";
  protected static final String RIGHT_BUTTON_NAME = "button_blue_R";
}
