// Writes the stand-in SystemUI APK: a zip whose classes.dex dexlib2 writes from the declarations of
// the stand-in SystemUI classes in stubs/ (the methods need no code). The launcher and the tests use it.
package phone

import com.android.keyguard.KeyguardSecUpdateMonitorImpl
import com.android.keyguard.KeyguardUpdateMonitor
import com.android.keyguard.KeyguardViewController
import com.android.systemui.keyguard.KeyguardViewMediator
import com.android.systemui.keyguard.domain.interactor.KeyguardInteractor
import com.android.systemui.keyguard.domain.interactor.KeyguardTransitionInteractor
import com.android.systemui.user.domain.interactor.SelectedUserInteractor
import dagger.Lazy
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.ReadonlyStateFlow
import org.jf.dexlib2.Opcodes
import org.jf.dexlib2.iface.ClassDef
import org.jf.dexlib2.immutable.ImmutableClassDef
import org.jf.dexlib2.immutable.ImmutableField
import org.jf.dexlib2.immutable.ImmutableMethod
import org.jf.dexlib2.immutable.ImmutableMethodParameter
import org.jf.dexlib2.writer.io.MemoryDataStore
import org.jf.dexlib2.writer.pool.DexPool

object SystemUiApk {
    private val classes = listOf(
        KeyguardUpdateMonitor::class.java,
        KeyguardSecUpdateMonitorImpl::class.java,
        KeyguardViewController::class.java,
        KeyguardViewMediator::class.java,
        KeyguardInteractor::class.java,
        KeyguardTransitionInteractor::class.java,
        SelectedUserInteractor::class.java,
        ReadonlyStateFlow::class.java,
        Lazy::class.java,
    )

    fun classDefs(): List<ClassDef> = classes.map { type ->
        val owner = type.descriptorString()
        ImmutableClassDef(
            owner,
            type.modifiers,
            type.superclass?.descriptorString(),
            type.interfaces.map { it.descriptorString() },
            null,
            null,
            type.declaredFields.map { ImmutableField(owner, it.name, it.type.descriptorString(), it.modifiers, null, null, null) },
            type.declaredMethods.map { method ->
                ImmutableMethod(
                    owner,
                    method.name,
                    method.parameterTypes.map { ImmutableMethodParameter(it.descriptorString(), null, null) },
                    method.returnType.descriptorString(),
                    method.modifiers,
                    null,
                    null,
                    null,
                )
            },
        )
    }

    fun write(apk: File, classDefs: List<ClassDef> = classDefs()): File {
        val pool = DexPool(Opcodes.getDefault())
        classDefs.forEach(pool::internClass)
        val dex = MemoryDataStore()
        pool.writeTo(dex)
        // The zip holds classes.dex alone, without the manifest and resources that a real APK
        // carries.
        ZipOutputStream(apk.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("classes.dex"))
            zip.write(dex.data, 0, dex.size)
        }
        return apk
    }
}
