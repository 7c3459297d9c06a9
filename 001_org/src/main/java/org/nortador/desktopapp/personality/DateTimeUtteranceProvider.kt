/*
 * Builds a spoken time-and-date phrase from the current moment, reading the locale from the
 * StateFlow afresh on each call, and serves as a plain function of an optional time zone.
 */
package org.nortador.desktopapp.personality

import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.flow.StateFlow

import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.sharedui.res.Strings

class DateTimeUtteranceProvider(
    private val localizationContextFlow: StateFlow<LocalizationContext>,
    private val dateTimeProvider: DateTimeProvider = DateTimeProvider()
) : (TimeZone?) -> String {

    override fun invoke(timeZone: TimeZone?): String = getCurrentDateTimeFormatted(timeZone)

    private fun getCurrentDateTimeFormatted(timeZone: TimeZone?): String {
        val now = dateTimeProvider.now(timeZone)
        val locale = Locale.forLanguageTag(localizationContextFlow.value.locale)
        val timeFormat = if (is24HourClock(locale)) TIME_FORMAT_24H else TIME_FORMAT
        val formattedTime = now
            .format(DateTimeFormatter.ofPattern(timeFormat, locale))
            .fixPartOfDayForTTS()
        // Any English-language locale, not only en-US, gets an ordinal day such as 22nd, yet only
        // exact Locale.US gets the 12-hour clock.
        val day = if (Locale.US.language == locale.language) ordinal(now.dayOfMonth) else now.dayOfMonth
        val formattedMonthNow = now.format(DateTimeFormatter.ofPattern(MONTH_FORMAT, locale))
        // For example, US at 14:05 on 3 March gives "2:05 P.M. 3rd", then the preposition string,
        // then "March".
        return "$formattedTime $day ${Strings.OF_PREPOSITION} $formattedMonthNow"
    }

    private fun is24HourClock(locale: Locale) = locale != Locale.US

    private fun ordinal(day: Int): String {
        val suffixes = listOf("th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th")
        return when (day) {
            in 11..13 -> "${day}th"
            else -> "$day${suffixes[day % 10]}"
        }
    }

    companion object {
        const val TIME_FORMAT = "h:mm a"
        const val MONTH_FORMAT = "MMMM"
        const val TIME_FORMAT_24H = "H:mm"
    }
}
