package com.solritia.edux

import android.content.ComponentName
import com.solritia.edux.ss.SsService
import com.solritia.edux.ss.VpnServiceX
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel

/** The VPN services that another component starts, after the app has launched. */
@RunWith(RobolectricTestRunner::class)
class VpnServicesTest {
    private val app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val host = AndroidHost(app)
    private val socket = UnixDomainSocketAddress.of(File(System.getProperty("java.io.tmpdir"), "edux_sock").path)

    private fun send(service: Class<*>, vararg extras: Pair<String, Any>) = host.send(ComponentName(app, service), mapOf(*extras))

    /** Whether [check] comes true within 5 s, tried every 100 ms. */
    private fun eventually(check: () -> Boolean) = (1..50).any { Thread.sleep(100); check() }

    private fun awaitLog(tag: String, message: String) =
        assertTrue("$tag never logged $message", eventually { ShadowLog.getLogsForTag(tag).any { it.msg == message } })

    /**
     * Starts the service and sees its protect server answer the native side, and then a request after a
     * client that hung up unanswered, closing each connection; then stops it.
     */
    private fun startAndStop(service: Class<*>, vararg extras: Pair<String, Any>) {
        send(service, "confStr" to "ss-conf", "isGlobalProxy" to true, "isOnlyIpv6" to false, *extras)
        awaitLog(service.simpleName, "Run Service successfully!")
        SocketChannel.open(socket).close()
        SocketChannel.open(socket).use {
            it.write(ByteBuffer.wrap(byteArrayOf(0, 0, 0, 42)))
            it.configureBlocking(false)
            val reply = ByteBuffer.allocate(5)
            assertTrue(eventually { it.read(reply) == -1 })
            assertArrayEquals(byteArrayOf(0, 0, 0, 0, 0), reply.array())
        }
        val running = host.services.getValue(service.name).get()
        send(service, "COMMAND" to "STOP")
        assertTrue(shadowOf(running).isStoppedBySelf)
        assertTrue(ShadowLog.getLogsForTag(service.simpleName).any { it.msg == "onDestroy" })
        // The listening socket goes once the service's accepting thread has let go of it.
        assertTrue(eventually { runCatching { SocketChannel.open(socket).close() }.isFailure })
    }

    @Test
    fun ssServiceRunsAndStops() = startAndStop(SsService::class.java)

    @Test
    fun vpnServiceXRunsAndStops() = startAndStop(VpnServiceX::class.java, "deviceid" to "device-1")

    @Test
    fun aRequestThatIsNotFourBytesGetsReplyOne() {
        send(SsService::class.java, "confStr" to "ss-conf")
        awaitLog("SsService", "Run Service successfully!")
        SocketChannel.open(socket).use {
            it.write(ByteBuffer.wrap(byteArrayOf(0, 7)))
            val reply = ByteBuffer.allocate(4)
            while (reply.hasRemaining()) it.read(reply)
            assertArrayEquals(byteArrayOf(0, 0, 0, 1), reply.array())
        }
        send(SsService::class.java, "COMMAND" to "STOP")
    }
}
