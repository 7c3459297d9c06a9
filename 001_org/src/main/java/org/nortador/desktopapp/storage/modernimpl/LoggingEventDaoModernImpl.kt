/*
 * Persists logback events in the SQLite log table and drains them back in oldest-first batches.
 * Each event is turned into a LoggingEventVO and stored as Java-serialized bytes, keyed by its
 * timestamp. getBatch reads rows, deserializes them and then deletes the rows it returned.
 */
package org.nortador.desktopapp.storage.modernimpl

import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.classic.spi.LoggingEventVO
import org.nortador.desktopapp.storage.LoggingEventDao
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

class LoggingEventDaoModernImpl(
    private val database: SqliteDatabase
) : LoggingEventDao {

    override fun add(loggingEvent: ILoggingEvent) {
        val eventToSerialize = LoggingEventVO.build(loggingEvent)

        database.insert(loggingEvent.timeStamp, eventToSerialize.serialize())
    }

    override fun getBatch(size: Int): List<ILoggingEvent> {
        val result = database.queryAll(size)

        // Rows are deleted only after every row has been deserialized. For example, getBatch(3) on
        // five stored rows returns the three oldest and leaves two. A failed read or cast throws
        // before any row is removed.
        return result.map { (_, _, serialized) ->
            serialized.deserialize()
        }.also {
            result.forEach { (id) ->
                database.delete(id)
            }
        }
    }

    override fun cleanup() {
        database.vacuumDatabase()
    }

    private fun LoggingEventVO.serialize(): ByteArray {
        val byteArrayStream = ByteArrayOutputStream()
        ObjectOutputStream(byteArrayStream).use {
            it.writeObject(this)
            it.flush()
        }

        return byteArrayStream.toByteArray()
    }

    private fun ByteArray.deserialize(): LoggingEventVO {
        return ObjectInputStream(this.inputStream()).use {
            it.readObject() as LoggingEventVO
        }
    }
}
