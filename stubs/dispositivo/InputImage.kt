// Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common), used under Robolectric: same
// name, fromBitmap(Bitmap, int) and getBitmapInternal() as the real one, without ML Kit's internal
// logging, so the tesseract reader gets the service's bitmap as it is.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

/** An image handed to a recognizer; only the bitmap form is provided. */
class InputImage private constructor(private val bitmap: Bitmap, val rotationDegrees: Int) {

    fun getBitmapInternal(): Bitmap = bitmap

    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(bitmap, rotationDegrees)
    }
}
