/*
 * Runs a foreground VPN service that turns an encrypted configuration from a start intent into a
 * WireGuard tunnel. onStartCommand decrypts the payload with decryptConfig, parses it into a
 * WgConfig when MainActivity reports the "wireguard" protocol, chooses an endpoint from the
 * intent's flags and hands the config to startTunnel. startTunnel builds a settings text and the
 * VPN interface on a background thread, then gives the interface descriptor to native wgTurnOn.
 * The returned handle lives in the companion's tunnelFd, shared by all instances, and onDestroy
 * turns it off and resets it to -1.
 */
package com.solritia.edux.eduxservice

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.solritia.edux.MainActivity
import com.solritia.edux.R
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import org.json.JSONObject
import shadowsocks.ShadowsocksConfig
import wireguard.EndpointUtils
import wireguard.WgConfig

class EduXService : VpnService() {


    /**
     * Reference to the most recent setup thread started by startTunnel.
     */
    private var setupThread : Thread? = null

    /**
     * The channel is created before every build so the notification always has a channel to post
     * to; tapping the notification opens MainActivity through an immutable PendingIntent.
     */
    private fun buildNotification() : Notification {

        val channelId = "vpn_channel"

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            channelId,
            "edux Service",
            NotificationManager.IMPORTANCE_LOW
        )
        notificationManager.createNotificationChannel(channel)

