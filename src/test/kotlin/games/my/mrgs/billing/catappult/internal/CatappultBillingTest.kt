/*
 * Tests CatappultBilling against the stub store client and a local PaymentsServer, reading every
 * outcome as a text line that RecordingListener puts in the queue. Before each test, setUp points
 * MRGService at the server, resets the stub store's static flag and catalogue to gems (inapp) and
 * vip (subs), and builds a fresh billing object with the listener. tearDown stops the server.
 * next() takes one line per expected callback, so every step must produce exactly one line before
 * the following assertion.
 */
package games.my.mrgs.billing.catappult.internal

import android.app.Activity
import com.appcoins.sdk.billing.AppcoinsBillingClient
import com.appcoins.sdk.billing.Purchase
import com.appcoins.sdk.billing.ResponseCode
import com.appcoins.sdk.billing.SkuDetails
import example.RecordingListener
import example.awaitValue
import games.my.mrgs.MRGSUsers
import games.my.mrgs.MRGService
import games.my.mrgs.billing.BillingProduct
import games.my.mrgs.billing.MRGSBillingError
import games.my.mrgs.billing.catappult.MRGSCatappultBillingParams
import games.my.mrgs.billing.internal.PurchaseRequest
import games.my.mrgs.billing.internal.ValidationResult
import games.my.mrgs.utils.optional.Consumer
import java.util.concurrent.LinkedBlockingQueue
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import payments.PaymentsServer

