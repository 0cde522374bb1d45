/*
 * Queues toasts built from notification maps and shows them one at a time on the main looper: type
 * 0 launches a modal activity, type 1 is drawn non-modally as a WebView in a PopupWindow, and type
 * 2 is dismissed without being displayed. showToasts, showToastsImpl and finishShowingToasts
 * bracket each run with toastsScheduled and showPending, and displayNextToast walks the queue from
 * queueIndex. A non-modal toast moves from page load to entranceRunnable, then the entrance
 * animation's end to timeoutRunnable, then the exit animation to dismissCurrentToast. Its bridge
 * tears the views down and calls back, which removes the toast from the queue and posts the next
 * step after the configured delay. currentToast, webView, container and popupWindow are shared by
 * all of these and read as null once a toast is gone.
 */
package com.adcolony.pubservices;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.PopupWindow;

import com.adcolony.pubservices.YvolverDefines.YvolverError;
import com.adcolony.pubservices.YvolverToast.CloseMethod;
import com.adcolony.pubservices.YvolverToast.State;
import com.adcolony.pubservices.YvolverToast.YvolverToastBridgeInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Handles creation, display, and queueing of toasts received via notifications.
 */
class ToastManager {

    /** String tag for writing out log messages. */
    private String getLogTag() {
        return "AdColonyPubServices";
    }

    /**
     * These flags decide whether enqueueToast starts a run for a new toast of that type and
     * whether displayNextToast shows it. They are atomic so any thread can read and set them. A
     * disabled type's toasts stay queued and are retried on the next run.
     */
    public AtomicBoolean nonModalEnabled = new AtomicBoolean(true);
    public AtomicBoolean modalEnabled = new AtomicBoolean(true);

    /**
     * Queue walking, view creation and the timing runnables are all posted through this
     * main-looper handler.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * These hold the views of the non-modal toast on screen. showToastNonModal sets them and the
     * bridge's handleCloseView sets them back to null. Several callbacks treat null as a toast
     * already torn down and do nothing.
     */
    private PopupWindow popupWindow = null;
    private WebView webView;
    private FrameLayout container;
    /**
     * This is the index of the next candidate in toastQueue. Dismissed toasts are removed from the
     * list, so the index stays put after a dismissal; only skipped toasts advance it. It is reset
     * to 0 at the start of each run.
     */
    private int queueIndex = 0;
    /**
     * showPending records a request made after the current run started. toastsScheduled is true
     * from showToasts until finishShowingToasts.
     */
    private boolean showPending = false;
    private boolean toastsScheduled = false;

    /**
     * Each runnable is a single instance, so removeCallbacks can cancel exactly its pending post.
     */
    private TimeoutRunnable timeoutRunnable = new TimeoutRunnable();
    private EntranceRunnable entranceRunnable = new EntranceRunnable();
    private ShowPausedRunnable showPausedRunnable = new ShowPausedRunnable();
    private ArrayList<YvolverToast> toastQueue = new ArrayList<YvolverToast>();
    /**
     * While this is non-null, displayNextToast's queue step does nothing. A run therefore pauses
     * until a dismissal clears it and posts the next step.
     */
    private YvolverToast currentToast = null;

    /**
     * Ends a toast's visible period. For type 1 with live views it starts the exit animation,
     * whose end performs the dismissal; otherwise it hides the container at once and dismisses
     * directly. The null checks short-circuit before currentToast is read.
     */
    class TimeoutRunnable implements Runnable {
        @Override
        public void run() {
            // Any other pending copy is dropped so the exit path runs once.
            mainHandler.removeCallbacks(timeoutRunnable);

            if (null != container && null != webView && currentToast.getType() == 1) {
                webView.startAnimation(createExitAnimation(currentToast));
                PubServicesLog.debug(getLogTag(), "ANIMATE EXIT");
            } else {
                if (null != container && null != webView) {
                    container.setVisibility(View.INVISIBLE);
                }
                dismissCurrentToast(CloseMethod.NATURAL_TIMEOUT);
            }
        }
    }

