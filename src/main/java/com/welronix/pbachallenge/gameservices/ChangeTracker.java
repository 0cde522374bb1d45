/*
 * Keeps a dictionary of game state as a base value plus pending changes, and answers reads by
 * applying the pending change for a key on top of the base value. Each key holds at most one
 * Change, and a new change on a key is combined with the existing one when both are the same kind.
 * Otherwise the new change replaces it. Nested dictionaries are handled by child trackers, cached
 * per key, which share the parent's sub-dictionary of base state, sub-dictionary of local data and
 * nested change set, so their writes land in the parent's structures. Change sets and every change
 * kind can be written and restored through the property-list state saver, and ChangeSet.applyTo
 * folds pending changes into a dictionary in place. Methods that record or remove changes assert
 * that they run on the main thread.
 */
package com.welronix.pbachallenge.gameservices;

import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.system.crashreport.Asserts;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.PropertyListFetcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChangeTracker
{
    /**
     * A pending edit to one value. apply returns the new value from a base that may be null.
     * combine merges a later change into this one and returns null when the two kinds cannot
     * merge. relevant is consulted by ChangeSet.hasRelevantChanges to decide whether the change
     * still matters against a current value.
     */
    public static interface Change extends PLSavable
    {
        public Object apply(Object base);
        public Change combine(Change other);
        public boolean relevant(Object currentValue);
    }
    
    /**
     * Adds a fixed amount to an integer value, and combining two of them sums their amounts.
     */
    protected static class IncrementIntegerChange implements Change, PLSavable
    {
        private int amount;
        
        public IncrementIntegerChange(int incAmount)
        {
            amount=incAmount;
        }

        @Override
        public Object apply(Object base)
        {
            // A missing or unconvertible base falls back to 0, so amount 3 gives 3 on a null base
            // and 8 on a base of 5.
            int baseValue=PropertyListFetcher.convertToInt(base, 0);
            return baseValue+amount;
        }

        @Override
        public Change combine(Change other)
        {
            if(other instanceof IncrementIntegerChange){
                // Returns a new object, so neither input is modified. For example, +3 followed by
                // -1 becomes +2, computed with ordinary int addition.
                return new IncrementIntegerChange(amount+((IncrementIntegerChange)other).amount);
            } else {
                return null;
            }
        }

        public void saveState(PLStateSaver saver) throws StateSaverException
        {
            saver.putInt("amount", amount);
        }

        /**
         * amount stays 0 here and is read in initWithStateLoader.
         */
        private IncrementIntegerChange(PLStateLoader loader)
        {
            
        }
        
        public void initWithStateLoader(PLStateLoader loader) throws StateSaverException
        {
            amount=loader.getInt("amount");
        }
        
        public String toString()
        {
            // Non-negative amounts print with a plus sign, such as "+3". Negative amounts print
            // with their own minus sign followed by the object's hash code in hex.
            if(amount>=0){
                return "+"+amount;
            } else {
                return String.valueOf(amount)+" ("+Integer.toHexString(hashCode())+")";
            }
        }

        @Override
        public boolean relevant(Object currentValue)
        {
            // Ignores the current value, so any nonzero increment counts as relevant.
            return (amount!=0);
        }
    }
    
    /**
     * Raises an integer to a floor and leaves larger values alone.
     */
    protected static class SetIntegerToAtLeastChange implements Change, PLSavable
    {
        private int amount;
        
        public SetIntegerToAtLeastChange(int setAmount)
        {
            amount=setAmount;
        }

        @Override
        public Object apply(Object base)
        {
            int baseValue=PropertyListFetcher.convertToInt(base, 0);
            // With amount 5, a base of 2 gives 5 and a base of 7 stays 7. A null base converts to
            // 0, so amount -3 on a missing value gives 0.
            return Math.max(baseValue, amount);
        }

        @Override
        public Change combine(Change other)
        {
            if(other instanceof SetIntegerToAtLeastChange){
                // Two floors combine to the higher one, because max(max(b, 3), 5) equals max(b, 5)
                // for any b.
                return new SetIntegerToAtLeastChange(Math.max(amount, ((SetIntegerToAtLeastChange) other).amount));
            } else {
                return null;
            }
        }

        @Override
        public boolean relevant(Object base)
        {
            int baseValue=PropertyListFetcher.convertToInt(base, 0);
            // Relevant only while the current value is below the floor. A missing value counts as
            // 0, so "at least 0" on an absent key is not relevant.
            return (baseValue<amount);
        }

        public void saveState(PLStateSaver saver) throws StateSaverException
        {
            saver.putInt("amount", amount);
        }

        private SetIntegerToAtLeastChange(PLStateLoader loader)
        {
            
        }
        
        public void initWithStateLoader(PLStateLoader loader) throws StateSaverException
        {
            amount=loader.getInt("amount");
        }
        
        public String toString()
        {
            return "at least "+amount;
        }
    }
    
    /**
     * Caps an integer at a maximum and leaves smaller values alone.
     */
    protected static class SetIntegerToAtMostChange implements Change, PLSavable
    {
        private int amount;
        
        public SetIntegerToAtMostChange(int setAmount)
        {
            amount=setAmount;
        }

        @Override
        public Object apply(Object base)
        {
            // A missing base converts to Integer.MAX_VALUE, so "at most 10" on an absent value
            // yields 10.
            int baseValue=PropertyListFetcher.convertToInt(base, Integer.MAX_VALUE);
            return Math.min(baseValue, amount);
        }

        @Override
        public Change combine(Change other)
        {
            if(other instanceof SetIntegerToAtMostChange){
                // Two caps combine to the lower one, mirroring how floors combine.
                return new SetIntegerToAtMostChange(Math.min(amount, ((SetIntegerToAtMostChange) other).amount));
            } else {
                return null;
            }
        }

        @Override
        public boolean relevant(Object base)
        {
            int baseValue=PropertyListFetcher.convertToInt(base, Integer.MAX_VALUE);
            // A missing value counts as Integer.MAX_VALUE, so the cap is relevant unless it is
            // itself Integer.MAX_VALUE.
            return (baseValue>amount);
        }

        public void saveState(PLStateSaver saver) throws StateSaverException
        {
            saver.putInt("amount", amount);
        }

        private SetIntegerToAtMostChange(PLStateLoader loader)
        {
            
        }
        
        public void initWithStateLoader(PLStateLoader loader) throws StateSaverException
        {
            amount=loader.getInt("amount");
        }
        
        public String toString()
        {
            return "at most "+amount;
        }
    }

    /**
     * Stores a value wrapped in a dictionary with "version", "timestamp" and "value" entries. The
     * wrapper replaces the base only when it is newer by version or by time.
     */
    private static class LatestSetChange implements Change, PLSavable
    {
        int version;
        long timestamp;
        Object value;
        
        public LatestSetChange(Object setValue, int oldVersion)
        {
            // oldVersion is the version found in the base state, so the new change is one version
            // ahead of it.
            version = oldVersion + 1;
            timestamp = TimeUtils.currentTime();
            value = setValue;
        }

        @Override
        public void saveState(PLStateSaver saver) throws StateSaverException
        {
            saver.putInt("version", version);
            saver.putLong("timestamp", timestamp);
            saver.put("value", value);
        }

        public LatestSetChange(PLStateLoader loader)
        {
        }

        @Override
        public void initWithStateLoader(PLStateLoader loader) throws StateSaverException
        {
            version=loader.getInt("version");
            timestamp=loader.getLong("timestamp");
            value=loader.get("value");
        }
        
        @Override
        public Object apply(Object base)
        {
            Dictionary inputValue = PropertyListFetcher.convertToDictionary(base, null);
            // Replaces the base when the base is not a dictionary, or when the base's version is
            // lower, or when its timestamp is earlier; either older field is enough. For example,
            // a base with version 4 and timestamp 100 is replaced by version 5 with timestamp 90.
            if (inputValue==null || inputValue.getInt("version") < version || inputValue.getLong("timestamp") < timestamp) {
                // A null value leaves the base untouched instead of storing an empty wrapper.
                return (value!=null) ? Dictionary.dictionaryWithObjectsAndKeys(version, "version", timestamp, "timestamp", value, "value") : base;
            } else {
                return base;
            }
        }

        @Override
        public Change combine(Change other)
        {
            if (other instanceof LatestSetChange) {
                LatestSetChange c = (LatestSetChange) other;
                // Keeps this change when the other one has a lower version or an earlier
                // timestamp. On ties the other, later-added change wins.
                if (c.version < version || c.timestamp < timestamp) {
                    return this;
                }
                return c;
            }
            return null;
        }

        @Override
        public boolean relevant(Object base)
        {
            // Always relevant, because staleness is decided inside apply.
            return true;
        }
        
        @Override
        public String toString()
        {
            return "[version="+version + ", timestamp=" + timestamp + ", value="+value+"]";
        }
    }

    /**
     * Adds items to a list that is treated as a set.
     */
    private static class SetItemAdder implements Change, PLSavable
    {
        List<Object> objects;

        public SetItemAdder(Collection<?> objectsToInclude)
        {
            // The ArrayList copy means later edits to the caller's collection do not reach this
            // change.
            objects=new ArrayList<Object>(objectsToInclude);
        }

        public void saveState(PLStateSaver saver) throws StateSaverException
        {
            saver.putEncodedList("objects", objects);
        }

        public SetItemAdder(PLStateLoader loader)
        {
        }

        public void initWithStateLoader(PLStateLoader loader) throws StateSaverException
        {
            objects=loader.getSavedList("objects");
        }
        
        @SuppressWarnings("unchecked")
        @Override
        public Object apply(Object base)
        {
            // A base that is not a list becomes null here, and mergedList then returns a copy of
            // this change's objects.
            List<Object> list=PropertyListFetcher.convertToList(base, null);
            return mergedList(list, objects);
        }
        
        /**
         * When either side is null or empty, returns a copy of the other side in its original
         * order with duplicates kept. For example, l1 null and l2 [a] gives [a], and l1 [] and l2
         * null gives []. Otherwise it unions both through a HashSet, so duplicates collapse and
         * order is not kept.
         */
        private List<Object> mergedList(Collection<Object> l1, Collection<Object> l2)
        {
            List<Object> result;
            if(l1==null || l1.size()==0 || l2==null || l2.size()==0){
                if (l1!=null && (l1.size()>0 || l2==null)) {
                    result = new ArrayList<Object>(l1);
                } else if (l2!=null) {
                    result= new ArrayList<Object>(l2);
                } else {
                    result = new ArrayList<Object>();
                }
            } else {
                Set<Object> set=new HashSet<Object>(l1);
                set.addAll(l2);
                result=new ArrayList<Object>(set);
            }
            return result;
        }

        @Override
        public Change combine(Change other)
        {
            if (other instanceof SetItemAdder) {
                // Unlike the integer changes, this mutates and returns the existing instance, so
                // any holder of this object sees the merged list.
                objects = mergedList(objects, ((SetItemAdder)other).objects);
            } else {
                return null;
            }
            return this;
        }

        @Override
        public boolean relevant(Object base)
        {
            // A base that is not a Collection always counts as relevant.
            if(base instanceof Collection<?>){
                @SuppressWarnings("unchecked")
                Collection<Object> baseCollection=(Collection<Object>)base;
                // Compares the size of the union of the pending objects and the base with the
                // base's own size. The change is relevant only when the union is larger.
                List<Object> mergedList=mergedList(objects, baseCollection);
                if(mergedList.size()<=baseCollection.size()){
                    return false;
                }
            }
            return true;
        }
        
        public String toString()
        {
            return "+"+objects;
        }
    }

    /**
     * The state that the unsubmitted changes are applied on top of.
     */
    protected Dictionary baseState;

    /**
     * Changes that have not yet been merged into the base state.
     */
    protected ChangeSet unsubmittedChanges;

    /**
     * Local data that is not tracked as changes.
     */
    protected Dictionary localPrivateState;
    
    /**
     * The tracker whose getChangeTracker created this one. get and putIntAsIncrement lock on it,
     * and markLocalDataAsModified is forwarded to it.
     */
    protected ChangeTracker root;
    
    /**
     * The arguments are held as given rather than copied, which is what lets a child tracker's
     * writes land in its parent's dictionaries and change set.
     */
    ChangeTracker(Dictionary base, ChangeSet patch, Dictionary local, ChangeTracker rootTracker)
    {
        baseState = base;
        unsubmittedChanges = patch;
        localPrivateState = local;
        root = rootTracker;
    }

    /**
     * Holds at most one Change per key, plus nested change sets keyed by the names of
     * sub-dictionaries.
     */
    protected static class ChangeSet implements PLSavable
    {
        private HashMap<String, Change> changes = new HashMap<String, Change>();
        private HashMap<String, ChangeSet> changeSets = new HashMap<String, ChangeSet>();

        public ChangeSet()
        {
        }

        @SuppressWarnings("unchecked")
        public void saveState(PLStateSaver saver) throws StateSaverException
        {
            // Both maps are saved as encoded dictionaries, through a raw Map cast so they fit
            // Dictionary.wrap.
            saver.putEncodedDictionary("changes", Dictionary.wrap((Map) changes));
            saver.putEncodedDictionary("changeSets", Dictionary.wrap((Map) changeSets));
        }

        public ChangeSet(PLStateLoader loader)
        {
        }

        @SuppressWarnings("unchecked")
        public void initWithStateLoader(PLStateLoader loader) throws StateSaverException
        {
            Dictionary changesDict=loader.getSavedDictionary("changes");
            Dictionary changeSetsDict=loader.getSavedDictionary("changeSets");
            // Loading keeps only entries that decode to a Change or a ChangeSet and skips any
            // other value under a key.
            if(changesDict!=null){
                for(Object key : changesDict.keySet()){
                    Object change=changesDict.get(key);
                    if(change instanceof Change){
                        changes.put((String)key, (Change)change);
                    }
                }
            }
            if(changeSetsDict!=null){
                for(Object key : changeSetsDict.keySet()){
                    Object changeSet=changeSetsDict.get(key);
                    if(changeSet instanceof ChangeSet){
                        changeSets.put((String)key, (ChangeSet)changeSet);
                    }
                }
            }
        }

        /**
         * Order matters: the stored change is the receiver of combine and the new change is its
         * argument. That is how LatestSetChange and BaseStateSetter let the later change win.
         */
        public void addChange(String key, Change change)
        {
            Change existingChange = changes.get(key);
            if (existingChange != null) {
                // combine returns null when the two change types differ, so mixing change kinds on
                // one key keeps only the later change.
                Change combined = existingChange.combine(change);
                changes.put(key, combined != null ? combined : change);
            } else {
                changes.put(key, change);
            }
        }
        
        /**
         * Apply the change stored for the key to the specified base value.
         */
        public Object apply(String key, Object object)
        {
            // Only direct changes are applied here. A key that has only a nested change set
            // returns its base value unchanged.
            Object patch = changes.get(key);
            if (patch instanceof Change) {
                Change change=(Change)patch;
                object = change.apply(object);
            } else if (object instanceof ChangeSet) {
            }
            return object;
        }

        /**
         * Merges another set into this one as if its changes were added after this set's. Change
         * objects are stored by reference for keys that are new here, and missing nested sets are
         * created before recursing.
         */
        public void apply(ChangeSet otherSet)
        {
            for (String key : otherSet.changes.keySet()) {
                addChange(key, otherSet.changes.get(key));
            }
            for (String key : otherSet.changeSets.keySet()) {
                ChangeSet subset=changeSets.get(key);
                ChangeSet otherSubset=otherSet.changeSets.get(key);
                if(subset==null){
                    subset=new ChangeSet();
                    changeSets.put(key, subset);
                }
                subset.apply(otherSubset);
            }
        }
        
        /**
         * Removes changes at every level but keeps the nested set objects, so child trackers that
         * hold them stay attached. removeAllValues drops the nested sets as well.
         */
        public void clear()
        {
            changes.clear();
            for(String key : changeSets.keySet()){
                changeSets.get(key).clear();
            }
        }
        
        public void removeAllValues()
        {
            changes.clear();
            changeSets.clear();
        }
        
        public void addSubset(String key, ChangeSet subBase)
        {
            // Replaces any nested set already stored under the key.
            changeSets.put(key, subBase);
        }

        public ChangeSet getSubset(String key)
        {
            return changeSets.get(key);
        }
        
        /**
         * Folds the changes into the given dictionary in place without clearing them, then
         * recurses into sub-dictionaries and creates any that are missing.
         */
        public void applyTo(Dictionary baseState)
        {
            for(String key : changes.keySet()){
                Object changedState=apply(key, baseState.get(key));
                // A null result removes the key, for example a BaseStateSetter that holds null.
                if(changedState!=null){
                    baseState.put(key, changedState);
                } else {
                    baseState.remove(key);
                }
            }
            for(String key : changeSets.keySet()){
                Dictionary baseDict=baseState.getDictionary(key, false);
                if(baseDict==null){
                    // Create the missing sub-dictionary so the change set can be applied.
                    baseDict=new Dictionary();
                    baseState.put(key, baseDict);
                }
                changeSets.get(key).applyTo(baseDict);
            }
        }
        
        public boolean hasRelevantChanges(Dictionary baseState)
        {
            // Searches depth-first and stops at the first relevant change, so an empty set reports
            // false.
            for(String key : changes.keySet()){
                if(changes.get(key).relevant(baseState.get(key))){
                    return true;
                }
            }
            for(String key : changeSets.keySet()){
                if(changeSets.get(key).hasRelevantChanges(baseState.getDictionary(key, true))){
                    return true;
                }
            }
            return false;
        }
        
        public String toString()
        {
            return super.toString()+"={changes="+changes+"; changeSets="+changeSets+"}";
        }
    }

    /**
     * Replaces a value outright with a stored one. Records of this kind are produced by
     * applyChangesFromDictionary.
     */
    private static class BaseStateSetter implements Change, PLSavable
    {
        private Object oldValue;
    
        public BaseStateSetter(Object value)
        {
            oldValue = value;
        }
    
        public void saveState(PLStateSaver saver) throws StateSaverException
        {
            // Dictionaries and lists use the encoded writers. initWithStateLoader mirrors this by
            // reading the raw value first to learn its kind, then rereading it with the matching
            // decoder.
            if(oldValue instanceof Dictionary){
                saver.putEncodedDictionary("value", (Dictionary)oldValue);
            } else if(oldValue instanceof List){
                saver.putEncodedList("value", (List)oldValue);
            } else {
                saver.putObject("value", oldValue);
            }
        }
    
        public BaseStateSetter(PLStateLoader loader)
        {
        }
    
        public void initWithStateLoader(PLStateLoader loader) throws StateSaverException
        {
            oldValue=loader.get("value");
            if(oldValue instanceof Dictionary){
                oldValue=loader.getSavedDictionary("value");
            } else if(oldValue instanceof List){
                oldValue=loader.getSavedList("value");
            }
        }
    
        @Override
        public Object apply(Object base)
        {
            return oldValue;
        }
    
        @Override
        public Change combine(Change other)
        {
            // Any later change on the key discards this setter. An increment added after a setter
            // therefore applies to the base value, not to the value that was set.
            return other;
        }
    
        @Override
        public boolean relevant(Object base)
        {
            return true;
        }
    }

    public void incrementIntValue(String key, int amount)
    {
        // A zero amount records nothing.
        if (amount != 0)
            change(key, new IncrementIntegerChange(amount));
    }

    /**
     * Converts an absolute value into an increment against the current effective value, meaning
     * base plus pending change. For example, 7 and a new value of 10 record +3. The root lock
     * keeps the read and the write together.
     */
    public void putIntAsIncrement(String key, int newValue)
    {
        synchronized (root) {
            incrementIntValue(key, newValue - getInt(key));
        }
    }
    
    /**
     * Reads the version from base state only, so two calls before submission both produce base
     * version plus 1. LatestSetChange.combine then keeps the later call because equal versions do
     * not favour the earlier one.
     */
    public synchronized void setVersionedValue(String key, Object value)
    {
        Dictionary dict = baseState.getDictionary(key, true);
        int version = dict.getInt("version");
        change(key, new LatestSetChange(value, version));
    }
    
    public Object getVersionedObject(String key)
    {
        // Returns the "value" entry of the effective wrapper, or null when the key holds no
        // dictionary.
        Object obj = get(key);
        if (obj instanceof Dictionary) {
            return ((Dictionary) obj).get("value");
        }
        return null;
    }
    
    public void setIntValueToAtLeast(String key, int minimum)
    {
        change(key, new SetIntegerToAtLeastChange(minimum));
    }

    public void setIntValueToAtMost(String key, int maximum)
    {
        change(key, new SetIntegerToAtMostChange(maximum));
    }

    public void setTrue(String key)
    {
        // Stored as an integer floor of 1, so getBoolean reads it back through conversion and no
        // other floor change can lower it.
        change(key, new SetIntegerToAtLeastChange(1));
    }

    public int getInt(String key)
    {
        return PropertyListFetcher.convertToInt(get(key), 0);
    }
    
    public boolean getBoolean(String key)
    {
        return PropertyListFetcher.convertToBoolean(get(key), false);
    }

    public <T> List<T> getList(String key)
    {
        return PropertyListFetcher.convertToList(get(key), null);
    }
    
    public int getInt(String key, int defaultValue)
    {
        return PropertyListFetcher.convertToInt(get(key), defaultValue);
    }

    public long getLong(String key)
    {
        return PropertyListFetcher.convertToLong(get(key), 0);
    }

    /**
     * Filled lazily, so repeated getChangeTracker calls for a key return the same child.
     */
    private HashMap<String, ChangeTracker> cachedChildrenTrackers;
    
    /**
     * Creating a child inserts empty entries under the key in base state, local data and the
     * change set when they are missing. As a result the key then shows up in keySet and
     * containsKey even if nothing is written.
     */
    public ChangeTracker getChangeTracker(String key)
    {
        ChangeTracker subTracker=null;
        if(cachedChildrenTrackers!=null){
            subTracker=cachedChildrenTrackers.get(key);
        }
        if(subTracker==null){
            Dictionary subBase = baseState.getDictionary(key, false);
            if(subBase==null){
                subBase=new Dictionary();
                baseState.put(key, subBase);
            }
            ChangeSet subPatch = unsubmittedChanges.getSubset(key);
            if(subPatch==null){
                subPatch=new ChangeSet();
                unsubmittedChanges.addSubset(key, subPatch);
            }

            Dictionary subLocal = localPrivateState.getDictionary(key, false);
            if(subLocal==null){
                subLocal=new Dictionary();
                localPrivateState.put(key, subLocal);
            }
            
            subTracker=new ChangeTracker(subBase, subPatch, subLocal, this);
            if(cachedChildrenTrackers==null){
                cachedChildrenTrackers=new HashMap<String, ChangeTracker>();
            }
            cachedChildrenTrackers.put(key, subTracker);
        }
        return subTracker;
    }

    public Object get(String key)
    {
        Object object;
        // The base read happens under the root's lock, and the pending change is applied after the
        // lock is released.
        synchronized (root) {
            object = baseState.get(key);
        }
        return unsubmittedChanges.apply(key, object);
    }

    public synchronized void change(String key, Change change)
    {
        // Runs on the main thread only and locks this tracker, not the root.
        Asserts.CSAssert(Director.isMainThread());
        unsubmittedChanges.addChange(key, change);
    }
    
    /**
     * Turns each leaf of the dictionary into a BaseStateSetter. Nested dictionaries recurse
     * through child trackers, so they become per-key setters rather than one whole replacement.
     */
    void applyChangesFromDictionary(Dictionary oldDict)
    {
        for(String key : oldDict.keySet()){
            Object value=oldDict.get(key);
            if(value instanceof Dictionary){
                getChangeTracker(key).applyChangesFromDictionary((Dictionary)value);
            } else {
                change(key, new BaseStateSetter(value));
            }
        }
    }

    public void addAllToSet(String key, Collection<?> items)
    {
        change(key, new SetItemAdder(items));
    }
    
    /**
     * Records only items missing from the current effective list, and records nothing when all are
     * present. For example, current [a, b] and items [b, c] produce an adder holding c alone.
     */
    public synchronized void addToSetAsIncrement(String key, Collection<?> items)
    {
        List<?> currentValues=getList(key);
        HashSet<Object> itemSet=new HashSet<Object>();
        for(Object item : items){
            itemSet.add(item);
        }
        if(currentValues!=null){
            for(Object value : currentValues){
                itemSet.remove(value);
            }
        }
        if(itemSet.size()>0){
            change(key, new SetItemAdder(itemSet));
        }
    }

    @SuppressWarnings("unchecked")
    protected void updateChildrenTrackers()
    {
        if(cachedChildrenTrackers!=null){
            for(String key : cachedChildrenTrackers.keySet()){
                ChangeTracker tracker=cachedChildrenTrackers.get(key);
                tracker.baseState=baseState.getDictionary(key, false);
                if(tracker.baseState==null){
                    tracker.baseState=new Dictionary();
                    baseState.put(key, tracker.baseState);
                }
                tracker.updateChildrenTrackers();
            }
        }
    }

    public Dictionary getLocalData()
    {
        return localPrivateState;
    }
    
    /**
     * Drops the key from base state and pending changes, along with its cached child so a later
     * getChangeTracker builds a fresh one. Local data under the key is left in place.
     */
    public void removeValue(String key)
    {
        Asserts.CSAssert(Director.isMainThread());
        baseState.remove(key);
        unsubmittedChanges.changes.remove(key);
        unsubmittedChanges.changeSets.remove(key);
        if(cachedChildrenTrackers!=null){
            cachedChildrenTrackers.remove(key);
        }
    }
    
    /**
     * Clears base state, pending changes and the child cache, but keeps local data.
     */
    public void removeAllValues()
    {
        Asserts.CSAssert(Director.isMainThread());
        baseState.clear();
        unsubmittedChanges.changes.clear();
        unsubmittedChanges.changeSets.clear();
        if(cachedChildrenTrackers!=null){
            cachedChildrenTrackers.clear();
        }
    }

    public String toString()
    {
        return super.toString()+"={baseState="+baseState+"; unsubmittedChanges="+unsubmittedChanges+"; localPrivateState="+localPrivateState+"}";
    }

    /**
     * Builds a snapshot by copying base entries, applying pending direct changes, then replacing
     * each nested key with its child's snapshot recursively. Non-dictionary values are shared, not
     * cloned.
     */
    public Dictionary toDictionary()
    {
        Dictionary result=new Dictionary();
        for(String key : baseState.keySet()){
            result.put(key, baseState.get(key));
        }
        for(String key : unsubmittedChanges.changes.keySet()){
            result.put(key, unsubmittedChanges.apply(key, result.get(key)));
        }
        for(String key : unsubmittedChanges.changeSets.keySet()){
            result.put(key, getChangeTracker(key).toDictionary());
        }
        return result;
    }
    
    public Set<String> keySet()
    {
        // Includes keys with pending changes even when applying them would yield null.
        Set<String> keys=new HashSet<String>();
        keys.addAll(baseState.keySet());
        keys.addAll(unsubmittedChanges.changes.keySet());
        keys.addAll(unsubmittedChanges.changeSets.keySet());
        return keys;
    }
    
    public boolean containsKey(String key)
    {
        // Also true for a key whose nested change set is empty, such as a key created only by
        // getChangeTracker.
        return baseState.get(key)!=null || unsubmittedChanges.changes.get(key)!=null || unsubmittedChanges.changeSets.get(key)!=null;
    }

    public void markLocalDataAsModified()
    {
        // Forwarded up the chain of creating trackers.
        root.markLocalDataAsModified();
    }
}
