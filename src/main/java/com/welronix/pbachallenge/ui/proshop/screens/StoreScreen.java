/*
 * Shows a store's items as buttons in a horizontally scrolling, animation-driven screen. When the
 * screen's animation updates its "scrollView" custom view, the subclass supplies a
 * ScrollViewPopulator, which builds the content animation, and the screen keeps it in
 * lastPopulator. setCurrentTask and setFocusAfterAppear then use that populator to scroll to,
 * focus or buy the item named by a VIEW_ITEM or BUY_ITEM task, so they rely on the scroll view
 * having been configured first. The populator builds one button slot per item, loads each button
 * animation lazily, reloads it when its resource loader posts a change, and re-indexes the later
 * buttons when an item is removed.
 */
package com.welronix.pbachallenge.ui.proshop.screens;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.stores.PurchasableItem;
import com.welronix.pbachallenge.game.stores.StoreItem;
import com.welronix.pbachallenge.gamedata.ResourceLoader;
import com.welronix.pbachallenge.gamedata.ResourceLoader.AnimationResourceLoader;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.PBAAnimationButton;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer.NavigationType;
import com.welronix.pbachallenge.ui.focus.FocusGroup;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.proshop.ProShop;
import com.welronix.pbachallenge.ui.proshop.ProShopScene;
import com.welronix.pbachallenge.ui.proshop.ProShopTask;
import com.welronix.system.crashreport.Asserts;
import com.welronix.ui.View;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.AnimatedViewInfo.Type;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationSequence.Property;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.animation.AnimationViewCommonDelegate;
import com.welronix.ui.control.AnimationButton;
import com.welronix.ui.control.ScrollView;
import com.welronix.util.CollectionUtilities;
import com.welronix.util.CollectionUtilities.Predicate;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Point;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.Size;

import java.util.List;

/*
 * Base screen for stores that show their items as buttons in a horizontal scroll view.
 * Subclasses supply the populator that creates and configures the item buttons.
 */
abstract class StoreScreen<T extends PurchasableItem> extends AnimationViewScreen<T> {
	
	/**
	 * Populator from the most recent run of the "scrollView" updater; it is null until that
	 * updater has run and is replaced each time it runs.
	 */
	private ScrollViewPopulator<T> lastPopulator;
	
	public StoreScreen(ProShop proShop, ProShopScene proShopScene, String screenID, String defaultAnimationName, String defaultSequenceName, ProShopTask initialTask) {
		super(proShop, proShopScene, screenID, defaultAnimationName, defaultSequenceName, initialTask);
	}
	
	@Override
	protected AnimationDelegate createDelegate() {
		// The updater registered here runs whenever the animation updates the "scrollView" custom
		// view. Each run asks the subclass for a populator, configures the real scroll view with
		// it and records it in lastPopulator.
		AnimationDelegate delegate = new AnimationDelegate();
		
		delegate.setButtonTarget(this);
		// Button animations are scaled by the screen's own scale factor.
		delegate.setAnimationScaleFactor(getScaleFactor());
		
		delegate.setCustomViewUpdater("scrollView", new AnimationViewCommonDelegate.CustomViewUpdater() {
			
			@Override
			public void update(AnimationViewCommonDelegate delegate, String type, Dictionary staticConfig, AnimationView view, AnimatedViewInfo viewInfo, View realView) {
				Asserts.CSAssert(realView instanceof ScrollView);
				
				ScrollViewPopulator<T> populator = getScrollViewPopulator((ScrollView) realView, view, viewInfo);
				
				populator.configureScrollView((ScrollView) realView);
				lastPopulator = populator;
			}
		});
		
		return delegate;
	}
	
	@Override
	public void didAppear() {
		// Takes the task that came with the scene's current animation context, so scrolling and
		// purchase handling also run when the screen appears.
		setCurrentTask(getProShopScene().getCurrentAnimationContext().incomingTask);
		if(MainApplication.getMainApplication().hasFocusNavigation()) {
			FocusGroup group = FocusManager.getSharedManager().getCurrentLayer().getFocusGroupAtKeyPath("store.items", false);
			if(group != null) {
				// With focus navigation, the item group's left and right neighbours are pointed at
				// the identifier "null" instead of any real view.
				group.setNextFocus(NavigationType.LEFT, "null");
				group.setNextFocus(NavigationType.RIGHT, "null");
			}
		}
	}
	