    /**
     * Reveals the already-built container without an entrance animation. For type 1 it starts the
     * full duration timeout from now. If the app is hidden or non-modal toasts are disabled, it
     * cancels pending callbacks through hideToast instead.
     */
    class ShowPausedRunnable implements Runnable {
        @Override
        public void run() {
            PubServicesLog.debug(getLogTag(), "show paused was executed");
            if (null != webView && null != container) {
                if (SdkCore.getInstance().isAppVisible() && nonModalEnabled.get() ) {
                    container.setVisibility(View.VISIBLE);
                    currentToast.timeVisibleMs = System.currentTimeMillis();
                    if (1 == currentToast.getType()) {
                        mainHandler.postDelayed(timeoutRunnable, currentToast.getDuration());
                    }
                    PubServicesLog.debug(getLogTag(), "TOAST SHOULD BE HERE");
                } else {
                    hideToast();
                }
            }
        }
    }

    /**
     * Posted by the WebView's onPageFinished after the configured toast delay. It starts the
     * entrance animation and reveals the container, and the animation's end starts the timeout. It
     * does nothing if the views were torn down first.
     */
    class EntranceRunnable implements Runnable {
        @Override
        public void run() {
            if (null != webView && null != container) {
                if (SdkCore.getInstance().isAppVisible() && nonModalEnabled.get() ) {
                    webView.startAnimation(createEntranceAnimation(currentToast));
                    container.setVisibility(View.VISIBLE);
                    // This value is overwritten when the entrance animation ends, so the duration
                    // counts from the end of the animation.
                    currentToast.timeVisibleMs = System.currentTimeMillis();
                    PubServicesLog.debug(getLogTag(), "TOAST SHOULD BE HERE");
                } else {
                    // hideToast only cancels pending callbacks; the toast stays current and its
                    // views stay in place.
                    hideToast();
                }
            }
        }
    }

    /**
     * Reports a completed dismissal with the toast's own event data; it is called from
     * dismissCurrentToast's callback.
     */
    void sendDismissEvent(YvolverToast toast) {
        SdkCore.getInstance().trackEvent("dismiss_toast", toast.getEventData());
    }

    /**
     * Creates a Toast object to be displayed at some point in the future.
     */
    void enqueueToast(Map<String, Object> notificationDataDict) {
        YvolverToast toast = new YvolverToast(notificationDataDict);
        if (toast == null) {
            PubServicesLog.debug(getLogTag(), "Couldn't create toast object from notification");
        } else {
            // Every toast is queued whatever its type or the enable flags; only the run trigger
            // below depends on them.
            toastQueue.add(toast);
            PubServicesLog.debug(getLogTag(), "Toast was queued");
            PubServicesLog.debug(getLogTag(), "Toast queue length: " + toastQueue.size());

            // Type 0 starts a run only when modal toasts are enabled, and type 1 only when
            // non-modal ones are. Any other type waits for a run started elsewhere, such as by
            // resumeFromBackground.
            if (toast.getType() == 0 && modalEnabled.get())
            {
                showToasts();
            }
            else if (toast.getType() == 1 && nonModalEnabled.get())
            {
                showToasts();
            }
        }
    }

    /*
     * Shows any pending toasts, one at a time. Ok to call whenever
     * new toasts are added to the queue.
     */
    void showToasts() {
        PubServicesLog.debug(getLogTag(), "showToasts() called");
        // Coalesces requests: while a run is in progress this only sets showPending, and
        // finishShowingToasts starts one more run if any request arrived after the current run
        // began.
        showPending = true;
        if (! toastsScheduled) {
            toastsScheduled = true;
            showToastsImpl();
        }
    }

    /**
     * Resets the queue index and starts displaying toasts from the oldest one.
     */
    void showToastsImpl() {
        // The reset runs on the main looper, so it is ordered after any view work already posted
        // there.
        mainHandler.post(new Runnable() {
            public void run() {
                PubServicesLog.debug(getLogTag(), "showToastsImpl() called");
                // This is cleared before the walk, so a showToasts call made during this run sets
                // it again and triggers one more run at the end. Resetting queueIndex retries
                // toasts skipped in earlier runs.
                showPending = false;
                queueIndex = 0;
                if (! SdkCore.getInstance().isAppVisible() || ! SdkCore.getInstance().isReady()) {
                    PubServicesLog.debug(getLogTag(), "showToastsImpl(): !appVisible, aborting");
                    // Clears toastsScheduled so a later showToasts can start a new run. A pending
                    // request restarts immediately, and aborts again if the app is still hidden.
                    finishShowingToasts();
                    return;
                }
                // displayNextToast is posted rather than called, and it posts its own queue step,
                // so that step runs two main-loop turns later.
                mainHandler.post(new Runnable() { public void run() { displayNextToast(); } });
            }
        });
    }

