/*
 * Declares region-change operations with a replaceable delegate that receives the current Region
 * when the change flow is shown.
 */
package org.nortador.sharedui.viewmodels.usecases

import org.nortador.sharedui.regionselection.Region

interface ChangeRegionUseCase {
    fun showChangeRegionFlow()
    suspend fun setRegion(region: Region)
    var delegate: Delegate

    fun interface Delegate {
        fun showChangeRegionFlow(current: Region)
    }
}
