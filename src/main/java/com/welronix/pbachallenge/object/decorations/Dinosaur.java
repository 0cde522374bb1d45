/*
 * Animates a dinosaur decoration: a head that sways on an idle loop and can chomp, and a tail that
 * wags forever. The running head action is tracked in currentHeadAction and swapped through
 * setCurrentHeadAction, which registers it with the alley. Because of that, mouth changes and
 * chomp effects need decorationLoaded to have supplied the scene first. Closing the mouth snaps
 * the head down and then spawns dust and a chomp sound; opening it swings the head back and
 * resumes the idle loop. The head and tail, both tracked actions and the mouth state are saved and
 * restored by key.
 */
package com.welronix.pbachallenge.object.decorations;

import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.sounds.SoundManager;
import com.welronix.pbachallenge.util.Units;
import com.welronix.pbachallenge.views.AlleyView;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Object3D;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.Rotation3DAction;
import com.welronix.ui.objects.Model;
import com.welronix.ui.particles.ParticleProducer;
import com.welronix.ui.particles.ParticleSystem3D;

public class Dinosaur extends Object3D implements GameSceneDecoration {
	private static final float DINOSAUR_TAIL_WAG_UP = 3.1f;
	private static final float DINOSAUR_TAIL_WAG_DOWN = 3.0f;
	private static final float DINOSAUR_INHALE_TIME = (float)Math.PI;
	private static final float DINOSAUR_EXHALE_TIME = 4.8736434f;
	private static final float OPEN_MOUTH_TIME = 2;
	private static final float CHOMP_TIME = 0.1f;
	
	public Dinosaur() {
		
		head = new Model("jurassic_head.cmdl");
		head.setPosition(Units.inchToM(-0.125f), Units.feetToM(4.388021f), Units.feetToM(-72.765625f));
		// The idle loop rotates the head about x from -0.25° to 0.25° over the exhale time, then
		// back over π seconds, and repeats.
		Action idleAction = new Rotation3DAction(head, DINOSAUR_EXHALE_TIME, Units.degreesToRadians(-0.25f), Units.degreesToRadians(0.25f),
				1, 0, 0).easeInEaseOut()
				.then(new Rotation3DAction(head, DINOSAUR_INHALE_TIME, Units.degreesToRadians(0.25f), Units.degreesToRadians(-0.25f),
						1, 0, 0).easeInEaseOut())
				.repeatForever();
		headIdle = idleAction;
		head.addAction(idleAction);
		currentHeadAction = headIdle;
		this.addObject3D(head);
		
		tail = new Model("jurassic_tail.cmdl");
		tail.setPosition(Units.feetToM(4.2760415f), Units.feetToM(1.8125f), Units.feetToM(-102.041664f));
		// The tail rotates about z from 0° to 20° in 3.1 s and back in 3.0 s, forever.
		tail.addAction(
				new Rotation3DAction(tail, DINOSAUR_TAIL_WAG_UP, 0, Units.degreesToRadians(20), 0, 0, 1).easeInEaseOut()
					.then(new Rotation3DAction(tail, DINOSAUR_TAIL_WAG_DOWN, Units.degreesToRadians(20), 0, 0, 0, 1).easeInEaseOut())
				.repeatForever());
		this.addObject3D(tail);
	}
	
	public Dinosaur(PLStateLoader loader) {
		super(loader);
	}
	
	@Override
	public void initWithStateLoader(PLStateLoader loader)
			throws StateSaverException {
		super.initWithStateLoader(loader);
		head = (Model) loader.getSavable("head");
		tail = (Model) loader.getSavable("tail");
		headIdle = (Action) loader.getSavable("headIdle");
		currentHeadAction = (Action) loader.getSavable("currentHeadAction");
		mouthClosed = loader.getBoolean("mouthClosed");
	}

