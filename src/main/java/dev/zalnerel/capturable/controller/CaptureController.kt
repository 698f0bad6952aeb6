/*
 * Turns a GraphicsLayer that already holds a recorded drawing into an ImageBitmap, and each
 * capture runs as its own coroutine.
 */
package dev.zalnerel.capturable.controller

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.layer.GraphicsLayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 * Composable 캡처 컨트롤러
 *
 * @param graphicsLayer Composable 을 기록한 GraphicsLayer
 */
class CaptureController(private val graphicsLayer: GraphicsLayer) {
    /**
     * Each call creates a new main-dispatcher scope that nothing here keeps or cancels;
     * Main.immediate skips redispatch when the caller is already on the main thread.
     */
    fun captureAsync(): Deferred<ImageBitmap> =
        CoroutineScope(Dispatchers.Main.immediate).async { graphicsLayer.toImageBitmap() }
}
