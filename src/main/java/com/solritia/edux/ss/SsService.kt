/*
 * Runs a VpnService that hands its tun interface to native code. A local filesystem socket lets
 * the native side ask for its own sockets to be protected, which keeps their traffic out of the
 * tunnel. onStartCommand starts two threads. One binds the socket under the temp directory and
 * answers protect requests. The other builds the tun interface, detaches its descriptor and passes
 * it to runService along with the config, the flags and the socket path. A STOP command stops the
 * service, and onDestroy closes the tun and server socket and then calls stopService(0).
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

class SsService : VpnService() {
    /**
     * tunFd is set on the tunnel thread and serverSocket on the socket thread; onDestroy reads
     * both on the main thread.
     */
    private var tunFd: ParcelFileDescriptor? = null
    private var tunnelThread: Thread? = null
    private var socketThread: Thread? = null
    private var serverSocket: LocalServerSocket? = null

    /**
     * Implemented in native code; the tunnel thread treats a false return as a failed start.
     */
    private external fun runService (confStr: String, isOnlyIpv6: Boolean, isGlobalProxy: Boolean, tunFd: Int, socketPath: String): Boolean

    private external fun stopService (action: Int)

    override fun onCreate() {
        super.onCreate()
    }

    override fun onDestroy() {
        Log.d("SsService", "onDestroy")

        tunFd?.close()
        serverSocket?.close()

        stopService(0)

        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        // STOP is checked before the extras are read, so a stop intent needs no config.
        if (intent?.getStringExtra("COMMAND") == "STOP") {
            stopSelf()
            return START_NOT_STICKY
        }

        val bundle = intent?.extras!!

        // The !! operators throw if intent or extras is null or confStr is missing; getBoolean
        // yields false for an absent key.
        val confStr = bundle.getString("confStr")!!
        val isGlobalProxy = bundle.getBoolean("isGlobalProxy")
        val isOnlyIpv6 = bundle.getBoolean("isOnlyIpv6")

        var socketPath = ""

        try {
            val tmpdir: String = System.getProperty("java.io.tmpdir")
            val socketFile = File(tmpdir, "edux_sock")
            // createNewFile returns false and leaves the file in place if it already exists.
            socketFile.createNewFile()
            socketPath = socketFile.path
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // Answers fd protect requests from the native side over a local socket
        socketThread = thread(start = true) {
            val localSocket = LocalSocket()
            localSocket.bind(
                LocalSocketAddress(
                    socketPath,
                    LocalSocketAddress.Namespace.FILESYSTEM
                )
            )
            serverSocket = LocalServerSocket(localSocket.fileDescriptor)

            val buffer = ByteBuffer.allocate(4)

            while (true) {
                try {
                    val s = serverSocket!!.accept()

                    try {
                        buffer.clear()
                        // Request protocol: the client sends 4 bytes. ByteBuffer's default
                        // big-endian order reads 00 00 00 07 as fd 7. The reply is 4 bytes: 0 once
                        // protect has been attempted, even if it failed, or 1 if fewer than 4
                        // bytes arrived.
                        if (s.inputStream.read(buffer.array()) == 4) {
                            // read fills the backing array without moving the position, so after
                            // clear this reads from index 0.
                            val fd = buffer.int
                            if (!protect(fd)) {
                                Log.e("VpnServiceX", "protect failed")
                            }
                            buffer.clear()
                            buffer.putInt(0)
                        } else {
                            buffer.clear()
                            buffer.putInt(1)
                        }
                        s.outputStream.write(buffer.array())
                    } catch (e: IOException) {
                        println(e.toString())
                    }
                    // Each connection carries exactly one request and reply.
                    s.close()
                } catch (e: IOException) {
                    println(e.toString())
                    break
                }
            }
        }

        tunnelThread = thread(start = true) {

            //create tun interface
            tunFd = Builder()
                .setSession("EduX")
                .setMtu(1500)
                .addAddress("10.255.0.1", 30)
                .addDnsServer("8.8.8.8")
                .addRoute("0.0.0.0", 0)
                .establish()!!

            // detachFd hands ownership of the descriptor to the native side. After this, closing
            // tunFd no longer closes that descriptor.
            val fd = tunFd!!.detachFd()

            Log.i("SsService", "To invoke runService from the so function")

            val result = runService(
                confStr,
                isOnlyIpv6,
                isGlobalProxy,
                fd,
                socketPath
            )

            if (!result) {
                Log.e("SsService", "Run Service failed")
                tunFd!!.close()
            } else {
                Log.i("SsService", "Run Service successfully!")
            }
        }
        // START_NOT_STICKY means the system will not recreate the service after killing it.
        return START_NOT_STICKY
    }

}
