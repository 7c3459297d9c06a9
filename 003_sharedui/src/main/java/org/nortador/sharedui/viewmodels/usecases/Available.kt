package org.nortador.sharedui.viewmodels.usecases

/**
 * FtueDao state of a tutorial that can be shown now; it carries no date.
 */
data object Available : FtueDao.State
