package org.nortador.desktopapp.personality

// Replaces AM/PM (in any case) with A.M./P.M.
fun String.fixPartOfDayForTTS(): String = replace("AM", "A.M.", true).replace("PM", "P.M.", true)
