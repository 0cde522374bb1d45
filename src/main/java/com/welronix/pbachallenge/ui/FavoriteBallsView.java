/*
 * A view that wraps an AnimationView and, through its delegate, fills the animation's indexed
 * button slots with per-slot buttons for five favorite ball slots. Each button's identifier suffix
 * gives the slot index, which picks a cached per-slot animation styled as locked or unlocked, and
 * saveGame.favorites decides whether it is disabled or selected. Notifications about the player's
 * ball, slot contents and slot unlocks refresh those buttons. tapFavorite routes a tap by slot
 * state, and a locked slot that can be bought opens a confirm-and-spend flow in premium currency.
 * Subclasses change behaviour through the protected hooks, and the six-argument constructor lets
 * them delay configureContent until their own setup is done.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.game.stores.FavoriteSlotStore;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.proshop.ProShopScene;
import com.welronix.pbachallenge.userdata.Currency;
import com.welronix.pbachallenge.userdata.FavoriteBallsManager;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.crashreport.Asserts;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.control.AnimationButton;
import com.welronix.ui.control.DialogView;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyListFetcher;

import java.util.ArrayList;
import java.util.List;

/** A view that shows the slots for favorite balls.
 *
 */
public class FavoriteBallsView extends View
{
	public final SaveGame saveGame;
    /**
     * Child view that builds the animated buttons through the delegate and sets this view's size.
     */
    private AnimationView content;
    private AnimationSequence sequence;
    private Animation animation;
    private Player player;
    private AnimationDelegate delegate;
    private String analyticsSource;
    /**
     * Prefixes registered by addIndexedButton, in order; the delegate uses the first one that an
     * animated view identifier starts with.
     */
    private List<String> prefixes;
    
    /**
     * Identifiers such as "favorite2" mark the button for slot 2.
     */
    protected final static String FAVORITE_BUTTON_PREFIX = "favorite";
    
    /**
     * createDelegate is called here, before any subclass field initialisers run. Passing false for
     * configureContentNow leaves configureContent for the subclass to call later.
     */
    protected FavoriteBallsView(SaveGame saveGame, Animation anAnimation, String sequenceName, Player aPlayer, String source, boolean configureContentNow)
    {
    	this.saveGame = saveGame;
        content = new AnimationView();
        sequence = anAnimation.getSequence(sequenceName);
        this.animation = anAnimation;
        this.player = aPlayer;
        this.delegate = createDelegate();
        delegate.setButtonTarget(this);
        content.setDelegate(delegate);
        analyticsSource = source;
        prefixes = new ArrayList<String>();
        
        if (configureContentNow)
        	configureContent();
    }
    
    public FavoriteBallsView(SaveGame saveGame, Animation anAnimation, String sequenceName, Player aPlayer, String source)
    {
    	this(saveGame, anAnimation, sequenceName, aPlayer, source, true);
    }
    
    protected FavoriteBallsAnimationDelegate createDelegate()
    {
    	return new FavoriteBallsAnimationDelegate();
    }
    
    public Player getPlayer()
    {
    	return player;
    }
    
    public AnimationDelegate getDelegate()
    {
    	return delegate;
    }
    
    public Animation getAnimation()
    {
    	return animation;
    }
    
    public AnimationView getContent()
    {
    	return content;
    }
    
    /**
     * Registers the favorite prefix before assigning the sequence, then copies the content's size
     * so this view matches it.
     */
    protected void configureContent()
    {
        addIndexedButton(FAVORITE_BUTTON_PREFIX);
        
    	content.setSequence(sequence);
        
        setSize(content.getSize());
        addSubview(content);
        // Both views pass touches through; the buttons created by the delegate handle taps.
        setPassThroughTouches(true); // Don't block events.
        content.setPassThroughTouches(true); // Our delegate handles events
        
        // Each observer is tied to one sender: this player or this save game's favorites manager.
        NotificationCenter.getDefaultCenter().addObserver(this, "playerBallChanged", "PBAPlayerBallChanged", player);
        NotificationCenter.getDefaultCenter().addObserver(this, "favoritesChanged", "PBAFavoritesManagerBallChanged", saveGame.favorites);
        NotificationCenter.getDefaultCenter().addObserver(this, "slotUnlocked", "PBAFavoritesManagerUnlockedSlot", saveGame.favorites);
    }
    
