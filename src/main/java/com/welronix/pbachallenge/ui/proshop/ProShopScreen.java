/*
 * Base class for a pro shop page, which ProShopScene drives through the final *Internal lifecycle
 * methods after asking shouldDisappear and shouldAppear. A screen loads its view lazily and
 * records the task it was opened with. That task steers where focus lands before and after
 * appearing, and it is dropped once didAppearInternal runs. getCurrentTask turns the screen's
 * state back into a ProShopTask: the item being bought or viewed, the source, the subclass context
 * and the focused item. The scene pushes that task onto its stack so the screen can be rebuilt
 * later with the same focus. Focus work happens only when the application has focus navigation.
 */
package com.welronix.pbachallenge.ui.proshop;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.stores.PurchasableItem;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.system.crashreport.Asserts;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.util.Dictionary;
import com.welronix.util.MergedMap;

public abstract class ProShopScreen<T extends PurchasableItem> {
    private ProShopScene proShopScene;
    public final ProShop proShop;
    public final SaveGame saveGame;
    private String source;
    private View view;
    private T itemBeingViewed, itemBeingPurchased;
    /**
     * Task from the constructor or setCurrentTask, read by the focus setup and cleared after
     * didAppearInternal.
     */
    private ProShopTask loadingTask;

    public ProShopScreen(ProShop proShop, ProShopScene proShopScene, ProShopTask initialTask) {
        this.proShop = proShop;
        this.saveGame = proShop.saveGame;
        this.proShopScene = proShopScene;
        // initialTask must be non-null, as its source is read at once.
        loadStateFromTask(initialTask);
    }

    protected ProShopScene getProShopScene() {
        return proShopScene;
    }
    
    public View getView() {
        Asserts.CSAssert(Director.isMainThread());
        // Built on first request and cached; the scene's transitions and the focus hooks below all
        // share this one view.
        if (view == null) {
            view = loadView();
        }
        return view;
    }

    protected abstract View loadView();
    public abstract String getScreenIdentifier();

    public boolean isViewLoaded() {
        return view != null;
    }
    
    public boolean getHidesBannerAd() {
        return false;
    }
    
    public boolean shouldDisappear() {
        return true;
    }
    
    public boolean shouldAppear() {
        return true;
    }
    
    public void willDisappear() {}
    
    public void willAppear() {}
    
    public void didDisappear() {}
    
    public void didAppear() {}

    public void transitionCanceled() {}
    
    final void willDisappearInternal() {
        willDisappear();
        if (MainApplication.getMainApplication().hasFocusNavigation()) {
            // The view stops being a valid focus root of the current layer before the scene
            // removes it.
            FocusManager.getSharedManager().getCurrentLayer().removeValidRootView(getView());
        }
    }
    
    final void willAppearInternal() {
        willAppear();
        if (MainApplication.getMainApplication().hasFocusNavigation()) {
            // The view is added as a valid focus root, then the default focus is chosen from the
            // loading task.
            FocusManager.getSharedManager().getCurrentLayer().addValidRootView(getView());
            setDefaultFocusBeforeAppear(loadingTask);
        }
    }
    
    final void didAppearInternal() {
        didAppear();
        if (MainApplication.getMainApplication().hasFocusNavigation()) {
            setFocusAfterAppear(loadingTask);
        }
        loadingTask = null;
    }
    
    final void didDisappearInternal() {
        didDisappear();
    }

    protected void setDefaultFocusBeforeAppear(ProShopTask loadingTask) {
        Dictionary savedContext = loadingTask.getContext();
        // A focus identifier saved in the task context by getCurrentTask wins over the subclass
        // default; an identifier with no matching item in the layer is ignored.
        String focusIdentifier = savedContext == null ? null : savedContext.getString("ProShopScreenFocusedItemIdentifier");
        if (focusIdentifier == null) {
            focusIdentifier = getDefaultFocusItemIdentifier(loadingTask);
        }
        
        if (focusIdentifier != null) {
            FocusLayer layer = FocusManager.getSharedManager().getCurrentLayer();
            FocusableItem item = layer.getFocusItem(focusIdentifier);
            if (item != null) {
                layer.setDefaultFocus(item);
            }
        }
    }

