package com.welronix.ui.particles;

import com.welronix.system.ConcreteApplication;
import com.welronix.ui.interfaces.Movable;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;
import com.welronix.util.Point;
import com.welronix.util.Point3D;
import com.welronix.util.RGBAColor;
import com.welronix.util.Size;

import java.util.HashMap;
import java.util.List;

/**
 * ParticleProducer is the data structure that defines how a particle system spawns particles.
 *
 */
public class ParticleProducer implements Movable {

   private long context;
   private int spriteWidth = -1;
   private int spriteHeight = -1;
	private ParticleSystem system;
	
	static {
		// During a memory warning the cache can be cleared to give back memory.
		ConcreteApplication.getConcreteApplication().runOnMemoryWarning(
				new Runnable() {
					// Registered once, when the class loads. Only the definition cache is dropped;
					// producers that already exist are unaffected.
					@Override
					public void run() {
						clearCache();
					}
				});
	}	
	
	public ParticleProducer() {
		// The native object is created first. The destruction reference then ties its release to
		// this Java object, and the destroyer frees the context through destroyNativeObject.
		context = createNativeObject();
		new NativeObjectDestructionReference(this, context, PARTICLE_PRODUCER_DESTROYER);
	}

	/**
	 * X position of the particle producer.
	 */
	public static final int PROPERTY_PRODUCER_POSITION_X = 0;
	/**
	 * Y position of the particle producer.
	 */
	public static final int PROPERTY_PRODUCER_POSITION_Y = 1;
	/**
	 * Z position of the particle producer.
	 */
	public static final int PROPERTY_PRODUCER_POSITION_Z = 2;
	/**
	 * Length in the x direction of the cylinder from which particles are produced.
	 */ 
	public static final int PROPERTY_PRODUCER_RADIUS_X = 3;
	/**
	 * Length in the y direction of the cylinder from which particles are produced.
	 */ 
	public static final int PROPERTY_PRODUCER_RADIUS_Y = 4;
	/**
	 * Length in the z direction of the cylinder from which particles are produced.
	 */ 
	public static final int PROPERTY_PRODUCER_RADIUS_Z = 5;
	/**
	 * Theta angle in radians of rotation of the cylinder of particle producer.
	 */
	public static final int PROPERTY_PRODUCER_ROTATION_THETA = 6;
	/**
	 * Phi angle in radians of rotation of the cylinder of particle producer.
	 */
	public static final int PROPERTY_PRODUCER_ROTATION_PHI = 7;
	/**
	 * A value representing the angle in radians of the cylinder spread of particle production.
	 */ 
	public static final int PROPERTY_PRODUCER_SPREAD_ANGLE = 8;
	/**
	 * A value representing the direction the producer shoots particles out towards.
	 */
	public static final int PROPERTY_PRODUCER_DIRECTION_THETA = 9;
	/**
	 * A value representing the direction the producer shoots particles out towards.
	 */
	public static final int PROPERTY_PRODUCER_DIRECTION_PHI = 10;
	/**
	 * A float value representing the initial normalized size of the particle
	 */
	public static final int PROPERTY_PARTICLE_BIRTH_SIZE = 11;
	/**
	 * A float value representing the final normalized size of the particle
	 */
	public static final int PROPERTY_PARTICLE_DEATH_SIZE = 12;
	/**
	 * A float value representing the variation of size of a particle [0,1] from the size range.
	 */
	public static final int PROPERTY_PARTICLE_SIZE_VARIATION = 13;
	/**
	 * A value representing the strength of gravity of the particle producer.
	 */
	public static final int PROPERTY_GRAVITY = 14;
	/**
	 * A value representing the strength of resistance against the particle velocity in the particle producer simulation.
	 */
	public static final int PROPERTY_RESISTANCE = 15;
	/**
	 * A value representing the velocity of the particle producer.
	 */
	public static final int PROPERTY_PARTICLE_VELOCITY = 16;
	/**
	 * A value representing the rate of the particle producer.
	 */
	public static final int PROPERTY_PRODUCER_RATE = 17;
	/**
	 * A float value representing the lifespan of a particle in seconds.
	 */
	public static final int PROPERTY_PARTICLE_LIFESPAN = 18;
	/**
	 * A float value representing the variation [0,1] of the value of lifespan for the system.
	 */
	public static final int PROPERTY_PARTICLE_LIFESPAN_VARIATION = 19;
	/**
	 * An RGBAColor value representing the birth color of the particle.
	 */
	public static final int PROPERTY_PARTICLE_BIRTH_COLOR = 20;
	/**
	 * An RGBAColor value representing the death color of the particle.
	 */
	public static final int PROPERTY_PARTICLE_DEATH_COLOR = 21;
	/**
	 * Initial particle rotation
	 */
	public static final int PROPERTY_PARTICLE_INITIAL_ROTATION = 22;
	/**
	 * Rotation speed of the particle
	 */
	public static final int PROPERTY_PARTICLE_ROTATION_SPEED = 23;
	/**
	 * The time in seconds that the particle should fade in.
	 */
	public static final int PROPERTY_PARTICLE_FADE_IN_TIME = 24;
	/**
	 * The time in seconds that the particle should fade out.
	 */
	public static final int PROPERTY_PARTICLE_FADE_OUT_TIME = 25;
	private static final int NUMBER_OF_PROPERTIES = 26;

	/** Random seed value telling the producer to use the shared random number generator.
	 */
	public static final int RANDOM_SEED_USE_SHARED_GENERATOR = 0;
	private static final int PROPERTY_PRODUCER_SEED = 26;
	private static final int PROPERTY_RANDOMIZE_VELOCITY = 27;
	private static final int PROPERTY_PARTICLE_TYPE = 28;
	private static final int PROPERTY_SORT_ORDER = 29;
	private static final int PROPERTY_BLENDING_MODE = 30;
	private static final int PROPERTY_TEXTURE = 31;
	private static final int PROPERTY_ROTATION_FOLLOWS_VELOCITY = 32;
	
	/** A particle sytem's particle type being lines
	 */
	public static final int PARTICLE_TYPE_LINE = 0;
	