	@Override
	public void setCurrentTask(ProShopTask task) {
		// Order matters: the item is scrolled into view before a BUY_ITEM task opens the purchase
		// confirmation, so the item is on screen while the purchase is confirmed.
		super.setCurrentTask(task);
		
		ProShopTask.TaskType taskType = task.getTask();
		if(taskType == ProShopTask.TaskType.VIEW_ITEM || taskType == ProShopTask.TaskType.BUY_ITEM) {
			PurchasableItem item = task.getItem();
			ScrollViewPopulator<T> populator = getPopulatorForItem(item);
			populator.scrollItemToVisible(item);
		}
		
		if(taskType == ProShopTask.TaskType.BUY_ITEM) {
			// Unchecked cast; the task's item is assumed to be this store's item type.
			confirmAndPurchase((T) task.getItem());
		}
	}
	
	@Override
	protected void setFocusAfterAppear(ProShopTask task) {
		// Focus ids follow the button view ids: an item at populator index 3 gets focus "item3".
		// Any other task, or no populator, focuses the first button.
		ProShopTask.TaskType taskType = task.getTask();
		if((taskType == ProShopTask.TaskType.VIEW_ITEM || taskType == ProShopTask.TaskType.BUY_ITEM) && getPopulatorForItem(task.getItem()) != null) {
			PurchasableItem item = task.getItem();
			FocusManager.getSharedManager().getCurrentLayer().setFocus("item" + getPopulatorForItem(item).indexOfItem(item), NavigationType.PROGRAMMATIC);
		} else {
			FocusManager.getSharedManager().getCurrentLayer().setFocus("item0", NavigationType.PROGRAMMATIC);
		}
	}
	
	protected ScrollViewPopulator<T> getPopulatorForItem(PurchasableItem item) {
		// Ignores the item and always returns the last configured populator.
		return lastPopulator;
	}
	
	protected abstract ScrollViewPopulator<T> getScrollViewPopulator(ScrollView view, AnimationView animationView, AnimatedViewInfo viewInfo);
	
	protected abstract void confirmAndPurchase(T item);
	
	
	/*
	 * Populates the store's scroll view: creates one button per store item, loads and
	 * configures the button animations and lays the buttons out along the scroll view.
	 */
	static abstract class ScrollViewPopulator<T extends PurchasableItem> {
		
		/**
		 * Same list object the caller passed in; removeItem removes entries from it directly.
		 */
		private List<StoreItem<T>> items;
		
		/**
		 * Animation view placed inside the scroll view as its content; each button is a custom
		 * view in it named "item" plus its index.
		 */
		private AnimationView content;
		
		private Animation animation;
		private AnimationDelegate delegate;
		
		/**
		 * Per-index cache of button animations, parallel to items and sized once at construction;
		 * entries stay null until first requested.
		 */
		private Animation[] buttonAnimationsArray;
		
		/**
		 * Per-index resource loaders, parallel to items; each stored loader is also observed for
		 * resource-list changes.
		 */
		private ResourceLoader.AnimationResourceLoader[] buttonResourceLoadersArray;
		
		public ScrollViewPopulator (List<StoreItem<T>> items) {
			this.items = items;
			int count = items.size();
			buttonAnimationsArray = new Animation[count];
			buttonResourceLoadersArray = new AnimationResourceLoader[count];
		}
		
		public List<StoreItem<T>> getItems() {
			return items;
		}
		
