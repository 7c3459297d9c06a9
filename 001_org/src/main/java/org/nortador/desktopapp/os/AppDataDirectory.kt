package org.nortador.desktopapp.os

import java.io.File

import net.harawata.appdirs.AppDirs
import net.harawata.appdirs.AppDirsFactory

import org.nortador.desktopapp.config.AppConfig

object AppDataDirectory {

    private val appDirs: AppDirs = AppDirsFactory.getInstance()
    private var dataDir: String? = null

    /**
     * Must run before appDataDirectory is read and before anything reads the DESKTOP_APP_DIR system
     * property; the directory is created here if absent.
     */
    fun init(appConfig: AppConfig) {
        val dataDir = appDirs.getUserDataDir(appConfig.appName, null, appConfig.appVendor)
        System.setProperty(
            "DESKTOP_APP_DIR",
            dataDir
        )
        File(dataDir).mkdirs()
        this.dataDir = dataDir
    }

    val appDataDirectory: String
        // Throws NullPointerException when init has not been called yet.
        get() = dataDir!!

}
