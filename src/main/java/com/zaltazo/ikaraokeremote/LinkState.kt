package com.zaltazo.ikaraokeremote

// Where the link to the tablet stands.
sealed class LinkState {
  object Idle : LinkState()
  object Connecting : LinkState()
  data class Failed(val message: String) : LinkState()
  data class NeedsCode(val tablet: FoundTablet, val wrong: Boolean = false) : LinkState()
  data class Connected(val name: String) : LinkState()
}
