package com.evrabex.app.ui

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import android.graphics.Bitmap
import android.graphics.Canvas
import com.evrabex.app.domain.model.CartItem
import com.evrabex.app.domain.model.Customer
import com.evrabex.app.domain.model.Organization
import com.evrabex.app.domain.model.PaymentOption
import com.evrabex.app.domain.model.PosCart
import com.evrabex.app.domain.model.Product
import com.evrabex.app.domain.model.Supplier
import com.evrabex.app.domain.model.SaleRecord
import java.io.File
import java.math.BigDecimal
import com.evrabex.app.testsupport.AppTest
import com.evrabex.app.testsupport.signUpWithOrganization
import java.util.UUID
import kotlinx.coroutines.runBlocking
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import org.junit.After
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf

/**
 * Base of the catalogue, stock, customer and khata screen tests: a compose rule on a
 * ComponentActivity (registered here, the app's manifest has none) and a fresh owner and
 * organization per test.
 */
abstract class StockScreensTestBase : AppTest() {
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val hostActivity = object : ExternalResource() {
        override fun before() {
            val app = androidx.test.core.app.ApplicationProvider.getApplicationContext<Application>()
            val component = ComponentName(app, ComponentActivity::class.java)
            shadowOf(app.packageManager).addActivityIfNotPresent(component)
            shadowOf(app.packageManager).addIntentFilterForActivity(
                component,
                IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
            )
        }
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(hostActivity).around(rule)

    val inDialog = hasAnyAncestor(isDialog())

    /** The tests' ViewModels, cleared after each test (before AppTest closes the database). */
    val viewModels = ViewModelStore()

    inline fun <reified T : ViewModel> viewModel(factory: ViewModelProvider.Factory): T = ViewModelProvider(viewModels, factory)[T::class.java]

    @After
    fun clearViewModels() = viewModels.clear()

    /** A fresh owner, signed in, with a new organization (the active one). */
    fun newOrg(): Organization = signUpWithOrganization("Stock Shop").second

    fun defaultBranchId(org: Organization): String =
        runBlocking { container.salesRepository.getBranches(org.id).getOrThrow().first { it.isDefault }.id }

    /** A product (with stock in the default branch when stock > 0), in Room as the screens read it. */
    fun product(org: Organization, name: String, price: Double = 100.0, stock: Double = 0.0, barcode: String? = null): Product =
        runBlocking {
            val repo = container.masterDataRepository
            val p = repo.createProduct(org.id, name, barcode = barcode, sellingPrice = price, purchasePrice = price / 2).getOrThrow()
            if (stock > 0) repo.stockIn(org.id, p.id, defaultBranchId(org), stock, "opening").getOrThrow()
            repo.refreshProducts(org.id).getOrThrow()
            p
        }

    /**
     * Waits for the text, a frame at a time (so work the composition scope awaits gets run); on
     * timeout the failure lists what the screen shows.
     */
    fun waitText(text: String, substring: Boolean = false) {
        try {
            rule.waitUntil(20_000) { rule.mainClock.advanceTimeByFrame(); rule.onAllNodes(hasText(text, substring = substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        } catch (e: Throwable) {
            val shown = rule.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
                .flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text) }
            throw AssertionError("\"$text\" not shown; screen: $shown", e)
        }
    }

    fun hasNoText(text: String, substring: Boolean = false) =
        rule.onAllNodes(hasText(text, substring = substring), useUnmergedTree = true).fetchSemanticsNodes().isEmpty()

    fun customer(org: Organization, name: String, openingBalance: Double = 0.0): Customer =
        runBlocking { container.masterDataRepository.createCustomer(org.id, name, phone = "01711000000", openingBalance = openingBalance).getOrThrow() }

    fun supplier(org: Organization, name: String, phone: String? = null, opening: Double = 0.0): Supplier =
        runBlocking { container.financeRepository.createSupplier(org.id, name, phone, null, null, null, BigDecimal.valueOf(opening), null).getOrThrow() }

    /** A sale of qty x product to the customer on credit (nothing paid), posted to the stand-in. */
    fun dueSale(org: Organization, customer: Customer, product: Product, qty: Int): SaleRecord = runBlocking {
        val cart = PosCart(
            items = listOf(CartItem(product, qty, BigDecimal.valueOf(product.sellingPrice))),
            selectedCustomer = customer,
            paymentOption = PaymentOption.CREDIT,
        )
        container.salesRepository.submitSale(org.id, defaultBranchId(org), cart, UUID.randomUUID().toString()).getOrThrow()
    }

    /** With -Dstock.png (and -Drobolectric.graphicsMode=NATIVE) saves the screen to target/screenshots/NAME.png. */
    fun snap(name: String) {
        if (System.getProperty("stock.png") == null) return
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        val out = File("target/screenshots").apply { mkdirs() }.resolve("$name.png")
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Scrolls the screen's lazy list until a node with this text is composed. */
    fun scrollListTo(text: String, substring: Boolean = false) = rule.waitUntil(20_000) {
        runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text, substring = substring)) }.isSuccess
    }
}
