package app.net

/** The addresses routed through the tunnel when it is not global, one IPv4 address a line. */
object IpAddressList {
    val ipAddresses = """
        10.10.0.1
        8.8.8.8
        8.8.4.4
    """
}