		public void configureScrollView(ScrollView realView) {
			realView.setShowsHorizontalScrollBar(true);
			realView.setShowsVerticalScrollBar(false);
			realView.setClippingEnabled(true);
			
			// The content is built only on the first call or if none was set through
			// setContentViewAndAnimation; later calls reuse it.
			if(content == null) {
				content = new AnimationView();
				
				animation = Animation.load("storeitemscrollview.animation", true);
				// Stretches the template vertically to fill the scroll view, never shrinking it: a
				// 300-high view with a 240-high sequence adds 60, and a 200-high view adds 0.
				animation.stretchAnimation(0, Math.max(realView.getHeight() - animation.getSequence("scrollview").getHeight(), 0));
				delegate = new AnimationDelegate();
				
				content.setDelegate(delegate);
				
				/*
				 * Delegate methods for the store button
				 */
				delegate.setCustomViewCreator("storebutton", new AnimationViewCommonDelegate.CustomViewCreator() {
					
					@Override
					public View create(AnimationViewCommonDelegate delegate, String type, Dictionary staticConfig, AnimationView animationView, AnimatedViewInfo viewInfo) {
						// Identifiers look like "item7", so the suffix gives index 7; a suffix
						// that doesn't parse falls back to 0.
						Asserts.CSAssert(viewInfo.getIdentifier().startsWith("item"));
						
						int itemIndex = PropertyListFetcher.convertToInt((viewInfo.getIdentifier()).substring("item".length()), 0); 
						return createButton(itemIndex);
						
					} });
				
				delegate.setCustomViewUpdater("storebutton", new AnimationViewCommonDelegate.CustomViewUpdater() {

					@Override
					public void update(AnimationViewCommonDelegate delegate, String type, Dictionary staticConfig, AnimationView view, AnimatedViewInfo animatedView, View realView) {
						Asserts.CSAssert(animatedView.getIdentifier().startsWith("item") && realView instanceof PBAAnimationButton);
						
						int itemIndex = PropertyListFetcher.convertToInt((animatedView.getIdentifier()).substring("item".length()), 0); 
						updateButton((PBAAnimationButton) realView, itemIndex);
					} });
				
				
				/*
				 * Configure the sequence
				 */
				configureSequence();
				
				AnimationSequence sequence = animation.getSequence("scrollview");
				content.setSequence(sequence);
			} else {
				if(content.getParentNode() != realView) {
					// The content already belongs to another scroll view; detach it from there.
					Asserts.CSAssert(false, "Scroll view is being recreated. This probably isn't right and is inefficient. If you can confirm that this IS supposed to be happening, just remove this assert");
					((ScrollView) content.getParentNode()).setContentView(null);
				}
			}
			
			// Content is reattached only when the scroll view isn't already showing it.
			if(realView.getContentView() != content) {
				realView.setContentView(content);
			}
		}
		
		public void setContentViewAndAnimation(AnimationView view, Animation animation) {
			// Lets a subclass supply ready-made content; configureScrollView then skips building,
			// and removeItem, scrollItemToVisible and createResourceLoader use this animation.
			content = view;
			this.animation = animation;
		}
		
		private void configureSequence() {
			// The template holds two slots, item0 and item1, and their x distance is the per-item
			// spacing. With item0 at x 10 and item1 at x 130 the spacing is 120, and a copy for
			// item3 is placed at 10 + 3*120 = 370.
			AnimatedViewInfo v0 = animation.getView("item0");
			AnimatedViewInfo v1 = animation.getView("item1");
			AnimationSequence sequence = animation.getSequence("scrollview");
			float deltaPosX = sequence.getFloatProperty(v1, Property.POSITION_X, 0) - sequence.getFloatProperty(v0, Property.POSITION_X, 0);
			int count = items.size();
			for(int i = 2; i < count; i++) {
				String name = "item" + i;
				AnimatedViewInfo newInfo = new AnimatedViewInfo(animation, name, Type.CUSTOM);
				sequence.copyView(v0, newInfo);
				sequence.setProperty(newInfo, Property.POSITION_X, 0.0f, (deltaPosX * i) + sequence.getFloatProperty(v0, Property.POSITION_X, 0));
			}
			
			// With fewer than two items the unused template slots are removed: item1 when there is
			// one item, and both slots when there are none.
			for(int i = count; i < 2; i++) {
				//Need to remove the extra views
				AnimatedViewInfo viewToRemove = animation.getView("item" + i);
				animation.removeView(viewToRemove);
			}

			Size size = sequence.getSize(new Size());
			// The sequence width grows by one spacing per slot beyond the template's two; five
			// items add 3*120 = 360. One item shrinks it by 120.
			size.width += deltaPosX * (count - 2);
			sequence.setSize(size);
		}
		
