/*
 * Runs one Runnable as its CommonAction step, either supplied directly or built to invoke a named
 * method on a target through reflection.
 */
package com.welronix.ui.action;

import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.Log;
import com.welronix.util.ReflectionUtils;

import java.lang.reflect.Method;

public class CallFunctionAction extends CommonAction {
	
	final private Runnable runnable;
		
	public CallFunctionAction(Runnable runnable) {
		this.runnable=runnable;
	}
		
	public CallFunctionAction(final Object target, String selectorName) {
		final Method method=ReflectionUtils.findMethod(target, selectorName);
		// Looking the method up now makes an unknown name fail at construction rather than when
		// the action runs.
		if(method==null) {
			throw new IllegalArgumentException("Method of name \""+selectorName+"\" was not found on object of type "
					+target.getClass().getCanonicalName()+" ("+target+").");
		}
		
		this.runnable=new Runnable() {
			@Override
			public void run() {
				ReflectionUtils.executeMethod(method, target);
			}
		};
	}
	
	/**Loader Constructor
	 * TODO cannot be saved or loaded.
	 */
	protected CallFunctionAction(PLStateLoader loader) {
		super(loader);
		// runnable is final, so it must be assigned; a loaded instance has nothing to call, since
		// loading only logs.
		runnable = null;
	}

	/*TODO this cannot be saved or loaded currently
	 * @see com.welronix.ui.action.Action#initWithStateLoader(com.welronix.system.saving.propertylist.PLStateLoader)
	 */
	@Override
	public void initWithStateLoader(PLStateLoader loader)  {
		Log.tagD("CallFunctionAction", "Saving/Loading CallFunctionActions is not implemented");
	}

	public void saveState(PLStateSaver saver) {
		Log.tagD("CallFunctionAction", "Saving/Loading CallFunctionActions is not implemented");
	}

	@Override
	protected void doAction() {
		// Called directly on the current thread, so any exception from the runnable propagates out
		// of doAction.
		runnable.run();
	}
	
}
