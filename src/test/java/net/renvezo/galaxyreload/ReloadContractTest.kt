/*
 * Checks ReloadContract against a SystemUI APK built by SystemUiApk. The untouched classes must
 * match, while a copy with one member removed or one superclass changed must not. The binding must
 * also read fields and call methods by name on live objects, including the force-lock check.
 */
package net.renvezo.galaxyreload

import android.content.pm.ApplicationInfo
import com.android.keyguard.KeyguardSecUpdateMonitorImpl
import com.android.keyguard.KeyguardUpdateMonitor
import com.android.systemui.keyguard.KeyguardViewMediator
import com.android.systemui.user.domain.interactor.SelectedUserInteractor
import java.io.File
import org.jf.dexlib2.iface.ClassDef
import org.jf.dexlib2.immutable.ImmutableClassDef
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import phone.SystemUiApk

@RunWith(RobolectricTestRunner::class)
class ReloadContractTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * matchesApk gets this ApplicationInfo, with nativeLibraryDir set to target/native under the
     * working directory.
     */
    private val module = ApplicationInfo().apply { nativeLibraryDir = File("target/native").absolutePath }

    /**
     * Each call writes a fresh APK into its own temporary file, so one variant never overwrites
     * another.
     */
    private fun matches(classDefs: List<ClassDef> = SystemUiApk.classDefs()) =
        ReloadContract.matchesApk(module, SystemUiApk.write(folder.newFile(), classDefs).path)

    /**
     * Replaces only the class whose descriptor equals type and keeps the list's order; a type that
     * is not in the list changes nothing.
     */
    private fun changed(type: String, change: ClassDef.() -> ClassDef) =
        SystemUiApk.classDefs().map { if (it.type == type) it.change() else it }

    @Test
    fun systemUiApkMeetsTheContract() {
        assertTrue(matches())
    }

    @Test
    fun apkThatBreaksTheContractDoesNot() {
        val missingMember = changed("Lcom/android/systemui/keyguard/KeyguardViewMediator;") {
            // The class is rebuilt without source file or annotations, and without onSystemReady.
            ImmutableClassDef(type, accessFlags, superclass, interfaces, null, null, fields, methods.filter { it.name != "onSystemReady" })
        }
        val wrongSuperclass = changed("Lcom/android/keyguard/KeyguardSecUpdateMonitorImpl;") {
            // With Object as its superclass, the class no longer extends KeyguardUpdateMonitor as
            // it does in the stubs.
            ImmutableClassDef(type, accessFlags, "Ljava/lang/Object;", interfaces, null, null, fields, methods)
        }
        assertFalse(matches(missingMember))
        assertFalse(matches(wrongSuperclass))
    }

    @Test
    fun bindingReachesSystemUiMembers() {
        // The test's class loader holds the stub classes, so the binding resolves against them.
        val binding = ReloadContract.bind(javaClass.classLoader)
        assertEquals(true, binding.get(KeyguardViewMediator().apply { mShowing = true }, "mShowing"))
        val user = object : SelectedUserInteractor() {
            override fun getSelectedUserId() = 7
        }
        assertEquals(7, binding.call(user, "getSelectedUserId"))
    }

    @Test
    fun forceLockIsClearOnlyWhenTheMonitorSaysSo() {
        val binding = ReloadContract.bind(javaClass.classLoader)
        fun monitor(forced: () -> Boolean) = object : KeyguardSecUpdateMonitorImpl() {
            override fun isForcedLock() = forced()
        }
        assertTrue(binding.forceLockClear(monitor { false }))
        assertFalse(binding.forceLockClear(monitor { true }))
        // A plain KeyguardUpdateMonitor has no isForcedLock, and an exception thrown from it also
        // counts as not clear.
        assertFalse(binding.forceLockClear(KeyguardUpdateMonitor()))
        assertFalse(binding.forceLockClear(monitor { throw IllegalStateException("no monitor") }))
    }
}
