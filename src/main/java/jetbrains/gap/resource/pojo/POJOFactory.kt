/*
 * Builds, at runtime with Javassist, a proxy class for an entity type whose getters and setters
 * read and write a LinkedHashMap passed to its constructor. It also keeps a table from class and
 * property name to the Kotlin "$delegate" backing field. proxyClass first reuses a proxy the
 * source class loader can already load. Otherwise it finds getters by reflection, emits Java
 * source for each map-backed accessor, registers delegates, defines the class next to the source
 * class, and fills the proxy's static table of generated setters. getAndCheckDelegate calls
 * proxyClass to fill DELEGATES for a class not yet seen. DELEGATES is swapped whole under
 * GLOBAL_WRITE_LOCK, so readers take no lock.
 */
package jetbrains.gap.resource.pojo

import java.lang.reflect.Field
import java.lang.reflect.Method
import java.util.concurrent.locks.ReentrantLock

import javassist.CannotCompileException
import javassist.ClassClassPath
import javassist.ClassPool
import javassist.CtClass
import javassist.CtConstructor
import javassist.CtField
import javassist.CtMethod
import javassist.CtNewMethod
import javassist.bytecode.Descriptor
import javassist.bytecode.SignatureAttribute

import javax.ws.rs.BadRequestException

import jetbrains.gap.resource.Entity

import org.jetbrains.annotations.NotNull

object POJOFactory {
    val ID: String = "id"
    /**
     * The backslash keeps Kotlin from interpolating, so the key is the literal text "$type";
     * provide() in the generated class matches the same literal.
     */
    val TYPE: String = "\$type"
    /**
     * Name of the public static HashMap on each proxy that maps a property name to its generated
     * setter Method.
     */
    val PROXY_FIELDS = "__proxy_fields__"
    /**
     * Name of the proxy's instance field holding the backing LinkedHashMap; every generated
     * accessor reads or writes it.
     */
    val DATA_FIELD = "data__"
    val GLOBAL_WRITE_LOCK = ReentrantLock()
    /**
     * Class names of NUMBER_CLASSES; tryGetter uses them to decide whether a stored value is cast
     * to java.lang.Number before unboxing.
     */
    val NUMBERS = NUMBER_CLASSES.map { it.name }.toSet()
    /**
     * Sentinel stored in DELEGATES meaning "class already scanned, no delegate field for this
     * name", which keeps it apart from a missing key (class not scanned yet).
     */
    private val NOTHING = Fake.INSTANCE.javaClass.getDeclaredField("nothing")

    @Volatile
    private var DELEGATES: Map<Pair<Class<*>, String>, Field> = HashMap()

    /**
     * Hides the NOTHING sentinel, so callers get null both for "no delegate" and for a class that
     * has not been scanned.
     */
    fun getDelegate(clazz: Class<*>, path: String): Field? = getDelegateOrNothing(clazz, path)?.takeIf { it != NOTHING }

    fun <Type : Entity> getAndCheckDelegate(clazz: Class<Type>, path: String): Field? {

        // Three cases: null means the class was never scanned, so building its proxy registers its
        // delegates before looking again; NOTHING means scanned with no delegate; anything else is
        // the field.
        return when (val field = getDelegateOrNothing(clazz, path)) {
            null -> {
                proxyClass(clazz)
                getDelegate(clazz, path)
            }
            NOTHING -> {
                null
            }
            else -> {
                field
            }
        }
    }

    private fun getDelegateOrNothing(clazz: Class<*>, path: String) = DELEGATES[clazz to path]

