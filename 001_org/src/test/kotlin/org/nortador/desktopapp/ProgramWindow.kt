package org.nortador.desktopapp

import org.junit.jupiter.api.Assumptions.assumeTrue

/**
 * The shared program's window on its X display, clicked with xdotool (java.awt.Robot clicks do not
 * reach it). The window is the toolbar with the notices under it, right-aligned at the top of the
 * screen; positions are taken from its right edge.
 */
internal object ProgramWindow {

    fun xdotool(vararg args: String): String {
        val run = ProcessBuilder("xdotool", *args).redirectErrorStream(true).start()
        return run.inputStream.bufferedReader().readText().also { run.waitFor() }
    }

    /** The window's id and its size, while it shows. */
    fun shown(): Pair<String, Pair<Int, Int>>? {
        assumeTrue(runCatching { ProcessBuilder("xdotool", "version").start().waitFor() == 0 }.getOrDefault(false), "needs xdotool")
        val pid = RunningProgram.request("GET", "${RunningProgram.LOCAL_SERVER}/getdapid").second.trim()
        return xdotool("search", "--onlyvisible", "--pid", pid, "--name", "^Nortador$").lines().firstOrNull { it.isNotBlank() }
            ?.let { window ->
                val size = Regex("""Geometry: (\d+)x(\d+)""").find(xdotool("getwindowgeometry", window)) ?: return null
                window to (size.groupValues[1].toInt() to size.groupValues[2].toInt())
            }
    }

    /** Clicks [fromRight] pixels left of the window's right edge, [y] below its top. */
    fun clickFromRight(window: Pair<String, Pair<Int, Int>>, fromRight: Int, y: Int) {
        xdotool("mousemove", "--window", window.first, (window.second.first - fromRight).toString(), y.toString(), "click", "1")
    }
}
