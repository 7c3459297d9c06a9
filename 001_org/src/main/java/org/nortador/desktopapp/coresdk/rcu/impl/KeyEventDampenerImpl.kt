/*
 * Drops repeated presses of selected key codes. allow passes any code outside the set, and passes
 * a tracked code only if more than the configured interval has passed since its last accepted
 * press. Each tracked code has its own mutex and timestamp.
 */
package org.nortador.desktopapp.coresdk.rcu.impl

import java.util.Calendar
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import mu.KotlinLogging
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEventDampener

class KeyEventDampenerImpl(
    keyCodes: Set<KeyCode>,
    private val config: StageConfig,
) : KeyEventDampener {
    private val keyCodesMap = keyCodes.associateWith { DampenerValue() }.toMutableMap()
    private val logger = KotlinLogging.logger { }
    override suspend fun allow(code: KeyCode): Boolean =
        if (!keyCodesMap.containsKey(code))
            true
        else {
            val value = keyCodesMap.getValue(code)
            value.mutex.withLock {
                val currentTimestamp = Calendar.getInstance().timeInMillis
                // The timestamp starts at 0, so the first press passes. A rejected press leaves
                // the timestamp unchanged, so with a 300 ms interval, presses at 0, 200 and 350 ms
                // give allow, deny, allow.
                val result = currentTimestamp - value.timestamp > config.applicationConfig.intervalBetweenConsecutiveKeyPresses
                if (result)
                    value.timestamp = currentTimestamp
                else
                    logger.debug { "Code: $code will not be processed as it is multiple times pressed" }
                result
            }
        }

    private class DampenerValue() {
        val mutex = Mutex()
        var timestamp: Long = 0
    }
}
