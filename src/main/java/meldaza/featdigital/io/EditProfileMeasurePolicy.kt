/*
 * Measures every child with the incoming constraints unchanged and places all of them at the same
 * spot, overlapping one another, so they sit above the layout's origin.
 */
package meldaza.featdigital.io

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

private object EditProfileMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val placeables = measurables.map { measurable ->
            measurable.measure(constraints)
        }

        // Zero-sized layout; each child is drawn above the origin with an 8dp gap.
        return layout(0, 0) {
            // Each child's bottom edge lands 8dp above the origin; for example, a 40px-tall child
            // at density 1 gets y = -48.
            placeables.forEach { placeable ->
                placeable.place(0, -placeable.height - 8.dp.roundToPx())
            }
        }
    }
}
