/*
 * Wraps a single JDBC connection to an SQLite file that holds a log table of id, timestamp and
 * blob entry rows. The connection is opened and the table is created when the object is built. If
 * opening fails, the connection stays null: insert, vacuum and the query do nothing, the query
 * returns an empty list and delete returns false. Insert, query and delete catch and log
 * SQLException instead of throwing it.
 */
package org.nortador.desktopapp.storage.modernimpl

import mu.KotlinLogging
import java.io.File
import java.nio.file.Paths
import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException
import kotlin.io.path.absolutePathString

class SqliteDatabase(path: String) {

    /**
     * The file is always path/mm-desktop.db, resolved to an absolute path, which deleteDatabase
     * reuses.
     */
    private val databasePath = Paths.get(path, DATABASE_FILE_NAME).absolutePathString()
    private val logger = KotlinLogging.logger {}

    private val connection: Connection? = try {
        DriverManager
            .getConnection("jdbc:sqlite:$databasePath")
            ?.also { connection ->
                connection.metaData
                connection.createStatement().use { statement ->
                    try {
                        // IF NOT EXISTS lets this run on every start against an existing file
                        // without an error.
                        statement.execute(CREATE_TABLE_SQL)
                    } catch (ex: SQLException) {
                        logger.error(ex) { "Unable to create emergency logger temporary table" }
                    }
                }
            }
    } catch (ex: SQLException) {
        logger.error(ex) { "Unable to open or create emergency logger database" }
        null
    }

    @Throws(SQLException::class)
    fun deleteDatabase() {
        connection?.close()
        // Closing first releases the open handle on the file before the file is removed.
        File(databasePath).delete()
    }

    fun insert(timestamp: Long, entry: ByteArray) {
        try {
            connection?.prepareStatement("INSERT INTO log (timestamp, entry) VALUES(?, ?);")?.use { statement ->
                statement.setLong(1, timestamp)
                statement.setBytes(2, entry)
                statement.executeUpdate()
            }
        } catch (ex: SQLException) {
            logger.error(ex) { "Unable to insert log entry in the database" }
        }
    }

    fun queryAll(limit: Int): List<Triple<Long, Long, ByteArray>> {
        // A zero or negative limit returns early, before it can be put into the LIMIT clause.
        if (limit <= 0) {
            return emptyList()
        }

        return try {
            // Rows come back oldest timestamp first as (id, timestamp, entry). A null connection
            // yields an empty list.
            connection?.createStatement()?.use { statement ->
                statement.executeQuery("SELECT id, timestamp, entry FROM log ORDER BY timestamp ASC LIMIT $limit;")
                    .let { resultSet ->
                        mutableListOf<Triple<Long, Long, ByteArray>>().apply {
                            while (resultSet.next()) {
                                val id = resultSet.getLong(1)
                                val timestamp = resultSet.getLong(2)
                                val entry = resultSet.getBytes(3)

                                this.add(Triple(id, timestamp, entry))
                            }
                        }
                    }
            } ?: emptyList()
        } catch (ex: SQLException) {
            logger.error(ex) { "Unable to query log entries in the database" }
            emptyList()
        }
    }

    fun vacuumDatabase() {
        connection?.createStatement()?.use { statement ->
            try {
                statement.execute(VACUUM_SQLITE)
            } catch (ex: SQLException) {
                logger.error(ex) { "Unable to vacuum sqlite database" }
            }
        }
    }

    fun delete(id: Long): Boolean {
        return try {
            connection?.createStatement()?.use { statement ->
                statement.executeUpdate("DELETE FROM log WHERE id = $id;") > 0
            } ?: false
        } catch (ex: SQLException) {
            logger.error(ex) { "Unable to delete old log entry" }
            false
        }
    }

    companion object {
        const val DATABASE_FILE_NAME = "mm-desktop.db"
        const val CREATE_TABLE_SQL = """
            CREATE TABLE IF NOT EXISTS log (
                id integer PRIMARY KEY,
                timestamp integer NOT NULL,
                entry blob NOT NULL
            );
        """
        /**
         * VACUUM rebuilds the file to give back space freed by deleted rows.
         */
        const val VACUUM_SQLITE = "VACUUM;"
    }
}
