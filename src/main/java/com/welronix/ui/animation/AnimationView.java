/*
 * Plays an AnimationSequence by building one subview for each AnimatedViewInfo in the sequence and
 * pairing each subview with an AnimationViewContext that drives it over time. setSequence
 * subscribes to the sequence's change notifications, sizes the view and calls setupViews.
 * setupViews reuses cached subviews by identifier when the Animation is unchanged, and otherwise
 * asks the Delegate or instantiates a default class. update advances currentTime by frame deltas
 * and handles looping or finishing, while setCurrentTime seeks directly. The keyframe and view
 * notifications only mark flags and a per-view refresh set, which the next update or
 * setCurrentTime consumes.
 */
package com.welronix.ui.animation;

import com.welronix.ui.View;
import com.welronix.ui.animation.AnimationSequence.AnimationViewContext;
import com.welronix.ui.view.ImageView;
import com.welronix.ui.view.Label;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyListFetcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AnimationView extends View{

    // For each Type of view, this is the Class that will be instantiated for
    // views of that type.
    private static Class<? extends View>[] CLASS_FOR_TYPE = new Class[] { ImageView.class, AnimationView.class, Label.class, View.class, };
    
    private AnimationSequence sequence;
    private Animation animation;
    /**
     * Maps each view identifier to its current subview. getView and setView look views up here,
     * and setupViews uses it as the source of views to reuse.
     */
    private HashMap<String, View> subviewCache = new HashMap<String, View>();
    /**
     * Set by viewsChanged and cleared by recreateViews, which runs at the start of the next update
     * or setCurrentTime.
     */
    private boolean viewsNeedRecreate;
    private boolean needsRefresh; //this is for the updates flag
    private float currentTime;
    private boolean done;
    private Delegate delegate;
    private HashSet<AnimatedViewInfo> viewsNeedingRefresh; // if this is non-null, then only these views need to be refreshed; others can be ignored
    /**
     * Filled in the same order that setupViews adds subviews, so setView can use a context's index
     * as the subview insertion index.
     */
    private List<AnimationViewContext> contexts = new ArrayList<AnimationViewContext>();
    
    /** 
     * Sometimes exceptions are thrown during setup.
     * We want to know the exact context that this happened in, so we stick this on the exception,
     * and then when we get the message we also get the list of sequences being set up.
     */
    private static class AnimationSetupException extends RuntimeException{
        /**
         * Built lazily from path and cached until addContext changes the path.
         */
        private String message;
        private String path;
        
        public AnimationSetupException(String path, Throwable cause){
            super(cause);
            this.path = path;
        }
        
        @Override
        public String getMessage(){
            if(message == null){
                message = "Error setting up views in " + path;
            }
            return message;
        }
        
        /**
         * Called as the exception passes out through each enclosing setupViews. For example, path
         * "inner" becomes "outer/inner", and the cached message is dropped so getMessage rebuilds
         * it.
         */
        public void addContext(String name){
            path = name + "/" + path;
            message = null;
        }
    }
    
    /**
     * Returning null from willLoadView lets setupViews create the default class. Returning null or
     * the same view from didLoadView keeps that view, and any other return value replaces it.
     * applyStaticConfig runs only when the sequence has static config for the view. The two
     * sequence callbacks come from update when playback reaches the end.
     */
    public static interface Delegate{

        public View willLoadView(AnimationView animationView, AnimatedViewInfo viewInfo);
        public View didLoadView(AnimationView animationView, View newView, AnimatedViewInfo viewInfo);
        public void applyStaticConfig(AnimationView animationView, AnimatedViewInfo viewInfo, View view);

        public void didFinishSequence(AnimationView animationView, AnimationSequence sequence);
        public void willLoopSequence(AnimationView animationView, AnimationSequence sequence);
    }
    
    /**
     * Does nothing in every callback, and both load hooks return null, so the default view
     * creation and the views it produces are kept.
     */
    public static class DelegateAdapter implements Delegate{

        @Override
        public View willLoadView(AnimationView animationView, AnimatedViewInfo viewInfo) {
            return null;
        }
        
        @Override
        public View didLoadView(AnimationView animationView, View newView, AnimatedViewInfo viewInfo) {
            return null;
        }

        @Override
        public void applyStaticConfig(AnimationView animationView, AnimatedViewInfo viewInfo, View view) {
        }

        @Override
        public void didFinishSequence(AnimationView animationView, AnimationSequence sequence) {
        }
        @Override
        public void willLoopSequence(AnimationView animationView, AnimationSequence sequence) {
        }
        
    }
    
    public AnimationView(){
        super();
    }
    
    public Delegate getDelegate(){
        return delegate;
    }
    
    public void setDelegate(Delegate delegate){
        this.delegate = delegate;
    }
    
    /**
     * Seeks to an absolute time. Negative input becomes 0, and a looping sequence wraps, so with
     * duration 2 and time 5.5, loops is 2 and the time becomes 1.5. A non-looping time past the
     * end is kept as given and marks the view done.
     */
    public void setCurrentTime(float time){
        if(time < 0) time = 0;
        // Captured before the state changes so that setNeedsUpdates is called only when the result
        // actually flips.
        boolean oldNeedsUpdates = needsUpdates();
        float duration = sequence != null ? sequence.getDuration() : 0;
        if(sequence != null && sequence.getLoops() && time > duration){
            int loops = (int) (time / duration);
            time -= loops * duration;
        }
        currentTime = time;
        done = currentTime >= duration;
        boolean newNeedsUpdates = needsUpdates();
        if(newNeedsUpdates != oldNeedsUpdates){
            setNeedsUpdates(newNeedsUpdates);
        }
        // Pending recreation runs first so that the seek below reaches the rebuilt contexts rather
        // than discarded ones.
        if(viewsNeedRecreate){
            recreateViews();
        }
        for (Iterator<AnimationViewContext> iterator = contexts.iterator(); iterator.hasNext();) {
            AnimationViewContext context = iterator.next();
            // setTime positions each context at an absolute time, whereas update in update(float)
            // advances it by a delta.
            context.setTime(currentTime);
        }
    }
    
    public float getCurrentTime(){
        return currentTime;
    }
    
    /**
     * Nothing happens when the same sequence is set again. The second argument of addObserver
     * names the handler method as a string, so the private handlers below must keep these names.
     */
    public void setSequence(AnimationSequence newSequence) {
        if(sequence != newSequence){
            NotificationCenter center = NotificationCenter.getDefaultCenter();
            if(sequence != null){
                center.removeObserver(this, "CSAnimationSequenceKeyframesChanged", sequence);
                center.removeObserver(this, "CSAnimationSequenceViewsChanged", sequence);
                center.removeObserver(this, "CSAnimationSequenceStaticConfigChanged", sequence);
            }
            
            if(newSequence != null){
                center.addObserver(this, "keyframesChanged", "CSAnimationSequenceKeyframesChanged", newSequence);
                center.addObserver(this, "viewsChanged", "CSAnimationSequenceViewsChanged", newSequence);
                center.addObserver(this, "staticConfigChanged", "CSAnimationSequenceStaticConfigChanged", newSequence);
            }
            boolean oldNeedsUpdates = needsUpdates();
            HashMap<String, View> oldSubviewCache = null;
            // Playback restarts at 0, and a sequence of zero duration or no sequence at all counts
            // as already done.
            currentTime = 0;
            sequence = newSequence;
            
            if(sequence != null){
                setSize(sequence.getWidth(), sequence.getHeight());
                done = (sequence.getDuration() == 0);
            }else{
                setSize(0, 0);
                done = true;
            }
            
            boolean newNeedsUpdates = needsUpdates();
            if(oldNeedsUpdates != newNeedsUpdates){
                setNeedsUpdates(newNeedsUpdates);
            }
            
            Animation newAnimation = sequence != null ? sequence.getAnimation() : null;
            // A different Animation means identifiers will not match, so oldSubviewCache stays
            // null and every view is built fresh.
            if(animation != newAnimation){
                animation = newAnimation;
                // the names of subviews won't match because the new animation
                // has different subviews.  So just set up the views from scratch.
                // Clearing out the cache here prevents it from ending up with a bunch 
                // of entries from the previous animation.
                subviewCache.clear();
            }
            else{
                // With the same Animation, the old map becomes the reuse source for setupViews,
                // while a new map sized to the view count collects this setup's views.
                oldSubviewCache = subviewCache;
                if(sequence != null){
                    Collection<AnimatedViewInfo> views = sequence.getViews();
                    subviewCache = new HashMap<String, View>(views.size());
                }
                else{
                    subviewCache = new HashMap<String, View>(0);
                }
            }

            setupViews(oldSubviewCache);
        }
    }
        
    public AnimationSequence getSequence(){
        return sequence;
    }
    
    @Override
    protected boolean needsUpdates(){
        // With a sequence, we need updates until we're finished playing or while a refresh is pending.
        return (sequence != null && (!done || needsRefresh)) || super.needsUpdates();
    }
    
    /**
     * Passes the live cache as the reuse source, so views still cached are kept and any view
     * dropped by viewsChanged is rebuilt. The refresh subset is discarded because the new contexts
     * are already updated to currentTime.
     */
    private void recreateViews(){
        setupViews(subviewCache);
        viewsNeedRecreate = false;
        if(viewsNeedingRefresh != null){
            viewsNeedingRefresh = null;
        }
    }
    
    @Override
    protected void update(float dt){
        // Copied before the flag is cleared so that the else branch below still acts on this
        // frame's refresh request.
        boolean needsRefresh = this.needsRefresh;
        if(needsRefresh){
            setNeedsRefresh(false);
        }
        
        if(viewsNeedRecreate){
            recreateViews();
        }
        
        if(!done && sequence != null){
            currentTime += dt;
            float duration = sequence.getDuration();
            float deltaToDuration = 0;
            // Clamps any overshoot. With duration 2, time 1.9 and dt 0.3, the time becomes 2.2, so
            // deltaToDuration is 0.2, the time is set to 2 and dt is cut to 0.1, and contexts
            // advance only to the end. Landing exactly on the duration does nothing here, and the
            // next frame's overshoot triggers the end handling instead.
            if(duration > 0 && currentTime >= duration){
                deltaToDuration = currentTime - duration;
                currentTime = duration;
                dt -= deltaToDuration;
            }

            for (Iterator<AnimationViewContext> iterator = contexts.iterator(); iterator.hasNext();) {
                AnimationViewContext context = iterator.next();
                context.update(dt);
            }
            
            if(viewsNeedingRefresh != null){
                viewsNeedingRefresh = null;
            }

            if(deltaToDuration > 0){
                if(sequence.getLoops() && delegate != null){
                    delegate.willLoopSequence(this, sequence);
                }

                if(currentTime >= sequence.getDuration()){
                    if(sequence.getLoops()){
                        // Looping rewinds every context and recursively plays the 0.2 leftover
                        // from the example above, so that time is not lost. The recursive call
                        // also runs super.update for that leftover.
                        currentTime = 0;
                        for (Iterator<AnimationViewContext> iterator = contexts.iterator(); iterator.hasNext();) {
                            AnimationViewContext context = iterator.next();
                            context.reset();
                        }
                        update(deltaToDuration);
                    }else{
                        // Finishing sets done, which can turn needsUpdates off. Restoring dt then
                        // hands super.update the full frame delta.
                        boolean oldNeedsUpdates = needsUpdates();
                        done = true;
                        boolean newNeedsUpdates = needsUpdates();
                        if(oldNeedsUpdates != newNeedsUpdates){
                            setNeedsUpdates(newNeedsUpdates);
                        }
                        if(delegate != null){
                            delegate.didFinishSequence(this, sequence);
                        }
                        dt += deltaToDuration;
                    }
                }
            }
        }
        else{
            // Runs when playback is finished or there is no sequence. A pending refresh re-seeks
            // contexts to the unchanged time, either all of them when the set is null or only the
            // listed views.
            if(needsRefresh){
                for (Iterator<AnimationViewContext> iterator = contexts.iterator(); iterator.hasNext();) {
                    AnimationViewContext context = iterator.next();
                    if(viewsNeedingRefresh == null || viewsNeedingRefresh.contains(context.animatedView)){
                        context.setTime(currentTime);
                    }
                }
                if(viewsNeedingRefresh != null){
                    viewsNeedingRefresh = null;
                }
            }
            
        }
        super.update(dt);
    }
    
    /**
     * Rebuilds all subviews and contexts in sequence order. Each view comes from the old cache by
     * identifier, then from willLoadView, then from CLASS_FOR_TYPE. Any RuntimeException is
     * rethrown as an AnimationSetupException naming this sequence, and a nested one gets this name
     * prepended. Views added before the failure stay attached.
     */
    private void setupViews(HashMap<String, View> oldSubviewCache){
        removeAllSubviews();
        contexts.clear();
        
        if(sequence != null){
            try {
                for (AnimatedViewInfo viewInfo : sequence.getViews()) {
                    View newView = null;
                    AnimationViewContext context = null;
                    
                    if(oldSubviewCache != null){
                        newView = oldSubviewCache.get(viewInfo.getIdentifier());
                    }
                    
                    if(newView == null){
                        // There isn't an old view, so we create a view from scratch.
                        if(delegate != null){
                            newView = delegate.willLoadView(this, viewInfo);
                        }
                        if(newView == null){
                            // set up something default.
                            try {
                                // newInstance needs an accessible no-argument constructor on the
                                // mapped class. A nested AnimationView inherits the delegate so
                                // its own subviews go through the same hooks.
                                newView = CLASS_FOR_TYPE[viewInfo.getType().ordinal()].newInstance();
                                if(delegate != null){
                                    // If the view has subviews of its own, we would like its subviews
                                    // to have the same delegate methods applied to them.
                                    if(viewInfo.getType() == AnimatedViewInfo.Type.ANIMATION_VIEW){
                                        ((AnimationView)newView).setDelegate(delegate);
                                    }
                                }
                            } catch (Exception e) {
                                // Wrap any instantiation failure in a standard RuntimeException.
                                e.printStackTrace();
                                throw new RuntimeException("Unexpected exception creating view", e);
                            }
                        }
                        // The final argument is true for newly created views and false for reused
                        // ones.
                        context = new AnimationViewContext(viewInfo, newView, sequence, true);
                        context.update(currentTime);
                        if(delegate != null){
                            View delegateReturn = delegate.didLoadView(this, newView, viewInfo);
                            if(delegateReturn == null || delegateReturn == newView){
                                // Leave the new view and context as is.
                            }
                            else{
                                // The delegate replaced the view, so build a context for the replacement.
                                context = new AnimationViewContext(viewInfo, delegateReturn, sequence, true);
                                context.update(currentTime);
                                newView = delegateReturn;
                            }
                        }
                        // Only new views get their ID set here, since reused views keep the ID
                        // from the setup that created them.
                        newView.setID(viewInfo.getIdentifier());
                    }
                    else{
                        // we have a view to reuse from the last setup.
                        context = new AnimationViewContext(viewInfo, newView, sequence, false);
                        context.update(currentTime);
                    }
    
                    // Every view is recorded, so the next setup with the same Animation can reuse
                    // it.
                    subviewCache.put(viewInfo.getIdentifier(), newView);
                    contexts.add(context);
                    addSubview(newView);
                    
                    // Runs for reused views too, so blending and delegate configuration are
                    // reapplied on every setup.
                    applyStaticConfig(viewInfo, newView);
                    
                }
            }catch(AnimationSetupException ex){
                ex.addContext(sequence.getName());
                throw ex;
            }catch(RuntimeException ex){
                throw new AnimationSetupException(sequence.getName(), ex);
            }
        }
    }
    
    /**
     * The packed value is split in two halves. For example, 0x00030004 gives source 3 and
     * destination 4, and that same pair is used for both the color and alpha arguments. The
     * delegate is consulted only when static config exists for the view.
     */
    private void applyStaticConfig(AnimatedViewInfo viewInfo, View view){
        Dictionary staticConfig = sequence.getStaticConfig(viewInfo);
        if(staticConfig != null){
            Object blendingModeRaw = staticConfig.get("CSBlendingMode");
            if(blendingModeRaw != null){
                // source factor in the high 16 bits, destination factor in the low 16 bits
                int blendingMode = PropertyListFetcher.convertToInt(blendingModeRaw, 66307);
                view.getOpenGLState().setBlendFunction(blendingMode >> 16, blendingMode & 0xFFFF, 
                        blendingMode >> 16, blendingMode & 0xFFFF);
            }
            if(delegate != null){
                delegate.applyStaticConfig(this, viewInfo, view);
            }
        }
    }
    
    /**
     * Recomputes needsUpdates around the change, because needsUpdates depends on this flag while a
     * sequence is set.
     */
    private void setNeedsRefresh(boolean needsRefresh){
        boolean oldNeedsUpdates = needsUpdates();
        this.needsRefresh = needsRefresh;
        boolean newNeedsUpdates = needsUpdates();
        if(oldNeedsUpdates != newNeedsUpdates){
            setNeedsUpdates(newNeedsUpdates);
        }
    }
    
    /**
     * A notification that names a view adds it to the refresh subset, so a later refresh while
     * stopped re-seeks only the listed views.
     */
    private void keyframesChanged(Notification notification){
        Map userInfo = notification.getUserInfo();
        AnimatedViewInfo view = (AnimatedViewInfo)userInfo.get("CSAnimationSequenceView");
        if(view != null){
            if(viewsNeedingRefresh == null){
                viewsNeedingRefresh = new HashSet<AnimatedViewInfo>();
            }
            viewsNeedingRefresh.add(view);
        }
        setNeedsRefresh(true);
    }
    
    /**
     * Removing the named view from the cache makes recreateViews build that one view fresh while
     * reusing the others.
     */
    private void viewsChanged(Notification notification){
        viewsNeedRecreate = true;
        Map userInfo = notification.getUserInfo();
        if(userInfo != null){
            AnimatedViewInfo view = (AnimatedViewInfo)userInfo.get("CSAnimationSequenceView");
            if(view != null){
                View oldView = subviewCache.get(view.getIdentifier());
                if(oldView != null){
                    subviewCache.remove(view.getIdentifier());
                }
            }
        }
        setNeedsRefresh(true);
    }
    
    /**
     * Reapplies static config straight away, without waiting for an update, but only when a
     * delegate is set and the view is cached.
     */
    private void staticConfigChanged(Notification notification){
        if(delegate != null){
            Map userInfo = notification.getUserInfo();
            AnimatedViewInfo viewInfo = (AnimatedViewInfo)userInfo.get("CSAnimationSequenceView");
            View view = subviewCache.get(viewInfo.getIdentifier());
            if(view != null){
                applyStaticConfig(viewInfo, view);
            }
        }
    }
    
    /**
     * For "a.b.c", "a" is looked up here and "b.c" is resolved recursively inside it. A trailing
     * period, as in "a.", just looks up "a". A missing view, or a parent that is not an
     * AnimationView, yields null.
     */
    public View getView(String path){
        // A path of the form "name.child" looks up "child" inside the nested AnimationView "name".
        String childPath = null;
        int periodIndex = path.indexOf('.');
        if(periodIndex != -1){
            if(periodIndex + 1 < path.length()){
                childPath = path.substring(periodIndex + 1);
            }
            path = path.substring(0, periodIndex);
        }
        
        View view = subviewCache.get(path);
        if(childPath != null){
            if(view instanceof AnimationView){
                view = ((AnimationView)view).getView(childPath);
            }else{
                view = null;
            }
        }
        return view;
    }
    
    /**
     * Takes a plain identifier, and dotted paths are not resolved. The old view's context index
     * becomes the insertion index for the new subview, and a fresh context is created for it and
     * seeked to currentTime. Throws IllegalArgumentException for an unknown identifier and
     * RuntimeException if no context holds the old view.
     */
    public void setView(View newView, String path){
        View oldView = subviewCache.get(path);
        if(oldView != null){
            int numViews = contexts.size();
            int contextToReplaceIndex;
            for(contextToReplaceIndex = 0; contextToReplaceIndex < numViews; contextToReplaceIndex++){
                if(contexts.get(contextToReplaceIndex).csView == oldView) break;
            }
            if(contextToReplaceIndex < numViews){
                AnimatedViewInfo viewInfo = sequence.getView(path);
                removeSubview(oldView);
                insertSubview(newView, contextToReplaceIndex);
                
                AnimationViewContext context = new AnimationViewContext(viewInfo, newView, sequence, true);
                contexts.set(contextToReplaceIndex, context);
                context.update(currentTime);
                
                subviewCache.put(path, newView);
            }else{
                throw new RuntimeException("Internal inconsistency: missing context for view " + path + ". (view = " + newView + ")");
            }
        }else{
            throw new IllegalArgumentException("View specified (" + path + ") does not exist in this AnimationView");
        }
    }
}