	/** A particle sytem's particle type being sprites.  These sprites may be defined
	 * by optional property PROPERTY_TEXTURE.
	 */
	public static final int PARTICLE_TYPE_SPRITE = 1;
	
	public static final int BLENDING_MODE_COMPOSITE = 0;
	public static final int BLENDING_MODE_ADD = 1;
	
	public static final int SORT_ORDER_NONE = 0;
	public static final int SORT_ORDER_YOUNGEST_ON_TOP = 1;
	public static final int SORT_ORDER_OLDEST_ON_TOP = 2;
	public static final int SORT_ORDER_LEAST_Z_ON_TOP = 3;
	
	public static final int ANIMATION_STYLE_EXPLOSIVE_2D = 0;
	public static final int ANIMATION_STYLE_DIRECTIONAL_2D = 1;
	/**
	 * The 3D styles are the 2D styles with bit 0x8000 set. is3D and setAnimationStyle test only
	 * that bit.
	 */
	public static final int ANIMATION_STYLE_EXPLOSIVE_3D = 0x8000; // 2D | 0x8000 == 3D
	public static final int ANIMATION_STYLE_DIRECTIONAL_3D = 0x8001;
	/**
	 * Mask for the dimensionality bit shared by both 3D styles.
	 */
	private static final int ANIMATION_STYLE_3D = 0x8000;
	
	static final HashMap<String, Dictionary> cache = new HashMap<String, Dictionary>();
	
	/**
	 * Static, so it captures no reference to a producer. It receives only the raw context to free.
	 */
	private static final NativeObjectDestroyer PARTICLE_PRODUCER_DESTROYER = new NativeObjectDestroyer() {
		@Override
		public void destroy(long context) {
			destroyNativeObject(context);
		}
	};
	private static final int CSParticleProducerPropertyTypeFloat = 0;
	private static final int CSParticleProducerPropertyTypeColor = 1;
	private static final int CSParticleProducerPropertyTypeInt = 2;
	private static final int CSParticleProducerPropertyTypeImage = 3;
	
	private static final String CSSettingNameProducerPositionX = "posx";
	private static final String CSSettingNameProducerPositionY = "posy";
	private static final String CSSettingNameProducerPositionZ = "posz";
	private static final String CSSettingNameProducerRadiusX = "radx";
	private static final String CSSettingNameProducerRadiusY = "rady";
	private static final String CSSettingNameProducerRadiusZ = "radz";
	private static final String CSSettingNameProducerRotationTheta = "rott";
	private static final String CSSettingNameProducerRotationPhi = "rotp";
	private static final String CSSettingNameProducerSpreadAngle = "spread";
	private static final String CSSettingNameProducerDirectionTheta = "dirt";
	private static final String CSSettingNameProducerDirectionPhi = "dirp";
	private static final String CSSettingNameBirthSize = "birthSize";
	private static final String CSSettingNameDeathSize = "deathSize";
	private static final String CSSettingNameSizeVariation = "sizeVariation";
	private static final String	CSSettingNameGravity = "gravity";
	private static final String	CSSettingNameResistance = "resistance";
	private static final String CSSettingNameVelocity = "velocity";
	private static final String CSSettingNameBirthrate = "birthrate";
	private static final String CSSettingNameLifespan = "lifespan";
	private static final String CSSettingNameLifespanVariation = "variation";
	private static final String CSSettingNameBirthColor = "birthColor";
	private static final String CSSettingNameDeathColor = "deathColor";
	private static final String CSSettingNameInitialRotation = "rotation";
	private static final String CSSettingNameRotationSpeed = "rotationSpeed";
	private static final String CSSettingNameFadeInTime = "fadeInTime";
	private static final String CSSettingNameFadeOutTime = "fadeOutTime";
	
	private static final String CSSettingNameSeed = "seed";
	private static final String	CSSettingNameRandomizeVelocity = "randomizeVelocity";
	private static final String CSSettingNameParticleType = "particleType";
	private static final String CSSettingNameParticleTextureName = "textureName";
	private static final String CSSettingNameBlendingMode = "blendingMode";
	private static final String CSSettingNameParticleSortOrder = "sorting";
	private static final String CSSettingNameRotationFollowsVelocity = "rotationFollowsVelocity";