    /**
     * Ends a run. It must always be reached, or toastsScheduled stays true and every later
     * showToasts only sets showPending.
     */
    void finishShowingToasts() {
        PubServicesLog.debug(getLogTag(), "finishShowingToasts() called");
        toastsScheduled = false;
        // For example, run R1 begins with showPending false. enqueueToast then calls showToasts
        // mid-run, which sets showPending but starts nothing. When R1 ends here, a new run starts
        // from index 0 and picks up the new toast.
        if (showPending) {
            showToastsImpl();
        }
    }

    /*
     * actually display the next toast in the queue
     */
    void displayNextToast() {
        // Recursion breaker
        if (! SdkCore.getInstance().isAppVisible() || ! SdkCore.getInstance().isReady()) {
            // This ends the run while the app is hidden or the SDK is not ready;
            // resumeFromBackground can start another later.
            finishShowingToasts();
            return;
        }

        PubServicesLog.debug(getLogTag(), "displayToast was called");

        mainHandler.post(new Runnable() {
            public void run() {
                // If a toast is still current, this step does nothing and the run stays open. The
                // dismissal callback posts the next step itself.
                if (!hasCurrentToast()) {
                    // Take the queue [A type 1 with non-modal disabled, B type 0] at index 0. A is
                    // skipped and the index becomes 1, then B becomes current. Once the index
                    // reaches the size, the run ends.
                    if (toastQueue.size() > 0 && queueIndex < toastQueue.size()) {
                        currentToast = toastQueue.get(queueIndex);

                        // Type 2 is dismissed straight away with CloseMethod.NONE and is never
                        // displayed.
                        if (2 == currentToast.getType()) {
                            dismissCurrentToast(CloseMethod.NONE);
                        }
                        else if (0 == currentToast.getType() && modalEnabled.get()) {
                            // currentToast stays set after this call, so the run waits until that
                            // toast is dismissed, even when an overlay prevents the launch.
                            showModalActivity(currentToast);
                        } else if (1 == currentToast.getType() && nonModalEnabled.get()) {
                            showToastNonModal(currentToast);
                        }
                        else
                        {
                            // A skipped toast stays in the queue; only the index moves past it.
                            // currentToast is cleared so the recursive call proceeds to the next
                            // candidate.
                            queueIndex++;
                            currentToast = null;
                            displayNextToast();
                        }
                    } else {
                        finishShowingToasts();
                    }
                }
            }
        });
    }

    /**
     * Cancels every pending entrance, show and timeout callback without changing the toast's state
     * or views. The visible-time sum is only logged. currentToast must be non-null because it is
     * read directly.
     */
    void hideToast() {
        PubServicesLog.debug(getLogTag(), "hide toast was called");
        long now = System.currentTimeMillis();
        PubServicesLog.debug(getLogTag(), "current time: " + now);

        long previouslyVisibleCount = 0;
        // Zero, as set by showToastNonModal before display, means the toast never became visible.
        // For example, timeVisibleMs 1000 with now 4000 logs 3000.
        if (currentToast.timeVisibleMs > 0) {
            previouslyVisibleCount = previouslyVisibleCount + (now - currentToast.timeVisibleMs);
        }

        PubServicesLog.debug(getLogTag(), "toastVisibleTime: " + currentToast.timeVisibleMs);
        PubServicesLog.debug(getLogTag(), "previouslyVisibleCount: " + previouslyVisibleCount);

        if (currentToast.getType() == 1) {
            PubServicesLog.debug(getLogTag(), "duration: " + currentToast.getDuration());
        }
        mainHandler.removeCallbacks(timeoutRunnable);
        mainHandler.removeCallbacks(entranceRunnable);
        mainHandler.removeCallbacks(showPausedRunnable);
    }

    /**
     * Called when the app comes back from a backgrounded state.
     * Any time this is called, we also want to show any queued toasts.
     */
    void resumeFromBackground() {
        PubServicesLog.debug(getLogTag(), "resumeFromBackground() called.");
        // This starts a run even if an earlier one was aborted while the app was hidden.
        showToasts();
    }

    /**
     * Finds and removes a toast with the specified source Id.
     * @param source_id the source id of the toast to remove.
     */
    void removeToastBySourceId(String source_id) {
        PubServicesLog.debug(getLogTag(), "Removing toast with sourceId: " + source_id);
        // The linear search stops at the first match, so only one toast is removed when source ids
        // repeat. Every queued toast before the match must return a non-null source id.
        int i = 0;
        while (i < toastQueue.size()) {
            YvolverToast toast = toastQueue.get(i);
            if (toast.getSourceId().equals(source_id)) {
                break;
            }
            i++;
        }
        if (i < toastQueue.size()) {
            toastQueue.remove(i);
        } else {
            PubServicesLog.debug(getLogTag(), "Couldn't find toast (sourceId: " + source_id + ") in queue during removal");
        }
    }

