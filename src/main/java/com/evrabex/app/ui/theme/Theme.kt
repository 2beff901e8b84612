/*
 * Chooses between a dark and a light Material 3 colour scheme built from the palette constants. It
 * then passes the chosen scheme, through MaterialTheme, to the wrapped composable content.
 */
package com.evrabex.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not named here, including errorContainer, keep the built-in defaults of darkColorScheme.
 */
private val DarkColorScheme = darkColorScheme(
    primary = emeraldPrimary,
    onPrimary = Color.White,
    primaryContainer = Slate800,
    onPrimaryContainer = EmeraldContainer,
    secondary = CoralSecondary,
    onSecondary = Color.White,
    background = Slate900,
    onBackground = Color.White,
    surface = Slate800,
    onSurface = Color.White,
    error = errorRed
)

/**
 * Unlike the dark scheme, this one sets errorContainer explicitly, so ErrorContainer is used only
 * in light mode.
 */
private val LightColorScheme = lightColorScheme(
    primary = EmeraldDark,
    onPrimary = Color.White,
    primaryContainer = EmeraldContainer,
    onPrimaryContainer = OnEmeraldContainer,
    secondary = CoralSecondary,
    onSecondary = Color.White,
    background = Slate50,
    onBackground = Slate900,
    surface = Color.White,
    onSurface = Slate900,
    error = errorRed,
    errorContainer = ErrorContainer
)

@Composable
fun EvraBexTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme
    MaterialTheme(
        colorScheme = colorScheme,
        content = content
    )
}
