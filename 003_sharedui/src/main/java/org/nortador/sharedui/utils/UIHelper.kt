/*
 * Declares window-control operations; the Int results follow the RESULT_ constants, where zero
 * means success and negatives mean failure.
 */
package org.nortador.sharedui.utils

interface UIHelper {
    fun setWindowFlags()
    fun activateWindow()
    fun show()
    fun deactivateWindow(): Int
    fun unHide()
    fun minimize(): Int
    fun restore(): Int
    fun activateWindow(windowTitle: String): Int

    companion object {
        const val RESULT_OK = 0
        const val RESULT_ERROR_APP_NOT_FOUND = -1
        const val RESULT_ERROR_FAILED = -2
    }
}
