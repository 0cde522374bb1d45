/*
 * Builds the live decorations placed in the alley scene. These are status icons whose textures
 * follow the device's Wi-Fi signal, cell signal, battery charge and charging state, plus a clock
 * label, a looping particle container and a slot machine. Each status model shows an initial
 * texture, then registers an Android broadcast receiver or phone-state listener once its first
 * action runs. Events go through a LevelChangeListener, which either passes the new level to
 * setLevel or unregisters the source once the model is no longer under the alley's decorations
 * node. setLevel coalesces updates and applies textures on the main thread, and the clock and
 * particle container likewise keep running only while under that node.
 */
package com.welronix.pbachallenge.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.welronix.pbachallenge.object.decorations.GameSceneDecoration;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.views.AlleyView;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;
import com.welronix.ui.Font;
import com.welronix.ui.Node;
import com.welronix.ui.Object3D;
import com.welronix.ui.OpenGLState;
import com.welronix.ui.TextureAtlas;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.DurationAction;
import com.welronix.ui.gl.BitmapTextureDataProvider;
import com.welronix.ui.objects.AtlasModel;
import com.welronix.ui.objects.AtlasObjectGroup;
import com.welronix.ui.objects.Model;
import com.welronix.ui.objects.ViewWrapper;
import com.welronix.ui.particles.ParticleProducer;
import com.welronix.ui.particles.ParticleSystem3D;
import com.welronix.ui.view.Label;
import com.welronix.util.AnchorAlignment;
import com.welronix.util.Dictionary;
import com.welronix.util.Random;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public class AlleyDecorationsHelper {

	/**
	 * One-shot action that, when run, adds an endlessly long DurationAction to the key window,
	 * which calls updateChildren every frame until the target reports it should stop. The target
	 * is saved with the action under the key toUpdate, so the driver can be recreated from saved
	 * state.
	 */
	public static class SetupUpdateChildrenAction extends CommonAction {

		/**
		 * Implemented by nodes whose children are advanced by SetupUpdateChildrenAction; extending
		 * PLSavable lets the action store a reference to the node in its own saved state.
		 */
		public static interface ChildUpdatable extends PLSavable {
			public boolean updateChildren(float dt);
			public boolean shouldContinueToUpdateChildren();
		}

		private ChildUpdatable toUpdate;

		public SetupUpdateChildrenAction(ChildUpdatable updatable) {
			this.toUpdate = updatable;
		}

		SetupUpdateChildrenAction(PLStateLoader stateLoader) {
			super(stateLoader);
		}

		@Override
		public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException {
			super.initWithStateLoader(stateLoader);
			toUpdate = (ChildUpdatable) stateLoader.getSavable("toUpdate");
		}

		@Override
		public void saveState(PLStateSaver stateSaver) throws StateSaverException {
			super.saveState(stateSaver);
			stateSaver.putSavable("toUpdate", toUpdate);
		}

		@Override
		protected void doAction() {
			// The infinite duration means this action ends only through setDone, once
			// shouldContinueToUpdateChildren returns false; the boolean from updateChildren is
			// ignored.
			Director.getKeyWindow().addAction(new DurationAction(Float.POSITIVE_INFINITY) {
				@Override
				public void update(float dt) {
					toUpdate.updateChildren(dt);
					if (!toUpdate.shouldContinueToUpdateChildren()) {
						setDone();
					}
				}
			});
		}

	}

	/**
	 * Wraps one looping particle producer in its own ParticleSystem3D. Only particleName and
	 * startTime are saved, and the particle system is rebuilt from them whenever the container is
	 * created or loaded.
	 */
	static class ParticleContainer extends Object3D implements GameSceneDecoration, SetupUpdateChildrenAction.ChildUpdatable {

		private ParticleSystem3D particleSystem;
		private ParticleProducer particle;
		private String particleName;
		/**
		 * Time the producer starts at, 20 by default both here and when the saved key is missing.
		 * setStartTime does not touch the producer already built; the new value is saved and used
		 * when the container is rebuilt from saved state.
		 */
		private int startTime;

		private GameScene gameScene;

		private void setupParticleSystem() {
			particleSystem = new ParticleSystem3D();
			particleSystem.setAtlas(TextureAtlas.getAtlasNamed("particles.atlas"));
			particleSystem.setScale(0.002f);
			addObject3D(particleSystem);
			setupParticle();
		}

		private void setupParticle() {
			particle = new ParticleProducer(particleName);
			// Each producer gets its own seed from the shared random source, so several containers
			// with the same particle name do not emit identical patterns.
			particle.setRandomSeed(Random.sharedRandom.nextInt());
			particle.setLoops(true);
			particle.setCurrentTime(startTime);
			particleSystem.addProducer(particle);
		}

		public ParticleContainer(String particleName) {
			this.particleName = particleName;
			startTime = 20;
			// disable depth writing
			getOpenGLState().setDepthMask(false);
			setupParticleSystem();
		}

		/**
		 * Loaded instances build their particle system in initWithStateLoader, not here.
		 */
		public ParticleContainer(PLStateLoader stateLoader) throws StateSaverException {
			super(stateLoader);
		}

		@Override
		public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException {
			super.initWithStateLoader(stateLoader);
			particleName = stateLoader.getString("particleName");
			startTime = stateLoader.getInt("startTime", 20);
			setupParticleSystem();
		}

		@Override
		public void saveState(PLStateSaver stateSaver) throws StateSaverException {
			super.saveState(stateSaver);
			stateSaver.putString("particleName", particleName);
			stateSaver.putInt("startTime", startTime);
		}

		/**
		 * Children are not saved because initWithStateLoader rebuilds the particle system from
		 * particleName and startTime.
		 */
		@Override
		protected boolean shouldSaveChildren() {
			return false;
		}

		@Override
		public boolean updateChildren(float dt) {
			return super.updateChildren(dt);
		}

		/**
		 * Walks up the parent chain and returns true on reaching the alley's current decorations
		 * node. Unlike isDecorationOnScreen it has no null checks, so decorationLoaded must have
		 * set gameScene and the scene must have an alley.
		 */
		@Override
		public boolean shouldContinueToUpdateChildren() {
			AlleyView av = gameScene.getAlley();
			Node current = this;
			while (current != null) {
				if (av.getDecorations() == current) {
					return true;
				}

				current = current.getParentNode();
			}
			return false;
		}

		public void setStartTime(int startTime) {
			this.startTime = startTime;
		}

		public int getStartTime() {
			return startTime;
		}

		/**
		 * gameScene is not saved, so it must be supplied again through decorationLoaded after
		 * loading.
		 */
		public void decorationLoaded(GameScene inGameScene) {
			gameScene = inGameScene;
		}

		public void decorationUnloaded(GameScene gameScene) {
		}
	}

	/**
	 * Base for status icons whose texture is chosen by an integer level. Both constructors show
	 * the initialLevel texture at once, but queue registerListener as an action, so registration
	 * runs after construction has finished rather than inside it.
	 */
	private abstract static class LevelUpdatableModel extends Model implements GameSceneDecoration {

		protected LevelUpdatableModel(PLStateLoader loader) {
			super(loader);
			startRegisterListener();
		}

		public LevelUpdatableModel(String modelFile) {
			super(modelFile);
			startRegisterListener();
		}

		private void startRegisterListener() {
			setTexture(TextureManager.getTexture(imageNameForLevel(initialLevel())));
			addAction(new CallFunctionAction(new Runnable() {
				public void run() {
					registerListener();
				}
			}));
		}

		protected abstract void registerListener();
		protected abstract int initialLevel();
		protected abstract void unregisterListener();
		protected abstract String imageNameForLevel(int level);

		/**
		 * Set by decorationLoaded; listeners read it to decide whether the model is still on
		 * screen.
		 */
		public GameScene gameScene;

		/**
		 * scheduled is true while a main-thread texture update is queued. prevLevel holds the
		 * latest requested level and starts at -1, so the first setLevel always schedules an
		 * update even if it equals initialLevel.
		 */
		private boolean scheduled;
		private int prevLevel = -1;
		/**
		 * Example: setLevel(2) queues an update; setLevel(3) before it runs only sets prevLevel to
		 * 3, so the queued run shows level 3; a later setLevel(3) is then ignored because it
		 * equals prevLevel.
		 */
		public synchronized void setLevel(int level) {
			if (scheduled) {
				// An update is already pending; it will pick up the latest level
				prevLevel = level;
			} else if (level != prevLevel) {
				scheduled = true;
				prevLevel = level;

				// Listeners call setLevel from receiver and phone-state callbacks, while texture
				// and visibility are changed on the main thread. The queued run locks the model so
				// it reads prevLevel consistently with setLevel. A null image name hides the model
				// instead.
				Director.runOnMainThread(new Runnable() {
					public void run() {
						synchronized(LevelUpdatableModel.this) {
							scheduled = false;
							String img = imageNameForLevel(prevLevel);
							if (img != null) {
								setVisible(true);
								setTexture(TextureManager.getTexture(img));
							} else {
								setVisible(false);
							}
						}
					}
				});
			}
		}
		/**
		 * Listeners hold the model only weakly, so it can be collected while still registered;
		 * this removes the registration when that happens.
		 */
		@Override
		protected void finalize() {
			unregisterListener();
		}

		public void decorationLoaded(GameScene gameScene) {
			this.gameScene = gameScene;
		}

		public void decorationUnloaded(GameScene gameScene) {
		}

	}

	/**
	 * Shared by the broadcast receivers and the phone-state listener. Holding the model through a
	 * WeakReference keeps the system-held listener from keeping the model alive.
	 */
	private abstract static class LevelChangeListener {

		private WeakReference<LevelUpdatableModel> updatable;
		public LevelChangeListener(LevelUpdatableModel decoration) {
			updatable = new WeakReference<LevelUpdatableModel>(decoration);
		}

		protected abstract int getLevel(Object context);
		protected abstract void unregister();

		/**
		 * Each event either forwards the level or, once the model has left the alley's
		 * decorations, unregisters its source. Any RuntimeException is swallowed; that includes
		 * the NullPointerException thrown when the weak reference is cleared or gameScene is still
		 * null, in which case the event is simply dropped.
		 */
		public synchronized void levelChanged(Object context) {
			try {
				LevelUpdatableModel node = updatable.get();
				if (!isDecorationOnScreen(node.gameScene, node)) {
					unregister();
				} else {
					node.setLevel(getLevel(context));
				}
			} catch (RuntimeException e) {
			}

		}
	}

	/**
	 * True only if node or one of its ancestors is the alley's current decorations node. It
	 * returns false when the scene has no alley or the alley has no decorations; gameScene itself
	 * must not be null.
	 */
	public static boolean isDecorationOnScreen(GameScene gameScene, Node node) {
		AlleyView av = gameScene.getAlley();
		if (av == null) return false;
		Object3D decoration = av.getDecorations();
		if (decoration == null) return false;
		for (Node parent = node; parent != null; parent = parent.getParentNode()) {
			if (parent == decoration) return true;
		}
		return false;
	}

	/**
	 * Status models fed by broadcast Intents. The subclass's setupListener registers the receiver
	 * and sets the first real level; the receiver is kept so unregisterListener can undo the
	 * registration.
	 */
	private abstract static class LevelUpdatableViaBroadcastModel extends LevelUpdatableModel {

		public LevelUpdatableViaBroadcastModel(String modelFile) {
			super(modelFile);
		}

		protected LevelUpdatableViaBroadcastModel(PLStateLoader loader) {
			super(loader);
		}

		private LevelChangeBroadcastReceiver listener;

		@Override
		protected final synchronized void registerListener() {
			listener = setupListener();
		}

		@Override
		protected final synchronized void unregisterListener() {
			if (listener != null) {
				listener.unregister();
			}
		}

		protected abstract LevelChangeBroadcastReceiver setupListener();

	}

	/**
	 * Forwards every received Intent to a LevelChangeListener, which asks the subclass's getLevel
	 * for the number.
	 */
	private abstract static class LevelChangeBroadcastReceiver extends BroadcastReceiver {

		private LevelChangeListener listener;

		public LevelChangeBroadcastReceiver(LevelUpdatableViaBroadcastModel decoration) {
			listener = new LevelChangeListener(decoration) {

				@Override
				protected void unregister() {
					LevelChangeBroadcastReceiver.this.unregister();
				}

				@Override
				protected int getLevel(Object context) {
					return LevelChangeBroadcastReceiver.this.getLevel((Intent) context);
				}
			};
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			listener.levelChanged(intent);
		}

		protected abstract int getLevel(Intent intent);

		/**
		 * Starts true because setupListener registers each receiver as soon as it is created.
		 * unregister can be called repeatedly; only the first call reaches unregisterReceiver.
		 */
		boolean registered = true;
		public void unregister() {
			if (registered) {
				ConcreteApplication.getConcreteApplication().unregisterReceiver(this);
			}

			registered = false;
		}
	}

	/**
	 * Wi-Fi icon with five levels, 0 to 4, from calculateSignalLevel(rssi, 5), shown as
	 * android_wifi_<level>. Level 4 is shown until the first reading arrives.
	 */
	public static class WifiSignalModel extends LevelUpdatableViaBroadcastModel {

		public WifiSignalModel() {
			super("package://android.tar.gz:android_plane_wifi.cmdl");
		}

		protected WifiSignalModel(PLStateLoader loader) {
			super(loader);
		}

		@Override
		protected LevelChangeBroadcastReceiver setupListener() {
			LevelChangeBroadcastReceiver listener = new WifiBroadcastReceiver(this);
			IntentFilter wifiListener = new IntentFilter();
			wifiListener.addAction(WifiManager.RSSI_CHANGED_ACTION);
			wifiListener.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			ConcreteApplication.getConcreteApplication().registerReceiver(listener, wifiListener);

			// rssi stays 0 when there is no connection info, or when the lookup throws a
			// RuntimeException.
			int rssi = 0;
			try {
				WifiManager wm = (WifiManager) ConcreteApplication.getConcreteApplication().getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wm.getConnectionInfo();
				if (wifiInfo != null) {
					rssi = wifiInfo.getRssi();
				}
			} catch (RuntimeException e) {
			}
			setLevel(WifiManager.calculateSignalLevel(rssi, 5));
			return listener;
		}

		private static final class WifiBroadcastReceiver extends LevelChangeBroadcastReceiver {

			private WifiBroadcastReceiver(LevelUpdatableViaBroadcastModel decoration) {
				super(decoration);
			}

			@Override
			protected int getLevel(Intent intent) {
				int level = 0;
				// RSSI_CHANGED intents carry the new RSSI, but NETWORK_STATE_CHANGED intents do
				// not, so the current connection info is queried instead. With no info the level
				// is 0.
				if (intent.hasExtra(WifiManager.EXTRA_NEW_RSSI)) {
					int rssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0);
					level = WifiManager.calculateSignalLevel(rssi, 5);
				} else {
					WifiManager wm = (WifiManager) ConcreteApplication.getConcreteApplication().getSystemService(Context.WIFI_SERVICE);
					WifiInfo info = wm.getConnectionInfo();
					if (info != null) {
						level = WifiManager.calculateSignalLevel(info.getRssi(), 5);
					}
				}
				return level;
			}
		}

		@Override
		protected String imageNameForLevel(int level) {
			return "package://android.tar.gz:android_status/android_wifi_" + level + ".ctx";
		}

		@Override
		protected int initialLevel() {
			return 4;
		}
	}

	/**
	 * Cell-bars icon fed by TelephonyManager.listen rather than a broadcast; the listener is kept
	 * so unregisterListener can stop it.
	 */
	public static class CellSignalModel extends LevelUpdatableModel {

		PhoneLevelListener listener;

		public CellSignalModel() {
			super("package://android.tar.gz:android_plane_bars.cmdl");
		}

		protected CellSignalModel(PLStateLoader loader) {
			super(loader);
		}

		@Override
		protected void registerListener() {
			Director.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Shows zero bars first. A listener is attached only when the device reports a
					// phone type other than none; otherwise the icon stays at 0.
					setLevel(0);

					TelephonyManager telMan = (TelephonyManager) ConcreteApplication.getConcreteApplication().getSystemService(Context.TELEPHONY_SERVICE);
					if (telMan != null && telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
						listener = new PhoneLevelListener(CellSignalModel.this);
						telMan.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SERVICE_STATE);
					}
				}
			}, false);
		}

		private final static class PhoneLevelListener extends PhoneStateListener {
			LevelChangeListener listener;

			public PhoneLevelListener(CellSignalModel mdl) {
				listener = new LevelChangeListener(mdl) {

					@Override
					protected void unregister() {
						PhoneLevelListener.this.unregister();
					}

					@Override
					protected int getLevel(Object context) {
						if (context instanceof SignalStrength) {
							return getCellLevel((SignalStrength) context);
						} else {
							return getCellLevel((ServiceState) context);
						}
					}
				};
			}

			@Override
			public void onSignalStrengthsChanged(SignalStrength s) {
				listener.levelChanged(s);
			}

			/**
			 * Only out-of-service states are forwarded, and they map to level 0. In-service
			 * changes are left to signal-strength callbacks, so the 4 that getCellLevel gives for
			 * in-service is never reached through this path.
			 */
			@Override
			public void onServiceStateChanged(ServiceState s) {
				if (s.getState() != ServiceState.STATE_IN_SERVICE) {
					listener.levelChanged(s);
				}
			}

			/**
			 * LISTEN_NONE stops every callback for this listener.
			 */
			public void unregister() {
				TelephonyManager telMan = (TelephonyManager) ConcreteApplication.getConcreteApplication().getSystemService(Context.TELEPHONY_SERVICE);
				telMan.listen(this, PhoneStateListener.LISTEN_NONE);
			}

		}

		@Override
		protected int initialLevel() {
			return 4;
		}

		@Override
		protected void unregisterListener() {
			if (listener != null) {
				listener.unregister();
			}
		}

		@Override
		protected String imageNameForLevel(int level) {
			return "package://android.tar.gz:android_status/android_bars_" + level + ".ctx";
		}

		private static int getCellLevel(ServiceState s) {
			return s.getState() != ServiceState.STATE_IN_SERVICE ? 0 : 4;
		}

		/**
		 * GSM uses ASU thresholds: 2 or less, or 99 (the platform's unknown value), gives 0, and
		 * ASU 10 gives 3. CDMA maps dBm and Ec/Io each to 0-4 and keeps the lower, does the same
		 * for EVDO dBm and SNR, and then combines the two.
		 */
		private static int getCellLevel(SignalStrength s) {
			if (s.isGsm()) {
				int asu = s.getGsmSignalStrength();
				if (asu <= 2 || asu == 99) return 0;
				else if (asu >= 12) return 4;
				else if (asu >= 8)  return 3;
				else if (asu >= 5)  return 2;
				else              return 1;
			} else {
				int cdmaDbm = s.getCdmaDbm();
				int cdmaEcio = s.getCdmaEcio();
				int levelDbm, levelEcio;

				if (cdmaDbm >= -75) levelDbm = 4;
				else if (cdmaDbm >= -85) levelDbm = 3;
				else if (cdmaDbm >= -95) levelDbm = 2;
				else if (cdmaDbm >= -100) levelDbm = 1;
				else levelDbm = 0;

				if (cdmaEcio >= -90) levelEcio = 4;
				else if (cdmaEcio >= -110) levelEcio = 3;
				else if (cdmaEcio >= -130) levelEcio = 2;
				else if (cdmaEcio >= -150) levelEcio = 1;
				else levelEcio = 0;

				// Example: cdmaDbm -80 gives 3 and cdmaEcio -120 gives 2, so cellLevel is 2. With
				// evdoDbm -70 (3) and evdoSnr 8 (4), evdoLevel is 3, and the final result is the
				// lower, 2.
				int cellLevel = (levelDbm < levelEcio) ? levelDbm : levelEcio;


				int levelEvdoDbm, levelEvdoSnr;
				int evdoDbm = s.getEvdoDbm();
				int evdoSnr = s.getEvdoSnr();
				if (evdoDbm >= -65) levelEvdoDbm = 4;
				else if (evdoDbm >= -75) levelEvdoDbm = 3;
				else if (evdoDbm >= -90) levelEvdoDbm = 2;
				else if (evdoDbm >= -105) levelEvdoDbm = 1;
				else levelEvdoDbm = 0;

				if (evdoSnr >= 7) levelEvdoSnr = 4;
				else if (evdoSnr >= 5) levelEvdoSnr = 3;
				else if (evdoSnr >= 3) levelEvdoSnr = 2;
				else if (evdoSnr >= 1) levelEvdoSnr = 1;
				else levelEvdoSnr = 0;

				int evdoLevel = (levelEvdoDbm < levelEvdoSnr) ? levelEvdoDbm : levelEvdoSnr;

				if (evdoLevel == 0) {
					// We don't know anything about evdo, use cdma
					cellLevel = cellLevel;
				} else if (cellLevel == 0) {
					// We don't know anything about cdma, use evdo
					cellLevel = evdoLevel;
				} else {
					// Otherwise the lesser of the two
					cellLevel = (cellLevel < evdoLevel) ? cellLevel : evdoLevel;
				}

				return cellLevel;
			}
		}
	}

	/**
	 * Battery-charge icon with four images, android_batt_0 to android_batt_3, showing level 3
	 * until the first status arrives.
	 */
	public static class BatteryChargeModel extends LevelUpdatableViaBroadcastModel {

		public BatteryChargeModel() {
			super("package://android.tar.gz:android_plane_battery.cmdl");
		}

		protected BatteryChargeModel(PLStateLoader loader) {
			super(loader);
		}

		@Override
		protected LevelChangeBroadcastReceiver setupListener() {
			LevelChangeBroadcastReceiver listener = new BatteryBroadcastReceiver(this);

			// ACTION_BATTERY_CHANGED is a sticky broadcast, so registerReceiver returns the
			// current status and the first level can be set right away.
			Intent battery = ConcreteApplication.getConcreteApplication().registerReceiver(listener, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			setLevel(getBatteryLevel(battery));
			return listener;
		}

		/**
		 * Maps level/scale to 0-3: 90% or more gives 3, 66% or more gives 2, over 20% gives 1, and
		 * anything else gives 0. For example 50/100 gives 1, and exactly 20/100 gives 0. A missing
		 * or zero scale, or a null intent (its NullPointerException is caught), leaves 3.
		 */
		protected static int getBatteryLevel(Intent batteryStatus) {
			int level = 3;
			int batteryLevel = -1, batteryScale = -1;
			try {
				batteryLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				batteryScale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				if (batteryScale > 0) {
					float pct = ((float) batteryLevel) / batteryScale;
					if (pct >= 0.90) {
						level = 3;
					} else if (pct >= 0.66) {
						level = 2;
					} else if (pct > 0.20) {
						level = 1;
					} else {
						level = 0;
					}
				}
			} catch (RuntimeException e) {
				// fall back to the full battery level
			}
			return level;
		}

		private static final class BatteryBroadcastReceiver extends LevelChangeBroadcastReceiver {

			private BatteryBroadcastReceiver(LevelUpdatableViaBroadcastModel decoration) {
				super(decoration);
			}

			@Override
			protected int getLevel(Intent batteryInfo) {
				return getBatteryLevel(batteryInfo);
			}
		}

		@Override
		public String imageNameForLevel(int level) {
			return "package://android.tar.gz:android_status/android_batt_" + level + ".ctx";
		}

		@Override
		protected int initialLevel() {
			return 3;
		}
	}

	/**
	 * Charging overlay using the same plane model, offset three inches along z. Its level is
	 * EXTRA_PLUGGED: 0 when unplugged maps to a null image and hides it, and any plugged source
	 * shows the charging image.
	 */
	public static class BatteryIsChargingModel extends LevelUpdatableViaBroadcastModel {

		public BatteryIsChargingModel() {
			super("package://android.tar.gz:android_plane_battery.cmdl");
			setZ(Units.inchToM(3.0f));
		}

		protected BatteryIsChargingModel(PLStateLoader loader) {
			super(loader);
		}

		@Override
		protected LevelChangeBroadcastReceiver setupListener() {
			LevelChangeBroadcastReceiver listener = new BatteryBroadcastReceiver(this);
			Intent battery = ConcreteApplication.getConcreteApplication().registerReceiver(listener, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

			setLevel(battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0));
			return listener;
		}

		private static final class BatteryBroadcastReceiver extends LevelChangeBroadcastReceiver {

			private BatteryBroadcastReceiver(LevelUpdatableViaBroadcastModel decoration) {
				super(decoration);
			}

			@Override
			protected int getLevel(Intent batteryInfo) {
				return batteryInfo.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			}
		}

		@Override
		protected String imageNameForLevel(int level) {
			switch (level) {
			case 0: return null;
			default: return "package://android.tar.gz:android_status/android_batt_charging.ctx";
			}
		}

		@Override
		protected int initialLevel() {
			return 0;
		}
	}


	/**
	 * Shows the time as a 12-hour h:mm label, refreshed once a minute; it reschedules itself only
	 * while it stays on screen.
	 */
	public static class ClockLabel extends ViewWrapper implements GameSceneDecoration {

		private Label lbl;
		private Calendar cal;
		private GameScene gameScene;

		public ClockLabel() {
			setupClockLabel();
			getOpenGLState().setCullingMode(OpenGLState.CullingMode.NONE);
		}

		public ClockLabel(PLStateLoader loader) throws StateSaverException {
			super(loader);
		}

		@Override
		public void initWithStateLoader(PLStateLoader loader)
		throws StateSaverException {
			super.initWithStateLoader(loader);
			setupClockLabel();
		}

		private void setupClockLabel() {
			lbl = new Label();
			lbl.setFont(Font.getFont("roboto_clock", 60.0f));
			// The label is sized once, to this placeholder; later setText calls here do not call
			// sizeToFit again.
			lbl.setText("88:88");
			lbl.setAlignment(AnchorAlignment.BOTTOM_RIGHT);
			lbl.sizeToFit();
			setWrappedView(lbl);
			cal = Calendar.getInstance();
			setDisplayedTime();
			addAction(new CallFunctionAction(new Runnable() {

				public void run() {
					updateClock();
				}
			}));
		}

		/**
		 * cal now holds the next refresh time, so the delay is the gap to it in seconds. Example:
		 * at 10:41:37.250 it is set to 10:42:01.250, giving a 24-second delay, and the next run
		 * shows 10:42.
		 */
		private void updateClock() {
			long currentTime = setDisplayedTime();
			long nextUpdate = cal.getTimeInMillis();
			Director.runOnMainThread(new Runnable() {
				public void run() {
					if (isDecorationOnScreen(gameScene, ClockLabel.this)) {
						updateClock();
					}
				}
			}, (nextUpdate - currentTime) / 1000.0f);
		}

		/**
		 * Returns the current time and leaves cal one minute and one second past the start of the
		 * current minute. Milliseconds are not cleared, so they carry over into the next refresh
		 * time. HOUR runs 0-11, which is why 0 is shown as 12.
		 */
		private long setDisplayedTime() {
			long currentTime = System.currentTimeMillis();
			cal.setTimeInMillis(currentTime);
			cal.set(Calendar.SECOND, 0);
			int hour = cal.get(Calendar.HOUR);
			if (hour == 0) hour = 12; // 12-hour clock shows 12 instead of 0
			lbl.setText(String.format("%d:%02d", hour, cal.get(Calendar.MINUTE)));
			cal.add(Calendar.MINUTE, 1);
			cal.add(Calendar.SECOND, 1);
			return currentTime;
		}

		public void decorationLoaded(GameScene gameScene) {
			this.gameScene = gameScene;
		}

		public void decorationUnloaded(GameScene gameScene) {
		}
	}

	/**
	 * Slot machine with three reels and a payout banner, all textured from one opaque atlas. Each
	 * spinning reel moves one symbol per update, and the node requests updates only while some
	 * reel spins.
	 */
	public static class SlotMachine extends AtlasObjectGroup {

		private static final int SLOT_MACHINE_VERTEX_FORMAT = 4097;
		private static final int SLOT_COUNT = 3;

		public enum SlotState {
			CHERRY,
			SPARE,
			PIN,
			SEVEN,
			BALL,
			STRIKE,
		}

		public enum BannerState {
			OFF,
			BUST,
			WIN,
			JACKPOT,
		}

		/**
		 * Parallel arrays indexed by slot 0 to 2; each reel's texture is
		 * slotrotator_<ordinal>.png.
		 */
		private AtlasModel slots[] = new AtlasModel[SLOT_COUNT];
		private AtlasModel banner;
		private SlotState slotState[] = new SlotState[SLOT_COUNT];
		private boolean slotSpinning[] = new boolean[SLOT_COUNT];
		private BannerState bannerState;

		public SlotMachine() {
			super(TextureAtlas.getAtlasNamed("luckylanes.atlas", BitmapTextureDataProvider.Format.OPAQUE), SLOT_MACHINE_VERTEX_FORMAT);
			setupSlotMachine();
		}

		public SlotMachine(PLStateLoader loader) throws StateSaverException {
			super(TextureAtlas.getAtlasNamed("luckylanes.atlas",  BitmapTextureDataProvider.Format.OPAQUE), SLOT_MACHINE_VERTEX_FORMAT);
			setupSlotMachine();
		}

		@Override
		public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
			super.initWithStateLoader(loader);
		}

		private void setupSlotMachine() {
			for (int i = 0; i < SLOT_COUNT; i++) {
				slots[i] = new AtlasModel("package://luckylanes.tar.gz:luckylanes_slot"+i+".cmdl", this, "slotrotator_0.png");
				slotState[i] = SlotState.CHERRY;
			}
			banner = new AtlasModel("package://luckylanes.tar.gz:luckylanes_payoutwindow.cmdl", this, "underbanner_inactive.png");
			bannerState = BannerState.OFF;
		}

		/**
		 * OFF and BUST share the inactive texture; an unchanged state skips the texture swap.
		 */
		public void setBannerState(BannerState newState) {
			if (newState != bannerState) {
				bannerState = newState;

				switch (bannerState) {
				case OFF:
				case BUST:banner.setTexture("underbanner_inactive.png");break;
				case WIN:banner.setTexture("underbanner_win.png");break;
				case JACKPOT:banner.setTexture("underbanner_jackpot.png");break;
				}
			}
		}

		public BannerState getBannerState() {
			return bannerState;
		}

		/**
		 * slot must be 0 to 2. For example, SEVEN selects slotrotator_3.png.
		 */
		public void setSlotState(int slot, SlotState newState) {
			if (slotState[slot] != newState) {
				slotState[slot] = newState;
				slots[slot].setTexture("slotrotator_" + newState.ordinal() +".png");
			}
		}

		public SlotState getSlotState(int slot) {
			return slotState[slot];
		}

		/**
		 * needsUpdates is read before and after the change, and the update flag is toggled only
		 * when that combined answer flips. Example: with all reels stopped, starting slot 1 turns
		 * needsUpdates from false to true (if super also says false), so setNeedsUpdates(true) is
		 * called.
		 */
		public void setSlotSpinning(int slot, boolean spinning) {
			if (slotSpinning[slot] != spinning) {
				boolean needsUpdates = needsUpdates();
				slotSpinning[slot] = spinning;
				if (needsUpdates != needsUpdates()) {
					setNeedsUpdates(!needsUpdates);
				}
			}
		}

		public boolean getSlotSpinning(int slot) {
			return slotSpinning[slot];
		}

		@Override
		protected boolean needsUpdates() {
			for (int i = 0; i < SLOT_COUNT; i++) {
				if (slotSpinning[i]) return true;
			}
			return super.needsUpdates();
		}

		/**
		 * Moves each spinning reel one symbol per call, wrapping from STRIKE back to CHERRY,
		 * whatever elapsedTime is.
		 */
		@Override
		protected void update(float elapsedTime) {
			SlotState all[] = SlotState.values();
			for (int i = 0; i < SLOT_COUNT; i++) {
				if (slotSpinning[i]) {
					int nextState = (slotState[i].ordinal() + 1) % all.length;
					setSlotState(i, all[nextState]);
				}
			}
			super.update(elapsedTime);
		}

		/**
		 * Stores ordinals under the keys banner, slot<i>value and slot<i>spinning. restoreState
		 * reads the same keys and ignores a null dictionary; the stored ordinals must be in range
		 * for the enums.
		 */
		public Dictionary getSaveDictionary() {
			Dictionary saveState = new Dictionary();
			saveState.putInt("banner", bannerState.ordinal());
			for (int i = 0; i < SLOT_COUNT; i++) {
				saveState.putInt("slot" + i + "value", slotState[i].ordinal());
				saveState.putBoolean("slot" + i + "spinning", slotSpinning[i]);
			}
			return saveState;
		}

		public void restoreState(Dictionary state) {
			if (state != null) {
				// Restoring goes through the setters, so textures and the update flag follow the
				// restored values.
				setBannerState(BannerState.values()[state.getInt("banner")]);
				for (int i = 0; i < SLOT_COUNT; i++) {
					setSlotState(i, SlotState.values()[state.getInt("slot" + i + "value")]);
					setSlotSpinning(i, state.getBoolean("slot" + i + "spinning"));
				}
			}
		}
	}
}
