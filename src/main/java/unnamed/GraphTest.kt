/*
 * Draws a bar chart in which each entry becomes a vertical bar scaled against the largest value,
 * with its label underneath. SevenDayActivityGraph finds that maximum and passes each bar its
 * height fraction and list index. GraphBar grows from zero to that fraction once, starting later
 * for each higher index. The preview builds seven random entries, oldest day first.
 */
package unnamed

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.toLocalDateTime

@Composable
fun SevenDayActivityGraph(
    modifier: Modifier = Modifier,
    activityData: List<ActivityData>
) {
    // A zero maximum would divide by zero, so it falls back to 1 like an empty list
    val maxValue = activityData.maxOfOrNull { it.value }?.takeIf { it > 0 }?.toFloat() ?: 1f

    // The row is fixed at 200dp tall, and bottom alignment keeps bars of different heights on one
    // baseline.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(200.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Bottom
    ) {
        // Each fraction is the value over the maximum; values 20, 50 and 100 give 0.2, 0.5 and
        // 1.0.
        activityData.forEachIndexed { index, dayData ->
            GraphBar(
                barHeightFraction = dayData.value / maxValue,
                dayLabel = dayData.dayLabel,
                index = index
            )
        }
    }
}

@Composable
fun RowScope.GraphBar(
    barHeightFraction: Float,
    dayLabel: String,
    index: Int
) {
    // Starting false means the first frame targets 0, so the later switch to true triggers the
    // grow-in; remember keeps the flag, so a changed fraction afterwards animates from the current
    // height instead of from zero.
    var isAnimated by remember { mutableStateOf(false) }
    // The 80ms tween delay adds to the stagger, so index 3 waits 105ms plus 80ms before growing
    // for 750ms.
    val animatedHeightFraction by animateFloatAsState(
        targetValue = if (isAnimated) barHeightFraction else 0f,
        animationSpec = tween(durationMillis = 750, delayMillis = 80)
    )

    // Staggers the start of each bar's animation by its position
    LaunchedEffect(Unit) {
        delay(index * 35L)
        isAnimated = true
    }

    // Weight gives every bar an equal share of the row's width.
    Column(
        modifier = Modifier.weight(1f),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Bottom
    ) {
        // The track takes whatever height the spacer and label leave, and its 4dp padding leaves
        // exactly the 16dp that the inner bar uses.
        Box(
            modifier = Modifier
                .weight(1f)
                .width(24.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(MaterialTheme.colorScheme.surfaceContainerHighest)
                .padding(4.dp),
            contentAlignment = Alignment.BottomCenter
        ) {
            // The fraction applies to the padded track height, so a full bar stops 4dp below the
            // track's top.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .width(16.dp)
                    .fillMaxHeight(fraction = animatedHeightFraction) // Apply animated value to height fraction
                    .background(MaterialTheme.colorScheme.primary)
            )
        }

        Spacer(modifier = Modifier.height(8.dp))

        Text(
            text = dayLabel,
            style = MaterialTheme.typography.bodySmall,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center
        )
    }
}

@Preview
@Composable
fun SevenDayActivityGraphPreview() {
    val tz = TimeZone.currentSystemDefault()
    val today = Clock.System.now().toLocalDateTime(tz).date

    // Counting 6 down to 0 puts today in the last, rightmost bar.
    val sampleData = (6 downTo 0).map { daysOffset ->
        val date = today.minus(daysOffset, DateTimeUnit.DAY)

        // A day such as MONDAY becomes "monday", then "Monday", then the two-letter label "Mo".
        val label = date
            .dayOfWeek
            .name
            .lowercase()
            .replaceFirstChar { it.titlecase() }
            .take(2)

        ActivityData(
            value = (10..100).random(),
            dayLabel = label
        )
    }

    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        SevenDayActivityGraph(activityData = sampleData,)
    }
}
