/*
 * Replays a calls file against a launched MainActivity. Each line advances time, sends a start or
 * stop intent to a declared service, or becomes a tunnel-channel method call. After each non-blank
 * line, any pending VPN consent is granted and newly started services run. Results, netstat events
 * and the app's log all go to standard output.
 */
package com.solritia.edux

import android.app.Activity
import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.time.Duration

/**
 * The start: runs the app as Android and the Dart side would, from the calls file named by -Dcalls
 * (see README). Not a test; surefire runs it only when asked for by name.
 */
@RunWith(RobolectricTestRunner::class)
class RunCalls {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = app.flutterEngine!!.dartExecutor
        val host = AndroidHost(app)
        dart.listen("com.solritia.edux/netstat") { println("netstat: $it") }
        for (line in File(System.getProperty("calls")).readLines()) {
            // Text after '#' is dropped and the rest splits once, so 'connect {"a":true} # x'
            // gives the word connect and the JSON; a blank or comment-only line gives an empty
            // word and is skipped.
            val words = line.substringBefore('#').trim().split(' ', limit = 2)
            val rest = words.getOrNull(1)?.trim()
            when (words[0]) {
                "" -> continue
                "wait" -> repeat(rest!!.toInt() * 10) {
                    Thread.sleep(100)
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                }
                "start" -> host.send(declaredService(app, rest!!.substringBefore(' ')), arguments(rest.substringAfter(' ', "")))
                "stop" -> host.send(declaredService(app, rest!!), mapOf("COMMAND" to "STOP"))
                else -> try {
                    // Any other word is a method name; a bad JSON rest or a handler exception is
                    // printed and the run goes on.
                    val call = MethodCall(words[0], rest?.let { arguments(it) })
                    dart.send("com.solritia.edux/tunnel", call) { println("${call.method} -> $it") }
                } catch (e: Exception) {
                    println("${words[0]} -> $e")
                }
            }
            host.answerConsent(Activity.RESULT_OK)
            host.runStartedServices()
        }
    }

    /**
     * Matches the simple class name against the manifest's services, e.g. WgService against
     * com.solritia.edux.wg.WgService; no match throws.
     */
    private fun declaredService(app: MainActivity, name: String): ComponentName {
        val declared = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_SERVICES).services!!
        return ComponentName(app, declared.first { it.name.endsWith(".$name") }.name)
    }

    /**
     * Strings stay strings, true and false become Booleans, and numbers keep their text, so
     * {"n":5} gives "5"; an empty rest gives no extras.
     */
    private fun arguments(json: String): Map<String, Any?> =
        if (json.isEmpty()) emptyMap()
        else Json.parseToJsonElement(json).jsonObject.mapValues { (_, v) ->
            (v as JsonPrimitive).run { if (isString) content else booleanOrNull ?: content }
        }
}
