/*
 * Connects the Flutter UI to WgService through two channels. On the method channel, a connect call
 * stores the connection settings in fields, asks for VPN permission and then starts the service
 * with those settings as intent extras; other calls send STOP or ADDIP4TOROUTE commands. On the
 * event channel, a poller reads the StatsHolder companion fields every three seconds and pushes
 * them to Dart as a JSON string. The settings fields must be written by connect before
 * onActivityResult reads them. The connected flag decides whether real statistics are sent.
 */
package com.solritia.edux

import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.solritia.edux.wg.WgService
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

class MainActivity : FlutterActivity() {

    /**
     * Written by connect, disconnect and onActivityResult; the netstat poller reads it through
     * isConnected.
     */
    private var connected = false
    private var isOnlyEduX = false
    private var vpnIntent: Intent? = null
    private var newIpPort = ""

    private var wgConf = ""
    private var ssConf = ""
    private var isOnlyIpv6 = false
    private var isOnlyUdp = false
    private var isGlobalProxy = false


    /**
     * Runs once per activity instance; the JVM ignores a repeat load of a library that is already
     * loaded.
     */
    init {
        System.loadLibrary("wg-go")
    }

    fun isConnected() = connected

    /**
     * Handles two callers: the real result of the permission dialog, and a direct call from
     * connect when no consent is needed. In both cases the extras copy whatever settings the last
     * connect stored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val intent = Intent(this, WgService::class.java)
        intent.putExtra("isOnlyUDP", isOnlyUdp)
        intent.putExtra("isOnlyIpv6", isOnlyIpv6)
        intent.putExtra("isGlobalProxy", isGlobalProxy)
        intent.putExtra("isOnlyEduX", isOnlyEduX)
        intent.putExtra("confStr", wgConf)
        intent.putExtra("new_ip_port", newIpPort)
        if (resultCode == RESULT_OK)
            startService(intent)
        // When the dialog is shown, the connect handler has already set connected to true before
        // this runs, so a denied request sets it back to false.
        connected = resultCode == RESULT_OK
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)

        EventChannel(flutterEngine.dartExecutor, "com.solritia.edux/netstat").setStreamHandler(
            object : EventChannel.StreamHandler {
                // Uses the main looper so that every events.success call happens on the platform
                // thread.
                val handler = Handler(Looper.getMainLooper())

                override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                    // Push the tunnel statistics to Flutter every 3 seconds
                    handler.postDelayed(object : Runnable {
                        override fun run() {
                            if (isConnected()) {
                                try {
                                    // The format uses the default locale, so 1.5 can come out as
                                    // "1,50" instead of "1.50".
                                    val formattedReceive = String.format("%.2f", receivedSpeed)
                                    val formattedSent = String.format("%.2f", sentSpeed)
                                    val trimmedJson = """[{
                                        "received":"${formattedReceive}Mib/s", 
                                        "sent":"${formattedSent}Mib/s", 
                                        "lasthandshake":"$lastHandshake",
                                        "endpoint":"$endpoint"
                                        }]""".trimMargin()
                                    events.success(trimmedJson)
                                } catch (e: Exception) {
                                    Log.d("MainActivity Error:", e.toString())
                                }
                            } else {
                                events.success("[{\"lasthandshake\":\"\"}]")
                            }
                            // The runnable posts itself again, so polling starts with a delay of 0
                            // and keeps going until onCancel removes it.
                            handler.postDelayed(this, 3000)
                        }
                    }, 0)
                }

                override fun onCancel(arguments: Any?) {
                    // A null token removes every pending callback and message on this handler,
                    // which ends the polling loop.
                    handler.removeCallbacksAndMessages(null)
                }
            }
        )

        MethodChannel(flutterEngine.dartExecutor, "com.solritia.edux/tunnel")
            .setMethodCallHandler { call, result ->
                if (call.method == "addiptowhitelist") {
                    val intent = Intent(this@MainActivity, WgService::class.java)
                    intent.putExtra("COMMAND", "ADDIP4TOROUTE")
                    startService(intent)
                    result.success(1)
                }
                if (call.method == "disconnect") {
                    val intent = Intent(this@MainActivity, WgService::class.java)
                    intent.putExtra("COMMAND", "STOP")
                    startService(intent)
                    connected = false
                    result.success(1)
                }

                if (call.method == "connect") {
                    // Each !! throws if Dart leaves out that argument, and any fields assigned
                    // before it stay overwritten.
                    wgConf = call.argument<String>("wg_conf_str")!!
                    ssConf = call.argument<String>("ss_conf_str")!!
                    isOnlyIpv6 = call.argument<Boolean>("is_only_ipv6")!!
                    isGlobalProxy = call.argument<Boolean>("is_global_proxy")!!
                    isOnlyUdp = call.argument<Boolean>("is_only_udp")!!
                    isOnlyEduX = call.argument<Boolean>("is_only_edux")!!
                    newIpPort = call.argument<String>("new_ip_port")!!

                    // Start the service
                    vpnIntent = VpnService.prepare(applicationContext)
                    if (vpnIntent != null) {
                        Log.d("MainActivity", "startService")
                        startActivityForResult(vpnIntent, 0)
                    } else {
                        Log.d("MainActivity", "The VPN is already configured or is not needed")
                        // Sends the no-consent case through the same start path that the dialog
                        // result uses.
                        onActivityResult(0, RESULT_OK, null)
                    }
                    connected = true
                    result.success(1)
                }
            }
    }

    /**
     * Process-wide statistics that the netstat poller reads. As companion fields they outlive any
     * single activity instance.
     */
    companion object StatsHolder {
        var receivedSpeed = 0f
        var sentSpeed = 0f
        var lastHandshake: String = "0"
        var endpoint: String = ""
    }
}
