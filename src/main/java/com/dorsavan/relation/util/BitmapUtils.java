package com.dorsavan.relation.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

public class BitmapUtils {

    /**
     * The view must already have a nonzero width and height, because both are used as divisors.
     */
    public static Bitmap bitmapFromFile(String fileDataStream, ImageView imageView){

        // ImageView에 할당된 크기를 얻음
        int targetWidth = imageView.getWidth();
        int targetHeight = imageView.getHeight();

        // Bitmap 크기를 얻기 위해 bitmap을 decode하지만, 메모리 할당은 하지 않음
        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        bmpFactoryOptions.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this only fills outWidth and outHeight and allocates no
        // pixels.
        BitmapFactory.decodeFile(fileDataStream, bmpFactoryOptions);
        int photoWidth = bmpFactoryOptions.outWidth;
        int photoHeight = bmpFactoryOptions.outHeight;

        // targetWidth/Height를 이용해 image를 줄일 scale factor를 계산
        int scaleFactor = Math.min(photoWidth / targetWidth, photoHeight / targetHeight);

        // Scale factor를 이용해 image를 줄임
        bmpFactoryOptions.inJustDecodeBounds = false;
        // A 2000x1500 photo in a 500x500 view gives min(4, 3) = 3. Each side stays at least the
        // view size, and a factor of 0 decodes at full size.
        bmpFactoryOptions.inSampleSize = scaleFactor;
        bmpFactoryOptions.inPurgeable = true;

        // 줄어든 이미지를 bitmap으로 생성
        Bitmap bitmap = BitmapFactory.decodeFile(fileDataStream, bmpFactoryOptions);
        return bitmap;
    }
}
