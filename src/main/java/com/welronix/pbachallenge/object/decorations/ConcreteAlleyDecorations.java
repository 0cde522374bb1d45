/*
 * Shows an ad on two monitor models in the Concrete alley. When loaded, it builds a hidden
 * buffered view in the scene, fills it with a bundled filler ad, asks the network for a banner,
 * and shares the view's texture with both monitors. All view work runs on the main thread. The
 * disposed flag, set on unload, stops queued work from touching views. A received banner replaces
 * the filler inside the same buffered view, so the monitors need no new texture.
 */
package com.welronix.pbachallenge.object.decorations;

import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.util.AdViewDelegate;
import com.welronix.pbachallenge.views.AlleyView;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.AdPointDelegate;
import com.welronix.sauron.ads.BannerAdPoint;
import com.welronix.sauron.concreteads.AdView;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;
import com.welronix.ui.Object3D;
import com.welronix.ui.gl.Texture2D;
import com.welronix.ui.objects.Model;
import com.welronix.ui.view.BufferedView;
import com.welronix.util.Dictionary;

public class ConcreteAlleyDecorations extends Object3D implements GameSceneDecoration, AdPointDelegate {
	public ConcreteAlleyDecorations(AlleyView alley) {
		monitor1 = new Model("concrete_monitorScreen1.cmdl");
		monitor2 = new Model("concrete_monitorScreen2.cmdl");

		this.addObject3D(monitor1);
		this.addObject3D(monitor2);
	}

	public ConcreteAlleyDecorations(PLStateLoader loader) {
		super(loader);
	}

	@Override
	public void initWithStateLoader(PLStateLoader loader)
			throws StateSaverException {
		super.initWithStateLoader(loader);
		monitor1 = (Model) loader.getSavable("monitor1");
		monitor2 = (Model) loader.getSavable("monitor2");
	}

	@Override
	public void saveState(PLStateSaver saver) throws StateSaverException {
		// The shared texture is taken from monitor1 and put back on both monitors once saving is
		// done, so the live display is unchanged.
		Texture2D texture = monitor1.getTexture();

		// Don't want the sub-models to save their textures.
		monitor1.setTexture((Texture2D) null);
		monitor2.setTexture((Texture2D) null);

		saver.putSavable("monitor1", monitor1);
		saver.putSavable("monitor2", monitor2);

		super.saveState(saver);
		monitor1.setTexture(texture);
		monitor2.setTexture(texture);
	}

	private static final int AD_WIDTH = 256;
	private static final int AD_HEIGHT = 138;
	private static final String AD_POINT_NAME = "concrete_alley_ad";
	private static final String FILLER_AD_POINT_NAME = "concrete_alley_filler";

	@Override
	public void decorationLoaded(final GameScene scene) {
		Director.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				// Unload may already have run before this posted task; in that case nothing is
				// created.
				if (disposed) {
					return;
				}
				// The animator delegate is shared through AdView; a new one is created and
				// installed only when none exists yet.
				AdViewDelegate delegate = (AdViewDelegate) AdView.getAdViewAnimatorAdDelegate();
				if (delegate == null) {
					delegate = new AdViewDelegate();
					AdView.setAdViewAnimatorAdDelegate(delegate);
				}
				delegate.setScaleFactor(1, FILLER_AD_POINT_NAME);
				delegate.setScaleFactor(1, AD_POINT_NAME);

				bufferedView = new ConcreteAlleyAdView();
				bufferedView.setBufferingEnabled(true);
				bufferedView.setSize(AD_WIDTH, AD_HEIGHT);
				// Opacity 0 keeps the view itself off screen, while its buffered texture is what
				// the monitors draw.
				bufferedView.setOpacity(0);
				bufferedView.setOpaque(true);
				scene.addSubview(bufferedView);

				defaultAd = new AdView(FILLER_AD_POINT_NAME);
				defaultAd.setAdContentSize(bufferedView.getSize());
				bufferedView.addSubview(defaultAd);
				defaultAd.loadAd(Dictionary.getDictionaryNamed("package://concrete.tar.gz:defaultConcreteAlleyAdMetadata.plist"));

				networkAd = new BannerAdPoint(AD_POINT_NAME, AD_WIDTH, AD_HEIGHT);
				networkAd.setDelegate(ConcreteAlleyDecorations.this);
				networkAd.requestFreshAd();

				assignTexture();
			}
		});
	}

	public void assignTexture() {
		if (disposed) {
			return;
		}
		// The texture may not exist until the view has buffered. Each miss posts another attempt,
		// and the chain stops once a texture is found or disposed is set.
		Texture2D texture = bufferedView.getTexture();
		if (texture != null) {
			monitor1.setTexture(texture);
			monitor2.setTexture(texture);
		} else {
			// The buffered view has no texture yet; try again on the next main thread pass.
			Director.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					assignTexture();
				}
			});
		}
	}

	@Override
	public void decorationUnloaded(final GameScene scene) {
		// Set right away rather than in the posted task, so any assignTexture or load task still
		// queued returns early.
		disposed = true;
		Director.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (networkAd != null) {
					// Clearing the delegate keeps later banner callbacks from reaching this
					// unloaded object.
					networkAd.setDelegate(null);
				}
				if (bufferedView != null) {
					bufferedView.removeFromParent();
				}
			}
		});
	}

	private BannerAdPoint networkAd;
	private AdView defaultAd;

	@Override
	public void adDidReceiveAd(AdPoint adPoint) {
		// The filler ad leaves the buffered view and the banner's view takes its place, so the
		// monitors show it through the same texture.
		defaultAd.removeFromParent();
		bufferedView.addSubview(networkAd.getView());
	}

	@Override
	public void adNotRequested(AdPoint adPoint) { }

	@Override
	public boolean adShouldKeepTryingToGetAdAfterDelay(AdPoint adPoint, float[] delayOutParam) {
		// Returning true keeps the ad point retrying, and delayOutParam is left as it was given.
		return true;
	}

	@Override
	public void adClicked(AdPoint adPoint) { }

	@Override
	public void adWillShowModalView(AdPoint adPoint) { }

	@Override
	public void adDidShowModalView(AdPoint adPoint) { }

	@Override
	public void adWillHideModalView(AdPoint adPoint) { }

	@Override
	public void adDidHideModalView(AdPoint adPoint) { }

	@Override
	public void incentivizedActionCompleted(AdPoint adPoint) { }

	private static class ConcreteAlleyAdView extends BufferedView implements GameScene.GameSceneView {
		@Override
		public GameScene.GameSceneLayers getGameSceneLayer() {
			return GameScene.GameSceneLayers.ALLEY;
		}
	}

	private Model monitor1;
	private Model monitor2;
	private ConcreteAlleyAdView bufferedView;
	/**
	 * Starts false and is never cleared after unload.
	 */
	private boolean disposed;
}
