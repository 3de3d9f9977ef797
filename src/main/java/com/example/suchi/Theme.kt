/*
 * Shared colours and typography, plus two call icons that draw a drawable at the given size,
 * tinted with the caller's colour.
 */
package com.example.suchi

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp

val SUCHI_TEAL = Color(0xFF26C6B0)
val SUCHI_BLUE = Color(0xFF7DCAFF)
/**
 * Material 3's default Typography, with nothing overridden.
 */
val suchiTypography = Typography()

// Call button icons: plain placeholder shapes, tinted by the caller.
@Composable
fun PhoneIcon(tint: Color, size: Dp) =
    Image(painterResource(R.drawable.phone_icon), "voice call", Modifier.size(size), colorFilter = ColorFilter.tint(tint))

/**
 * Same as PhoneIcon, with the video drawable and its own description.
 */
@Composable
fun VideoCamIcon(tint: Color, size: Dp) =
    Image(painterResource(R.drawable.video_cam_icon), "video call", Modifier.size(size), colorFilter = ColorFilter.tint(tint))
