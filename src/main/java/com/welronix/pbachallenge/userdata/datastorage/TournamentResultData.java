/*
 * Maps tournament IDs to TournamentData entries and runs the emptiness, change and validity checks
 * over the whole map. Entries are created on demand by the lookup, so reading an unseen ID adds an
 * empty entry.
 */
package com.welronix.pbachallenge.userdata.datastorage;

import com.welronix.pbachallenge.userdata.saving.ReflectionPLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.util.Dictionary;

/**
 * Data about how a player has placed in various tournaments.
 */
public class TournamentResultData extends ReflectionPLSavable {

    private Dictionary tournamentData;

    public TournamentResultData() {
        super((PLStateLoader) null);
        tournamentData = new Dictionary();
    }

    public TournamentResultData(PLStateLoader loader) {
        super(loader);
    }

    /** Gets data from a particular tournament, and creates an empty data object if it doesn't exist. */
    public TournamentData getData(String tournamentID) {
        // A missing ID gets a new empty entry that is stored before it is returned, so this never
        // returns null but does grow the map.
        TournamentData result = (TournamentData) tournamentData.get(tournamentID);
        if (result == null) {
            result = new TournamentData();
            tournamentData.put(tournamentID, result);
        }
        return result;
    }

    public boolean hasNontrivialData() {
        for (String id : tournamentData.keySet()) {
            // Entries made only by getData report no data, so they don't count here.
            TournamentData game = (TournamentData) tournamentData.get(id);
            if (game.hasNontrivialData()) {
                return true;
            }
        }
        return false;
    }

    public boolean differsFrom(TournamentResultData otherData) {
        int count = tournamentData.size();

        // With equal sizes, finding each of my IDs in the other map proves the key sets match,
        // e.g. {a,b} against {a,c} fails at b.
        if (count != otherData.tournamentData.size()) {
            return true;
        }

        for (String id : tournamentData.keySet()) {
            TournamentData myData = (TournamentData) tournamentData.get(id);
            TournamentData theirData = (TournamentData) otherData.tournamentData.get(id);
            if (theirData == null || myData.differsFrom(theirData)) {
                return true;
            }
        }
        return false;
    }

    public boolean validate() {
        for (Object o : tournamentData.values()) {
            if (!((TournamentData) o).validate()) {
                return false;
            }
        }
        return true;
    }

}
