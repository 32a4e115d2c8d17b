/*
 * Drives MainActivity's tunnel channel as Dart would, answers VPN consent and runs the started
 * WgService through AndroidHost. It then checks the tun that ShadowTunBuilder recorded and, by
 * reflection, the service's threads and native tunnel config. connect merges per-test changes into
 * CONNECT, and every test ends with a disconnect so the next one starts without a running tunnel.
 */
package com.solritia.edux

import android.app.Activity
import android.os.Looper
import app.net.IpAddressList
import com.solritia.edux.wg.WgService
import host.ShadowTunBuilder
import io.flutter.plugin.common.MethodCall
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration
import java.util.Base64

/** The tunnel and netstat channels, through MainActivity as the Flutter engine joins it. */
@RunWith(RobolectricTestRunner::class)
class WgTunnelTest {
    private val app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val host = AndroidHost(app)

    /**
     * The answer is kept only if the handler calls success before send returns; otherwise null
     * comes back.
     */
    private fun call(method: String, arguments: Map<String, Any>? = null): Any? {
        var answer: Any? = null
        app.flutterEngine!!.dartExecutor.send("com.solritia.edux/tunnel", MethodCall(method, arguments)) { answer = it }
        return answer
    }

    /** Connects with consent granted and waits until WgService has turned the tunnel on. */
    private fun connect(vararg changed: Pair<String, Any>): WgService {
        // Later pairs override CONNECT's keys, so connect("is_global_proxy" to true) sends the
        // base map with that flag flipped; the service starts only after consent.
        assertEquals(1, call("connect", CONNECT + changed))
        host.answerConsent(Activity.RESULT_OK)
        host.runStartedServices()
        // getValue throws if no WgService is running; joining tunnelThread then waits until the
        // tunnel is up.
        val service = host.services.getValue(WgService::class.java.name).get() as WgService
        (field(service, "tunnelThread") as Thread).join()
        return service
    }

    /** What the native tunnel keeps for the service's handle: its endpoint and allowed_ip lines. */
    private fun tunnel(service: WgService) = WgService::class.java.getDeclaredMethod("wgGetConfig", Int::class.java)
        .apply { isAccessible = true }.invoke(service, field(service, "tunnelHandle")) as String?

    private fun field(service: WgService, name: String) =
        WgService::class.java.getDeclaredField(name).apply { isAccessible = true }.get(service)

    /**
     * Also called between cases below; running the started services delivers the STOP intent so
     * the service stops itself.
     */
    @After
    fun disconnect() {
        call("disconnect")
        host.runStartedServices()
    }

    @Test
    fun connectBuildsTheTunAndTurnsTheTunnelOn() {
        val service = connect()
        val tun = ShadowTunBuilder.established!!
        assertEquals(listOf("10.10.0.2/32"), tun.addresses)
        assertEquals(listOf("10.10.0.1"), tun.dnsServers)
        // With neither is_only_edux nor is_only_ipv6 set, the endpoint is CONF's ipv4Config.
        assertTrue(tunnel(service)!!.startsWith("endpoint=192.0.2.1:51820\n"))
        assertTrue(app.isConnected())
    }

    @Test
    fun disconnectTurnsTheTunnelOffAndStopsTheService() {
        val service = connect()
        val monitor = field(service, "statsThread") as Thread
        assertEquals(1, call("disconnect"))
        // single() also checks that disconnect started exactly one service intent, the STOP
        // command.
        assertEquals("STOP", host.runStartedServices().single().getStringExtra("COMMAND"))
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertNull(tunnel(service))
        assertFalse(app.isConnected())
        monitor.join(2000)
        assertFalse(monitor.isAlive)
    }

    @Test
    fun aNewTunnelEndsTheOldTunnelsMonitor() {
        // The second connect comes without a disconnect; the first tunnel's monitor thread is
        // expected to end.
        val old = field(connect(), "statsThread") as Thread
        connect()
        old.join(2000)
        assertFalse(old.isAlive)
    }

    @Test
    fun addIpToWhitelistReachesTheService() {
        assertEquals(1, call("addiptowhitelist"))
        // addiptowhitelist answers 1 and forwards an ADDIP4TOROUTE command to WgService.
        assertEquals("ADDIP4TOROUTE", host.runStartedServices().single().getStringExtra("COMMAND"))
        assertTrue(ShadowLog.getLogsForTag("WgService").any { it.msg == "Add gfw ip list to route" })
    }

