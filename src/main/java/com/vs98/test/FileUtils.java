package com.vs98.test;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**测试工具类
 * Test tool class
 *
 */

public class FileUtils {

    /**
     * Delete all files in the folder
     * @param folder
     */
    public static void deleteFilesInFolder(File folder) {
        //check null and directory
        if (folder != null && folder.isDirectory()) {
            // Subfolders are emptied but kept; failed deletes are ignored.
            File[] files = folder.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        deleteFilesInFolder(file);
                    } else {
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Deletes the oldest files until the specified number of files is reached
     * @param folder
     * @param maxFileCount
     */
    public static void deleteOldestFiles(File folder, int maxFileCount) {
        //check null, directory and maxFileCount
        if (folder != null && folder.isDirectory() && maxFileCount > 0) {
            File[] files = folder.listFiles();
            //check null, length > maxFileCount
            if (files != null && files.length > maxFileCount) {
                // Sort the files based on their last modified time
                Arrays.sort(files, new Comparator<File>() {
                    public int compare(File file1, File file2) {
                        return Long.compare(file1.lastModified(), file2.lastModified());
                    }
                });
                //delete oldest files
                for (int i = 0; i < files.length - maxFileCount; i++) {
                    files[i].delete();
                }
            }
        }
    }

    /**
     * Delete the folder and its contents
     * @param folder
     */
    public static void deleteFolder(File folder) {
        //check nul and directory
        if (folder != null && folder.isDirectory()) {
            deleteFilesInFolder(folder);
            // File.delete removes a directory only when it is empty, so its contents go first,
            // and the subfolders that deleteFilesInFolder keeps go the same way.
            File[] folders = folder.listFiles();
            if (folders != null) {
                for (File sub : folders) {
                    deleteFolder(sub);
                }
            }
            folder.delete();
        }
    }

}
