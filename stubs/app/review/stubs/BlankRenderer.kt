// Stand-in for the renderer that turns a PR video's scene page or video into an animated GIF and a
// poster: it draws one blank 960x540 frame with the scene's title into both.
package app.review.stubs

import com.altatix.bugreview.test.video.PrVideoPostProcessor
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO

class BlankRenderer : PrVideoPostProcessor {
    override suspend fun produceArtifacts(input: Path, output: Path): PrVideoPostProcessor.Artifacts {
        val page = Files.readString(input)
        val title = Regex("<title>(.*?)</title>", RegexOption.IGNORE_CASE).find(page)?.groupValues?.get(1)
        return draw(title ?: input.fileName.toString(), output)
    }

    override suspend fun rebuildArtifacts(input: Path, output: Path): PrVideoPostProcessor.Artifacts =
        draw(input.fileName.toString(), output)

    private fun draw(title: String, output: Path): PrVideoPostProcessor.Artifacts {
        val frame = BufferedImage(960, 540, BufferedImage.TYPE_INT_RGB)
        frame.createGraphics().apply {
            color = Color.WHITE
            fillRect(0, 0, 960, 540)
            color = Color.BLACK
            font = Font(Font.SANS_SERIF, Font.PLAIN, 28)
            drawString(title, 40, 270)
            dispose()
        }
        val gif = output.resolve("rendered.gif")
        val poster = output.resolve("rendered-poster.png")
        ImageIO.write(frame, "gif", gif.toFile())
        ImageIO.write(frame, "png", poster.toFile())
        return PrVideoPostProcessor.Artifacts(poster = poster, gif = gif)
    }
}
