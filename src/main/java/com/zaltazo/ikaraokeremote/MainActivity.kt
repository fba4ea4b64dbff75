package com.zaltazo.ikaraokeremote

import android.app.Activity
import android.os.Bundle

class MainActivity : Activity() {
  lateinit var client: RemoteClient

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    client = RemoteClient(this)
    client.startDiscovery()
    // Reconnect quietly to the last tablet paired with: a failure ends in Idle, not an error.
    client.lastTablet()?.takeIf { client.hasToken(it.name) }?.let { client.connect(it, quiet = true) }
  }

  override fun onDestroy() {
    client.stopDiscovery()
    client.disconnect()
    super.onDestroy()
  }
}
