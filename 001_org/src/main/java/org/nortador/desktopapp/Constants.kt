/*
 * String constants used as property names, each value being a key.
 */
package org.nortador.desktopapp

object Constants {
    const val DATA_DIR_PROPERTY = "datadir"
    const val APP_NAME_PROPERTY = "appname"
    const val APP_ARGS_PROPERTY = "appargs"
}
