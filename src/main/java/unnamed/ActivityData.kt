package unnamed

/** One bar of the activity graph: a day's count and its short label. */
data class ActivityData(val value: Int, val dayLabel: String)
