/*
 * Finds the native window behind a JavaFX Stage and, on macOS, the matching NSWindow so its
 * collection behavior can be set. The handle comes from the private peer field read by reflection,
 * and it is matched against the ids of the application's windows.
 */
package org.nortador.desktopapp.view

import com.sun.javafx.tk.quantum.WindowStage
import javafx.stage.Stage
import javafx.stage.Window
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.solouihelper.mac.foundation.NSApplication
import org.nortador.solouihelper.mac.foundation.NSWindow
import org.rococoa.Rococoa

val Stage.nativeWindowId: Long
get() {
    // Throws IllegalStateException when the stage is not showing.
    check(isShowing) { "Stage $this must be showing" }

    val peerField = Window::class.java.getDeclaredField("peer").apply { isAccessible = true }
    val peer = peerField[this] ?: error("Native window not found, 'peer' == null")
    // A peer that is not a WindowStage throws ClassCastException.
    return (peer as WindowStage).platformWindow.nativeWindow
}

val Stage.nativeMacWindow: NSWindow
get() {
    check(HostOS.hostOs == OS.MacOS) { "Platform must be Mac" }
    val windowId = nativeWindowId
    val windowsArray = NSApplication.sharedApplication().windows() ?: error("Native window not found, application windows array == null")
    val windows = (0 until windowsArray.count()).map { Rococoa.cast(windowsArray.objectAtIndex(it), NSWindow::class.java) }
    // Throws NoSuchElementException when no window id matches.
    return windows.first { it.id().toLong() == windowId }
}

fun Stage.makeAvailableOnAllSpaces() {
    // Cocoa collection-behavior bit mask applied to the native window
    val behaviorMask = 81
    with(nativeMacWindow) {
        setCollectionBehavior(behaviorMask)
        // Reads the value back, failing with IllegalStateException if it was not kept.
        check(collectionBehavior() == behaviorMask) { "Collection behavior not applied" }
    }
}
