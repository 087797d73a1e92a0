/*
 * Connects the app's billing layer to the AppCoins billing client and routes product loading,
 * purchases, restores, consumption and update checks through it. Work that needs a live connection
 * runs on the UI thread when the client is ready. Otherwise it is queued in pendingActions, and a
 * connection is started on a single-thread executor. onBillingSetupFinished then drains that
 * queue. Purchase results come back through onPurchasesUpdated, which sends owned purchases to
 * validatePurchase in the background, and validated purchases are consumed through
 * consumePurchase. createValidationRequest builds the JSON body posted to the payments host.
 */
package games.my.mrgs.billing.catappult.internal

import android.app.Activity
import android.content.Context
import com.appcoins.sdk.billing.AppcoinsBillingClient
import com.appcoins.sdk.billing.BillingFlowParams
import com.appcoins.sdk.billing.Purchase
import com.appcoins.sdk.billing.PurchasesUpdatedListener
import com.appcoins.sdk.billing.ResponseCode
import com.appcoins.sdk.billing.helpers.CatapultBillingAppCoinsFactory
import com.appcoins.sdk.billing.listeners.AppCoinsBillingStateListener
import com.appcoins.sdk.billing.types.SkuType
import games.my.mrgs.MRGSApplication
import games.my.mrgs.MRGSDevice
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSUsers
import games.my.mrgs.MRGService
import games.my.mrgs.billing.BillingMetrics
import games.my.mrgs.billing.BillingProduct
import games.my.mrgs.billing.MRGSBilling
import games.my.mrgs.billing.MRGSBillingError
import games.my.mrgs.billing.MRGSBillingProduct
import games.my.mrgs.billing.catappult.MRGSCatappultBillingParams
import games.my.mrgs.billing.internal.BaseBilling
import games.my.mrgs.billing.internal.PurchaseRequest
import games.my.mrgs.billing.internal.Transaction
import games.my.mrgs.billing.internal.ValidationResult
import games.my.mrgs.internal.MRGSApplicationImpl
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.MediaType
import games.my.mrgs.internal.utils.DeviceUtils
import games.my.mrgs.internal.utils.ThreadUtils
import games.my.mrgs.utils.MRGSThreadUtil
import games.my.mrgs.utils.optional.Consumer
import java.util.LinkedList
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Acts as its own purchases listener and connection-state listener for the client it builds, so
 * every client callback lands in this class.
 */
