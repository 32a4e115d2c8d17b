package netconfig

import kotlinx.serialization.Serializable

/**
 * A WireGuard peer as the server hands it out: keys, the tun address and DNS, and three endpoints
 * (`host:port`) to choose from; endpoint is the one the tunnel uses.
 */
@Serializable
data class NetConfig(
    val privateKey: String? = null,
    val publicKey: String? = null,
    val presharedKey: String? = null,
    val address: String? = null,
    private val dns: String? = null,
    val eduxConfig: String? = null,
    val ipv6Config: String? = null,
    val ipv4Config: String? = null,
    var endpoint: String? = null,
) {
    fun getDns() = dns

    /** Makes [endpoint] the one the tunnel connects to. */
    fun setConfig(endpoint: String?) {
        this.endpoint = endpoint
    }
}