        val pendingIntent = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT or
                    PendingIntent.FLAG_IMMUTABLE)

        return NotificationCompat.Builder(this, channelId)
            .setContentTitle("edux")
            .setContentText("edux is running")
            .setSmallIcon(R.drawable.logo)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
    }

    /**
     * On Android 14 and later the system-exempted service type is passed explicitly; older
     * versions use the two-argument form. Both use notification id 1.
     */
    private fun startForegroundNotification() {
        val notification = buildNotification()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                1,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED
            )
        } else {
            startForeground(1, notification)
        }
    }

    /**
     * The outer try only covers building the settings text and starting the thread; failures
     * inside the thread are handled by the thread's own catch.
     */
    private fun startTunnel(config: WgConfig) {
        try {

            // trimIndent drops the leading blank line and the whitespace-only last line but keeps
            // the empty line before it, so conf ends with a newline and each appended allowed_ip
            // entry starts on its own line.
            var conf = """
                private_key=${config.privateKey}
                public_key=${config.publicKey}
                preshared_key=${config.presharedKey}
                persistent_keepalive_interval=25
                endpoint=${config.endpoint}

            """.trimIndent()

            Log.e("EduXService", "The conf is: $config")

            // Set up the tunnel on a background thread
            setupThread = thread(start = true) {
                    try {
                        val builder = Builder()
                        builder.setSession("wgpreconf1")
                        builder.setBlocking(true)
                        builder.setMtu(1280)
                        // Only the address part is used, without its prefix length
                        builder.addAddress(config.address!!.split("/")[0], 32)
                        // 添加dns服务器到虚拟网卡中
                        if (config.useDefaultDns == true) {
                            builder.addDnsServer("114.114.114.114")
                            builder.addDnsServer("223.5.5.5")
                        } else {
                            builder.addDnsServer(config.dns!!)
                        }

                        // 检测排除列表 如果不是EduX in Block 直接分流列表应用
                        if (config.isEduXInBlock != true) {
                            // block some of apllication to route
                            for (i in MainActivity.getBlockList()) builder.addDisallowedApplication(i)
                        }

                        // tcp is true, we allow multi allow ip in the same network to access
                        if (MainActivity.isTcpModeEnabled()) {
                            // 如果是tcp模式
                            Log.e("WgService", "Try to use tcp mode...")
                            // In TCP mode the endpoint is split into host and port so the host can
                            // be probed and used to look up allowed ranges.
                            var endpointIp : String? = null

                            var ip_port : Pair<String, Int>? = null

                            val endpoint = config.endpoint
                            if (endpoint != null) {
                                ip_port = EndpointUtils.parseEndpoint(endpoint)
                            }

                            endpointIp = ip_port?.first
                            val port = ip_port?.second

                            // 可行性测试
                            if (endpointIp != null && port != null) {
                                // An unreachable endpoint is reported to the app log and ends
                                // setup by throwing, which the catch below handles.
                                if (EndpointUtils.isTcpReachable(endpointIp, port) !=
                                    true) {
                                    MainActivity.log().append("This node don't support tcp")
                                    Log.d("WgService", "${ip_port?.first ?: "" } don't support tcp" )
                                    throw InterruptedException("Thread interrupted forced")
                                } else {
                                    Log.d("WgService", "${ip_port?.first ?: "" } is OK" )
                                }
                            } // 不为null但是无法穿透tcp 那么抛出异常

                            // Reached when parsing failed; a parsed host with a null port skips
                            // the probe above and continues.
                            if (endpointIp == null) {
                                Log.e("WgService", "Parse endpoint ip address failed")
                                throw InterruptedException("Thread interrupted forced")
                            }


                            val allowIps = EndpointUtils.getAllowedIps(endpointIp)

                            for (ip in allowIps) {
                                conf += "allowed_ip=${ip}\n"
                                // add route
                                builder.addRoute(ip.split("/")[0], Integer.parseInt(ip.split("/")[1]))
                            }

                            // 代理所有的流量
                            if (MainActivity.isGlobalProxy()) {
                                // Global proxy adds the default route on top of the allowed
                                // ranges.
                                conf += "allowed_ip=0.0.0.0/0\n"
                                builder.addRoute("0.0.0.0", 0)
                            }

                        } else {
                            // tcp is false, we allow global ipv4 0.0.0.0/0
                            conf += "allowed_ip=0.0.0.0/0\n"
                            // Outside TCP mode all IPv4 traffic is routed into the tunnel.
                            builder.addRoute("0.0.0.0", 0)
                        }

                        // establish returns null if the app is not prepared as a VPN, and the !!
                        // then throws into the catch below.
                        val tunDevice = builder.establish()
                        // detachFd hands the raw descriptor to the native side, so the
                        // ParcelFileDescriptor no longer owns or closes it.
                        val tunFd = tunDevice!!.detachFd()
                        if (MainActivity.isTcpModeEnabled()) {
                            Log.i("WgService", "==tcp mode==")
                            // The last argument selects transport, 1 for TCP and 0 for UDP; the
                            // handle is stored in the shared tunnelFd.
                            tunnelFd = wgTurnOn("wg", tunFd, conf, 1)
                        }  else if (MainActivity.isTcpModeEnabled() != true){
                            Log.i("WgService", "==udp mode==")
                            tunnelFd = wgTurnOn("wg", tunFd, conf, 0)
                        }

                        // A negative handle means the native start failed; the settings are logged
                        // without the key lines.
                        if (tunnelFd < 0) {
                            Log.e("WgService", "wgTurnOn failed")
                            // Keys are left out of the log
                            Log.i("WgService", conf.lines()
                                .filterNot { it.startsWith("private_key=") || it.startsWith("preshared_key=") }
                                .joinToString("\n"))
                            return@thread
                        }

                        // Protecting the tunnel's own sockets keeps their traffic outside the VPN,
                        // so it cannot loop back into the interface.
                        protect(wgGetSocketV4(tunnelFd))
                        protect(wgGetSocketV6(tunnelFd))

                    } catch (e : Exception){
                        // Turns off whatever tunnelFd holds at this moment, which may still be -1
                        // if wgTurnOn was never reached.
                        Log.e("WgService", "Error starting VPN: ${e.message}")
                        wgTurnOff(tunnelFd)
                    }
            }

        } catch (e : Exception) {
            Log.e("WgService", "Error starting VPN: ${e.message}")
            wgTurnOff(tunnelFd)
        }
    }


    companion object {
        /**
         * -1 means no tunnel is running; being in the companion, the value outlives a single
         * service instance.
         */
        private var tunnelFd : Int = -1
    }

    /**
     * Native functions; their results are passed to protect, so they are used as socket
     * descriptors for a wgTurnOn handle.
     */
    private external fun wgGetSocketV4(fd: Int): Int
    private external fun wgGetSocketV6(fd: Int): Int
    private external fun wgTurnOn(ifName: String, tunFd: Int, settings: String, isTcp : Int): Int
    private external fun wgTurnOff(fd : Int)


    /**
     * Base64-decodes the input, decrypts it with AES/CFB/NoPadding under a fixed key and IV, reads
     * it as UTF-8, then parses and re-serialises it as JSON. Non-JSON plaintext throws
     * JSONException here, before any WgConfig parsing.
     */
    fun decryptConfig(encryptConfStr : String) : String {
        val key = ByteArray(16) { 'B'.toByte() } // 128位AES密钥
        val iv = ByteArray(16) { '$'.toByte() } // 128位初始化向量

        // 实际应用中，IV应该是随机生成的
        val encryptedData = Base64.getDecoder().decode(encryptConfStr)
        // AES/CFB/NoPadding 解密
        val cipher = Cipher.getInstance("AES/CFB/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        val decryptedData = cipher.doFinal(encryptedData)

        val conf = String(decryptedData, Charsets.UTF_8)

        val jsonObject = JSONObject(conf)


        return jsonObject.toString()
    }

    /**
     * Entering the foreground in onCreate means it happens before any start command is handled.
     */
    override fun onCreate() {
        super.onCreate()
        startForegroundNotification()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("WgService", "onDesroy")
        // free resources
        if (tunnelFd >= 0) {
            try {
                // Resetting to -1 afterwards keeps a later onDestroy from turning off the same
                // handle twice.
                wgTurnOff(tunnelFd)
                tunnelFd = -1
            } catch (e : Exception){
                Log.e("WgService", "Error while turning off TUN: ${e.message}")
            }
        }
    }

    override fun onRevoke() {
        // Only logs the revocation.
        super.onRevoke()
        Log.d("WgService", "VPN connection revoked")

    }


    override fun onStartCommand(intent : Intent?, flags : Int, startId : Int) : Int {
        super.onStartCommand(intent, flags, startId)
        // Commands are checked first; STOP and ADDIP4TOROUTE return START_NOT_STICKY without
        // reading any configuration.
        val command = intent?.getStringExtra("COMMAND")
        if (command == "STOP") {
            // stop vpn
            stopSelf()
            return START_NOT_STICKY
        }
        if (command == "ADDIP4TOROUTE") {

            // TODO: Add GFW ip to route
            Log.d("WgService", "Add GFW IP list to route")

            return START_NOT_STICKY
        }

        if (intent != null) {
            // Missing extras or a missing confStr ends the call as not sticky.
            val bundle = intent.extras ?: return START_NOT_STICKY
            val encryptConfStr = bundle.getString("confStr") ?: return START_NOT_STICKY
            val decryptConfStr = decryptConfig(encryptConfStr)
            // The protocol comes from MainActivity, not from the intent.
            val protocol = MainActivity.getProtocol()
            if (protocol != null) {
                if (protocol == "wireguard") {
                    val wgConfig = Json.decodeFromString(WgConfig.serializer(), decryptConfStr)
                    val isOnlyEduX = bundle.getBoolean("isOnlyEduX", false)
                    val isOnlyIpv6 = bundle.getBoolean("isOnlyIpv6", false)
                    val isGlobalProxy = bundle.getBoolean("isGlobalProxy", false)
                    if (isOnlyEduX) {
                        wgConfig.endpoint = wgConfig.eduxEndpoint
                    } else if (isOnlyIpv6) {
                        wgConfig.endpoint = wgConfig.ipv6Endpoint
                    } else {
                        wgConfig.endpoint = wgConfig.ipv4Endpoint
                    }

                    val new_ip_port = bundle.getString("new_ip_port")

                    if (new_ip_port != null && new_ip_port.isNotEmpty()) {
                        wgConfig.endpoint = new_ip_port
                    }

                    startTunnel(wgConfig)
                }else if (protocol == "shadowsocket") {
                    val ssconfig = Json.decodeFromString(ShadowsocksConfig.serializer(), decryptConfStr)
                }
            }

        }
        // START_STICKY is returned for every intent that reaches here, and also for a null intent,
        // which starts nothing.
        return START_STICKY
    }
}