    public void addIndexedButton(final String prefix)
    {
        // create builds the button through the overridable hooks and records it with setButton.
        // update only re-evaluates the disabled state; selection is refreshed elsewhere by
        // resetSelectedBall.
        delegate.setIndexedViewHandler(new AnimationDelegate.IndexedViewHandler()
        {
            public View create(AnimationDelegate delegate, AnimationView animationView, AnimatedViewInfo animatedView, int index)
            {
                PBAAnimationButton button = createButton(index, prefix);
                button.setDisabled(disableButton(index, prefix));
                button.setSelected(selectButton(index, prefix));
                setButton(button, index, prefix);
                return button;
            }

            public void update(AnimationDelegate delegate, AnimationView animationView, AnimatedViewInfo animatedView, View view, int index)
            {
                Dictionary properties = animationView.getSequence().getStaticConfig(animatedView);
                ((PBAAnimationButton)view).setDisabled(disableButton(index, prefix));
                delegate.updateCustomView("button", properties, animationView, animatedView, view);
            }
        }, prefix);
        prefixes.add(prefix);

    }
    
    protected PBAAnimationButton createButton(int index, String prefix)
    {
        return new PBAAnimationButton();
    }

    /**
     * Only the favorite prefix with indices 0 to 4 is stored; any other prefix or a larger index
     * raises an assertion. A subclass that registers extra prefixes must override this.
     */
    protected void setButton(PBAAnimationButton button, int index, String prefix)
    {
    	if (prefix.equals(FAVORITE_BUTTON_PREFIX))
    	{
    		if (index >= 5)
    			Asserts.CSAssert(false, "invalid index " + index);
    		else
    			favoriteButton[index] = button;
    	}
    	else
    		Asserts.CSAssert(false, "unknown prefix " + prefix);
    }

    public PBAAnimationButton getFavoriteButton(int index)
    {
        return favoriteButton[index];
    }

    /**
     * Both arrays have one entry per favorite slot; animations are filled lazily by
     * getAnimationForFavoriteButton.
     */
    private PBAAnimationButton[] favoriteButton = new PBAAnimationButton[5];
    private Animation[] favoriteAnimation = new Animation[5];
    private String getStyleForFavorite(int index)
    {
    	return saveGame.favorites.isSlotUnlocked(index) ? "button_fav_unlocked.animation" : "button_fav_locked.animation"; 
    }                           
    
    /**
     * A button is disabled only if its slot is locked and also cannot be unlocked. For example, a
     * locked slot that can be unlocked stays enabled, so a tap can reach the purchase dialog.
     */
    protected boolean disableButton(int index, String prefix)
    {
    	FavoriteBallsManager favorites = saveGame.favorites;
    	return !favorites.isSlotUnlocked(index) && !favorites.canUnlockSlot(index);
    }

    /**
     * Compares by reference. An empty slot returns null, so its button counts as selected only
     * when the player's ball is also null.
     */
    public boolean selectButton(int index, String prefix)
    {
        return player.getBowlingBall(saveGame) == getBowlingBall(index, prefix);
    }
    
    protected BowlingBall getBowlingBall(int index, String prefix)
    {
    	return saveGame.favorites.getBallForSlot(index);
    }

    /**
     * The button's tag is used as the slot index. An unlocked slot with a ball goes to
     * tapFavoriteBall, an unlocked empty slot goes to tapFavoriteSlot, and a locked slot that can
     * be bought starts the purchase. Any other case raises an assertion.
     */
    void tapFavorite(AbstractButton<?> button)
    {
    	FavoriteSlotStore.FavoriteSlotPurchasableItem item;
   		item = FavoriteSlotStore.sharedSlotStore().getPurchasableItemForSlot(saveGame, button.tag);
   		if (item.isUnlocked(saveGame))
   		{
   			BowlingBall ball = saveGame.favorites.getBallForSlot(button.tag);
   			if (ball != null)
   				tapFavoriteBall(button.tag, ball);
   			else
   				tapFavoriteSlot(button.tag);
   		}
   		else if (item.canBePurchased(saveGame))
   			tapLockedFavoriteSlot(button.tag);
   		else
   			Asserts.CSAssert(false, "index = %d; item = %s", button.tag, item);

    }
    