	/**
	 * Lower bounds checked by validateValue, indexed by property ID, so entries must stay in the
	 * same order as the PROPERTY_ constants 0 through 25. Color entries are NaN because color key
	 * frames never go through validateValue.
	 */
	private static final float MINIMUM_VALUES[] = {
		/* PROPERTY_PRODUCER_POSITION_X = 0 */ Float.NEGATIVE_INFINITY, 
		/* PROPERTY_PRODUCER_POSITION_Y = 1 */ Float.NEGATIVE_INFINITY, 
		/* PROPERTY_PRODUCER_POSITION_Z = 2 */ Float.NEGATIVE_INFINITY,
		/* PROPERTY_PRODUCER_RADIUS_X = 3 */ 0,
		/* PROPERTY_PRODUCER_RADIUS_Y = 4 */ 0, 
		/* PROPERTY_PRODUCER_RADIUS_Z = 5 */ 0,
		/* PROPERTY_PRODUCER_ROTATION_THETA = 6 */ Float.NEGATIVE_INFINITY,
		/* PROPERTY_PRODUCER_ROTATION_PHI = 7 */ Float.NEGATIVE_INFINITY,				 
		/* PROPERTY_PRODUCER_SPREAD_ANGLE = 8 */ 0, 
		/* PROPERTY_PRODUCER_DIRECTION_THETA = 9 */ Float.NEGATIVE_INFINITY,
		/* PROPERTY_PRODUCER_DIRECTION_PHI = 10 */ Float.NEGATIVE_INFINITY,
		/* PROPERTY_PARTICLE_BIRTH_SIZE = 11 */ 0,
		/* PROPERTY_PARTICLE_DEATH_SIZE = 12 */ 0,
		/* PROPERTY_PARTICLE_SIZE_VARIATION = 13 */ 0, 
		/* PROPERTY_GRAVITY = 14 */ Float.NEGATIVE_INFINITY,
		/* PROPERTY_RESISTANCE = 15 */ 0,
		/* PROPERTY_PARTICLE_VELOCITY = 16 */ 0,
		/* PROPERTY_PRODUCER_RATE = 17 */ 0,
		/* PROPERTY_PARTICLE_LIFESPAN = 18 */ 0,
		/* PROPERTY_PARTICLE_LIFESPAN_VARIATION = 19 */ 0,
		/* PROPERTY_PARTICLE_BIRTH_COLOR = 20 */ Float.NaN,
		/* PROPERTY_PARTICLE_DEATH_COLOR = 21 */ Float.NaN,
		/* PROPERTY_PARTICLE_INITIAL_ROTATION = 22 */ Float.NEGATIVE_INFINITY,
		/* PROPERTY_PARTICLE_ROTATION_SPEED = 23 */ Float.NEGATIVE_INFINITY,
		/* PROPERTY_PARTICLE_FADE_IN_TIME = 24 */ 0,
		/* PROPERTY_PARTICLE_FADE_OUT_TIME = 25 */ 0
	};
	/**
	 * Upper bounds, indexed the same way as MINIMUM_VALUES. For example, spread angle is capped at
	 * pi, and the variation and fade times are capped at 1.
	 */
	private static final float MAXIMUM_VALUES[] = {
		/* PROPERTY_PRODUCER_POSITION_X = 0 */ Float.POSITIVE_INFINITY, 
		/* PROPERTY_PRODUCER_POSITION_Y = 1 */ Float.POSITIVE_INFINITY, 
		/* PROPERTY_PRODUCER_POSITION_Z = 2 */ Float.POSITIVE_INFINITY,
		/* PROPERTY_PRODUCER_RADIUS_X = 3 */ Float.POSITIVE_INFINITY,
		/* PROPERTY_PRODUCER_RADIUS_Y = 4 */ Float.POSITIVE_INFINITY, 
		/* PROPERTY_PRODUCER_RADIUS_Z = 5 */ Float.POSITIVE_INFINITY,
		/* PROPERTY_PRODUCER_ROTATION_THETA = 6 */ Float.POSITIVE_INFINITY,
		/* PROPERTY_PRODUCER_ROTATION_PHI = 7 */ Float.POSITIVE_INFINITY,				 
		/* PROPERTY_PRODUCER_SPREAD_ANGLE = 8 */ (float)Math.PI, 
		/* PROPERTY_PRODUCER_DIRECTION_THETA = 9 */ Float.POSITIVE_INFINITY,
		/* PROPERTY_PRODUCER_DIRECTION_PHI = 10 */ Float.POSITIVE_INFINITY,
		/* PROPERTY_PARTICLE_BIRTH_SIZE = 11 */ Float.POSITIVE_INFINITY,
		/* PROPERTY_PARTICLE_DEATH_SIZE = 12 */ Float.POSITIVE_INFINITY,
		/* PROPERTY_PARTICLE_SIZE_VARIATION = 13 */ 1, 
		/* PROPERTY_GRAVITY = 14 */ Float.POSITIVE_INFINITY,
		/* PROPERTY_RESISTANCE = 15 */ Float.POSITIVE_INFINITY,
		/* PROPERTY_PARTICLE_VELOCITY = 16 */ Float.POSITIVE_INFINITY,
		/* PROPERTY_PRODUCER_RATE = 17 */ Float.POSITIVE_INFINITY,
		/* PROPERTY_PARTICLE_LIFESPAN = 18 */ Float.POSITIVE_INFINITY,
		/* PROPERTY_PARTICLE_LIFESPAN_VARIATION = 19 */ 1,
		/* PROPERTY_PARTICLE_BIRTH_COLOR = 20 */ Float.NaN,
		/* PROPERTY_PARTICLE_DEATH_COLOR = 21 */ Float.NaN,
		/* PROPERTY_PARTICLE_INITIAL_ROTATION = 22 */ Float.POSITIVE_INFINITY,
		/* PROPERTY_PARTICLE_ROTATION_SPEED = 23 */ Float.POSITIVE_INFINITY,
		/* PROPERTY_PARTICLE_FADE_IN_TIME = 24 */ 1,
		/* PROPERTY_PARTICLE_FADE_OUT_TIME = 25 */ 1
	};
	/**
	 * Value type of each public property ID, consulted by validateProperty. Only 20 and 21 are
	 * colors; every other public property is a float.
	 */
	private static final int PROPERTY_TYPES[] = {
		/* PROPERTY_PRODUCER_POSITION_X = 0 */ CSParticleProducerPropertyTypeFloat, 
		/* PROPERTY_PRODUCER_POSITION_Y = 1 */ CSParticleProducerPropertyTypeFloat, 
		/* PROPERTY_PRODUCER_POSITION_Z = 2 */ CSParticleProducerPropertyTypeFloat,
		/* PROPERTY_PRODUCER_RADIUS_X = 3 */ CSParticleProducerPropertyTypeFloat,
		/* PROPERTY_PRODUCER_RADIUS_Y = 4 */ CSParticleProducerPropertyTypeFloat, 
		/* PROPERTY_PRODUCER_RADIUS_Z = 5 */ CSParticleProducerPropertyTypeFloat,
		/* PROPERTY_PRODUCER_ROTATION_THETA = 6 */ CSParticleProducerPropertyTypeFloat,
		/* PROPERTY_PRODUCER_ROTATION_PHI = 7 */ CSParticleProducerPropertyTypeFloat,				 
		/* PROPERTY_PRODUCER_SPREAD_ANGLE = 8 */ CSParticleProducerPropertyTypeFloat, 
		/* PROPERTY_PRODUCER_DIRECTION_THETA = 9 */ CSParticleProducerPropertyTypeFloat,
		/* PROPERTY_PRODUCER_DIRECTION_PHI = 10 */ CSParticleProducerPropertyTypeFloat,
		/* PROPERTY_PARTICLE_BIRTH_SIZE = 11 */ CSParticleProducerPropertyTypeFloat,
		/* PROPERTY_PARTICLE_DEATH_SIZE = 12 */ CSParticleProducerPropertyTypeFloat,
		/* PROPERTY_PARTICLE_SIZE_VARIATION = 13 */ CSParticleProducerPropertyTypeFloat, 
		/* PROPERTY_GRAVITY = 14 */ CSParticleProducerPropertyTypeFloat,
		/* PROPERTY_RESISTANCE = 15 */ CSParticleProducerPropertyTypeFloat,
		/* PROPERTY_PARTICLE_VELOCITY = 16 */ CSParticleProducerPropertyTypeFloat,
		/* PROPERTY_PRODUCER_RATE = 17 */ CSParticleProducerPropertyTypeFloat,
		/* PROPERTY_PARTICLE_LIFESPAN = 18 */ CSParticleProducerPropertyTypeFloat,
		/* PROPERTY_PARTICLE_LIFESPAN_VARIATION = 19 */ CSParticleProducerPropertyTypeFloat,
		/* PROPERTY_PARTICLE_BIRTH_COLOR = 20 */ CSParticleProducerPropertyTypeColor,
		/* PROPERTY_PARTICLE_DEATH_COLOR = 21 */ CSParticleProducerPropertyTypeColor,
		/* PROPERTY_PARTICLE_INITIAL_ROTATION = 22 */ CSParticleProducerPropertyTypeFloat,
		/* PROPERTY_PARTICLE_ROTATION_SPEED = 23 */ CSParticleProducerPropertyTypeFloat,
		/* PROPERTY_PARTICLE_FADE_IN_TIME = 24 */ CSParticleProducerPropertyTypeFloat,
		/* PROPERTY_PARTICLE_FADE_OUT_TIME = 25 */ CSParticleProducerPropertyTypeFloat
	};
	
	
	/**
	 * Guarded by the cache lock, because it may run from the memory warning callback while
	 * constructors are reading or filling the cache.
	 */
	static private void clearCache() {
		synchronized(cache) {
			cache.clear();
		}
	}
	
