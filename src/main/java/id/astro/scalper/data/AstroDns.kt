package id.astro.scalper.data

import okhttp3.Dns
import java.net.Inet4Address
import java.net.InetAddress

// Prefers IPv4 addresses, falling back to all resolved addresses when none exist.
object AstroDns : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        val addresses = Dns.SYSTEM.lookup(hostname)
        val ipv4 = addresses.filterIsInstance<Inet4Address>()
        // An IPv6-only host still resolves, because the full list is returned.
        return ipv4.ifEmpty { addresses }
    }
}
