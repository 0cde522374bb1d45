/*
 * Applies remote award and adjustment payloads to a save game. receiveAward takes a JSON payload
 * from a push bundle, waits until SaveManager is ready and passes the payload to
 * parseAndAwardString with the current save. That method checks the payload's device target and
 * turns the "awd" field into an array of change objects. It applies each change by its "typ" code
 * to currencies, experience, balls, energy, stats, daily-spin state or tournament places, and
 * hands charges and tournament ranges to private helpers. Each change is applied on its own, so
 * one failing change does not stop the rest.
 */
package com.welronix.pbachallenge.util;

import android.os.Bundle;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.SpecialBall;
import com.welronix.pbachallenge.game.data.Circuit;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.crashreport.Asserts;
import com.welronix.ui.Director;
import com.welronix.util.Log;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ParseManager {

    private static final String TAG = "ParseManager";

    /**
     * Must run on the main thread. The callback gets false at once when there is no bundle or
     * payload; otherwise it gets, later, whether any change was applied.
     */
    public static void receiveAward(Bundle aBundle, final RunnableWith1Parameter<Boolean> callback) {
        Asserts.CSAssert(Director.isMainThread(), "receiveAward must be called on main thread");

        if (aBundle == null) {
            callback.run(false);
        } else {
            final String json = aBundle.getString("com.tapjoy.PUSH_PAYLOAD");
            if (json == null) {
                callback.run(false);
            } else {
                // Deferred until SaveManager reports ready, so getCurrentSaveGame is read only
                // after that point.
                SaveManager.getInstance().runWhenReady(new Runnable() {

                    public void run() {

                        callback.run(parseAndAwardString(SaveManager.getInstance().getCurrentSaveGame(), json, true));
                    }
                });
            }
        }
    }

    /**
     * Returns true only if at least one change of a recognised type was applied. Malformed JSON, a
     * root that is not an object, a missing "awd" key, a device mismatch, or an "awd" value that
     * is neither object nor array all yield false. fromSupport adds one analytics event per
     * applied change and is passed inverted to awardExperience.
     */
    public static boolean parseAndAwardString(SaveGame saveGame, String json, boolean fromSupport) {
        try {
            Object jsonObject = new JSONTokener(json).nextValue();
            if (jsonObject instanceof JSONObject) {
                JSONObject root = (JSONObject) jsonObject;
                if (root.has("awd")) {
                    // A missing "id" yields the empty string, which becomes "androidID:" (10
                    // characters) and so fails the length check below unless the award is global.
                    String contextID = root.optString("id");
                    // Bare IDs are treated as persistent IDs; IDs that already carry an android
                    // prefix keep it.
                    if (!contextID.startsWith("android")) {
                        contextID = "androidID:" + contextID;
                    }

                    boolean globalAward = root.optBoolean("glb");

                    // A targeted award needs at least 8 characters after its prefix: 18 in all for
                    // the 10-character "androidID:", 20 for the 12-character "androidAdID:". The
                    // device's persistent ID or advertising UID must begin with the whole
                    // contextID, prefix included, and any other prefix is rejected.
                    if (!globalAward) {
                        if (contextID.startsWith("androidID:")) {
                            if (contextID.length() >= 18 && ConcreteApplication.getConcreteApplication().getPersistentID().startsWith(contextID)) {
                                // It's good
                            } else {
                                return false;
                            }
                        } else if (contextID.startsWith("androidAdID:")) {
                            if (contextID.length() >= 20 && ConcreteApplication.getConcreteApplication().getDeviceUID().deviceUID.startsWith(contextID)) {
                                // It's good
                            } else {
                                return false;
                            }
                        } else {
                            return false;
                        }
                    }

                    Object awardsObj = root.get("awd");

                    JSONArray changes;
                    // A single change object is wrapped so that both forms share the loop below.
                    if (awardsObj instanceof JSONArray) {
                        changes = (JSONArray) awardsObj;
                    } else if (awardsObj instanceof JSONObject) {
                        changes = new JSONArray(Collections.singleton(awardsObj));
                    } else {
                        return false;
                    }

                    boolean changesMade = false;
                    int len = changes.length();
                    for (int i = 0; i < len; i++) {
                        // An exception inside one change is logged and only that change is
                        // skipped; later changes still run.
                        try {
                            JSONObject change = changes.getJSONObject(i);
                            String type = change.optString("typ");

                            // "=" sets, "+" adds and "-" subtracts. If several of these keys
                            // appear, set wins over add and add wins over subtract, and negative
                            // inputs are clamped to 0.
                            boolean setValue = change.has("=");
                            boolean incrementValue = change.has("+");
                            boolean decrementValue = change.has("-");
                            // "adj" defaults to true and is passed only to the multiplayer won,
                            // lost and tied setters.
                            boolean updateHistory = change.optBoolean("adj", true);
                            long value;
                            if (setValue) {
                                value = Math.max(0, change.optLong("=", 0));
                                incrementValue = decrementValue = false;
                            } else if (incrementValue) {
                                value = Math.max(0, change.optLong("+", 0));
                                decrementValue = false;
                            } else if (decrementValue) {
                                value = Math.max(0, change.optLong("-", 0));
                            } else {
                                value = 0;
                            }
                            int amount = (int) value;
                            // A zero amount counts as no value, so most types skip it; "chg",
                            // "rug", "bal" and "tpl" do not need one.
                            boolean hasValue = amount > 0 && (decrementValue || incrementValue || setValue);
                            // true when the change is relative to the current value rather than a set
                            boolean offsetValue = incrementValue || decrementValue;

                            // Decrements become negative so the branches below can treat amount as
                            // a signed offset.
                            if (hasValue && decrementValue) {
                                amount = -amount;
                            }
                            if ("pin".equals(type) && hasValue) {
                                // A set works as an offset from the balance. With "=":50 and 80
                                // pins held, amount becomes -30, so the else branch spends min(30,
                                // 80) = 30. A decrement larger than the balance spends only the
                                // balance.
                                if (setValue) {
                                    amount -= saveGame.currency.premium.getBalance();
                                }
                                if (amount > 0) {
                                    saveGame.currency.premium.awardInGame(amount);
                                } else {
                                    amount = Math.min(-amount, saveGame.currency.premium.getBalance());
                                    saveGame.currency.premium.spend(amount, null, null, null);
                                }
                            } else if ("tkt".equals(type) && hasValue) {
                                if (setValue) {
                                    amount -= saveGame.currency.basic.getBalance();
                                }
                                if (amount > 0) {
                                    saveGame.currency.basic.awardInGame(amount);
                                } else {
                                    amount = Math.min(-amount, saveGame.currency.basic.getBalance());
                                    saveGame.currency.basic.spend(amount, null, null, null);
                                }
                            } else if ("exp".equals(type) && hasValue) {
                                // Experience uses the long value, and only a positive gain is
                                // awarded, so decrements, and sets below the current total, leave
                                // experience unchanged.
                                if (setValue) {
                                    value -= saveGame.experienceManager.getExperience();
                                }
                                if (value > 0 && !decrementValue) {
                                    saveGame.experienceManager.awardExperience(value, !fromSupport);
                                }
                            } else if ("bal".equals(type) && offsetValue) {
                                String arrayName = incrementValue ? "+" : "-";
                                JSONArray balls = change.optJSONArray(arrayName);
                                if (balls == null) {
                                    String ballID = change.optString(arrayName);
                                    if (ballID != null) {
                                        balls = new JSONArray(Collections.singleton(ballID));
                                    } else {
                                        continue;
                                    }
                                }
                                int ballLen = balls.length();
                                for (int j = 0; j < ballLen; j++) {
                                    String ballID = balls.getString(j);
                                    BowlingBall ball = BowlingBall.getBowlingBall(ballID);
                                    if (ball != null) {
                                        ball.setOwned(saveGame, incrementValue);
                                    }
                                }
                            } else if ("nrg".equals(type) && hasValue) {
                                // Energy capacity only grows; a set below the current maximum, or
                                // any decrement, does nothing.
                                if (setValue) {
                                    amount -= saveGame.energy.getMaximumEnergy();
                                }
                                if (amount > 0) {
                                    saveGame.energy.increaseMaxEnergy(amount);
                                }
                            } else if ("chg".equals(type)) {
                                // An unknown charge target counts as unrecognised, so the change
                                // is neither logged nor counted in changesMade.
                                if (!chargeItem(saveGame, change, amount, hasValue)) {
                                    continue;
                                }
                            } else if ("300".equals(type) && hasValue) {
                                // Offsets add the signed amount to the current count; for example,
                                // "-":2 with 7 stored games sets 5.
                                if (offsetValue) {
                                    amount += saveGame.gameData.stats.getPBA300Games();
                                }
                                saveGame.gameData.stats.setPBA300Games(amount);
                            } else if ("mpl".equals(type) && hasValue) {
                                if (offsetValue) {
                                    amount += saveGame.gameData.stats.getMultiplayerGamesExplicitlyLost();
                                }
                                saveGame.gameData.stats.setMultiplayerGamesExplicitlyLost(Math.max(0, amount), updateHistory);
                            } else if ("mpf".equals(type) && hasValue) {
                                if (offsetValue) {
                                    amount += saveGame.gameData.stats.getMultiplayerGamesForfeit();
                                }
                                saveGame.gameData.stats.setMultiplayerGamesForfeit(Math.max(0, amount));
                            } else if ("mpw".equals(type) && hasValue) {
                                if (offsetValue) {
                                    amount += saveGame.gameData.stats.getMultiplayerGamesExplicitlyWon();
                                }
                                saveGame.gameData.stats.setMultiplayerGamesExplicitlyWon(Math.max(0, amount), updateHistory);
                            } else if ("mpt".equals(type) && hasValue) {
                                if (offsetValue) {
                                    amount += saveGame.gameData.stats.getMultiplayerGamesTied();
                                }
                                saveGame.gameData.stats.setMultiplayerGamesTied(Math.max(0, amount), updateHistory);
                            } else if ("lbs".equals(type) && hasValue && !offsetValue) {
                                saveGame.gameData.stats.overrideMultiplayerLeaderboardScore(amount);
                            } else if ("fbn".equals(type) && hasValue) {
                                if (offsetValue) {
                                    amount += saveGame.mergeableData.firstBuildNumber;
                                }
                                // The result is clamped to the range 0 to the current build
                                // number, so "=":999999 on build 120 stores 120.
                                saveGame.mergeableData.firstBuildNumber = Math.max(0, Math.min(ConcreteApplication.getConcreteApplication().getBuildNumberInt(), amount));
                            } else if ("tpl".equals(type) && change.has("trn")) {
                                if (!setPlaceForTournaments(saveGame, change)) {
                                    continue;
                                }
                            } else if ("cds".equals(type) && hasValue) {
                                if (offsetValue) {
                                    amount += saveGame.gameData.dailySpin.consecutiveSpunDays.get();
                                }
                                // Sets the streak directly, clears the spin count and sets
                                // lastSpunDay to the beginning of the day one day before the
                                // current date.
                                saveGame.gameData.dailySpin.consecutiveSpunDays.set(amount);
                                saveGame.gameData.dailySpin.spinCount.set(0);
                                saveGame.gameData.dailySpin.lastSpunDay = TimeUtils.beginningOfDayForDaysAfterDate(TimeUtils.currentDate(), -1);
                            } else if ("rug".equals(type)) {
                                // Queued rather than run inline, yet it counts as an applied
                                // change at once.
                                SaveManager.getInstance().runWhenReady(new Runnable() {

                                    public void run() {
                                        SaveManager.getInstance().forceDataUpgrade();
                                    }
                                });
                            } else {
                                // Unknown types, and known types whose conditions failed, are
                                // neither logged nor counted.
                                continue;
                            }
                            if (fromSupport) {
                                Analytics.logEvent("Support Change Received", change.toString(), "json");
                            }
                            changesMade = true;
                        } catch (Exception e) {
                            Log.tagE(TAG, "Error applying changes", e);
                        }
                    }

                    return changesMade;
                }
            }
        } catch (JSONException e) {
            Log.tagE(TAG, "Error parsing changes", e);
        }

        return false;
    }

    /**
     * "chg" names the target and defaults to energy. Energy is raised by the given positive amount
     * or, without one, by the gap to the maximum, which refills it. The bomb, split and lightning
     * balls are charged by the amount or by their default charge. Returns false only for an
     * unrecognised target.
     */
    private static boolean chargeItem(SaveGame saveGame, JSONObject change, int value, boolean hasValue) {
        boolean success;
        String which = change.optString("chg", "nrg");
        if ("nrg".equals(which)) {
            success = true;
            saveGame.energy.awardEnergy(hasValue && value > 0 ? value : (saveGame.energy.getMaximumEnergy() - saveGame.energy.getEnergy()));
        } else {
            SpecialBall ball;
            if ("bmb".equals(which)) {
                success = true;
                ball = BowlingBall.getBombBall();
            } else if ("spl".equals(which)) {
                success = true;
                ball = BowlingBall.getSplitBall();
            } else if ("lit".equals(which)) {
                success = true;
                ball = BowlingBall.getLightningBall();
            } else {
                success = false;
                ball = null;
            }
            if (success) {
                if (hasValue && value > 0) {
                    ball.charge(saveGame, value);
                } else {
                    ball.charge(saveGame);
                }
            }
        }
        return success;
    }

    /**
     * "pl" must be positive. "trn" may be a range object, an array, or a single index or ID, which
     * is wrapped into a one-element array.
     */
    private static boolean setPlaceForTournaments(SaveGame saveGame, JSONObject change) throws JSONException {
        int place = change.optInt("pl");
        if (place <= 0) {
            return false;
        } else {
            JSONArray trnArr = change.optJSONArray("trn");
            JSONObject rangeObject = change.optJSONObject("trn");
            if (rangeObject != null) {
                return setPlaceForTournamentsInRange(saveGame, rangeObject, place);
            } else {
                if (trnArr == null) {
                    trnArr = new JSONArray(Collections.singleton(change.get("trn")));
                }
                return setPlaceForTournamentsInArray(saveGame, trnArr, place);
            }
        }
    }

    /**
     * Range ends are first read as flat indices, with max capped at the tournament count. If min
     * is missing, negative or above max, both ends are read again as tournament IDs.
     */
    private static boolean setPlaceForTournamentsInRange(SaveGame saveGame, JSONObject rangeObject, int place) {
        int flatIndexMin = rangeObject.optInt("min", -1);
        int flatIndexMax = Math.min(rangeObject.optInt("max", -1), Tournament.getTournamentCount());
        Tournament min, max;
        if (flatIndexMin > flatIndexMax || flatIndexMin < 0) {
            String minID = rangeObject.optString("min");
            String maxID = rangeObject.optString("max");
            min = Tournament.getTournament(minID);
            max = Tournament.getTournament(maxID);
        } else {
            min = getTournamentAtIndex(flatIndexMin);
            max = getTournamentAtIndex(flatIndexMax);
        }
        if (min == null || max == null) {
            return false;
        } else {
            // A range may span circuits but must run forward: the min circuit cannot come after
            // the max circuit, and within one circuit the min tournament cannot come after the
            // max.
            Circuit minC = Circuit.getCircuitContainingTournament(min);
            Circuit maxC = Circuit.getCircuitContainingTournament(max);
            int minCi = Circuit.getIndexOfCircuit(minC);
            int maxCi = Circuit.getIndexOfCircuit(maxC);
            if (minCi > maxCi || minCi < 0) {
                return false;
            } else {
                int minT = minC.getIndexOfTournament(min);
                int maxT = maxC.getIndexOfTournament(max);
                if (minCi < maxCi || minT <= maxT) {
                    // Walks from minT to the end of the first circuit, then through every middle
                    // circuit, then from index 0 to maxT in the last. For example, minCi 0, minT
                    // 2, maxCi 1 and maxT 1, with four tournaments per circuit, visits 0:2, 0:3,
                    // 1:0 and 1:1.
                    int startIndex = minT;
                    boolean changed = false;
                    for (int i = minCi; i <= maxCi; i++) {
                        Circuit c = Circuit.getCircuit(i);
                        int endIndex = i == maxCi ? maxT : (c.getTournamentCount() - 1);
                        for (int j = startIndex; j <= endIndex; j++) {
                            changed |= setPlaceForTournament(saveGame, c.getTournament(j), place);
                        }
                        startIndex = 0;
                    }
                    return changed;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Elements that read as non-negative ints are flat indices; anything else is looked up as a
     * tournament ID. Returns true if any tournament was found.
     */
    private static boolean setPlaceForTournamentsInArray(SaveGame saveGame, JSONArray trnArr, int place) {
        boolean changed = false;
        int len = trnArr.length();
        for (int i = 0; i < len; i++) {
            int index = trnArr.optInt(i, -1);
            if (index >= 0) {
                changed |= setPlaceForTournament(saveGame, getTournamentAtIndex(index), place);
            } else {
                changed |= setPlaceForTournament(saveGame, Tournament.getTournament(trnArr.optString(i)), place);
            }
        }
        return changed;
    }

    /**
     * A null tournament, from an unknown ID or an out-of-range index, is ignored and reported as
     * no change.
     */
    private static boolean setPlaceForTournament(SaveGame saveGame, Tournament t, int place) {
        boolean changed = false;
        if (t != null) {
            changed = true;
        }

        if (changed) {
            saveGame.tournamentResults.setBestPlace(t.getIdentifier(), place);
        }

        return changed;
    }

    /**
     * Maps a flat index across circuits in order by subtracting each circuit's count; with counts
     * 3 and 4, index 5 becomes tournament 2 of circuit 1. Indices past the last circuit return
     * null.
     */
    private static Tournament getTournamentAtIndex(int index) {
        for (int i1 = 0; i1 < Circuit.getCircuitCount(); i1++) {
            Circuit c = Circuit.getCircuit(i1);
            if (index < c.getTournamentCount()) {
                return c.getTournament(index);
            }
            index -= c.getTournamentCount();
        }
        return null;
    }
}
