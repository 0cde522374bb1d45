/*
 * Shows an image resource looked up by name through ResourceLoader.ImageResourceLoader, with a
 * fallback image name. It works in one of two modes. Eager views set the loaded image whenever the
 * name or the resource list changes. Lazy views show a placeholder and load only after they
 * render, loading on a background thread when the image is not already in memory. A shared static
 * list and a self-rescheduling main-thread sweep unload lazy views that stopped rendering,
 * restoring the placeholder. Every lazy swap rescales the view so its drawn size stays the same.
 */
package com.welronix.pbachallenge.views;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.gamedata.ResourceLoader;
import com.welronix.system.crashreport.Asserts;
import com.welronix.ui.Director;
import com.welronix.ui.Image;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.view.ImageView;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.ObjectUtil;
import com.welronix.util.Random;

import java.util.ArrayList;
import java.util.List;

public class RemoteImageView extends ImageView {
    /**
     * Holds every lazy view whose onScreen flag is set. A view is added when render finds onScreen
     * false, and is removed only by the sweep after it unloads.
     */
    private static List<RemoteImageView> onScreenLazyImageViews = new ArrayList<RemoteImageView>();
    /**
     * On each pass, views that were not rendered since the previous pass are unloaded and dropped,
     * and the rest get their flag cleared. The sweep reposts itself while the list is non-empty,
     * and addOnScreenLazyImageView restarts it when the list grows from empty.
     */
    private static Runnable removeOffscreenLazyImageViews = new Runnable() {
        public void run() {
            int count = onScreenLazyImageViews.size();
            // The index advances only when a view is kept, because remove shifts the later entries
            // down into slot i.
            for (int i = 0; i < count; ) {
                RemoteImageView view = onScreenLazyImageViews.get(i);
                if (!view.justRendered) {
                    view.unloadLazyImage();
                    onScreenLazyImageViews.remove(i);
                    count--;
                } else {
                    // clear the flag so the next cycle can tell whether it was rendered again
                    view.justRendered = false;
                    i++;
                }
            }
            if (count != 0) {
                Director.runOnMainThread(removeOffscreenLazyImageViews);
            }
        }
    };

    private AnimationView animationView;
    private Image lazyPlaceholderImage;
    private ResourceLoader.ImageResourceLoader imageLoader;
    /**
     * Set once a lazy load begins so that render starts only one load per on-screen period.
     * unloadLazyImage clears it.
     */
    private boolean lazyLoadingStarted;
    private boolean loadsLazily;
    private String defaultImageName;
    private String displayedResourceName;

    private boolean onScreen;
    /**
     * Set by every render and cleared by the sweep, so a false value at sweep time means no render
     * since the last pass.
     */
    private boolean justRendered;

    /**
     * Eager mode. The default name is the loader's fallback; setImageName substitutes
     * "missingimage.ctx" when it is null.
     */
    public RemoteImageView(String defaultImageName) {
        this.defaultImageName = defaultImageName;
    }

    /**
     * Lazy mode. The placeholder is shown at once and is needed later by unloadLazyImage.
     */
    public RemoteImageView(Image placeholderImage) {
        loadsLazily = true;
        this.lazyPlaceholderImage = placeholderImage;
        setImage(placeholderImage);
        Asserts.CSAssert(this.lazyPlaceholderImage != null);
    }

    public RemoteImageView(RemoteImageView toCopy) {
        if (toCopy.lazyPlaceholderImage != null) {
            loadsLazily = true;
            lazyPlaceholderImage = toCopy.lazyPlaceholderImage;
            Asserts.CSAssert(lazyPlaceholderImage != null);
        } else {
            defaultImageName = toCopy.defaultImageName;
        }

        setDrawMode(toCopy.getDrawMode());
        setBufferMode(toCopy.getBufferMode());
        setEdgeInsets(toCopy.getEdgeInsets(null));
        setAnchorPoint(toCopy.getAnchorPoint());
        setPosition(toCopy.getPosition());
        setImage(toCopy.getImage());
        setColor(toCopy.getColor());
        setScale(toCopy.getScaleX(), toCopy.getScaleY());
        setRotation(toCopy.getRotation());

        // The copied image and scale are already set, so a later lazy swap scales relative to
        // them. The new view is not on screen, so a lazy copy loads on its first render.
        setImageName(toCopy.displayedResourceName);

    }

