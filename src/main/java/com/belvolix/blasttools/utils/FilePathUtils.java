/*
 * Provides the app's storage paths on external storage, an intent for picking a plain-text file,
 * and a conversion from a picked Uri back to a file path. Uri2Path handles file Uris directly and
 * recognises documents from the external-storage, downloads and media providers. Any other content
 * Uri is passed to getDataColumn, which asks the content resolver for the _data column. The
 * failures it checks for end in null rather than an exception.
 */
package com.belvolix.blasttools.utils;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * 文件路径：工作目录、日志目录、选择文件、Uri转路径
 */
public final class FilePathUtils {

    private FilePathUtils() {
    }

    /**
     * 工作目录（末尾不带'/'）。MainActivity每次启动时清空其中的文件
     */
    public static String getPathRoot() {
        return Environment.getExternalStorageDirectory().getPath() + "/BlastTools";
    }

    /**
     * 日志目录（末尾不带'/'）。与工作目录并列，不会在启动时被清空
     */
    public static String getPathForLog() {
        return Environment.getExternalStorageDirectory().getPath() + "/BlastToolsLog";
    }

    /**
     * 选择文本文件（密文文件）的Intent
     */
    public static Intent getIntentForText() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("text/plain");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

    /**
     * Uri转为文件路径，无法转换时返回null
     */
    public static String Uri2Path(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            String id = DocumentsContract.getDocumentId(uri);
            // The limit of 2 keeps any further colons inside the path part. Example:
            // "primary:Download/a.txt" from the external-storage provider yields the external
            // storage directory plus "/Download/a.txt".
            String[] split = id.split(":", 2);
            switch (uri.getAuthority()) {
                case "com.android.externalstorage.documents":
                    // Only the primary volume maps to a known directory; documents on other
                    // volumes return null.
                    if ("primary".equalsIgnoreCase(split[0]) && split.length == 2) {
                        return Environment.getExternalStorageDirectory().getPath() + "/" + split[1];
                    }
                    return null;
                case "com.android.providers.downloads.documents":
                    // A "raw:" document ID already carries the absolute path after the prefix.
                    if ("raw".equals(split[0]) && split.length == 2) {
                        return split[1];
                    }
                    try {
                        // Other download IDs are parsed as numeric row IDs; a non-numeric ID
                        // throws NumberFormatException, which gives null.
                        return getDataColumn(context, ContentUris.withAppendedId(
                                Uri.parse("content://downloads/public_downloads"), Long.parseLong(id)), null, null);
                    } catch (NumberFormatException e) {
                        return null;
                    }
                case "com.android.providers.media.documents":
                    if (split.length != 2) {
                        return null;
                    }
                    // For media documents, the part after the colon is the row _ID, which is
                    // looked up in the external Files table.
                    return getDataColumn(context, MediaStore.Files.getContentUri("external"),
                            MediaStore.MediaColumns._ID + "=?", new String[]{split[1]});
                default:
                    return null;
            }
        }
        // Content Uris that are not documents, and all content Uris before KitKat, are queried for
        // _data directly.
        return getDataColumn(context, uri, null, null);
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        // try-with-resources closes the cursor. A query error, a missing _data column or no
        // matching row all give null.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (Exception e) {
        }
        return null;
    }
}
