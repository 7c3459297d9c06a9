package org.nortador.solouihelper.mac.foundation

import org.rococoa.ObjCClass
import org.rococoa.Rococoa
import org.rococoa.cocoa.foundation.NSArray
import org.rococoa.cocoa.foundation.NSObject

/**
 * The Cocoa application object (macOS only), through Rococoa.
 */
abstract class NSApplication : NSObject() {

    /**
     * The class-side methods of NSApplication.
     */
    interface _Class : ObjCClass {
        fun sharedApplication(): NSApplication
    }

    /**
     * The app's windows, in no particular order.
     */
    abstract fun windows(): NSArray?

    companion object {
        // Resolved on first use, so nothing touches the Objective-C runtime until
        // sharedApplication is called.
        private val CLASS: _Class by lazy { Rococoa.createClass("NSApplication", _Class::class.java) }

        fun sharedApplication(): NSApplication = CLASS.sharedApplication()
    }
}
