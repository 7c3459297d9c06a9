package org.nortador.solouihelper

import java.awt.GraphicsEnvironment
import java.awt.image.BufferedImage
import java.io.File
import javafx.scene.image.PixelFormat
import javafx.scene.robot.Robot
import javax.imageio.ImageIO
import mu.KotlinLogging

/**
 * Lists the displays and captures a region of one into a PNG file, with the JavaFX Robot (which
 * needs a display, and on macOS the screen recording permission). The capture runs on the JavaFX
 * thread, where the spotlight calls it; java.awt.Robot would wait there for the GTK lock that
 * thread holds on Linux.
 */
class SoloScreenCaptureHelper {
    private val logger = KotlinLogging.logger { }

    /**
     * Empty when there is no display to capture.
     */
    fun listScreens(): List<Screen> {
        // Without a display, the screen devices cannot be queried, so an empty list is returned
        // first.
        if (GraphicsEnvironment.isHeadless()) return emptyList()
        return runCatching {
            GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.map { device ->
                val configuration = device.defaultConfiguration
                val bounds = configuration.bounds
                // On a 2x display, bounds 1440 wide give a width of 2880 pixels.
                val scaleX = configuration.defaultTransform.scaleX
                val scaleY = configuration.defaultTransform.scaleY
                Screen(
                    id = device.iDstring,
                    frameX = bounds.x.toDouble(),
                    frameY = bounds.y.toDouble(),
                    frameW = bounds.width.toDouble(),
                    frameH = bounds.height.toDouble(),
                    width = (bounds.width * scaleX).toInt(),
                    height = (bounds.height * scaleY).toInt(),
                )
            }
        }.onFailure { logger.error(it) { "Cannot list screens" } }
            .getOrDefault(emptyList())
    }

    /**
     * Captures the region of [screen] at pixel offset ([x], [y]) and pixel size [w] x [h], and
     * returns the path of the PNG file it wrote.
     */
    fun capture(screen: Screen, x: Int, y: Int, w: Int, h: Int): String {
        // Checked against the current displays, so a screen that was listed and then unplugged
        // fails here with IllegalStateException.
        check(GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.any { it.iDstring == screen.id }) {
            "Screen ${screen.id} is gone"
        }
        // The Robot takes the region in desktop coordinates and answers it in screen pixels
        val scaleX = screen.frameW / screen.width
        // Pixels to desktop units: with frameW 1440 and width 2880, scaleX is 0.5, so pixel x 200
        // becomes frameX + 100.
        val scaleY = screen.frameH / screen.height
        // The last argument is false, so the image is returned at the display's pixel size and not
        // scaled to the requested size. Sizes are clamped to 1, so a zero-sized region still asks
        // for at least one unit.
        val capture = Robot().getScreenCapture(
            null,
            screen.frameX + x * scaleX,
            screen.frameY + y * scaleY,
            (w * scaleX).coerceAtLeast(1.0),
            (h * scaleY).coerceAtLeast(1.0),
            false,
        )
        val width = capture.width.toInt()
        val height = capture.height.toInt()
        // One ARGB int per pixel, rows stored one after another, each width long.
        val pixels = IntArray(width * height)
        capture.pixelReader.getPixels(0, 0, width, height, PixelFormat.getIntArgbInstance(), pixels, 0, width)
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB).apply { setRGB(0, 0, width, height, pixels, 0, width) }
        // The file is deleted when the JVM exits, so callers must use it before then.
        val file = File.createTempFile("screen-capture-", ".png").apply { deleteOnExit() }
        // ImageIO.write returns false when no writer handles png.
        check(ImageIO.write(image, "png", file)) { "No PNG writer" }
        logger.debug { "Captured ${width}x$height at ($x, $y) of ${screen.id} to $file" }
        return file.absolutePath
    }
}