		protected PBAAnimationButton createButton(int index) {
			PBAAnimationButton button = new PBAAnimationButton(getAnimationForItem(index));
			// The tag is the item's index, which buyItem uses to find the item; removeItem
			// decrements the tags of later buttons to keep them in step.
			button.tag = index;
			button.setTarget(this, "buyItem");
			
			return button;
		}
		
		// Override in subclass to provide additional information to the button animation
		protected void updateButton(PBAAnimationButton button, int index) {
			
		}
		
		public Animation getAnimationForItem(int index) {
			// Animations are created on first request and cached. If creation returns null nothing
			// is stored, so the next call tries again.
			Animation buttonAnimation = buttonAnimationsArray[index];
			if(buttonAnimation == null) {
				buttonAnimation = createAnimationForItem(items.get(index), index);
				if(buttonAnimation == null) {
					Asserts.CSAssert(false, "createAnimationForItem must not return null");
				} else {
					buttonAnimationsArray[index] = buttonAnimation;
				}
			}
			
			return buttonAnimation;
		}
		
		public void setAnimationForItem(Animation animation, int index) {
			buttonAnimationsArray[index] = animation;
		}
		
		public Animation createAnimationForItem(StoreItem<T> item, int index) { 
			// The animation comes from the item's resource loader and is then configured with the
			// item's own animation configurations.
			AnimationResourceLoader loader = getResourceLoaderForItem(index);
			Animation animation = loader.getResource();
			configureAnimation(animation, item, index);
			return animation;
		}
		
		public AnimationResourceLoader getResourceLoaderForItem(int index) {
			// Loaders are cached per index like the animations; a new one is stored through
			// setResourceLoaderForItem so that it is also observed.
			AnimationResourceLoader loader = buttonResourceLoadersArray[index];
			if(loader == null) {
				loader = createResourceLoader(items.get(index), index);
				if(loader == null) {
					Asserts.CSAssert(false, "createResourceLoader must not return null");
				} else {
					setResourceLoaderForItem(loader, index);
				}
			}
			
			return loader;
		}
		
		public void setResourceLoaderForItem(AnimationResourceLoader loader, int index) {
			// Only the current loader for an index stays observed: the previous one is
			// unregistered before the new one is registered and stored.
			Asserts.CSAssert(loader != null);
			if(loader != null) {
				AnimationResourceLoader oldLoader = buttonResourceLoadersArray[index];
				if(oldLoader != null) {
					NotificationCenter.getDefaultCenter().removeObserver(this, "PBAResourceListChanged", oldLoader);
				}
				
				NotificationCenter.getDefaultCenter().addObserver(this, "animationChanged", "PBAResourceListChanged", loader);
				buttonResourceLoadersArray[index] = loader;
			}
		}
		
		public AnimationResourceLoader createResourceLoader(StoreItem<T> item, int index) {
			// Uses the item's animation with a default animation name and the content animation's
			// scale, so the content animation must already exist before the first loader is
			// created.
			AnimationResourceLoader loader = new AnimationResourceLoader(item.getAnimation(), getDefaultAnimationName(item, index));
			loader.setScaleFactor(animation.getScale());
			return loader;
		}
		
		//Subclasses override this or createResourceLoader()
		public String getDefaultAnimationName() {
			// The default only asserts and returns null, so a subclass must override this method,
			// the two-argument variant or createResourceLoader.
			Asserts.CSAssert(false, "Subclasses must override getDefaultAnimationName() or createResourceLoader()");
			return null;
		}
		
