/*
 * Tracks which opponents, locations, oil patterns and circuits a player has unlocked. The current
 * path keys everything off the save game's inventory. Each Type maps a string name to a numeric
 * item id, and an item counts as unlocked while its inventory count is above zero. setLocked moves
 * that count between zero and one and posts UNLOCKED_NOTIFICATION on unlock. A deprecated path
 * instead keeps a set of names inside each enum constant, syncs it from and back to a
 * ChangeTracker, and marks PersistentData dirty on change. The two paths do not read each other's
 * data.
 */
package com.welronix.pbachallenge.game;

import com.welronix.pbachallenge.game.data.Circuit;
import com.welronix.pbachallenge.gameservices.ChangeTracker;
import com.welronix.pbachallenge.userdata.InventoryManager;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.util.Dictionary;
import com.welronix.util.NotificationCenter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class Unlockables {
	
	public static final String UNLOCKED_ID_KEY = "id";
    public static final String UNLOCKED_NOTIFICATION = "PBUnlockablesUnlocked";
    public static final String UNLOCKED_REASON_EARNED = "earned";
    public static final String UNLOCKED_REASON_KEY = "why";
    public static final String UNLOCKED_REASON_OTHER = "other";
    public static final String UNLOCKED_TYPE_KEY = "type";
    
    /**
     * When set, the next saveData call removes each type's stored value before writing the current
     * set. saveData clears the flag afterwards, so it affects exactly one save.
     */
    private static boolean deleteDataOnNextSave;
    
    /**
     * Each constant supplies its own id list, count and name-to-id conversion. All four override
     * getUnlockableCount, so the count may come from a different source than getUnlockables.
     */
    public enum Type {
        OPPONENT {
            @Override
            public int getUnlockableCount(SaveGame saveGame) {
                return ComputerPlayer.getUnlockablePlayerCount(saveGame);
            }
            @Override
            public int[] getUnlockables(SaveGame saveGame) {
                return ComputerPlayer.getUnlockablePlayers();
            }
            @Override
            public int convertIdentifier(String anIdentifier) {
                return ComputerPlayer.getPlayer(anIdentifier).getNumericIdentifier();
            }
        }, 
        LOCATION {
            @Override
            public int getUnlockableCount(SaveGame saveGame) {
                return Location.getAvailableLocationCount(saveGame);
            }
            @Override
            public int[] getUnlockables(SaveGame saveGame) {
                return Location.getAvailableLocations(saveGame);
            }
            @Override
            public int convertIdentifier(String anIdentifier) {
                return Location.getLocation(anIdentifier).getNumericIdentifier();
            }
        }, 
        OIL_PATTERN {
            @Override
            public int getUnlockableCount(SaveGame saveGame) {
                return OilPattern.values().length;
            }
            @Override
            public int[] getUnlockables(SaveGame saveGame) {
                return OilPattern.getItemIDs();
            }
            @Override
            public int convertIdentifier(String anIdentifier) {
                return OilPattern.oilPatternNamed(anIdentifier).getNumericIdentifier();
            }
        },
        CIRCUIT {
            @Override
            public int getUnlockableCount(SaveGame saveGame) {
                return Circuit.getUnlockableCircuitCount(saveGame);
            }
            @Override
            public int[] getUnlockables(SaveGame saveGame) {
                // Circuits report no ids here, so getUnlockedCount is always 0 for CIRCUIT and
                // lockAll leaves circuits untouched. getUnlockableCount still comes from Circuit.
                return new int[0];
            }
            @Override
            public int convertIdentifier(String anIdentifier) {
                return Circuit.getCircuitByName(anIdentifier).getNumericIdentifier();
            }
        };
        
        /**
         * One mutable set per enum constant, effectively global state. getUnlockedItems hands out
         * this same set, and the deprecated setLocked, initializeWithData and saveData all read or
         * change it.
         */
        @Deprecated
        private HashSet<String> unlockedIdentifiers = new HashSet<String>();

        /**
         * Counts the ids from getUnlockables whose inventory count is positive; an item held three
         * times still counts once.
         */
        public int getUnlockedCount(SaveGame saveGame) {
            InventoryManager inventory = saveGame.inventory;
            int count = 0;
            for (int id : getUnlockables(saveGame)) {
                if (inventory.get(id) > 0) {
                    count++;
                }
            }
            return count;
        }

        public int getUnlockableCount(SaveGame saveGame) {
            return getUnlockables(saveGame).length;
        }
        
        public abstract int[] getUnlockables(SaveGame saveGame);
        
        /**
         * Maps a string name to the numeric inventory id used by isUnlocked and the
         * inventory-based setLocked.
         */
        public abstract int convertIdentifier(String identifier);
    }
    
    public static boolean isUnlocked(SaveGame saveGame, Type type, String  itemID) {
        return saveGame.inventory.get(type.convertIdentifier(itemID)) > 0;
    }
    
    /**
     * Legacy variant that tracks unlocked identifiers without the inventory system.
     */
    @Deprecated
    public static void setLocked(Type type, String aName, boolean shouldLock, String reason) {
        // Set add and remove report whether the set changed, so repeating a lock or unlock is a
        // no-op that posts nothing and leaves persistence untouched.
        boolean changed;
        if(shouldLock) {
            changed = type.unlockedIdentifiers.remove(aName);
        } else {
            changed = type.unlockedIdentifiers.add(aName);
        }
        
        if(changed && !shouldLock) {
            NotificationCenter.getDefaultCenter().postNotification(UNLOCKED_NOTIFICATION, null, 
                    Dictionary.dictionaryWithObjectsAndKeys(type, UNLOCKED_TYPE_KEY, 
                            aName, UNLOCKED_ID_KEY, 
                            reason, UNLOCKED_REASON_KEY));
        }
        // Dirtying happens for both locks and unlocks, unlike the notification, which fires only
        // on unlock.
        if(changed) {
            PersistentData.markDirty(PersistentData.UNLOCKABLES);
        }
        
    }
    
    /**
     * Inventory-based counterpart: converts the name to an id, then either drains the whole count
     * or awards one.
     */
    public static void setLocked(SaveGame saveGame, Type type, String  itemID, boolean shouldLock, String reason) {
        int id = type.convertIdentifier(itemID);
        int count = saveGame.inventory.get(id);
        // This is true when the count is zero, meaning the item is locked. The
        // branch below runs only when the requested state differs from the current one.
        boolean isLocked = count == 0 ? true : false;
        if(isLocked != shouldLock) {
            if(shouldLock) {
                // Spends the full count so any quantity ends at zero; for example, count 3 spends
                // 3 and isUnlocked then returns false.
                saveGame.inventory.spend(id, count);
            } else {
                // Unlocking only runs from count 0, so the item ends at exactly 1. The
                // notification carries the original string name, not the numeric id.
                saveGame.inventory.awardInGame(id, 1);
                NotificationCenter.getDefaultCenter().postNotification(UNLOCKED_NOTIFICATION, null, 
                        Dictionary.dictionaryWithObjectsAndKeys(type, UNLOCKED_TYPE_KEY, 
                                itemID, UNLOCKED_ID_KEY, 
                                reason, UNLOCKED_REASON_KEY));
            }
        }
    }
    
    /**
     * @return a set of the ids unlocked.
     */
    @Deprecated
    public static HashSet<String> getUnlockedItems(Type type) {
        // Returns the live set, not a copy; changes made through it skip notifications and dirty
        // marking.
        return type.unlockedIdentifiers;
    }
    
    /**
     * Syncs the legacy unlocked identifiers with the lists stored in the change tracker.
     */
    @Deprecated
    static void initializeWithData(ChangeTracker tracker) {
        // Reconciles each type's set with the tracker list stored under the enum name. Names only
        // in the tracker are unlocked (posting notifications), names only in the set are locked,
        // and a missing list locks everything.
        for(Type type : Type.values()) {
            List<String> newItems = tracker.getList(type.name());
            HashSet<String> oldItems = type.unlockedIdentifiers;
            List<String> itemsToLock = null;
            if(newItems != null) {
                for(String item : newItems) {
                    if(!oldItems.contains(item)) {
                        setLocked(type, item, false, Unlockables.UNLOCKED_REASON_OTHER);
                    }
                }
                HashSet<String> newItemSet = new HashSet<String>(newItems);
                for(String item : oldItems) {
                    if(!newItemSet.contains(item)) {
                        // Removals are gathered first because locking removes from oldItems, the
                        // very set this loop iterates. Removing inside the loop would throw
                        // ConcurrentModificationException.
                        if(itemsToLock == null) {
                            itemsToLock = new ArrayList<String>();
                        }
                        itemsToLock.add(item);
                    }
                }
            } else {
                itemsToLock = new ArrayList<String>(oldItems);
            }
            
            if(itemsToLock != null) {
                for(String item : itemsToLock) {
                    setLocked(type, item, true, Unlockables.UNLOCKED_REASON_OTHER);
                }
            }
        }
    }
    
    @Deprecated
    public static void reinitializeWithData(ChangeTracker data) {
        initializeWithData(data);
    }
    
    @Deprecated
    static void saveData(ChangeTracker data) {
        for(Type type : Type.values()) {
            if(deleteDataOnNextSave) {
                data.removeValue(type.name());
            }
            data.addToSetAsIncrement(type.name(), type.unlockedIdentifiers);
        }
        deleteDataOnNextSave = false;
    }
    
    /**
     * Locks every unlockable item except the defaults.
     */
    public static void lockAll(SaveGame saveGame) {
        // Uses the same full-count spend as setLocked, but calls it even for items already at zero
        // and posts no notification.
        for (Type type : Unlockables.Type.values()) {
            for (int id : type.getUnlockables(saveGame)) {
                if (id != 2000 && id != 3000) { // we never want to lock the defaults
                    saveGame.inventory.spend(id, saveGame.inventory.get(id));
                }
            }
        }
    }
}
