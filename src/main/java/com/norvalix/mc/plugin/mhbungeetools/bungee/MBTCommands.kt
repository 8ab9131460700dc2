/*
 * Registers two proxy commands as soon as an instance is built, and both commands work through the
 * MHBungeeTools singleton. The list command reports the online count against the configured player
 * limit, then writes one line for each entry in servers. That line holds the player count and
 * names, or a [×] marker when the server is not connectable. The whitelist command expects exactly
 * "add" or "del" plus one name, and relays whatever message addWhitelist or removeWhitelist
 * returns.
 */
package com.norvalix.mc.plugin.mhbungeetools.bungee

import net.md_5.bungee.api.CommandSender
import net.md_5.bungee.api.chat.BaseComponent
import net.md_5.bungee.api.chat.ComponentBuilder
import net.md_5.bungee.api.plugin.Command

class MBTCommands {
    init {
        MHBungeeTools.getInstance().apply {
            proxy.pluginManager.registerCommand(this, WhitelistCommand())
            proxy.pluginManager.registerCommand(this, ListCommand())
        }
    }

    /**
     * The second constructor argument is the permission node a sender needs to run the command.
     */
    private class ListCommand : Command("list", "mbt.list") {
        override fun execute(sender: CommandSender?, args: Array<out String>?) {
            // A null sender gets no output at all.
            if (sender == null) return
            MHBungeeTools.getInstance().apply {
                sender.sendMessage(getComponent("${proxy.onlineCount}/${proxy.config.playerLimit}"))
                servers.values.forEach { s ->
                    if (s.connectable) {
                        val info = s.server
                        val players = info.players
                        // For a server named lobby with two players this gives "lobby[2]".
                        val serverName = "${info.name}[${players.size}]"
                        if (players.isEmpty()) {
                            sender.sendMessage(getComponent(serverName))
                            // Acts as a continue, moving to the next server.
                            return@forEach
                        }
                        val sb = StringBuilder()
                        // Names are space-separated with a trailing space, for example "lobby[2]:
                        // A B ".
                        players.forEach { sb.append("${it.name} ") }
                        sender.sendMessage(getComponent("$serverName: $sb"))
                    } else sender.sendMessage(getComponent("${s.server.name}[×]"))
                }
            }
        }

        private fun getComponent(str: String): BaseComponent {
            // A builder seeded with a single string yields one component, so first() is that
            // component.
            return ComponentBuilder(str).create().first()
        }
    }

    private class WhitelistCommand : Command("whitelist", "mbt.whitelist") {
        override fun execute(sender: CommandSender?, args: Array<out String>?) {
            // Sender may be null, so every reply uses ?. and is skipped when there is no sender.
            if (args == null) return
            MHBungeeTools.getInstance().apply {
                if (args.size != 2) {
                    sender?.sendMessage(getMsg("InvalidWhitelistCommandFormat"))
                    return
                }
                // For example, "whitelist add X" calls addWhitelist("X") and sends its result
                // back.
                when (args.first()) {
                    "add" -> sender?.sendMessage(addWhitelist(args[1]))
                    "del" -> sender?.sendMessage(removeWhitelist(args[1]))
                    else -> sender?.sendMessage(getMsg("InvalidWhitelistCommandFormat"))
                }
            }
        }
    }
}
