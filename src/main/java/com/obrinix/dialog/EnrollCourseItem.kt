/*
 * Renders one row of a lazy course list as a clickable list item with a divider below it, and
 * reports that row's course to the selection callback when tapped.
 */
package com.obrinix.dialog

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.obrinix.model.Course

internal class EnrollCourseItem(private val items: List<Course>, private val onCourseSelected: (Course) -> Unit) {
	
	@Composable
	operator fun invoke(scope: LazyItemScope, index: Int) {
		// The index must lie within items, or the lookup throws.
		val course = items[index]
		// Keyed on both callback and course, so the click lambda is rebuilt only when either
		// changes.
		val handleClick = remember(onCourseSelected, course) { { onCourseSelected(course) } }
		ListItem(headlineContent = { EnrollCourseHeadline(course) }, modifier = Modifier.clickable(onClick = handleClick), supportingContent = { EnrollCourseSupporting(course) })
		HorizontalDivider()
	}
}
