/*
 * Checks the three ways RemoteClient finds tablets: NSD service discovery with one resolve at a
 * time, a probe of the Wi-Fi gateway on the default port, and a sweep of the local network. Each
 * test launches MainActivity, whose onCreate starts discovery. It then drives either the shadowed
 * NsdManager or a TabletStandIn, and waits with await until client.found holds the expected
 * entries.
 */
package com.zaltazo.ikaraokeremote

import android.net.DhcpInfo
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DiscoveryTest {
  /**
   * Without a host this stands for a service that was found but not yet resolved; with a host it
   * stands for the resolved answer, on port 8765.
   */
  private fun service(name: String, host: String? = null) = NsdServiceInfo().apply {
    serviceName = name
    serviceType = RemoteClient.SERVICE_TYPE
    port = 8765
    host?.let { setHost(InetAddress.getByName(it)) }
  }

  @Test fun discoversServicesThroughNsd() {
    // The launch has already started discovery, so exactly one listener is registered before the
    // test calls startDiscovery itself.
    val client = launch().get().client
    val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
    val listener = nsd.getDiscoveryListeners(RemoteClient.SERVICE_TYPE)!!.single()
    client.startDiscovery() // ignored: already started
    assertEquals(listOf(listener), nsd.getDiscoveryListeners(RemoteClient.SERVICE_TYPE))

    val (a, b, c, d) = listOf("A", "B", "C", "D").map { service(it) }
    listOf(a, b, c, d).forEach(listener::onServiceFound)
    // One looper pass lets the client take in all four found callbacks before the resolves are
    // checked.
    await { true }
    assertTrue(nsd.getResolveListeners(b).isNullOrEmpty()) // one resolve at a time
    nsd.getResolveListeners(a)!!.single().onServiceResolved(service("A", "10.1.2.3"))
    await { client.found.isNotEmpty() }
    // B's resolve fails, and the next await expects C's resolve to start anyway, so a failure must
    // not stall the queue.
    nsd.getResolveListeners(b)!!.single().onResolveFailed(b, NsdManager.FAILURE_INTERNAL_ERROR)
    await { !nsd.getResolveListeners(c).isNullOrEmpty() }
    nsd.getResolveListeners(c)!!.single().onServiceResolved(c) // no address: skipped
    await { !nsd.getResolveListeners(d).isNullOrEmpty() }
    nsd.getResolveListeners(d)!!.single().onServiceResolved(service("D", "10.1.2.3"))
    // A and D resolved to the same host and port, and only D is listed, so a later resolve of the
    // same address replaces the earlier entry.
    await { client.found.toList() == listOf(FoundTablet("D", "10.1.2.3", 8765)) }
    listener.onServiceLost(d)
    await { client.found.isEmpty() }

    // After a stop, a new start must register a fresh listener object rather than reuse the
    // stopped one.
    client.stopDiscovery()
    client.startDiscovery()
    assertNotSame(listener, nsd.getDiscoveryListeners(RemoteClient.SERVICE_TYPE)!!.single())
  }

  @Test fun probesTheHotspotGateway() {
    TabletStandIn(port = RemoteClient.DEFAULT_PORT).use {
      shadowOf(app.getSystemService(WifiManager::class.java)).setDhcpInfo(DhcpInfo().apply { gateway = 0x0100007F })
      val client = launch().get().client
      await { FoundTablet("Vendoke (127.0.0.1)", "127.0.0.1", 8765) in client.found }
    }
  }

  // With no gateway known, only the sweep finds the tablet: at the namespace's other address, not at
  // this device's own.
  @Test fun sweepsTheLocalNetwork() {
    TabletStandIn(port = RemoteClient.DEFAULT_PORT).use { tablet ->
      val client = launch().get().client
      await { client.found.isNotEmpty() && !client.scanning } // the start's own sweep
      // The start's own results are cleared, so only the manual scan can refill the list; scanning
      // must turn true and then false again.
      client.found.clear()
      client.scanNetwork()
      await { client.scanning }
      await { !client.scanning }
      assertEquals(listOf(FoundTablet("Vendoke ${tablet.name}", "10.77.0.2", 8765)), client.found.toList())
    }
  }
}
