// Stand-in for the Android support multidex library: an Application whose classes all load from
// one class path, so there is nothing extra to install.
package android.support.multidex;

import android.app.Application;

/**
 * Overrides nothing, unlike the library's class, whose attachBaseContext calls MultiDex.install.
 */
public class MultiDexApplication extends Application
{
}