    public void setImageName(String name) {
        if (!ObjectUtil.isEqual(name, displayedResourceName)) {
            displayedResourceName = name;
            // Unregisters from the previous loader before it is replaced, so its list-change
            // notifications stop calling resourcesChanged.
            NotificationCenter.getDefaultCenter().removeObserver(this, "PBAResourceListChanged", imageLoader);
            if (defaultImageName == null) {
                defaultImageName = "missingimage.ctx";
            }
            imageLoader = new ResourceLoader.ImageResourceLoader(name, defaultImageName);
            NotificationCenter.getDefaultCenter().addObserver(this, "resourcesChanged",
                    "PBAResourceListChanged", imageLoader);
            loadImage();
        }
    }

    /**
     * Registered by name in setImageName, so renaming this method breaks the registration.
     */
    void resourcesChanged(Notification note) {
        loadImage();
    }

    private void loadImage() {
        // Off-screen lazy views skip loading here; render loads them when they are drawn.
        if (onScreen || !loadsLazily) {
            if (loadsLazily) {
                swapImageWithoutChangingApparentSize(imageLoader.getResource());
            } else {
                setImage(imageLoader.getResource());
            }
        }
    }

    /**
     * An in-memory image is swapped in immediately. Otherwise one Runnable runs twice: on the
     * background thread it fetches into myImage and posts itself to the main thread, where it
     * swaps only if the view is still on screen. Debug builds add a random 300–1000 ms delay
     * before fetching.
     */
    private void loadImageLazily() {
        lazyLoadingStarted = true;
        Image image = imageLoader.getResourceInMemory();
        if (image != null) {
            swapImageWithoutChangingApparentSize(image);
        } else {
            Director.runOnBackgroundThread(new Runnable() {
                Image myImage = null;

                public void run() {
                    if (Director.isMainThread()) {
                        if (onScreen) {
                            swapImageWithoutChangingApparentSize(myImage);
                        }
                    } else {
                        if (MainApplication.isDebugBuild()) {
                            try {
                                Thread.sleep(Random.sharedRandom.nextInt(300,1000));
                            } catch (InterruptedException e) {
                            }
                        }
                        myImage = imageLoader.getResource();
                        Director.runOnMainThread(this);
                    }
                }
            });
        }
    }

    /**
     * Scales by the ratio of old to new size. For example, a 100x50 image at scale 1 replaced by a
     * 200x100 image gives sx = sy = 0.5, so the view still draws at 100x50. An image must already
     * be set.
     */
    private void swapImageWithoutChangingApparentSize(Image newImage) {
        Image oldImage = getImage();
        float sx = (float) oldImage.getWidth() / newImage.getWidth();
        float sy = (float) oldImage.getHeight() / newImage.getHeight();
        setScaleX(getScaleX() * sx);
        setScaleY(getScaleY() * sy);
        setImage(newImage);
        AnimationView tmpAnimationView = animationView;
        if ( tmpAnimationView != null && getSuperview() == tmpAnimationView &&
                (sx != 1 || sy != 1) ) {
            // These are in an animation controlled by our animationView.
            // Tell the animationView to update so that it has the right scaling and positioning
            // for its child views.  Otherwise we could see a pop the next animation frame.
            tmpAnimationView.setView(this, getID());
        }
    }

    /**
     * Called only by the sweep, which removes the view from the list. Resetting both flags makes
     * the next render register the view and load again.
     */
    private void unloadLazyImage() {
        swapImageWithoutChangingApparentSize(lazyPlaceholderImage);
        imageLoader.unloadResource();
        onScreen = false;
        lazyLoadingStarted = false;
    }

    @Override
    public void render() {
        if (loadsLazily) {
            if (!onScreen) {
                addOnScreenLazyImageView(this);
            }
            justRendered = true;
            if (!lazyLoadingStarted) {
                loadImageLazily();
            }
        }

        super.render();
    }

    /**
     * onScreen is set first so later renders do not add the view twice.
     */
    private static void addOnScreenLazyImageView(RemoteImageView view) {
        view.onScreen = true;
        onScreenLazyImageViews.add(view);
        if (onScreenLazyImageViews.size() == 1) {
            // it's the first one, so schedule the check
            Director.runOnMainThread(removeOffscreenLazyImageViews);
        }
    }

    public AnimationView getAnimationView() {
        return animationView;
    }

    public void setAnimationView(AnimationView animationView) {
        this.animationView = animationView;
    }
}
