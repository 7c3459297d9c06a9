/*
 * During T1, deletes native library leftovers from the directory named by the Koin property
 * datadir. It removes that directory's libs subfolder and every top-level .dll or .dylib file.
 */
package org.nortador.desktopapp.startup.early.impl

import java.io.File
import java.util.Locale
import org.koin.java.KoinJavaComponent
import org.nortador.desktopapp.startup.early.StartUpHook

class NativeLibrariesManager : StartUpHook {

    override fun runStartupHookAtT1() {
        cleanUpStaleNativeLibraries()
    }

    private fun cleanUpStaleNativeLibraries() {
        // When the property is unset, nothing is deleted.
        val appDir = KoinJavaComponent.getKoin().getProperty<String>("datadir") ?: return

        // Remove stale native libraries left in the data dir
        val oldLibsDir = File(appDir, "libs")
        oldLibsDir.deleteRecursively()

        val files = File(appDir).listFiles()
        files?.filter { it.isFile }
            ?.filter {
                // Lowercasing makes the match case-insensitive, so LIB.DLL is removed too.
                val ext = it.extension.lowercase(Locale.getDefault())
                ext == "dll" || ext == "dylib"
            }
            ?.map { it.delete() }
    }
}
