package annotations

/** Marks a static factory that builds a fragment or object with its arguments; kept when the app is shrunk. */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION)
annotation class FactoryMethod
