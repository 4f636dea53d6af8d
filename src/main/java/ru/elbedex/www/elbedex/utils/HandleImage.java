/*
 * Loads an image from a content Uri as a Bitmap downsampled toward the requested size and turned
 * upright. A bounds-only decode first reads the dimensions, and calculateInSampleSize picks an
 * integer sampling factor from them. A second decode then produces the pixels. Any positive EXIF
 * rotation reported by ImageOrientationUtil is applied through rotateImage.
 */
package ru.elbedex.www.elbedex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class HandleImage {

    public static Bitmap handleSamplingAndRotationBitmap(Context context, Uri selectedImage,
                                                         int reqHeight, int reqWidth)
            throws IOException {
        /*Сначала берется инфа о размере*/
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream imageStream = context.getContentResolver().openInputStream(selectedImage);
        BitmapFactory.decodeStream(imageStream, null, options);
        if (imageStream != null) imageStream.close();

        /*Понижает качество*/
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        // The stream is reopened because the bounds-only decode consumed the first one.
        imageStream = context.getContentResolver().openInputStream(selectedImage);
        Bitmap bmpSample = BitmapFactory.decodeStream(imageStream, null, options);
        if (imageStream != null)
            imageStream.close();

        /*Поворачивает на нужный угол*/
        int rotateImage = ImageOrientationUtil.getExifRotation(
                ImageOrientationUtil.getFromMediaUri(context, context.getContentResolver(), selectedImage));

        if (rotateImage > 0) {
            bmpSample = rotateImage(bmpSample, rotateImage);
        }
        return bmpSample;
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int heightRatio = Math.round((float) height / (float) reqHeight);
            int widthRatio = Math.round((float) width / (float) reqWidth);
            // Starts from the smaller of the two rounded ratios, then grows the factor until the
            // sampled pixel count fits the requested area. For example, 4000x3000 with a 1000x1000
            // request gives ratios 4 and 3, so it starts at 3. Then 12,000,000/9 is still above
            // 1,000,000, so the loop stops at 4.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;

            final float totalPixels = width * height;
            final float totalReqPixelsCap = reqWidth * reqHeight;
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) inSampleSize++;
        }
        return inSampleSize;
    }

    private static Bitmap rotateImage(Bitmap source, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap bmp = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        // The source bitmap is recycled here, so callers must use only the returned bitmap.
        source.recycle();
        return bmp;
    }
}
