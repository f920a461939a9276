package app.lanvilio.pilot

import android.Manifest
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import com.bravalor.capture.R
import com.bravalor.capture.ui.CaptureActivity
import com.bravalor.capture.ui.ReviewActivity
import com.getcapacitor.MessageHandler
import java.io.File
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import keystore.AndroidKeyStoreProvider
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/**
 * Starts the app with Robolectric as its host and plays the web app's part: each plugin call goes
 * to the bridge's message handler as the page's JavaScript sends it, and the answer is read back
 * from the page's `Capacitor.fromNative` call. It also plays the system's part of routing activity
 * results back to the app.
 *
 * mvn -q test -Dtest=PilotStart -Droom=example/room.json -DestimateId=E-1 -DroomId=kitchen -Dsecret=token
 */
@RunWith(RobolectricTestRunner::class)
class PilotStart {

    @Test
    fun run() {
        val room = JSONObject(File(System.getProperty("room", "example/room.json")).readText())
        val host = JSONObject()
            .put("estimateId", System.getProperty("estimateId", "E-1"))
            .put("roomId", System.getProperty("roomId", "kitchen"))
        val app = startApp()
        val main = app.get()
        print("SessionVault.set", call(main, "SessionVault", "set", JSONObject().put("value", System.getProperty("secret", "token-1"))))
        print("SessionVault.get", call(main, "SessionVault", "get", JSONObject()))
        print("RoomCapture.getUnfinished", call(main, "RoomCapture", "getUnfinished", host))

        var id = send(main, "RoomCapture", "startCaptureSession", JSONObject(host.toString()).put("room", room).put("resume", false))
        playLaunched(app, shootAll = true)
        print("RoomCapture.startCaptureSession", answer(main, id))

        val list = call(main, "RoomCapture", "listSavedSessions", host)
        print("RoomCapture.listSavedSessions", list)
        val sessionId = list.getJSONObject("data").getJSONArray("sessions").getJSONObject(0).getString("sessionId")

        id = send(main, "RoomCapture", "openSavedSession", JSONObject(host.toString()).put("sessionId", sessionId))
        playLaunched(app, shootAll = false)
        print("RoomCapture.openSavedSession", answer(main, id))

        print("RoomCapture.startCaptureSession without room", call(main, "RoomCapture", "startCaptureSession", host))
    }

    private fun print(what: String, answer: JSONObject) {
        val ok = answer.optBoolean("success")
        val body = answer.optJSONObject(if (ok) "data" else "error") ?: JSONObject()
        println("$what ${if (ok) "→" else "✗"} $body")
    }

    companion object {
        private val callbacks = AtomicInteger()

        /** Starts MainActivity as the platform would: with its key store and a current WebView. */
        fun startApp(): ActivityController<MainActivity> {
            AndroidKeyStoreProvider.install()
            ShadowWebView.setCurrentWebViewPackage(
                PackageInfo().apply {
                    packageName = "com.google.android.webview"
                    versionName = "120.0.6099.0"
                },
            )
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
            return Robolectric.buildActivity(MainActivity::class.java).setup()
        }

        /** Posts one call the way the page's JavaScript does; returns its callback id. */
        fun send(app: MainActivity, pluginId: String, method: String, options: JSONObject): String {
            val callbackId = "cb${callbacks.incrementAndGet()}"
            val page = shadowOf(app.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
            page.postMessage(
                JSONObject().put("type", "message").put("callbackId", callbackId)
                    .put("pluginId", pluginId).put("methodName", method).put("options", options).toString(),
            )
            return callbackId
        }

        /** Waits for the answer the bridge hands the page for one callback id. */
        fun answer(app: MainActivity, callbackId: String): JSONObject {
            var result: JSONObject? = null
            waitFor {
                val js = shadowOf(app.bridge.webView).lastEvaluatedJavascript ?: ""
                val prefix = "window.Capacitor.fromNative("
                result = runCatching { JSONObject(js.removePrefix(prefix).removeSuffix(")")) }.getOrNull()
                    ?.takeIf { js.startsWith(prefix) && it.optString("callbackId") == callbackId }
                result != null
            }
            return result!!
        }

        fun call(app: MainActivity, pluginId: String, method: String, options: JSONObject): JSONObject =
            answer(app, send(app, pluginId, method, options))

        /** Runs the main looper until [done]; plugin calls and the camera run on threads of their own. */
        fun waitFor(done: () -> Boolean) {
            val end = System.nanoTime() + Duration.ofSeconds(60).toNanos()
            while (true) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                if (done()) return
                check(System.nanoTime() < end) { "timed out" }
                Thread.sleep(10)
            }
        }

        /**
         * Plays the screens that the plugin launched, as a person would: on the capture screen the
         * shutter on every waypoint until the review opens (or, without [shootAll], the review button),
         * then Finish on the review; then hands the result back to the app as the system does.
         */
        fun playLaunched(app: ActivityController<MainActivity>, shootAll: Boolean) {
            waitFor { shadowOf(app.get()).peekNextStartedActivityForResult() != null }
            val launched = shadowOf(app.get()).nextStartedActivityForResult.intent
            var reviewIntent = launched
            if (launched.component?.className == CaptureActivity::class.java.name) {
                val capture = Robolectric.buildActivity(CaptureActivity::class.java, launched).setup()
                val screen = capture.get()
                while (shootAll && !screen.isFinishing) {
                    val frames = screen.session.frames.size
                    screen.binding.shutterButton.performClick()
                    waitFor { screen.session.frames.size > frames && !screen.isCapturing }
                }
                if (!shootAll) screen.binding.reviewButton.performClick()
                reviewIntent = shadowOf(screen).nextStartedActivity
                capture.pause().stop().destroy()
            }
            val review = Robolectric.buildActivity(ReviewActivity::class.java, reviewIntent).setup()
            review.get().findViewById<android.view.View>(R.id.finishButton).performClick()
            val code = shadowOf(review.get()).resultCode
            val data: Intent? = shadowOf(review.get()).resultIntent
            review.pause().stop().destroy()
            shadowOf(app.get()).receiveResult(launched, code, data)
        }
    }
}