    fun <Source> proxyClass(clazz: Class<out Source>): Class<Source> {
        // The name is fixed per source class, so a second call, or another thread, finds the same
        // class through its class loader instead of defining it twice.
        val proxyClassName = clazz.name + "MegaProxy"

        classOrNull(clazz, proxyClassName)?.let {
            return it as Class<Source>
        }

        // Each getter found gets the next index in clazz.methods order. fieldName2fieldIndex lists
        // every getter property for delegate registration; getterName2fieldIndex lists only the
        // getters the proxy will implement.
        var fieldIndex: Int = 0
        val getterName2fieldIndex = HashMap<String, Int>()
        val fieldName2fieldIndex = HashMap<String, Int>()

        clazz.methods.forEach { itemMethod ->
            getGetterFieldName(itemMethod)?.let { fieldName ->
                fieldName2fieldIndex[fieldName] = fieldIndex

                val returnType = itemMethod.returnType
                val setter: Method? = findSetter(clazz, fieldName, returnType)

                // A getter with a matching public setter keeps the source class's own code; only
                // setter-less properties, and id even when setId exists, become map-backed.
                if (setter == null || setter.name == "setId") {
                    getterName2fieldIndex[itemMethod.name] = fieldIndex
                }
                fieldIndex++
            }
        }

        // A fresh pool with the source class's own class path lets Javassist read bytecode from
        // whichever loader defined clazz.
        val pool: ClassPool = ClassPool()
        pool.insertClassPath(ClassClassPath(clazz))

        val type: CtClass = pool.makeClass(proxyClassName)
        val sourceType = pool.get(clazz.name)

        if (clazz.isInterface) {
            type.addInterface(sourceType)
        } else {
            // Interfaces are implemented, classes extended; either way the proxy is assignable to
            // Source.
            type.superclass = sourceType
        }
        type.addInterface(pool.get(POJO::class.java.name))
        val accessorType = pool.get(LinkedHashMap::class.java.name)
        type.addField(CtField(accessorType, DATA_FIELD, type))
        // In Javassist source $0 is this and $1 the first argument, so the constructor just keeps
        // a reference to the caller's map.
        val constructor = CtConstructor(arrayOf(accessorType), type)
        val body = "\$0." + DATA_FIELD + " = \$1;"
        constructor.setBody(body)
        type.addConstructor(constructor)
        // The source interface was added before POJO, so getInterfaces()[0] is the source type and
        // not POJO.
        type.addMethod(CtNewMethod.make("""public Class getSourceClazz() {
return this.getClass().${if (clazz.isInterface) "getInterfaces()[0]" else "getSuperclass()"};
}""", type))

        type.addMethod(CtNewMethod.make("public " + Map::class.java.name + " getMap() {\n" +
                "return " + DATA_FIELD + ";\n" +
                "}", type))
        // Maps generated setter name to property name. Declared methods are tried before all
        // methods, so a name seen twice is emitted only once, from its first source.
        val proxyNames = HashMap<String, String>()
        sourceType.declaredMethods.forEach { m ->
            tryGetter(type, m, proxyNames, getterName2fieldIndex)
        }
        sourceType.methods.forEach { m ->
            tryGetter(type, m, proxyNames, getterName2fieldIndex)
        }

        val map = pool.get(HashMap::class.java.name)
        val names = CtField(map, PROXY_FIELDS, type)

        names.modifiers = javassist.Modifier.PUBLIC or javassist.Modifier.STATIC or javassist.Modifier.FINAL

        // byNew gives the static field a fresh HashMap in the class initializer.
        type.addField(names, CtField.Initializer.byNew(map))

        type.addMethod(CtNewMethod.make("""
            public boolean provides(${String::class.java.name} name) {
                return ${DATA_FIELD}.containsKey(name);
            }""", type))

        val name = String::class.java.name
        // With nullableValue false, a key present with a null value is a client error and throws
        // BadRequestException; an absent key just returns false.
        type.addMethod(CtNewMethod.make("""
            public boolean provides($name name, boolean nullableValue) {
                if (nullableValue) {
                    return ${DATA_FIELD}.containsKey(name);
                } else {
                    Object value = ${DATA_FIELD}.get(name);
                    if (value == null && ${DATA_FIELD}.containsKey(name)){
                        throw new ${BadRequestException::class.java.name}("Field " + name + " cannot be null");
                    }
                    return value != null;
                }
            }""", type))


        // Marks a property as present: "$type" gets the source class's canonical name, and any
        // other name gets a null value so containsKey becomes true.
        type.addMethod(CtNewMethod.make("public void provide($name name) {\n" +
                "if (\"\$type\".equals(name)) {\n" +
                "$DATA_FIELD.put(name, getSourceClazz().getCanonicalName());\n" +
                "return; }\n" +
                DATA_FIELD + ".put(name, null);\n" +
                "}", type))

        val addProxyMethod =
                CtNewMethod.make("public static void addProxyMethod($name name, ${Method::class.java.name} method) {\n" +
                        "$PROXY_FIELDS.put(name, method);\n" +
                        "}", type)
        type.addMethod(addProxyMethod)
        // Runs before the class is defined, so DELEGATES is filled even when the LinkageError path
        // returns the proxy another thread defined.
        registerDelegates(clazz, fieldName2fieldIndex)
        val result = try {
            // Defines the class in the same loader and package as clazz, which is where
            // classOrNull looks for it on later calls.
            type.toClass(clazz)
        } catch (c1: LinkageError) {
            // fall back to an already loaded proxy class
            return (classOrNull(clazz, proxyClassName) ?: throw RuntimeException(c1)) as Class<Source>
        }
        val addProxy = result.getMethod(addProxyMethod.name, String::class.java, Method::class.java)
        // Fills PROXY_FIELDS through the static method, since the Method objects exist only after
        // loading. Each public method whose name is a generated setter is stored under its
        // property name.
        result.methods.forEach { method ->
            proxyNames[method.name]?.let { name ->
                addProxy.invoke(null, name, method)
            }
        }
        return result as Class<Source>
    }

