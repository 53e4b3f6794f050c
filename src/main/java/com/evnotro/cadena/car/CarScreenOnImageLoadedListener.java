/*
 * Receives one item's bitmap, or null when its load failed.
 */
package com.evnotro.cadena.car;

import android.graphics.Bitmap;

public interface CarScreenOnImageLoadedListener {
    public void onImageLoaded(Bitmap image);
}
