// Stand-in for the OpenVPN engine's connection status (de.blinkt.openvpn.core, ics-openvpn),
// which no public registry serves: the levels the engine stand-in reports.
package de.blinkt.openvpn.core

enum class ConnectionStatus {
    LEVEL_CONNECTING,
    LEVEL_CONNECTED,
    LEVEL_NOT_CONNECTED,
    LEVEL_ERROR
}
