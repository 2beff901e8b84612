/*
 * Defines the app's fixed colour constants as top-level values. Theme.kt builds its Material
 * colour schemes from them, and screens can also use them directly. Each literal is packed as
 * 0xAARRGGBB, so the leading FF makes every colour fully opaque.
 */
package com.evrabex.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Has the same value as BrandBrownBtn below, but the two are separate constants, so editing one
 * leaves the other unchanged.
 */
val bronzePrimary = Color(0xFF8B4513)
val BronzeDark = Color(0xFF63320B)
val GoldAccent = Color(0xFFD97706)
val AmberWarm = Color(0xFFF59E0B)
val AmberContainer = Color(0xFFFEF3C7)
val OnAmberContainer = Color(0xFF78350F)
val emeraldPrimary = Color(0xFF059669)
val EmeraldDark = Color(0xFF047857)
val EmeraldContainer = Color(0xFFD1FAE5)
val OnEmeraldContainer = Color(0xFF065F46)
/**
 * Slate shades run from darkest (900) to lightest (50).
 */
val Slate900 = Color(0xFF0F172A)
val Slate800 = Color(0xFF1E293B)
val Slate700 = Color(0xFF334155)
val Slate600 = Color(0xFF475569)
val Slate500 = Color(0xFF64748B)
val Slate200 = Color(0xFFE2E8F0)
val Slate100 = Color(0xFFF1F5F9)
val Slate50 = Color(0xFFF8FAFC)
val SurfaceWarm = Color(0xFFFCFBF9)
val CoralSecondary = Color(0xFFEA580C)
val errorRed = Color(0xFFEF4444)
val ErrorContainer = Color(0xFFFEE2E2)
val SuccessGreen = Color(0xFF10B981)

// Warm palette shared by the branch, inventory, report and notification screens.
val TextDark = Color(0xFF2C1810)
val TextMuted = Color(0xFF8D7B70)
val TextLight = Color(0xFFB5A89E)
val BorderColor = Color(0xFFECE7E0)
val BgCard = Color(0xFFFFFFFF)
val BrandTerracotta = Color(0xFF8B3A14)
val BrandOrange = Color(0xFFD96B27)
val BrandDarkBrown = Color(0xFF4A2511)
val BrandBrownBtn = Color(0xFF8B4513)
val GreenGrowth = Color(0xFF16A34A)
val BadgeGreenText = Color(0xFF15803D)
val BadgeRedText = Color(0xFFB91C1C)
