/*
 * Resolution happens once, in the constructor: it records either a local File for remote resources
 * or a file name for APK assets and expansion entries, and throws for anything else.
 * openNativeResource then delivers the content to native code, keyed by the handle, through one of
 * the finishOpen methods: as a path, via the AssetManager, as a file descriptor range or as a
 * fully read byte array. After a descriptor is handed over, assetFile stays open until
 * closeNativeResource releases it.
 */
package com.welronix.system;

import android.annotation.SuppressLint;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Build;

import com.welronix.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;

/**
 * Resolves a resource path to a local file, an APK asset or an expansion-file entry, then hands
 * the content to native code under the native handle.
 */
public class NativeResource {
	private String fileName;
	private AssetFileDescriptor assetFile;
	private boolean isAsset;
	private File file;
	
	/**
	 * Remote paths take precedence. They resolve to a local file from the remote package manager
	 * or the remote resource cache and leave isAsset false. Other paths keep only a file name, and
	 * only when they are assets or expansion resources.
	 */
	public NativeResource(String path) {
		if (ResourceLoader.getInstance().isRemoteResource(path)) {
			if (RemotePackageManager.getSharedManager().isRemotePackage(path))
				file = RemotePackageManager.getSharedManager().localFileForRemotePackageResource(path);
			else
				file = RemoteResource.getLocalFileForRemoteResource(path);
		} else {
			isAsset = ResourceLoader.getInstance().isAsset(path);
			if (isAsset || ResourceLoader.getInstance().isExpansionResource(path)) {
				fileName = ResourceLoader.getInstance().fileNameForResourceNamed(path);
			}
		}
		
		if (fileName == null && file == null)
			throw new RuntimeException("Resource not found: " + path);
	}
	
	/**
	 * Tries, in order, the local file path. For assets, it uses the native AssetManager route and
	 * falls back to reading the bytes when that returns false. For expansion entries, it passes a
	 * descriptor range and falls back to a stream when no descriptor is available. An IOException
	 * is printed and any open descriptor is closed.
	 */
	private void openNativeResource(long handle) {
		if (file != null)
			finishOpenWithPath(handle, file.getAbsolutePath());
		else {
			try {
				if (isAsset) {
					AssetManager assets = ConcreteApplication.getConcreteApplication().getAssets();
					if (!finishOpenWithAssetManager(handle, assets, fileName)) {
						openFromStream(handle, assets.open(fileName));
					}
				} else {
					assetFile = ResourceLoader.getInstance().getLocalExpansionFile(fileName);
					if (assetFile != null) {
						openNativeExpansionFile(handle);
					} else {
						Log.tagW("NativeResource", "Couldn't load file descriptor for \"%s\".", fileName);
						openFromStream(handle, ResourceLoader.getInstance().loadLocalExpansionResource(fileName));
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				closeNativeResource();
			}
		}
	}
	
	@SuppressLint("NewApi")
	private void openNativeExpansionFile(long handle) {
		// From API 12 on the native descriptor number is passed; older versions get the FileDescriptor object.
		long offset = assetFile.getStartOffset();
		long length = assetFile.getLength();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			finishOpenWithNativeFileDescriptor(handle, assetFile.getParcelFileDescriptor().getFd(), offset, length);
		} else {
			finishOpenWithFileDescriptor(handle, assetFile.getFileDescriptor(), offset, length);
		}
	}
	
	/**
	 * Reads the whole stream into memory. The buffer starts at 1024 bytes and doubles whenever it
	 * is full, so a 3000-byte stream grows from 1024 to 2048 to 4096 bytes and is handed over with
	 * length 3000. pos, not the array length, gives the data size.
	 */
	private void openFromStream(long handle, InputStream stream) throws IOException {
		Log.tagW("NativeResource", "Using fallback method to open \"%s\"", fileName);
		if (stream == null)
			throw new IOException("No input stream given");
		
		byte[] data = new byte[1024];
		int pos = 0;
		boolean done = false;
		try {
		while (!done) {
			if (data.length == pos) {
				// Double the size of the buffer.
				byte[] newData = new byte[data.length * 2];
				System.arraycopy(data, 0, newData, 0, pos);
				data = newData;
			}
			int length = stream.read(data, pos, data.length - pos);
			if (length < 0)
				done = true;
			else
				pos += length;
		}
		} finally {
			stream.close();
		}
		finishOpenWithData(handle, data, pos);
	}
	
	/**
	 * Close errors are ignored and the field is cleared, so a second call does nothing.
	 */
	private void closeNativeResource() {
		if (assetFile != null) {
			try {
				assetFile.close();
			} catch (IOException e) {
			}
			assetFile = null;
		}
	}
	
	private native void finishOpenWithFileDescriptor(long handle, FileDescriptor fileDescriptor, long offset, long length);
	private native void finishOpenWithNativeFileDescriptor(long handle, int nativeFileDescriptor, long offset, long length);
	private native boolean finishOpenWithAssetManager(long handle, AssetManager assets, String fileName);
	private native void finishOpenWithData(long handle, byte[] data, long dataLength);
	private native void finishOpenWithPath(long handle, String path);
}
