package com.obvetor.erp

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.obvetor.erp.repository.AuthRepository
import com.obvetor.erp.stubs.ErpStub
import com.obvetor.erp.util.AppNavigator
import com.obvetor.erp.util.InventoryCache
import com.obvetor.erp.util.TokenManager
import com.obvetor.erp.util.TtsHelper
import kotlinx.coroutines.runBlocking
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Test wiring: the ERP stand-in from stubs/ on loopback, and the app singletons reset between tests. */
object TestSupport {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Starts a fresh ERP stand-in (fresh data) on the port the erp.baseUrl setting names; the first
     * time, on a free port, and points the setting at it. ApiConfig reads the setting once.
     */
    fun startErp(): ErpStub {
        val url = System.getProperty("erp.baseUrl")
        val stub = ErpStub.start(url?.substringAfterLast(':')?.toInt() ?: 0)
        if (url == null) System.setProperty("erp.baseUrl", stub.baseUrl())
        return stub
    }

    /** The singletons keep the preferences of the first test's application; each test starts clean. */
    fun resetApp() {
        for (holder in listOf(TokenManager, InventoryCache)) {
            holder.javaClass.getDeclaredField("sharedPreferences").apply { isAccessible = true }.set(holder, null)
        }
        TokenManager.init(context)
        InventoryCache.init(context)
        AppNavigator.resetLoginNavigation()
        AppNavigator.clearToast()
        TtsHelper.release()
    }

    /** Logs in against the stand-in as the app does and marks the app logged in, with a default warehouse. */
    fun loginAs(username: String = "admin", password: String = "123456", warehouse: Pair<Int, String>? = 1 to "杭州一号仓") {
        val response = runBlocking { AuthRepository().login(username, password) }.getOrThrow()
        TokenManager.saveToken(response.token)
        TokenManager.saveUsername(username)
        warehouse?.let { TokenManager.saveWarehouseId(it.first, it.second) }
        context.getSharedPreferences("erp_app_state", Context.MODE_PRIVATE).edit().putBoolean("is_logged_in", true).commit()
    }
}

/** A job test: MainActivity under Robolectric against a fresh ERP stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    lateinit var erp: ErpStub

    @Before
    fun startErp() {
        TestSupport.resetApp()
        erp = TestSupport.startErp()
    }

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @After
    fun stopErp() {
        try {
            scenarios.forEach { it.close() }
        } finally {
            erp.stop()
            java.net.ResponseCache.setDefault(null)
        }
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }

    fun waitForText(text: String, timeoutMs: Long = 5_000) = compose.waitUntil(timeoutMs) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }
}

/**
 * Answers the camera intent the activity started last: photo is the file a TakePicture camera writes
 * at the intent's EXTRA_OUTPUT, data the reply of a TakePicturePreview one.
 */
fun answerCamera(activity: android.app.Activity, photo: ByteArray? = null, data: android.content.Intent? = null) {
    val shadow = org.robolectric.Shadows.shadowOf(activity)
    val intent = shadow.nextStartedActivityForResult.intent
    val output = intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT, android.net.Uri::class.java)
    photo?.let { bytes -> org.robolectric.Shadows.shadowOf(activity.contentResolver).registerInputStreamSupplier(output) { bytes.inputStream() } }
    shadow.receiveResult(intent, android.app.Activity.RESULT_OK, data)
}

/** Waits until a Toast with exactly this text has been shown (the main looper pumped meanwhile). */
fun AppTest.waitForToast(text: String, timeoutMs: Long = 5_000) = compose.waitUntil(timeoutMs) {
    org.robolectric.shadows.ShadowLooper.idleMainLooper()
    org.robolectric.shadows.ShadowToast.showedToast(text)
}

/** What TtsHelper has spoken: Robolectric's engine never calls onInit, so this does (queued texts then speak). */
fun spoken(): List<String> {
    val tts = org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return emptyList()
    return org.robolectric.Shadows.shadowOf(tts).run { onInitListener.onInit(android.speech.tts.TextToSpeech.SUCCESS); spokenTextList }
}

/**
 * Holds the app's requests whose URL contains [part] before they are sent (HttpURLConnection asks
 * the default ResponseCache first) until [answerHeld]; AppTest removes it after each test.
 */
class HeldRequests(private val part: String) : java.net.ResponseCache() {
    private val gate = java.util.concurrent.CountDownLatch(1)
    @Volatile var answered = false

    init { setDefault(this) }

    override fun get(uri: java.net.URI, method: String, headers: Map<String, List<String>>): java.net.CacheResponse? {
        if (part in uri.toString()) gate.await(10, java.util.concurrent.TimeUnit.SECONDS)
        return null
    }

    override fun put(uri: java.net.URI, connection: java.net.URLConnection): java.net.CacheRequest? {
        if (part in uri.toString()) answered = true
        return null
    }

    /** Lets the held requests go and returns once their reply has reached the screen. */
    fun answerHeld(test: AppTest) {
        gate.countDown()
        test.compose.waitUntil(5_000) { answered }
        repeat(30) { org.robolectric.shadows.ShadowLooper.idleMainLooper(); Thread.sleep(10) }
        test.compose.waitForIdle()
    }
}
