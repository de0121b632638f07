// Stand-ins for DexKit's result classes, with the members that ReloadContract reads; the stand-in
// DexKitBridge fills them from the APK's dex.
package org.luckypray.dexkit.result

class ClassData(val name: String, val superClass: ClassData?, val methods: MethodDataList, val fields: FieldDataList)

class MethodData(val name: String, val paramTypeNames: List<String>, val returnTypeName: String, val modifiers: Int)

class FieldData(val name: String, val typeName: String, val modifiers: Int)

class MethodDataList : ArrayList<MethodData>()

class FieldDataList : ArrayList<FieldData>()