    /**
     * Empty in this class; subclasses supply the action for a filled slot and, below, for an empty
     * one.
     */
    protected void tapFavoriteBall(int index, BowlingBall ball)
    {
    	
    }
    
    protected void tapFavoriteSlot(int index)
    {
    	
    }

    public void tapLockedFavoriteSlot(int index)
    {
   		beginPurchaseOfSlot(index);
    }
   
    /**
     * Shows a modal confirm dialog naming the unlock level and the cost. On OK it spends premium
     * currency; success unlocks the slot and shows the favorites tutorial. A failed spend hands a
     * retry Runnable to handlePurchaseError that restarts this whole flow, dialog included. Cancel
     * or escape is logged as "later", and any other result logs nothing.
     */
    private void beginPurchaseOfSlot(final int index)
    {
        FavoriteSlotStore.FavoriteSlotPurchasableItem item = FavoriteSlotStore.sharedSlotStore().getPurchasableItemForSlot(saveGame, index);
        int level = item.getLevel();
        int cost = item.getCurrencyAmount(saveGame);
        String message = "This slot will automatically unlock when you reach level " + level + ", or you can use " + cost + " ^ to unlock it now.";
        DialogView.DialogResult result = AnimationDialog.showDialog(saveGame, 
        		"Unlock Favorite Slot", 
        		message,
                "Unlock now?",
                "Unlock",
                "Later");
        if (result == DialogView.DialogResult.OK)
        {
        	logSlotPurchaseDecision(true, index);
            // The spend is tagged with "favoriteSlot", "slot" plus the index (for example "slot3")
            // and the analytics source.
            Currency.CurrencyResult spendPinsResult = saveGame.currency.premium.spend(cost, "favoriteSlot", "slot" + index, analyticsSource);
            if (spendPinsResult == Currency.CurrencyResult.SUCCESS)
            {
                saveGame.favorites.unlockSlot(index);
                Tutorials.display(saveGame, Tutorials.Message.FAVORITES, false);
            }
            else
            	spendPinsResult.handlePurchaseError(saveGame, cost, 0, new Runnable() 
            	{
            		public void run()
            		{
            			beginPurchaseOfSlot(index);
            		}
            	});
        }
        else if (result == DialogView.DialogResult.CANCEL || result == DialogView.DialogResult.ESCAPE)
        	logSlotPurchaseDecision(false, index); 
    }

    private void logSlotPurchaseDecision(boolean purchase, int index)
    {
		// Records the analytics source, the slot index and whether the user chose unlock or later.
		Analytics.logEvent("Button Tapped", "Locked Favorite Slot", "identifier", analyticsSource, "source", String.valueOf(index), "slot", purchase ? "unlock" : "later", "action");
    }
    
    public void setAnalyticsSource(String source)
    {
    	analyticsSource = source;
    }
    
    public String getAnalyticsSource()
    {
    	return analyticsSource;
    }
    
    protected Animation getAnimationForButton(int index, String prefix)
    {
    	return getAnimationForFavoriteButton(index);
    }
    
    /**
     * Loads and configures each slot's animation once, then reuses it. Index 5 or more raises an
     * assertion and returns null; negative indices are not checked.
     */
    private Animation getAnimationForFavoriteButton(int index)
    {
        if (index >= 5)
        {
        	Asserts.CSAssert(false, "invalid index " + index);
        	return null;
        }
        
        if (favoriteAnimation[index] == null)
        {
			// The locked or unlocked style is fixed at load time, so slotUnlocked clears this
			// cache entry to force a reload in the unlocked style.
			Animation buttonAnimation = Animation.load(getStyleForFavorite(index), true, ProShopScene.ANIMATION_SCALE_FACTOR);
			favoriteAnimation[index] = buttonAnimation;
			configureFavoriteAnimation(index);
        }
        
        return favoriteAnimation[index];
    }
    
