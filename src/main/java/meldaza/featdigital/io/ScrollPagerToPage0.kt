/*
 * Animates the pager to its first page, index 0, and suspends until the scroll ends.
 */
package meldaza.featdigital.io

import androidx.compose.foundation.pager.PagerState

suspend fun scrollPagerToPage0(pagerState: PagerState) {
    pagerState.animateScrollToPage(0)
}
