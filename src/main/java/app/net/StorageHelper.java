/*
 * Resolves a content URI to the directory of the storage volume that holds it.
 */
package app.net;

import android.net.Uri;
import android.os.storage.StorageManager;

import java.io.File;

public final class StorageHelper {
    public static File storageDirectory(StorageManager manager, Uri uri) {
        return manager.getStorageVolume(uri).getDirectory();
    }
}
