/*
 * Tracks a Google Play subscription and a local free-trial window, and exposes the results as
 * Compose-observable state. init builds one BillingClient and connects to it. Each successful
 * setup re-queries purchases and loads the base-plan prices, and failures or disconnects schedule
 * a reconnect on the main looper with a growing delay. Purchases from the listener or the query
 * set subscribed and are acknowledged if needed. buy only works after loadPrices has stored
 * details and an offer token. The trial helpers read a first-run timestamp from SharedPreferences,
 * which ensureTrialClock must write before the trial counts down.
 */
package com.example.suchi

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

object BillingMan {

    /**
     * A purchase counts only if its product list contains this id, and it is the only product
     * whose details are queried.
     */
    const val PRODUCT_ID = "suchi_premium"
    /**
     * Compared with each offer's basePlanId in loadPrices to decide which price and token slot to
     * fill.
     */
    const val BASE_MONTHLY = "premium-monthly"
    const val BASE_YEARLY = "premium-yearly"
    // 7-day free trial, counted from the first recorded launch
    const val TRIAL_MS = 7L * 24L * 3600L * 1000L

    // Lifetime-free accounts — never see the paywall, never subscribe.
    val OWNER_IDS = setOf("@owner#1001", "@owner#1002")

    // reactive state (Compose observes these directly)
    var subscribed by mutableStateOf(false)
    /**
     * Set true only by a successful setup and cleared on disconnect; a failed setup attempt leaves
     * it unchanged.
     */
    var ready by mutableStateOf(false)
    var monthlyPrice by mutableStateOf<String?>(null)
    var yearlyPrice by mutableStateOf<String?>(null)
    /**
     * Offer tokens per base plan; buy does nothing while the chosen one is still null.
     */
    var monthlyToken by mutableStateOf<String?>(null)
    var yearlyToken by mutableStateOf<String?>(null)

    /**
     * Created once by init; while it is null, every billing method returns early.
     */
    private var client: BillingClient? = null
    /**
     * Filled by loadPrices and required by buy together with an offer token.
     */
    private var details: ProductDetails? = null

