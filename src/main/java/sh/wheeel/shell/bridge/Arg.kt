package sh.wheeel.shell.bridge

/**
 * A call argument, kept with its type information until it is bound to a parameter.
 */
sealed class Arg {
    class Str(val v: String) : Arg()
    class Bool(val v: Boolean) : Arg()
    class Num(val v: Number) : Arg()
    class Obj(val v: Any) : Arg()
    /**
     * A single shared instance that describes itself as "null".
     */
    object Null : Arg()
    class Items(val items: List<Arg>) : Arg()
    class Cls(val v: Class<*>) : Arg()
    /**
     * Reports type, the declared class, rather than the value's own class.
     */
    class Prim(val type: Class<*>, val v: Any) : Arg()
    class TypedArray(val v: Any) : Arg()

    /** Short name of the argument's type. */
    override fun toString(): String = when (this) {
        is Str -> "string"; is Bool -> "boolean"; is Num -> "number"; is Null -> "null"
        is Obj -> v.javaClass.name; is Cls -> "class ${v.name}"
        is Prim -> type.name; is TypedArray -> v.javaClass.simpleName; is Items -> "array"
    }
}
