package com.zaltazo.ikaraokeremote

import android.net.nsd.NsdManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test fun startsDiscoveryAndStaysIdleWithNothingPaired() {
    val activity = launch()
    val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
    assertEquals(1, nsd.getDiscoveryListeners("_ikaraoke._tcp.")?.size)
    // One looper pass gives any reconnect the chance to start before Idle is asserted.
    await { true }
    assertEquals(LinkState.Idle, activity.get().client.state)
    activity.destroy()
    assertTrue(nsd.getDiscoveryListeners("_ikaraoke._tcp.").isNullOrEmpty())
  }

  @Test fun reconnectsQuietlyToTheLastTablet() {
    TabletStandIn().use { tablet ->
      val first = launch()
      first.get().client.connect(FoundTablet("typed", "127.0.0.1", tablet.port), "123456")
      await { first.get().client.state == LinkState.Connected(tablet.name) }
      first.destroy()
      val second = launch()
      await { second.get().client.state == LinkState.Connected(tablet.name) }
      // The second launch gave no code, so its link must have come from the stored token.
      assertEquals(listOf("code", "token"), tablet.auths)
      second.destroy()
      // Destroying the activity disconnects the client, which must return to Idle.
      await { second.get().client.state == LinkState.Idle }
    }
    // The tablet is gone: the quiet reconnect fails into Idle, not Failed.
    val client = launch().get().client
    // The last tablet and its token outlive the launches, so this launch tries the closed port.
    await { client.state != LinkState.Connecting }
    assertEquals(LinkState.Idle, client.state)
  }
}
