/*
 * Wraps one purchasable item together with the store definition it came from. The animation,
 * hidden, on-sale and hide-condition settings are read from that definition once, at construction.
 * Visibility combines the fixed hidden flag with the hide condition, which is evaluated again on
 * every isHidden call. As a result, the base store's visible list can change with game state while
 * its cached items stay the same.
 */
package com.welronix.pbachallenge.game.stores;

import com.welronix.pbachallenge.game.ExpressionEvaluation;
import com.welronix.pbachallenge.gamedata.StoreResources;
import com.welronix.util.CollectionUtilities;
import com.welronix.util.Dictionary;

import java.util.List;

public class StoreItem<T extends PurchasableItem> {
    private T purchasableItem;
    private Dictionary definition;
    private String animation;
    private List<Dictionary> animationConfiguration;
    private boolean hidden;
    private boolean onSale;
    private ExpressionEvaluation.Expression hideCondition;

    public StoreItem(T purchasableItem, Dictionary itemDefinition) {
        this.purchasableItem = purchasableItem;
        this.definition = itemDefinition;
        // Only String entries of the animation list are kept, and StoreResources derives the
        // single animation identifier from them.
        List<Object> animationList = itemDefinition.getList("animation");
        List<String> animations = CollectionUtilities.objectsOfType(animationList, String.class);
        animation = StoreResources.getUniqueIdentifier(animations);
        List<Object> animationConfigurationList = itemDefinition.getList("animationConfiguration");
        animationConfiguration = CollectionUtilities.objectsOfType(animationConfigurationList, Dictionary.class);
        hidden = itemDefinition.getBoolean("hidden");
        onSale = itemDefinition.getBoolean("onSale");
        // The condition is parsed only when the key exists; without it, hideCondition stays null
        // and only the hidden flag decides visibility.
        if (itemDefinition.containsKey("hideCondition")) {
            hideCondition = ExpressionEvaluation.parseExpression(itemDefinition, "hideCondition");
        }
    }

    @Override
    public String toString() {
        return getClass() + ": " + purchasableItem;
    }

    public T getPurchasableItem() {
        return purchasableItem;
    }

    /**
     * @return the name of an animation resource to show for this item
     */
    public String getAnimation() {
        return animation;
    }

    public List<Dictionary> getAnimationConfigurations() {
        return animationConfiguration;
    }

    /**
     * @return whether this item is hidden by its hidden parameter or its hide condition
     */
    public boolean isHidden() {
        // Any non-zero result of the condition counts as hidden.
        return hidden || (hideCondition != null && ExpressionEvaluation.evaluate(hideCondition) != 0);
    }

    /**
     * @return the original item definition for this item
     */
    public Dictionary getItemDefinition() {
        return definition;
    }
    
    public boolean getOnSale() {
    	return onSale;
    }
}
