// Stand-in for the daemon framework's obfuscation markers: only what the driver uses.
package z9.obfuscation

enum class NoObfuscateReason { REFLECTION }

/** Marks a class that an obfuscator must leave as it is. */
@Retention(AnnotationRetention.RUNTIME)
annotation class NoObfuscate(val reason: NoObfuscateReason)
