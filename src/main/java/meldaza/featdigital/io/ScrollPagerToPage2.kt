/*
 * Animates the pager to page index 2 and suspends until the scroll ends.
 */
package meldaza.featdigital.io

import androidx.compose.foundation.pager.PagerState

suspend fun scrollPagerToPage2(pagerState: PagerState) {
    pagerState.animateScrollToPage(2)
}
