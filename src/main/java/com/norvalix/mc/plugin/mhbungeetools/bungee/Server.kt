/*
 * Wraps one proxy backend server, records whether its last ping succeeded, and moves players to
 * it. While it is unreachable, send queues each player once; refresh pings asynchronously, and a
 * successful ping sets connectable and resends everyone queued.
 */
package com.norvalix.mc.plugin.mhbungeetools.bungee

import net.md_5.bungee.api.config.ServerInfo
import net.md_5.bungee.api.connection.ProxiedPlayer

class Server(val server: ServerInfo) {
    var connectable = false
    var skipCallback = false
    private val transferQueue = HashSet<ProxiedPlayer>()

    init {
        // The first ping starts at construction, but connectable stays false until its callback
        // runs.
        refresh()
    }

    fun send(p: ProxiedPlayer) {
        if (!connectable) {
            // The message and log happen only on a player's first queuing; later sends while
            // unreachable are silent.
            if (!transferQueue.contains(p)) {
                transferQueue.add(p)
                p.sendMessage(MHBungeeTools.getInstance().getMsg("CurrentUnreachable"))
                logTransferFailed(p.name, "Target server is currently unreachable. Player will be sent after the server started.")
            }
        } else {
            // Dequeued first, so disconnected players or those already on this server are dropped,
            // not retried.
            transferQueue.remove(p)
            if (!p.isConnected) {
                return
            } else if (p.server.info.name == server.name) {
                p.sendMessage(MHBungeeTools.getInstance().getMsg("AlreadyInTarget"))
                logTransferFailed(p.name, "Player already in target server")
                return
            }

            p.sendMessage(MHBungeeTools.getInstance().getMsg("SuccessfullyTeleported"))
            p.connect(server)
            MHBungeeTools.getInstance().logVerboseMsg("Successfully transfer ${p.name} to ${server.name}")
        }
    }

    fun send(pList: List<ProxiedPlayer>) {
        pList.forEach { send(it) }
    }

    fun refresh() {
        server.ping { _, e ->
            if (skipCallback) return@ping

            // A null error means the ping succeeded.
            pingCallBack(e == null)
            MHBungeeTools.getInstance().logVerboseMsg("${server.name}: ${if (connectable) "Normal" else e?.message}")
        }
    }

    // Receives true when the ping succeeded; queued players are sent once the server is reachable
    @Synchronized
    private fun pingCallBack(reachable: Boolean) {
        connectable = reachable
        if (connectable) {
            if (transferQueue.isNotEmpty()) {
                // Copied first because send removes players from transferQueue, which would break
                // direct iteration.
                send(transferQueue.toList())
            }
        }
    }

    private fun logTransferFailed(name: String, reason: String) {
        MHBungeeTools.getInstance().logVerboseMsg("Failed teleport $name to ${server.name}: $reason")
    }
}
