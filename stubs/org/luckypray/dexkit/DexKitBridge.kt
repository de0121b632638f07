// Stand-in for DexKit's bridge, whose runtime is native Android code that this JVM can't load: it
// reads the APK's classes*.dex with dexlib2 and answers the class lookups that ReloadContract makes.
package org.luckypray.dexkit

import java.io.Closeable
import java.io.File
import org.jf.dexlib2.DexFileFactory
import org.jf.dexlib2.Opcodes
import org.jf.dexlib2.iface.ClassDef
import org.luckypray.dexkit.result.ClassData
import org.luckypray.dexkit.result.FieldData
import org.luckypray.dexkit.result.FieldDataList
import org.luckypray.dexkit.result.MethodData
import org.luckypray.dexkit.result.MethodDataList

class DexKitBridge private constructor(private val classes: Map<String, ClassDef>) : Closeable {

    fun getClassData(className: String): ClassData? {
        val type = classes[className] ?: return null
        return ClassData(
            className,
            type.superclass?.let { getClassData(javaName(it)) },
            type.methods.mapTo(MethodDataList()) { method ->
                MethodData(
                    method.name,
                    method.parameterTypes.map { javaName(it.toString()) },
                    javaName(method.returnType),
                    method.accessFlags,
                )
            },
            type.fields.mapTo(FieldDataList()) { FieldData(it.name, javaName(it.type), it.accessFlags) },
        )
    }

    /**
     * close does nothing in this stub, while DexKit's bridge frees its native state.
     */
    override fun close() {}

    companion object {
        private val PRIMITIVES = "V void Z boolean B byte S short C char I int J long F float D double"
            .split(" ").chunked(2).associate { it[0] to it[1] }

        @JvmStatic
        fun create(apkPath: String): DexKitBridge {
            val container = DexFileFactory.loadDexContainer(File(apkPath), Opcodes.getDefault())
            val classes = container.dexEntryNames.filter { Regex("classes[0-9]*\\.dex").matches(it) }
                .flatMap { container.getEntry(it)!!.dexFile.classes }
            return DexKitBridge(classes.associateBy { javaName(it.type) })
        }

        // Type names as Java writes them: "boolean", "android.os.Bundle", "int[]"
        private fun javaName(descriptor: String): String = when (descriptor[0]) {
            '[' -> javaName(descriptor.substring(1)) + "[]"
            'L' -> descriptor.substring(1, descriptor.length - 1).replace('/', '.')
            else -> PRIMITIVES.getValue(descriptor)
        }
    }
}
