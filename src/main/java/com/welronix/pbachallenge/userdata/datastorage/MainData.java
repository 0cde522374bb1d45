/*
 * Holds the four parts of a save (metadata, game data, discardable data and mergeable data), each
 * kept as serialized bytes, as a decoded object, or both, and converts between the two forms
 * lazily. Each bytes getter serializes the object when its bytes are null, and each object getter
 * decodes the bytes when its object is null, so every part needs at least one form set. The clear
 * methods refuse to drop the only copy of a part. saveState forces all four parts to bytes and
 * writes them under fixed keys, while initWithStateLoader reads only bytes and leaves decoding to
 * deserializeAll or the object getters.
 */
package com.welronix.pbachallenge.userdata.datastorage;

import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.saving.ReflectionPLSavable;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.Log;

import java.io.IOException;
import java.util.Arrays;

public class MainData implements PLSavable {
	private byte[] metaBytes;
	private byte[] gameBytes;
	private byte[] discardableBytes;
	private byte[] mergeableBytes;

	private Metadata metadata;
	private GameData gameData;
	private DiscardableData discardableData;
	private MergeableData mergeableData;

	/**
	 * Needs metadata set when no bytes are cached. The result is cached, but toData can return
	 * null, which leaves the field null so the next call serializes again.
	 */
	public byte[] getMetaBytes() {
		if (metaBytes == null) {
			metaBytes = metadata.toData();
		}
		return metaBytes;
	}

	/**
	 * A decoding failure is logged and leaves metadata null, so callers get null rather than an
	 * exception; deserializeAll turns that null into a StateSaverException.
	 */
	public Metadata getMetadata() {
		if (metadata == null) {
			try {
				metadata = new Metadata(metaBytes);
			} catch (IOException e) {
				Log.e("Error loading metadata", e);
			}
		}
		return metadata;
	}

	public byte[] getGameBytes() {
		if (gameBytes == null) {
			gameBytes = gameData.toData();
		}
		return gameBytes;
	}

	public GameData getGameData() {
		if (gameData == null) {
			gameData = (GameData) ReflectionPLSavable.fromData(gameBytes);
		}
		return gameData;
	}

	public byte[] getDiscardableBytes() {
		if (discardableBytes == null) {
			discardableBytes = discardableData.toData();
		}
		return discardableBytes;
	}

	public DiscardableData getDiscardableData() {
		if (discardableData == null) {
			discardableData = (DiscardableData) ReflectionPLSavable
					.fromData(discardableBytes);
		}
		return discardableData;
	}

	public byte[] getMergeableBytes() {
		if (mergeableBytes == null) {
			mergeableBytes = mergeableData.toData();
		}

		return mergeableBytes;
	}

	public MergeableData getMergeableData() {
		if (mergeableData == null) {
			mergeableData = (MergeableData) ReflectionPLSavable
					.fromData(mergeableBytes);
		}
		return mergeableData;
	}

	/**
	 * Clear the mergeable bytes, to indicate that the mergeable data has been
	 * updated (via merge) since these bytes were calculated. Bytes will be
	 * regenerated from the mergeable data the next time they are accessed.
	 */
	public void clearBytesForMerge() {
		// Without the object, nulling the bytes would leave nothing to rebuild them from, and the
		// next getMergeableBytes would fail.
		if (mergeableData == null) {
			throw new IllegalStateException(
					"Clearing bytes will result in an invalid object without mergeable data or bytes");
		}
		mergeableBytes = null;
	}

	/**
	 * Drops the decoded game data so the next getGameData call decodes it again from the kept
	 * bytes, which must therefore exist.
	 */
	public void clearGameDataForReload() {
		if (gameBytes == null) {
			throw new IllegalStateException(
					"Clearing data will result in an invalid object without game data or bytes");
		}
		this.gameData = null;
	}

	/**
	 * Decodes the parts in the order metadata, game, discardable, mergeable, and stops at the
	 * first one that comes back null.
	 */
	public void deserializeAll() throws StateSaverException {

		if (getMetadata() == null) {
			throw new StateSaverException("Metadata can't be deserialized");
		}

		if (getGameData() == null) {
			throw new StateSaverException("Game data can't be deserialized");
		}

		if (getDiscardableData() == null) {
			throw new StateSaverException(
					"Discardable data can't be deserialized");
		}

		if (getMergeableData() == null) {
			throw new StateSaverException(
					"Mergeable data can't be deserialized");
		}
	}

	public MainData(PLStateLoader loader) {

	}

	public MainData(SaveGame game, Metadata metadata) {
		this.metadata = metadata;
		this.gameData = game.gameData;
		this.discardableData = game.discardableData;
		this.mergeableData = game.mergeableData;
	}

	@Override
	public void saveState(PLStateSaver saver) throws StateSaverException {

		byte[] meta = getMetaBytes();
		byte[] game = getGameBytes();
		byte[] discard = getDiscardableBytes();
		byte[] merge = getMergeableBytes();

		// Catches a part whose toData returned null, such as Metadata.toData after a write error,
		// before anything is written to the saver.
		if (meta == null || game == null || discard == null || merge == null) {
			throw new StateSaverException(
					"Serialization of one or more main data fields failed.");
		}

		saver.putData("metaBytes", meta);
		saver.putData("gameBytes", game);
		saver.putData("discardableBytes", discard);
		saver.putData("mergeableBytes", merge);
	}

	@Override
	public void initWithStateLoader(PLStateLoader loader)
			throws StateSaverException {

		metaBytes = loader.getRequiredData("metaBytes");
		gameBytes = loader.getRequiredData("gameBytes");
		discardableBytes = loader.getRequiredData("discardableBytes");
		mergeableBytes = loader.getRequiredData("mergeableBytes");
	}

	public boolean dataIdenticalExceptMetadata(MainData other) {

		// Compares serialized bytes, so both objects first serialize any part that holds only its
		// object form. Metadata is left out, so two saves that differ only in save date or device
		// still match.
		return (other != null
				&& compareBytes(getGameBytes(), other.getGameBytes())
				&& compareBytes(getDiscardableBytes(),
						other.getDiscardableBytes()) && compareBytes(
					getMergeableBytes(), other.getMergeableBytes()));
	}

	private boolean compareBytes(byte[] bytes1, byte[] bytes2) {
		return Arrays.equals(bytes1, bytes2);
	}

}
