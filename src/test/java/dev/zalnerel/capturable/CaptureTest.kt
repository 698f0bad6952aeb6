/*
 * Robolectric tests with native graphics record a 4×3 red rectangle, capture it through
 * CaptureController, and check its size and colour. They then check the share flow: a chooser
 * wrapping an ACTION_SEND intent with a file-provider URI, a read grant, and PNG or JPEG content
 * that can be decoded.
 */
package dev.zalnerel.capturable

import android.app.Activity
import android.content.*
import android.content.Intent.*
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.FrameLayout
import androidx.compose.ui.graphics.*
import androidx.compose.ui.unit.*
import dev.zalnerel.capturable.controller.CaptureController
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CaptureTest {
    /**
     * The activity supplies the view for GraphicsContext, plus the cache directory and content
     * resolver that the share test uses.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val controller = CaptureController(
        GraphicsContext(FrameLayout(activity)).createGraphicsLayer().apply {
            // Density 1 makes IntSize(4, 3) exactly 4×3 pixels, so pixel (1, 1) falls inside the
            // red fill.
            record(Density(1f), LayoutDirection.Ltr, IntSize(4, 3)) { drawRect(Color.Red) }
        },
    )

    @Test
    fun capturesRecordedLayer() = runBlocking {
        val bitmap = controller.captureAsync().await().asAndroidBitmap()
        assertEquals(listOf(4, 3, Color.Red.toArgb()), listOf(bitmap.width, bitmap.height, bitmap.getPixel(1, 1)))
    }

    @Test
    fun sharesCapturedImage() = runBlocking {
        // Sets java.io.tmpdir to the activity's cache directory before sharing.
        System.setProperty("java.io.tmpdir", activity.cacheDir.path)
        // The option lambda adds FLAG_ACTIVITY_NEW_TASK to the chooser, and the assertion checks
        // it by masking the flags.
        controller.captureAsyncAndShare(activity, addOptionChooseIntent = { it.addFlags(FLAG_ACTIVITY_NEW_TASK) })
        val chooser = Shadows.shadowOf(activity).nextStartedActivity
        var send = chooser.getParcelableExtra<Intent>(EXTRA_INTENT)!!
        var uri = send.getParcelableExtra<Uri>(EXTRA_STREAM)!!
        assertEquals(
            listOf(ACTION_CHOOSER, FLAG_ACTIVITY_NEW_TASK, ACTION_SEND, "image/png", "dev.zalnerel.capturable.fileprovider", true, uri, FLAG_GRANT_READ_URI_PERMISSION, Color.Red.toArgb()),
            listOf(chooser.action, chooser.flags and FLAG_ACTIVITY_NEW_TASK, send.action, send.type, uri.authority, "$uri".endsWith(".png"), send.clipData!!.getItemAt(0).uri, send.flags, decode(uri).getPixel(1, 1)),
        )
        // This share checks only the MIME type, file extension and dimensions, not the pixel
        // colour, because JPEG is lossy.
        controller.captureAsyncAndShare(activity, ShareType.JPEG(150))
        send = Shadows.shadowOf(activity).nextStartedActivity.getParcelableExtra(EXTRA_INTENT)!!
        uri = send.getParcelableExtra(EXTRA_STREAM)!!
        assertEquals(listOf("image/jpeg", true, 4, 3), decode(uri).run { listOf(send.type, "$uri".endsWith(".jpeg"), width, height) })
    }

    /**
     * Reads the shared file back through the content resolver; use closes the stream after
     * decoding.
     */
    private fun decode(uri: Uri) = activity.contentResolver.openInputStream(uri)!!.use(BitmapFactory::decodeStream)
}
