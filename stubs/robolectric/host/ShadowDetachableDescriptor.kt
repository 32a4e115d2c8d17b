// Stand-in for ParcelFileDescriptor.detachFd, which the host (Robolectric) can't run: hands the descriptor
// over, and neither this object nor the JDK's cleaner closes it afterwards.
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
        return fd
    }
}