	/**
	 * Create a ParticleProducer from a dictionary containing the definition of the particle producer.
	 * 
	 * @param dictionary dictionary containing the definition of the particle producer
	 * 
	 */
	public ParticleProducer(Dictionary dictionary) {
		// Creates the native object before any setter below uses context.
		this();
		
        // The style is applied before any system is attached, so the 3D switch check in
        // setAnimationStyle cannot throw here.
        setAnimationStyle(dictionary.getInt("animationStyle"));
		// A negative duration makes validateTime throw, which aborts construction.
		setSequenceLength(dictionary.getFloat("duration"));
		
		// Assumed present. Each configure call below reads its entry with getDictionary(name,
		// false), and a missing entry leaves that property untouched.
		Dictionary settings = dictionary.getDictionary("settings");

		//animatable non-color properties
		configureSetting(settings, CSSettingNameProducerPositionX, PROPERTY_PRODUCER_POSITION_X, CSParticleProducerPropertyTypeFloat);
		configureSetting(settings, CSSettingNameProducerPositionY, PROPERTY_PRODUCER_POSITION_Y, CSParticleProducerPropertyTypeFloat);
		configureSetting(settings, CSSettingNameProducerPositionZ, PROPERTY_PRODUCER_POSITION_Z, CSParticleProducerPropertyTypeFloat);
		configureSetting(settings, CSSettingNameProducerRadiusX, PROPERTY_PRODUCER_RADIUS_X, CSParticleProducerPropertyTypeFloat);
		configureSetting(settings, CSSettingNameProducerRadiusY, PROPERTY_PRODUCER_RADIUS_Y, CSParticleProducerPropertyTypeFloat);
		configureSetting(settings, CSSettingNameProducerRadiusZ, PROPERTY_PRODUCER_RADIUS_Z, CSParticleProducerPropertyTypeFloat);
		configureSetting(settings, CSSettingNameProducerRotationTheta, PROPERTY_PRODUCER_ROTATION_THETA, CSParticleProducerPropertyTypeFloat);
		configureSetting(settings, CSSettingNameProducerRotationPhi, PROPERTY_PRODUCER_ROTATION_PHI, CSParticleProducerPropertyTypeFloat);
		// The radius Z setting is read a second time here, so its key frames are added twice.
		configureSetting(settings, CSSettingNameProducerRadiusZ, PROPERTY_PRODUCER_RADIUS_Z, CSParticleProducerPropertyTypeFloat);
		configureSetting(settings, CSSettingNameProducerSpreadAngle, PROPERTY_PRODUCER_SPREAD_ANGLE, CSParticleProducerPropertyTypeFloat);
		configureSetting(settings, CSSettingNameProducerDirectionTheta, PROPERTY_PRODUCER_DIRECTION_THETA, CSParticleProducerPropertyTypeFloat);
		configureSetting(settings, CSSettingNameProducerDirectionPhi, PROPERTY_PRODUCER_DIRECTION_PHI, CSParticleProducerPropertyTypeFloat);
		configureSetting(settings, CSSettingNameBirthSize, PROPERTY_PARTICLE_BIRTH_SIZE, CSParticleProducerPropertyTypeFloat);
		configureSetting(settings, CSSettingNameDeathSize, PROPERTY_PARTICLE_DEATH_SIZE, CSParticleProducerPropertyTypeFloat);
		configureSetting(settings, CSSettingNameSizeVariation, PROPERTY_PARTICLE_SIZE_VARIATION, CSParticleProducerPropertyTypeFloat);
		configureSetting(settings, CSSettingNameGravity, PROPERTY_GRAVITY, CSParticleProducerPropertyTypeFloat);
		configureSetting(settings, CSSettingNameResistance, PROPERTY_RESISTANCE, CSParticleProducerPropertyTypeFloat);
		configureSetting(settings, CSSettingNameVelocity, PROPERTY_PARTICLE_VELOCITY, CSParticleProducerPropertyTypeFloat);
		configureSetting(settings, CSSettingNameBirthrate, PROPERTY_PRODUCER_RATE, CSParticleProducerPropertyTypeFloat);
		configureSetting(settings, CSSettingNameLifespan, PROPERTY_PARTICLE_LIFESPAN, CSParticleProducerPropertyTypeFloat);
		configureSetting(settings, CSSettingNameLifespanVariation, PROPERTY_PARTICLE_LIFESPAN_VARIATION, CSParticleProducerPropertyTypeFloat);		
		configureSetting(settings, CSSettingNameInitialRotation, PROPERTY_PARTICLE_INITIAL_ROTATION, CSParticleProducerPropertyTypeFloat);		
		configureSetting(settings, CSSettingNameRotationSpeed, PROPERTY_PARTICLE_ROTATION_SPEED, CSParticleProducerPropertyTypeFloat);		
		
		//animatable color properties
		configureSetting(settings, CSSettingNameBirthColor, PROPERTY_PARTICLE_BIRTH_COLOR, CSParticleProducerPropertyTypeColor);
		configureSetting(settings, CSSettingNameDeathColor, PROPERTY_PARTICLE_DEATH_COLOR, CSParticleProducerPropertyTypeColor);
	
		// fade in and out times at end
		configureSetting(settings, CSSettingNameFadeInTime, PROPERTY_PARTICLE_FADE_IN_TIME, CSParticleProducerPropertyTypeFloat);
		configureSetting(settings, CSSettingNameFadeOutTime, PROPERTY_PARTICLE_FADE_OUT_TIME, CSParticleProducerPropertyTypeFloat);

		//non-animatable properties, read from the first frame
		configureNonAnimatibleSetting(settings, CSSettingNameSeed, PROPERTY_PRODUCER_SEED, CSParticleProducerPropertyTypeInt);
		configureNonAnimatibleSetting(settings, CSSettingNameRandomizeVelocity, PROPERTY_RANDOMIZE_VELOCITY, CSParticleProducerPropertyTypeInt);
		configureNonAnimatibleSetting(settings, CSSettingNameParticleType, PROPERTY_PARTICLE_TYPE, CSParticleProducerPropertyTypeInt);
		configureNonAnimatibleSetting(settings, CSSettingNameParticleSortOrder, PROPERTY_SORT_ORDER, CSParticleProducerPropertyTypeInt);
		configureNonAnimatibleSetting(settings, CSSettingNameBlendingMode, PROPERTY_BLENDING_MODE, CSParticleProducerPropertyTypeInt);
		configureNonAnimatibleSetting(settings, CSSettingNameParticleTextureName, PROPERTY_TEXTURE, CSParticleProducerPropertyTypeImage);
		configureNonAnimatibleSetting(settings, CSSettingNameRotationFollowsVelocity, PROPERTY_ROTATION_FOLLOWS_VELOCITY, CSParticleProducerPropertyTypeInt);
	}
	
