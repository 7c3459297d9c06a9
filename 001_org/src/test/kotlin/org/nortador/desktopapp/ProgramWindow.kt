package org.nortador.desktopapp

import java.io.File
import javafx.geometry.Rectangle2D
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.nortador.sharedui.utils.calculateOverlayScaleFactor

/**
 * The shared program's window on its X display, clicked with xdotool (java.awt.Robot clicks do not
 * reach it). The window is the toolbar with the notices under it, right-aligned at the top of the
 * screen; positions are taken from its right edge, at the program's design size, which it scales to
 * the screen (calculateOverlayScaleFactor).
 */
internal object ProgramWindow {

    private fun xdotool(vararg args: String): String {
        val run = ProcessBuilder("xdotool", *args).redirectErrorStream(true).start()
        // Output is read to the end before waitFor, so a full pipe cannot block xdotool.
        return run.inputStream.bufferedReader().readText().also { run.waitFor() }
    }

    /** The program's scale on this screen. */
    val scale by lazy {
        // getdisplaygeometry prints "width height", for example "640 480", which gives a 640 x 480
        // rectangle to scale for.
        xdotool("getdisplaygeometry").trim().split(" ").map { it.toDouble() }
            .let { (width, height) -> Rectangle2D(0.0, 0.0, width, height).calculateOverlayScaleFactor() }
    }

    /** The window's id and its size, while it shows. */
    fun shown(): Pair<String, Pair<Int, Int>>? {
        // Skips the test, rather than failing it, where xdotool cannot run.
        assumeTrue(runCatching { ProcessBuilder("xdotool", "version").start().waitFor() == 0 }.getOrDefault(false), "needs xdotool")
        val pid = RunningProgram.request("GET", "${RunningProgram.LOCAL_SERVER}/getdapid").second.trim()
        // Only visible windows of the program's process named exactly Nortador; the first id found
        // is taken.
        return xdotool("search", "--all", "--onlyvisible", "--pid", pid, "--name", "^Nortador$").lines().firstOrNull { it.isNotBlank() }
            ?.let { window ->
                val size = Regex("""Geometry: (\d+)x(\d+)""").find(xdotool("getwindowgeometry", window)) ?: return null
                // The answer is null while the window does not show or its geometry cannot be
                // read; callers poll or assert on that.
                window to (size.groupValues[1].toInt() to size.groupValues[2].toInt())
            }
    }

    /** Clicks [fromRight] left of the window's right edge, [y] below its top. */
    fun clickFromRight(window: Pair<String, Pair<Int, Int>>, fromRight: Int, y: Int) {
        // Relative to the window. For example, width 400 with fromRight 136 at scale 1.5 gives x =
        // 400 - 204 = 196.
        val x = (window.second.first - fromRight * scale).toInt()
        xdotool("mousemove", "--window", window.first, x.toString(), (y * scale).toInt().toString(), "click", "1")
    }

    /**
     * The text tesseract reads on the screen of X display [display], taken there by java.awt.Robot and
     * drawn at twice its size (tesseract misses the notices' small text at the screen's own size).
     */
    fun screenText(display: String = System.getenv("DISPLAY")): String {
        assumeTrue(runCatching { ProcessBuilder("tesseract", "--version").start().waitFor() == 0 }.getOrDefault(false), "needs tesseract")
        val java = File(System.getProperty("java.home"), "bin/java").path
        // The JDK launcher runs the single source file directly; its PNG goes through the pipe
        // into tesseract's stdin.
        val run = ProcessBuilder("sh", "-c", "'$java' '${screenshotSource.path}' | tesseract stdin stdout")
            .apply { environment()["DISPLAY"] = display; environment()["OMP_THREAD_LIMIT"] = "1" }
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        return run.inputStream.bufferedReader().readText().also { run.waitFor() }
    }

    /** The screenshot program screenText runs with the JDK's source launcher, written once. */
    private val screenshotSource by lazy {
        // Written once per test JVM and deleted when it exits.
        File.createTempFile("Screenshot", ".java").apply {
            deleteOnExit()
            writeText(
                """import java.awt.*; import java.awt.image.BufferedImage;
                public class Screenshot { public static void main(String[] args) throws Exception {
                BufferedImage screen = new Robot().createScreenCapture(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()));
                BufferedImage twice = new BufferedImage(screen.getWidth() * 2, screen.getHeight() * 2, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = twice.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(screen, 0, 0, twice.getWidth(), twice.getHeight(), null);
                javax.imageio.ImageIO.write(twice, "png", System.out); } }"""
            )
        }
    }
}
