// Stand-in for ParcelFileDescriptor.dup(FileDescriptor), whose Robolectric version gives a descriptor
// that getFd() can't read: opens the same file again through /proc/self/fd, as dup does on Linux.
// The rest is Robolectric's ShadowParcelFileDescriptor.
package stubs;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

@Implements(ParcelFileDescriptor.class)
public final class DescriptorShadow extends ShadowParcelFileDescriptor {
    @Implementation protected static ParcelFileDescriptor dup(FileDescriptor descriptor) throws IOException {
        int fd = ReflectionHelpers.getField(descriptor, "fd");
        return ParcelFileDescriptor.open(new File("/proc/self/fd/" + fd), ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
