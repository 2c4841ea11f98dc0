/*
 * Checks that ImageRedactor.applyMasks does three things: it paints fractional rectangles onto a
 * PNG in a dark fill with a lighter border inside, it returns the very same array when there are
 * no masks, and it throws on bytes it cannot read.
 */
package app.review

import com.altatix.client.request.MaskRectRequest
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

class ImageRedactorTest {
    @Test
    fun `masks given as fractions black out their part of the picture, with a border inside`() {
        val white = BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB).apply {
            createGraphics().run { color = Color.WHITE; fillRect(0, 0, 400, 200); dispose() }
        }
        val png = ByteArrayOutputStream().also { ImageIO.write(white, "png", it) }.toByteArray()
        // On a 400x200 image, the first mask covers x 100..299 and y 0..99. The second has a
        // negative width, and the probe at (200, 190) shows it leaves that area white.
        val masks = listOf(MaskRectRequest(0.25, 0.0, 0.5, 0.5), MaskRectRequest(0.9, 0.9, -0.5, 0.1))
        val out = ImageIO.read(ImageRedactor().applyMasks(png, masks).inputStream())
        val fill = Color(24, 28, 38).rgb
        val border = Color(59, 68, 86).rgb
        assertEquals(
            listOf(fill, border, border, Color.WHITE.rgb, Color.WHITE.rgb, Color.WHITE.rgb),
            listOf(200 to 50, 100 to 0, 299 to 99, 300 to 50, 200 to 100, 200 to 190).map { (x, y) -> out.getRGB(x, y) },
        )
        // assertSame: an empty mask list hands back the input array itself, not a copy.
        assertSame(png, ImageRedactor().applyMasks(png, emptyList()))
        val garbage = byteArrayOf(1, 2, 3)
        // Masks that cannot be applied fail rather than hand back the unmasked bytes.
        assertThrows(IllegalArgumentException::class.java) { ImageRedactor().applyMasks(garbage, masks) }
    }
}
