/*
 * Captures the controller's content and writes it to a temporary image file on the IO dispatcher.
 * It then opens the system chooser to share that file. The file is exposed through FileProvider on
 * API 24 and above, and as a plain file URI below that. The URI goes into both ClipData and
 * EXTRA_STREAM, with read permission granted to the receiver. The caller can adjust the chooser
 * intent before it starts.
 */
package dev.zalnerel.capturable

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.core.content.FileProvider
import dev.zalnerel.capturable.controller.CaptureController
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [CaptureController] 공유 기능을 활용하기 위한 확장 함수
 *
 * @param context Context
 * @param shareType PNG, JPEG 와 그에 따른 품질(quality) 파라미터 객체
 * @param addOptionChooseIntent Intent Flags 추가 작업
 * @param authority  File Provider Authority
 * @param deleteOnExit 앱 종료 시 공유 이미지 자동 삭제 여부(default true)
 */
suspend fun CaptureController.captureAsyncAndShare(
    context: Context,
    shareType: ShareType = ShareType.PNG(100),
    addOptionChooseIntent: (Intent) -> Unit = {},
    authority: String = context.packageName + ".fileprovider",
    deleteOnExit: Boolean = true,
) {
    // `await` suspends until the capture finishes, and `run` makes the captured bitmap the
    // receiver referenced as `this@run`.
    val uri = captureAsync().await().run {
        withContext(Dispatchers.IO) {
            val bitmap = this@run.asAndroidBitmap()
            // The name starts with "capturable" and ends with the format suffix, for example
            // ".png".
            val tempSharedImage =
                File.createTempFile("capturable", ".${shareType.suffix}")
            val output = FileOutputStream(tempSharedImage)

            when (shareType) {
                is ShareType.PNG -> {
                    // `coerceAtMost` caps quality, so 150 becomes 100; PNG is lossless, so Android
                    // ignores this value.
                    bitmap.compress(
                        Bitmap.CompressFormat.PNG,
                        shareType.quality.coerceAtMost(100),
                        output,
                    )
                }

                is ShareType.JPEG -> {
                    bitmap.compress(
                        Bitmap.CompressFormat.JPEG,
                        shareType.quality.coerceAtMost(100),
                        output,
                    )
                }
            }
            output.close()
            if (deleteOnExit) tempSharedImage.deleteOnExit()

            // The authority must match a FileProvider declared in the manifest whose paths cover
            // the temp directory, or `getUriForFile` throws.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                FileProvider.getUriForFile(context, authority, tempSharedImage)
            } else {
                Uri.fromFile(tempSharedImage)
            }
        }
    }

    val intentShareImageSend =
        Intent(
            Intent.ACTION_SEND,
        ).apply {
            type = shareType.mimeType
            // The ClipData lets the read-URI grant reach the app chosen in the chooser.
            clipData = ClipData(
                "",
                arrayOf(shareType.mimeType),
                ClipData.Item(uri),
            )
            putExtra(Intent.EXTRA_STREAM, uri)
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        }

    val chooseIntent = Intent.createChooser(
        intentShareImageSend,
        null,
    ).also {
        // Runs before `startActivity`, so callers can add flags such as `FLAG_ACTIVITY_NEW_TASK`
        // when the context isn't an Activity.
        addOptionChooseIntent(it)
    }
    context.startActivity(chooseIntent)
}
