/*
 * A single static lookup of a public storage folder from Android's Environment, returned as a path
 * string.
 */
package valnonix.apps.vd.storage;

import android.os.Environment;

public class StorageRoot {
    /**
     * The path of the device's public Download folder.
     */
    public static String getDownloadRoot() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
    }
}
