/*
 * Paints opaque rectangles over parts of an image and returns the result re-encoded as PNG.
 * applyMasks decodes the bytes, copies them onto an ARGB canvas, then fills and outlines each mask
 * clamped to the image bounds. Empty input or an empty mask list returns the bytes untouched.
 */
package app.review

import com.altatix.client.request.MaskRectRequest
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlin.math.roundToInt

class ImageRedactor : MaskApplier {

    override fun applyMasks(bytes: ByteArray, masks: List<MaskRectRequest>): ByteArray {
        if (masks.isEmpty() || bytes.isEmpty()) return bytes
        // Bytes ImageIO cannot decode, whether read returns null or throws, fail: the unmasked
        // picture is never handed back.
        val source = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull()
            ?: throw IllegalArgumentException("Cannot decode the image to mask it.")
        // Drawing onto a fresh ARGB buffer lets any decoded format be painted on and written as
        // PNG.
        val output = BufferedImage(source.width, source.height, BufferedImage.TYPE_INT_ARGB)
        val g = output.createGraphics()
        try {
            g.drawImage(source, 0, 0, null)

            val w = source.width
            val h = source.height

            // Mask rectangles are given as fractions of the image size.
            for (rect in masks) {
                // Fractions are clamped to 0..1 before scaling, and the far edge is clamped to at
                // least the near edge. For example, x=0.9 and width=0.3 on a 200-px-wide image
                // give x0=180 and x1=200, a 20-px band.
                val x0 = (rect.x.coerceIn(0.0, 1.0) * w).roundToInt().coerceIn(0, w)
                val y0 = (rect.y.coerceIn(0.0, 1.0) * h).roundToInt().coerceIn(0, h)
                val x1 = ((rect.x + rect.width).coerceIn(0.0, 1.0) * w).roundToInt().coerceIn(x0, w)
                val y1 = ((rect.y + rect.height).coerceIn(0.0, 1.0) * h).roundToInt().coerceIn(y0, h)
                val mw = x1 - x0
                val mh = y1 - y0
                // Rectangles left with no area after clamping, such as those with a negative
                // width, are skipped.
                if (mw <= 0 || mh <= 0) continue

                g.color = DARK_FILL
                g.fillRect(x0, y0, mw, mh)
                g.color = BORDER_COLOR
                // drawRect covers width+1 pixels, so subtracting one keeps the outline inside the
                // filled area.
                g.drawRect(x0, y0, (mw - 1).coerceAtLeast(0), (mh - 1).coerceAtLeast(0))
            }
        } finally {
            // The graphics context is released even if drawing throws.
            g.dispose()
        }
        val out = ByteArrayOutputStream()
        // The masked result is written as PNG whatever format came in.
        ImageIO.write(output, "png", out)
        return out.toByteArray()
    }

    companion object {
        private val DARK_FILL = Color(24, 28, 38, 255)
        private val BORDER_COLOR = Color(59, 68, 86, 255)
    }
}
