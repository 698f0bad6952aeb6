package dev.zalnerel.capturable

import android.app.Activity
import android.view.ViewGroup
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsContext
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import dev.zalnerel.capturable.controller.CaptureController
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CaptureTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val controller = CaptureController(
        GraphicsContext(activity.window.decorView as ViewGroup).createGraphicsLayer().apply {
            record(Density(1f), LayoutDirection.Ltr, IntSize(4, 3)) { drawRect(Color.Red) }
        },
    )

    @Test
    fun capturesRecordedLayer() = runBlocking {
        val bitmap = controller.captureAsync().await().asAndroidBitmap()
        assertEquals(listOf(4, 3, Color.Red.toArgb()), listOf(bitmap.width, bitmap.height, bitmap.getPixel(1, 1)))
    }
}
