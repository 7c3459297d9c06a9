/*
 * Builds the database file path by joining the given directory with a fixed file name.
 */
package org.nortador.desktopapp.storage.impl

import java.io.File

const val DB_FILE_NAME = "NortadorDesktopAppXodusDatabase"

fun getXodusDatabaseFile(path: String): File = File(path, DB_FILE_NAME)
