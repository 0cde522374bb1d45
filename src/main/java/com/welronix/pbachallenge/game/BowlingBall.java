/*
 * Loads bowling ball definitions from the store data into a shared static catalogue and gives each
 * ball its stats, prices, rendering resources, sounds and conditional texts. Each ball keeps a
 * list of bonuses, and each bonus pairs a trigger with effects; events passed to sendBonusEvent
 * evaluate each trigger and switch that bonus's effects on or off. A ball can also replay the
 * bonuses of the last mimicable ball. The static getters load the catalogue lazily on first use.
 * Later reloads come from store data change notifications and wait while any update lock is
 * registered through setUpdatesAllowed. Reloads reuse existing ball objects by string id so their
 * runtime state survives, and that state moves through getSaveGameData/loadGameData and through an
 * ordered stream for multiplayer.
 */
package com.welronix.pbachallenge.game;

import android.util.SparseArray;

import com.welronix.pbachallenge.game.data.GameContext;
import com.welronix.pbachallenge.game.stores.CurrencyType;
import com.welronix.pbachallenge.game.stores.PurchasableItem;
import com.welronix.pbachallenge.gamedata.StoreResources;
import com.welronix.pbachallenge.physics.Ball;
import com.welronix.pbachallenge.sounds.BallSoundSet;
import com.welronix.pbachallenge.userdata.BowlingBallUserData;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.pbachallenge.util.Units;
import com.welronix.system.crashreport.Asserts;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.ordered.OrderedStateLoader;
import com.welronix.system.saving.ordered.OrderedStateSaver;
import com.welronix.ui.Director;
import com.welronix.util.CollectionUtilities;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.RGBAColor;
import com.welronix.util.Random;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BowlingBall {
	/**
	 * Posted only by a reload that replaces an already loaded catalogue; the very first load does
	 * not post it.
	 */
	public static final String BALLS_CHANGED_NOTIFICATION = "BowlingBallsChanged";
	/**
	 * Posted by checkSpecialUnlockCondition with the newly unlockable ball as the notification
	 * object.
	 */
	public static final String SPECIAL_UNLOCK_CONDITION_SATISFIED_NOTIFICATION = "PBBowlingBallSpecialUnlockConditionSatisfied";
	public static final String OWNED_BALLS_RELOADED_NOTIFICATION = "PBABowlingBallOwnedReloaded";
	public static final String SPECIAL_BALLS_RELOADED_NOTIFICATION = "PBABowlingBallSpecialsReloaded";
	
	/**
	 * Positions in the array from getSpecialBalls, which loadBowlingBalls builds in the order
	 * lightning, split, bomb.
	 */
	public static final int LIGHTNING_BALL_INDEX = 0;
	public static final int SPLIT_BALL_INDEX = 1;
	public static final int BOMB_BALL_INDEX = 2;
	
	public static final int LIGHTNING_BALL_ID_NUMBER = 5000;
	public static final int SPLIT_BALL_ID_NUMBER = 5001;
	public static final int BOMB_BALL_ID_NUMBER = 5002;
	
	public static final int HOUSE_BALL_ID_NUMBER = 4000;

	/**
	 * Keyed by string id and holding both regular balls and the three special balls;
	 * setBowlingBallMap replaces it as a whole on each load.
	 */
	private static Map<String, BowlingBall> _bowlingBallMap;
	/**
	 * Rebuilt on every load; balls with numeric id 0 are left out, and for a shared id only the
	 * first ball seen is kept.
	 */
	private static SparseArray<BowlingBall> ballsByNumericID;
	/**
	 * Regular balls whose store entry has an unlock condition description;
	 * checkSpecialUnlockConditions walks only these.
	 */
	private static BowlingBall[] specialUnlockBalls;
	
	/**
	 * Created on the first load and not replaced afterwards; later loads update the same three
	 * objects in place.
	 */
	private static SpecialBall[] specialBalls;
	/**
	 * Regular balls sorted by sortOrder and then numeric id; null until the first load, which is
	 * how ensureBowlingBallsLoaded detects that loading is still needed.
	 */
	private static BowlingBall[] bowlingBalls;
	/**
	 * The regular balls followed by the special balls, in that order.
	 */
	private static BowlingBall[] regularAndSpecialBowlingBalls;
	/**
	 * Set when a reload is requested while locks are held, so that releasing the last lock runs
	 * it.
	 */
	private static boolean ballsNeedUpdate;
	/**
	 * Tokens of callers that are holding reloads back; reloads wait until the set is empty.
	 * Because it is a set, adding the same token twice and removing it once releases it.
	 */
	private static Set<Object> updateLocks = new HashSet<Object>();
	
	private String name, identifier, analyticsPurchaseIdentifier;
	
	private int numericIdentifier;

	private float power, hook, control;

	private int level;
	
	private Integer ticketPrice;
	private Integer pinPrice;
	private int oldTicketPrice;
	private int oldPinPrice;
	/**
	 * Stored in kilograms, converted from the pound weight in the store entry.
	 */
	private float mass;
	private String bonusDisplayString;
	private List<Dictionary> conditionalBonusDisplayStrings;
	private List<Dictionary> conditionalStrikeTextStrings;
	private List<Dictionary> conditionalSpareTextStrings;
	private Set<String> categories;
	private String texture;
	private String bumpMap;
	private float bumpHeight;
	private String specMap;
	private String iconName;
	private boolean unlockRequiredForPinPurchase;
	private boolean unlockAllowsTicketPurchase;
	private String giftExclusiveTask, giftExclusiveDescription;
	private long saleEndTimestamp;
	private String leftSplitTexture;
	private String rightSplitTexture;
	private String customModelName;

	private boolean isGooseEgg;
	private boolean hasFuse;
	
	private RGBAColor specularColor;
	private RGBAColor ambientColor;
	private RGBAColor diffuseColor;
	private boolean overrideVenueAmbientLuminosity;
	private float shininess;
	
	/**
	 * Changed through setSpecialType, which checks validSpecialTypes, and set directly by
	 * loadGameData.
	 */
	private SpecialType specialType = SpecialType.NONE;
	/**
	 * A null set means only NONE is accepted by setSpecialType.
	 */
	private EnumSet<SpecialType> validSpecialTypes;
	/**
	 * String id of the ball whose bonuses this ball replays with the copy flag set; null when not
	 * mimicking.
	 */
	private String mimickedBallID;
	private Bonus[] bonuses;
	/**
	 * When true, the getEffective* methods return the override values instead of the base stats.
	 */
	private boolean overrideStats;
	private float overridePower;
	private float overrideHook;
	private float overrideControl;
	private int sortOrder;
	
	private BallSoundSet sounds;
	private BallSoundSet overrideSounds;
	
	private float midasTouchProbability;

	private String ballModelClass;
	List<Dictionary> particleList;
	private boolean hidden;
	private boolean hiddenBecauseOfInvalidID;
	private ExpressionEvaluation.Expression hideCondition;
	private boolean limitedTime;
	private long expirationTimestamp;

	private List<Dictionary> components;
	private String unlockConditionDescription;
	private ExpressionEvaluation.Expression unlockCondition;
	
	/**
	 * One shared instance; each caller overwrites its context and saveGame fields before
	 * evaluating, and the values stay in place until the next caller overwrites them.
	 */
	private static ExpressionEvaluation.Context REUSABLE_CONTEXT = new ExpressionEvaluation.Context();
	
	public static enum SpecialType {
		NONE, LIGHTNING, SPLIT, BOMB, CRAZY
	};

	/**
	 * Passes a null save game because a new ball has no bonuses to deactivate yet.
	 */
	public BowlingBall(Dictionary ballDict, Dictionary storeData) {
		update(null, ballDict, storeData);
	}

	/**
	 * Re-reads every field from the store entry, both at construction and on reload, so existing
	 * ball references stay valid. Bonuses are updated in place when the new list has the same
	 * shape and every trigger and effect accepts its new dictionary. Otherwise the old effects are
	 * switched off and the bonuses are rebuilt. For example, if a ball had 2 bonuses and the store
	 * now lists 3, they are deactivated and 3 new ones are created.
	 */
	void update(SaveGame saveGame, Dictionary ballDict, Dictionary storeData) {
		name = ballDict.getString("name");
		identifier = ballDict.getString("id");
		analyticsPurchaseIdentifier = ballDict.getString("analyticsPurchaseID", identifier);
		numericIdentifier = ballDict.getInt("idNumber");
		power = ballDict.getFloat("power");
		hook = ballDict.getFloat("hook");
		control = ballDict.getFloat("control");
		level = ballDict.getInt("level");
		ticketPrice = ballDict.getInt("tickets");
		// Weight defaults to 16 pounds when the key is absent.
		mass = Units.poundToKg(ballDict.getFloat("weight", 16f));
		pinPrice = ballDict.getInt("pins");
		oldTicketPrice = ballDict.getInt("oldTickets");
		oldPinPrice = ballDict.getInt("oldPins");
		bonusDisplayString = ballDict.getString("bonusDescription");
		conditionalBonusDisplayStrings = ballDict.getList("conditionalDescriptions", null);
		conditionalStrikeTextStrings = ballDict.getList("strikeText", null);
		conditionalSpareTextStrings = ballDict.getList("spareText", null);
		// Categories are never left null; a missing list gives an empty set.
		List<String> categoriesList = ballDict.getList("categories");
		if (categoriesList != null)
			categories = new HashSet<String>(categoriesList);
		else
			categories = new HashSet<String>();
		texture = getResource(ballDict, "texture");
		bumpMap = getResource(ballDict, "bumpMap");
		bumpHeight = ballDict.getFloat("bumpHeight", 1f);
		specMap = getResource(ballDict, "specMap");
		iconName = getResource(ballDict, "icon");
		ballModelClass = ballDict.getDictionary("modelClass", true).getString("java");
		components = ballDict.getList("components");
		customModelName = getResource(ballDict, "model");
		isGooseEgg = ballDict.getBoolean("egg");
		hasFuse = ballDict.getBoolean("hasFuse");
		
		limitedTime = ballDict.getBoolean("limitedTime");
		expirationTimestamp = ballDict.getLong("expirationTimestamp");
		
		hidden = ballDict.getBoolean("hidden");
		Dictionary hideConditionDict = ballDict.getDictionary("hideCondition", false);
		if (hideConditionDict != null)
		{
			hideCondition = ExpressionEvaluation.parseExpression(hideConditionDict);
		}
		else
		{
			hideCondition = null;
		}
		
		// Order of precedence: a fuse beats goose egg, and a named sound set wins over both when
		// the name resolves; updateSounds repeats the same order.
		sounds = isGooseEgg ? BallSoundSet.GOOSE_EGG_SOUNDS : BallSoundSet.NORMAL_BALL_SOUNDS;
		if (hasFuse) {
			sounds = BallSoundSet.FUSED_BOMB_BALL_SOUNDS;
		}
		String soundSetName = ballDict.getString("sounds");
		if (soundSetName != null) {
			overrideSounds = BallSoundSet.getSoundSet(soundSetName);
			if (overrideSounds != null)
				sounds = overrideSounds;
		}
			
		leftSplitTexture = getResource(ballDict, "leftSplitTexture");
		rightSplitTexture = getResource(ballDict, "rightSplitTexture");
		// Particle entries may be inline dictionaries or string references into the store data;
		// entries that do not resolve are dropped.
		particleList = replaceReferences(ballDict.getList("particles"), storeData, Dictionary.class);
		// The legacy key is only warned about and not loaded.
		if(ballDict.containsKey("explosionParticles")) {
			Log.w("Store file contains explosion particle list for ball %s. This doesn't work anymore. Use normal particles with onExplode timing instead.", identifier);
		}
		
		// The unlock block may itself be a reference; when it is absent, both the condition and
		// its description are cleared so a reload can remove an unlock requirement.
		Dictionary specialUnlockInfo = replaceReference(ballDict.getDictionary("unlockCondition", false), storeData,
				Dictionary.class);
		if (specialUnlockInfo != null) {
			unlockConditionDescription = specialUnlockInfo.getString("description");
			unlockCondition = ExpressionEvaluation.parseExpression(specialUnlockInfo.getDictionary("trigger"));
		} else {
			unlockCondition = null;
			unlockConditionDescription = null;
		}

		unlockRequiredForPinPurchase = ballDict.getBoolean("unlockRequiredForPinPurchase");
		// Ticket purchase stays allowed unless the entry disables it.
		unlockAllowsTicketPurchase = ballDict.getBoolean("unlockAllowsTicketPurchase", true);
		
		giftExclusiveTask = ballDict.getString("giftExclusiveTask");
		giftExclusiveDescription = ballDict.getString("giftExclusiveDescription");
		saleEndTimestamp = ballDict.getLong("saleEndTimestamp");
		
		specularColor = ballDict.getColor("specularColor");
		ambientColor = ballDict.getColor("ambientColor");
		diffuseColor = ballDict.getColor("diffuseColor");
		// -1 marks an unset shininess; in the same way an unset sortOrder of -1 below is later
		// replaced by the list position in loadBowlingBalls.
		shininess = ballDict.getFloat("shininess", -1f);
		overrideVenueAmbientLuminosity = ballDict.getBoolean("overrideVenueAmbientLuminosity");
		
		sortOrder = ballDict.getInt("sortOrder", -1);

		// Resolves references first, so entries that fail to resolve are not counted when lengths
		// are compared below.
		List<?> bonusesList = replaceReferences(ballDict.getList("bonuses"), storeData, Dictionary.class);
		if (bonusesList == null) {
			deactivateBonuses(saveGame);
			bonuses = null;
		} else {
			if (bonuses != null) {
				// deactivateBonuses also nulls the array, so a length mismatch falls through to
				// the rebuild branch below.
				if (bonuses.length != bonusesList.size())
					deactivateBonuses(saveGame);
				else {
					for (int i = 0; i < bonuses.length; i++) {
						Dictionary bonusDict = PropertyListFetcher.convertToDictionary(bonusesList.get(i), null);
						if (bonusDict != null) {
							// A trigger returns false when it cannot take the new definition in
							// place, which forces a full rebuild.
							if (!bonuses[i].trigger.update(bonusDict.getDictionary("trigger"))) {
								deactivateBonuses(saveGame);
								break;
							} else {
								List<?> effectsList = bonusDict.getList("effects");
								// A different effect count cannot be reconciled in place, so it is
								// handled the same way as a trigger mismatch.
								if (effectsList.size() != bonuses[i].effects.length) {
									deactivateBonuses(saveGame);
									break;
								} else {
									boolean successful = true;
									for (int j = 0; j < bonuses[i].effects.length; j++) {
										if (!bonuses[i].effects[j].update(PropertyListFetcher.convertToDictionary(
												effectsList.get(j), null))) {
											successful = false;
											break;
										}
									}
									if (!successful) {
										deactivateBonuses(saveGame);
										bonuses = null;
										break;
									}
								}
							}
						} else {
							// A non-dictionary entry only asserts; the existing bonus at that
							// index is kept as it is.
							Asserts.CSAssert(false, "Illegal item in bonus list for ball %s: %s", identifier, bonusesList.get(i));
						}
					}
				}
			}

			// Reached on the first load and after any failed in-place update, since every failure
			// path leaves bonuses null.
			if (bonuses == null) {
				bonuses = new Bonus[bonusesList.size()];
				for (int i = 0; i < bonuses.length; i++) {
					Dictionary bonusDict = PropertyListFetcher.convertToDictionary(bonusesList.get(i), null);
					if (bonusDict != null) {
						bonuses[i] = new Bonus();
						bonuses[i].trigger = SpecialTrigger.createTrigger(bonusDict.getDictionary("trigger"));
						List<?> effectsList = bonusDict.getList("effects");
						bonuses[i].effects = new SpecialEffect[effectsList.size()];
						for (int j = 0; j < bonuses[i].effects.length; j++) {
							Dictionary effectDict = PropertyListFetcher.convertToDictionary(effectsList.get(j), null);
							// A non-dictionary effect entry asserts and leaves a null slot in the
							// effects array.
							if (effectDict != null)
								bonuses[i].effects[j] = SpecialEffect.createSpecialEffect(effectDict);
							else {
								Asserts.CSAssert(false, "Illegal item in effect list for ball %s: %s", identifier, effectsList.get(j));
							}
						}

					} else {
						Asserts.CSAssert(false, "Illegal item in bonus list for ball %s: %s", identifier, bonusesList.get(i));
					}
				}
			}
		}

		// Recomputes the allowed special types from whichever bonuses survived or were rebuilt.
		resetValidSpecialTypes();
	}

	/**
	 * Reads a resource name; a list of names resolves to its unique identifier.
	 * 
	 * @param ballDict
	 * @param key
	 * @return a String
	 */
	private String getResource(Dictionary ballDict, String key) {
		// Any non-String entries in the list are filtered out before the names are combined.
		return ballDict.get(key) instanceof List<?> ? StoreResources.getUniqueIdentifier(CollectionUtilities.objectsOfType(
				ballDict.getList(key), String.class)) : ballDict.getString(key);
	}

	/**
	 * Keeps the original order and returns null for a null input; entries that are not the
	 * requested type after resolution are dropped, so the result can be shorter. For example, a
	 * string that resolves to a Dictionary, the number 5, and an inline Dictionary give two
	 * entries.
	 */
	private <T> List<T> replaceReferences(List<Object> originalArray, Dictionary storeData, Class<T> type) {
		List<T> newArray;

		if (originalArray == null) {
			newArray = null;
		} else {
			newArray = new ArrayList<T>(originalArray.size());
			for (Object object : originalArray) {
				T result = replaceReference(object, storeData, type);
				if (result != null)
					newArray.add(result);
			}
		}

		return newArray;
	}

	/**
	 * Strings are always treated as references to look up in the store data and are warned about
	 * when unresolved; other values pass only if they are already of the requested type.
	 */
	private <T> T replaceReference(Object original, Dictionary storeData, Class<T> type) {
		if (original instanceof String) {
			Object resolved = StoreData.resolveReference((String) original, storeData);
			if (type.isInstance(resolved))
				return type.cast(resolved);
			else {
				Log.w("Couldn't resolve reference %s (in %s)", original, identifier);
			}
		} else {
			if (type.isInstance(original))
				return type.cast(original);
		}

		return null;
	}

	/**
	 * A bonus whose trigger is SpecialTrigger.Owned counts as always on, so its special types are
	 * added without NONE. For example, an Owned trigger with a LIGHTNING Specialifier gives
	 * {LIGHTNING}, so setSpecialType(NONE) is refused; with any other trigger the set is
	 * {LIGHTNING, NONE}.
	 */
	private void resetValidSpecialTypes() {
		validSpecialTypes = null;
		if (bonuses != null) {
			for (int i = 0; i < bonuses.length; i++) {
				boolean alwaysOn = bonuses[i].trigger instanceof SpecialTrigger.Owned;

				for (int j = 0; j < bonuses[i].effects.length; j++) {
					setValidTypesFromEffect(bonuses[i].effects[j], alwaysOn);
				}
			}
		}

	}

	/**
	 * A Mimic effect opens up every type, because the mimicked ball could grant any of them.
	 * Children of a RandomSpecial are walked with alwaysOn false, since the random pick may not
	 * land on them.
	 */
	private void setValidTypesFromEffect(SpecialEffect specialEffect, boolean alwaysOn) {
		if (specialEffect instanceof SpecialEffect.Specialifier) {
			SpecialType thisType = ((SpecialEffect.Specialifier) specialEffect).getSpecialType();

			if (validSpecialTypes == null)
				validSpecialTypes = EnumSet.of(thisType);
			else
				validSpecialTypes.add(thisType);
			if (!alwaysOn)
				validSpecialTypes.add(SpecialType.NONE);

		} else if (specialEffect instanceof SpecialEffect.Mimic) {
			validSpecialTypes = EnumSet.allOf(SpecialType.class);
		} else if (specialEffect instanceof SpecialEffect.RandomSpecial) {
			SpecialEffect[][] childBonuses = ((SpecialEffect.RandomSpecial) specialEffect).bonuses;
			for (int k = 0; k < childBonuses.length; k++) {
				for (int l = 0; l < childBonuses[k].length; l++) {
					setValidTypesFromEffect(childBonuses[k][l], false);
				}
			}
		}

	}

	/**
	 * Sends the event to this ball's own bonuses first, then replays the mimicked ball's bonuses
	 * with copy set. A THROW from a ball that is not mimicking records it as the last mimicable
	 * ball. The challenge flag is set only when the mimicked ball has bonuses and the player has
	 * no balls scored yet in the current game.
	 */
	public void sendBonusEvent(SpecialTrigger.Event event, SaveGame saveGame, GameContext context, Dictionary info) {
		Player player = (Player) info.get("player");
		doSendBonusEvent(bonuses, saveGame, context, event, info, false);
		if (mimickedBallID == null && event == SpecialTrigger.Event.THROW)
			lastMimicableBall = identifier;
		if (mimickedBallID != null) {
			BowlingBall otherBall = getBowlingBall(mimickedBallID);
			if (otherBall != null) {
				doSendBonusEvent(otherBall.bonuses, saveGame, context, event, info, true);
				GameContext gameContext = (GameContext) info.get("gameContext");
				
				if (otherBall.bonuses != null && otherBall.bonuses.length > 0 && player != null && context.game().getScoresForPlayer(player).getBalls() == 0) {
						gameContext.gameData().setChallengeInfo("mimickedOpponentBall", 1);
				}
			}
		}
	}

	/**
	 * Only a ball that is not itself mimicking another ball can become the mimic source.
	 */
	public void makeMimicable() {
		if (mimickedBallID == null && identifier != null)
			lastMimicableBall = identifier;
	}

	/**
	 * Shared by all balls; clearMimicableBall resets it to null.
	 */
	private static String lastMimicableBall;

	public static String getLastMimicableBall() {
		return lastMimicableBall;
	}

	/**
	 * Each bonus is evaluated separately, and a RuntimeException in one is logged without stopping
	 * the rest. This ball is passed as the owner even when the bonuses belong to a mimicked ball;
	 * copy tells the effects which case applies.
	 */
	private void doSendBonusEvent(Bonus[] toSend, SaveGame saveGame, GameContext context, SpecialTrigger.Event event, Dictionary info, boolean copy) {
		if (toSend != null) {
			for (Bonus bonus : toSend) {
				try {
					boolean active = bonus.trigger.evaluate(event, saveGame, context, info);
					for (SpecialEffect effect : bonus.effects) {
						effect.setActive(event, saveGame, context, this, active, copy);
					}
				} catch (RuntimeException e) {
					Log.tagE("BowlingBall", "Error sending bonus event", e, event);
				}
			}
		}
	}

	/**
	 * Without a save game the effects are not notified, but the array is still dropped.
	 */
	private void deactivateBonuses(SaveGame saveGame) {
		if (bonuses != null && saveGame != null) {
			for (Bonus bonus : bonuses) {
				for (SpecialEffect effect : bonus.effects) {
					effect.setActive(SpecialTrigger.Event.UPDATING, saveGame, null, this, false, false);
				}
			}
		}
		bonuses = null;
	}

	public String getIdentifier() {
		return identifier;
	}
	
	public String getAnalyticsPurchaseIdentifier() {
		return analyticsPurchaseIdentifier;
	}
	
	public int getNumericIdentifier() {
		return numericIdentifier;
	}

	public String getName() {
		return name;
	}

	public float getMass() {
		return mass;
	}

	public float getPower() {
		return power;
	}

	public float getHook() {
		return hook;
	}

	public float getControl() {
		return control;
	}
	
	public float getEffectivePower() {
		return overrideStats ? overridePower : power;
	}
			
	public float getEffectiveHook() {
		return overrideStats ? overrideHook : hook;
	}
	
	public float getEffectiveControl() {
		return overrideStats ? overrideControl : control;
	}
	
	/**
	 * Returns the first entry whose condition evaluates to exactly 1; entries without a condition
	 * are skipped. Conditions are parsed again on every call.
	 */
	private Dictionary evaluateConditionsForDictionary(SaveGame saveGame, List<Dictionary> conditionals, GameContext context) {
		if (conditionals != null) {
			REUSABLE_CONTEXT.context = context;
			REUSABLE_CONTEXT.saveGame = saveGame;
			
			for (Dictionary dictionary : conditionals) {
				Dictionary condition = dictionary.getDictionary("condition");
				if (condition != null) {
					ExpressionEvaluation.Expression exp = ExpressionEvaluation.parseExpression(condition);
					if (exp.evaluate(REUSABLE_CONTEXT) == 1)
						return dictionary;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * The expression context comes from the current game state and is null when no state is
	 * current. Each parameter expression is evaluated in order and passed to String.format, so the
	 * description's format specifiers must match the types of those values. With no matching
	 * condition, the plain bonus description is returned.
	 */
	public String getBonusDescription(SaveGame saveGame) {
		GameState state = saveGame.gameStates.getCurrentState(); 
		REUSABLE_CONTEXT.context = state == null ? null : state.getCurrentGameContext();
		REUSABLE_CONTEXT.saveGame = saveGame;
		Dictionary stringDict = evaluateConditionsForDictionary(saveGame, conditionalBonusDisplayStrings, REUSABLE_CONTEXT.context);
		
		String description;
		if (stringDict != null) {
			description = stringDict.getString("description");
			List<Dictionary> parameters = stringDict.getList("parameters", null);
			if (parameters != null) {
				Object[] args = new Object[parameters.size()];
				int i = 0;
				for (Dictionary expDict : parameters) {
					args[i] = ExpressionEvaluation.parseExpression(expDict).evaluate(REUSABLE_CONTEXT);
					i++;
				}
				description = String.format(description, args);
			}				
		} else
			description = bonusDisplayString;
		
		return description;
	}
	
	public String getStrikeText(GameContext context) {		
		// Returns null when no condition matched or the matched entry has no text.
		Dictionary stringDict = evaluateConditionsForDictionary(context.state().saveGame, conditionalStrikeTextStrings, context);
		return stringDict != null ? stringDict.getString("text", null) : null;
	}
	
	public String getSpareText(GameContext context) {
		Dictionary stringDict = evaluateConditionsForDictionary(context.state().saveGame, conditionalSpareTextStrings, context);
		return stringDict != null ? stringDict.getString("text", null) : null;
	}

	/**
	 * Unboxes the Integer price read from the store entry.
	 */
	public int getTicketPrice() {
		return ticketPrice;
	}

	public int getOldTicketPrice() {
		return oldTicketPrice;
	}
	
	public int getLevel() {
		return level;
	}

	public int getPinPrice() {
		return pinPrice;
	}

	public int getOldPinPrice() {
		return oldPinPrice;
	}

	public String getTextureName() {
		return texture;
	}

	public String getBumpMapName() {
		return bumpMap;
	}

	public float getBumpHeight() {
		return bumpHeight;
	}

	public String getSpecMapName() {
		return specMap;
	}
	
	public String getIconName() {
		return iconName;
	}

	public Set<String> getCategories() {
		return categories;
	}

	public SpecialType getSpecialType() {
		return specialType;
	}

	public String getBallModelClass() {
		return ballModelClass;
	}

	public List<Dictionary> getComponents() {
		return components;
	}

	public boolean unlockRequiredForPinPurchase() {
		return unlockRequiredForPinPurchase;
	}

	public boolean unlockAllowsTicketPurchase() {
		return unlockAllowsTicketPurchase;
	}

	public String giftExclusiveTask() {
		return giftExclusiveTask;
	}

	public String giftExclusiveDescription() {
		return giftExclusiveDescription;
	}

	public long saleEndTimestamp() {
		return saleEndTimestamp;
	}

	/**
	 * Split halves fall back to the main texture when no dedicated texture is given.
	 */
	public String getLeftSplitTextureName() {
		return leftSplitTexture == null ? getTextureName() : leftSplitTexture;
	}

	public String getRightSplitTextureName() {
		return rightSplitTexture == null ? getTextureName() : rightSplitTexture;
	}

	public String getCustomModel() {
		return customModelName;
	}
	
	public boolean getHasFuse() {
		return hasFuse;
	}
	
	public RGBAColor getSpecularColor() {
		return specularColor;
	}

	public RGBAColor getAmbientColor() {
		return ambientColor;
	}
	
	public RGBAColor getDiffuseColor() {
		return diffuseColor;
	}

	public boolean getOverrideVenueAmbientLuminosity() {
		return overrideVenueAmbientLuminosity;
	}

	public float getShininess() {
		return shininess;
	}

	/**
	 * Rebuilds the sound set with the same precedence as update, and then the LIGHTNING special
	 * type overrides everything. setSpecialType does not refresh sounds, so this is what makes a
	 * type change audible.
	 */
	public void updateSounds() {
		sounds = isGooseEgg ? BallSoundSet.GOOSE_EGG_SOUNDS : BallSoundSet.NORMAL_BALL_SOUNDS;
		if (hasFuse) {
			sounds = BallSoundSet.FUSED_BOMB_BALL_SOUNDS;
		}
		if (overrideSounds != null)
			sounds = overrideSounds;
		switch (specialType) {
		case LIGHTNING:
			sounds = BallSoundSet.LIGHTNING_BALL_SOUNDS;
			break;
		}

	}

	public BallSoundSet getSounds() {
		return sounds;
	}
		
	public void setMidasTouchProbability(float p) {
		midasTouchProbability = p;
	}

	public float getMidasTouchProbability() {
		return midasTouchProbability;
	}

	/**
	 * Ignores a type outside the valid set. For example, with valid {SPLIT, NONE}, a request for
	 * BOMB leaves the current type unchanged; with a null set only NONE is accepted.
	 */
	public void setSpecialType(SpecialType type) {
		if (specialType != type && ((validSpecialTypes != null && validSpecialTypes.contains(type)) || (validSpecialTypes == null && type == SpecialType.NONE)))
			specialType = type;
	}

	/**
	 * Widens the valid set first, so the following setSpecialType call always accepts the type.
	 */
	public void forceSpecialType(SpecialType type) {
		if (validSpecialTypes == null)
			validSpecialTypes = EnumSet.of(type);
		else
			validSpecialTypes.add(type);
		setSpecialType(type);
	}
	
	public boolean isGooseEgg() {
		return isGooseEgg;
	}

	/**
	 * Switches off any previously mimicked ball's effects, records the new source, and then sends
	 * that ball's bonuses an OWNED event with copy set and this ball under "ball".
	 */
	public void mimicLastSpecial(SaveGame saveGame) {
		if (lastMimicableBall != null && mimickedBallID != lastMimicableBall) {
			clearMimickedSpecial(saveGame);
			setMimickedBallID(saveGame, lastMimicableBall);
			BowlingBall otherBall = getBowlingBall(lastMimicableBall);
			doSendBonusEvent(otherBall.bonuses, saveGame, null, SpecialTrigger.Event.OWNED, Dictionary.wrap(Collections.singletonMap("ball", (Object) this)), true);
		}
	}

	private static final String MIMICABLE_BALL_CLEARED = "PBBowlingBallMimicableBallCleared";

	/**
	 * While mimicking, the ball observes the cleared notification, registered with the save game
	 * so the handler can deactivate the copied effects; clearing the id removes the observer.
	 */
	private void setMimickedBallID(SaveGame saveGame, String newID) {
		if (mimickedBallID != newID) {
			mimickedBallID = newID;

			if (newID != null)
				NotificationCenter.getDefaultCenter().addObserver(this, "noteMimicableBallCleared", MIMICABLE_BALL_CLEARED,
						Dictionary.dictionaryWithObjectsAndKeys(saveGame, "saveGame"));
			else
				NotificationCenter.getDefaultCenter().removeObserver(this, MIMICABLE_BALL_CLEARED, null);
		}
	}

	/**
	 * Turns off the mimicked ball's effects as copies owned by this ball before forgetting the id.
	 */
	public void clearMimickedSpecial(SaveGame saveGame) {
		if (mimickedBallID != null) {
			BowlingBall otherBall = getBowlingBall(mimickedBallID);
			if (otherBall != null) {
				Bonus[] toClear = otherBall.bonuses;
				if (toClear != null) {
					for (Bonus bonus : toClear) {
						for (SpecialEffect effect : bonus.effects) {
							effect.setActive(SpecialTrigger.Event.UPDATING, saveGame, null, this, false, true);
						}
					}
				}
			}
			setMimickedBallID(saveGame, null);
		}
	}

	/**
	 * Called by name through NotificationCenter when clearMimicableBall posts.
	 */
	private void noteMimicableBallCleared(Notification note) {
		clearMimickedSpecial((SaveGame) note.getUserInfo().get("saveGame"));
	}

	/**
	 * Every mimicking ball drops its copied bonuses first, and then the shared source id is
	 * forgotten.
	 */
	public static void clearMimicableBall() {
		NotificationCenter.getDefaultCenter().postNotification(MIMICABLE_BALL_CLEARED, null);
		lastMimicableBall = null;
	}

	public void setStatOverride(boolean newActive, float powerOverride, float hookOverride, float controlOverride) {
		if (newActive) {
			overridePower = powerOverride;
			overrideHook = hookOverride;
			overrideControl = controlOverride;

			overrideStats = true;
		}
	}

	public int getUseCount(SaveGame saveGame) {
		return saveGame.gameData.stats.getUseCountForBallID(numericIdentifier);
	}

	/**
	 * Each static catalogue getter triggers the first load if nothing is loaded yet.
	 */
	public static Map<String, BowlingBall> getBowlingBallMap() {
		ensureBowlingBallsLoaded();
		return _bowlingBallMap;
	}

	public static BowlingBall[] getRegularBalls() {
		ensureBowlingBallsLoaded();
		return bowlingBalls;
	}

	public static BowlingBall[] getBowlingBalls() {
		ensureBowlingBallsLoaded();
		return regularAndSpecialBowlingBalls;
	}

	public static SpecialBall[] getSpecialBalls() {
		ensureBowlingBallsLoaded();
		return specialBalls;
	}

	private static Object SetBowlingBallMapLock = new Object();
	/**
	 * Requires specialBalls to be set already, because they are appended to the combined array.
	 * The lists are built outside the lock, and the three fields are swapped together inside it.
	 */
	public static void setBowlingBallMap(Map<String, BowlingBall> map, List<BowlingBall> array) {
		List<BowlingBall> newRegularAndSpecialBowlingBalls = new ArrayList<BowlingBall>(array);
		newRegularAndSpecialBowlingBalls.addAll(Arrays.asList(specialBalls));
		synchronized (SetBowlingBallMapLock) {
			_bowlingBallMap = map;
			bowlingBalls = array.toArray(new BowlingBall[array.size()]);
			regularAndSpecialBowlingBalls = newRegularAndSpecialBowlingBalls.toArray(new BowlingBall[newRegularAndSpecialBowlingBalls.size()]);
		}
	}

	@Deprecated
	public boolean owned() {
		Asserts.CSAssert(bowlingBalls != null);
		return getUserData().owned();
	}
	
	/**
	 * Reads ownership from the save game; the deprecated owned() below reads user data by string
	 * id instead.
	 */
	public boolean owned(SaveGame saveGame) {
		return saveGame.bowlingBalls.isOwned(numericIdentifier);
	}

	/**
	 * Only adds a ball when none is held, and removes the whole count otherwise; for example,
	 * holding 3 with newOwned false spends all 3.
	 */
	public void setOwned(SaveGame saveGame, boolean newOwned) {
		int owned = saveGame.inventory.get(numericIdentifier);
		if (newOwned) {
			if (owned == 0)
				saveGame.inventory.awardInGame(numericIdentifier, 1);
		} else {
			if (owned > 0)
				saveGame.inventory.spend(numericIdentifier, owned);
		}
	}

	@Deprecated
	public BowlingBallUserData getUserData() {
		return BowlingBallUserData.userDataWithIdentifier(identifier);
	}

	public static BowlingBall getBowlingBall(String identifier) {
		return getBowlingBallMap().get(identifier);
	}
	
	/**
	 * Looks up the numeric index built by loadBowlingBalls, which omits id 0 and duplicate ids.
	 */
	public static BowlingBall getBowlingBall(int identifier) {
		ensureBowlingBallsLoaded();
		return ballsByNumericID.get(identifier);
	}

	public static SpecialBall getBombBall() {
		ensureBowlingBallsLoaded();
		return bombBall;
	}

	public static SpecialBall getSplitBall() {
		ensureBowlingBallsLoaded();
		return splitBall;
	}

	public static SpecialBall getLightningBall() {
		ensureBowlingBallsLoaded();
		return lightningBall;
	}

	private static SpecialBall bombBall, splitBall, lightningBall;

	/**
	 * Releasing the last token runs a pending reload while still holding the lock, and loading
	 * clears ballsNeedUpdate. The second check only sees the flag when other tokens remain, and
	 * then reloadBowlingBalls just sets the flag again. For example, with tokens
	 * {initialSaveReady, CloudSaveReadiness}, releasing one still defers the reload.
	 */
	public static void setUpdatesAllowed(boolean allow, Object context) {
		synchronized (updateLocks) {
			if (allow) {
				updateLocks.remove(context);
				if (ballsNeedUpdate && updateLocks.size() == 0)
					doReloadBowlingBalls();
			} else
				updateLocks.add(context);
		}
		
		if (ballsNeedUpdate && allow)
			reloadBowlingBalls();
	}

	/**
	 * Both cloud save handlers share one token, so repeated not-ready notices still need only one
	 * ready notice.
	 */
	private static void cloudSaveNotReady(Notification note) {
		setUpdatesAllowed(false, "CloudSaveReadiness");
	}

	private static void cloudSaveReady(Notification note) {
		setUpdatesAllowed(true, "CloudSaveReadiness");
	}

	/**
	 * The first load passes a null save game, so no bonuses are deactivated.
	 */
	private static synchronized void ensureBowlingBallsLoaded() {
		if (bowlingBalls == null) {
			loadBowlingBalls(null);
		}
	}
	
	private static void doReloadBowlingBalls() {
		loadBowlingBalls(SaveManager.getInstance().getCurrentSaveGame());
	}

	/**
	 * Deferred while any token is held; the last setUpdatesAllowed(true) then performs it.
	 */
	public static void reloadBowlingBalls() {
		synchronized (updateLocks) {
			if (updateLocks.size() == 0)
				doReloadBowlingBalls();
			else
				ballsNeedUpdate = true;
		}
	}
	
	/**
	 * Non-null once the observers are registered, which keeps the registration to the first load
	 * only.
	 */
	private static Object retainedStoreDataObserver;

	/**
	 * On the first call, registers the change and cloud save observers and holds an
	 * "initialSaveReady" token until SaveManager reports ready on the main thread; store changes
	 * before then only set the pending flag. Every call then rebuilds the lists, map, special
	 * balls and numeric index from the current store data.
	 */
	private static synchronized void loadBowlingBalls(SaveGame saveGame) {
		if (retainedStoreDataObserver == null) {
			// Reload on store data changes, follow cloud save readiness, and hold
			// updates back until the initial save is ready.
			retainedStoreDataObserver = NotificationCenter.getDefaultCenter()
					.addObserver("StoreDataChanged", null, new NotificationCenter.NotificationRunnable() {

						@Override
						public void run(Notification note) {
							BowlingBall.reloadBowlingBalls();
						}
					});
			NotificationCenter.getDefaultCenter().addObserver(BowlingBall.class, "cloudSaveNotReady",
					"SaveManagerCloudSaveNotReady", null);
			NotificationCenter.getDefaultCenter().addObserver(BowlingBall.class, "cloudSaveReady",
					"SaveManagerCloudSaveReady", null);

			setUpdatesAllowed(false, "initialSaveReady");
			Director.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					SaveManager.runWhenReady(new Runnable() {
						@Override
						public void run() {
							setUpdatesAllowed(true, "initialSaveReady");
						}
					});
				}
			});

		}
		
		// Cleared before loading, so a request that arrives during this load is recorded again.
		ballsNeedUpdate = false;
		
		Dictionary storeData = StoreData.getStoreData();
		List<Dictionary> ballsDictionary;
		// A list gives an implicit order from position; a dictionary gives none, so only explicit
		// sortOrder values apply.
		Object ballsDictionaryOrList = storeData.get("balls");
		
		boolean haveImplicitOrder;
		
		if (ballsDictionaryOrList instanceof List<?>) {
			ballsDictionary = (List<Dictionary>) ballsDictionaryOrList;
			haveImplicitOrder = true;
		}
		else {
			Collection<Dictionary> collectionOfDictionaries = (Collection<Dictionary>) (Collection) ((Dictionary) ballsDictionaryOrList).values();
			ballsDictionary = new ArrayList<Dictionary>(collectionOfDictionaries);
			haveImplicitOrder = false;
		}
		
		List<BowlingBall> newBallList = new ArrayList<BowlingBall>();
		List<BowlingBall> newSpecialUnlockList = new ArrayList<BowlingBall>();
		Map<String, BowlingBall> newBallMap = new HashMap<String, BowlingBall>();
		Map<String, BowlingBall> oldBallMap = _bowlingBallMap;

		if (ballsDictionary != null) {
			int sortOrder = 0;
			for (Dictionary iterBallDict : ballsDictionary) {
				// Overrides are applied before the compatibility check, so an override can change
				// whether a ball loads.
				Dictionary ballDict = StoreData.getDictionaryWithOverrides(iterBallDict);
				if (canLoadBallDictionary(ballDict)) {
					String id = ballDict.getString("id");
					// Reusing the old object by id keeps references held elsewhere and the bonus
					// state that update preserves.
					BowlingBall ball = oldBallMap == null ? null : oldBallMap.get(id);
					if (ball != null) {
						ball.update(saveGame, ballDict, storeData);
					} else
						ball = new BowlingBall(ballDict, storeData);
					
					// The position counts only loaded balls, because sortOrder increases inside
					// the compatibility check. For example, if the third entry is incompatible,
					// the fourth entry gets sortOrder 2.
					if (haveImplicitOrder && ball.sortOrder == -1) {
						ball.sortOrder = sortOrder;
					}

					newBallList.add(ball);
					if (ball.getSpecialUnlockConditionDescription() != null)
						newSpecialUnlockList.add(ball);
					newBallMap.put(id, ball);
					
					sortOrder += 1;
				}
			}
			
			// Sorts by sortOrder and then numeric id; in dictionary form, unset balls keep -1 and
			// so come before explicitly ordered ones.
			Collections.sort(newBallList, new Comparator<BowlingBall>() {

				@Override
				public int compare(BowlingBall lhs, BowlingBall rhs) {
					if (lhs.sortOrder < rhs.sortOrder)
						return -1;
					else if (lhs.sortOrder > rhs.sortOrder)
						return 1;
					else if (lhs.numericIdentifier < rhs.numericIdentifier)
						return -1;
					else if (lhs.numericIdentifier > rhs.numericIdentifier)
						return 1;
					else
						return 0;
				}});
		}

		// The three special balls are built on the first load and updated in place afterwards, so
		// the specialBalls array stays valid.
		Dictionary specialBallsDict = storeData.getDictionary("specialBalls");

		if (bombBall == null) {
			bombBall = new SpecialBall(StoreData.getDictionaryWithOverrides(specialBallsDict.getDictionary("bomb")), storeData);
			splitBall = new SpecialBall(StoreData.getDictionaryWithOverrides(specialBallsDict.getDictionary("split")), storeData);
			lightningBall = new SpecialBall(StoreData.getDictionaryWithOverrides(specialBallsDict.getDictionary("lightning")), storeData);
		} else {
			bombBall.update(saveGame, StoreData.getDictionaryWithOverrides(specialBallsDict.getDictionary("bomb")), storeData);
			splitBall.update(saveGame, StoreData.getDictionaryWithOverrides(specialBallsDict.getDictionary("split")), storeData);
			lightningBall.update(saveGame, StoreData.getDictionaryWithOverrides(specialBallsDict.getDictionary("lightning")), storeData);
		}
		newBallMap.put(bombBall.getIdentifier(), bombBall);
		newBallMap.put(splitBall.getIdentifier(), splitBall);
		newBallMap.put(lightningBall.getIdentifier(), lightningBall);

		// Only a reload that replaces a previous catalogue counts as a change worth announcing.
		boolean changed = bowlingBalls != null;

		specialUnlockBalls = newSpecialUnlockList.toArray(new BowlingBall[newSpecialUnlockList.size()]);
		
		// Fixed order matching the *_BALL_INDEX constants.
		if (specialBalls == null)
			specialBalls = new SpecialBall[] { lightningBall, splitBall, bombBall };

		setBowlingBallMap(newBallMap, newBallList);
		if (changed)
			NotificationCenter.getDefaultCenter().postNotification(BALLS_CHANGED_NOTIFICATION, null);
		
		SpecialBall.setCanPlayChargedSound(true);
		
		// Id 0 is logged and hidden. For a shared id, the first ball stays in the index and both
		// are hidden; for example, if two balls both use 4000, getBowlingBall(4000) still returns
		// the first, but hidden() is true for both.
		ballsByNumericID = new SparseArray<BowlingBall>();
		for (BowlingBall ball : regularAndSpecialBowlingBalls) {
			if (ball.numericIdentifier == 0) {
				ball.hiddenBecauseOfInvalidID = true;
				Log.w("Bowling Ball \"%s\" has invalid ID 0", ball.getIdentifier());
			} else {
				BowlingBall otherBall = ballsByNumericID.get(ball.numericIdentifier);
				if (otherBall == null) {
					ballsByNumericID.put(ball.numericIdentifier, ball);
				} else {
					otherBall.hiddenBecauseOfInvalidID = true;
					ball.hiddenBecauseOfInvalidID = true;
					Log.w("Bowling Balls \"%s\" and \"%s\" share ID %d; this won't work; hiding both.",
							ball.getIdentifier(), otherBall.getIdentifier(), ball.getNumericIdentifier());
				}
			}
		}
	}

	/**
	 * An entry without a compatibility expression always loads; one whose expression evaluates to
	 * 0 is skipped.
	 */
	private static boolean canLoadBallDictionary(Dictionary ballDictionary) {
		boolean loadable = true;
		Dictionary expressionDict = ballDictionary.getDictionary("compatibility", false);
		if (expressionDict != null) {
			ExpressionEvaluation.Expression expression = ExpressionEvaluation.parseExpression(expressionDict);
			if (ExpressionEvaluation.evaluate(expression) == 0) {
				loadable = false;
			}
		}
		return loadable;
	}

	/**
	 * Only goose eggs get innate spin, a random value drawn with bounds -2 and 2; every other ball
	 * returns 0.
	 */
	public float getInnateSpin() {
		return isGooseEgg ? Random.sharedRandom.nextFloat(-2.0f, 2.0f) : 0;
	}

	/**
	 * Trigger data is tagged with the bonus index "b" only, and effect data also carries the
	 * effect index "e"; loadGameData uses the missing "e" to tell them apart. Returns null when
	 * there is nothing to store.
	 */
	public Dictionary getSaveGameData() {
		List<Dictionary> specialData = null;
		if (bonuses != null) {
			int i = 0;
			for (Bonus bonus : bonuses) {
				int j = 0;
				Dictionary saveData = bonus.trigger.getSaveData();
				if (saveData != null) {
					if (specialData == null)
						specialData = new ArrayList<Dictionary>();
					specialData.add(Dictionary.dictionaryWithObjectsAndKeys(saveData, "data", i, "b"));
				}

				for (SpecialEffect effect : bonus.effects) {
					saveData = effect.getSaveData();
					if (saveData != null) {
						if (specialData == null)
							specialData = new ArrayList<Dictionary>();
						specialData.add(Dictionary.dictionaryWithObjectsAndKeys(saveData, "data", i, "b", j, "e"));
					}

					j++;
				}

				i++;
			}
		}

		Dictionary result = new Dictionary();
		if (specialData != null)
			result.put("specialData", specialData);
		// Overrides are stored only when they differ from the base stats, and they are truncated
		// to int; for example, an override power of 7.6 is saved as 7.
		if (overrideStats && (overrideHook != hook || overridePower != power || overrideControl != control)) {
			result.putBoolean("overrideStats", true);
			result.putInt("overridePower", (int) overridePower);
			result.putInt("overrideHook", (int) overrideHook);
			result.putInt("overrideControl", (int) overrideControl);
		}
		if (midasTouchProbability > 0)
			result.putFloat("midasTouchProbability", midasTouchProbability);
		if (mimickedBallID != null)
			result.put("mimickedBallID", mimickedBallID);
		// Stored as the enum ordinal, so reordering SpecialType would change the meaning of saved
		// data.
		if (specialType != null && specialType != SpecialType.NONE)
			result.put("specialType", specialType.ordinal());

		if (result.size() <= 0)
			result = null;
		return result;
	}

	/**
	 * Entries whose bonus or effect index falls outside the current bonuses are skipped, so data
	 * saved before the store definition changed does not index out of range.
	 */
	public void loadGameData(SaveGame saveGame, Dictionary data) {
		if (data != null) {
			List<Dictionary> list = CollectionUtilities.objectsOfType(data.getList("specialData"), Dictionary.class);
			if (list != null) {
				for (Dictionary dict : list) {
					int bonusIndex = dict.getInt("b");
					if (bonuses == null || bonusIndex < 0 || bonusIndex >= bonuses.length || bonuses[bonusIndex] == null)
						continue;
					if (dict.get("e") != null) {
						// The indices come from the save file, so entries outside the current
						// bonuses are skipped.
						int effectIndex = dict.getInt("e");
						if (effectIndex >= 0 && effectIndex < bonuses[bonusIndex].effects.length
								&& bonuses[bonusIndex].effects[effectIndex] != null)
							bonuses[bonusIndex].effects[effectIndex].loadSaveData(saveGame, dict.getDictionary("data"));
					} else {
						bonuses[bonusIndex].trigger.loadSaveData(dict.getDictionary("data"));
					}
				}
			}
			// Override values are read as ints, matching the truncation in getSaveGameData.
			overrideStats = data.getBoolean("overrideStats");
			overridePower = data.getInt("overridePower");
			overrideHook = data.getInt("overrideHook");
			overrideControl = data.getInt("overrideControl");
			midasTouchProbability = data.getFloat("midasTouchProbability");
			mimickedBallID = data.getString("mimickedBallID");
			int specialTypeIndex = data.getInt("specialType");
			SpecialType[] specialTypes = SpecialType.values();
			// An out-of-range ordinal leaves the current special type unchanged; unlike
			// setSpecialType, this path does not check validSpecialTypes.
			if (specialTypeIndex >= 0 && specialTypeIndex < specialTypes.length) {
				specialType = specialTypes[specialTypeIndex];
			}
		}
	}

	public List<Dictionary> getParticles() {
		return this.particleList;
	}

	/**
	 * Precedence: an invalid id always hides the ball, then the show-all cheat reveals it, then
	 * the static hidden flag, and finally a hide condition that evaluates to anything other than
	 * 0.
	 */
	public boolean hidden() {
		boolean isHidden;
		
		// Balls with invalid IDs are always hidden.
		if (hiddenBecauseOfInvalidID)
			isHidden = true;
		else if (CheatCodes.showAllBalls)
			isHidden = false;
		else if (hidden)
			isHidden  = true;
		else if (hideCondition != null)
		{
			if (ExpressionEvaluation.evaluate(hideCondition) != 0)
			{
				isHidden = true;
			}
			else
			{
				isHidden = false;
			}
		}
		else
			isHidden = false;
		
		return isHidden;
	}
	
	public boolean hasInvalidIdentifier() {
		return hiddenBecauseOfInvalidID;
	}
	
	public boolean getLimitedTime() {
		return limitedTime;
	}

	public long getExpirationTimestamp() {
		return expirationTimestamp;
	}

	public String getSpecialUnlockConditionDescription() {
		return unlockConditionDescription;
	}

	public boolean getSpecialUnlockConditionSatisfied(SaveGame saveGame) {
		return saveGame.gameData.bowlingBalls.getBowlingBallData(numericIdentifier).specialUnlockConditionSatisfied;
	}

	/**
	 * Once the condition holds it is marked satisfied even for an owned ball, so it is not
	 * evaluated again. True is returned, and the notification posted, only when the ball is not
	 * owned.
	 */
	public boolean checkSpecialUnlockCondition(ExpressionEvaluation.Context context) {
		boolean unlocked = false;
		if (!getSpecialUnlockConditionSatisfied(context.saveGame) && unlockCondition != null && unlockCondition.evaluate(context) != 0) {
			setSpecialUnlockConditionSatisfied(context.saveGame, true);
			if (!owned(context.saveGame)) {
				NotificationCenter.getDefaultCenter().postNotification(SPECIAL_UNLOCK_CONDITION_SATISFIED_NOTIFICATION, this);
				unlocked = true;
			}
		}
		return unlocked;
	}

	public void setSpecialUnlockConditionSatisfied(SaveGame saveGame, boolean newUnlocked) {
		saveGame.gameData.bowlingBalls.getBowlingBallData(numericIdentifier).specialUnlockConditionSatisfied = newUnlocked;
	}

	/**
	 * Expects a completed load, since specialUnlockBalls is read without ensureBowlingBallsLoaded.
	 * Returns null rather than an empty list when nothing new unlocked.
	 */
	public static List<BowlingBall> checkSpecialUnlockConditions(GameContext context) {
		REUSABLE_CONTEXT.context = context;
		REUSABLE_CONTEXT.saveGame = context.state().saveGame;

		List<BowlingBall> newlyUnlocked = null;
		
		int count = specialUnlockBalls.length;
		for (int i = 0; i < count; i++) {
			BowlingBall bowlingBall = specialUnlockBalls[i];
			if (bowlingBall.checkSpecialUnlockCondition(REUSABLE_CONTEXT)) {
				if (newlyUnlocked == null)
					newlyUnlocked = new ArrayList<BowlingBall>();
				newlyUnlocked.add(bowlingBall);
			}
		}

		return newlyUnlocked;
	}

	/**
	 * The player level gates ticket purchase only for balls without an unlock condition; balls
	 * with a condition depend on it having been satisfied.
	 */
	public boolean purchasableWithTickets(SaveGame saveGame) {
		boolean purchasable = false;
		if (unlockAllowsTicketPurchase) {
			if (unlockCondition == null) {
				if (saveGame.experienceManager.getLevel() >= getLevel())
					purchasable = true;
			} else
				purchasable = getSpecialUnlockConditionSatisfied(saveGame);
		}
		return purchasable;
	}

	/**
	 * False only when pin purchase requires the unlock, a condition exists, and the ticket check
	 * fails. For example, with unlockAllowsTicketPurchase false, the result stays false even after
	 * the condition is satisfied.
	 */
	public boolean purchasableWithPins(SaveGame saveGame) {
		return purchasableWithTickets(saveGame) || !unlockRequiredForPinPurchase || unlockCondition == null;
	}

	/**
	 * The write order must match loadRemoteBonusInfo exactly: midas probability, pins to gild,
	 * override flag, then control, hook and power when the flag is set, then the special type
	 * byte, the mimic flag and the mimic id. Floats are sent as raw bits so they arrive unchanged.
	 */
	public void sendBonusesForMultiplayer(OrderedStateSaver saver, Ball physicsBall) {
		saver.write(Float.floatToRawIntBits(midasTouchProbability));
		saver.write(physicsBall.getPinsToGild());
		saver.write(overrideStats);
		if (overrideStats) {
			saver.write(Float.floatToRawIntBits(overrideControl));
			saver.write(Float.floatToRawIntBits(overrideHook));
			saver.write(Float.floatToRawIntBits(overridePower));
		}
		saver.writeByte(specialType.ordinal());
		boolean hasMimic = mimickedBallID != null;
		saver.write(hasMimic);
		if (hasMimic)
			saver.write(mimickedBallID);
	}

	/**
	 * An out-of-range type byte becomes NONE, and setSpecialType still ignores types outside the
	 * local valid set. When no mimic is sent, clearMimicableBall clears mimicking on every ball. A
	 * read error partway through keeps the fields already read.
	 */
	public void loadRemoteBonusInfo(SaveGame saveGame, OrderedStateLoader loader, Ball physicsBall) {
		if (loader != null) {
			try {
				midasTouchProbability = Float.intBitsToFloat(loader.readInt());
				int toGild = loader.readInt();
				if (physicsBall != null)
					physicsBall.setPinsToGild(toGild);
				overrideStats = loader.readBoolean();
				if (overrideStats) {
					overrideControl = Float.intBitsToFloat(loader.readInt());
					overrideHook = Float.intBitsToFloat(loader.readInt());
					overridePower = Float.intBitsToFloat(loader.readInt());
				}
				int proposedSpecialType = loader.readByte();
				if (proposedSpecialType < 0 || proposedSpecialType >= SpecialType.values().length)
					proposedSpecialType = 0;
				setSpecialType(SpecialType.values()[proposedSpecialType]);
				if (loader.readBoolean())
					setMimickedBallID(saveGame, loader.readString());
				else
					clearMimicableBall();
			} catch (StateSaverException e) {
				Log.e("Error loading remote bonus info", e);
			}
		}
	}

	public void setSoundOverride(BallSoundSet soundSet) {
		overrideSounds = soundSet;
	}

	/**
	 * Holds a token so that a reload requested while effects react waits until every ball, special
	 * balls included, has received OWNED.
	 */
	public static void refreshOwned(SaveGame saveGame) {
		setUpdatesAllowed(false, "refreshOwnedBalls");
		for (BowlingBall ball : getBowlingBallMap().values()) {
			ball.doSendBonusEvent(ball.bonuses, saveGame, null, SpecialTrigger.Event.OWNED, Dictionary.wrap(Collections.singletonMap("ball", (Object) ball)), false);
		}
		setUpdatesAllowed(true, "refreshOwnedBalls");
	}
	
	/**
	 * The item is keyed as "ball:" plus the string id, priced in tickets or pins.
	 */
	public PurchasableItem getPurchasableItem(SaveGame saveGame, boolean usingTickets) {
		return new PurchasableItem(saveGame, "ball:" + identifier, 1, usingTickets ? CurrencyType.TICKETS : CurrencyType.PINS, usingTickets ? ticketPrice : pinPrice, null);
	}
	
	/**
	 * Both speed bounds grow linearly with power, and the input blends between them without
	 * clamping. For example, power 5 and input 0.5 give min 4 and max 10, so (10 - 4) * 0.5 + 4 =
	 * 7; power 10 and input 1 give 14.
	 */
	public static float getSpeedFromUser(float userInputFrom0To1, float ballPowerFrom0To10) {
		final int MIN_SPEED_P0 = 3;
		final int MIN_SPEED_P10 = 5;
		final int MAX_SPEED_P0 = 6;
		final int MAX_SPEED_P10 = 14;
		
		float ballPower = ballPowerFrom0To10 * 0.1f;
		float minSpeed = MIN_SPEED_P0 + ballPower * (MIN_SPEED_P10 - MIN_SPEED_P0);
		float maxSpeed = MAX_SPEED_P0 + ballPower * (MAX_SPEED_P10 - MAX_SPEED_P0);
		
		return (maxSpeed - minSpeed) * userInputFrom0To1 + minSpeed;
	}

	/**
	 * One store bonus entry: a trigger whose result switches all of its effects together.
	 */
	private static class Bonus {
		public SpecialTrigger trigger;
		public SpecialEffect[] effects;
	}
}
