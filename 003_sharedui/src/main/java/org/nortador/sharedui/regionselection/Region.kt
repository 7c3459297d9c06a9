/*
 * Lists the selectable regions, each with its localized display name.
 */
package org.nortador.sharedui.regionselection

import org.nortador.sharedui.res.Strings

enum class Region(val displayName: String) {
    USA(Strings.USA_REGION_NAME),
    UK(Strings.UK_EU_REGION_NAME),
}
