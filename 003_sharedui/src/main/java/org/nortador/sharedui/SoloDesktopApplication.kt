/*
 * Declares a top-level logger, built with KotlinLogging, for this package.
 */
package org.nortador.sharedui

import mu.KotlinLogging

val logger = KotlinLogging.logger { }
