/*
 * Animates the pager to page index 1 and suspends until the scroll ends.
 */
package meldaza.featdigital.io

import androidx.compose.foundation.pager.PagerState

suspend fun scrollPagerToPage1(pagerState: PagerState) {
    pagerState.animateScrollToPage(1)
}
