/*
 * Pairs a route string with the label and icon shown for it.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class Dest(val route: String, val label: String, val icon: ImageVector)