	/**
	 * Create a ParticleProducer from a file containing the definition of the particle producer.
	 * Loaded definitions are cached.
	 * 
	 * @param filePath name of the dictionary file to load
	 * 
	 */
	public ParticleProducer(String filePath) {
		this(fetchConfigDataFromCacheOrLoad(filePath));
	}
		
	/**
	 * The lock is released while loading, so two threads that miss on the same path may both load
	 * it. The later put replaces the earlier entry. A file that fails to load is cached as an
	 * empty Dictionary, so the warning is logged only once per path until the cache is cleared.
	 */
	private static Dictionary fetchConfigDataFromCacheOrLoad(String filePath) {
		Dictionary configData = null;
		synchronized(cache) {
			configData = cache.get(filePath);
		}
		if (configData == null) {
			configData = Dictionary.getDictionaryNamed(filePath);
			if (configData == null) {
				Log.tagW("ParticleProducer", "Cannot load animation named %s", filePath);
				// Falls back to an empty dictionary so construction can continue rather than fail
				// on a missing file.
				configData = new Dictionary();
			}
			synchronized(cache) {
				cache.put(filePath, configData);
			}
		}
		return configData;
	}
	/**
	 * Adds every key frame listed under settingName. A missing setting or an empty frames list
	 * adds nothing. A negative time or an out-of-range float value throws IllegalArgumentException
	 * part way through, leaving earlier frames already added. Any type other than float is treated
	 * as a color.
	 */
	private void configureSetting(Dictionary settings, String settingName, int property, int type) {
		Dictionary setting = settings.getDictionary(settingName, false);
		if (setting != null) {
			List<Dictionary> frames = setting.getList("frames");

			if (frames.size() >= 1) {
				for (Dictionary keyFrame : frames) {
					float time = keyFrame.getFloat("time");
					// Times must be non-negative; there is no upper bound here.
					validateTime(time);

					if (type == CSParticleProducerPropertyTypeFloat) {
						float value = keyFrame.getFloat("value");
						validateValue(property, value);
						addKeyFrame(context, property, time, value);
					} else {
						// Colors are passed in premultiplied form
						float alpha = keyFrame.getFloat("alpha");
						// Each channel is scaled by alpha before the cast, giving premultiplied
						// bytes. For example, red 1.0 with alpha 0.5 gives (byte)127.5, which is
						// 127. Values of 255 and up wrap when cast to byte, so a channel of 1.0
						// with alpha 1.0 becomes -1, which is 0xFF as an unsigned byte.
						byte r = (byte) (keyFrame.getFloat("red") * alpha * 255);
						byte g = (byte) (keyFrame.getFloat("green") * alpha * 255);
						byte b = (byte) (keyFrame.getFloat("blue") * alpha * 255);
						byte a = (byte) (alpha * 255);
						addKeyFrame(context, property, time, r, g, b, a);
					}
				}
			}
		}
	}

