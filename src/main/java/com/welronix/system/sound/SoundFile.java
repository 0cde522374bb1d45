/*
 * Wraps a native audio-file handle. The constructor opens the file through a NativeResource, keeps
 * the returned handle and registers it with a NativeObjectDestructionReference that uses the
 * shared destroyer. Every accessor checks that the handle is still open before passing it to the
 * matching native method, and close() is the explicit way to release it.
 */
package com.welronix.system.sound;

import com.welronix.system.NativeResource;
import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;

/**
 * <p>
 * This class provides an interface to audio files.
 * </p>
 */
public class SoundFile {

	private static final NativeObjectDestroyer DESTROYER_OF_SOUND_FILES = new NativeObjectDestroyer() {

		@Override
		public void destroy(long soundFile) {
			destroySoundFile(soundFile);

		}
	};
	private long soundFile;
	private NativeObjectDestructionReference soundDestroyer;

	/**
	 * Initializes a SoundFile and loads it from the given path.
	 */
	public SoundFile(String fileName) {
		this.soundFile = doNativeInit(new NativeResource(fileName));
		// A zero handle means native initialisation failed; the constructor throws before any
		// destruction reference is created.
		if (soundFile == 0)
			throw new RuntimeException("unable to initialize soundFile");
		soundDestroyer = new NativeObjectDestructionReference(this, soundFile, DESTROYER_OF_SOUND_FILES);
	}

	public int getSampleRate() {
		assertOpen();
		return getSampleRate(soundFile);
	}

	public int getChannelCount() {
		assertOpen();
		return getChannelCount(soundFile);
	}

	public int getDuration() {
		assertOpen();
		return getDuration(soundFile);
	}

	public void seek(int position) {
		assertOpen();
		seek(soundFile, position);
	}

	public int tell() {
		assertOpen();
		return tell(soundFile);
	}

	public int readFrames(byte[] array, int arrayOffset, int count) {
		assertOpen();
		return readFrames(soundFile, array, arrayOffset, count);
	}

	/**
	 * Releases the native resources behind the sound file. The instance can no longer be used afterwards.
	 */
	public void close() {
		// A zero handle marks a closed file, so a second close() does nothing. After destroying
		// the handle, the reference is invalidated and dropped, and any later accessor call throws
		// from assertOpen.
		if (soundFile != 0) {
			destroySoundFile(soundFile);
			soundFile = 0;
			soundDestroyer.invalidate();
			soundDestroyer = null;
		}
	}

	private void assertOpen() {
		if (soundFile == 0)
			throw new IllegalStateException("Cannot interact with SoundFile instances after calling close!");
	}

	private static native long doNativeInit(NativeResource file);

	private static native void destroySoundFile(long soundFile);

	private native int getSampleRate(long soundFile);

	private native int getChannelCount(long soundFile);

	private native int getDuration(long soundFile);

	private native void seek(long soundFile, int position);

	private native int tell(long soundFile);

	private native int readFrames(long soundFile, byte[] array, int arrayOffset, int count);

}
