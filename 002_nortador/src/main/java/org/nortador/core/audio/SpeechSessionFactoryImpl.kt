/*
 * Creates SpeechSessionImpl instances, giving each the next ordinal from a shared counter and a
 * lazily fetched encryptor. It also records, by weak reference, the created session with the
 * highest ordinal.
 */
package org.nortador.core.audio

import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

import org.nortador.core.analytics.AnalyticsSpeechSessionResultLogger
import org.nortador.core.spacecontextservice.SpaceContextService
import org.nortador.core.usecase.EncryptorLifecycleUseCase

class SpeechSessionFactoryImpl(
    private val spaceContextService: SpaceContextService,
    private val encryptorLifecycleUseCase: EncryptorLifecycleUseCase,
    private val resultLogger: AnalyticsSpeechSessionResultLogger,
) : SpeechSessionFactory {
    /**
     * Weak reference, so remembering the latest session does not stop it from being garbage
     * collected.
     */
    private val lastSession = MutableStateFlow<WeakReference<SpeechSession>?>(null)
    /**
     * getAndIncrement hands out 0, 1, 2 and so on, so ordinals are unique even under concurrent
     * calls.
     */
    private val sessionsCount = AtomicInteger(0)

    override fun create(audioConfig: AudioFormat): SpeechSession {
        // The encryptor is wrapped in lazy, so it is not fetched from the use case while creating
        // the session.
        val impl = SpeechSessionImpl(
            spaceContextService = spaceContextService,
            audioConfig = audioConfig,
            ordinal = sessionsCount.getAndIncrement(),
            encryptor = lazy { encryptorLifecycleUseCase.encryptor },
            resultLogger = resultLogger
        )
        // The new session replaces the stored one only if its ordinal is higher: stored 3 and new
        // 4 replaces it. If the old referent has been collected, get() yields null and -1 is used,
        // so any new session wins.
        lastSession.update { prev ->
            if (impl.ordinal > (prev?.get()?.ordinal ?: -1)) WeakReference(impl) else prev
        }
        return impl
    }
}
