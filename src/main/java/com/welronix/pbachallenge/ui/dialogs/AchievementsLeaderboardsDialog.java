/*
 * Builds the game-services dialog, whose content sequence and button artwork depend on the build
 * and on whether Google game services are present. Before the dialog appears, its right button is
 * stripped, leaving the left button titled "Close". The nested delegate picks the content sequence
 * and builds the achievements and leaderboards buttons. Each button targets the delegate with an
 * action string that matches one of the delegate's private methods, and those methods hand off to
 * the matching game-services manager.
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.gameservices.AchievementManager;
import com.welronix.pbachallenge.gameservices.LeaderboardsManager;
import com.welronix.pbachallenge.gameservices.QuestManager;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AnimationButton;
import com.welronix.util.Dictionary;

public class AchievementsLeaderboardsDialog extends ContentDialog
{

	public AchievementsLeaderboardsDialog(SaveGame inSaveGame)
	{
		super(inSaveGame);
	}
	
	@Override
	protected DialogDelegate createDelegate()
	{
		return new AchievementsLeaderboardsDialogDelegate();
	}

	@Override
	protected String getContentFileName()
	{
		return "dialogcontent_achievementsleaderboards.animation";
	}

	@Override
	protected String getLeftButtonTitle()
	{
		return "Close";
	}
	
	@Override
	protected String getDialogTitle()
	{
		return "Game Services";
	}
	
	@Override
	protected void dialogWillAppear()
	{
		super.dialogWillAppear();
		// The right button is removed from the animation each time the dialog is about to appear,
		// after the parent's setup has run.
		this.getAnimation().removeView(this.getAnimation().getView("button_blue_R"));
	}
	
	public class AchievementsLeaderboardsDialogDelegate extends DialogDelegate
	{
		@Override
		protected AnimationSequence getCustomViewSequence(AnimationView view,
				AnimatedViewInfo info, AnimationView parent,
				Animation dialogAnimation)
		{
			// Both candidate sequences come from the dialog's own animation, not from the view
			// being built. Non-Amazon builds get the full "content" sequence.
			if (MainApplication.getMainApplication().isAmazonBuild())
				// Amazon build does not have any quests
				return dialogAnimation.getSequence("contentNoQuests");
			else
				return dialogAnimation.getSequence("content");
		}
		
		private void achievements()
		{
			AchievementManager.showAchievements();
		}
		
		private void leaderboards()
		{
			LeaderboardsManager.showLeaderboards();
		}
		
		private void quests()
		{
			QuestManager.showAvailableQuests();
		}
		
		private void rightButton()
		{
			dismiss();
		}
		
		@Override
		protected View createCustomView(String type, Dictionary attributes, AnimationView parent,
				AnimatedViewInfo info)
		{
			String identifier = info.getIdentifier();
			// Only these two identifiers get game-services buttons built here; every other
			// identifier is left to the parent delegate.
			if (identifier.equals("button_achievements"))
				return makeButton("button_achievements.animation", "button_achievements.ctx", "button_achievements_basic.ctx",
						"button_achievements_down.ctx", "button_achievements_down_basic.ctx", "achievements");
			else if (identifier.equals("button_leaderboards"))
				return makeButton("button_leaderboards.animation", "button_leaderboards.ctx", "button_leaderboards_basic.ctx",
						"button_leaderboards_down.ctx", "button_leaderboards_down_basic.ctx", "leaderboards");
			else
				return super.createCustomView(type, attributes, parent, info);
		}
		
		/**
		 * Loads the button's own animation. When Google game services are absent, the up and down
		 * images are swapped for their "basic" variants: the substitutes are registered first,
		 * then the "up" and "down" sequences of the "button" view are pointed at the basic names.
		 * The action string matches a delegate method name, e.g. "achievements" for
		 * achievements().
		 */
		private View makeButton(String animationName, String normalUpName, String normalUpBasic, String normalDownName, String normalDownBasic, String action)
		{
			Animation animation = Animation.load(animationName, true);
			if (!MainApplication.getMainApplication().hasGoogleGameServices())
			{
				AnimationUtils.addSubstituteImage(animation, normalDownName, normalDownBasic);
				AnimationUtils.addSubstituteImage(animation, normalUpName, normalUpBasic);
				AnimationUtils.setProperty(animation, "up", "button", AnimationSequence.Property.IMAGE_NAME, normalUpBasic);
				AnimationUtils.setProperty(animation, "down", "button", AnimationSequence.Property.IMAGE_NAME, normalDownBasic);
			}
			AnimationButton ret = new AnimationButton(animation);
			ret.setTarget(this, action);
			return ret;
		}
	}
}