	@Override
	public void saveState(PLStateSaver saver) throws StateSaverException {
		super.saveState(saver);
		saver.putSavable("head", head);
		saver.putSavable("tail", tail);
		saver.putSavable("headIdle", headIdle);
		saver.putSavable("currentHeadAction", currentHeadAction);
		saver.putBoolean("mouthClosed", mouthClosed);
	}

	public void setMouthClosed(boolean newClosed) {
		setMouthClosed(newClosed, true);
	}
	
	public void setMouthClosed(boolean newClosed, boolean animated) {
		if (animated) {
			// Animated calls do nothing when the mouth is already in the requested state.
			if (mouthClosed != newClosed) { // only do this if we are changing
				mouthClosed = newClosed;
				if (newClosed) { // close mouth
					float currentRotation = getCurrentHeadRotation();
					// The chomp starts from the head's current angle so it does not jump. The
					// follow-up method is given by name as a string, so renaming
					// playChompParticles means updating this string too.
					Action action = new Rotation3DAction(head, CHOMP_TIME, currentRotation, Units.degreesToRadians(5), 1, 0, 0).easeIn().thenRun(this, "playChompParticles");
					setCurrentHeadAction(action);
				} else { // open mouth
					// The swing ends at -0.25°, which is the idle loop's starting angle, so
					// rewinding the idle action there causes no jump.
					setCurrentHeadAction(new Rotation3DAction(head, OPEN_MOUTH_TIME, Units.degreesToRadians(5), Units.degreesToRadians(-0.25f), 1, 0, 0).thenRun(new Runnable() {

						@Override
						public void run() {
							headIdle.rewind();
							setCurrentHeadAction(headIdle);
						}
					}));
				}
			}
		} else {
			// Without animation, the flag is set even when it is unchanged. Closing stops the head
			// action and snaps the head to 5°; opening resumes the idle action without rewinding
			// it.
			this.mouthClosed = newClosed;
			if (newClosed) {
				setCurrentHeadAction(null);
				head.setRotateRad(Units.degreesToRadians(5), 1, 0, 0);
			} else {
				setCurrentHeadAction(headIdle);
			}
		}
	}
	
	public boolean getMouthClosed() {
		return mouthClosed;
	}
	
	private void playChompParticles() {
		ParticleProducer dust1;
		dust1 = new ParticleProducer("dust_cloud.particle");
		dust1.setPosition(-165.49687f, 1.5875001f, -7150);
		ParticleProducer dust2;
		dust2 = new ParticleProducer("dust_cloud_small.particle");
		dust2.setPosition(73.81875f, 1.5875001f, -7150);
		// Needs gameScene; both dust clouds go into the alley's normal particle system.
		ParticleSystem3D particles = gameScene.getAlley().getNormalParticles();
		particles.addProducer(dust1);
		particles.addProducer(dust2);
		SoundManager.playSoundEffect("package://jurassic.tar.gz:dinosaur_chomp.ogg");
	}
	
	private void setCurrentHeadAction(Action newAction) {
		// Passing null clears the head action. The old action is removed from the alley before the
		// new one is added.
		AlleyView alley = gameScene.getAlley();
		if (currentHeadAction != null) {
			alley.removeDecorationAction(currentHeadAction);
		}
		currentHeadAction = newAction;
		if (currentHeadAction != null) {
			alley.addDecorationAction(currentHeadAction);
		}
	}
	
	private float getCurrentHeadRotation() {
		float[] rot = new float[9];
		head.getRotation(rot);
		// Index 4 is the centre of the 3x3 matrix, which for a rotation about x is cos θ. Because
		// acos returns 0 to π, the sign is lost: -0.25° reads back as 0.25°.
		return (float) Math.acos(rot[4]);
	}

	private Model head;
	private Action headIdle;
	private Model tail;
	boolean mouthClosed;
	private GameScene gameScene;
	private Action currentHeadAction;
	
	@Override
	public void decorationLoaded(GameScene gameScene) {
		this.gameScene = gameScene;
	}

	@Override
	public void decorationUnloaded(GameScene gameScene) {
		
	}
}
