/*
 * Provides the shared click handling for button-like controls. click() applies the push, switch or
 * radio behavior to the selected state, plays the optional click sound, logs an analytics event
 * when enabled, then posts a notification and calls listeners in the order they were added. A
 * target object and method can be bound by reflection through the nested TargetListener, which
 * sits in the same listener list and is replaced on each new binding. Behavior, click sound, tap
 * logging and the target binding are written by saveState and read back by initWithStateLoader
 * under the same keys.
 */
package com.welronix.ui.control;

import com.welronix.system.analytics.Analytics;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.system.sound.SoundEffect;
import com.welronix.ui.View;
import com.welronix.util.NotificationCenter;
import com.welronix.util.ReflectionUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An abstract class that controls should extend from if they are button-like.
 * 
 * @param <T> The concrete button type passed to listeners
 * 
 */
public abstract class AbstractButton<T extends AbstractButton<T>> extends Control {
    /**
     * Posted through the default NotificationCenter on every click, with the clicked button as the
     * notification object, before any listener runs.
     */
    public final static String BUTTON_CLICKED_NOTIFICATION = "ButtonClickedNotification";

    /**
     * Receives the clicked button typed as T, after click() has already changed the selection,
     * played the sound and logged the tap.
     */
    public interface Listener<T> {
        public void buttonClicked(T button);
    }

    public enum Behavior {
        /** The button behaves like a normal push button */
        PUSH_BUTTON,
        /** The button behaves like a switch---when you click it, it toggles between selected and unselected */
        SWITCH,
        /**
         * The button is part of a set of radio buttons---when you click it, unselect all others in the set and select
         * this one.
         */
        RADIO,
    }

    /**
     * Defaults to PUSH_BUTTON; a state loader changes it only for the strings "Switch" or "Radio",
     * so any other saved value keeps the default.
     */
    private Behavior behavior = Behavior.PUSH_BUTTON;

    /* Listeners */
    private List<Listener<T>> listeners = new ArrayList<Listener<T>>();
    /**
     * At most one reflection-based listener is bound at a time; it is also an entry in listeners,
     * so rebinding must remove the old one from there first.
     */
    private TargetListener targetListener = null;

    private CharSequence title;
    /**
     * When true, each click logs a "Button Tapped" analytics event; logTapName overrides the
     * identifier only when it is non-empty.
     */
    private boolean logTap;
    private String logTapName;

    private SoundEffect clickSound;

    public AbstractButton() {
    }

    public AbstractButton(PLStateLoader stateLoader) {
        super(stateLoader);
    }

