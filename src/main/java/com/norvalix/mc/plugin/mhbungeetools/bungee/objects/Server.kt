/*
 * Tracks whether one backend server is reachable by pinging it, and sends players there or queues
 * them until a ping succeeds. Building an instance starts a ping, but the result arrives in an
 * asynchronous callback, so connectable stays false until then. Each ping result updates
 * connectable and forgeRequired and then flushes the queue back through send. Teleport info for
 * queued players is kept by name, so its broadcast happens once the transfer actually runs. While
 * skipCallback is true, ping results are discarded and the state stays as it was.
 */
package com.norvalix.mc.plugin.mhbungeetools.bungee.objects

import com.norvalix.mc.plugin.mhbungeetools.bungee.MHBungeeTools
import net.md_5.bungee.api.Callback
import net.md_5.bungee.api.ServerPing
import net.md_5.bungee.api.config.ServerInfo
import net.md_5.bungee.api.connection.ProxiedPlayer

class Server(val server: ServerInfo) {
    var connectable = false
    private var forgeRequired = false
    var skipCallback = false
    private val transferQueue = HashSet<ProxiedPlayer>()
    private val teleportInfos = HashMap<String, TeleportInfo>()

    init {
        refresh()
    }

    fun send(p: ProxiedPlayer, teleportInfo: TeleportInfo?) {
        if (connectable) {
            // Clearing the player here lets a later failed attempt queue them again; it also
            // drains players when the queue is flushed.
            transferQueue.remove(p)
            if (p.isConnected) {
                if (p.server.info.name == server.name) {
                    p.sendMessage(MHBungeeTools.getInstance().getMsg("AlreadyInTarget"))
                    logTransferFailed(p.name, "Player already in target server")
                } else {
                    // A non-Forge player is refused with only a message, and no failure is logged.
                    if (forgeRequired && !p.isForgeUser) {
                        p.sendMessage(MHBungeeTools.getInstance().getMsg("ForgeRequired"))
                    } else {
                        p.sendMessage(MHBungeeTools.getInstance().getMsg("SuccessfullyTeleported"))
                        p.connect(server)
                        // Info passed to this call takes precedence over info stored while the
                        // player was queued.
                        if (teleportInfo != null)
                            MHBungeeTools.getInstance().broadcastTeleportMsg(teleportInfo)
                        else if (teleportInfos[p.name] != null)
                            MHBungeeTools.getInstance().broadcastTeleportMsg(teleportInfos[p.name]!!)
                        MHBungeeTools.getInstance().logVerboseMsg("Successfully transfer ${p.name} to ${server.name}")
                    }
                }
            }
            // Stored info is dropped even when the player had disconnected and was not sent.
            teleportInfos.remove(p.name)
        } else if (!transferQueue.contains(p)) {
            transferQueue.add(p)
            if (teleportInfo != null)
                teleportInfos[p.name] = teleportInfo
            p.sendMessage(MHBungeeTools.getInstance().getMsg("CurrentUnreachable"))
            logTransferFailed(
                p.name,
                "Target server is currently unreachable. Player will be sent after the server started."
            )
        }
    }

    fun send(pList: List<ProxiedPlayer>) {
        // Passing null makes each send fall back to the info stored for that player.
        pList.forEach { send(it, null) }
    }

    fun refresh() {
        server.ping(object : Callback<ServerPing> {
            override fun done(s: ServerPing?, e: Throwable?) {
                if (skipCallback) return
                // A ping counts as reachable only when no error was reported; the ping itself may
                // still be null.
                pingCallBack(e == null, s)
                MHBungeeTools.getInstance().logVerboseMsg("${server.name}: ${if (connectable) "Normal" else e?.message}")
            }
        })
    }

    @Synchronized
    private fun pingCallBack(reachable: Boolean, ping: ServerPing?) {
        // Forge is treated as required only when the ping reports a non-empty mod list; missing
        // mod info means false.
        forgeRequired = ping?.modinfo?.modList?.isNotEmpty() ?: false
        connectable = reachable
        if (reachable)
            if (transferQueue.isNotEmpty())
                // The queue is copied first because send removes players from transferQueue while
                // the loop runs.
                send(transferQueue.toList())
    }

    private fun logTransferFailed(name: String, reason: String) {
        MHBungeeTools.getInstance().logVerboseMsg("Failed teleport $name to ${server.name}: $reason")
    }
}
