// The stand-in phone's Robolectric shadows, used by the launcher alone: what Robolectric lacks for a
// root command that talks to a running SystemUI.
package phone

import android.app.trust.ITrustManager
import android.net.LocalServerSocket
import android.net.LocalSocket
import android.os.IBinder
import android.view.IWindowManager
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.lang.reflect.Proxy
import java.util.concurrent.CountDownLatch
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux
import org.robolectric.shadows.ShadowProcess
import org.robolectric.util.ReflectionHelpers

// ActivityThread.systemMain fails without it: there is no debugger to send chunks to.
@Implements(className = "org.apache.harmony.dalvik.ddmc.DdmServer", isInAndroidSdk = false)
class ShadowDdmServer {
    companion object {
        @Implementation
        @JvmStatic
        fun nativeSendChunk(type: Int, data: ByteArray, offset: Int, length: Int) {}
    }
}

// The window and trust managers answer the lock state from the environment: KEYGUARD=locked.
private fun <T> lockState(type: Class<T>): T = type.cast(
    Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, _ ->
        if (method.name == "isKeyguardLocked" || method.name == "isDeviceLocked") {
            System.getenv("KEYGUARD") == "locked"
        } else {
            // Every other method returns its type's default, such as false, 0 or null, where the
            // real services answer with live state.
            ReflectionHelpers.defaultValueForType(method.returnType.name)
        }
    }
)

@Implements(className = "android.view.IWindowManager\$Stub", isInAndroidSdk = false)
class ShadowWindowManagerStub {
    companion object {
        @Implementation
        @JvmStatic
        fun asInterface(binder: IBinder?): IWindowManager = lockState(IWindowManager::class.java)
    }
}

@Implements(className = "android.app.trust.ITrustManager\$Stub", isInAndroidSdk = false)
class ShadowTrustManagerStub {
    companion object {
        @Implementation
        @JvmStatic
        fun asInterface(binder: IBinder?): ITrustManager = lockState(ITrustManager::class.java)
    }
}

// Real chmod and chown, which Robolectric leaves undone: the records go to SystemUI's uid, and the
// installed CLI is executable.
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class ShadowFileModes : ShadowLinux() {
    @Implementation
    fun chmod(path: String, mode: Int) {
        Files.setAttribute(Path.of(path), "unix:mode", mode)
    }

    @Implementation
    fun chown(path: String, uid: Int, gid: Int) {
        Files.setAttribute(Path.of(path), "unix:uid", uid)
        Files.setAttribute(Path.of(path), "unix:gid", gid)
    }
}

// Sends the real signal to the stand-in SystemUI's process.
@Implements(android.os.Process::class)
class ShadowSignalProcess : ShadowProcess() {
    companion object {
        @Implementation
        @JvmStatic
        fun sendSignal(pid: Int, signal: Int) {
            ProcessBuilder("kill", "-$signal", pid.toString()).inheritIO().start().waitFor()
        }
    }
}

// Robolectric can't make a LocalServerSocket: this one is a listener that nobody connects to, until
// close() ends it. The handover's peer check needs the kernel's peer credentials on an abstract
// socket, which this JVM can't give.
@Implements(LocalServerSocket::class)
class ShadowLocalServerSocket {
    private val closed = CountDownLatch(1)

    @Implementation
    fun __constructor__(name: String) {}

    @Implementation
    fun accept(): LocalSocket {
        closed.await()
        throw IOException("Socket closed")
    }

    @Implementation
    fun close() = closed.countDown()
}
