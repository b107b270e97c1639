/*
 * Creates uniquely named temporary files in the app's external cache directory, derives a file
 * extension from a Uri, deletes files and directory trees, and formats byte counts as KB, MB or GB
 * text. The temp-file helpers return null instead of throwing when creation fails. deleteDir
 * reports failure through its return value, while deleteFile reports nothing.
 */
package com.privitia.lecturecapturelib.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StorageUtils {
    public static File createTempImageFile(Context c) {
        // The prefix is "A_" plus a timestamp to the second. File.createTempFile appends a random
        // part, so two calls in the same second still get different names.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "A_" + timeStamp + "_";
        // getExternalCacheDir can return null when external storage is unavailable;
        // File.createTempFile then uses the system temporary directory.
        File storageDir = c.getExternalCacheDir();
        File image = null;
        try {
            image = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );
        } catch (IOException e) {
            return null;
        }
        return image;
    }

    /**
     * The extension is passed without a dot; for example, "mp4" gives the suffix ".mp4".
     */
    public static File createTempFile(Context c, String extension) {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "A_" + timeStamp + "_";
        File storageDir = c.getExternalCacheDir();
        File file = null;
        try {
            file = File.createTempFile(
                    imageFileName,    /* prefix */
                    "." + extension,  /* suffix */
                    storageDir        /* directory */
            );
        } catch (IOException e) {
            return null;
        }
        return file;
    }

    /**
     * Returns a file extension such as "jpg", not a MIME type. It may be null when the type or
     * extension is unknown.
     */
    public static String getFileExtension(Context context, Uri uri) {
        String extension;

        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            //If scheme is a content
            final MimeTypeMap mime = MimeTypeMap.getSingleton();
            extension = mime.getExtensionFromMimeType(context.getContentResolver().getType(uri));
        } else {
            //If scheme is a File
            extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath())).toString());

        }

        return extension;
    }

    public static void deleteFile(String path) {
        try {
            File file = new File(path);
            // The boolean result of delete() is discarded, so a missing or undeletable file is not
            // reported.
            file.delete();
        } catch (Exception e) {

        }
    }

    /**
     * Deletes depth-first, removing children before their parent. The first child that fails stops
     * the walk and returns false, leaving the remaining entries in place. A null or nonexistent
     * path returns false.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    boolean success = deleteDir(new File(dir, children[i]));
                    if (!success) {
                        return false;
                    }
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    /**
     * Divides by 1024 per unit and picks the largest unit whose value is strictly above 1, with
     * two decimals. For example, 1536 gives "1.50KB", exactly 1048576 gives "1024.00KB", and
     * 3221225472 gives "3.00GB". DecimalFormat follows the default locale, so the separator may be
     * a comma.
     */
    public static String getProperFileLength(long l) {
        double length = (double) l;
        double scale = 1024;
        double bytes = length / scale;
        double mb = bytes / scale;
        double gb = mb / scale;
        DecimalFormat df = new DecimalFormat("0.00");
        if (gb > 1) {
            return df.format(gb).concat("GB");
        } else if (mb > 1) {
            return df.format(mb).concat("MB");
        } else {
            return df.format(bytes).concat("KB");
        }
    }

}
