// Stand-in for ParcelFileDescriptor.detachFd, which the host (Robolectric) can't run: hands the descriptor
// over and, as on Android, leaves this object closed without closing the descriptor; nor does the JDK's cleaner.
package host

import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowParcelFileDescriptor
import java.io.FileDescriptor

@Implements(ParcelFileDescriptor::class)
class ShadowDetachableDescriptor : ShadowParcelFileDescriptor() {
    @Implementation
    fun detachFd(): Int {
        val fd = getFd()
        val descriptor = getFileDescriptor()
        FileDescriptor::class.java.getDeclaredMethod("unregisterCleanup").apply { isAccessible = true }.invoke(descriptor)
        FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }.setInt(descriptor, -1)
        close()
        return fd
    }
}
