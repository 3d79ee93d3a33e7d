/*
 * Interface for objects that can return a Bitmap through getBitmap().
 */
package ru.ixleno.eRSL.helpers.imageviewzoom.graphics;

import android.graphics.Bitmap;

public interface IBitmapDrawable {
    public Bitmap getBitmap();
}
