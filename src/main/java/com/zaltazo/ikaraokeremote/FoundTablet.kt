package com.zaltazo.ikaraokeremote

// A tablet found on the network, or typed or scanned by the user.
data class FoundTablet(val name: String, val host: String, val port: Int)
