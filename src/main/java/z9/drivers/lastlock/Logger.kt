package z9.drivers.lastlock

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/** The Last Lock driver's logger, shared by its classes and handed to the driver base. */
internal val logger: Logger = LoggerFactory.getLogger("z9.drivers.lastlock")