		/*
		 * Name of the animation the resource loader for the given item falls back to.
		 * Defaults to getDefaultAnimationName().
		 */
		public String getDefaultAnimationName(StoreItem<T> item, int index) {
			// Subclasses can override this to choose a fallback per item; by default every item
			// uses the same name.
			return getDefaultAnimationName();
		}
		
		public void configureAnimation(Animation animation, StoreItem<T> item, int index) {
			AnimationDelegate.configureAnimation(animation, item.getAnimationConfigurations());
		}
		
		public void refreshAnimations() {
			// Reapplies each item's configuration to its button animation and creates any
			// animation that is still missing.
			List<StoreItem<T>> items = getItems();
			int itemCount = items.size();
			for(int i = 0; i < itemCount; i++) {
				Animation animation = getAnimationForItem(i);
				configureAnimation(animation, items.get(i), i);
			}
		}
		
		void animationChanged(Notification notification) {
			// Matches the notifying loader to its slot in the loader array. The cached animation
			// is then cleared so getAnimationForItem rebuilds it from the loader, and the result
			// is set on the button named "item" plus that index.
			AnimationResourceLoader changedLoader = (AnimationResourceLoader)notification.getObject();
			int loaderIndex = CollectionUtilities.indexOfObjectEqualTo(buttonResourceLoadersArray, changedLoader);
			if(loaderIndex != -1) {
				String animationKey = "item" + loaderIndex;
				View button = content.getView(animationKey);
				boolean rightType = button instanceof PBAAnimationButton;
				Asserts.CSAssert(rightType, "button was %s", button);
				if(rightType) {
					buttonAnimationsArray[loaderIndex] = null;
					((PBAAnimationButton) button).setAnimation(getAnimationForItem(loaderIndex));
				}
			} else {
				Asserts.CSAssert(false, "Resource loader that reported a resource loading not found in array; loader = %s, array = %s", changedLoader, buttonResourceLoadersArray);
			}
		}
		
		public abstract void purchaseItem(StoreItem<T> item);
		
		void buyItem(AnimationButton button) {
			// The button's tag is its current item index, so the purchase goes to the item now at
			// that position.
			int index = button.tag;
			
			purchaseItem(items.get(index));
		}
		
		public PBAAnimationButton getButtonForItem(StoreItem<T> item) {
			// Returns null when the item isn't in the list or the view at "item" plus its index is
			// not a PBAAnimationButton.
			int index = items.indexOf(item);
			PBAAnimationButton button = null;
			if(index != -1) {
				String animationKey = "item" + index;
				View viewButton = content.getView(animationKey);
				boolean rightType = viewButton instanceof PBAAnimationButton;
				Asserts.CSAssert(rightType, "button was %s", viewButton);
				if(rightType) {
					button = (PBAAnimationButton) viewButton;
				}
			}
			
			return button;
		}
		