    /**
     * Dismiss/close the currently displayed Toast, destroying the webview,
     * removing it from the queue, and cleaning up.
     *
     * @param closeMethod  the YvolverToast.CloseMethod to set on the YvolverToast object.
     */
    void dismissCurrentToast(final CloseMethod closeMethod) {
        if (hasCurrentToast()) {
            PubServicesLog.debug(getLogTag(), "Dismissing toast after " + currentToast.timeVisibleMs + "ms. Reason = " + currentToast.closeMethod.toString());
            // State and close method are set before the close request, so they are in place when
            // the bridge and the callback run.
            currentToast.state = State.DISMISSING;
            currentToast.closeMethod = closeMethod;
            // onError is the completion path: ToastBridge calls it with YVOLVER_ERROR_NONE after
            // tearing the views down. It reads the currentToast field at the time it runs.
            currentToast.bridge.handleCloseView(new ResultCallback() {
                @Override
                void onError(YvolverError error) {
                    // Removing by source id rather than advancing queueIndex keeps the index on
                    // the next toast. For example, with [A, B] at index 0, removing A leaves B at
                    // index 0.
                    removeToastBySourceId(currentToast.getSourceId());
                    sendDismissEvent(currentToast);
                    currentToast = null;
                    // The next step waits the configured toast delay, leaving a gap between
                    // consecutive toasts.
                    mainHandler.postDelayed(new Runnable() {
                        public void run() {
                            displayNextToast();
                        }
                    }, SdkCore.getInstance().getConfig().getToastDelayMs());
                }
            });
        }
    }

    public Boolean hasCurrentToast() {
        return (currentToast != null);
    }

    /**
     * Type 0 is the kind launched through showModalActivity.
     */
    public Boolean isCurrentToastModal() {
        return (currentToast != null && currentToast.getType() == 0);
    }

