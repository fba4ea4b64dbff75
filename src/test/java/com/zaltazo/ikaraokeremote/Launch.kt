package com.zaltazo.ikaraokeremote

import android.os.Looper
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

val app get() = RuntimeEnvironment.getApplication()

// Starts the app as the launcher does.
fun launch(): ActivityController<MainActivity> =
  Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)!!).setup()

// Runs the main looper, its clock included, until done() holds.
fun await(done: () -> Boolean) {
  val end = System.currentTimeMillis() + 15_000
  while (true) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    if (done()) return
    check(System.currentTimeMillis() < end) { "timed out" }
    Thread.sleep(20)
  }
}
