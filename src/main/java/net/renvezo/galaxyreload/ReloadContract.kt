/*
 * Checks that a SystemUI APK still declares a fixed set of keyguard methods and fields, then binds
 * them by reflection for later calls. matchesApk loads the DexKit native library, reads class data
 * from the APK, and requires each spec to match exactly one non-static member and the Samsung
 * monitor to extend the base monitor directly. bind repeats the same checks against live classes
 * from a ClassLoader and returns a Binding keyed by member simple name. The two spec lists are the
 * one contract both paths read, so editing an entry changes both the APK check and the runtime
 * binding.
 */
package net.renvezo.galaxyreload

import android.content.pm.ApplicationInfo
import java.io.File
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import org.luckypray.dexkit.DexKitBridge

/**
 * SystemUI の内部契約を DexKit で検証してからリフレクションで束縛します。
 * 探索は APK 全体を対象にし、単一のクラス/メソッド/フィールドを意味的に指定できる場合だけ通過させます。
 */
object ReloadContract {
    // SystemUI内部契約を、実際のAPK全体に対して一括照合します。
    fun matchesApk(module: ApplicationInfo, systemUiApk: String): Boolean {
        // Must run before DexKitBridge.create, which needs the native library already loaded.
        loadDexKit(module)
        return DexKitBridge.create(systemUiApk).use { bridge ->
            val classes = (methods.map { it.owner } + fields.map { it.owner })
                .distinct()
                .associateWith(bridge::getClassData)
            // Only the direct superclass is compared, so any class placed between the two monitors
            // fails the check.
            val extendsMonitor = classes[SEC_MONITOR]?.superClass?.name == MONITOR
            extendsMonitor && methods.all { spec ->
                val data = classes[spec.owner] ?: return@all false
                // Exactly one match is required: zero matches fail, and a null methods list gives
                // null, which is not equal to 1.
                data.methods?.count {
                    it.name == spec.name && it.paramTypeNames == spec.params &&
                        it.returnTypeName == spec.returns && !Modifier.isStatic(it.modifiers)
                } == 1
            } && fields.all { spec ->
                val data = classes[spec.owner] ?: return@all false
                // Same single-match rule for fields, comparing name, declared type and the
                // non-static modifier.
                data.fields?.count {
                    it.name == spec.name && it.typeName == spec.type && !Modifier.isStatic(it.modifiers)
                } == 1
            }
        }
    }

    /**
     * Throws a reflection lookup exception or an IllegalStateException from check when any part of
     * the contract is missing, so no partial Binding is ever returned.
     */
    fun bind(loader: ClassLoader): Binding {
        // Maps the primitive names used in the specs to primitive classes; any other name is
        // loaded without running its static initializer.
        fun type(name: String): Class<*> = when (name) {
            "boolean" -> Boolean::class.javaPrimitiveType!!
            "int" -> Int::class.javaPrimitiveType!!
            "long" -> Long::class.javaPrimitiveType!!
            else -> Class.forName(name, false, loader)
        }
        check(type(SEC_MONITOR).superclass == type(MONITOR))

        // 実際に呼び出すリフレクションも広域探索の位置情報ではなく、この直接宣言だけを束縛します。
        val boundMethods = buildMap {
            methods.forEach { spec ->
                val method = type(spec.owner).getDeclaredMethod(spec.name, *spec.params.map(::type).toTypedArray())
                check(method.returnType.name == spec.returns && !Modifier.isStatic(method.modifiers))
                method.isAccessible = true
                // Keyed by simple name alone, so spec names must stay unique across the list, as
                // they currently are.
                put(spec.name, method)
            }
        }
        val boundFields = buildMap {
            fields.forEach { spec ->
                val field = type(spec.owner).getDeclaredField(spec.name)
                check(field.type.name == spec.type && !Modifier.isStatic(field.modifiers))
                field.isAccessible = true
                put(spec.name, field)
            }
        }
        return Binding(boundMethods, boundFields)
    }

    /**
     * Lookups use getValue, so an unknown name throws NoSuchElementException instead of returning
     * null.
     */
    class Binding(private val methods: Map<String, Method>, private val fields: Map<String, Field>) {
        fun method(name: String) = methods.getValue(name)
        fun get(receiver: Any, name: String): Any? = fields.getValue(name).get(receiver)
        fun call(receiver: Any, name: String, vararg arguments: Any?): Any? =
            method(name).invoke(receiver, *arguments)

        /**
         * Returns true only when the monitor is an instance of the declaring class and
         * isForcedLock returns false; a wrong type, or an exception thrown inside the call, gives
         * false.
         */
        fun forceLockClear(monitor: Any): Boolean {
            val method = method("isForcedLock")
            if (!method.declaringClass.isInstance(monitor)) return false
            return try {
                method.invoke(monitor) == false
            } catch (_: InvocationTargetException) {
                false
            }
        }
    }

