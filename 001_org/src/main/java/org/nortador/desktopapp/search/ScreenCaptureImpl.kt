package org.nortador.desktopapp.search

import java.io.File
import javafx.stage.Screen
import org.nortador.desktopapp.os.HostOS
import org.nortador.sharedui.search.ScreenCapture
import org.nortador.solouihelper.SoloScreenCaptureHelper

class ScreenCaptureImpl(
    private val soloScreenCaptureHelper: SoloScreenCaptureHelper,
    private val hostOs: HostOS
) : ScreenCapture {
    /**
     * Capture permission is inferred from whether the helper can list any screens at all.
     */
    override fun isPermissionGranted(): Boolean =
        soloScreenCaptureHelper.listScreens().isNotEmpty()

    override fun capture(screen: Screen, x: Double, y: Double, w: Double, h: Double): File {
        val screenCaptureHelperScreen = findScreen(soloScreenCaptureHelper.listScreens(), screen)

        // The x, y, w, h values are fractions of the screen; scale them using the screen width and height
        //  reported by the screen capture helper utility
        val xPx = (x * screenCaptureHelperScreen.width).toInt()
        // toInt truncates toward zero, e.g. y = 0.5 on a 1080-high screen gives 540, and 0.3333
        // gives 359.
        val yPx = (y * screenCaptureHelperScreen.height).toInt()
        val wPx = (w * screenCaptureHelperScreen.width).toInt()
        val hPx = (h * screenCaptureHelperScreen.height).toInt()

        val filename =
            soloScreenCaptureHelper.capture(screenCaptureHelperScreen, xPx, yPx, wPx, hPx)

        // The helper returns a path; the file is not checked for existence here.
        return File(filename)
    }

    private fun findScreen(
        helperScreens: List<org.nortador.solouihelper.Screen>,
        screen: Screen
    ): org.nortador.solouihelper.Screen {
        if (hostOs.hostOs.isWindows())
            return findScreenWindows(helperScreens, screen)

        // Find the helper screen whose frame matches the JavaFX screen bounds exactly.
        for (item in helperScreens) {
            // Doubles are compared exactly, so any scaling difference between the two sources
            // makes the screen unmatched and ends in the exception below.
            if (item.frameX != screen.bounds.minX)
                continue
            if (item.frameY != screen.bounds.minY)
                continue
            if (item.frameW != screen.bounds.width)
                continue
            if (item.frameH != screen.bounds.height)
                continue
            return item
        }

        throw IllegalStateException("Error finding the screen to capture")
    }

    private fun findScreenWindows(
        helperScreens: List<org.nortador.solouihelper.Screen>,
        screen: Screen
    ): org.nortador.solouihelper.Screen {

        // About the algorithm below
        //
        // The algorithm below attempts to match on the index position of the screen if it were spatially ordered by minX and minY values.
        //
        //  1. Space the screen min x and min y values in groups and sort.
        //  2. Find what group our screen being captured is in: hPos and vPos (in the above spaced/sorted format).
        //  3. Space the secondary screen capture helper min x and min y values in groups and sort.
        //  4. Find the min x and min y values by the above group indexes.
        //  5. Form the intersections of these groups. There should be exactly 1-member to match. If not, there was an error.
        //  6. And return the 1-member that matched.
        //
        // Groups are used since several screens may share the same min x or min y value.


        // Use the JavaFX API and call for available screens
        val screens = Screen.getScreens()!!

        // Space (aka group) min x and min y. Return the groups sorted by key as a list.
        fun <T, U> spaceBy(list: Collection<T>, selector: (T) -> U): List<Pair<U,List<T>>> where U: Comparable<U> {
            // Sorting by key gives each distinct coordinate a stable rank, e.g. minX values 0,
            // 1920, 0 give two groups at ranks 0 and 1.
            return list.groupBy(selector).toList().sortedBy { (k, _) -> k }
        }

        // From JavaFX
        val screensHSorted = spaceBy(screens) { screen -> screen.bounds.minX }
        val screensVSorted = spaceBy(screens) { screen -> screen.bounds.minY }

        // Find the screen JavaFX is reporting on the groups and sorted list of min-X values
        val hPos = screensHSorted.mapIndexedNotNull { index, (_, list) -> if (list.any { screenX -> screenX == screen }) index else null }.firstOrNull()  ?: throw IllegalStateException("Error finding the screen to capture")
        val vPos = screensVSorted.mapIndexedNotNull { index, (_, list) -> if (list.any { screenY -> screenY == screen }) index else null }.firstOrNull() ?:throw IllegalStateException("Error finding the screen to capture")

        // Helper frames are grouped on their own coordinates because they need not equal JavaFX
        // bounds on Windows, only keep the same spatial order.
        val schScreensHSorted = spaceBy(helperScreens) { screen -> screen.frameX }
        val schScreensVSorted = spaceBy(helperScreens) { screen -> screen.frameY }

        // Filter out the one that matches from earlier and form intersection
        val screensH = schScreensHSorted.mapIndexedNotNull { index, (_, list) -> if (index == hPos) list else null }.firstOrNull() ?:throw IllegalStateException("Error finding the screen to capture")
        // Group index vPos is reused across lists, so matching assumes both sources report the
        // same number of distinct row and column origins.
        val screensV = schScreensVSorted.mapIndexedNotNull { index, (_, list) -> if (index == vPos) list else null }.firstOrNull() ?:throw IllegalStateException("Error finding the screen to capture")

        // A screen sharing its column with another and its row with a third is singled out only by
        // the intersection of both groups; intersect yields a set, so duplicates collapse.
        val finalList = screensH.intersect(screensV)

        // The check runs only when JVM assertions are enabled; otherwise the first of several
        // matches is returned.
        assert(finalList.size == 1) { // Ensure one screen was found
            "Multiple screens matched"
        }

        // If the intersection is empty this throws NoSuchElementException rather than the
        // IllegalStateException used elsewhere.
        return finalList.first()
    }

}
