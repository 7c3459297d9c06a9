package org.nortador.core.model

// Don't use these aliases outside of this module
typealias InternalNortadorChatResponse = NortadorResponse.Description.NortadorChat

/**
 * The second element is an optional response tied to the translate command.
 */
typealias InternalNortadorTranslationRequest = Pair<NortadorResponse.Command.TranslateText, NortadorResponse?>
