/*
 * Packs the logs directory, and the crash directory if one is given, into one zip archive. zipLogs
 * opens the archive and walks each directory recursively through compressDirectory, which adds
 * every regular file that passes a filename filter under a "logs/" or "crashes/" prefix. Crash
 * entries are written after all log entries, and only crash files whose names match the crash
 * pattern are kept.
 */
package org.nortador.desktopapp.log

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class LogsDirectoryPackager(logsDirectoryPath: String, crashDirectoryPath: String?) {
    private val logsDirectory = File(logsDirectoryPath)
    private val crashDirectory = crashDirectoryPath?.let(::File)

    /**
     * matchEntire means the whole filename must fit, ignoring case, e.g. "MM-Desktop-2.ips".
     */
    private val crashFilenameRegex = Regex("(?:Nortador Origin|mm[ -]desktop).*.ips", RegexOption.IGNORE_CASE)

    fun zipLogs(zipFile: File) {
        ZipOutputStream(FileOutputStream(zipFile)).use { zipOutputStream ->
            compressDirectory("logs", logsDirectory, logsDirectory, zipOutputStream)
            crashDirectory?.let { crashDirectory ->
                compressDirectory("crashes", crashDirectory, crashDirectory, zipOutputStream) { filename ->
                    crashFilenameRegex.matchEntire(filename) != null
                }
            }
        }
    }

    private fun compressDirectory(
        prefix: String,
        currentFile: File,
        baseFile: File,
        zipOutputStream: ZipOutputStream,
        filenameMatcher: (String) -> Boolean = { true }
    ) {
        if (currentFile.isDirectory) {
            // A null listing (unreadable directory) becomes empty, so that branch adds nothing;
            // baseFile stays fixed so paths stay relative to the walked root.
            currentFile.listFiles().orEmpty().forEach {
                compressDirectory(prefix, it, baseFile, zipOutputStream, filenameMatcher)
            }
        } else if (filenameMatcher(currentFile.name)) {
            val fileInputStream = FileInputStream(currentFile)

            // E.g. base /x/logs and file /x/logs/a/b.log give "a/b.log", stored as "logs/a/b.log".
            val entryPath = currentFile.relativeTo(baseFile).path.replace("\\", "/") // zip entries use forward slashes

            val entry = ZipEntry("$prefix/$entryPath")
            zipOutputStream.putNextEntry(entry)

            // Only the file stream is closed here; the zip stream stays open for later entries,
            // and closeEntry must end this entry before the next putNextEntry.
            fileInputStream.use { it.copyTo(zipOutputStream) }

            zipOutputStream.closeEntry()
        }
    }
}
