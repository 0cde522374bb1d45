/*
 * Shows a bowling alley venue in 3D: the lane models, rake and setter, pins, decorations, floor
 * reflections, oil overlay, particle layers and indicator lights. setAlleyLocation records the new
 * location, clears the scene and queues loadAlley on a background thread. Each stage of loadAlley
 * checks that the location is still current, so a newer request makes older work stop. When no
 * request is left pending, finishAlleyLoad rebuilds the children on the main thread and posts
 * ALLEY_DID_FINISH_LOADING_NOTIFICATION. alleyLoadingMonitor guards the counter and flag that
 * waitAlleyLoaded blocks on, and the reflection setup chooses either a plain Reflector or a
 * bumped, buffered reflector.
 */
package com.welronix.pbachallenge.views;

import android.opengl.GLES20;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.OilPattern;
import com.welronix.pbachallenge.game.Pins;
import com.welronix.pbachallenge.gamedata.VenuePackageLoader;
import com.welronix.pbachallenge.object.BumpedReflector;
import com.welronix.pbachallenge.object.CameraController;
import com.welronix.pbachallenge.object.PhysicsBoundModel;
import com.welronix.pbachallenge.object.PinModel;
import com.welronix.pbachallenge.object.ReflectedGroup;
import com.welronix.pbachallenge.object.ReflectionBuffer;
import com.welronix.pbachallenge.object.Reflector;
import com.welronix.pbachallenge.object.ShaderManager;
import com.welronix.pbachallenge.object.SingletonTextureAtlas;
import com.welronix.pbachallenge.object.decorations.GameSceneDecoration;
import com.welronix.pbachallenge.object.pinmanagers.PinManager;
import com.welronix.pbachallenge.object.programconfig.GildedPinLightingConfig;
import com.welronix.pbachallenge.object.programconfig.ReflectiveFloorConfig;
import com.welronix.pbachallenge.object.programconfig.StandardLightingConfig;
import com.welronix.pbachallenge.physics.Ball;
import com.welronix.pbachallenge.physics.BowlingSimulation;
import com.welronix.pbachallenge.physics.Lane;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.scene.GameSplashScene;
import com.welronix.pbachallenge.util.TextureManager;
import com.welronix.pbachallenge.util.Units;
import com.welronix.system.ResourceLoader;
import com.welronix.system.crashreport.Asserts;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.ui.AbstractRenderableNode;
import com.welronix.ui.Director;
import com.welronix.ui.Image;
import com.welronix.ui.Node;
import com.welronix.ui.Object3D;
import com.welronix.ui.OpenGLState;
import com.welronix.ui.TextureAtlas;
import com.welronix.ui.action.Action;
import com.welronix.ui.gl.BitmapTextureDataProvider;
import com.welronix.ui.gl.Program;
import com.welronix.ui.gl.Texture2D;
import com.welronix.ui.objects.AtlasModel;
import com.welronix.ui.objects.AtlasObjectGroup;
import com.welronix.ui.objects.Model;
import com.welronix.ui.objects.Rectangle;
import com.welronix.ui.objects.ViewWrapper;
import com.welronix.ui.particles.ParticleSystem2D;
import com.welronix.ui.particles.ParticleSystem3D;
import com.welronix.ui.view.View3D;
import com.welronix.util.CollectionUtilities;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.NotificationCenter;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class AlleyView extends View3D implements GameScene.GameSceneView,
		BallDisplayingView {
	
	public static final String ALLEY_DID_FINISH_LOADING_NOTIFICATION = "PBAlleyViewDidLoad";
	public static final float BALL_SETUP_Z = (float) 0;
	public static final float BALL_SETUP_Y = Ball.BALL_RADIUS;
	/**
	 * Distance of the pin setter down the lane, in metres: 60 feet converted by Units.feetToM,
	 * plus an extra fixed offset, negative along z.
	 */
	public static final float PIN_SETTER_Z = -Units.feetToM(60f) - 0.495947f;
	public static final float PIN_SETTER_UP_Y = 0.5881878f;
	public static final String RAKE_SETTER_ANIMATION_FINISHED = "PBAlleyRakeSetterAnimationFinished";
	/**
	 * Height above the lane surface at which the oil rectangle is placed in setOilShowing.
	 */
	private static final float OIL_DELTA = 0.001f;

	private GameScene gameScene;
	private CameraController camera;
	private ReflectedGroup reflectedGroup;
	
	/**
	 * Collects the actions taken out of the loaded decorations so they keep running. loadAlley
	 * replaces it on each load, and finishAlleyLoad adds it to the view.
	 */
	Object3D actionRunner;
	
	// the model
	private Model alley;
	

	private AtlasObjectGroup indicatorLights;
	/**
	 * Two slots each, one per indicator light, indexed by the bit position used in setLightState.
	 * A slot stays null when the alley lists fewer names.
	 */
	private AtlasModel[] lightsOn = new AtlasModel[2], lightsOff = new AtlasModel[2];
	private Model gutters;
	private Object3D decorations;
	private Model setter, bumpyLaneModel, bumpyFloorModel;
	private Rectangle oil;
	/**
	 * The oil state the game asked for. It is kept apart from the oil's actual visibility, because
	 * setGameOnlyItemsVisible can hide the oil without losing this choice.
	 */
	private boolean oilShouldBeVisible;
	private boolean paused;
	private PhysicsBoundModel rake;
	private PinModel[] pins;
	private Location alleyLocation;
	
	// for particles
	private Object3D particlesGroup;
	private ParticleSystem2D additive2DGroundParticlesUnderNormal3DGroundParticles;  // these are here so they appear under the groundParticles 3D ones which are in the normal layer
	private ParticleSystem3D groundParticles, addParticles, normalParticles, lineParticles;
	
	// For bumped reflected floors
	private ReflectionBuffer reflectionBuffer;
	private BumpedReflector bumpyReflector;
	private Reflector mainReflector;
	public AtlasModel translucentLanes,translucentFloor;
	private AtlasObjectGroup floorTranslucentReflectiveSurfaces, floorReflectiveSurfaces;
	/**
	 * Created reflectively per location in loadAlley. Pin calls such as swapPins, resetPins and
	 * setupPins forward to it, so they need an alley to have loaded first.
	 */
	private PinManager pinManager;
	
	public StandardLightingConfig pinLightingConfig;
	public GildedPinLightingConfig gildedPinLightingConfig;
	
	/**
	 * When a location change has been requested, it runs a task to load the alley view on the background thread.
	 * This object guards the loading state and is waited on until that loading has finished.
	 */
	private Object alleyLoadingMonitor = new Object();
	/**
	 * Number of setAlleyLocation requests whose background task has not yet started. Incremented
	 * in setAlleyLocation and decremented at the start of loadAlley, always under
	 * alleyLoadingMonitor.
	 */
	private int alleyLoadRequests;
	/**
	 * True while loadAlley is building the current location. Together with alleyLoadRequests > 0
	 * it means the alley is not ready.
	 */
	private boolean alleyLoading;
	
	public AlleyView(GameScene gameScene) {
		this.gameScene = gameScene;
		
		camera = new CameraController(this);
		reflectedGroup = new ReflectedGroup();
		
		// Placeholder pins at their rack positions. loadAlley replaces each one with a
		// manager-made model and copies its position across.
		pins = new PinModel[10];
		for (int i=0; i<pins.length; i++) {
			pins[i] = new PinModel(this, "pin.cmdl");
			pins[i].setPosition(Pins.getPinCenter(i));
		}

		TextureAtlas particleAtlas = TextureAtlas.getAtlasNamed("particles.atlas");

		particlesGroup = new Object3D();
		particlesGroup.getOpenGLState().setDepthMask(false);
		additive2DGroundParticlesUnderNormal3DGroundParticles = new ParticleSystem2D();
		additive2DGroundParticlesUnderNormal3DGroundParticles.setAtlas(particleAtlas);
		ViewWrapper particleSystems2DWrapper = new ViewWrapper(additive2DGroundParticlesUnderNormal3DGroundParticles);
		groundParticles = new ParticleSystem3D();
		groundParticles.setAtlas(particleAtlas);
		addParticles = new ParticleSystem3D();
		addParticles.setAtlas(particleAtlas);
		normalParticles = new ParticleSystem3D();
		normalParticles.setAtlas(particleAtlas);
		lineParticles = new ParticleSystem3D();

		// One shared scale for all particle systems and the 2D wrapper, so particle sizes match
		// between the layers.
		float particleScale = (float) 0.002;
		groundParticles.setScale(particleScale);
		addParticles.setScale(particleScale);
		normalParticles.setScale(particleScale);
		lineParticles.setScale(particleScale);
		particleSystems2DWrapper.setScale(particleScale);

		// Rotating -PI/2 about X lays the ground particles and the 2D wrapper flat on the lane
		// plane instead of facing the camera.
		groundParticles.rotateX((float)-Math.PI/2);
		particleSystems2DWrapper.rotateX((float)-Math.PI/2);

		// Children draw in the order they are added: the 2D additive ground layer first, then the
		// 3D ground, normal, additive and line systems.
		particlesGroup.addObject3D(particleSystems2DWrapper);
		particlesGroup.addObject3D(groundParticles);
		particlesGroup.addObject3D(normalParticles);
		particlesGroup.addObject3D(addParticles);
		particlesGroup.addObject3D(lineParticles);

		// stencil test: GL_EQUAL against 1, all mask bits
		OpenGLState groundState = groundParticles.getOpenGLState();
		groundState.setStencilTestEnabled(true);
		// The mask of -1 has every bit set, so ground particles draw only where the stencil value
		// is exactly 1.
		groundState.setStencilFunc(GLES20.GL_EQUAL, 1, -1);

		groundState = additive2DGroundParticlesUnderNormal3DGroundParticles.getOpenGLState();
		groundState.setStencilTestEnabled(true);
		groundState.setStencilFunc(GLES20.GL_EQUAL, 1, -1);
	}
	
	@Override
	public GameScene.GameSceneLayers getGameSceneLayer() {
		return GameScene.GameSceneLayers.ALLEY;
	}
	
	public CameraController getCameraController() {
		return camera;
	}
	
	/**
	 * Returns true only when the location differs from the current one and a load was queued.
	 * Passing the current location again does nothing, and null trips the assert. reflectionBuffer
	 * is used here, so setReflectionBuffer must have been called first.
	 */
	public boolean setAlleyLocation (final Location location) {
		boolean isNewLocation = false;
		if (location != alleyLocation) {
			if (location == null) {
				Asserts.CSAssert(false);
			} else {
				// The location and the request count change together under the monitor, so a
				// loadAlley task never sees the new location without the pending count that goes
				// with it.
				synchronized(alleyLoadingMonitor) {
					alleyLocation = location;
					alleyLoadRequests++;
				}
				// The scene is emptied at once and buffering is switched off. Nothing from the old
				// alley shows until finishAlleyLoad adds children back.
				this.removeAllObject3Ds();
				reflectionBuffer.setVisible(false);
				reflectionBuffer.setBufferingEnabled(false);

				isNewLocation = true;
				Director.runOnBackgroundThread(new Runnable() {
					@Override
					public void run() {
						try {
							// Runs on a background thread. If several requests queue up, every
							// task except the one for the latest location returns early inside
							// loadAlley.
							loadAlley(location);
						} catch (RuntimeException e) {
							Log.e("Error loading alley. ", e);
							throw e;
						}
					}
				});
			}
		}
		return isNewLocation;
	}
	
	@Override
	public Location getAlleyLocation() {
		return alleyLocation;
	}
	
	/**
	 * Walks the node tree from node. Any AbstractRenderableNode found gets setTexture(null) when
	 * its texture is already null, and the iterator is given 0 for those nodes and 1 for others. A
	 * null node is skipped.
	 */
	private void removeAllTextures(Node node) {
		if (node != null) {
			node.iterateNodes(new Node.NodeIterator() {
				
				@Override
				public int iterateNode(Node node) {
					int retval = 1;
					if (node instanceof AbstractRenderableNode) {
						AbstractRenderableNode renderableNode = (AbstractRenderableNode)node;
						if (renderableNode.getTexture() == null) {
							renderableNode.setTexture(null);
						}
						retval = 0;
					}
					return retval;
				}
			});
		}
		
	}
	
	private void loadAlley(final Location location) {
		// Locking on this makes two background loads run one after the other, not interleaved.
		synchronized(this) {
			synchronized(alleyLoadingMonitor) {
				// This task is now picked up. Example: A is requested, then B, so the count is 2.
				// A's task drops it to 1 and sees A != B, so it calls finishAlleyLoad, which
				// returns because the count is still 1. B's task drops it to 0, sets alleyLoading
				// and builds the alley.
				alleyLoadRequests--;
				if (location == alleyLocation) {
					alleyLoading = true;
				} else {
					finishAlleyLoad();
				}
				if (location != alleyLocation) {
					return;
				}
			}
			
			// Detaches the previous location's models. Decorations get decorationUnloaded before
			// their textures are cleared.
			Log.d("Loading " + location);
			removeAllTextures(alley);
			alley = null;
			removeAllTextures(setter);
			setter = null;
			removeAllTextures(rake);
			rake = null;
			removeAllTextures(gutters);
			gutters = null;
			if (decorations != null) {
				decorations.iterateNodes(new Node.NodeIterator() {
					@Override
					public int iterateNode(Node node) {
						if (node instanceof GameSceneDecoration) {
							((GameSceneDecoration)node).decorationUnloaded(gameScene);
						}
						return 0;
					}
				});
				removeAllTextures(decorations);
			}
			decorations = null;
			removeAllTextures(bumpyLaneModel);
			bumpyLaneModel = null;
			removeAllTextures(bumpyFloorModel);
			bumpyFloorModel = null;
			translucentFloor = null;
			translucentLanes = null;
			floorTranslucentReflectiveSurfaces = null;
			floorReflectiveSurfaces = null;

			if (bumpyReflector != null) {
				// remove its custom shader
				bumpyReflector.setNormalMap(null);
				bumpyReflector.setReflection(null);
				bumpyReflector = null;
			}
			mainReflector = null;
			
			// A fresh action runner each load, so actions from the previous alley's decorations do
			// not carry over.
			actionRunner = new Object3D();
			reflectedGroup.removeAllObject3Ds();
			
			Dictionary alleyInfo = location.getInfo();
			// Clipping planes come from the location info, defaulting to 1 and 60 when the keys
			// are missing.
			setNearClippingPlane(alleyInfo.getFloat("hither", 1));
			setFarClippingPlane(alleyInfo.getFloat("yonder", 60));
			
			Texture2D alleyTexture = location.getAlleyTexture();
			Log.d(location + ": Loaded texture");
			// From here, each nested stage re-checks that this location is still current. When a
			// newer request has replaced it, the rest of the build is skipped.
			if (location == alleyLocation) {
				alley = new Model(alleyInfo.getString("mainModel"));
				
				if (location == alleyLocation) {
					alley.setTexture(alleyTexture);
					
					// The alley texture is wrapped in an atlas so it can be used for the reflective surfaces.
					TextureAtlas alleyAtlas = new SingletonTextureAtlas(alleyTexture);
					Texture2D laneTexture = location.getLaneTexture();
					
					// A lane texture in the info enables the bumped path, but only when
					// performance tuning allows buffered reflections. Otherwise the lane texture
					// is used with standard reflections, and without a lane texture the alley
					// texture atlas is used.
					if (alleyInfo.getObject("laneTexture") != null) {
						if (MainApplication.getPerformanceTuning().getBufferedReflectionsEnabled()) {
							setupSpecialReflections(location);
						} else {
							// buffered reflections are off, so use standard reflections on this alley's lane texture instead
							TextureAtlas laneAtlas = new SingletonTextureAtlas(laneTexture);
							setupStandardReflections(laneAtlas, location);
						}
					} else {
						// no special lane texture, reflect normally
						setupStandardReflections(alleyAtlas, location);
					}
					
					reflectedGroup.addObject3D(alley);


					String guttersNames = alleyInfo.getString("gutters");
					gutters = guttersNames == null ? null : new Model(guttersNames);
					
					if (gutters != null) {
						gutters.setTexture(alleyTexture);
					}
					
					if (location == alleyLocation) {
						
						List<String> lightOffNames = alleyInfo.getList("lightsOff");
						List<String> lightOnNames = alleyInfo.getList("lightsOn");
						
						// Lights are built only when both the on and off lists are non-empty.
						// Otherwise both slot arrays are cleared, and setLightState then does
						// nothing because indicatorLights is null.
						if (lightOffNames != null && lightOffNames.size() > 0 && lightOnNames != null && lightOnNames.size() > 0) {
							indicatorLights = new AtlasObjectGroup(alleyAtlas, 4097);
							for (int i=0; i<lightsOff.length; i++) {
								// Only indices that the list actually holds are read.
								if (lightOffNames != null && lightOffNames.size() > i) {
									lightsOff[i] = new AtlasModel(lightOffNames.get(i), indicatorLights, "");
								}
								if (lightOnNames != null && lightOnNames.size() > i) {
									lightsOn[i] = new AtlasModel(lightOnNames.get(i), indicatorLights, "");
								}
							}
						} else {
							indicatorLights = null;
							for (int i=0; i<lightsOn.length; i++) {
								lightsOff[i] = null;
								lightsOn[i] = null;
							}
						}
						reflectedGroup.addObject3D(indicatorLights);
						if (location == alleyLocation) {
							
							// Bit 0 set and bit 1 clear, so the first light starts on and the
							// second off.
							setLightState(1);
							
							// The camera class named by the location's "camera" component is
							// created reflectively with this view as its argument. Any failure is
							// logged and the default CameraController is used.
							final CameraController oldCameraController = camera;
							camera = null;
							
							String cameraClass = (String) location.getCustomGameComponent("camera", null);
							if (cameraClass != null) {
								try {
									Class<CameraController> clazz = (Class<CameraController>) Class.forName(cameraClass);
									camera = clazz.getConstructor(AlleyView.class).newInstance(AlleyView.this);
								} catch (Exception e) {
									Log.e("Couldn't find/instantiate class: " + cameraClass, e);
								}
							}
							
							if (camera == null) {
								camera = new CameraController(this);
							}
							
							final CameraController newCameraController = camera;
							// Animation changes go to the main thread. The old controller's
							// animation is cleared, and the new one gets the location's menu
							// camera animation unless it already has one.
							Director.runOnMainThread(new Runnable() {
								public void run() {
									oldCameraController.setCurrentAnimation(null);
									if (newCameraController.getCurrentAnimation() == null) {
										newCameraController.setCurrentAnimation(newCameraController.createMenuCameraAnimation(location));
									}
								}
							});
							
							rake = null;
							setter = null;
							
							// The rake and setter default to present. When a key is missing, the
							// default model is still loaded but hidden.
							if (alleyInfo.getBoolean("haveRakeAndSetter", true)) {
								rake = new PhysicsBoundModel(alleyInfo.getString("rake", "rake.cmdl"));
								setter = new Model(alleyInfo.getString("setter", "setter.cmdl"));
								
								rake.setTexture(alleyTexture);
								setter.setTexture(alleyTexture);

								if (!alleyInfo.containsKey("rake")) {
									rake.setVisible(false);
								}
								if (!alleyInfo.containsKey("setter")) {
									setter.setVisible(false);
								}
							}
							if (location == alleyLocation) {
								pinManager = null;
								// The pin manager class comes from the info, defaulting to
								// PinManager. It must have a constructor taking AlleyView, and on
								// any failure a plain PinManager is used.
								String pinManagerName = alleyInfo.getString("pinManager", "com.welronix.pbachallenge.object.pinmanagers.PinManager");
								try {
									Class<PinManager> pinManagerClass = (Class<PinManager>) Class.forName(pinManagerName);
									Constructor<PinManager> constructor = pinManagerClass.getConstructor(AlleyView.class);
									pinManager = constructor.newInstance(AlleyView.this);
								} catch (Exception e) {
									Log.e("Couldn't make requested pin manager (%s)", e, pinManagerName);
								}
								if (pinManager == null) {
									pinManager = new PinManager(AlleyView.this);
								}
								
								String pinModelName = alleyInfo.getString("pinModel", "pin.cmdl");
								List<PinModel> newPins = pinManager.createPinModels(pinModelName, location);
								pinManager.configurePinModels(newPins, location);
								
								// Replaces each pin with the manager's model for the same index,
								// keeping the position the previous pin had. newPins must hold at
								// least 10 entries.
								for (int i=9; i>=0; i--) {
									PinModel pin = pins[i];
									pins[i] = newPins.get(i);
									pins[i].setPosition(pin.getPosition());
									reflectedGroup.addObject3D(pins[i]);
								}
								if (location == alleyLocation) {
									String decorationsName = alleyInfo.getString("decorations");
									if (decorationsName != null) {
										try {
											// The listed textures are held in this local list
											// while the decorations are decoded.
											List<Texture2D> tmpPreloadedTextures = new ArrayList<Texture2D>();
											List<String> preloadTextures = alleyInfo.getList("preloadTextures");
											if (preloadTextures != null) {
												for (String preloadTextureName : preloadTextures) {
													tmpPreloadedTextures.add(TextureManager.getTexture(preloadTextureName, BitmapTextureDataProvider.Format.OPAQUE, preloadTextureName));
												}
											}
											
											decorations = (Object3D) PLStateLoader.decodeObjectFromStream(ResourceLoader.getInstance().loadResourceNamed(decorationsName));
										
											// For each decoration node: its actions move to
											// actionRunner, it gets the alley texture when its
											// texture is null or invalid, and it receives
											// decorationLoaded.
											decorations.iterateNodes(new Node.NodeIterator() {
												@Override
												public int iterateNode(Node node) {
													for (Action anAction : node.getActions()) {
														actionRunner.addAction(anAction);
														node.removeAction(anAction);
													}
													if (node instanceof Object3D) {
														Object3D object = (Object3D) node;
														Texture2D texture = object.getTexture();
														if (texture == null || texture == Texture2D.getInvalidTexture()) {
															object.setTexture(alleyTexture);
														}
													}
													if (node instanceof GameSceneDecoration) {
														((GameSceneDecoration)node).decorationLoaded(gameScene);
													}
													return 0;
												}
											});
											
											reflectedGroup.addObject3D(decorations);
										} catch (Exception ex) {
											// A failed decoration load is only logged, and the
											// alley finishes without decorations.
											Log.tagE("AlleyView", "Couldn't load decoration %s while loading %s", ex, decorationsName, location.toString());
										}
									}
									// For the "Space" pin manager, the first decoration child is
									// moved in front of the pins and the pins are re-added after
									// it, so the pins draw over the background and the rest of the
									// decorations draw over both. This is skipped when decorations
									// did not load.
									if (pinManagerName.equals("com.welronix.pbachallenge.object.pinmanagers.Space") && decorations != null) {
										Object3D background = decorations.getObject3DAt(0);
										decorations.removeObject3DAtIndex(0);
										reflectedGroup.addObject3D(background);
										for (int i=9; i>=0; i--) {
											reflectedGroup.addObject3D(pins[i]);
										}
										reflectedGroup.bringObject3DToFront(decorations);
									}
									
									Log.d(location + ": finished loading");
									// If a newer location was requested during the build,
									// alleyLoading stays set and that newer load finishes instead.
									synchronized(alleyLoadingMonitor) {
										if (location != alleyLocation) {
											return;
										}

										alleyLoading = false;
									}
									finishAlleyLoad();
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Does nothing while a load is running or requests are still pending. Otherwise it wakes
	 * threads in waitAlleyLoaded and schedules the scene rebuild.
	 */
	private void finishAlleyLoad() {
		synchronized(alleyLoadingMonitor) {
			if (alleyLoading || alleyLoadRequests > 0) {
				return;
			}
			alleyLoadingMonitor.notifyAll();
		}
		
		Director.runOnMainThread(new Runnable() {
			public void run() {
				// The rebuild is posted from inside a main-thread task. The condition is checked
				// again there, because a new request may have arrived after the first check.
				Director.runOnMainThread(new Runnable() {
					
					@Override
					public void run() {
						synchronized(alleyLoadingMonitor) {
							if (alleyLoading || alleyLoadRequests > 0) {
								return;
							}
							// Child order: the reflector, and for the bumped path also
							// reflectedGroup, are inserted at the front by the activate methods.
							// Then come the action runner, gutters, oil if created, and particles
							// last.
							AlleyView.this.removeAllObject3Ds();
							
							// A mainReflector is set only by the standard reflection setup, so its
							// absence means the bumped reflector path was chosen.
							if (mainReflector != null) {
								activateStandardReflections();
							} else {
								activateSpecialReflections();
							}
							
							AlleyView.this.addObject3D(actionRunner);
							if (gutters != null) {
								AlleyView.this.addObject3D(gutters);
							}
							if (oil != null) {
								AlleyView.this.addObject3D(oil);
							}
							AlleyView.this.addObject3D(particlesGroup);
							
							NotificationCenter.getDefaultCenter().postNotification(ALLEY_DID_FINISH_LOADING_NOTIFICATION, AlleyView.this);
						}
					}
				});
				
			}
		});
	}
	
	/**
	 * This method only returns after the alley has been loaded.
	 */
	public void waitAlleyLoaded() {
		// The loop re-checks after every wakeup and ignores interrupts, so it returns only once no
		// load is active and no request is pending.
		synchronized(alleyLoadingMonitor) {
			while (alleyLoading || alleyLoadRequests > 0) {
				try {
					alleyLoadingMonitor.wait();
				} catch (InterruptedException e) {
					// ignore
				}
			}
		}
	}

    /**
     * Builds two groups from the same lane and floor model names. One is blended, with per-model
     * opacity, drawn as the see-through surface; the other is opaque and wrapped in a Reflector
     * with reflectedGroup.
     */
    private void setupStandardReflections(TextureAtlas atlas, Location location) {
        Dictionary alleyInfo = location.getInfo();

        String lanesName = alleyInfo.getString("lanes");
        String floorName = alleyInfo.getString("floor");
        float lanesOpacity = alleyInfo.getFloat("lanesOpacity", 0.85f);
        float floorOpacity = alleyInfo.getFloat("floorOpacity", 0.85f);
        // A missing model counts as fully opaque, so reflection is on when any present model has
        // opacity below 1. Example: lanes present and floor absent gives 0.85 and 1, so
        // doReflection is true.
        if (lanesName == null) lanesOpacity = 1;
        if (floorName == null) floorOpacity = 1;
        boolean doReflection = (lanesOpacity < 1) || (floorOpacity < 1);

        translucentLanes = null;
        translucentFloor = null;

        if (!doReflection){
            floorTranslucentReflectiveSurfaces = null;
        } else {
            floorTranslucentReflectiveSurfaces = new AtlasObjectGroup(atlas, 4865);
            floorTranslucentReflectiveSurfaces.setBufferMode(AtlasObjectGroup.BufferMode.SINGLE_BUFFERED);
            floorTranslucentReflectiveSurfaces.setBlendingEnabled(true);
            floorTranslucentReflectiveSurfaces.setTexture(atlas.getTexture());
            if (lanesName != null) {
                translucentLanes = new AtlasModel(lanesName, floorTranslucentReflectiveSurfaces, "");
                translucentLanes.setOpacity(alleyInfo.getFloat("lanesOpacity", 0.85f));
            }
            // Stops early if the location changed. Skipping this stage leaves mainReflector unset.
            if (location != alleyLocation) {
                return;
            }
            if (floorName != null) {
                translucentFloor = new AtlasModel(floorName, floorTranslucentReflectiveSurfaces, "");
                translucentFloor.setOpacity(alleyInfo.getFloat("floorOpacity", 0.85f));
            }
        }

        floorReflectiveSurfaces = new AtlasObjectGroup(atlas, 4097);
        floorReflectiveSurfaces.setBufferMode(AtlasObjectGroup.BufferMode.SINGLE_BUFFERED);
        if (location == alleyLocation) {

            if (lanesName != null) {
                new AtlasModel(lanesName, floorReflectiveSurfaces, "");
            }
            if (floorName != null) {
                new AtlasModel(floorName, floorReflectiveSurfaces, "");
            }


            if (location == alleyLocation) {
                floorReflectiveSurfaces.setTexture(atlas.getTexture());

                // Wrap in a reflection node
                mainReflector = new Reflector(floorReflectiveSurfaces, floorTranslucentReflectiveSurfaces, reflectedGroup, false);
                // A negative opacity from the info disables the reflection, and the opaque
                // surfaces write neither colour nor depth.
                if ((translucentLanes != null && translucentLanes.getOpacity() < 0) || (translucentFloor != null && translucentFloor.getOpacity() < 0)) {
                    // a negative opacity hides the floor surfaces and turns the reflection off
                    mainReflector.setDoReflection(false);
                    floorReflectiveSurfaces.getOpenGLState().setColorMask(false, false, false, false);
                    floorReflectiveSurfaces.getOpenGLState().setDepthMask(false);
                } else {
                    if (!doReflection) {
                        mainReflector.setDoReflection(false);
                    }
                }

                bumpyReflector = null;
            }
        }
    }

    // a reflection buffer has been enabled. modify the objects to work with it
    private void setupSpecialReflections (Location location){

        Dictionary alleyInfo = location.getInfo();

		String lanesName = alleyInfo.getString("lanes");
        String floorName = alleyInfo.getString("floor");

		Texture2D laneNormalMap = TextureManager.getTexture(alleyInfo.getString("laneNormalMap"));
		bumpyReflector = new BumpedReflector();

		bumpyReflector.setNormalMap(laneNormalMap);
		bumpyReflector.setReflection(reflectionBuffer);

		if (reflectionBuffer != null) {
			reflectionBuffer.setReflectedGroup(reflectedGroup);
		}
		
		Program program = ShaderManager.getInstance().getProgram(ShaderManager.ShaderProgramType.REFLECTIVE_FLOOR);

		// lanesOpacity and floorOpacity are applied to the lanes and floor models respectively
		float bumpHeight = alleyInfo.getFloat("bumpHeight", 0.03f);
		float lanesOpacity = alleyInfo.getFloat("lanesOpacity", 0.85f);
		float floorOpacity = alleyInfo.getFloat("floorOpacity", 0.85f);

		if (lanesName != null) {
			bumpyLaneModel = new Model(lanesName);
		}
		if (floorName != null) {
			bumpyFloorModel = new Model(floorName);
		}
		Texture2D laneTexture = TextureManager.getTexture(alleyInfo.getString("laneTexture"));
		if (bumpyLaneModel != null) {
			bumpyReflector.addObject3D(bumpyLaneModel);
			bumpyLaneModel.setCustomProgram(program);
			bumpyLaneModel.setTexture(laneTexture);
			ReflectiveFloorConfig lanesReflectionConfig = (ReflectiveFloorConfig) ShaderManager.getInstance().createConfigForProgram(ShaderManager.ShaderProgramType.REFLECTIVE_FLOOR);
			lanesReflectionConfig.setBumpHeight(bumpHeight);
			lanesReflectionConfig.setFloorOpacity(lanesOpacity);
			bumpyLaneModel.setCustomProgramConfig(lanesReflectionConfig);
		}
		if (bumpyFloorModel != null) {
			bumpyReflector.addObject3D(bumpyFloorModel);
			bumpyFloorModel.setCustomProgram(program);
			bumpyFloorModel.setTexture(laneTexture);
			ReflectiveFloorConfig floorReflectionConfig = (ReflectiveFloorConfig) ShaderManager.getInstance().createConfigForProgram(ShaderManager.ShaderProgramType.REFLECTIVE_FLOOR);
			floorReflectionConfig.setBumpHeight(bumpHeight);
			floorReflectionConfig.setFloorOpacity(floorOpacity);
			bumpyFloorModel.setCustomProgramConfig(floorReflectionConfig);
		}

  	 }
	
	/**
	 * True only when the alley has fully loaded with the bumped reflector in use.
	 */
	public boolean getBufferedReflectionsActive() {
		synchronized(alleyLoadingMonitor) {
			return !alleyLoading && alleyLoadRequests <= 0 && bumpyReflector != null;
		}
	}
	
	/** Sets whether the buffered reflections are active or not.
	 * This is only allowed from the main thread. If you call it from another thread, you'll get an assert.
	 * If the alley is currently loading, this will wait for it to load on the main thread.
	 * @param enabled True if the buffered reflections should be used, false if they won't be.
	 */
	public void setBufferedReflectionsEnabled(boolean enabled) {
		// Asserts it is on the main thread, then waits for any load to finish, so alleyLocation
		// and the reflector fields are stable.
		Asserts.CSAssert(Director.isMainThread());
		waitAlleyLoaded();
		if (enabled) {
            // Switching to buffered reflections only happens when the alley defines a lane
            // texture. Otherwise the standard reflector stays.
            if (bumpyReflector == null) {
                if (alleyLocation.getInfo().getObject("laneTexture") != null) {
                    // switching from normal alley to uberlane
                    removeObject3D(mainReflector);
                    mainReflector = null;
                    translucentFloor = null;
                    translucentLanes = null;
                    floorTranslucentReflectiveSurfaces = null;
                    floorReflectiveSurfaces = null;
                    setupSpecialReflections(alleyLocation);
                    activateSpecialReflections();
                }
            }
		} else {
			if (bumpyReflector != null) {
                // The texture is read before the bumped models are released, so standard
                // reflections can reuse it through a single-texture atlas.
                Texture2D laneTexture = bumpyLaneModel.getTexture();
                removeObject3D(bumpyReflector);
                removeObject3D(reflectedGroup);

                // switching from uberlane to normal alley
                bumpyReflector = null;
                bumpyFloorModel = null;
                bumpyLaneModel = null;
                TextureAtlas laneAtlas = new SingletonTextureAtlas(laneTexture);
                setupStandardReflections(laneAtlas,alleyLocation);
                activateStandardReflections();
			}
		}
	}

    private void activateStandardReflections() {
        // Index 0 puts the reflector first among the view's children. The buffer is turned off
        // because this path does not use it.
        insertObject3D(mainReflector, 0);

        reflectionBuffer.setVisible(false);
        reflectionBuffer.setBufferingEnabled(false);
    }

    private void activateSpecialReflections() {
        // The bumped reflector goes first and reflectedGroup second, and the buffer is turned on
        // for the reflective-floor shader.
        insertObject3D(bumpyReflector, 0);
        insertObject3D(reflectedGroup, 1);

        reflectionBuffer.setVisible(true);
        reflectionBuffer.setBufferingEnabled(true);
    }

	public PinModel getPin(int pinIndex) {
		return pins[pinIndex];
	}
	
	@Override
	public ParticleSystem3D getNormalParticles() {
		return normalParticles;
	}
	
	@Override
	public ParticleSystem3D getAdditiveParticles() {
		return addParticles;
	}
	
	@Override
	public ParticleSystem3D getLineParticles() {
		return lineParticles;
	}
	
	@Override
	public ParticleSystem3D getGroundPlaneParticles() {
		return groundParticles;
	}
	
	@Override
	public ParticleSystem2D getAdditive2DGroundPlaneParticles() {
		return additive2DGroundParticlesUnderNormal3DGroundParticles;
	}
	
	public Object3D getDecorations() {
		return decorations;
	}
	
	public Object3D getSetter() {
		return setter;
	}
	
	public void setOil (OilPattern oilPattern) {
		if (getOilShowing()) {
			setOilShowing(oilPattern, true);
		}
	}
	
	/**
	 * The oil rectangle is created once and inserted just before the particles group, so particles
	 * draw after it. It is laid flat by a -PI/2 rotation about X.
	 */
	public void setOilShowing (OilPattern oilPattern, boolean show) {
		oilShouldBeVisible = show;
		if (show) {
			if (oil == null) {
				oil = new Rectangle(1,1);
				oil.getOpenGLState().setDepthMask(false);
				int addBefore = getIndexOfAbstractRenderableNode(particlesGroup);
				insertObject3D(oil, addBefore);
				oil.rotateParentX((float)-Math.PI/2);
			}
			// The rectangle spans the lane width and the pattern length, centred at half that
			// length down the lane. Example: a length of 12 places its centre at z = -6, covering
			// z from 0 to -12.
			oil.setScale(Lane.LANE_WIDTH, oilPattern.getLength(), 1);
			oil.setPosition(0, OIL_DELTA, oilPattern.getLength() * -0.5f);
			
			Texture2D oilTexture = Image.getImage(oilPattern.getOilTextureName()).getTexture();
			oilTexture.setTextureWrap(false);
			oil.setTexture(oilTexture);

            oil.setVisible(true);
		} else if (oil != null) {
			oil.setVisible(false);
		}
	}
	
	public boolean getOilShowing () {
		return oilShouldBeVisible;
	}

	public void setGameOnlyItemsVisible(boolean newVisible) {
		if (oil != null) {
			// The oil shows only if the game asked for it and game-only items are visible.
			oil.setVisible((oilShouldBeVisible && newVisible));
		}
		particlesGroup.setVisible(newVisible);
	}
	
	public void removeAllParticles() {
		normalParticles.removeAllProducers();
		addParticles.removeAllProducers();
		lineParticles.removeAllProducers();
		groundParticles.removeAllProducers();
		additive2DGroundParticlesUnderNormal3DGroundParticles.removeAllProducers();
	}
	
	@Override
	public void renderChildren() {
		super.renderChildren();
	}

	private void addRakeAndSetter() {
		// The setter is placed at its raised height at the pin-setter distance before both are
		// added to reflectedGroup. Decorations are then brought to the front again, so they stay
		// in front of the rake and setter.
		setter.setPosition(0, PIN_SETTER_UP_Y, PIN_SETTER_Z);

		reflectedGroup.addObject3D(rake);
		reflectedGroup.addObject3D(setter);
		
		if (decorations != null) {
			reflectedGroup.bringObject3DToFront(decorations);
		}
	}
	
	public PhysicsBoundModel getRake() {
		return rake;
	}
	
	// one bit for each indicator light; a set bit turns that light on
	public void setLightState(int state) {
		if (indicatorLights != null) {
			for (int i=0; i<lightsOff.length; i++) {
				if ((state & (1 << i)) != 0) {
					if (lightsOff[i] != null) {
						lightsOff[i].removeFromParent();
					}
					indicatorLights.addAtlasObject(lightsOn[i]);
				} else {
					if (lightsOn[i] != null) {
						lightsOn[i].removeFromParent();
					}
					indicatorLights.addAtlasObject(lightsOff[i]);
				}
			}
		}
	}
	
	public void removeRakeAndSetter() {
		// make sure we remove the rake/setter when necessary
		if (rake != null) {
			rake.removeFromParent();
		}
		if (setter != null) {
			setter.removeFromParent();
		}
	}
	
	@Override
	public ReflectedGroup getReflectedGroup() {
		return reflectedGroup;
	}
	
	public Reflector getReflector() {
		return mainReflector;
	}
	
	public void setReflectionBuffer(ReflectionBuffer reflectionBuffer) {
		this.reflectionBuffer = reflectionBuffer;
	}


	/**
	 * Swaps the view's pin models and the manager's record together, so both keep the same pin
	 * indices.
	 */
	public void swapPins(int pin1, int pin2) {
		CollectionUtilities.swap(pins, pin1, pin2);
		pinManager.swapPin(pin1, pin2);
	}
	
	public void setRakeAndSetterHidden(boolean hidden) {
		if (rake != null) {
			rake.setVisible(!hidden);
		}
		
		if (setter != null) {
			setter.setVisible(!hidden);
		}
	}
	
	/**
	 * Every one of the 10 pins is reset through the manager. Standing pins take their pose from
	 * the simulation and are shown, and fallen pins are hidden.
	 */
	public void resetPins(BowlingSimulation physicsSimulation) {
		for (int i=0; i<10; i++) {
			pinManager.resetPin(i);
			if (physicsSimulation.isPinStanding(i)) {
				pins[i].updateFromPhysics(physicsSimulation.getBowlingPin(i));
				pins[i].setVisible(true);
			} else {
				pins[i].setVisible(false);
			}
		}
	}
	
	public void pinKnockedOver(int pinIndex) {
		pinManager.pinKnockedOver(pinIndex);
	}
	
	public void setupPins() {
		pinManager.setupPins();
	}
	
	@Override
	public boolean needsUpdates() {
		return !paused && super.needsUpdates();
	}

	public void setPaused(boolean paused) {
		// Compares needsUpdates before and after the change and calls setNeedsUpdates only when
		// pausing actually flipped it.
		boolean neededUpdates = needsUpdates();
		this.paused = paused;
		if (needsUpdates() != neededUpdates) {
			setNeedsUpdates(!neededUpdates);
		}
	}
	
	public void addDecorationAction(Action action) {
		actionRunner.addAction(action);
	}
	
	public void removeDecorationAction(Action action) {
		actionRunner.removeAction(action);
	}
	
	/**
	 * Loads a location's alley texture, gutter, rake, setter models and preload textures ahead of
	 * time, and returns them in a list for the caller to hold. Returns null when the venue package
	 * cannot load the location.
	 */
	public static Object preloadResources(Location location) {
		List<Object> retainedObjects;
		if (!VenuePackageLoader.getInstance().canLoadLocation(location)) {
			retainedObjects = null;
		} else {
			retainedObjects = new ArrayList<Object>();

			Dictionary alleyInfo = location.getInfo();
			
			retainedObjects.add(TextureManager.getTexture(alleyInfo.getString("texture")));
			// Reports 97 to the splash scene's progress once the alley texture is loaded.
			GameSplashScene.updateProgress(97);
			
			retainedObjects.add(alleyInfo.getString("mainModel"));

			String guttersNames = alleyInfo.getString("gutters");

			if (guttersNames != null) {
				retainedObjects.add(new Model(guttersNames));
			}
			boolean haveRakeAndSetter = alleyInfo.getBoolean("haveRakeAndSetter", true);
			
			if (haveRakeAndSetter) {
				retainedObjects.add(new Model(alleyInfo.getString("rake", "rake.cmdl")));
				retainedObjects.add(new Model(alleyInfo.getString("setter", "setter.cmdl")));
			}
			
			List<String> preloadTextures = alleyInfo.getList("preloadTextures");
			if (preloadTextures != null) {
				for (String preloadTextureName : preloadTextures) {
					retainedObjects.add(TextureManager.getTexture(preloadTextureName, BitmapTextureDataProvider.Format.OPAQUE, preloadTextureName));
				}
			}
			
		}
		return retainedObjects;
	}
}
