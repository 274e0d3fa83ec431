package util

/** Base for a companion object that creates its class once, from the first argument it is given, and hands out that one instance. */
open class SingletonHolder<out T : Any, in A>(creator: (A) -> T) {

    private var creator: ((A) -> T)? = creator

    @Volatile
    private var instance: T? = null

    /** The instance if one was already created, else null; never creates one. */
    fun findInstance(): T? = instance

    fun getInstance(arg: A): T {
        instance?.let { return it }
        return synchronized(this) {
            instance ?: creator!!(arg).also {
                instance = it
                creator = null
            }
        }
    }
}
