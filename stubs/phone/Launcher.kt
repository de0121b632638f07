// The stand-in phone's app_process: run by JUnitCore in a JVM of its own, it does app_process's and the
// phone's part (uid 0 as su gives, a Samsung on SDK 36, SystemUI and the module installed, the screen
// from SCREEN=off) and then starts the command through ReloadCommand.main, which ends the JVM.
package phone

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Build
import android.os.PowerManager
import java.io.File
import kotlin.system.exitProcess
import net.renvezo.galaxyreload.ReloadCommand
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowProcess
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [
        ShadowDdmServer::class,
        ShadowWindowManagerStub::class,
        ShadowTrustManagerStub::class,
        ShadowSignalProcess::class,
        ShadowRealClock::class,
        ShadowLocalServerSocket::class,
        ShadowFileModes::class,
    ]
)
class Launcher {
    @Test
    fun run() {
        ShadowProcess.setUid(0)
        ShadowBuild.setManufacturer("samsung")
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 36)
        val application = RuntimeEnvironment.getApplication()
        val packages = shadowOf(application.packageManager)
        install(packages, "com.android.systemui") {
            flags = ApplicationInfo.FLAG_SYSTEM
            uid = 10123
            sourceDir = SystemUiApk.write(File.createTempFile("SystemUI", ".apk").apply { deleteOnExit() }).path
        }
        install(packages, "net.renvezo.galaxyreload") {
            nativeLibraryDir = File(System.getProperty("galaxy.native", "target/native")).absolutePath
        }
        if (System.getenv("SCREEN") == "off") {
            shadowOf(application.getSystemService(PowerManager::class.java)).setIsInteractive(false)
        }
        // An argument holding a newline is split here and an empty one is dropped, where
        // app_process passes each argument through as given.
        ReloadCommand.main(System.getProperty(ARGUMENTS).split('\n').filter { it.isNotEmpty() }.toTypedArray())
    }

    private fun install(
        packages: org.robolectric.shadows.ShadowPackageManager,
        name: String,
        setUp: ApplicationInfo.() -> Unit,
    ) = packages.installPackage(PackageInfo().apply {
        packageName = name
        applicationInfo = ApplicationInfo().apply {
            packageName = name
            setUp()
        }
    })

    companion object {
        private const val ARGUMENTS = "galaxy.arguments"

        @JvmStatic
        fun main(arguments: Array<String>) {
            System.setProperty(ARGUMENTS, arguments.joinToString("\n"))
            JUnitCore().run(Launcher::class.java).failures.forEach { System.err.println(it.trace) }
            // ReloadCommand.main ends the JVM; reaching here means the launch itself failed.
            exitProcess(2)
        }
    }
}
