/*
 * Turns instants into short display strings: relative phrases for recent times, month-and-day
 * dates for older ones, and plain date and HH:mm strings for picker values. formatRelativeTime
 * does the bucketing, and formatLastSignIn feeds it the current clock.
 */
package com.obrinix.ui

import androidx.compose.material3.TimePickerState
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

fun formatRelativeTime(now: Instant, pastTime: Instant): String {
    val delta = now - pastTime
    val seconds = delta.inWholeSeconds
    val minutes = delta.inWholeMinutes
    val hours = delta.inWholeHours
    val days = delta.inWholeDays

    // Buckets are checked from smallest to largest using whole, truncated units. For example, a
    // gap of 90 minutes gives hours = 1, so it reads "1 hour ago". A negative gap, where pastTime
    // is after now, lands in "just now".
    return when {
        seconds < 60 -> "just now"
        minutes < 60 -> "$minutes ${if (minutes == 1L) "minute" else "minutes"} ago"
        hours < 24 -> "$hours ${if (hours == 1L) "hour" else "hours"} ago"
        days < 7 -> if (days == 1L) "yesterday" else "$days days ago"
        days < 30 -> {
            // Integer division, so 20 days gives 2 weeks, and days 7 to 29 give 1 to 4 weeks.
            val weeks = days / 7
            "$weeks ${if (weeks == 1L) "week" else "weeks"} ago"
        }
        else -> {
            val past = pastTime.toLocalDateTime(TimeZone.currentSystemDefault())
            val current = now.toLocalDateTime(TimeZone.currentSystemDefault())
            // For example, MARCH becomes "Mar". The year is added only when it differs from now's
            // year in the system time zone.
            val month = past.month.name.lowercase().replaceFirstChar { it.titlecase() }.take(3)
            if (past.year == current.year) "on $month ${past.dayOfMonth}"
            else "on $month ${past.dayOfMonth}, ${past.year}"
        }
    }
}

/** How long ago [instant] was, as formatRelativeTime words it. */
fun formatLastSignIn(instant: Instant): String = formatRelativeTime(Clock.System.now(), instant)

/** The local calendar date of [instant], for example 2025-03-05. */
fun formatAbsoluteDate(instant: Instant): String =
    instant.toLocalDateTime(TimeZone.currentSystemDefault()).date.toString()

/** A date picker's selection (UTC midnight in milliseconds) as yyyy-MM-dd. */
fun Long.formatDate(): String =
    Instant.fromEpochMilliseconds(this).toLocalDateTime(TimeZone.UTC).date.toString()

/** A time picker's selection as HH:mm. */
fun TimePickerState.formatTime(): String =
    "${hour.toString().padStart(2, '0')}:${minute.toString().padStart(2, '0')}"
