/*
 * Chooses the share format; the suffix sets both the temp file's extension and its MIME type.
 */
package dev.zalnerel.capturable

sealed class ShareType(
    val suffix: String,
) {
    data class PNG(
        val quality: Int,
    ) : ShareType("png")

    data class JPEG(
        val quality: Int,
    ) : ShareType("jpeg")

    internal val mimeType: String get() = "image/$suffix"
}
