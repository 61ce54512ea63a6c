/*
 * Walks a file's absolute path upward parent by parent; the file is within the folder when some
 * step equals the folder's absolute path.
 */
package valnonix.apps.common.file;

import java.io.File;

public class FileUtils {
    /**
     * True when file is dir or lies below it. Paths are compared whole by name: /a/bc is not
     * within /a/b.
     */
    public static boolean isWithin(File file, File dir) {
        File root = dir.getAbsoluteFile();
        for (File f = file.getAbsoluteFile(); f != null; f = f.getParentFile()) {
            if (f.equals(root))
                return true;
        }
        return false;
    }
}
