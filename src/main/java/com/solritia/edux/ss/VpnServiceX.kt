/*
 * Runs a device VPN whose traffic is handled by native code. onStartCommand reads the settings
 * from the intent extras, creates a socket file in the temp directory, and starts two threads. The
 * first listens on that file, where each client sends a descriptor number for protect(). The
 * second builds the tun interface and passes its descriptor and the socket path to runService. A
 * STOP command or onDestroy ends the service.
 */
package com.solritia.edux.ss

import android.content.Intent
import android.net.LocalServerSocket
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import kotlin.concurrent.thread

class VpnServiceX : VpnService() {

    private var tunnelThread: Thread? = null
    /**
     * Written by the tunnel thread; after detachFd the raw descriptor belongs to the native
     * service.
     */
    private var tunFd: ParcelFileDescriptor? = null
    private var socketThread: Thread? = null
    private var serverSocket: LocalServerSocket? = null

    private external fun runService(
        confStr: String,
        isOnlyIpv6: Boolean,
        isGlobalProxy: Boolean,
        tunFD: Int,
        sockPath: String,
        deviceId: String,
    ): Boolean

    private external fun stopService(
        forceStop: Int,
    )

    override fun onCreate() {
        super.onCreate()
    }

    override fun onDestroy() {
        Log.d("VpnServiceX", "onDestroy")
        tunFd?.close()
        serverSocket?.close()
        stopService(0)
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        val command = intent?.getStringExtra("COMMAND")
        if (command == "STOP") {
            stopSelf()
            return START_NOT_STICKY
        }
        // Any command other than STOP needs the extras; a missing confStr or deviceid throws here.
        val bundle = intent?.extras!!
        val confStr = bundle.getString("confStr")!!
        val isGlobalProxy = bundle.getBoolean("isGlobalProxy")
        val isOnlyIpv6 = bundle.getBoolean("isOnlyIpv6")
        val deviceId = bundle.getString("deviceid")!!

        var sockPath: String = ""
        try {
            val tmpdir: String = System.getProperty("java.io.tmpdir")
            val sock = File(tmpdir, "edux_sock")
            // If the file already exists, createNewFile leaves it in place and returns false.
            sock.createNewFile()
            sockPath = sock.path
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // Receives socket descriptors over the local socket and excludes them from the VPN.
        socketThread = thread(start = true) {
            val server = LocalSocket()
            server.bind(LocalSocketAddress(sockPath, LocalSocketAddress.Namespace.FILESYSTEM))
            serverSocket = LocalServerSocket(server.fileDescriptor)
            val buffer = ByteBuffer.allocate(4)
            try {
                while (true) {
                    val socket = serverSocket!!.accept()
                    try {
                        buffer.clear()
                        // One read must deliver exactly 4 bytes. getInt then decodes them
                        // big-endian from position 0, so bytes 00 00 00 2A give descriptor 42.
                        val len = socket.inputStream.read(buffer.array())
                        if (len == 4) {
                            val fd = buffer.getInt()
                            if (!protect(fd)) {
                                Log.e("VpnServiceX", "protect failed")
                            }
                            buffer.clear()
                            // The client always gets a 4-byte reply: 0 after a 4-byte request, 1
                            // otherwise.
                            buffer.putInt(0)
                        } else {
                            buffer.clear()
                            buffer.putInt(1)
                        }
                        socket.outputStream.write(buffer.array())
                    } catch (e: IOException) {
                        println(e.toString())
                    }
                    socket.close()
                }
            } catch (e: IOException) {
                println(e.toString())
            }
        }

        tunnelThread = thread(start = true) {
            tunFd =
                Builder()
                    .setSession("EduX")
                    .setMtu(1500)
                    .addAddress("10.255.0.1", 30)
                    .addDnsServer("8.8.8.8")
                    .addRoute("0.0.0.0", 0)
                    .establish()!!
            // Hands the plain int descriptor to the native code, which reads packets from it.
            val tunFd4rs: Int = tunFd!!.detachFd()
            Log.i("VpnServiceX", "To invoke runService from the so function")
            if (runService(
                    confStr,
                    isOnlyIpv6,
                    isGlobalProxy,
                    tunFd4rs,
                    sockPath,
                    deviceId
                )
            ) {
                Log.i("VpnServiceX", "Run Service successfully!")
            } else {
                Log.e("VpnServiceX", "Run Service failed")
                tunFd!!.close()
            }
        }

        // The system will not recreate the service on its own after killing it.
        return START_NOT_STICKY
    }
}
