/*
 * Holds up to two printer WebSocket connections and reports each one's state through the
 * constructor callbacks on the main thread. Each connect call replaces its socket. Listener events
 * are posted to the main thread and dropped unless they come from the socket currently held, so a
 * replaced or disconnected socket no longer changes the reported status. sendPrintPayload writes
 * to whichever sockets are held.
 */
package com.obvetor.erp.util

import android.os.Handler
import android.os.Looper
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * 维护两个打印 WebSocket：拼多多（pdd_address）、菜鸟（cainiao_address）。
 */
class PrinterSocketManager(
    private val onPddStatus: (Boolean) -> Unit,
    private val onCainiaoStatus: (Boolean) -> Unit,
) {
    /**
     * One client serves both sockets; the 25-second ping keeps idle connections open and lets
     * OkHttp report a dead peer as a failure.
     */
    private val client = OkHttpClient.Builder()
        .pingInterval(25, TimeUnit.SECONDS)
        .build()

    private var wsPdd: WebSocket? = null
    private var wsCainiao: WebSocket? = null
    private val main = Handler(Looper.getMainLooper())

    /**
     * The fields are cleared right after close, so the later onClosed events fail the identity
     * check and only the explicit false reports below reach the callbacks.
     */
    fun disconnect() {
        wsPdd?.close(1000, "bye")
        wsPdd = null
        wsCainiao?.close(1000, "bye")
        wsCainiao = null
        postMain {
            onPddStatus(false)
            onCainiaoStatus(false)
        }
    }

    fun connectPdd(host: String, port: String) {
        // The old socket is closed and cleared before the new one is assigned, so a payload never
        // goes to the replaced connection; only the current socket reports its open, close or
        // failure.
        wsPdd?.close(1000, "reconnect")
        wsPdd = null
        val url = "ws://$host:$port"
        // OkHttp throws here when host and port do not form a valid URL, leaving wsPdd null.
        val req = Request.Builder().url(url).build()
        wsPdd = client.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                postMain { if (webSocket === wsPdd) onPddStatus(true) }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                postMain { if (webSocket === wsPdd) onPddStatus(false) }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                postMain { if (webSocket === wsPdd) onPddStatus(false) }
            }
        })
    }

    /**
     * Mirrors connectPdd for the cainiao socket and its status callback.
     */
    fun connectCainiao(host: String, port: String) {
        wsCainiao?.close(1000, "reconnect")
        wsCainiao = null
        val url = "ws://$host:$port"
        val req = Request.Builder().url(url).build()
        wsCainiao = client.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                postMain { if (webSocket === wsCainiao) onCainiaoStatus(true) }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                postMain { if (webSocket === wsCainiao) onCainiaoStatus(false) }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                postMain { if (webSocket === wsCainiao) onCainiaoStatus(false) }
            }
        })
    }

    /**
     * @return 是否至少向一个通道调用了 [WebSocket.send]。
     */
    fun sendPrintPayload(pdd: JSONObject?, tb: JSONObject?): Boolean {
        var sent = false
        // Each field is read once into a local, so the null check and the send use the same
        // socket. The pdd payload goes to the pdd socket and tb to the cainiao socket; a null
        // payload or missing socket skips that channel.
        val pddWs = wsPdd
        if (pdd != null && pddWs != null) {
            try {
                pddWs.send(pdd.toString())
                sent = true
            } catch (_: Exception) {
            }
        }
        val cnWs = wsCainiao
        if (tb != null && cnWs != null) {
            try {
                cnWs.send(tb.toString())
                sent = true
            } catch (_: Exception) {
            }
        }
        return sent
    }

    /**
     * True once connectPdd has assigned a socket, both before the handshake completes and after a
     * failure, until disconnect or the next connect replaces it.
     */
    fun isPddOpen(): Boolean = wsPdd != null

    fun isCainiaoOpen(): Boolean = wsCainiao != null

    private fun postMain(block: () -> Unit) {
        // Work already on the main thread runs at once; events from OkHttp listener threads go
        // through the handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            main.post(block)
        }
    }
}
