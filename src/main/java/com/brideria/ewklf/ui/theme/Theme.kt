/*
 * Wraps any composable content in Material 3 with the stock light color scheme, so every screen
 * passed in shares those colors.
 */
package com.brideria.ewklf.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

// Light, to match the white system bars with dark icons that MainActivity sets.
@Composable
fun MyApplicationTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = lightColorScheme(), content = content)
}