    /**
     * Copies only behavior and click sound from the template; title, listeners, target binding and
     * tap logging start empty, and a null template gives the defaults.
     */
    protected AbstractButton(AbstractButton<T> template) {
        if (template != null) {
            behavior = template.behavior;
            clickSound = template.clickSound;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException {
        super.initWithStateLoader(stateLoader);
        // Only "Switch" and "Radio" are recognized; a missing key or any other string leaves the
        // current behavior.
        String behaviorStr = stateLoader.getString("behavior");
        if ("Switch".equals(behaviorStr)) {
            behavior = Behavior.SWITCH;
        } else if ("Radio".equals(behaviorStr)) {
            behavior = Behavior.RADIO;
        }
        String sound = stateLoader.getString("clickSound");
        if (sound != null) {
            clickSound = SoundEffect.getSoundEffectNamed(sound);
        }
        // loadListener gives null when nothing usable was saved, and addListener ignores null, so
        // a button without a saved target loads cleanly.
        targetListener = TargetListener.loadListener(stateLoader, this);
        addListener(targetListener);
        logTap = stateLoader.getBoolean("logTap");
        // The name is read only when logging was saved as enabled, matching saveState, which
        // writes it only in that case.
        if (logTap) {
            logTapName = stateLoader.getString("logTapName");
        }
    }

    @Override
    public void saveState(PLStateSaver stateSaver) throws StateSaverException {
        super.saveState(stateSaver);
        if (clickSound != null && clickSound.getName() != null) {
            stateSaver.putString("clickSound", clickSound.getName());
        }

        // PUSH_BUTTON leaves the string null, which is neither "Switch" nor "Radio" and so loads
        // back as the default push behavior.
        String behaviorStr = null;
        switch (behavior) {
        case SWITCH:
            behaviorStr = "Switch";
            break;
        case RADIO:
            behaviorStr = "Radio";
            break;
        case PUSH_BUTTON:
        default:
        }
        stateSaver.putString("behavior", behaviorStr);
        if (logTap) {
            stateSaver.putBoolean("logTap", true);
            if (logTapName != null) {
                stateSaver.putString("logTapName", logTapName);
            }
        }

        // The binding is written only when its target is PLSavable; otherwise it is not persisted
        // and nothing is thrown.
        TargetListener.saveListener(targetListener, stateSaver);
    }

    public Behavior getBehavior() {
        return behavior;
    }

    public void setBehavior(Behavior behavior) {
        this.behavior = behavior;
    }

    public CharSequence getTitle() {
        return title;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public void addListener(Listener<T> listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * A null target or name unbinds the current target and returns false. Otherwise the method is
     * looked up by name, first with each class from this button's runtime class up to
     * AbstractButton, so for an AnimationButton a lookup with AnimationButton is tried before one
     * with AbstractButton, then without any class. An IllegalArgumentException is thrown when
     * nothing matches, and a found method can still be refused by the Method overload, which then
     * returns false.
     */
    @SuppressWarnings("unchecked")
    public boolean setTarget(Object target, String methodName) {
        if (target == null || methodName == null) {
            if (targetListener != null) {
                removeListener(targetListener);
                targetListener = null;
            }
            return false;
        }
        Method method = null;
        Class<?> klass = getClass();

        // Cycle up through the class until we find a match.
        while (method == null) {
            method = ReflectionUtils.findMethod(target, methodName, klass);
            // The test comes after the lookup so AbstractButton itself is also tried; the runtime
            // class always descends from AbstractButton, so the walk ends here.
            if (klass == AbstractButton.class) {
                break;
            }
            klass = klass.getSuperclass();
        }
        if (method == null) {
            // If we didn't find a method with the current class anywhere in the hierarchy, then
            // look up the hierarchy for a method with a different argument list.
            method = ReflectionUtils.findMethod(target, methodName);
        }
        if (method == null) {
            throw new IllegalArgumentException("Unable to find method " + methodName + " on " + target);
        }
        return setTarget(target, method);
    }

    /**
     * Accepts methods with no parameter or one parameter whose type can hold this button; anything
     * else returns false and keeps the existing binding. On success the old target listener is
     * removed and the new one appended to the end of listeners.
     */
    @SuppressWarnings("unchecked")
    public boolean setTarget(Object target, Method method) {
        TargetListener listener = TargetListener.createListener(target, method, this);
        if (listener == null) {
            return false;
        }
        if (targetListener != null) {
            removeListener(targetListener);
        }
        targetListener = listener;
        addListener(targetListener);
        return true;
    }

    public void removeListener(Listener<?> listener) {
        listeners.remove(listener);
    }

    public void logEventOnTap() {
        logTap = true;
    }

    public void logEventOnTap(String name) {
        logTap = true;
        logTapName = name;
    }

    /**
     * Picks the identifier in order: a non-empty logTapName, then viewID, then the title text,
     * then the subclass default, with "<generic>" when the chosen value is null or empty. For
     * example, with no logTapName and viewID "play", the event carries identifier "play".
     */
    private void logTapped() {
        if (!logTap) {
            return;
        }
        String tapName;
        if (logTapName != null && logTapName.length() > 0) {
            tapName = logTapName;
        } else if (viewID != null) {
            tapName = viewID;
        } else if (title != null) {
            tapName = title.toString();
        } else {
            tapName = defaultAnalyticsIdentifier();
        }
        if (tapName == null || tapName.length() == 0) {
            tapName = "<generic>";
        }
        Map<String, String> args = new HashMap<String, String>();
        args.put("identifier", tapName);
        // Runs after click() has toggled the switch, so the logged value is the new selection.
        if (behavior == Behavior.SWITCH) {
            args.put("selected", String.valueOf(getSelected()));
        }
        Analytics.logEvent("Button Tapped", args);
    }

    @Override
    public boolean click() {
        switch (behavior) {
        case SWITCH:
            setSelected(!getSelected());
            break;
        case RADIO:
            // Clears every other RADIO button among the superview's direct subviews, of any
            // AbstractButton type, before selecting this one; push and switch siblings are left
            // alone.
            for (View v : getSuperview().getSubviews()) {
                if (v == this || !(v instanceof AbstractButton<?>)) {
                    continue;
                }
                AbstractButton<?> button = (AbstractButton<?>) v;
                if (button.behavior == Behavior.RADIO) {
                    button.setSelected(false);
                }
            }
            setSelected(true);
        default:
            // Do nothing
        }

        // Sound, analytics and notification follow the selection change for every behavior, and
        // click always reports true.
        if (clickSound != null) {
            clickSound.play();
        }
        logTapped();
        notifyClicked();
        return true;
    }

    public SoundEffect getClickSound() {
        return clickSound;
    }

    public void setClickSound(SoundEffect clickSound) {
        this.clickSound = clickSound;
    }

    @SuppressWarnings("unchecked")
    protected void notifyClicked() {
        // Listeners run in the order they were added, the target listener included, each receiving
        // this button cast to T.
        NotificationCenter.getDefaultCenter().postNotification(BUTTON_CLICKED_NOTIFICATION, this);
        for (Listener<?> listener : listeners) {
            ((Listener<T>) listener).buttonClicked((T) this);
        }
    }

    /**
     * Used by logTapped only when no logTapName, viewID or title is set; a null or empty result
     * becomes "<generic>".
     */
    protected abstract String defaultAnalyticsIdentifier();

    /**
     * Calls a target's method by reflection on each click, passing the stored button when the
     * method takes one. It is a raw Listener so it fits any button's listener list, and PLSavable
     * so the binding can be saved along with a savable target.
     */
    @SuppressWarnings("rawtypes")
    private static class TargetListener implements PLSavable, AbstractButton.Listener {
        private Object target;
        private Method method;
        /**
         * The button passed to the method; it is not saved, so loadListener sets it to the button
         * being loaded.
         */
        private AbstractButton<?> argument;
        private boolean hasArg;

        private static TargetListener createListener(Object target, Method method, AbstractButton<?> argument) {
            Class<?>[] parameters = method.getParameterTypes();
            // For example, handler(AnimationButton) on an AnimationButton is accepted, while
            // handler(String) or any two-parameter method yields null.
            if (parameters.length > 1) {
                return null;
            }
            boolean hasArg = parameters.length == 1;
            if (hasArg && !parameters[0].isAssignableFrom(argument.getClass())) {
                return null;
            }
            TargetListener ret = new TargetListener();
            ret.target = target;
            ret.method = method;
            ret.argument = argument;
            ret.hasArg = hasArg;
            return ret;
        }

        private static TargetListener loadListener(PLStateLoader stateLoader, AbstractButton<?> argument) {
            TargetListener ret = (TargetListener) stateLoader.getSavable("listener");
            // A missing record, a target that failed to load or a method name that matched nothing
            // all make the button load without a target.
            if (ret == null || ret.target == null || ret.method == null) {
                return null;
            }
            if (ret.hasArg) {
                ret.argument = argument;
            }
            return ret;
        }

        private static void saveListener(TargetListener listener, PLStateSaver stateSaver) throws StateSaverException {
            if (stateSaver == null || listener == null || !(listener.target instanceof PLSavable)) {
                return;
            }
            stateSaver.putSavableConditionalOn("listener", listener, (PLSavable) listener.target);
        }

        @Override
        public void buttonClicked(Object button) {
            // The button passed in by the listener call is ignored; the stored argument is used
            // instead.
            if (hasArg) {
                ReflectionUtils.executeMethod(method, target, argument);
            } else {
                ReflectionUtils.executeMethod(method, target);
            }
        }

        private TargetListener() {
        }

        private TargetListener(PLStateLoader l) {
            // Used for reflection
        }

        @Override
        public void saveState(PLStateSaver stateSaver) throws StateSaverException {
            if (!(target instanceof PLSavable)) {
                throw new StateSaverException("Cannot save a target listener without a PLSavable target");
            }
            // Only the target and the method name are stored, not the Method itself, so
            // initWithStateLoader has to find the method again by name.
            stateSaver.putSavable("target", (PLSavable) target);
            stateSaver.putString("method", method.getName());
            stateSaver.putBoolean("hasArg", hasArg);
        }

        @Override
        public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException {
            target = stateLoader.getSavable("target");
            if (target == null) {
                return;
            }
            String methodName = stateLoader.getString("method");
            // hasArg defaults to true when it was not saved.
            hasArg = stateLoader.getBoolean("hasArg", true);
            if (hasArg) {
                method = ReflectionUtils.findMethod(target, methodName, AbstractButton.class);
                // A handler taking a button subclass is missed above, so it is looked up by name.
                for (Class<?> klass = target.getClass(); method == null && klass != null; klass = klass.getSuperclass()) {
                    // Walks from the target's class up through its superclasses and stops after
                    // the first class holding a match; if several methods in that class match, the
                    // last one listed is kept. setAccessible lets non-public handlers be invoked.
                    for (Method m : klass.getDeclaredMethods()) {
                        Class<?>[] parameters = m.getParameterTypes();
                        if (m.getName().equals(methodName) && parameters.length == 1 && AbstractButton.class.isAssignableFrom(parameters[0])) {
                            method = m;
                            method.setAccessible(true);
                        }
                    }
                }
            }
            // With no one-argument handler found, falls back to a lookup without a class and
            // clears hasArg, so buttonClicked then calls the method with no argument.
            if (method == null) {
                method = ReflectionUtils.findMethod(target, methodName);
                hasArg = false;
            }
        }

    }
}
