// Stand-in for the daemon framework's door reference: prints a door in log lines.
package z9.xml

import z9.om.dev.types.Door

class DoorRef(private val door: Door) {
    override fun toString() = "Door#${door.unid} '${door.name}' (externalId=${door.externalId})"
}
