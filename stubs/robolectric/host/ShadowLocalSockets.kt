// Stand-ins for android.net.LocalSocket and LocalServerSocket, which don't work under the host (Robolectric):
// the members that the VPN services use, backed by the JDK's UNIX-domain sockets.
package host

import android.net.LocalServerSocket
import android.net.LocalSocket
import android.net.LocalSocketAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import java.io.FileDescriptor
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

@Implements(LocalSocket::class)
class ShadowLocalSocket {
    /** The connection, on a socket that LocalServerSocket.accept returned. */
    var channel: SocketChannel? = null
    private var descriptor: FileDescriptor? = null

    /** Listens at the address's path, replacing a file already there, as Android does. */
    @Implementation
    fun bind(address: LocalSocketAddress) {
        val path = Path.of(address.name)
        Files.deleteIfExists(path)
        val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(path))
        descriptor = FileDescriptor().also { listening[it] = server }
    }

    @Implementation
    fun getFileDescriptor() = descriptor

    @Implementation
    fun getInputStream() = Channels.newInputStream(channel!!)

    @Implementation
    fun getOutputStream() = Channels.newOutputStream(channel!!)

    @Implementation
    fun close() {
        channel?.close()
    }

    companion object {
        /** The listening sockets, by the descriptor that their LocalSocket hands to LocalServerSocket. */
        val listening = ConcurrentHashMap<FileDescriptor, ServerSocketChannel>()
    }
}

@Implements(LocalServerSocket::class)
class ShadowLocalServerSocket {
    private lateinit var server: ServerSocketChannel

    @Implementation
    fun __constructor__(fd: FileDescriptor) {
        server = ShadowLocalSocket.listening.getValue(fd)
    }

    @Implementation
    fun accept(): LocalSocket = LocalSocket().also { Shadow.extract<ShadowLocalSocket>(it).channel = server.accept() }

    @Implementation
    fun close() {
        server.close()
    }
}