    protected void setFocusAfterAppear(ProShopTask loadingTask) {
        Dictionary savedContext = loadingTask.getContext();
        String focusIdentifier = savedContext == null ? null : savedContext.getString("ProShopScreenFocusedItemIdentifier");
        if (focusIdentifier == null) {
            focusIdentifier = getDefaultFocusItemIdentifier(loadingTask);
        }
        
        if (focusIdentifier != null) {
            FocusLayer layer = FocusManager.getSharedManager().getCurrentLayer();
            // Unlike the default set before appearing, focus is moved here directly and marked as
            // programmatic navigation.
            layer.setFocus(focusIdentifier, FocusDisplayer.NavigationType.PROGRAMMATIC);
        }
    }

    protected String getDefaultFocusItemIdentifier(ProShopTask loadingTask) {
        return null;
    }

    public void setCurrentTask(ProShopTask task) {
        loadStateFromTask(task);
    }

    private void loadStateFromTask(ProShopTask task) {
        loadingTask = task;
        setSource(task.getSource());
    }

    public ProShopTask getCurrentTask() {
        if (itemBeingPurchased != null) {
            // A purchase in progress takes precedence over an item being viewed: with both set,
            // the task is BUY_ITEM for the purchased item.
            return new ProShopTask(ProShopTask.TaskType.BUY_ITEM, itemBeingPurchased, getScreenIdentifier(), source, getScreenContextWithFocusInformation());
        } else if (itemBeingViewed != null) {
            return new ProShopTask(ProShopTask.TaskType.VIEW_ITEM, itemBeingViewed, getScreenIdentifier(), source, getScreenContextWithFocusInformation());
        } else {
            return new ProShopTask(ProShopTask.TaskType.VIEW_SCREEN, null, getScreenIdentifier(), source, getScreenContextWithFocusInformation());
        }
    }

    private Dictionary getScreenContextWithFocusInformation() {
        Dictionary screenContext = getScreenContext();
        if (MainApplication.getMainApplication().hasFocusNavigation()) {
            Dictionary focusedItemContextInformation = null;
            FocusableItem focusItem = FocusManager.getSharedManager().getCurrentLayer().getFocus();
            // Only a leaf focus whose view lies inside this screen's view is recorded with the
            // task.
            focusItem = focusItem instanceof FocusLeaf ? focusItem : null;
            if (focusItem != null) {
                View focusView = ((FocusLeaf)focusItem).getView();
                if (focusView != null && focusView.isDescendantOf(view)) {
                    focusedItemContextInformation = Dictionary.dictionaryWithObjectsAndKeys(((FocusLeaf)focusItem).getIdentifier(), "ProShopScreenFocusedItemIdentifier");
                }
            }
            if (focusedItemContextInformation != null) {
                if (screenContext == null) {
                    screenContext = focusedItemContextInformation;
                } else  {
                    // Subclass context and the focus entry are combined through a MergedMap of the
                    // two storages.
                    screenContext = Dictionary.wrap(new MergedMap<String, Object>(screenContext.getStorage(), focusedItemContextInformation.getStorage()));
                }
            }
        }
        return screenContext;
    }

    protected Dictionary getScreenContext() {
        return null;
    }

    protected final void beginPurchasingItem(T item) {
        itemBeingPurchased = item;
    }

    protected final void finishPurchasingItem() {
        itemBeingPurchased = null;
    }

    public final T getItemBeingPurchased() {
        return itemBeingPurchased;
    }

    protected final void beginViewingItem(T item) {
        itemBeingViewed = item;
    }

    protected final void finishViewingItem() {
        itemBeingViewed = null;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String src) {
        source = src;
    }
}