    /**
     * Builds the non-modal toast: a transparent WebView loaded with the toast's HTML, inside an
     * invisible FrameLayout in a PopupWindow, plus two bridges. Nothing becomes visible here;
     * onPageFinished schedules the entrance. It overwrites the webView, container and popupWindow
     * fields.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    void showToastNonModal(final YvolverToast toast) {
        PubServicesLog.debug(getLogTag(), "showToastNonModal was called");

        // These are reset so hideToast and the dismissal log see zero until the entrance records a
        // real time.
        toast.timeVisibleMs = 0;
        toast.timeToClickMs = 0;
        toast.state = State.QUEUED;

        final Context context = SdkCore.getInstance().getContext();
        webView = new WebView(context);
        // With entrance type Gravity.CENTER_VERTICAL the view starts fully transparent; otherwise
        // it starts opaque.
        if (toast.getEntranceAnimationType() == Gravity.CENTER_VERTICAL) {
            webView.setAlpha((float) 0.0);
        } else {
            webView.setAlpha((float) 1.0);
        }
        webView.setBackgroundColor(0x00000000);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        LayoutParams lp = new FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(lp);

        WebSettings webSettings = webView.getSettings();
        // JavaScript lets the page call back through the Android interface added below.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // Receives calls from the page's JavaScript through AdColonyPubServicesWebAppInterface. It
        // keeps the toast it was built for, and that toast receives the slug.
        class WebBridge implements YvolverWebBridgeInterface {
            private WebView webView = null;
            private YvolverToast toast = null;
            public WebBridge(WebView webView, YvolverToast toast) {
                this.webView = webView;
                this.toast = toast;
            }
            public WebView getWebview() { return webView; }
            @SuppressLint("RtlHardcoded")
            public void handleCloseButtonParameters(Map<String, Object> params) {}
            public void handleClose() { dismissCurrentToast(CloseMethod.FROM_JS); }
            public void handleOpenOverlay() {
                PubServicesLog.debug(getLogTag(), "openCatalog was called");
                // These are empty strings, not null, so the slug gets both path and params set to
                // empty.
                handleOpenOverlayItem("", "");
            }

            public void handleOpenOverlayItem(String id, String detail) {
                PubServicesLog.debug(getLogTag(), "openCatalogItem was called");

                // Attach a slug describing the requested catalog item to the toast.
                Map<String, Object> mapSlug = new HashMap<String, Object>();
                // If either value is null, the slug stays an empty map.
                if (id != null && detail != null) {
                    mapSlug.put("path", id);
                    mapSlug.put("params", detail);
                }
                // The slug is stored and the toast dismissed only while a toast is current, but
                // the overlay opens in every case.
                if (hasCurrentToast()) {
                    toast.slug = mapSlug;
                    dismissCurrentToast(CloseMethod.REDIRECT_TO_CATALOG);
                }

                YvolverViewManager.getInstance().openOverlay(id, false, true, toast.getType(), toast.getSourceId());
            }
        };

        final AdColonyPubServicesWebAppInterface webInterface = new AdColonyPubServicesWebAppInterface(new WebBridge(webView,toast));
        // The interface is exposed to page scripts under the name Android.
        webView.addJavascriptInterface(webInterface, "Android");

        // API levels above 7 get the ConsoleMessage callback and older ones the three-argument
        // form. Both forward page console output to the debug log.
        if (SdkCore.getInstance().getDeviceData().getApiLevel() > 7) {
            webView.setWebChromeClient(new WebChromeClient() {
                public boolean onConsoleMessage(ConsoleMessage cm) {
                    PubServicesLog.debug(getLogTag(), cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
                    return true;
                }
            });
        }
        else {
            webView.setWebChromeClient(new WebChromeClient() {
                public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                    PubServicesLog.debug(getLogTag(), message + " -- From line " + lineNumber + " of " + sourceID);
                }
            });
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // This null check skips the entrance when the toast was dismissed before loading
                // finished. The callback runs on the main thread after this method returns, so
                // container is already set even though it is created after the load call.
                if (null != container && null != webView) {
                    mainHandler.postDelayed(entranceRunnable, SdkCore.getInstance().getConfig().getToastDelayMs());
                }
            }
        });

        webView.loadDataWithBaseURL("http://www.content.example", toast.getHtml(), "text/html", "UTF-8", null);
        // The container starts invisible; entranceRunnable or ShowPausedRunnable reveals it.
        container = new FrameLayout(context);
        container.setVisibility(View.INVISIBLE);
        container.addView(webView);
        popupWindow = new PopupWindow(context);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setContentView(container);
        // Width and height come from the toast in dp and are converted to pixels. The position
        // becomes a Gravity value, with zero offsets.
        popupWindow.setWidth(DisplayUtils.dpToPx(toast.getWidth()));
        popupWindow.setHeight(DisplayUtils.dpToPx(toast.getHeight()));
        popupWindow.showAtLocation(webView,toast.getGravity(toast.getPosition()), 0, 0);

        // Handles closing and package completion for this toast. It is stored on the toast so
        // dismissCurrentToast and onPackageComplete can reach it.
        class ToastBridge implements YvolverToastBridgeInterface {
            private WebView webView = null;
            private Context context = null;

            public ToastBridge(WebView webView, Context context ) {
                this.webView = webView;
                this.context = context;
            }

            public WebView getWebview() { return webView; };
            public void handlePackageComplete() {

                SdkCore.getInstance().getUiHandler().post( new Runnable() {
                    public void run() {
                        if (null!=webView && null!=webView) {
                            // Tells the page's script the transaction finished. The call is posted
                            // to the UI handler because WebView calls run on the UI thread.
                            webView.loadUrl("javascript:finishDigitalRedemptionTransaction()");
                        }
                    }
                });


            };

            /**
             * This method destroys the webview and removes from the parent layout.
             */
            public void handleCloseView(final ResultCallback callback) {

                // Teardown runs on the UI handler. Views are detached and destroyed before the
                // popup is dismissed, and the callback runs last so the next toast is scheduled
                // only after these views are gone. If currentToast is type 2 at this point,
                // teardown and callback are skipped and only the fields are cleared.
                SdkCore.getInstance().getUiHandler().post( new Runnable() {
                    public void run() {
                        PubServicesLog.debug(getLogTag(), "dismissToast called");

                        if (currentToast != null) {
                            if (2 != currentToast.getType())  {
                                mainHandler.removeCallbacks(timeoutRunnable);
                                // This uses the manager's current webView field, not the one the
                                // bridge was built with.
                                if (ToastManager.this.webView != null) {
                                    ViewGroup toastLayout = (ViewGroup) ToastManager.this.webView.getParent();
                                    ToastManager.this.webView.removeAllViews();
                                    toastLayout.removeAllViews();
                                    toastLayout.invalidate();
                                }

                                // Each stage has its own try, so a failure still lets the popup be
                                // dismissed and the callback run.
                                try {
                                    if (ToastManager.this.webView != null) {
                                        ToastManager.this.webView.stopLoading();
                                        ToastManager.this.webView.invalidate();
                                        ToastManager.this.webView.removeAllViews();
                                        container.removeView(ToastManager.this.webView);
                                        container.invalidate();
                                        ToastManager.this.webView.destroy();
                                    }

                                    try {
                                        container.setVisibility(View.GONE);
                                    } catch (Exception e) {
                                        PubServicesLog.debug(getLogTag(), "toastLayout not attached to window manager");
                                    }
                                } catch (Exception e) {
                                    PubServicesLog.logException(e);
                                }
                                try {
                                    if (popupWindow != null && popupWindow.isShowing()) {
                                        popupWindow.dismiss();
                                    }
                                } catch (Exception e) {
                                    PubServicesLog.error(getLogTag(), "ERROR: exception in dismissToast dismissing toast");
                                }
                                callback.onError(YvolverError.YVOLVER_ERROR_NONE);
                            }
                            // These are cleared so onPageFinished, EntranceRunnable and
                            // ShowPausedRunnable see null and do nothing if they fire late.
                            container = null;
                            ToastManager.this.webView = null;
                            popupWindow = null;
                        }
                    }
                });

            };
        }

        // The bridge holds this toast's WebView; dispatchToWebView and onPackageComplete reach it
        // through toast.bridge.
        toast.bridge = new ToastBridge(webView,null);
    }

    /**
     * The timeout is posted from the animation's end, so the toast shows for the entrance duration
     * plus getDuration. For example, a 300 ms entrance and a 4000 ms duration give about 4300 ms
     * before the exit starts.
     */
    Animation createEntranceAnimation(final YvolverToast toast) {
        Animation a = toast.getEntranceAnimation(toast.getEntranceAnimationType());
        a.setDuration(toast.getEntranceDuration());
        a.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                PubServicesLog.debug(getLogTag(), "TOAST IS VISIBLE for " + toast.getDuration()+"ms");
                toast.timeVisibleMs = System.currentTimeMillis();
                mainHandler.postDelayed(timeoutRunnable, toast.getDuration());
            }
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationStart(Animation animation) {}
        });
        return a;
    }

    /**
     * setFillAfter keeps the last exit frame after the animation ends, so the toast does not snap
     * back before the dismissal removes it. The end handler dismisses with NATURAL_TIMEOUT.
     */
    Animation createExitAnimation(final YvolverToast toast) {
        Animation a = toast.getExitAnimation(toast.getExitAnimationType());
        a.setDuration(toast.getExitDuration());
        a.setFillAfter(true);
        a.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                dismissCurrentToast(CloseMethod.NATURAL_TIMEOUT);
            }
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationStart(Animation animation) {}
        });
        return a;
    }

    /**
     * Starts the modal activity from the application context, which needs FLAG_ACTIVITY_NEW_TASK.
     * CLEAR_TOP with SINGLE_TOP reuses an instance already on top. Nothing is launched while an
     * overlay is showing.
     */
    void showModalActivity(YvolverToast toast) {
        if (!YvolverViewManager.getInstance().isOverlayShowing()) {
            Intent i = new Intent(SdkCore.getInstance().getApplicationContext(), AdColonyPubServicesModalActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (!YvolverViewManager.getInstance().isOverlayShowing()) {
                SdkCore.getInstance().getApplicationContext().startActivity(i);
            }
        }
    }

    /**
     * Returns the toast currently being shown, or null if there is none.
     */
    public YvolverToast getCurrentToast() { return currentToast; }

    /**
     * Forwards to the current toast's bridge; for a non-modal toast this runs the page's finish
     * script.
     */
    public void onPackageComplete() {
        if (null != currentToast) {
            currentToast.bridge.handlePackageComplete();
        }
    }

    /**
     * Sends a typed message to the current toast's WebView through WebViewHelper. It does nothing
     * when no toast is current or the bridge has no WebView.
     */
    public void dispatchToWebView(int type, String arg) {
        if (null != currentToast) {
            WebView webView = currentToast.bridge.getWebview();
            if (null!=webView) {
                WebViewHelper.send(webView,type,arg);
            }
        }
    }
}
