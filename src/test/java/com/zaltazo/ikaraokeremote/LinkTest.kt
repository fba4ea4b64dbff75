package com.zaltazo.ikaraokeremote

import android.net.wifi.WifiManager
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.ServerSocket
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LinkTest {
  private val tablet = TabletStandIn()
  private lateinit var client: RemoteClient
  /**
   * Read for activeLockCount: a live link is expected to hold exactly one Wi-Fi lock, and a
   * disconnect to release it.
   */
  private val wifi get() = shadowOf(app.getSystemService(WifiManager::class.java))

  /**
   * Connects under the name "typed"; once linked, the client keeps the name the tablet announces,
   * hence copy(name = tablet.name) in the checks.
   */
  private fun at(t: TabletStandIn = tablet) = FoundTablet("typed", "127.0.0.1", t.port)

  private fun pair() {
    client.connect(at(), "123456")
    await { client.state == LinkState.Connected(tablet.name) }
  }

  @Before fun start() { client = launch().get().client }

  @After fun stop() = tablet.close()

  @Test fun pairsWithCode() {
    client.connect(at(), "654321")
    // The wrong code is refused, so the client asks again with wrong = true, shows the announced
    // name and stores no token.
    await { client.state == LinkState.NeedsCode(at().copy(name = tablet.name), wrong = true) }
    assertFalse(client.hasToken(tablet.name))
    pair()
    assertTrue(client.hasToken(tablet.name))
    assertEquals(at().copy(name = tablet.name), client.lastTablet())
    assertEquals(1, wifi.activeLockCount)
  }

  @Test fun reconnectsWithStoredToken() {
    pair()
    // No code is given, so only the token stored by pair() can succeed; auths therefore reads
    // "code" and then "token".
    client.connect(at())
    await { tablet.auths == listOf("code", "token") && client.state == LinkState.Connected(tablet.name) }
    // Another tablet of the same name never gave this phone a token: it is rejected and dropped.
    TabletStandIn().use { other ->
      client.connect(at(other))
      // wrong stays false because only a token was tried.
      await { client.state == LinkState.NeedsCode(at(other).copy(name = other.name)) }
      assertFalse(client.hasToken(other.name))
    }
    TabletStandIn(name = "Kitchen").use { kitchen ->
      client.connect(at(kitchen))
      // A name with no stored token also ends in NeedsCode.
      await { client.state == LinkState.NeedsCode(at(kitchen).copy(name = "Kitchen")) }
    }
  }

  @Test fun aTabletThatAnswersLateLeavesTheNewerLinkAlone() {
    ServerSocket(0, 1).use { slow ->
      // Its accept queue full, the slow tablet takes the phone's connect only when the SYN is resent a second later.
      val queued = List(2) { Socket("127.0.0.1", slow.localPort) }
      // This connect hangs in the full backlog while pair() starts a newer one, which must win.
      client.connect(FoundTablet("slow", "127.0.0.1", slow.localPort), "123456")
      pair()
      queued.forEach { slow.accept() }
      slow.accept().use { late ->
        late.soTimeout = 5000
        // When the slow tablet finally says hello, readLine returning null shows the client closed
        // that stale socket without sending an auth.
        PrintWriter(late.getOutputStream(), true).println("""{"t":"hello","nonce":"n","name":"Slow"}""")
        assertNull(BufferedReader(InputStreamReader(late.getInputStream())).readLine())
      }
      // The command must reach the newer link, and the late hello must not have changed its state.
      client.digit(5)
      await { tablet.commands == listOf("digit") }
      assertEquals(LinkState.Connected(tablet.name), client.state)
    }
  }

  @Test fun pairsFromQrLink() {
    val p = tablet.port
    // Rejected outright with false: a five-digit code, a scheme other than ikaraoke and a link
    // without h.
    assertFalse(client.connectFromQr("ikaraoke://pair?h=127.0.0.1&p=$p&c=12345"))
    assertFalse(client.connectFromQr("http://pair?h=127.0.0.1&p=$p&c=123456"))
    assertFalse(client.connectFromQr("ikaraoke://pair?p=$p&c=123456"))
    val closed = ServerSocket(0).use { it.localPort }
    // A well-formed link returns true even though nothing listens on the port; the failure shows
    // up later as Failed.
    assertTrue(client.connectFromQr("ikaraoke://pair?h=127.0.0.1&p=$closed&c=123456"))
    await { client.state is LinkState.Failed }
    assertTrue(client.connectFromQr("ikaraoke://pair?h=10.77.0.3,127.0.0.1,10.77.0.2&p=$p&c=123456"))
    await { client.state == LinkState.Connected(tablet.name) }
    assertEquals("127.0.0.1", client.lastTablet()?.host)
  }

  @Test fun connectsByTypedAddress() {
    // The spaces around the address must be trimmed.
    client.connectAddress(" 127.0.0.1 ", tablet.port, "123456")
    await { client.state == LinkState.Connected(tablet.name) }
    assertEquals(FoundTablet(tablet.name, "127.0.0.1", tablet.port), client.lastTablet())
  }

  @Test fun sendsCommandsInOrderOnlyAfterAuth() {
    client.digit(9)
    pair()
    with(client) {
      digit(1); digit(2); back(); digit(3); add(); next(); tempoStep(2); keyStep(-1); volumeStep(-10)
      toggleMute(); restart(); digit(4); clear()
    }
    await { tablet.commands.size == 13 }
    assertEquals(
      listOf("digit", "digit", "back", "digit", "add", "next", "tempo", "key", "vol", "mute", "restart", "digit", "clear"),
      tablet.commands)
    // Traced: 1, 2 and back leave "1", then 3 makes "13", which add queues and next plays (plays
    // 1). Tempo goes 100+2 = 102, key 0-1 = -1 and volume 50-10 = 40. Mute turns on, restart makes
    // plays 2, and clear empties the "4".
    assertEquals(listOf(13, 2, 102, -1, 40, true, ""),
      listOf(tablet.playing, tablet.plays, tablet.tempo, tablet.key, tablet.vol, tablet.muted, tablet.entry))
  }

  @Test fun mirrorsTabletState() {
    pair()
    with(client) { digit(7); add(); next(); tempoStep(5); keyStep(2); volumeStep(5); toggleMute() }
    await { client.muted }
    // 7 is playing, so tempo 100+5 and key 0+2 apply and both are enabled; volume is 50+5.
    assertEquals(listOf(105, true, 2, true, 55), with(client) { listOf(tempo, tempoEnabled, key, keyEnabled, vol) })
  }

  @Test fun disconnectsWithoutReconnecting() {
    pair()
    client.disconnect()
    await { client.state == LinkState.Idle }
    // Disconnecting must release the Wi-Fi lock taken by the link.
    assertEquals(0, wifi.activeLockCount)
    // Waits three seconds of real time: the client must stay Idle and never send a token auth
    // after a deliberate disconnect.
    val until = System.currentTimeMillis() + 3000
    await { System.currentTimeMillis() > until }
    assertEquals(LinkState.Idle, client.state)
    assertEquals(listOf("code"), tablet.auths)
  }

  @Test fun reconnectsAfterTheTabletDrops() {
    pair()
    // Closing the socket from the tablet's side must make the client reconnect with its token.
    tablet.dropLinks()
    await { tablet.auths == listOf("code", "token") && client.state == LinkState.Connected(tablet.name) }
  }

  @Test fun refusedAfterTooManyAttempts() {
    repeat(3) {
      client.connect(at(), "000000")
      await { client.state is LinkState.NeedsCode }
    }
    client.connect(at(), "123456")
    await { client.state is LinkState.Failed }
    assertEquals(LinkState.Failed("Too many attempts. Wait a minute and try again."), client.state)
  }
}