    private fun getGetterFieldName(method: Method): String? {
        if (method.parameterTypes.isEmpty()) {
            if (Void.TYPE == method.returnType) {
                return null
            }
            // Only a no-argument, non-void method counts as a getter.
            return getGetterFieldName(method.name)
        }
        return null
    }

    private fun getGetterFieldName(name: String): String? {
        if ("getClass" == name) {
            return null
        }
        if (name.startsWith("get") && name.length >= 4) {
            // Drops "get" and lowercases one letter: getName gives name, getURL gives uRL. A bare
            // "get" is too short and yields null.
            return "${name[3].toLowerCase()}${name.substring(4)}"
        }
        if (name.isKotlinIsGetter()) {
            // Such names are used whole as the property name, so getSetterName must strip their
            // prefix itself.
            return name
        }
        return null
    }

    private fun findSetter(type: Class<*>, fieldName: String, fieldType: Class<*>): Method? {
        val setterName = getSetterName(fieldName)
        // The setter's parameter must be the getter's type or a subtype of it; the first match in
        // getMethods order wins.
        return type.methods.find {
            setterName == it.name &&
                    it.parameterTypes.size == 1 &&
                    fieldType.isAssignableFrom(it.parameterTypes[0])
        }
    }

    fun getSetterName(fieldName: String): String {
        // For a name that passes isKotlinIsGetter, the first two characters are dropped, so
        // isActive gives setActive; otherwise name gives setName.
        if (fieldName.isKotlinIsGetter()) return "set${fieldName[2].toUpperCase()}${fieldName.substring(3)}"
        return "set${fieldName[0].toUpperCase()}${fieldName.substring(1)}"
    }

    private fun <Source> registerDelegates(clazz: Class<out Source>, fieldName2fieldIndex: Map<String, Int>) {
        try {
            // Writers are serialized so two proxies built at once cannot each copy the old map and
            // lose the other's entries.
            POJOFactory.GLOBAL_WRITE_LOCK.lock()
            val delegates = DELEGATES
            val result = HashMap<Pair<Class<*>, String>, Field>(delegates.size + 4)
            var added = 0
            // A class with no id or $type getter still records NOTHING for them, so lookups of
            // those names are answered.
            if (!fieldName2fieldIndex.containsKey(POJOFactory.ID)) {
                result[clazz to POJOFactory.ID] = POJOFactory.NOTHING
            }
            if (!fieldName2fieldIndex.containsKey(POJOFactory.TYPE)) {
                result[clazz to POJOFactory.TYPE] = POJOFactory.NOTHING
            }
            fieldName2fieldIndex.entries.forEach {
                val name: String = it.key
                // Kotlin stores a delegated property's delegate in a field named
                // "<property>$delegate"; the search also walks superclasses.
                val field = getDeclaredField(clazz, "$name\$delegate")
                val key: Pair<Class<*>, String> = clazz to name
                if (field == null) {
                    result[key] = POJOFactory.NOTHING
                } else {
                    // Made accessible here once, so callers can read the private delegate field
                    // directly.
                    field.isAccessible = true
                    result[key] = field
                }
                if (!delegates.containsKey(key)) {
                    added++
                }
            }
            // Old entries are copied in after the new ones, so an existing mapping for a key wins.
            // If no getter key is new, nothing is published and DELEGATES stays unchanged.
            if (added > 0) {
                delegates.entries.forEach {
                    result[it.key] = it.value
                }
                DELEGATES = result
            }
        } catch (e: InterruptedException) {
            throw RuntimeException(e)
        } finally {
            POJOFactory.GLOBAL_WRITE_LOCK.unlock()
        }
    }

