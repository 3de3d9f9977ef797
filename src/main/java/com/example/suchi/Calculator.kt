package com.example.suchi

import android.content.SharedPreferences
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun Calculator(prefs: SharedPreferences, onUnlock: () -> Unit) { Text("0") }

@Composable
fun PaywallScreen(prefs: SharedPreferences, onPurchased: () -> Unit) { Text("paywall") }
