package org.nortador.desktopapp.service.impl

private val MUTEX = "NortadorMindOrigin"
