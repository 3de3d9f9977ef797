package com.example.suchi

import android.content.SharedPreferences
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun ChatApp(prefs: SharedPreferences, onLock: () -> Unit) { Text("chat") }
