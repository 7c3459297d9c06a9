/*
 * Completion FtueDao.State holding its instant; as a sealed subtype it must share FtueDao's
 * package and module.
 */
package org.nortador.sharedui.viewmodels.usecases

import java.time.Instant

data class Completed(
    val date: Instant
) : FtueDao.State
