/*
 * Runs a VPN service that turns a start intent into a native tunnel and then polls that tunnel for
 * statistics. onStartCommand reads flags and an encoded config from the intent extras, has native
 * code decode it into a NetConfig, and builds a key=value settings text from it. On a background
 * thread it builds the interface, hands the descriptor and settings to wgTurnOn, and starts the
 * stats monitor. The monitor writes figures into MainActivity.StatsHolder. The tunnelHandle field
 * is shared: the tunnel thread sets it, and onDestroy and the error path pass it to wgTurnOff.
 */
package com.solritia.edux.wg

import android.content.Intent
import android.net.VpnService
import android.util.Log
import app.net.IpAddressList
import netconfig.NetConfig
import com.solritia.edux.MainActivity
import kotlinx.serialization.json.Json
import kotlin.concurrent.thread

class WgService : VpnService() {
    private var tunnelThread: Thread? = null
    private var statsThread : Thread? = null
    private external fun wgTurnOn(ifName: String?, tunFd: Int, settings: String?): Int
    private external fun wgTurnOff(tunnelHandle: Int)
    private external fun wgGetSocketV4(tunnelHandle: Int): Int
    private external fun wgGetSocketV6(tunnelHandle: Int): Int
    private external fun wgGetConfig(tunnelHandle: Int): String?
    private external fun decodeConfig(confStr: String): String
    /**
     * Holds -1 until wgTurnOn returns; onDestroy passes whatever value it holds at that moment.
     */
    private var tunnelHandle: Int = -1
    override fun onCreate() {
        // Every external function lives in this library, and onCreate runs before onStartCommand,
        // so the library is loaded before any native call.
        System.loadLibrary("udp2tcp")
        super.onCreate()
    }

    override fun onDestroy() {
	    wgTurnOff(tunnelHandle)
        // Interrupting makes the monitor's sleep throw, which breaks its loop.
        statsThread?.interrupt()
        super.onDestroy()

    }

