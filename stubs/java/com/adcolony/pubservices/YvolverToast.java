// Stand-in for the AdColony pub-services SDK: one toast, read from the notification that carried it.
// Type 0 is modal, 1 non-modal, 2 never displayed.
package com.adcolony.pubservices;

import android.view.Gravity;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

class YvolverToast
{
    enum CloseMethod
    {
        NONE,
        NATURAL_TIMEOUT,
        FROM_JS,
        REDIRECT_TO_CATALOG
    }

    enum State
    {
        QUEUED,
        DISMISSING
    }

    interface YvolverToastBridgeInterface
    {
        WebView getWebview();

        void handlePackageComplete();

        void handleCloseView(ResultCallback callback);
    }

    private final Map<String, Object> data;

    long timeVisibleMs;
    long timeToClickMs;
    CloseMethod closeMethod = CloseMethod.NONE;
    State state = State.QUEUED;
    YvolverToastBridgeInterface bridge;
    Map<String, Object> slug;

    YvolverToast(Map<String, Object> notificationData)
    {
        data = notificationData;
    }

    private long number(String key, long fallback)
    {
        Object value = data.get(key);
        return value instanceof Number ? ((Number) value).longValue() : fallback;
    }

    int getType()
    {
        return (int) number("type", 1);
    }

    String getSourceId()
    {
        return (String) data.get("source_id");
    }

    String getHtml()
    {
        return (String) data.get("html");
    }

    long getDuration()
    {
        return number("duration", 5000);
    }

    int getWidth()
    {
        return (int) number("width", 320);
    }

    int getHeight()
    {
        return (int) number("height", 50);
    }

    int getPosition()
    {
        return (int) number("position", 0);
    }

    /**
     * Position 0 is the top of the screen, any other the bottom.
     */
    int getGravity(int position)
    {
        return Gravity.CENTER_HORIZONTAL | (position == 0 ? Gravity.TOP : Gravity.BOTTOM);
    }

    int getEntranceAnimationType()
    {
        return (int) number("entrance_animation", 0);
    }

    int getExitAnimationType()
    {
        return (int) number("exit_animation", 0);
    }

    long getEntranceDuration()
    {
        return number("entrance_duration", 300);
    }

    long getExitDuration()
    {
        return number("exit_duration", 300);
    }

    /**
     * Every type fades in.
     */
    Animation getEntranceAnimation(int type)
    {
        return new AlphaAnimation(0f, 1f);
    }

    /**
     * Every type fades out.
     */
    Animation getExitAnimation(int type)
    {
        return new AlphaAnimation(1f, 0f);
    }

    Map<String, Object> getEventData()
    {
        Map<String, Object> event = new HashMap<String, Object>();
        event.put("source_id", getSourceId());
        event.put("close_method", closeMethod.name());
        event.put("time_visible_ms", timeVisibleMs);
        return event;
    }
}
