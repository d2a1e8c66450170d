package com.fenvetra.ee.util;

import com.fenvetra.ee.util.logging.ILogger;

import java.io.File;

public class FileUtils
{
    /**
     * Lets every user read and write the file, for agents run under another user.
     */
    public static void changePermissionForFile(String path, ILogger logger) {
        File file = new File(path);
        if (!(file.setReadable(true, false) && file.setWritable(true, false))) {
            logger.warn("Unable to change the permissions of " + path);
        }
    }
}
