/*
 * Lists the names of image or sound files directly inside a folder, matching on the file extension
 * after lowercasing the name. Each method returns bare file names, not full paths. It returns null
 * when the folder does not exist or cannot be listed.
 */
package com.zalratia.sleepsounds.relaxmelodies.utils;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Scan all photo and sound in expected folder
 *
 */
public class MediaScanner {
    public String[] scanPhoto(String strFolderPath) {
        File folder = new File(strFolderPath);
        if (folder.exists()) {
            // Accepts .jpg, .png and .jpeg in any letter case because the name is lowercased
            // first; subfolders are not searched.
            String[] list = folder.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    String lowerName = filename.toLowerCase();
                    return lowerName.endsWith(".jpg")|| lowerName.endsWith(".png") || lowerName.endsWith(".jpeg");
                }
            });
            if (list != null)
                return list;
        }
        return null;
    }

    public String[] scanSound(String strFolderPath) {
        File folder = new File(strFolderPath);
        if (folder.exists()) {
            String[] list = folder.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    String lowerName = filename.toLowerCase();
                    return lowerName.endsWith(".mp3") || lowerName.endsWith(".MP3");
                }
            });
            if (list != null)
                return list;
        }
        return null;
    }
}
