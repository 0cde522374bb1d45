/*
 * Shows a settings page with three switches for energy, bomb-ball and daily-spinner notifications,
 * and a handler that leaves the page. Each switch is displayed as the inverse of its stored
 * boolean preference: selected means the preference is false. Each change handler stores the
 * inverse of its switch back through updateStates, which writes and logs only on a real change.
 */
package com.welronix.pbachallenge.ui.navcontent;

import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.MenuView;
import com.welronix.pbachallenge.views.Switch;
import com.welronix.system.Preferences;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.AnimationView;
import com.welronix.util.Dictionary;

public class NotificationSettings extends SettingsContent
{
    private MenuView menuView;
    private SettingsAnimationDelegate delegate;
    
    public NotificationSettings(MenuView menuView)
    {
        this.delegate = new SettingsAnimationDelegate();
        this.menuView = menuView;
    }
    
    public AnimationView.Delegate getDelegate()
    {
        return delegate;
    }
    
    private class SettingsAnimationDelegate extends AnimationDelegate
    {
        private Switch energySwitch; 
        private Switch bombBallSwitch;
        private Switch dailySpinnerSwitch;
        
        protected View createCustomView(String className, Dictionary properties, AnimationView animationView, AnimatedViewInfo viewInfo)
        {
            // The base class builds the view, and this code only adopts it. The cast assumes the
            // base creates a Switch for these three identifiers.
            View result = super.createCustomView(className, properties, animationView, viewInfo);
            String id = viewInfo.getIdentifier();
            if(id.equals("energySwitch"))
            {
                energySwitch = (Switch)result;
                // Selected is the opposite of the stored flag, e.g. a stored true shows as an
                // unselected switch.
                energySwitch.setSelected(!Preferences.getSharedPreferences().getBoolean("notificationsEnergy"));
            }
            else if(id.equals("bombBallSwitch1"))
            {
                bombBallSwitch = (Switch)result;
                boolean bombNotif = Preferences.getSharedPreferences().getBoolean("notificationsBomb");
                bombBallSwitch.setSelected(!bombNotif);
            }
            else if(id.equals("dailyRewardsSwitch"))
            {
                dailySpinnerSwitch = (Switch)result;
                boolean spinnerNotif = Preferences.getSharedPreferences().getBoolean("notificationsSpinner");
                dailySpinnerSwitch.setSelected(!spinnerNotif);
            }

            return result;
        }
       
       private void changeEnergyNotification()
       {
    	  // Inverting again here undoes the inversion made when the switch was loaded, so the
    	  // preference holds the plain on/off value.
    	  updateStates("notificationsEnergy", !energySwitch.getSelected());
       }
       
       private void changeBombBallNotification()
       {
          
    	  updateStates("notificationsBomb", !bombBallSwitch.getSelected());  
       }
       
       private void changeDailyRewardsNotification()
       {
           updateStates("notificationsSpinner", !dailySpinnerSwitch.getSelected());  
           
       }
       
       private void exitSettings()
       {
           // Leaving relies on the MenuView supplied to the constructor to pop this page.
           menuView.popMenu();
       }
       
       private void updateStates(String notifName, boolean selected)
       {
           boolean oldValue = Preferences.getSharedPreferences().getBoolean(notifName);
           
           // Writing and analytics are skipped when the value is unchanged. The "on"/"off" labels
           // are passed with the new value to logSettingChanged.
           if (oldValue != selected)
           {
               Preferences.getSharedPreferences().set(notifName, selected);
               // The "notificationsEnergy" key is labelled "Energy Recharged"; any other key gets
               // "Bomb Ball Recharged".
               String name = notifName == "notificationsEnergy" ? "Energy Recharged" : "Bomb Ball Recharged";
               logSettingChanged("Notifications", name, "on", "off", selected);
           }
       }

    }

}
