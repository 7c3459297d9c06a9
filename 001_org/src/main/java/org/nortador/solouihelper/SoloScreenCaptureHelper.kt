package org.nortador.solouihelper

import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.Robot
import java.io.File
import javax.imageio.ImageIO
import mu.KotlinLogging

/**
 * Lists the displays and captures a region of one into a PNG file, with java.awt.Robot (which
 * needs a display, and on macOS the screen recording permission).
 */
class SoloScreenCaptureHelper {
    private val logger = KotlinLogging.logger { }

    /**
     * Empty when there is no display to capture.
     */
    fun listScreens(): List<Screen> {
        if (GraphicsEnvironment.isHeadless()) return emptyList()
        return runCatching {
            GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.map { device ->
                val configuration = device.defaultConfiguration
                val bounds = configuration.bounds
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
        val device = GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices
            .firstOrNull { it.iDstring == screen.id }
            ?: error("Screen ${screen.id} is gone")
        // Robot takes the region in desktop coordinates
        val scaleX = screen.frameW / screen.width
        val scaleY = screen.frameH / screen.height
        val region = Rectangle(
            (screen.frameX + x * scaleX).toInt(),
            (screen.frameY + y * scaleY).toInt(),
            (w * scaleX).toInt().coerceAtLeast(1),
            (h * scaleY).toInt().coerceAtLeast(1),
        )
        val image = Robot(device).createScreenCapture(region)
        val file = File.createTempFile("screen-capture-", ".png").apply { deleteOnExit() }
        check(ImageIO.write(image, "png", file)) { "No PNG writer" }
        logger.debug { "Captured $region of ${screen.id} to $file" }
        return file.absolutePath
    }
}
