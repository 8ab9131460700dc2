// Stand-in for the BungeeCord proxy, which no registry serves: it makes and enables the plugin as the
// proxy does, pings servers on loopback ports and feeds it console commands. The API's own PluginManager
// registers and dispatches the commands and calls the listeners.
package com.norvalix.mc.plugin.mhbungeetools.bungee

import net.md_5.bungee.api.Callback
import net.md_5.bungee.api.CommandSender
import net.md_5.bungee.api.ProxyConfig
import net.md_5.bungee.api.ProxyServer
import net.md_5.bungee.api.ServerPing
import net.md_5.bungee.api.chat.BaseComponent
import net.md_5.bungee.api.config.ServerInfo
import net.md_5.bungee.api.plugin.Plugin
import net.md_5.bungee.api.plugin.PluginDescription
import net.md_5.bungee.api.plugin.PluginManager
import net.md_5.bungee.api.scheduler.TaskScheduler
import org.mockito.kotlin.any
import org.mockito.kotlin.doAnswer
import org.mockito.kotlin.doReturn
import org.mockito.kotlin.mock
import org.mockito.kotlin.whenever
import java.io.File
import java.net.Socket
import java.util.concurrent.TimeUnit
import java.util.logging.Logger
import kotlin.concurrent.timer

/**
 * The ping only opens a TCP connection to loopback and calls the callback at once on the caller's
 * thread, answering with the given fixed ping; BungeeCord's ServerInfo.ping runs asynchronously
 * and reports the server's own ping reply.
 */
fun serverInfo(name: String, port: Int, ping: ServerPing = ServerPing()): ServerInfo = mock {
    on { getName() } doReturn name
    on { ping(any()) } doAnswer {
        val result = runCatching { Socket("127.0.0.1", port).close() }
        it.getArgument<Callback<ServerPing>>(0).done(if (result.isSuccess) ping else null, result.exceptionOrNull())
    }
}

fun console(out: (String) -> Unit = ::println): CommandSender = mock {
    on { name } doReturn "CONSOLE"
    on { hasPermission(any()) } doReturn true
    on { sendMessage(any<BaseComponent>()) } doAnswer { out(it.getArgument<BaseComponent>(0).toPlainText()) }
}

fun startPlugin(folder: File, servers: Map<String, ServerInfo>): MHBungeeTools {
    val scheduler = mock<TaskScheduler> {
        on { schedule(any(), any(), any(), any(), any()) } doAnswer {
            val unit = it.getArgument<TimeUnit>(4)
            timer(daemon = true, initialDelay = unit.toMillis(it.getArgument(2)), period = unit.toMillis(it.getArgument(3))) {
                it.getArgument<Runnable>(1).run()
            }
            // Returns null, whereas BungeeCord's scheduler returns a ScheduledTask.
            null
        }
    }
    val proxyConfig = mock<ProxyConfig> { on { playerLimit } doReturn 100 }
    val proxy = mock<ProxyServer> {
        on { logger } doReturn Logger.getLogger("Proxy")
        on { pluginsFolder } doReturn folder
        on { config } doReturn proxyConfig
        on { this.servers } doReturn servers
        on { this.scheduler } doReturn scheduler
        on { broadcast(any<BaseComponent>()) } doAnswer { println(it.getArgument<BaseComponent>(0).toPlainText()) }
    }
    val pluginManager = PluginManager(proxy)
    whenever(proxy.pluginManager).thenReturn(pluginManager)
    val description = PluginDescription().apply { name = "MHBungeeTools"; main = MHBungeeTools::class.java.name }
    val plugin = MHBungeeTools(proxy, description)
    Plugin::class.java.getDeclaredMethod("init", ProxyServer::class.java, PluginDescription::class.java)
        .apply { isAccessible = true }.invoke(plugin, proxy, description)
    plugin.onEnable()
    return plugin
}

fun main(args: Array<String>) {
    val servers = args.map { it.split("=") }.associate { (name, port) -> name to serverInfo(name, port.toInt()) }
    val plugin = startPlugin(File("target/proxy"), servers)
    val console = console()
    generateSequence(::readLine).filter { it.isNotBlank() }.forEach {
        if (!plugin.proxy.pluginManager.dispatchCommand(console, it)) println("Unknown command: $it")
    }
}
