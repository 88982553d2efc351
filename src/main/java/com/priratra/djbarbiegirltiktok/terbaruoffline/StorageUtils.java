/*
 * A mount that is read-only reports MEDIA_MOUNTED_READ_ONLY and so counts as not writable.
 */
package com.priratra.djbarbiegirltiktok.terbaruoffline;

import android.os.Environment;

public final class StorageUtils {
	private StorageUtils(){
	}

	/**
	 * Whether the external storage, which holds AudioCacheMap.getDirectory(), is mounted for
	 * writing now.
	 */
	public static boolean isWritable(){
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