    /**
     * Changes the cached animation in place. An unlocked slot with a ball shows that ball's icon
     * at full alpha, an unlocked empty slot hides the ball image with alpha 0, and a locked slot
     * shows its unlock level, for example "LVL 12".
     */
    private void configureFavoriteAnimation(int index)
    {
    	Animation ani = favoriteAnimation[index];
    	FavoriteBallsManager favorites = saveGame.favorites;

    	boolean unlocked = favorites.isSlotUnlocked(index);
    	if (unlocked)
    	{
    		BowlingBall ball = favorites.getBallForSlot(index);
    		if (ball != null)
    		{
    			AnimationUtils.setPropertyInAllSequences(ani, "ballimage", AnimationSequence.Property.COLOR_ALPHA, 1f);
    			AnimationUtils.addSubstituteImage(ani, "ballicon_house.ctx", ball.getIconName());
	    		AnimationUtils.setPropertyInAllSequences(ani, "ballimage", AnimationSequence.Property.IMAGE_NAME, ball.getIconName());
    		}
    		else
    			AnimationUtils.setPropertyInAllSequences(ani, "ballimage", AnimationSequence.Property.COLOR_ALPHA, 0f);

    	}
    	else
    	{
    		FavoriteSlotStore store = FavoriteSlotStore.sharedSlotStore();
    		FavoriteSlotStore.FavoriteSlotPurchasableItem item = store.getPurchasableItemForSlot(saveGame, index);
    		int level = item.getLevel();

    		AnimationUtils.setPropertyInAllSequences(ani, "level", AnimationSequence.Property.TEXT, "LVL " + level);
    	}
    }

    /**
     * Relies on all five buttons having been created, because it dereferences each entry.
     */
    protected void resetSelectedBall()
    {
        for (int i = 0; i < 5; i++)
        	favoriteButton[i].setSelected(selectButton(i, FAVORITE_BUTTON_PREFIX));
    }

    void playerBallChanged(Notification note)
    {
        resetSelectedBall();
    }

    void favoritesChanged(Notification note)
    {
    	// Takes the slot from the notification's "slot" entry and falls back to 0 when it is
    	// missing or not convertible.
    	int slotIndex = PropertyListFetcher.convertToInt(note.getUserInfo().get("slot"), 0);
		configureFavoriteAnimation(slotIndex);
        resetSelectedBall();
    }
    
    /**
     * Reposts itself to the main thread when called from elsewhere. It drops the cached animation
     * so the unlocked style loads, then enables the slot. Only later slots are checked again with
     * canUnlockSlot; earlier ones keep their state.
     */
    void slotUnlocked(final Notification note)
    {
    	if (Director.isMainThread())
    	{
	    	int slotIndex = PropertyListFetcher.convertToInt(note.getUserInfo().get("slot"), 0);
	    	favoriteAnimation[slotIndex] = null;
	    	favoriteButton[slotIndex].setAnimation(getAnimationForFavoriteButton(slotIndex));
	    	favoriteButton[slotIndex].setDisabled(false);
	
	    	for (int i = slotIndex + 1; i < 5; i++)
	    		favoriteButton[i].setDisabled(saveGame.favorites.canUnlockSlot(i) == false);
    	}
    	else
    		Director.runOnMainThread(new Runnable()
    		{
    			public void run()
    			{
    				slotUnlocked(note);
    			}
    		});
    }

    /**
     * Buttons whose identifier starts with a registered prefix get the per-slot animation for the
     * numeric suffix. For example, "favorite3" gives index 3, and a suffix that is not a number
     * gives 0. Other buttons fall back to the style file.
     */
    public class FavoriteBallsAnimationDelegate extends AnimationDelegate
    {
    	protected FavoriteBallsAnimationDelegate()
    	{
    		
    	}
    	
        @Override
        protected void configureAnimationButton(AnimationView animationView, AnimatedViewInfo animatedView, AnimationButton button, Dictionary properties, String style)
        {
        	String identifier = animatedView.getIdentifier();
        	for (String prefix : prefixes)
        	{
        		if (identifier.startsWith(prefix))
        		{
            		int i = PropertyListFetcher.convertToInt(identifier.substring(prefix.length()), 0);
            		Animation animation = FavoriteBallsView.this.getAnimationForButton(i, prefix);
            		button.setAnimation(animation);
            		return;
        		}
        	}
        	button.setAnimationFile(style);
        }
    }
}
