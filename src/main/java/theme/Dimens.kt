/*
 * Shared padding sizes in dp: 24 large, 16 medium.
 */
package theme

import androidx.compose.ui.unit.dp

object Dimens {
    val paddingLarge = 24.dp
    val paddingMedium = 16.dp
}
