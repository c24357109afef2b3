/*
 * Packs a single file into a zip archive written beside it, copying the source through a 1024-byte
 * buffer into one deflated entry named after the source file. The result is the new archive file,
 * or null when any step inside the copy fails.
 */
package com.torteria.daijia.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CompressUtil {

    private static final String FILE_DOT = ".";
    private static final String IMAGE_FORMAT = ".jpg";
    private static final int ZIP_BUFFER_SIZE = 1024;

    // Zips the file into a sibling file with the extension replaced by ".zip"; null when that fails.
    public static final File zipFile(File srcFile) {
        // The path must contain a dot: lastIndexOf returns -1 otherwise, and substring throws
        // before the try is reached. The cut is at the last dot anywhere in the path, so
        // /data/photo.jpg becomes /data/photo.zip.
        String oldFilePath = srcFile.getAbsolutePath();
        String directoryPath = oldFilePath.substring(0,
                oldFilePath.lastIndexOf(FILE_DOT));
        directoryPath += ".zip";
        File zipFile = new File(directoryPath);
        BufferedInputStream origin = null;
        try {
            FileOutputStream dest = new FileOutputStream(zipFile);
            ZipOutputStream out = new ZipOutputStream(dest);
            out.setMethod(ZipOutputStream.DEFLATED);
            byte data[] = new byte[ZIP_BUFFER_SIZE];
            FileInputStream fi = new FileInputStream(srcFile.getAbsolutePath());
            origin = new BufferedInputStream(fi, ZIP_BUFFER_SIZE);
            ZipEntry entry = new ZipEntry(srcFile.getName());
            out.putNextEntry(entry);
            int count;
            // read returns -1 at end of stream. Each chunk is written with its real count, so a
            // short final read adds no stale buffer bytes.
            while ((count = origin.read(data, 0, ZIP_BUFFER_SIZE)) != -1) {
                out.write(data, 0, count);
            }
            out.closeEntry();
            origin.close();
            fi.close();
            // Cleared after a normal close so the finally block does not close the stream a second
            // time. On failure it stays set and is closed there.
            origin = null;
            out.close();
        } catch (Exception e) {
            // No archive is handed back for a failed zip.
            zipFile = null;
        } finally {
            if (origin != null) {
                try {
                    origin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return zipFile;
    }
}
