/*
 * Maps the stored FTUE record, which holds two optional epoch-millisecond timestamps, to a FtueDao
 * state and back, and exposes the current state as a StateFlow. The flow is seeded by reading
 * storage at construction. Each update writes the record first and then publishes the same state
 * to the flow.
 */
package org.nortador.desktopapp.storage.modernimpl

import java.time.Instant

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

import org.nortador.desktopapp.storage.FtueData
import org.nortador.sharedui.viewmodels.usecases.Available
import org.nortador.sharedui.viewmodels.usecases.Completed
import org.nortador.sharedui.viewmodels.usecases.FtueDao
import org.nortador.sharedui.viewmodels.usecases.Scheduled

class FtueDaoModernImpl(private val preferencesFileStorage: PreferencesFileStorage) : FtueDao {

    /**
     * Calls read() during construction, so building this object may write the default record to
     * storage.
     */
    private val _state = MutableStateFlow(read())
    override val state: StateFlow<FtueDao.State> = _state.asStateFlow()

    private fun get(): FtueData =
        preferencesFileStorage.ftueData ?: DefaultEntities.defaultFtueData.also { preferencesFileStorage.ftueData = it }

    /**
     * Both timestamps null gives Available.
     */
    private fun read(): FtueDao.State =
        get().let { ftue ->
            when {
                // completedOn is checked first. If both timestamps are set, for example
                // completedOn=5000 and remindOn=9000, the state is Completed at 5000 ms.
                ftue.completedOn != null -> Completed(Instant.ofEpochMilli(ftue.completedOn))
                ftue.remindOn != null -> Scheduled(Instant.ofEpochMilli(ftue.remindOn))
                else -> Available
            }
        }

    override fun update(state: FtueDao.State) {
        // Each branch sets at most one timestamp. For example, Scheduled at epoch 1000 ms is
        // stored as completedOn=null and remindOn=1000, which read() turns back into Scheduled.
        // The flow is updated only after the storage write returns, so an exception from that
        // write leaves the flow unchanged.
        when (state) {
            Available -> {
                FtueData(completedOn = null, remindOn = null)
            }

            is Completed -> {
                FtueData(completedOn = state.date.toEpochMilli(), remindOn = null)
            }

            is Scheduled -> {
                FtueData(completedOn = null, remindOn = state.date.toEpochMilli())
            }
        }.also { dao -> preferencesFileStorage.ftueData = dao }.also { _state.update { state } }
    }
}
