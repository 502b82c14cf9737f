/*
 * File and file-name helpers: writing a string to a file, extracting a name or lowercase
 * extension, building an MD5-based name, testing for image extensions, and resolving a content or
 * file Uri to a filesystem path. The name helpers build on getFileExtName, so they share its rule
 * of taking the text after the last dot.
 */
package com.mellatra.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Locale;

public class FileHelper
{
    /**
     * Overwrites the file with content.getBytes() in the platform default charset. Returns true
     * only when the write completes; write errors are printed and give false, while a failing
     * createNewFile throws to the caller.
     */
    public static boolean writeTxtFile(String content, File fileName)
            throws Exception
    {
        RandomAccessFile mm = null;
        boolean flag = false;
        FileOutputStream o = null;

        if (!fileName.exists())
            fileName.createNewFile();
        try
        {
            o = new FileOutputStream(fileName);
            o.write(content.getBytes());
            o.close();
            flag = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();

        }
        finally
        {
            if (mm != null)
            {
                mm.close();
            }
            if (o != null)
            {
                o.close();
            }
        }
        return flag;
    }

    // 取文件名
    public static String getFileName(String pathandname)
    {
        File file = new File(pathandname);
        return file.getName();
    }

    public static String getFileExtName(String fileName)
    {
        // Text after the last dot, lowercased with Locale.ENGLISH so results do not depend on the
        // device locale. archive.tar.gz gives gz, and a name without a dot gives an empty string.
        int index = fileName.lastIndexOf(".");
        return index >= 0 ? fileName.substring(index + 1).toLowerCase(
                Locale.ENGLISH) : "";
    }

    public static String getMD5FileName(String fileName)
    {
        String ext = getFileExtName(fileName);
        // A name with no extension yields the hash followed by a bare dot.
        return String.format("%1$s.%2$s", MD5Helper.MD5String(fileName), ext);
    }

    public static Boolean isImageFile(String fileName)
    {
        String ext = getFileExtName(fileName);
        // The extension is lowercased before matching, so PHOTO.PNG reaches the pattern as png.
        return RegExp.Check("jpg$|jpeg$|gif$|png$|bmp$", ext);
    }

    public static String getPath(Context context, Uri uri)
    {
        // Content uris are resolved through the _data column. A query failure, including a null
        // cursor, is swallowed and falls through to null, as do other schemes and an empty result.
        if ("content".equalsIgnoreCase(uri.getScheme()))
        {
            String[] projection =
            { "_data" };
            Cursor cursor = null;

            try
            {
                cursor = context.getContentResolver().query(uri, projection,
                        null, null, null);
                int column_index = cursor.getColumnIndexOrThrow("_data");
                if (cursor.moveToFirst())
                {
                    return cursor.getString(column_index);
                }
            }
            catch (Exception e)
            {
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }
        else if ("file".equalsIgnoreCase(uri.getScheme()))
        {
            return uri.getPath();
        }
        return null;
    }
}
