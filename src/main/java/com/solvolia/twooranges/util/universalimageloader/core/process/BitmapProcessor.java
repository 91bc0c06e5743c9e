package com.solvolia.twooranges.util.universalimageloader.core.process;

import android.graphics.Bitmap;

/**
 * changeBitmap use Bitmap Interface
 */
public interface BitmapProcessor {
	 /** Implement this method and process incoming <b>bitmap</b> */
    Bitmap process(Bitmap bitmap);
}