@RunWith(RobolectricTestRunner::class)
class CatappultBillingTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance per test, so each test gets its own server on a fresh port.
     */
    private val server = PaymentsServer()
    private val results = LinkedBlockingQueue<String>()
    private lateinit var billing: CatappultBilling

    private fun next(): String = awaitValue { results.poll() }

    @Before
    fun setUp() {
        MRGService.init(app, "app-1", server.address)
        // The store flag and catalogue are static and outlive a test, so both are reset; one test
        // turns the flag off.
        AppcoinsBillingClient.available = true
        AppcoinsBillingClient.catalogue.clear()
        AppcoinsBillingClient.catalogue.add(SkuDetails("inapp", "gems", "Gems", "Many gems", "1.99 EUR", 1_990_000, "EUR"))
        AppcoinsBillingClient.catalogue.add(SkuDetails("subs", "vip", "VIP", "Monthly", "4.99 EUR", 4_990_000, "EUR"))
        billing = CatappultBilling(app, MRGSCatappultBillingParams("key"))
        billing.listener = RecordingListener(results)
    }

    @After
    fun tearDown() {
        server.close()
    }

    private fun loadProducts() {
        billing.loadProducts(setOf(BillingProduct("gems", "cons"), BillingProduct("vip", "subs")))
        assertEquals("loaded gems:cons, vip:subs", next())
    }

    /**
     * A nullable token lets the tests build purchases that lack one.
     */
    private fun purchase(token: String?, sku: String = "gems") =
        PurchaseTransaction(Purchase("order-1", "inapp", sku, token, 1_700_000_000_123, "payload", ResponseCode.OK.value))

    @Test
    fun availabilityConnectsAndAnswers() {
        billing.isBillingAvailable(app) { results.add("available $it") }
        assertEquals("available true", next())
        // After the connection, the direct form answers true at once.
        assertTrue(billing.isBillingAvailable(app))
    }

    @Test
    fun failedSetupAnswersQueuedCallersWithFalse() {
        // The stub store then answers setup with BILLING_UNAVAILABLE, and the waiting caller gets
        // false.
        AppcoinsBillingClient.available = false
        billing.isBillingAvailable(app) { results.add("available $it") }
        assertEquals("available false", next())
    }

    @Test
    fun loadProductsKeepsThemForFindProduct() {
        loadProducts()
        assertEquals("Many gems", (billing.findProduct("gems") as CatappultProduct).description)
    }

    @Test
    fun paidPurchaseIsValidatedConsumedAndReported() {
        MRGSUsers.getInstance().currentUserId = "user-7"
        loadProducts()
        // The stub's next gems flow ends paid, about 100 ms later on its scheduler thread.
        AppcoinsBillingClient.payNextFlow("gems")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        billing.purchaseProduct(activity, PurchaseRequest(billing.findProduct("gems")!!, "dev", PurchaseRequest.Params("PROMO")))

        assertEquals("succeeded gems", next())
        // PaymentsServer keeps the body of the validation request it last got.
        val request = server.lastRequest!!
        assertEquals("gems", request.getJSONObject("productParams").getString("productId"))
        // 1_990_000 micros over a million gives 1.99, checked within 1e-9.
        assertEquals(1.99, request.getJSONObject("productParams").getDouble("price"), 1e-9)
        assertEquals("Android", request.getJSONObject("device").getString("platform"))
        assertEquals("user-7", request.getJSONObject("user").getString("userId"))
        assertTrue(request.has("app"))
        assertEquals("PROMO", request.getString("promocode"))
        assertTrue(request.getString("transactionId").isNotEmpty())
        assertTrue(request.getString("purchaseToken").isNotEmpty())
    }

    @Test
    fun purchaseFailuresAndCancelNameTheirProduct() {
        loadProducts()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // With no payNextFlow for vip, the stub flow ends with USER_CANCELED.
        billing.purchaseProduct(activity, PurchaseRequest(billing.findProduct("vip")!!, "dev"))
        assertEquals("canceled vip", next())

        // ghost was never loaded, so the purchase names a product billing does not know.
        billing.onPurchasesUpdated(ResponseCode.OK.value, listOf(purchase("t", sku = "ghost").purchase))
        assertEquals("failed ghost ${MRGSBillingError.UNKNOWN_PRODUCT}", next())

        // With no purchases, the product is named unknown and the OK code, 0, stands as the error
        // code.
        billing.onPurchasesUpdated(ResponseCode.OK.value, null)
        assertEquals("failed unknown ${ResponseCode.OK.value}", next())

        billing.onPurchasesUpdated(ResponseCode.ERROR.value, listOf(purchase("t").purchase))
        assertEquals("failed gems ${ResponseCode.ERROR.value}", next())
    }

    @Test
    fun invalidValidationOrMissingTokenFailsThePurchase() {
        loadProducts()
        val product = billing.findProduct("gems")!!
        billing.validatePurchase(product, purchase(null))
        assertEquals("failed gems ${MRGSBillingError.VALIDATION_FAILED}", next())

        // The expected code is ERROR, 6, whereas the stub's consumeAsync answers ITEM_NOT_OWNED,
        // 8, for a token it does not own.
        billing.consumePurchase(product, purchase(null), ValidationResult(JSONObject()))
        assertEquals("failed gems ${ResponseCode.ERROR.value}", next())
    }

    @Test
    fun restoreHandsOverThePurchaseHistory() {
        billing.restorePurchases()
        assertEquals("restored 0", next())
    }

    @Test
    fun appUpdateCheckAnswersTheClient() {
        billing.checkAppUpdate(Consumer { results.add("update $it") })
        // The stub store's update check is fixed at false.
        assertEquals("update false", next())
    }

    @Test
    fun disconnectReconnectsOnlyWhileTheAppIsActive() {
        billing.isBillingAvailable(app) { results.add("available $it") }
        next()
        billing.onBillingServiceDisconnected()
        // No activity is set up yet; the 200 ms wait gives any reconnect time to happen before the
        // check.
        Thread.sleep(200)
        assertFalse(billing.isBillingReady())

        // setup() drives an activity to resumed, after which a disconnect is expected to
        // reconnect.
        Robolectric.buildActivity(Activity::class.java).setup()
        billing.onBillingServiceDisconnected()
        awaitValue { billing.isBillingReady().takeIf { it } }
    }
}
