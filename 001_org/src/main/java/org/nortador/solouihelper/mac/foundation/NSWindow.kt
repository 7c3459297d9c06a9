package org.nortador.solouihelper.mac.foundation

import org.rococoa.cocoa.foundation.NSObject

/**
 * A Cocoa window (macOS only), through Rococoa: the collection behavior decides on which spaces
 * the window shows.
 */
abstract class NSWindow : NSObject() {
    /**
     * Takes the NSWindowCollectionBehavior bit mask as an Int.
     */
    abstract fun setCollectionBehavior(behavior: Int)

    abstract fun collectionBehavior(): Int
}
