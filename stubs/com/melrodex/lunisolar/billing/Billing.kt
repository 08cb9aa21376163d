// Stand-in for the app store's billing service (BillingHelper, BillingResult, Inventory, Purchase): no store is reached.
// It always answers unpaid; only a test's own call (approveNextPurchase) lets the next purchase go through,
// and the purchase is then kept in this stand-in's record for later inventory queries.
package com.melrodex.lunisolar.billing

import android.app.Activity
import android.content.Context
import android.content.Intent

class BillingResult(val response: Int, val message: String) {
    fun isSuccess() = response == RESPONSE_OK

    fun isFailure() = !isSuccess()

    companion object {
        const val RESPONSE_OK = 0
        const val RESPONSE_ITEM_UNAVAILABLE = 4
    }
}

class Purchase(val sku: String, val developerPayload: String)

class Inventory(private val purchases: Map<String, Purchase>) {
    fun getPurchase(sku: String): Purchase? = purchases[sku]
}

class BillingHelper(private val context: Context, private val publicKey: String) {

    interface SetupListener {
        fun onSetupResult(result: BillingResult)
    }

    interface InventoryListener {
        fun onInventoryResult(result: BillingResult, inventory: Inventory)
    }

    interface PurchaseListener {
        fun onPurchaseResult(result: BillingResult, purchase: Purchase)
    }

    private var debugEnabled = false

    fun setDebugEnabled(enabled: Boolean) {
        debugEnabled = enabled
    }

    fun startSetup(listener: SetupListener) =
        listener.onSetupResult(BillingResult(BillingResult.RESPONSE_OK, "Setup successful."))

    fun queryInventory(listener: InventoryListener) =
        listener.onInventoryResult(BillingResult(BillingResult.RESPONSE_OK, "Inventory refreshed."), Inventory(HashMap(purchases)))

    fun launchPurchase(activity: Activity, sku: String, requestCode: Int, listener: PurchaseListener, payload: String) {
        if (!approveNextPurchase) {
            listener.onPurchaseResult(BillingResult(BillingResult.RESPONSE_ITEM_UNAVAILABLE, "Unpaid."), Purchase(sku, ""))
            return
        }
        approveNextPurchase = false
        val purchase = Purchase(sku, payload)
        purchases[sku] = purchase
        listener.onPurchaseResult(BillingResult(BillingResult.RESPONSE_OK, "Purchase successful."), purchase)
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = false

    fun dispose() {}

    companion object {
        private val purchases = HashMap<String, Purchase>()

        /** Set by a test's own call only: lets the next purchase attempt succeed. */
        @JvmStatic
        var approveNextPurchase = false

        /** Forgets every recorded purchase (for tests that start unpaid). */
        @JvmStatic
        fun clearPurchases() = purchases.clear()
    }
}
