package com.zaltazo.ikaraokeremote

import java.io.BufferedReader
import java.io.Closeable
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Stand-in for the karaoke tablet, which no package serves: a TCP server on every address of this
 * machine that speaks the tablet's side of RemoteClient's protocol (newline-delimited JSON). It
 * checks HMAC proofs against its pairing code or the token it gave a device, refuses everyone for
 * [lockoutMs] after [maxFailures] failed attempts, and applies each command to its own state.
 */
class TabletStandIn(
  val name: String = "Living Room",
  private val code: String = "123456",
  port: Int = 0,
  private val maxFailures: Int = 3,
  private val lockoutMs: Long = 60_000,
) : Closeable {
  private val server = ServerSocket(port)
  val port: Int get() = server.localPort
  private val random = SecureRandom()
  private val tokens = ConcurrentHashMap<String, String>() // device id -> token
  private val links = CopyOnWriteArrayList<Socket>()
  private var failures = 0
  private var deniedUntil = 0L

  /** The mode of every accepted auth, and the "t" of every command, in arrival order. */
  val auths = CopyOnWriteArrayList<String>()
  val commands = CopyOnWriteArrayList<String>()

  // The tablet's own state.
  var entry = ""
  val queue = ArrayList<Int>()
  var playing: Int? = null
  var plays = 0 // times a song was started or restarted
  var tempo = 100
  var key = 0
  var vol = 50
  var muted = false

  init {
    thread(isDaemon = true) {
      while (true) {
        val s = runCatching { server.accept() }.getOrNull() ?: break
        links.add(s)
        thread(isDaemon = true) { runCatching { s.use { serve(it) } }; links.remove(s) }
      }
    }
  }

  /** Drops every open link, as a tablet that loses the network does. */
  fun dropLinks() = links.forEach { runCatching { it.close() } }

  override fun close() {
    server.close()
    dropLinks()
  }

  private fun serve(s: Socket) {
    val reader = BufferedReader(InputStreamReader(s.getInputStream()))
    val out = PrintWriter(s.getOutputStream(), true)
    if (synchronized(this) { System.currentTimeMillis() < deniedUntil }) {
      out.println(JSONObject().put("t", "denied"))
      return
    }
    val nonce = hex(16)
    out.println(JSONObject().put("t", "hello").put("nonce", nonce).put("name", name))
    val auth = JSONObject(reader.readLine() ?: return)
    val id = auth.optString("id")
    val mode = auth.optString("mode")
    val secret = if (mode == "code") code else tokens[id]
    if (auth.optString("t") != "auth" || secret == null || auth.optString("proof") != hmac(secret, nonce + id)) {
      synchronized(this) {
        if (++failures >= maxFailures) deniedUntil = System.currentTimeMillis() + lockoutMs
      }
      out.println(JSONObject().put("t", "refused"))
      return
    }
    synchronized(this) { failures = 0 }
    val ok = JSONObject().put("t", "ok")
    if (mode == "code") ok.put("token", hex(32).also { tokens[id] = it })
    out.println(ok)
    auths.add(mode)
    var sent = state()
    out.println(sent)
    while (true) {
      val cmd = JSONObject(reader.readLine() ?: return)
      val now = synchronized(this) { apply(cmd); state() }
      if (now.toString() != sent.toString()) out.println(now)
      sent = now
    }
  }

  private fun apply(cmd: JSONObject) {
    val t = cmd.optString("t")
    val delta = cmd.optInt("delta")
    when (t) {
      "digit" -> if (entry.length < 5) entry += cmd.optInt("d")
      "back" -> entry = entry.dropLast(1)
      "clear" -> entry = ""
      "add" -> if (entry.isNotEmpty()) { queue.add(entry.toInt()); entry = "" }
      "next" -> {
        playing = queue.removeFirstOrNull()
        tempo = 100
        key = 0
        if (playing != null) plays++
      }
      "restart" -> if (playing != null) plays++
      "tempo" -> if (playing != null) tempo = (tempo + delta).coerceIn(50, 150)
      "key" -> if (playing != null) key = (key + delta).coerceIn(-6, 6)
      "vol" -> vol = (vol + delta).coerceIn(0, 100)
      "mute" -> muted = !muted
    }
    commands.add(t) // after the change, so a reader that sees the command sees its effect
  }

  // Tempo and key can be changed only while a song plays.
  private fun state() = JSONObject().put("t", "state")
    .put("tempo", tempo).put("tempoEnabled", playing != null)
    .put("key", key).put("keyEnabled", playing != null)
    .put("vol", vol).put("muted", muted)

  private fun hex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

  private fun hmac(secret: String, message: String) = Mac.getInstance("HmacSHA256")
    .apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
    .doFinal(message.toByteArray()).joinToString("") { "%02x".format(it) }
}
