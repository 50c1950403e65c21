// Stand-in for ML Kit's TextRecognizer interface (com.google.mlkit:text-recognition), used under
// Robolectric: same name, and the two members a caller uses with their signatures (process(InputImage)
// returning Task<Text>, close()), so code compiled against ML Kit links to the tesseract reader.
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable

/** Reads the text of an image; the Task completes on the main thread's listeners. */
interface TextRecognizer : Closeable {
    fun process(image: InputImage): Task<Text>
    override fun close()
}
