package org.nortador.sharedui.fxviews.tray
