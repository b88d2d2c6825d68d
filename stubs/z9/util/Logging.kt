// Stand-in for the daemon framework's logging and null helpers: only what the driver calls.
package z9.util

import z9.om.IntUnique

object Logging {
    /** The object's class and unid, e.g. "Door#12", or "null". */
    fun toRefString(o: Any?): String =
        if (o is IntUnique) "${o.javaClass.simpleName}#${o.unid}" else o.toString()

    /** Keeps only the first line of a message, so a stream error logs as one warning line. */
    fun deEscalate(message: String?): String = message?.lineSequence()?.first() ?: ""
}

object NullSafe {
    fun isNullOrBlank(s: String?): Boolean = s.isNullOrBlank()
}
