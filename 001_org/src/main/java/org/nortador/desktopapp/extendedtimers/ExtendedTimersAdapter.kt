/*
 * Adapts ExtendedTimersBL to the shared UI's use-case and UI interfaces by forwarding each call to
 * it with the same arguments. The only exception is start, which also passes a locale flow built
 * from the localization service.
 */
package org.nortador.desktopapp.extendedtimers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.sharedui.timers.ExtendedTimersUI
import org.nortador.sharedui.viewmodels.usecases.ExtendedTimersUseCase
import org.nortador.timers.domain.ExtendedTimer
import org.nortador.timers.domain.ExtendedTimersBL
import kotlin.time.Duration

class ExtendedTimersAdapter(
    private val extendedTimersBL: ExtendedTimersBL,
    localizationService: LocalizationService,
): ExtendedTimersUseCase, ExtendedTimersUI {

    /**
     * The flow starts from the service's current locale, so the business layer reads a value
     * before any emission. It collects upstream only while it has subscribers.
     */
    private val locale: StateFlow<String> =
        localizationService.localizationContextFlow.map { it.locale }
            .stateIn(CoroutineScope(Dispatchers.Default), SharingStarted.WhileSubscribed(), localizationService.localizationContextFlow.value.locale)

    /**
     * Reads through to the business layer on every access instead of holding its own flow.
     */
    override val timers: StateFlow<List<ExtendedTimer>>
        get() = extendedTimersBL.timers

    /**
     * Hands over the locale flow itself rather than a snapshot, so later locale changes still
     * reach the business layer.
     */
    override fun start(
        onAdd: (String) -> Unit,
        onRemove: (String) -> Unit
    ) = extendedTimersBL.start(locale, onAdd, onRemove)

    override fun create(
        id: String,
        tag: String?,
        style: ExtendedTimer.Style,
        time: Duration
    ) = extendedTimersBL.create(id, tag, style, time)

    override suspend fun resume(id: String) = extendedTimersBL.resume(id)

    override suspend fun pause(id: String) = extendedTimersBL.pause(id)

    override suspend fun restart(id: String) = extendedTimersBL.restart(id)

    override suspend fun cancel(id: String) = extendedTimersBL.cancel(id)

    override suspend fun extend(id: String, duration: Duration) = extendedTimersBL.extend(id, duration)

    override fun show(id: String) = extendedTimersBL.show(id)

    override fun hide(id: String) = extendedTimersBL.hide(id)

    override fun compact(id: String) = extendedTimersBL.compact(id)

    override fun expand(id: String) = extendedTimersBL.expand(id)

    /**
     * This is the only member whose target name differs: it goes to onPlayPauseClick.
     */
    override suspend fun playOrPause(id: String) = extendedTimersBL.onPlayPauseClick(id)
}