    // ---- connection + recovery ----
    fun init(context: Context) {
        // A repeat call keeps the existing client and ignores the new context; connect then either
        // re-syncs or starts a new connection.
        if (client != null) { connect(); return }
        client = BillingClient.newBuilder(context.applicationContext)
            .setListener { r, purchases ->
                if (r.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                    // Only successful updates with a list reach markActive; cancellations and
                    // errors leave subscribed as it was.
                    markActive(purchases)
                }
            }
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
            )
            .build()
        connect()
    }

    /**
     * Starts at 5 s, doubles on each retry, and is reset to 5 s after a successful setup.
     */
    private var retryDelay = 5_000L

    private fun connect() {
        val c = client ?: return
        if (c.isReady) {
            refreshPurchases()   // re-sync subscription status (recovers lost purchases)
            loadPrices()
            return
        }
        // A thrown startConnection is handled like a failed setup, so the retry loop still runs.
        try {
            c.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(r: BillingResult) {
                    if (r.responseCode == BillingClient.BillingResponseCode.OK) {
                        ready = true
                        retryDelay = 5_000L
                        refreshPurchases()   // restore entitlement for existing subscribers
                        loadPrices()
                    } else {
                        retrySoon()
                    }
                }
                override fun onBillingServiceDisconnected() {
                    ready = false
                    retrySoon()
                }
            })
        } catch (e: Exception) {
            retrySoon()
        }
    }

    // backoff retry: the delay doubles on each attempt, so startConnection is never called in a tight loop.
    private fun retrySoon() {
        // Worked example: the waits go 5 s, 10 s, 20 s, 40 s, 80 s, 160 s, 320 s, then 600 s from
        // then on, because 640 s is capped.
        val d = retryDelay
        retryDelay = (retryDelay * 2).coerceAtMost(10 * 60 * 1000L) // up to 10 min
        // Posting to the main looper means connect always runs on the main thread.
        Handler(Looper.getMainLooper()).postDelayed({ connect() }, d)
    }

    /**
     * Only ever sets subscribed to true and never clears it, so expiry or revocation is picked up
     * only by refreshPurchases.
     */
    private fun markActive(purchases: List<Purchase>) {
        val c = client
        for (p in purchases) {
            if (p.products.contains(PRODUCT_ID) && p.purchaseState == Purchase.PurchaseState.PURCHASED) {
                // When the client isn't ready, acknowledgement is skipped but access is still
                // granted. The empty callback drops the result, so a failed acknowledgement is
                // retried only by a later refreshPurchases.
                if (!p.isAcknowledged && c != null && c.isReady) {
                    c.acknowledgePurchase(
                        AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.purchaseToken).build()
                    ) { }
                }
                subscribed = true
            }
        }
    }

    // re-query so lost purchases / already-acknowledged subs are recovered
    fun refreshPurchases() {
        // Returns silently unless setup has finished, so it has no effect when called before
        // connect succeeds.
        val c = client ?: return
        if (!c.isReady) return
        c.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
        ) { r, purchases ->
            if (r.responseCode == BillingClient.BillingResponseCode.OK) {
                // Starts false, so an OK response with no matching purchase, such as an empty
                // list, turns subscribed off.
                var active = false
                for (p in purchases) {
                    if (p.products.contains(PRODUCT_ID) && p.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        if (!p.isAcknowledged) {
                            c.acknowledgePurchase(
                                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.purchaseToken).build()
                            ) { }
                        }
                        active = true
                    }
                }
                subscribed = active   // derive strictly from Play (handles revocation too)
            }
            // on error, keep current state
        }
    }

    // ---- prices (monthly + yearly base plans) ----
    private fun loadPrices() {
        val c = client ?: return
        if (!c.isReady) return
        val q = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(PRODUCT_ID)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
                )
            ).build()
        c.queryProductDetailsAsync(q) { r, res ->
            if (r.responseCode != BillingClient.BillingResponseCode.OK) return@queryProductDetailsAsync
            // Only the first returned product is used. An empty list leaves the earlier details
            // and prices in place.
            val det = res.productDetailsList.firstOrNull() ?: return@queryProductDetailsAsync
            details = det
            val offers = det.subscriptionOfferDetails ?: emptyList()
            for (o in offers) {
                // The last pricing phase is taken as the displayed price. Offers without phases or
                // a formatted price are skipped, and when several offers share a base plan the
                // later one overwrites the earlier.
                val phase = o.pricingPhases.pricingPhaseList.lastOrNull() ?: continue
                val priceStr = phase.formattedPrice ?: continue
                when (o.basePlanId) {
                    BASE_MONTHLY -> { monthlyToken = o.offerToken; monthlyPrice = priceStr }
                    BASE_YEARLY  -> { yearlyToken = o.offerToken;  yearlyPrice = priceStr }
                }
            }
        }
    }

    // ---- subscribe ----
    fun buy(activity: Activity, yearly: Boolean) {
        val c = client ?: return
        val det = details ?: return
        // Without details or a token (prices not loaded yet), buy is a no-op.
        val token = if (yearly) yearlyToken else monthlyToken
        if (token == null) return
        // When not ready, it starts a reconnect and returns without launching anything, so the
        // purchase has to be started again.
        if (!c.isReady) { connect(); return }
        val p = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(det)
            .setOfferToken(token)
            .build()
        // The outcome arrives through the purchases listener set in init, not from this call.
        c.launchBillingFlow(
            activity,
            BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(p)).build()
        )
    }

    // ---- 7-day free trial logic ----
    // start the trial clock on the very first launch
    fun ensureTrialClock(prefs: SharedPreferences) {
        // A missing or non-positive stored value counts as unset, so only the first call writes
        // the timestamp.
        if (prefs.getLong("first_run_ts", 0L) <= 0L) {
            prefs.edit().putLong("first_run_ts", System.currentTimeMillis()).apply()
        }
    }

    // lifetime-free accounts never see the paywall and never subscribe
    fun isOwner(prefs: SharedPreferences): Boolean {
        // A missing id becomes empty and never matches an owner id.
        val me = prefs.getString("my_id", "") ?: ""
        return me.isNotEmpty() && OWNER_IDS.contains(me)
    }

    // whole days left in the free trial (0..7)
    fun trialDaysLeft(prefs: SharedPreferences): Int {
        val first = prefs.getLong("first_run_ts", 0L)
        // With no clock yet, the full trial is reported.
        if (first <= 0L) return 7
        val rem = TRIAL_MS - (System.currentTimeMillis() - first)
        if (rem <= 0L) return 0
        // Rounds up. With 6.5 days remaining, 6 whole days plus 1 gives 7, and with 1 ms remaining
        // it gives 1.
        return ((rem / (24L * 3600L * 1000L)) + 1).toInt()
    }

    // show the paywall only when: not an owner, not subscribed, and trial is over
    fun needsPaywall(prefs: SharedPreferences): Boolean {
        if (isOwner(prefs)) return false          // owners: never
        if (subscribed) return false              // subscribers: never
        val first = prefs.getLong("first_run_ts", 0L)
        // The paywall stays hidden until ensureTrialClock has written the timestamp.
        if (first <= 0L) return false             // clock not started yet
        // Strictly greater: at exactly 7 days elapsed the paywall is still hidden, while
        // trialDaysLeft already returns 0.
        return System.currentTimeMillis() - first > TRIAL_MS
    }
}