    /**
     * Emits a map-backed setter and getter for one source getter. Only getters listed in indices
     * qualify, and final methods are skipped because a subclass cannot override them.
     */
    private fun tryGetter(type: CtClass,
                          m: CtMethod,
                          proxyNames: HashMap<String, String>,
                          indices: Map<String, Int>) {
        val methodName = m.name
        val index: Int = indices[methodName] ?: -1
        if (index >= 0 && m.parameterTypes.isEmpty() && !m.isFinal()) {
            val erasedType = m.returnType
            if (erasedType != CtClass.voidType) {
                val fieldName: String? = getGetterFieldName(methodName)
                if (fieldName != null) {
                    val proxyName = getSetterName(fieldName)
                    if (!proxyNames.containsKey(proxyName)) {
                        // Javassist's erased name, e.g. "int", "java.util.List" or
                        // "java.lang.String[]".
                        val t = erasedType.name
                        proxyNames[proxyName] = fieldName

                        val simpleType = PRIMITIVES_REV[t]
                        // A primitive setter argument is boxed with Wrapper.valueOf(value) before
                        // going into the map.
                        val box = if (simpleType != null) simpleType.name + ".valueOf(value)" else "value"
                        val body = "public void $proxyName($t value){\n" +
                                "$DATA_FIELD.put(\"$fieldName\", $box);\n" +
                                "}"
                        val genericSignature = m.genericSignature
                        val pojoKt = POJO::class.java.name + "Kt"
                        val clz = clz<Any>()
                        var prefix: String
                        var suffix: String
                        var map: Boolean = false
                        if (simpleType != null) {
                            val canonicalName = simpleType.name
                            // E.g. for t = int whose wrapper is in NUMBERS, the getter returns
                            // ((java.lang.Number)(value)).intValue(), so any stored Number type is
                            // accepted; other wrappers are cast to their own class.
                            prefix = if (NUMBERS.contains(canonicalName)) "((${Number::class.java.name})("
                            else "((" + canonicalName + ")("
                            suffix = "))." + t + "Value()"
                        } else {
                            val returnClazz = classForName(t)
                            if (Map::class.java.isAssignableFrom(returnClazz)) {
                                map = true
                                // A Map property returns the stored value with a plain cast, with
                                // no conversion.
                                prefix = "(" + t + ")"
                                suffix = ""
                            } else {
                                // POJOKt is the Kotlin file class holding top-level functions of
                                // POJO.kt; adapt receives the value and the erased return class.
                                prefix = "(" + t + ")" + pojoKt + ".adapt("
                                suffix = ", $t.class)"
                            }
                        }
                        if (genericSignature != null) {
                            val propertyType: SignatureAttribute.Type =
                                    SignatureAttribute.toMethodSignature(genericSignature)
                                            .returnType
                            // For a collection or array property, the element class replaces the
                            // container class in the adapt call; nested collections are unwrapped
                            // by getGenericArgument.
                            if (propertyType is SignatureAttribute.ClassType && !map && isCollection(t)) {
                                val arg: SignatureAttribute.TypeArgument = getGenericArgument(propertyType)

                                val objectType: SignatureAttribute.ObjectType = arg.type
                                        ?: SignatureAttribute.ClassType("java.lang.Object")
                                suffix = ", " + getJvmName(objectType) + ".class)"
                            }

                            // Javassist compiles only erased source, so the generic signature is
                            // attached afterwards: the setter gets void(propertyType), the getter
                            // returns propertyType.
                            addGenericMethod(
                                    body,
                                    type,
                                    SignatureAttribute.BaseType("void"),
                                    propertyType,
                            )

                            // A @NotNull getter, except for id and $type, throws
                            // GapNullPropertyException when the key is missing or its value is
                            // null, instead of returning null.
                            if (isNotNull(m) && fieldName != ID && fieldName != TYPE) {
                                addGenericMethod(
                                        """public $t $methodName(){
$clz result = $DATA_FIELD.get("$fieldName");
if(result == null) { throw new ${GapNullPropertyException::class.java.name}("${fieldName}", getSourceClazz()); }return ${prefix}result$suffix;
}""",
                                        type,
                                        propertyType,
                                )
                            } else {
                                addGenericMethod(
                                        """public $t $methodName(){
return $prefix${DATA_FIELD}.get("$fieldName")$suffix;
}""",
                                        type,
                                        propertyType,
                                )
                            }
                        } else {
                            addMethod(body, type)
                            if (isNotNull(m) && fieldName != ID && fieldName != TYPE) {
                                addMethod(
                                        """public $t $methodName(){$clz result = ${DATA_FIELD}.get("$fieldName");
if(result == null) { throw new ${GapNullPropertyException::class.java.name}("${fieldName}", getSourceClazz()); }
return ${prefix}result$suffix;
}""",
                                        type
                                )
                            } else {
                                addMethod(
                                        """public $t $methodName(){
return $prefix${DATA_FIELD}.get("$fieldName")$suffix;
}""",
                                        type
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    private fun getGenericArgument(parameterType: SignatureAttribute.ClassType): SignatureAttribute.TypeArgument {
        // Takes the first type argument and descends while it is itself a parameterized
        // collection: List<Set<Foo>> gives the argument Foo.
        val arg = parameterType.typeArguments[0]
        val type = arg.type
        if (type is SignatureAttribute.ClassType) {
            val name = type.name
            if (type.typeArguments != null && isCollection(name)) {
                return getGenericArgument(type)
            }
        }
        return arg
    }

    private fun getJvmName(t: SignatureAttribute.ObjectType): String {
        return if (t is SignatureAttribute.ClassType) {
            t.name
        } else {
            // Non-class object types, such as arrays or type variables, fall back to their
            // toString form.
            t.toString()
        }
    }

    // an array type is named "java.lang.String[]" here, and "[Ljava.lang.String;" by Class.forName
    private fun classForName(t: String): Class<*> = Class.forName(if (!t.endsWith("[]")) t
        else Descriptor.toJavaName("[".repeat(t.count { it == '[' }) + Descriptor.of(t.substringBefore('['))))

    private fun isCollection(t: String): Boolean {
        val clazz = classForName(t)
        return Iterable::class.java.isAssignableFrom(clazz) || clazz.isArray
    }

    private fun CtMethod.isFinal(): Boolean {
        return javassist.Modifier.isFinal(this.modifiers)
    }

    private fun isNotNull(m: CtMethod): Boolean {
        // Reading the annotations through Javassist builds annotation objects, which are matched
        // against org.jetbrains.annotations.NotNull.
        return m.annotations.any {
            (it as? Annotation)?.annotationClass?.java?.let {
                (NotNull::class.java.isAssignableFrom(it))
            } == true
        }
    }

    private fun addMethod(body: String, type: CtClass) {
        try {
            val proxyMethod = CtNewMethod.make(body, type)
            type.addMethod(proxyMethod)
        } catch (e: CannotCompileException) {
            // The generated source goes into the message so a failed compile shows exactly what
            // was emitted.
            throw RuntimeException("Cannot compile $body", e)
        }
    }

    private fun addGenericMethod(body: String, type: CtClass, returnType: SignatureAttribute.Type, vararg parameterTypes: SignatureAttribute.Type) {
        try {

            val proxyMethod: CtMethod = CtNewMethod.make(body, type)
            val ms = SignatureAttribute.MethodSignature(null, parameterTypes, returnType, null)
            proxyMethod.setGenericSignature(ms.encode())
            type.addMethod(proxyMethod)
        } catch (e: CannotCompileException) {
            throw RuntimeException("Cannot compile $body", e)
        }
    }

    private inline fun <reified T> clz() = T::class.java.name

    private fun classOrNull(source: Class<*>, name: String): Class<*>? {
        return try {
            (source.classLoader
                    ?: throw IllegalStateException("Tried to set object to field of primitive type")).loadClass(name)
        } catch (e: ClassNotFoundException) {
            null
        }
    }

    private fun getDeclaredField(source: Class<*>, path: String): Field? {
        var clazz = source
        while (true) {
            try {
                return clazz.getDeclaredField(path)
            } catch (e: NoSuchFieldException) {
                // Climbs the superclass chain; it returns null once the top is passed, and at once
                // for an interface, whose superclass is null.
                clazz = clazz.superclass ?: return null
            }
        }
    }
}
