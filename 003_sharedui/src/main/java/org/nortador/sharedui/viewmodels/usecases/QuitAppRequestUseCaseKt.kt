package org.nortador.sharedui.viewmodels.usecases