internal class CatappultBilling(context: Context, params: MRGSCatappultBillingParams) : BaseBilling("catappult"),
    PurchasesUpdatedListener, AppCoinsBillingStateListener {

    private val context: Context = context

    /**
     * Set true only by a setup that reports ResponseCode.OK; cleared on disconnect or on a failed
     * setup.
     */
    @Volatile
    private var connected = false

    /**
     * Keeps connectToService from starting a second connection while one is pending; cleared by
     * both setup-finished and disconnect.
     */
    @Volatile
    private var connecting = false

    /**
     * A single thread means startConnection calls run one after another, off the caller's thread.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Tasks waiting for a connection; added from caller threads and drained from the setup
     * callback, hence a concurrent queue.
     */
    private val pendingActions = ConcurrentLinkedQueue<Runnable>()

    private val billingClient: AppcoinsBillingClient

    /**
     * Set only after launchBillingFlow returns OK; cancel and failure handling fall back to its
     * product when the client reports no purchases.
     */
    @Volatile
    private var pendingRequest: PurchaseRequest? = null

    init {
        MRGSLog.d("CatappultBilling init")

        val publicKey = params.base64PublicKey
        MRGSLog.d("CatappultBilling public-key: $publicKey")

        // The client is given this object as its purchases listener, so onPurchasesUpdated
        // receives every purchase result.
        billingClient =
            CatapultBillingAppCoinsFactory.BuildAppcoinsBilling(context, publicKey, this)
    }

    /**
     * Answers from the current state only; unlike the callback overload it never starts a
     * connection.
     */
    override fun isBillingAvailable(context: Context): Boolean = isBillingReady()

    override fun onBillingServiceDisconnected() {
        MRGSLog.d("MRGSBilling onBillingServiceDisconnected")

        connecting = false
        connected = false

        // Reconnects only while the app is active; otherwise queued tasks wait until some later
        // call triggers connectToService.
        if (MRGService.getInstance().isAppActive) {
            connectToService()
        }
    }

    override fun onBillingSetupFinished(responseCode: Int) {
        connecting = false
        // A failed setup still falls through to drain the queue, so queued tasks run against a
        // client that is not ready.
        connected = responseCode == ResponseCode.OK.value

        if (!connected) {
            MRGSLog.d("MRGSBilling can not connect to billing service, responseCode: $responseCode")
        } else {
            MRGSLog.d("MRGSBilling onBillingSetupFinished")
        }

        // The queued actions are taken off the queue one by one, so an action queued meanwhile is
        // either taken here or waits for the next setup; none is run twice or dropped.
        val actions = generateSequence { pendingActions.poll() }.toCollection(LinkedList())

        while (actions.isNotEmpty()) {
            val action = actions.poll()
            // Each queued task is posted to the UI thread rather than run on the client's callback
            // thread.
            MRGSThreadUtil.runOnUiThread(action)
        }
    }

    override fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?) {
        if (responseCode == ResponseCode.OK.value) {
            // Purchase succeeded
            BillingMetrics.logPurchasedEvent()

            // An OK code with a null list is routed to PurchaseFailureTask with that OK code
            // instead of being silently ignored.
            purchases?.let { handlePurchases(it) }
                ?: PurchaseFailureTask(this, responseCode).run()
        } else if (responseCode == ResponseCode.USER_CANCELED.value) {
            // User pressed back or canceled a dialog
            BillingMetrics.logCanceledEvent()

            // With no purchases to name, the product of the last launched flow is reported, or a
            // stub named "unknown" if none was launched.
            if (purchases == null || purchases.isEmpty()) {
                val product = pendingRequest?.product ?: BillingProduct("unknown")
                onPurchaseCanceled(product, null)
            } else {
                for (purchase in purchases) {
                    val productId = purchase.sku
                    // A sku missing from the loaded products is still reported, wrapped in a stub
                    // product with that id.
                    val product = findProduct(productId) ?: BillingProduct(productId)
                    onPurchaseCanceled(product, PurchaseTransaction(purchase))
                }
            }
        } else {
            BillingMetrics.logFailedEvent()

            // Handle any other error codes.
            val responseText = describeResponseCode(responseCode)
            handleFailure(responseCode, responseText, purchases)
        }
    }

    override fun isBillingAvailable(context: Context, availableCallback: MRGSBilling.MRGSBillingAvailableCallback?) {
        // When ready, the callback runs synchronously on the caller's thread; otherwise it is
        // deferred and runs on the UI thread.
        if (isBillingReady()) {
            availableCallback?.onAvailable(isBillingReady())
        } else {
            val task = Runnable { checkAvailability(availableCallback, this) }

            // Readiness is checked again before deciding whether to queue the task and connect.
            if (isBillingReady()) {
                MRGSThreadUtil.runOnUiThread(task)
            } else {
                pendingActions.add(task)
                connectToService()
            }
        }
    }

    /**
     * The caller's list is copied before the background thread iterates it, so later changes to
     * that list cannot affect the loop.
     */
    private fun handlePurchases(purchases: List<Purchase>) {
        // Copy the list so it can be used on the background thread.
        val purchaseCopy = LinkedList<Purchase>()
        purchaseCopy.addAll(purchases)

        MRGSThreadUtil.invokeInBackground { processPurchases(purchaseCopy, this) }
    }

    private fun startPurchaseFlow(activity: Activity, request: PurchaseRequest) {
        val product = request.product as CatappultProduct
        val payload = request.payload
        // Both "cons" and "noncons" map to inapp; any other type, "subs" included, is launched as
        // a subscription.
        val productType = if (product.type == "cons" || product.type == "noncons") SkuType.inapp else SkuType.subs

        val task = Runnable { launchBillingFlow(product, productType, payload, this, activity, request) }

        if (isBillingReady()) {
            MRGSThreadUtil.runOnUiThread(task)
        } else {
            pendingActions.add(task)
            connectToService()
        }
    }

    /**
     * The casts throw if the base class passes a product or transaction that did not come from
     * this billing.
     */
    override fun consumePurchase(product: MRGSBillingProduct, transaction: Transaction, validationResult: ValidationResult) {
        consumeInBackground(product as CatappultProduct, transaction as PurchaseTransaction, validationResult)
    }

    fun isBillingReady(): Boolean {
        // Requires both this class's own flag and the client's own readiness; logs the result on
        // every call.
        val isAvailable = connected && billingClient.isReady
        MRGSLog.d("MRGSBilling isBillingAvailable: $isAvailable")

        return isAvailable
    }

    /**
     * Builds a POST whose JSON has productParams, device, user and app sections plus the
     * transaction id and purchase token.
     */
    override fun createValidationRequest(product: MRGSBillingProduct, transaction: Transaction): HttpRequest {
        product as CatappultProduct
        transaction as PurchaseTransaction

        val productId = transaction.purchase.sku

        val productParams = JSONObject()
        productParams.put("productId", productId)
        productParams.put("title", product.skuDetails.title)
        productParams.put("description", product.description)
        productParams.put("isSubscription", product.type == "subs")

        try {
            // Micros are converted through their string form; for example, 1990000 micros gives
            // 1.99. On any exception only the formatted price string is sent, with no currency.
            val priceAmountMicros = product.skuDetails.priceAmountMicros.toString().toDouble()
            val price = 0.000001 * priceAmountMicros
            productParams.put("price", price)
            productParams.put("currency", product.skuDetails.priceCurrencyCode)
        } catch (e: Exception) {
            productParams.put("price", product.skuDetails.price)
        }

        productParams.put("quantity", 1)
        // Purchase time is sent in whole seconds: 12345678 ms becomes 12345 by integer division.
        productParams.put("createTime", transaction.purchase.purchaseTime / 1000)
        productParams.put("developerPayload", transaction.purchase.developerPayload)

        val deviceParams = JSONObject()
        deviceParams.put("deviceId", DeviceUtils.getDeviceIdBlocking())
        deviceParams.put("country", MRGSDevice.getInstance().country)

        if (DeviceUtils.hasAdvertisingId()) {
            deviceParams.put("idfa", DeviceUtils.getAdvertisingId())
        }
        if (DeviceUtils.hasVendorId()) {
            deviceParams.put("idfv", DeviceUtils.getVendorId())
        }

        deviceParams.put("platform", "Android")

        val userParams = JSONObject()
        // For consumables the user id comes from payloadStorage keyed by sku, with the current
        // user id (or an empty string) passed in. Other types send the current id directly.
        if (product.type == "cons") {
            val userId = MRGSUsers.getInstance().currentUserIdOptional.orElse("")
            userParams.put("userId", payloadStorage.getUserId(product.skuDetails.sku, userId))
        } else {
            val userId = MRGSUsers.getInstance().currentUserIdOptional.orElse("")
            userParams.put("userId", userId)
        }

        val applicationParams = JSONObject()
        val application = MRGSApplication.getInstance() as MRGSApplicationImpl
        val installerAppPackage = application.installerAppPackage

        if (!installerAppPackage.isNullOrEmpty()) {
            applicationParams.put("installerSource", installerAppPackage)
        }
        applicationParams.put("appVersion", application.applicationVersion)

        val validationParams = JSONObject()
        validationParams.put("productParams", productParams)
        validationParams.put("device", deviceParams)
        validationParams.put("user", userParams)
        validationParams.put("app", applicationParams)
        validationParams.put("transactionId", transaction.transactionId)
        validationParams.put("purchaseToken", transaction.purchase.token)

        // The promo code is added only when one was stored for this sku.
        val promoCode = payloadStorage.getPromoCode(product.skuDetails.sku)
        if (promoCode != null) {
            validationParams.put("promocode", promoCode)
        }

        if (DeviceUtils.hasAppsFlyerId()) {
            validationParams.put("appsflyerId", DeviceUtils.getAppsFlyerId())
        }

        val appId = MRGSApplication.getInstance().appId
        val host = (MRGService.getInstance() as MRGServiceImpl).host
        // The endpoint depends on both the service host and this application's id.
        val url = host.paymentsCatappult(appId)

        return HttpRequest.Builder()
            .url(url)
            .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, validationParams.toString()))
            .build()
    }

    /**
     * Mirrors the cancel branch: one failure for the pending or "unknown" product when no
     * purchases came back, otherwise one failure per purchase.
     */
    private fun handleFailure(responseCode: Int, responseText: String, purchases: List<Purchase>?) {
        val error = MRGSBillingError.CatappultError(responseCode, responseText)

        if (purchases == null || purchases.isEmpty()) {
            val product = pendingRequest?.product ?: BillingProduct("unknown")
            onPurchaseFailed(error, product, null, null)
        } else {
            for (purchase in purchases) {
                val productId = purchase.sku
                val product = findProduct(productId) ?: BillingProduct(productId)
                onPurchaseFailed(error, product, PurchaseTransaction(purchase), null)
            }
        }
    }

    /**
     * Like every connection-dependent entry point here, it runs now if ready, or queues the task
     * and starts connecting.
     */
    override fun loadProducts(skuList: Set<*>) {
        val task = Runnable { loadSkuDetails(this, skuList) }

        if (isBillingReady()) {
            MRGSThreadUtil.runOnUiThread(task)
        } else {
            pendingActions.add(task)
            connectToService()
        }
    }

    /**
     * Restored purchases are delivered later through wrapPurchases, not returned from this call.
     */
    override fun restorePurchases() {
        val task = Runnable { queryPurchasesAsync(this) }

        if (isBillingReady()) {
            MRGSThreadUtil.runOnUiThread(task)
        } else {
            pendingActions.add(task)
            connectToService()
        }
    }

    override fun purchaseProduct(activity: Activity, request: PurchaseRequest) {
        startPurchaseFlow(activity, request)
    }

    /**
     * Consumption is started off the calling thread; its outcome arrives in onConsumeResult.
     */
    private fun consumeInBackground(product: CatappultProduct, transaction: PurchaseTransaction, validationResult: ValidationResult) {
        val task = Runnable { consumeTransaction(transaction, this, product, validationResult) }
        MRGSThreadUtil.invokeInBackground(task)
    }

    /**
     * The client's update flag is read on a background thread, and the callback is invoked on that
     * same thread.
     */
    internal fun checkAppUpdate(callback: Consumer<Boolean>) {
        ThreadUtils.invokeInBackground { deliverAppUpdateResult(callback, this) }
    }

    private fun connectToService() {
        MRGSLog.d("MRGSBilling connectToService: connected=$connected connecting=$connecting")

        // Repeated calls while a connection is pending do nothing; their tasks are already queued
        // and drain when setup finishes.
        if (!connected && !connecting) {
            connecting = true
            MRGSLog.d("MRGSBilling startConnection")

            executor.execute { startConnection(this) }
        }
    }

    private companion object {
        private fun queryPurchasesAsync(billing: CatappultBilling) {
            MRGSThreadUtil.invokeInBackground { queryPurchases(billing) }
        }

        private fun queryPurchases(billing: CatappultBilling) {
            // Both sku types are passed as strings so that one loader call covers in-app purchases
            // and subscriptions.
            val skuList = arrayListOf<String>()
            skuList.add(SkuType.inapp.toString())
            skuList.add(SkuType.subs.toString())

            val loader = PurchaseHistoryLoader(billing.billingClient, skuList)
            loader.callback = Consumer { purchaseList -> wrapPurchases(billing, purchaseList) }

            loader.load()
        }

        /**
         * Turns a client response code into a readable message; codes not listed fall through to a
         * generic text that includes the number.
         */
        private fun describeResponseCode(responseCode: Int): String {
            return when (responseCode) {
                ResponseCode.ITEM_ALREADY_OWNED.value -> "Failure to purchase since item is already owned"
                ResponseCode.ITEM_NOT_OWNED.value -> "Failure to consume since item is not owned"
                ResponseCode.BILLING_UNAVAILABLE.value -> "This billing API version is not supported for the type requested"
                ResponseCode.SERVICE_UNAVAILABLE.value -> "The network connection is down"
                ResponseCode.USER_CANCELED.value -> "User pressed back or canceled a dialog"
                ResponseCode.DEVELOPER_ERROR.value -> "Invalid arguments provided to the API"
                ResponseCode.ERROR.value -> "Fatal error during the API action"
                else -> "Unknown error, response code: $responseCode"
            }
        }

        private fun consumeTransaction(
            transaction: PurchaseTransaction,
            billing: CatappultBilling,
            product: CatappultProduct,
            validationResult: ValidationResult
        ) {
            val token = transaction.purchase.token

            // Without a token the client is never called, and the purchase is failed with
            // ResponseCode.ERROR and logged as a consume failure.
            if (token != null) {
                billing.billingClient.consumeAsync(token) { responseCode, purchaseToken ->
                    onConsumeResult(billing, product, transaction, validationResult, responseCode, purchaseToken)
                }
            } else {
                val billingError = MRGSBillingError.CatappultError(
                    ResponseCode.ERROR.value,
                    "consumeAsync with error: purchase token is null"
                )
                BillingMetrics.logConsumingFailedEvent()
                billing.onPurchaseFailed(billingError, product, transaction, validationResult)
            }
        }

        private fun onConsumeResult(
            billing: CatappultBilling,
            product: CatappultProduct,
            transaction: PurchaseTransaction,
            validationResult: ValidationResult,
            responseCode: Int,
            token: String?
        ) {
            // Any code other than OK counts as a consume failure, reported with the same product,
            // transaction and validation result.
            if (responseCode == ResponseCode.OK.value) {
                billing.onPurchaseConsumed(product, transaction, validationResult)
            } else {
                val error = MRGSBillingError.CatappultError(responseCode, "consumeAsync with error, responseCode: $responseCode")
                BillingMetrics.logConsumingFailedEvent()
                billing.onPurchaseFailed(error, product, transaction, validationResult)
            }
        }

        /**
         * Each purchase takes exactly one of three paths: failed as an unknown product, sent to
         * validation, or failed with its state code.
         */
        private fun processPurchases(purchaseCopy: LinkedList<Purchase>, billing: CatappultBilling) {
            for (purchase in purchaseCopy) {
                val productId = purchase.sku

                val product = billing.findProduct(productId)
                val transaction = PurchaseTransaction(purchase)

                if (product == null) {
                    val productStub = BillingProduct(productId)
                    val error = MRGSBillingError.unknownProduct(productId)
                    billing.onPurchaseFailed(error, productStub, transaction, null)
                } else if (purchase.purchaseState == ResponseCode.OK.value) {
                    billing.validatePurchase(product, transaction)
                } else {
                    val responseText = describeResponseCode(purchase.purchaseState)
                    val error = MRGSBillingError.MRGSBillingError(purchase.purchaseState, responseText)
                    billing.onPurchaseFailed(error, product, transaction, null)
                }
            }
        }

        private fun checkAvailability(availableCallback: MRGSBilling.MRGSBillingAvailableCallback?, billing: CatappultBilling) {
            // Posts to the UI thread so the availability callback runs there, whichever thread
            // drained the queue.
            MRGSThreadUtil.runOnUiThread { notifyAvailable(availableCallback, billing) }
        }

        private fun notifyAvailable(availableCallback: MRGSBilling.MRGSBillingAvailableCallback?, billing: CatappultBilling) {
            availableCallback?.onAvailable(billing.isBillingReady())
        }

        private fun deliverAppUpdateResult(callback: Consumer<Boolean>, billing: CatappultBilling) {
            val isUpdateAvailable = billing.billingClient.isAppUpdateAvailable
            callback.accept(isUpdateAvailable)
        }

        private fun wrapPurchases(billing: CatappultBilling, purchaseList: List<Purchase>?) {
            val result = ArrayList<PurchaseTransaction>()

            // Restored purchases are wrapped one to one and handed over in a single
            // onPurchasesRestored call.
            for (purchase in purchaseList!!) {
                result.add(PurchaseTransaction(purchase))
            }

            billing.onPurchasesRestored(result)
        }

        private fun loadSkuDetails(billing: CatappultBilling, items: Set<*>) {
            // Results go to SkuDetailsCallback together with the requested ids.
            val loader = SkuDetailsLoader(billing.billingClient, items)

            loader.callback = SkuDetailsCallback(billing, items)
            loader.load()
        }

        private fun launchBillingFlow(
            product: CatappultProduct,
            productType: SkuType,
            payload: String,
            billing: CatappultBilling,
            activity: Activity,
            request: PurchaseRequest
        ) {
            val params = BillingFlowParams(product.skuDetails.sku, productType.toString(), null, payload, "BDS")

            // The flow is launched from a background thread, although the queued task itself ran
            // on the UI thread.
            MRGSThreadUtil.invokeInBackground {
                startBillingFlow(billing, activity, params, request, product, payload)
            }
        }

        private fun startBillingFlow(
            billing: CatappultBilling,
            activity: Activity,
            params: BillingFlowParams,
            request: PurchaseRequest,
            product: CatappultProduct,
            payload: String
        ) {
            val responseCode = billing.billingClient.launchBillingFlow(activity, params)

            // The request and payload are recorded only when the launch succeeds; a failed launch
            // is reported with no transaction or validation result.
            if (responseCode == ResponseCode.OK.value) {
                billing.pendingRequest = request

                val productId = product.skuDetails.sku
                val developerPayload = request.developerPayload
                val promoCode = request.params.getPromoCode()

                // Stored under the product id, the same key that createValidationRequest later
                // passes to payloadStorage.
                billing.payloadStorage.save(productId, developerPayload, payload, promoCode)
            } else {
                val error = MRGSBillingError.CatappultError(responseCode, "launchBillingFlow with error response code: $responseCode")
                billing.onPurchaseFailed(error, product, null, null)
            }
        }

        private fun startConnection(billing: CatappultBilling) {
            try {
                // If the client throws, the setup path is still completed with ERROR. This clears
                // connecting and drains the queued tasks, so they are not stranded.
                billing.billingClient.startConnection(billing)
            } catch (ex: Exception) {
                MRGSLog.error("MRGSBilling connection failed: " + ex.message, ex)
                billing.onBillingSetupFinished(ResponseCode.ERROR.value)
            }
        }
    }
}