    /**
     * Loops once a second until the service stops or a newer tunnel's monitor starts; each pass
     * rebuilds the values, and any key absent from the text stays at zero or empty.
     */
    fun startStatsMonitor(tunnelHandle: Int) {
        // A monitor already running sees the interrupt at its next sleep and exits, so one running
        // monitor is replaced by the new one.
        statsThread?.interrupt()
        statsThread = thread {
            while (true) {
                var rxBytes = 0L
                var txBytes = 0L
                var last_handshake_time_sec = 0L
                var endpoint = ""
                val statsString = wgGetConfig(tunnelHandle)

                if (statsString != null) {
                    for (line in statsString.split("\n")) {
                        // Each line is tested against the keys in order and the first match wins;
                        // the value is taken from just past the key's length, so "rx_bytes=2048"
                        // gives 2048.
                        if (line.contains("rx_bytes=")) {
                            try {
                                rxBytes = line.substring("rx_bytes=".length).toLong()
                            } catch (e: NumberFormatException) {
                            }
                        } else if (line.contains("tx_bytes=")) {
                            try {
                                txBytes = line.substring("tx_bytes=".length).toLong()
                            } catch (e: NumberFormatException) {
                            }
                        }else if (line.contains("last_handshake_time_sec=")) {
                            try {
                                last_handshake_time_sec = line.substring("last_handshake_time_sec=".length).toLong()
                            } catch (e: NumberFormatException) {
                            }
                        }else if (line.contains("endpoint=")) {
                            try {
                                endpoint = line.substring("endpoint=".length)
                            } catch (e: NumberFormatException) {
                            }
                        }
                    }
                }
                // Totals are converted to MiB, so 3145728 bytes become 3.0, and the StatsHolder
                // fields receive running totals.
                val bytesPerMib = (1024 * 1024 * 1.0)
                val received = (rxBytes / bytesPerMib).toFloat()
                val sent = (txBytes / bytesPerMib).toFloat()
                val sdf = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                // Seconds become milliseconds for Date; a zero value formats as the epoch in the
                // device's time zone.
                val handshake = sdf.format(java.util.Date(last_handshake_time_sec * 1000 ))

                MainActivity.StatsHolder.receivedSpeed = received
                MainActivity.StatsHolder.sentSpeed = sent
                MainActivity.StatsHolder.lastHandshake = handshake
                MainActivity.StatsHolder.endpoint = endpoint
                try {
                    Thread.sleep(1000)
                } catch (e: InterruptedException) {
                    break
                }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        val bundle = intent?.getExtras()
        // stopSelf leads to onDestroy, which shuts the tunnel and the monitor.
        if (intent?.getStringExtra("COMMAND") == "STOP") {
            stopSelf()
            return START_NOT_STICKY
        }
		// This command only logs and returns; no routes are changed.
		if (intent?.getStringExtra("COMMAND") == "ADDIP4TOROUTE") {
			Log.d("WgService", "Add gfw ip list to route")
			return START_NOT_STICKY
		}
        // Any other start needs extras, and the !! operators throw if the bundle, confStr or
        // new_ip_port is missing.
        val isOnlyIpv6 = bundle!!.getBoolean("isOnlyIpv6")
        val isGlobalProxy = bundle.getBoolean("isGlobalProxy")
        val isOnlyEduX = bundle.getBoolean("isOnlyEduX")
        val confStr = bundle.getString("confStr")
        val config = Json.decodeFromString<NetConfig>(decodeConfig(confStr!!))
        // The EduX flag outranks the IPv6 flag; with neither set, the IPv4 config is used.
        config.setConfig(
            if (isOnlyEduX)  {
                Log.i("WgService", "===ipv6 edux mode=== " + config.eduxConfig)
                config.eduxConfig
            }
            else if (isOnlyIpv6)  {
                Log.i("WgService", "===ipv6 mode===" + config.ipv6Config)
                config.ipv6Config
            }
            else  {
                Log.i("WgService", "===ipv4 mode===" + config.ipv4Config)
                config.ipv4Config
            }

        )
        val new_ip_port = bundle.getString("new_ip_port")
        // A value longer than one character replaces the config chosen above, and an empty value
        // keeps it.
        if (new_ip_port!!.length > 1) {
            Log.i("WgService", "new_ip_port:" + new_ip_port)
            config.setConfig(new_ip_port)
        }

        Log.d("wg", config.toString())
        // The last %s supplies a newline, so each allowed_ip line appended later starts on its own
        // line.
        var peersString = java.lang.String.format(
            "private_key=%s\npublic_key=%s\npreshared_key=%s\nendpoint=%s%s",
            config.privateKey,
            config.publicKey,
            config.presharedKey,
            config.endpoint,
            "\n"
        )
        // The thread starts at once and onStartCommand returns without waiting, so failures here
        // are only logged.
        tunnelThread = thread(true) {
            try {
                val builder = Builder()
                builder.setSession("wgpreconf1")
                builder.setMtu(1300)
                builder.addAddress(config.address!!.split("/")[0], 32)
                when {
                    isOnlyEduX -> {
                        builder.addDnsServer("114.114.114.114")
                        builder.addDnsServer("223.5.5.5")
                    }

                    else -> builder.addDnsServer(config.getDns()!!)
                }
                // Peers accept all IPv4 and IPv6 traffic, while the interface gets only an IPv4
                // default route.
                if (isGlobalProxy) {
                    peersString += "allowed_ip=0.0.0.0/0\n"
                    peersString += "allowed_ip=::/0\n"
                    builder.addRoute("0.0.0.0", 0)
                } else {
                    // Peers accept the two IPv4 ranges and all IPv6.
                    peersString += "allowed_ip=10.10.0.0/16\n"
                    peersString += "allowed_ip=8.8.0.0/16\n"
                    peersString += "allowed_ip=::/0\n"
                    // one route per address of the built-in list
                    IpAddressList.ipAddresses.trimIndent().lines().forEach{
                        builder.addRoute(it, 32)
                    }
                }
                // detachFd gives the descriptor to native code, which returns the tunnel's handle.
                tunnelHandle = wgTurnOn("wg", builder.establish()!!.detachFd(), peersString)
                Log.i("WgService", "_tunHandle: " + tunnelHandle)
                // A negative handle means native setup failed; no monitor is started and no
                // sockets are protected.
                if (tunnelHandle < 0) {
                    Log.e("WgService", "wgTurnOn failed")
                    return@thread
                } else {
					startStatsMonitor(tunnelHandle)
                }
                // Protecting the native sockets lets the tunnel's own packets bypass the VPN
                // instead of looping back into it.
                protect(wgGetSocketV4(tunnelHandle))
                protect(wgGetSocketV6(tunnelHandle))
            } catch (e: Exception) {
                // Any exception, including a null from establish, passes the current handle to
                // wgTurnOff.
                wgTurnOff(tunnelHandle)
                e.printStackTrace()
            }
        }

        // START_NOT_STICKY stops the system from restarting the service after it is killed.
        return START_NOT_STICKY
    }

    override fun stopService(intent: Intent?): Boolean {
        return super.stopService(intent)
    }
}
