package org.nortador.sharedui.viewmodels.usecases

import java.time.Instant

/**
 * Data class holding one Instant, a point on the UTC timeline, as an FtueDao.State.
 */
data class Scheduled(val date: Instant) : FtueDao.State
