package ru.elbedex.www.elbedex.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the EXIF orientation of an image given by a content:// or file:// Uri.
 */
public class ImageOrientationUtil {

    /**
     * Null when the Uri can't be opened or holds no readable EXIF block.
     */
    public static ExifInterface getFromMediaUri(Context context, ContentResolver resolver, Uri uri) {
        if (uri == null) return null;
        try (InputStream in = resolver.openInputStream(uri)) {
            if (in != null) return new ExifInterface(in);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Clockwise rotation in degrees (0, 90, 180 or 270); 0 when unknown.
     */
    public static int getExifRotation(ExifInterface exif) {
        if (exif == null) return 0;
        return exif.getRotationDegrees();
    }
}