	// handle non-animatible settings
	private void configureNonAnimatibleSetting(Dictionary settings, String settingName, int property, int type) {
		Dictionary settingDict = settings.getDictionary(settingName, false);
		if (settingDict != null) {
			List<Dictionary> frames = settingDict.getList("frames");
			if (frames.size() >= 1) {
				Dictionary frame = frames.get(0);

				Dictionary imageValue = null;
				int intValue = 0;
				if (type == CSParticleProducerPropertyTypeImage) {
					imageValue = frame.getDictionary("value", false);
				} else {
					intValue = frame.getInt("value");
				}

				switch (property) {
				case PROPERTY_PRODUCER_SEED:
					// Written straight to the native object, skipping the public setter.
					setRandomSeed(context, intValue);
					break;
				case PROPERTY_RANDOMIZE_VELOCITY:
					setRandomizesVelocity(context, intValue != 0);
					break;
				case PROPERTY_PARTICLE_TYPE:
					// Goes through the public setter, so invalid values from the file throw
					// IllegalArgumentException.
					setParticleType(intValue);
					break;
				case PROPERTY_SORT_ORDER:
					setSortOrder(intValue);
					break;
				case PROPERTY_BLENDING_MODE:
					setBlendingMode(intValue);
					break;
				case PROPERTY_TEXTURE:
					if (imageValue != null) {
						String textureName = imageValue.getString("image");
						// A missing w or h leaves -1, which makes getImageSize report no size.
						spriteWidth = imageValue.getInt("w", -1);
						spriteHeight = imageValue.getInt("h", -1);
						setTextureName(context, textureName);
					}
					break;
				case PROPERTY_ROTATION_FOLLOWS_VELOCITY:
					setRotationFollowsVelocity(context, intValue != 0);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Rejects only negative times; zero is allowed.
	 */
	private static void validateTime(float time) {
		if (time < 0) {
			throw new IllegalArgumentException("time " + time + " is below minimum allowed time (" + 0 + ")");
		}
	}

	private void validateValue(int property, float value) {
		// The negated form also rejects NaN, because any comparison with NaN is false. Writing it
		// as value < MINIMUM_VALUES[property] would let NaN through.
		if (!(MINIMUM_VALUES[property] <= value)) {
			throw new IllegalArgumentException("Value must be at least " + MINIMUM_VALUES[property] + ", but it is "
					+ value);
		} else if (value > MAXIMUM_VALUES[property]) {
			throw new IllegalArgumentException("Value must be at most " + MAXIMUM_VALUES[property] + ", but it is "
					+ value);
		}
	}

	/**
	 * floatProperty requires a float property and colorProperty requires a color property. Passing
	 * false for both checks only the ID range.
	 */
	private static void validateProperty(int property, boolean floatProperty, boolean colorProperty) {
		// IDs 26 and up are the private, non-animatable properties and are rejected here, so the
		// public key frame API can only touch IDs 0 to 25. Negative IDs are not checked here and
		// would fail on the array lookup instead.
		if (property >= NUMBER_OF_PROPERTIES) {
			throw new IllegalArgumentException("Invalid property");
		}

		if (floatProperty) {
			if (PROPERTY_TYPES[property] != CSParticleProducerPropertyTypeFloat) {
				throw new IllegalArgumentException("Invalid property; type of property must be float");
			}
		}
		if (colorProperty) {
			if (PROPERTY_TYPES[property] != CSParticleProducerPropertyTypeColor) {
				throw new IllegalArgumentException("Invalid property; type of property must be color");
			}
		}
	}
	
	/**
	 * Sets the position for the animation (combined x and y. z remains the same).
	 * 
	 * @param x the x coordinate
	 * @param y the y coordinate.
	 */
    @Override
    public void setPosition(float x, float y) {
    	// The current position is read first so that z is kept when only x and y are given.
    	getPosition(context, tempPoint);
		setPosition(context, x, y, tempPoint.z);
	}

	public void setPosition(float x, float y, float z) {
    	setPosition(context, x, y, z);
    }

	/**
	 * Sets the position for the animation (combined x and y. z remains the same).
     *
     * @param point the position to set the animator
	 */
    @Override
    public void setPosition(Point point) {
        getPosition(context, tempPoint);
		setPosition(context, point.x, point.y, tempPoint.z);
	}

	/**
	 * Returns the position as a new point with X and Y values.
	 * If you have control over allocation, you probably want to use
	 * {@link #getPosition(Point)}.
	 *
	 * @return the (x,y) position of the Movable
	 */
    @Override
    public Point getPosition() {
		getPosition(context, tempPoint);
		return new Point(tempPoint.x, tempPoint.y);
	}

	/**
	 * Gets the (x,y) position of the Movable in a given Point. There is no
	 * difference between this and {@link #getPosition()}, except for object reuse.
	 *
	 * @param position
	 *            object to put the (x,y) position in
	 * @return the point that was put. Convenient if you're doing
	 *         something like <code>point = getPosition(new Point())</code>.
	 */
    @Override
    public Point getPosition(Point position) {
		getPosition(context, tempPoint);
		position.x = tempPoint.x;
		position.y = tempPoint.y;

		return position;
	}

	/**
	 * Sets the x, y and z position for the animation.
	 * 
	 * @param p
	 *            the position to set the animator
	 * 
	 */
    public void setPosition(Point3D p) {
        setPosition(context, p.x, p.y, p.z);
    }
    
    /**
     * A single static scratch point is shared by every instance. The read-modify-write sequences
     * in setX, setY, setPosition and the other methods that use it are therefore not safe to run
     * concurrently across producers.
     */
    private static final Point3D tempPoint = new Point3D();
    public Point3D getPosition3D() {
        Point3D point = new Point3D();
        getPosition(context, point);
        return point;
    }
    
    /**
     * Copies the 3D position into a given {@link Point3D} object. Saves memory by allowing you to reuse the object.
     * @param position the object to put the position in
     * @return the point that was put. Convenient if you're doing something like <code>point = animation.getPosition3D(new Point3D())</code>.
     * @see #getPosition()
     */
    public Point3D getPosition3D(Point3D position) {
        // Checked explicitly so that a null fails here rather than inside the native call.
        if (position == null) {
            throw new NullPointerException();
        }
        getPosition(context, position);
        return position;
    }

    @Override
    public void setX(float x) {
        // The full position is read back so that y and z are preserved; the native setter takes
        // all three coordinates.
        getPosition(context, tempPoint);
        setPosition(context, x, tempPoint.y, tempPoint.z);
    }

    @Override
    public float getX() {
        getPosition(context, tempPoint);
        return tempPoint.x;
    }

    @Override
    public void setY(float y) {
        // Reads the position back so that x and z keep their current values.
        getPosition(context, tempPoint);
        setPosition(context, tempPoint.x, y, tempPoint.z);
    }

    @Override
    public float getY() {
        getPosition(context, tempPoint);
        return tempPoint.y;
    }
    
    public void setZ(float z) {
        // Reads the position back so that x and y keep their current values.
        getPosition(context, tempPoint);
        setPosition(context, tempPoint.x, tempPoint.y, z);
    }
    
    public float getZ() {
        getPosition(context, tempPoint);
        return tempPoint.z;
    }
    
    /**
     * Returns whether the sequence loops.
     */
	public boolean getLoops() {
		return getLoops(context);
	}
	
	/**
	 * @param loops whether the sequence should loop
	 */
	public void setLoops(boolean loops) {
		setLoops(context, loops);
	}

	/**
	 *
	 * Returns length of the animation sequence in seconds.
	 */
	public float getSequenceLength() {
		return getSequenceLength(context);
	}
	
	/**
	 * @param duration length of the animation sequence in seconds; must not be negative
	 */
	public void setSequenceLength(float duration) {
		validateTime(duration);
		
		setSequenceLength(context, duration);
	}

	/**
     * Sets the current time in the sequence.
     *
     * @param time the time in seconds to animate to; must not be negative
     */
	public void setCurrentTime(float time) {
		// The time is in seconds, and it must not be negative.
		validateTime(time);
		setCurrentTime(context, time);
	}

	/**
     * Returns the current time in the sequence.
     *
     * @return time in seconds in sequence when animating 
     */
	public float getCurrentTime() {
		return getCurrentTime(context);
	}
	
	public final boolean is3D() {
		return (getAnimationStyle(context) & ANIMATION_STYLE_3D) != 0;
	}
	
	public void setAnimationStyle(int style) {
		if (style != ANIMATION_STYLE_EXPLOSIVE_2D && style != ANIMATION_STYLE_DIRECTIONAL_2D &&
				style != ANIMATION_STYLE_EXPLOSIVE_3D && style != ANIMATION_STYLE_DIRECTIONAL_3D)
			throw new IllegalArgumentException("Invalid animation style: "+style);
		
		// The 3D bit is the only part of the style that cannot change once a system holds this
		// producer. Switching between explosive and directional within the same dimensionality is
		// still allowed.
		if (system != null && ((style & ANIMATION_STYLE_3D) != (getAnimationStyle(context) & ANIMATION_STYLE_3D)))
			throw new IllegalStateException("Cannot switch from 2D to 3D animation style once added to a system.");
		
		setAnimationStyle(context, style);
	}
	
	public final int getAnimationStyle() {
		return getAnimationStyle(context);
	}
	
	public void setTextureName(String textureName) {
		setTextureName(context, textureName);
	}
	
	public String getTextureName() {
		return getTextureName(context);
	}
	
	public void setRandomizesVelocity(boolean randomize) {
		setRandomizesVelocity(context, randomize);
	}
	
	public boolean getRandomizesVelocity() {
		return getRandomizesVelocity(context);
	}
	
	public void setRandomSeed(int seed) {
		setRandomSeed(context, seed);
	}
	
	public int getRandomSeed() {
		return getRandomSeed(context);
	}
	
	public void setParticleType(int particleType) {
		if (particleType != PARTICLE_TYPE_LINE && particleType != PARTICLE_TYPE_SPRITE)
			throw new IllegalArgumentException("Invalid particle type: "+particleType);
		
		// The system check runs only when the type actually changes. Setting the current value
		// again is therefore allowed even after the producer joins a system.
		if (particleType != getParticleType(context)) {
			if (system != null)
				throw new IllegalStateException("Cannot change particle type after adding producer to a system.");
			
			setParticleType(context, particleType);
		}
	}
	
	public final int getParticleType() {
		return getParticleType(context);
	}
	
	public void setBlendingMode(int blendingMode) {
		if (blendingMode != BLENDING_MODE_ADD && blendingMode != BLENDING_MODE_COMPOSITE)
			throw new IllegalArgumentException("Invalid blending mode: "+blendingMode);
		
		// As with the particle type, re-setting the same blending mode after joining a system does
		// not throw.
		if (blendingMode != getBlendingMode(context)) {
			if (system != null)
				throw new IllegalStateException("Cannot change blending mode after adding producer to system.");
			
			setBlendingMode(context, blendingMode);
		}
	}
	public int getBlendingMode() {
		return getBlendingMode(context);
	}
	
	public void setSortOrder(int sortOrder) {
		// Accepts only the four SORT_ORDER_ values. Unlike the type and blending mode setters,
		// this can be changed after joining a system.
		if (sortOrder == SORT_ORDER_NONE || sortOrder == SORT_ORDER_YOUNGEST_ON_TOP ||
				sortOrder == SORT_ORDER_OLDEST_ON_TOP || sortOrder == SORT_ORDER_LEAST_Z_ON_TOP) {
			setSortOrder(context, sortOrder);
		} else {
			throw new IllegalArgumentException("Invalid sort order");
		}
	}
	
	public int getSortOrder() {
		return getSortOrder(context);
	}
	
	public void setRotationFollowsVelocity(boolean rotationFollowsVelocity) {
		setRotationFollowsVelocity(context, rotationFollowsVelocity);
	}
	public boolean getRotationFollowsVelocity() {
		return getRotationFollowsVelocity(context);
	}
	
	/** Returns the time of the next key frame after the given time for the given property
	 * ID.
	 * 
	 * @param propertyID the ID of the property whose key frames we are looking at
	 * @param time the time we're trying to match
	 * @return the time of the next key frame
	 */
	public float getNextKeyFrame(int propertyID, float time) {
		validateProperty(propertyID, false, false);
		return getNextKeyFrame(context, propertyID, time);
	}

	/** Add a new float key frame for the given ID at the given time to the animation system.
	 * 
	 * @param propertyID the ID of the property we are adding the key frame for
	 * @param time the time of the new key frame
	 * @param value the value of the new key frame
	 */
	public void addKeyFrame(int propertyID, float time, float value) {
		validateProperty(propertyID, true, false);
		addKeyFrame(context, propertyID, time, value);
	}

	/** Add a new color key frame for the given ID at the given time to the animation system.
	 * 
	 * @param propertyID the ID of the property we are adding the key frame for
	 * @param time the time of the new key frame
	 * @param color the color of the new key frame
	 */
	public void addKeyFrame(int propertyID, float time, RGBAColor color) {
		validateProperty(propertyID, false, true);
		// Unlike the dictionary path, this passes channels straight through without multiplying by
		// alpha. Callers must supply an already premultiplied color if that is what the native
		// side expects.
		addKeyFrame(context, propertyID, time, (byte)(color.r*255), (byte)(color.g*255), (byte)(color.b*255), (byte)(color.a*255));
	}

	/** Removes the key frame for the given ID at the given time.
	 * 
	 * @param propertyID the ID of the property we are removing the key frame from
	 * @param time the time for the key frame we are removing
	 * @return true if the key frame was found and removed
	 */
	public boolean removeKeyFrame(int propertyID, float time) {
		validateProperty(propertyID, false, false);
		return removeKeyFrame(context, propertyID, time);
	}

	/** Adds or modifies the key frame for the property specified by ID at the given time so that
	 * it has the given values.
	 * 
	 * @param propertyID the ID of the property we are setting
	 * @param time the time of the key frame we are changing
	 * @param value the new float value
	 */
	public void setProperty(int propertyID, float time, float value) {
		validateProperty(propertyID, true, false);
		setProperty(context, propertyID, time, value);
	}
	
	/** Adds or modifies the key frame for the color property specified by ID at the given time so that
	 * it has the given color.
	 * 
	 * @param propertyID the ID of the property we are setting
	 * @param time the time of the key frame we are changing
	 * @param color the new color for the property
	 */
	public void setProperty(int propertyID, float time, RGBAColor color) {
		validateProperty(propertyID, false, true);
		// Channels are scaled to 0..255 and cast with no premultiplication, just as in
		// addKeyFrame(int, float, RGBAColor).
		setProperty(context, propertyID, time, (byte) (color.r * 255), (byte) (color.g * 255),
				(byte) (color.b * 255), (byte) (color.a * 255));
	}
	
    /** Gets the value of a float property at a given time.
     * 
     * @param propertyID the ID of the property we are getting
     * @param time the time of the property we are getting
     * @return the float value of the property
     */ 
	public float getFloatProperty(int propertyID, float time) {
		validateProperty(propertyID, true, false);
		return getFloatProperty(context, propertyID, time);
	}
	
    /** Gets the value of a color property at a given time.
     * 
     * @param propertyID the ID of the property we are getting
     * @param time the time of the property we are getting
     * @return the color of the property
     */ 
	public RGBAColor getColorProperty(int propertyID, float time) {
		validateProperty(propertyID, false, true);
		return getColorProperty(context, propertyID, time);
	}

	/**
	 * Get the native object's context.
	 * @hide
	 */
	long getContext() {
		return context;
	}
	
	/** Sets the particle system that we are a part of.
	 *
	 * @param system the system
	 * @hide
	 */
	void setSystem(ParticleSystem system) {
		// Once this is non-null, setParticleType, setBlendingMode and 2D/3D style changes throw
		// IllegalStateException.
		this.system = system;
	}
	
	/** Gets the image size of the texture.
	 *
	 * @param size the size object that will be used to place values in
	 * @return whether or not the values have been set
	 * @hide
	 */
	boolean getImageSize(Size size) {
		// -1 means no size was given by a texture setting, which is also the case when no texture
		// was configured at all.
		if (spriteWidth != -1 && spriteHeight != -1) {
			size.width = spriteWidth;
			size.height = spriteHeight;
			return true;
		}
		return false;
	}

    // Native methods
	private static native long createNativeObject();
	private static native void destroyNativeObject(long context);
	private static native void setParticleType(long context, int particleType);
    private static native void setBlendingMode(long context, int blendingMode);
    private static native void setTextureName(long context, String textureName);
    private static native void setSortOrder(long context, int sortOrder);
    private static native int getSortOrder(long context);
    private static native void setRandomizesVelocity(long context, boolean randomize);
    private static native boolean getRandomizesVelocity(long context);
    private static native void setAnimationStyle(long context, int style);
    private static native int getAnimationStyle(long context);
    private static native void setRotationFollowsVelocity(long context, boolean rotationFollowsVelocity);
    private static native boolean getRotationFollowsVelocity(long context);
    private static native void setSequenceLength(long context, float duration);
    private static native void setLoops(long context, boolean loops);
    private static native float getSequenceLength(long context);
    private static native void setCurrentTime(long context, float time);
    private static native float getCurrentTime(long context);
    private static native boolean getLoops(long context);
    private static native void setPosition(long context, float x, float y, float z);
    private static native void getPosition(long context, Point3D position);
    private static native void setRandomSeed(long context, int seed);
    private static native int getRandomSeed(long context);
    private static native int getParticleType(long context);
    private static native int getBlendingMode(long context);
    private static native String getTextureName(long context);
	private static native float getNextKeyFrame(long context, int propertyID, float time);
    private static native void addKeyFrame(long context, int propertyID, float time, byte r, byte g, byte b, byte a);
    private static native void addKeyFrame(long context, int propertyID, float time, float value);
    private static native boolean removeKeyFrame(long context, int propertyID, float time);
    private static native void setProperty(long context, int propertyID, float time, byte r, byte g, byte b, byte a);
    private static native void setProperty(long context, int propertyID, float time, float value);
    private static native float getFloatProperty(long context, int propertyID, float time);
    private static native RGBAColor getColorProperty(long context, int propertyID, float time);
}
