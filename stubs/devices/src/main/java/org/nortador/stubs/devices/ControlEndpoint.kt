// Stand-in control endpoint: a small HTTP server on 127.0.0.1 (port nortador.devices.port, 47100 by
// default) through which a try or a test works the stand-in remote and reads the stand-in dongle:
//   /remote/press?button=MIC             the button goes down (and stays down)
//   /remote/release                      the button comes up
//   /remote/click?button=OVERLAY         down, then up after 100 ms
//   /remote/longpress?button=CHAT&ms=N   down, then up after N ms (1500 by default)
//   /dongle                              JSON: connected, peer id, battery level, buzzes, firmware transfers
//   /dongle/battery?level=N              the battery level the remote reports
//   /dongle/replug                       the dongle is pulled out and plugged back in 3 s later
//   /mixer                               JSON: the stand-in mixer's volume and mute, and the speakers' sink's
// Button names are the app's key codes (see StandInRemote.BUTTONS). Any method; 409 while the app has
// not opened the remote.
package org.nortador.stubs.devices

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

internal class ControlEndpoint(private val devices: StandInDevices, port: Int) {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        server.executor = Executors.newCachedThreadPool {
            Thread(it, "stand-in-devices-control").apply { isDaemon = true }
        }
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        // Started from a daemon thread, so the server's dispatcher thread is one too and does not
        // keep the app's JVM alive.
        Thread(server::start).apply { isDaemon = true }.run { start(); join() }
    }

    private fun handle(exchange: HttpExchange) {
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
            val (name, value) = (it.split("=", limit = 2) + "")
            URLDecoder.decode(name, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
        }
        val remote = devices.remote
        val (status, body) = try {
            when (exchange.requestURI.path) {
                "/remote/press" -> sent(remote.press(query.button()))
                "/remote/release" -> sent(remote.release())
                "/remote/click" -> hold(query.button(), 100)
                "/remote/longpress" -> hold(query.button(), query["ms"]?.toLong() ?: 1_500)
                "/dongle" -> 200 to dongleState()
                "/dongle/battery" -> {
                    devices.dongle.batteryLevel = requireNotNull(query["level"]?.toIntOrNull()?.takeIf { it in 0..100 }) {
                        "level must be 0 to 100"
                    }
                    200 to "ok"
                }
                "/dongle/replug" -> {
                    devices.replug()
                    200 to "ok"
                }
                "/mixer" -> StandInMixer.instance?.let { 200 to mixerState(it) } ?: (409 to "no stand-in mixer: pactl reads no sink")
                else -> 404 to "unknown path"
            }
        } catch (e: IllegalArgumentException) {
            400 to (e.message ?: "bad request")
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", if (body.startsWith("{")) "application/json" else "text/plain")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun Map<String, String>.button(): String = requireNotNull(this["button"]) { "button is missing" }

    private fun hold(button: String, millis: Long): Pair<Int, String> {
        if (!devices.remote.press(button)) return sent(false)
        Thread.sleep(millis)
        return sent(devices.remote.release())
    }

    private fun sent(done: Boolean): Pair<Int, String> =
        if (done) 200 to "ok" else 409 to "the app has not opened the remote"

    private fun dongleState(): String {
        val dongle = devices.dongle
        val transfers = dongle.firmwareTransfers.joinToString(",") {
            """{"device":${it.device.json()},"startCommand":${it.startCommand.json()},"bytes":${it.bytes},"endCommand":${it.endCommand?.json()}}"""
        }
        return """{"connected":${dongle.isConnected},"peerId":${dongle.serialNumber.json()},""" +
            """"batteryLevel":${dongle.batteryLevel},"buzzCount":${dongle.buzzCount},"firmwareTransfers":[$transfers]}"""
    }

    private fun mixerState(mixer: StandInMixer): String =
        """{"volume":${mixer.volume.value},"muted":${mixer.mute.value},"sinkVolume":${Speakers.volume()},"sinkMuted":${Speakers.muted()}}"""

    private fun String.json(): String = "\"" + replace("\\", "\\\\").replace("\"", "\\\"") + "\""
}