    // 展開済みのnativeLibraryDirにlibdexkit.soがあればそれを使い、無ければモジュールAPK内に
    // STOREDで含まれる互換ABIのSOをAPKから直接読み込みます。
    private fun loadDexKit(module: ApplicationInfo) {
        // A library already extracted by the installer takes precedence over loading from the APK.
        val extracted = module.nativeLibraryDir?.let { File(it, "libdexkit.so") }
        if (extracted?.isFile == true) return System.load(extracted.absolutePath)
        // Chooses the ABI list matching the current process bitness, kept in the platform's
        // preference order.
        val abis = if (android.os.Process.is64Bit()) android.os.Build.SUPPORTED_64_BIT_ABIS else
            android.os.Build.SUPPORTED_32_BIT_ABIS
        // The first ABI with an uncompressed entry wins; compressed entries are skipped because
        // the library is loaded straight out of the APK.
        val path = ZipFile(module.sourceDir).use { zip ->
            abis.asSequence().map { "lib/$it/libdexkit.so" }
                .firstOrNull { zip.getEntry(it)?.method == ZipEntry.STORED }
        } ?: throw UnsatisfiedLinkError("No compatible library in Galaxy Reload")
        // The "apk!/entry" path form tells the loader to open the library inside the zip.
        System.load(module.sourceDir + "!/$path")
    }

    /**
     * params defaults to empty for no-argument methods; all type names use the Class.getName
     * spelling that DexKit also reports.
     */
    private data class MethodSpec(
        val owner: String, val name: String, val returns: String, val params: List<String> = emptyList()
    )

    private data class FieldSpec(val owner: String, val name: String, val type: String)

    private const val MONITOR = "com.android.keyguard.KeyguardUpdateMonitor"
    private const val SEC_MONITOR = "com.android.keyguard.KeyguardSecUpdateMonitorImpl"
    private const val CONTROLLER = "com.android.keyguard.KeyguardViewController"
    private const val LAZY = "dagger.Lazy"
    private const val FLOW = "kotlinx.coroutines.flow.ReadonlyStateFlow"
    private const val BUNDLE = "android.os.Bundle"
    private const val POWER = "android.os.PowerManager"
    private const val MEDIATOR = "com.android.systemui.keyguard.KeyguardViewMediator"
    private const val INTERACTOR = "com.android.systemui.keyguard.domain.interactor.KeyguardInteractor"
    private const val TRANSITION = "com.android.systemui.keyguard.domain.interactor.KeyguardTransitionInteractor"
    private const val SELECTED_USER = "com.android.systemui.user.domain.interactor.SelectedUserInteractor"
    /**
     * isForcedLock is declared on the Samsung subclass, while isSimPinSecure and isUserInLockdown
     * are declared on the base monitor, and each spec must name its declaring class.
     */
    private val methods = listOf(
        MethodSpec(MEDIATOR, "onSystemReady", "void"),
        MethodSpec(MEDIATOR, "doKeyguardLocked", "boolean", listOf(BUNDLE, "boolean", "boolean")),
        MethodSpec(MEDIATOR, "onStartedGoingToSleep", "void", listOf("int")),
        MethodSpec(MEDIATOR, "onKeyguardExitFinished", "void", listOf("java.lang.String")),
        MethodSpec(MEDIATOR, "showKeyguard\$1", "void", listOf(BUNDLE)),
        MethodSpec(CONTROLLER, "hide", "void", listOf("long", "long")),
        MethodSpec(SEC_MONITOR, "isForcedLock", "boolean"),
        MethodSpec(MONITOR, "isSimPinSecure", "boolean"),
        MethodSpec(MONITOR, "isUserInLockdown", "boolean", listOf("int")),
        MethodSpec(SELECTED_USER, "getSelectedUserId", "int"),
        MethodSpec(LAZY, "get", "java.lang.Object"),
        MethodSpec(FLOW, "getValue", "java.lang.Object")
    )
    /**
     * The last two entries let a caller walk from the mediator's interactor to the current
     * keyguard state flow.
     */
    private val fields = listOf(
        FieldSpec(MEDIATOR, "mKeyguardViewControllerLazy", LAZY),
        FieldSpec(MEDIATOR, "mSystemReady", "boolean"),
        FieldSpec(MEDIATOR, "mKeyguardInteractor", INTERACTOR),
        FieldSpec(MEDIATOR, "mShowing", "boolean"),
        FieldSpec(MEDIATOR, "mPM", POWER),
        FieldSpec(MEDIATOR, "mSelectedUserInteractor", SELECTED_USER),
        FieldSpec(MEDIATOR, "mUpdateMonitor", MONITOR),
        FieldSpec(INTERACTOR, "keyguardTransitionInteractor", TRANSITION),
        FieldSpec(TRANSITION, "currentKeyguardState", FLOW)
    )
}
