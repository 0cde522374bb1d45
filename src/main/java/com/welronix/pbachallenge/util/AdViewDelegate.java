/*
 * Decides, per ad view, which animation file, root sequence and configuration an ad uses by
 * running load actions taken from the "pba" dictionary in the ad metadata. loadAnimation builds a
 * context dictionary, stores it in adContexts under the view's ID and feeds it through
 * evaluateActions, whose handlers read and rewrite its keys. configureAnimation later reads the
 * stored context and getRootSequence reads and removes it, so both need an earlier loadAnimation
 * for the same view ID whose context was not dropped by an abort. Any handler can call abort,
 * which marks the context, stops the view's load and discards the stored context.
 */
package com.welronix.pbachallenge.util;

import com.welronix.pbachallenge.game.ExpressionEvaluation;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.sauron.concreteads.AdView;
import com.welronix.system.RemotePackageManager;
import com.welronix.system.ResourceLoader;
import com.welronix.system.crashreport.Asserts;
import com.welronix.system.layout.Layout;
import com.welronix.ui.Director;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.util.CollectionUtilities;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.Random;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AdViewDelegate implements AdView.AdViewAnimatorAdDelegate {
	public static final String PRO_SHOP_BANNER_AD_POINT_NAME = "proshop_featured_banner";
	public static final String PRO_SHOP_BANNER_FILLER_AD_POINT_NAME = "dummyAdPointName";
    /**
     * Maps the "type" string of a load action to its handler; it is filled once in the constructor
     * and only read afterwards.
     */
    private Map<String, AdLoadAction> actionHandlers;
    /**
     * Live load contexts keyed by ad view ID; every access synchronizes on this map, since
     * loadAnimation fills it inside a runnable sent to the main thread while the other callbacks
     * read it on the caller's thread.
     */
    private Map<String, Dictionary> adContexts;
    // Scale factors keyed by ad point name.
    private Map<String, Float> scaleFactors = new HashMap<String, Float>();
    
    public AdViewDelegate() {
    	// scaleFactors is initialized at its declaration, which runs before this constructor body,
    	// so these calls can store into it; both pro shop banner points get the banner scale while
    	// every other point falls back to the default in getScaleFactorForAdPointName.
    	setScaleFactor(AdManager.BANNER_AD_SCALE, PRO_SHOP_BANNER_AD_POINT_NAME);
    	setScaleFactor(AdManager.BANNER_AD_SCALE, PRO_SHOP_BANNER_FILLER_AD_POINT_NAME);
        adContexts = new HashMap<String, Dictionary>();
        actionHandlers = new HashMap<String, AdLoadAction>();
        actionHandlers.put("conditional", new AdLoadAction() {
        	@Override
        	public void evaluate(Dictionary action, Dictionary context) {
        		// A condition that is not a dictionary, including a missing one, aborts the whole
        		// load rather than falling through to either branch.
        		Object condition = action.get("condition");
	    		List<Dictionary> thenActions = CollectionUtilities.objectsOfType(action.getList("then"), Dictionary.class);
	    		List<Dictionary> elseActions = CollectionUtilities.objectsOfType(action.getList("else"), Dictionary.class);
	    		ExpressionEvaluation.Expression expression = null;
	    		if (condition instanceof Dictionary) {
	    			expression = ExpressionEvaluation.parseExpression((Dictionary)condition);
	    		} else {
	    			Log.w("conditional did not contain a dictionary, but instead %s", condition);
	    			abort(context);
	    			return;
	    		}
	    		ExpressionEvaluation.Context expressionContext = new ExpressionEvaluation.Context(); 
	    		expressionContext.saveGame = SaveManager.getCurrentSaveGameOrNull();
	    		// Expressions are evaluated against the current save game, so without one the load
	    		// is aborted instead of picking a branch.
	    		if (expressionContext.saveGame == null) {
	    			Log.w("SaveGame is not available for conditional evaluation. Aborting load of ad.");
	    			abort(context);
	    		} else {
	    			// Any nonzero result counts as true; the chosen branch runs through
	    			// evaluateActions with the same context, so an abort inside it also stops the
	    			// outer action list.
	    			if (expression.evaluate(expressionContext) != 0) {
	    				evaluateActions(thenActions, context);
	    			} else {
	    				evaluateActions(elseActions, context);
	    			}
	    		}
        	}
        });
        
        actionHandlers.put("random", new AdLoadAction() {
        	@Override
        	public void evaluate(Dictionary action, Dictionary context) {
        		List<?> weights = action.getList("weights");
        		List<?> actions = action.getList("actions");
        		
        		int weightsCount = weights == null ? 0 : weights.size();
        		
				// Each weight must pair with exactly one action entry, so mismatched, empty or
				// missing lists abort the load.
				if (actions == null || weightsCount == 0 || (weights.size() != actions.size())) {
        			Log.w("invalid weights/actions count (%d and %d)", weightsCount, actions == null ? 0 : actions.size());
        			abort(context);
        			return;
        		}
				int[] weightsArray = new int[weightsCount];
        		ExpressionEvaluation.Context expressionContext = new ExpressionEvaluation.Context(); 
        		expressionContext.saveGame = SaveManager.getCurrentSaveGameOrNull();
        		if (expressionContext.saveGame == null) {
        			Log.w("SaveGame is not available for random weight evaluation. Aborting load of ad.");
        			abort(context);
        		} else {
	        		int totalWeight = 0;
	        		int index = 0;
	        		for (Object object : weights) {
	        			ExpressionEvaluation.Expression expression = null;
	        			if (object instanceof Dictionary) {
	        				expression = ExpressionEvaluation.parseExpression((Dictionary)object);
	        			} else {
	        				expression = ExpressionEvaluation.parseExpression(String.valueOf(object));
	        			}
	        			// A weight may be a dictionary expression or any other value parsed from
	        			// its string form; each evaluated weight is stored for the roll and added
	        			// to the total.
	        			totalWeight += weightsArray[index] = expression.evaluate(expressionContext);
	        			index++;
	        		}
	        		
	        		/* pick something with probability based on the weights: */
	        		int roll = Random.sharedRandom.nextInt(totalWeight);
	        		// Subtracts weights in order until the roll goes negative; the last index
	        		// stepped past is the pick. Example: weights 2 and 3 give a total of 5; a roll
	        		// of 1 becomes -1 after the first weight, so entry 0 runs, while a roll of 3
	        		// becomes 1 and then -2, so entry 1 runs.
	        		int rolledIndex = 0;
	        		while (roll >= 0 && rolledIndex < weightsCount) {
	        			roll -= weightsArray[rolledIndex];
	        			rolledIndex++;
	        		}
	        		Object rolledActions = actions.get(rolledIndex - 1);
        			// The picked entry goes through convertToList and objectsOfType to get the
        			// action dictionaries that are then run with the same context.
        			List<Dictionary> actionList = CollectionUtilities.objectsOfType(PropertyListFetcher.convertToList(rolledActions, null), Dictionary.class);
	        		
	        		evaluateActions(actionList, context);
        		}
        	}
        	});
        
        actionHandlers.put("setRootData", new AdLoadAction() {
			@Override
			public void evaluate(Dictionary action, Dictionary context) {
        		// Only keys present in the action overwrite the context, so values set from the
        		// metadata or by earlier actions survive when a key is omitted.
        		String sequence = action.getString("sequence");
        		String animation = action.getString("animation");
				Object rotateTime = action.get("rotateTime");
				Object rotateLoops = action.get("rotateLoops");
        		
        		if (sequence != null) {
        			context.put("sequence", sequence);
        		}
				if (rotateTime != null) {
					context.put("rotateTime", rotateTime);
				}
				if (rotateLoops != null) {
					context.put("rotateLoops", rotateLoops);
				}
        		
        		if (animation != null) {
        			boolean isRemote = ResourceLoader.getInstance().isRemoteResource(animation);
        			boolean isLocal = ResourceLoader.getInstance().localResourceExists(animation);
        			
        			String animationName = animation;
        			
        			// A name that is neither remote nor local is taken as relative to the original
        			// file's package. Example: original "pkg:dir/ad" and animation "other" give
        			// "pkg:other", since everything up to the last colon is kept.
        			if (!isRemote && !isLocal) {
        				String originalAnimation = context.getString("originalAnimation", "");
        				int colonIndex = originalAnimation.lastIndexOf(':');
        				
        				if (colonIndex != -1) {
        					animationName = originalAnimation.substring(0, colonIndex + 1) + animation;
        				}
        			}
        			
        			// The resolved name is stored only if the resource exists; otherwise the load
        			// aborts, and the message notes that a package may first need loading by a
        			// loadPackage action.
        			if (ResourceLoader.getInstance().resourceExists(animationName)) {
        				context.put("animation", animationName);
        			} else {
        				Log.w("Setting animation" +
        						 "to %s is invalid because it doesn't exist (%s, args). If this is in another package, load the package first.", animation, animationName);
        				abort(context);
        			}
        		}
        	}
        	});
        
        actionHandlers.put("loadPackage", new AdLoadAction() {
        	@Override
        	public void evaluate(Dictionary action, Dictionary context) {
            	String packageURL = action.getString("url");
            	RemotePackageManager packageManager = RemotePackageManager.getSharedManager();
            	// Only URLs the package manager recognizes as remote packages are passed to the
            	// view, with retainDays from the original metadata defaulting to 2.
            	if (!packageManager.isRemotePackage(packageURL)) {
            		Log.w("Cannot load %s because it is not a remote package", packageURL);
            		abort(context);
            	} else {
                    AdView adView = (AdView)context.get("adView");
            		if (adView.loadPackage(packageURL, context.getDictionary("originalMetadata").getInt("retainDays", 2))) {
            			Log.w("Could not load %s", packageURL);
            			abort(context);
            		}
            	}
        	}
        	});
        
        actionHandlers.put("configureAnimation", new AdLoadAction() {
        	@Override
        	public void evaluate(Dictionary action, Dictionary context) {
        		// The first configureAnimation action to run wins; later ones leave the stored
        		// list untouched.
        		if (!context.containsKey("configuration")) {
	        		List<?> configuration = action.getList("configuration");
	        		context.putList("configuration", configuration);
        		}
        	}
        	});
        
        actionHandlers.put("abort", new AdLoadAction() {
        	@Override
        	public void evaluate(Dictionary action, Dictionary context) {
        		abort(context);
        	}
        	});
    }
    
    @Override
    public Animation loadAnimation(final AdView adView, final String animationFilePath, final Dictionary adMetadata) {
    	// The load runs through Director.runOnMainThread, and result is read straight after that
    	// call returns.
    	RunnableWithResult<Animation> runnable = new RunnableWithResult<Animation>() {
    		@Override
    		public void run() {
    			result = loadAnimation();
    		}
    		
    		private Animation loadAnimation() {
		    	final Dictionary context = new Dictionary();
		    	String adViewID = adView.getAdViewID();
		    	
		    	Object oldContext;
		    	
		    	synchronized (adContexts) {
		    		// A leftover context for the same view ID is replaced, logged and reported
		    		// through CSAssert; the new context is used either way.
		    		oldContext = adContexts.put(adViewID, context);
		    		if (oldContext != null) {
		    			Log.w("already contained a context for %s: %s", adViewID, oldContext);
		    		}
		    	}
		    	Asserts.CSAssert(oldContext == null, "already contained a context for %s: %s. Replaced it with new context (%s).", adViewID, oldContext, context);
		    	
		    	if (adMetadata != null) {
		    		context.put("originalMetadata", adMetadata);
		    	}
		    	// The sequence defaults to "ad" when there is no metadata or no sequence entry in
		    	// it.
		    	context.put("sequence", adMetadata == null ? "ad" : adMetadata.getString("sequence", "ad"));
		    	context.put("animation", animationFilePath); // Load actions may replace this with a different file.
		    	context.put("originalAnimation", animationFilePath); // Put this separately in case we need to find another file in the same package.
		    	context.put("adView", adView);
		            
		    	// default these two values to the values found in the metadata
		    	Dictionary pba = (adMetadata == null ? Dictionary.EMPTY_DICTIONARY : adMetadata.getDictionary("pba", true));
		    	// With no metadata the pba dictionary is EMPTY_DICTIONARY, so the rotation values
		    	// come from getFloat's defaults and no load actions are found.
		    	context.put("rotateTime", Float.valueOf(pba.getFloat("rotateTime")));
		    	context.put("rotateLoops", Float.valueOf(pba.getFloat("rotateLoops")));
			    
		    	List<Dictionary> loadActions = CollectionUtilities.objectsOfType(pba.getList("loadActions"), Dictionary.class);
		    	evaluateActions(loadActions, context);
		        
		        Animation animation;
		    	// An aborted run has already discarded the stored context and stopped the view's
		    	// load, so null is returned without trying to load a file.
		    	if (context.getBoolean("aborted")) {
		    		animation = null;
		    	} else {
		    		float scaleFactorToUse = getScaleFactorForAdPointName(adView.getAdPoint());
					// Loads the file named by the context, possibly rewritten by setRootData, at
					// the ad point's scale; a failed load aborts too, which also removes the
					// stored context.
					animation = Animation.load(context.getString("animation"), true, scaleFactorToUse);
		    		if (animation == null) {
		    			Log.w("Unable to load animation %s", context.get("animation"));
		    			abort(context);
		    		}
		    	}
		    	return animation;
    		}
    	};
    	Director.runOnMainThread(runnable, true);
    	return runnable.result;
    }
    
    @Override
    public void configureAnimation(AdView adView, Animation animation, Dictionary adMetadata) {
    	String adViewID = adView.getAdViewID();
    	
    	Dictionary context;
    	
    	synchronized (adContexts) {
    		context = adContexts.get(adViewID);
    	}
    	
    	// Applies the list saved by a configureAnimation action; the context is only read here,
    	// leaving it in place for getRootSequence.
    	AnimationDelegate.configureAnimation(animation, CollectionUtilities.objectsOfType(context.getList("configuration"), Dictionary.class));
    }
    
    private boolean isProshopBannerAd(String adPointName) {
    	return adPointName.equals(PRO_SHOP_BANNER_AD_POINT_NAME) ||
    			adPointName.equals(PRO_SHOP_BANNER_FILLER_AD_POINT_NAME);
    }
    
    @Override
    public AdView.AdViewAnimationViewDelegate createDelegate(AdView adView, Animation animation, Dictionary adMetadata) {
    	AnimatorAdDelegate animatorAdDelegate = new AnimatorAdDelegate(adView);
    	// The delegate gets the same ad-point scale factor that loadAnimation used for the
    	// animation.
    	animatorAdDelegate.setAnimationScaleFactor(getScaleFactorForAdPointName(adView.getAdPoint()));
    	return animatorAdDelegate;
    }
    
    @Override
    public AnimationSequence getRootSequence(AdView adView, Animation animation, Dictionary adMetadata) {
    	AnimationSequence sequence;
    	Dictionary context;
    	String adViewID = adView.getAdViewID();
    	
    	synchronized (adContexts) {
    		context = adContexts.get(adViewID);
    		// This is the last use of the context, so it is removed here and later lookups for
    		// this view ID find nothing.
    		adContexts.remove(adViewID);
    	}
    	
    	sequence = animation.getSequence(context.getString("sequence"));
    	if (sequence == null) {
    		// When the named sequence is missing, the available sequence names are logged
    		// comma-separated, the load is aborted and null is returned.
    		Log.w("animation didn't contain a sequence %s (context=%s)", context.getString("sequence"), context);
    		String sequenceList = "";
    		for (AnimationSequence seq : animation.getSequences()) {
				sequenceList += seq.getName() + ",";
			}
    		Log.i("Animation \"%s\" had the following sequences: %s", context.getString("animation"), sequenceList);
    		abort(context);
    	} else {
    		// The proshop banner ad's refresh time is based on how long the sequence takes to loop, when loops are given
    		if (isProshopBannerAd(adView.getAdPoint())) {
    			float refresh = context.getFloat("rotateTime");
    			float loops = context.getFloat("rotateLoops");
    			// Example: a sequence lasting 2.5 with rotateLoops 4 gives a refresh of 10; with
    			// rotateLoops 0 the product is 0 and rotateTime is used instead.
    			float refreshAmount = sequence.getDuration() * loops;
    			if (refreshAmount > 0) {
    				refresh = refreshAmount;
    			}
    			AdManager.getBannerAdPoint().setRefreshInterval(refresh);
    		}
			
    	}
    	return sequence;
    }
    
    /**
     * Runs actions in order, skipping any whose type has no handler, and stops as soon as the
     * shared context is marked aborted; a null list does nothing.
     */
    private void evaluateActions(List<Dictionary> actions, Dictionary context) {
    	if (actions == null) {
    		return;
    	}
    	for (Dictionary action : actions) {
    		String type = action.getString("type");
    		AdLoadAction handler = actionHandlers.get(type);
    		if (handler == null) {
    			Log.w("No handler for action type %s; skipping", type);
    		} else {
    			handler.evaluate(action, context);
    		}
    		if (context.getBoolean("aborted")) {
    			return;
    		}
    	}
    }
    
    private void abort(Dictionary context) {
    	if (context == null) {
    		Asserts.CSAssert(false, "null context passed to abort.");
    		return;
    	}
    	// The context must carry the adView entry, which loadAnimation puts in before any action
    	// runs or any abort can happen.
    	AdView adView = (AdView)context.get("adView");
    	String adPointName = adView.getAdPoint();
    	Log.d("Aborting load of %s (%s)", adPointName, context.get("originalAnimation"));
    	// This flag is what makes evaluateActions stop and loadAnimation return null for this
    	// context.
    	context.putBoolean("aborted", true);
    	adView.abortLoadingAd();
    	synchronized (adContexts) {
    		// Contexts are stored by ad view ID, so remove by the same key.
    		adContexts.remove(adView.getAdViewID());
    	}
    }
    
    // Use this method to modify the scale factor for a given ad point.
    public void setScaleFactor(float scaleFactor, String forAdPointName) {
    	synchronized (scaleFactors) {
    		scaleFactors.put(forAdPointName, scaleFactor);
    	}
    }
    
    public float getScaleFactorForAdPointName(String adPointName) {
    	// Ad points without a stored factor fall back to Layout.DEFAULT_IMAGE_SCALE.
    	float scaleFactor = Layout.DEFAULT_IMAGE_SCALE;
    	synchronized (scaleFactors) {
    		Float floatVal = scaleFactors.get(adPointName);
    		if (floatVal != null) {
    			scaleFactor = floatVal;
    		}
    	}
    	return scaleFactor;
    }
    
    /**
     * Handlers get the action dictionary and the shared context; they pass results on by writing
     * into the context, or call abort to stop the load.
     */
    private static interface AdLoadAction {
    	public void evaluate(Dictionary action, Dictionary context);
    }
}