		public void removeItem(StoreItem<T> itemToRemove) {
			// Removal keeps items, the two cache arrays, the button ids and the tags aligned,
			// slides later buttons left by one slot and then shrinks the content.
			int removeIndex = items.indexOf(itemToRemove);
			
			if(removeIndex == -1) {
				Asserts.CSAssert(false);
			} else {
				AnimatedViewInfo v0 = animation.getView("item0");
				AnimatedViewInfo v1 = animation.getView("item1");
				AnimationSequence sequence = animation.getSequence("scrollview");
				float deltaPosX = sequence.getFloatProperty(v1, Property.POSITION_X, 0) - sequence.getFloatProperty(v0, Property.POSITION_X, 0);
				
				CollectionUtilities.removeObjectAtIndex(buttonAnimationsArray, removeIndex);
				if(buttonAnimationsArray[removeIndex] != null) {
					NotificationCenter.getDefaultCenter().removeObserver(this, "PBAResourceListChanged", buttonResourceLoadersArray[removeIndex]);
				}
				// The loader array and the item list are shortened at the same index as the
				// animation cache, so all three stay parallel.
				CollectionUtilities.removeObjectAtIndex(buttonResourceLoadersArray, removeIndex);
				items.remove(removeIndex);
				
				int finishIndex = items.size();
				// Removing the last entry moves focus to the new last button. With three items,
				// removing index 2 focuses "item1". When the list becomes empty, focus goes to
				// "button_proshop".
				if(removeIndex == finishIndex) {
					String nextViewTag = "";
					if (finishIndex > 0) {
						nextViewTag = "item" + (finishIndex - 1);
					} else {
						nextViewTag = "button_proshop";
					}
					FocusManager.getSharedManager().getCurrentLayer().setFocus(nextViewTag, NavigationType.PROGRAMMATIC);
				}
				// Each later button moves down one slot. Removing index 1 of 4 renames item2 to
				// item1 and item3 to item2, decrements their tags and animates each one left by
				// one spacing over 0.5 seconds.
				for(int i = removeIndex; i < finishIndex; i++){
					View moveView = content.getView("item" + (i+1));
					moveView.tag--;
					Point p = moveView.getPosition();
					
					MoveAction moveAction = new MoveAction(moveView, 0.5f, p, new Point(p.x - deltaPosX, p.y));
					
					moveView.addAction(moveAction);
										
					//Rename all the buttons after the removed item to account for the new indexing system.
					String viewTag = "item" + i;
					moveView.setID(viewTag);
					content.setView(moveView, viewTag);
					moveView.setPosition(p);
				}
				
				//Remove the view for the slot that is no longer used.
				animation.removeView(animation.getView("item" + (finishIndex)));
				
				//Shrink the view by one item's width
				Size size = sequence.getSize(new Size());
				// The content loses one slot's width, and the sequence and the view size are kept
				// equal.
				size.width -= deltaPosX;
				sequence.setSize(size);
				content.setSize(size);
				
				//Make the scrollview redo its list of pages.
				View superView = content.getSuperview();
				if(superView instanceof ScrollView) {
					ScrollView scrollView = (ScrollView) superView;
					// The current page is read before the scroll size is reset. If it now lies
					// past the last page, the view jumps back to it without animation and then
					// animates to the new last page; for example, page 3 of what are now 3 pages
					// scrolls to page 2.
					float currentPage = scrollView.getCurrentPageX();
					scrollView.resetScrollSize();
					int newPageCount = scrollView.getPageCountX();
					
					if(currentPage > newPageCount - 1) {
						scrollView.scrollToPage((int) currentPage, 0, false);
						scrollView.scrollToPage(newPageCount - 1, 0, true);
					}
					
				} else {
					Asserts.CSAssert(false);
				}
			}
		}
		
		public int indexOfItem(final PurchasableItem item) {
			// Finds an item by comparing each entry's wrapped purchasable item with equals;
			// callers treat -1 as not found.
			return CollectionUtilities.indexOfObjectPassingTest(items, new Predicate<StoreItem<T>>() {
				@Override
				public boolean test(StoreItem<T> obj, int index, boolean[] stop) {
					return obj.getPurchasableItem().equals(item);
				}
			});
		}
		
		public void scrollItemToVisible(PurchasableItem item) {
			int index = indexOfItem(item);
			
			if(index != -1) {
				AnimatedViewInfo v0 = animation.getView("item0");
				AnimatedViewInfo v1 = animation.getView("item1");
				AnimationSequence sequence = animation.getSequence("scrollview");
				float deltaPosX = sequence.getFloatProperty(v1, Property.POSITION_X, 0) - sequence.getFloatProperty(v0, Property.POSITION_X, 0);
				ScrollView scrollView = (ScrollView) content.getSuperview();
				// The page index is the item index times the slot spacing, truncated to an int and
				// limited to the last page. Index 2 with a spacing of 120 gives 240, which is then
				// capped to pageCount - 1.
				int pageToScrollTo = (int) (index * deltaPosX);
				if(pageToScrollTo >= scrollView.getPageCountX()) pageToScrollTo = scrollView.getPageCountX() - 1;
				scrollView.scrollToPage(pageToScrollTo, 0, false);
			}
		}
		
		
	}
	
	
}
