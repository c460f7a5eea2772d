/*
 * Bitmap helpers that bring a photo upright, shrink it and save it. readPictureDegree and
 * isHorizontalMirror read the same EXIF orientation tag. Together they describe it as an optional
 * left-right mirror followed by a clockwise rotation, so the mirror must come before the rotation
 * for an upright result. The transforms return a Bitmap rather than changing the one passed in.
 * Saving goes through compressAndGenImage.
 */
package com.belvolix.blasttools.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片处理：EXIF方向、镜像、旋转、缩放、压缩保存
 */
public final class ImageUtils {

    private ImageUtils() {
    }

    private static int getOrientation(String path) {
        try {
            return new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            // An unreadable file and a missing tag both count as normal orientation, giving 0
            // degrees and no mirror.
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /**
     * 读取图片的旋转角度（0/90/180/270），镜像的方向在镜像之后再旋转该角度
     */
    public static int readPictureDegree(String path) {
        switch (getOrientation(path)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
            // Transpose is a mirror plus 90 degrees, flip-vertical a mirror plus 180, and
            // transverse a mirror plus 270. That is why they share cases with the plain rotations.
            case ExifInterface.ORIENTATION_TRANSPOSE:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
            case ExifInterface.ORIENTATION_TRANSVERSE:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * 图片是否需要左右镜像
     */
    public static boolean isHorizontalMirror(String path) {
        switch (getOrientation(path)) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
            case ExifInterface.ORIENTATION_TRANSPOSE:
            case ExifInterface.ORIENTATION_TRANSVERSE:
                return true;
            default:
                return false;
        }
    }

    /**
     * 左右镜像
     */
    public static Bitmap imageHorizontalMirror(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        // Scaling x by -1 flips the image about the vertical axis. createBitmap moves the result
        // back into view, so the size stays the same.
        matrix.postScale(-1, 1);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * 顺时针旋转angle度
     */
    public static Bitmap rotateBitmap(int angle, Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // For 90 or 270 degrees, width and height swap; other angles enlarge the bitmap to the
        // rotated bounds.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * 保存为JPEG（质量100）
     */
    public static void saveJpeg(Bitmap bitmap, String path) throws IOException {
        compressAndGenImage(bitmap, path, 100);
    }

    /**
     * 按比例缩小，保持宽高比，宽高都不小于pixelW×pixelH；已经更小时原样返回
     */
    public static Bitmap ratio(Bitmap bitmap, float pixelW, float pixelH) {
        // Taking the smaller ratio keeps both sides at least the target size. Example: 4000×3000
        // with an 800×800 target gives ratios 5 and 3.75, so the scale is 3.75 and the result is
        // 1067×800. A 600×900 image gives scale 0.75 and comes back unchanged.
        float scale = Math.min(bitmap.getWidth() / pixelW, bitmap.getHeight() / pixelH);
        if (scale <= 1) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() / scale),
                Math.round(bitmap.getHeight() / scale), true);
    }

    /**
     * 缩放到w×h
     */
    public static Bitmap zoomBitmap(Bitmap bitmap, int w, int h) {
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    /**
     * 以quality（0-100）压缩为JPEG并写入outPath
     */
    public static void compressAndGenImage(Bitmap bitmap, String outPath, int quality) throws IOException {
        // The stream is closed even when compress fails, and that failure is reported as an
        // IOException.
        try (FileOutputStream out = new FileOutputStream(outPath)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                throw new IOException("图片压缩失败");
            }
        }
    }

    /**
     * byte[]解码为Bitmap，opts可以为null
     */
    public static Bitmap getBitmapFromBytes(byte[] bytes, BitmapFactory.Options opts) {
        if (bytes == null) {
            return null;
        }
        // BitmapFactory returns null for data it cannot decode, so a null result here covers both
        // null input and undecodable bytes.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
    }
}
