package com.welvolia.inhouseads2;

import android.content.Context;

import java.io.File;

/** Names and finds the banner files kept in the app's files folder. */
public class FileUtilities {

    /** The last path segment of the link, so that a link and its file keep one name. */
    public static String GetFileNameFromURL(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }

    public static boolean CheckFileExist(Context context, String fileName) {
        return new File(context.getFilesDir(), fileName).exists();
    }

    public static String GetFullLocalPathLink(Context context, String fileName) {
        return new File(context.getFilesDir(), fileName).getAbsolutePath();
    }
}
