package com.elratra.pgptools;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part that Robolectric leaves out: android.os.FileUtils.setPermissions (GPGManager.chmod)
 * applies the mode to the real file, as a device's kernel does.
 */
@Implements(android.os.FileUtils.class)
public class FileUtilsShadow {
    @Implementation
    public static int setPermissions(String path, int mode, int uid, int gid) {
        File file = new File(path);
        file.setReadable((mode & 0444) != 0, (mode & 0044) == 0);
        file.setWritable((mode & 0222) != 0, (mode & 0022) == 0);
        file.setExecutable((mode & 0111) != 0, (mode & 0011) == 0);
        return 0;
    }
}