    @Test
    fun netstatReportsWhatTheMonitorMeasured() {
        val events = ArrayList<String>()
        app.flutterEngine!!.dartExecutor.listen("com.solritia.edux/netstat") { events += it as String }
        // Listening alone yields one event with an empty lasthandshake, delivered once the main
        // looper runs.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("""[{"lasthandshake":""}]"""), events)
        connect()
        // The real sleep lets the monitor thread measure; idling the looper 3 s then delivers what
        // it posted.
        Thread.sleep(1500)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val event = events.last().replace(Regex("\\s"), "")
        assertTrue(event, event.contains(""""received":"0${DECIMAL}00Mib/s""""))
        assertTrue(event, event.contains(""""endpoint":"192.0.2.1:51820""""))
    }

    @Test
    fun refusedConsentStartsNoService() {
        assertEquals(1, call("connect", CONNECT))
        host.answerConsent(Activity.RESULT_CANCELED)
        assertTrue(host.runStartedServices().isEmpty())
        assertFalse(app.isConnected())
    }

    @Test
    fun endpointIsEduXThenIpv6ThenIpv4UnlessANewOneIsGiven() {
        // Each pair is the changed arguments and the expected endpoint: edux beats ipv6, ipv6
        // beats ipv4, a bare ":" falls back to ipv4Config, and a full host:port wins even with
        // is_only_edux.
        val cases = listOf(
            mapOf("is_only_edux" to true, "is_only_ipv6" to true) to "[2001:db8::1]:51820",
            mapOf("is_only_ipv6" to true) to "[2001:db8::2]:51820",
            mapOf("new_ip_port" to ":") to "192.0.2.1:51820",
            mapOf("is_only_edux" to true, "new_ip_port" to "198.51.100.7:4500") to "198.51.100.7:4500",
        )
        for ((changed, endpoint) in cases) {
            val service = connect(*changed.toList().toTypedArray())
            assertEquals(endpoint, tunnel(service)!!.lines().first().substringAfter("endpoint="))
            disconnect()
        }
        // Only the last case's tun is checked: its DNS servers are these two rather than CONF's
        // 10.10.0.1.
        assertEquals(listOf("114.114.114.114", "223.5.5.5"), ShadowTunBuilder.established!!.dnsServers)
    }

    @Test
    fun globalProxyRoutesEverythingElseOnlyTheBuiltInList() {
        val global = connect("is_global_proxy" to true)
        // A global proxy routes all IPv4 through the tun and allows every IPv4 and IPv6 address in
        // the tunnel.
        assertEquals(listOf("0.0.0.0/0"), ShadowTunBuilder.established!!.routes)
        assertEquals(listOf("allowed_ip=0.0.0.0/0", "allowed_ip=::/0"), allowedIps(global))
        disconnect()
        val listed = connect()
        val builtIn = IpAddressList.ipAddresses.trimIndent().lines().map { "$it/32" }
        assertEquals(builtIn, ShadowTunBuilder.established!!.routes)
        assertEquals(listOf("allowed_ip=10.10.0.0/16", "allowed_ip=8.8.0.0/16", "allowed_ip=::/0"), allowedIps(listed))
    }

    private fun allowedIps(service: WgService) = tunnel(service)!!.lines().filter { it.startsWith("allowed_ip=") }

    companion object {
        /**
         * The locale's decimal separator: "%.1f" of 0 gives "0.0" or "0,0", and index 1 is the
         * separator.
         */
        private val DECIMAL = String.format("%.1f", 0f)[1]
        /**
         * Base64 of a JSON NetConfig whose three endpoints differ, so each case's expected
         * endpoint shows which one was picked.
         */
        private val CONF = Base64.getEncoder().encodeToString(
            """{"privateKey":"a2V5","publicKey":"cGVlcg==","presharedKey":"c2hhcmVk","address":"10.10.0.2/24",
            "dns":"10.10.0.1","eduxConfig":"[2001:db8::1]:51820","ipv6Config":"[2001:db8::2]:51820",
            "ipv4Config":"192.0.2.1:51820"}""".toByteArray()
        )
        /**
         * Base connect arguments: the tunnel config as Base64, no ss config, every flag false
         * except is_only_udp, and no replacement endpoint.
         */
        private val CONNECT = mapOf<String, Any>(
            "wg_conf_str" to CONF, "ss_conf_str" to "", "is_only_ipv6" to false, "is_global_proxy" to false,
            "is_only_udp" to true, "is_only_edux" to false, "new_ip_port" to "",
        )
    }
}
