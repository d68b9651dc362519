// Stand-in for the OpenVPN engine's profile (de.blinkt.openvpn, ics-openvpn), which no public
// registry serves: a named OpenVPN config text for the engine stand-in to start.
package de.blinkt.openvpn

class VpnProfile(
    val name: String,
    val config: String
)
