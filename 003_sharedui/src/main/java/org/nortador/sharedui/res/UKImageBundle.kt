/*
 * Inherits every default image path and replaces only ftue7 and ftue8 with files under images_uk.
 */
package org.nortador.sharedui.res

class UKImageBundle : DefaultImageBundle(){
    override val ftue7: String = "/images_uk/ftue7.png"
    override val ftue8: String = "/images_uk/ftue8.png"
}
