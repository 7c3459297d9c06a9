package org.nortador.sharedui.viewmodels

import org.nortador.sharedui.avatarmanager.statedata.WebServerStatus
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.viewmodels.usecases.ObserveWebServerStartedUseCase

/**
 * Exhaustive when with no else branch, so adding a use-case status fails to compile until it is
 * mapped here.
 */
private fun ObserveWebServerStartedUseCase.Status.toWebServerStatus(): WebServerStatus =
	when(this){
		ObserveWebServerStartedUseCase.Status.Started -> WebServerStatus.Started
		ObserveWebServerStartedUseCase.Status.FailedOtherSCApp -> WebServerStatus.FailedOtherSCApp
		ObserveWebServerStartedUseCase.Status.FailedUnknown -> WebServerStatus.FailedUnknown
		ObserveWebServerStartedUseCase.Status.NotStarted -> WebServerStatus.NotStarted
	}

/**
 * Empty string means there is nothing to show; only the two failure states produce a message.
 */
fun WebServerStatus.toUserMessage(): String =
	when(this){
		WebServerStatus.Started -> ""
		WebServerStatus.FailedOtherSCApp -> Strings.WEB_SERVER_START_SC_FAILED_MESSAGE
		WebServerStatus.FailedUnknown -> Strings.WEB_SERVER_START_UNKNOWN_FAILED_MESSAGE
		WebServerStatus.NotStarted -> ""
	}
