package com.example.suchi

import android.app.Activity
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal

// Key rows as shown; the signs map to + - * / in the expression.
private val KEYS = listOf(
    listOf("C", "(", ")", "÷"),
    listOf("7", "8", "9", "×"),
    listOf("4", "5", "6", "−"),
    listOf("1", "2", "3", "+"),
    listOf("0", ".", "⌫", "=")
)

private fun toExpr(key: String) = when (key) { "÷" -> "/"; "×" -> "*"; "−" -> "-"; else -> key }

private fun toShown(expr: String) = expr.replace('/', '÷').replace('*', '×').replace('-', '−')

// Whole numbers without ".0", no exponent; Infinity and NaN as Double gives them.
private fun format(d: Double): String =
    if (d.isNaN() || d.isInfinite()) d.toString()
    else BigDecimal(d.toString()).stripTrailingZeros().toPlainString()

private fun evaluate(e: String): String = try {
    format(MathParser(e).parse())
} catch (_: Exception) {
    "Error"
}

private val PIN_FORM = Regex("\\d{4,8}")

/**
 * A plain calculator. It also takes the PIN: with no PIN yet, 4-8 digits then "=" twice set it
 * and unlock; afterwards the PIN then "=" unlocks. Any other input just calculates.
 */
@Composable
fun Calculator(prefs: SharedPreferences, onUnlock: () -> Unit) {
    // The expression with + - * /, or the last result ("Error" included).
    var expr by remember { mutableStateOf("") }
    // True while expr holds a result: a digit then starts a new expression.
    var result by remember { mutableStateOf(false) }
    // The digits of a first "=" while no PIN exists; a second "=" on them stores the PIN.
    var pendingPin by remember { mutableStateOf<String?>(null) }

    fun press(key: String) {
        if (key != "=") pendingPin = null
        when (key) {
            "C" -> { expr = ""; result = false }
            "⌫" -> { expr = if (result) "" else expr.dropLast(1); result = false }
            "=" -> {
                val pin = prefs.getString("pin", "") ?: ""
                when {
                    expr.isEmpty() -> {}
                    pin.isNotEmpty() && !result && expr == pin -> { expr = ""; result = false; onUnlock() }
                    pin.isEmpty() && expr == pendingPin -> {
                        prefs.edit().putString("pin", expr).apply()
                        pendingPin = null; expr = ""; result = false
                        onUnlock()
                    }
                    // The number stays shown, as its own result.
                    pin.isEmpty() && !result && PIN_FORM.matches(expr) -> { pendingPin = expr; result = true }
                    else -> { expr = evaluate(expr); result = true }
                }
            }
            else -> {
                val part = toExpr(key)
                // An operator carries a numeric result on; anything else starts afresh.
                val carry = part in listOf("+", "-", "*", "/") && expr.toDoubleOrNull()?.isFinite() == true
                expr = if (result && !carry) part else expr + part
                result = false
            }
        }
    }

    Column(Modifier.fillMaxSize().padding(8.dp)) {
        // The display speaks its value as a description, so its text never doubles a key's.
        Box(Modifier.fillMaxWidth().weight(1.5f), contentAlignment = Alignment.BottomEnd) {
            val shown = if (expr.isEmpty()) "0" else toShown(expr)
            Text(
                shown,
                modifier = Modifier.padding(12.dp).clearAndSetSemantics { testTag = "display"; contentDescription = shown },
                fontSize = 44.sp,
                maxLines = 2,
                textAlign = TextAlign.End,
                color = Color.White
            )
        }
        for (row in KEYS) {
            Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for (key in row) {
                    val op = key in listOf("÷", "×", "−", "+", "=")
                    Button(
                        onClick = { press(key) },
                        modifier = Modifier.weight(1f).fillMaxHeight().padding(vertical = 4.dp),
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (op) SUCHI_TEAL else Color(0xFF26262C),
                            contentColor = if (op) Color(0xFF0D0D0F) else Color.White
                        )
                    ) { Text(key, fontSize = 24.sp) }
                }
            }
        }
    }
}

/** Shown after the 7-day trial instead of the chat, until a subscription is active. */
@Composable
fun PaywallScreen(prefs: SharedPreferences, onPurchased: () -> Unit) {
    val activity = LocalContext.current as Activity
    // A purchase (or a restored one) goes back to the calculator; the next unlock reaches the chat.
    LaunchedEffect(BillingMan.subscribed) {
        if (BillingMan.subscribed) onPurchased()
    }
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Your 7-day free trial has ended.", style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        Spacer(Modifier.height(4.dp))
        Text("Subscribe to keep using the app.", color = Color(0xFF9E9E9E), textAlign = TextAlign.Center)
        Spacer(Modifier.height(24.dp))
        // The badge sits on the yearly button's top edge.
        Box {
            Button(
                onClick = { BillingMan.buy(activity, yearly = true) },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                content = ComposableSingletons.subscribeYearlyLabel
            )
            Box(Modifier.align(Alignment.TopEnd).padding(end = 12.dp).background(SUCHI_TEAL, RoundedCornerShape(6.dp))) {
                ComposableSingletons.bestValueBadge()
            }
        }
        BillingMan.yearlyPrice?.let { Text(it, color = Color(0xFFBDBDBD)) }
        Spacer(Modifier.height(12.dp))
        Button(
            onClick = { BillingMan.buy(activity, yearly = false) },
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletons.subscribeMonthlyLabel
        )
        BillingMan.monthlyPrice?.let { Text(it, color = Color(0xFFBDBDBD)) }
        Spacer(Modifier.height(16.dp))
        TextButton(onClick = { BillingMan.refreshPurchases() }, content = ComposableSingletons.restorePurchaseLabel)
        TextButton(onClick = onPurchased, content = ComposableSingletons.backToCalculatorLabel)
    }
}
