/*
 * Starts the plugin through startPlugin in a fresh temporary folder per test and drives it by
 * commands, login events and direct send calls on its Server objects. Reachability comes only from
 * local sockets: a port with a listener answers pings and a closed one fails. Players are Mockito
 * mocks, so each result is checked through the messages and connect calls they receive.
 */
package com.norvalix.mc.plugin.mhbungeetools.bungee

import com.norvalix.mc.plugin.mhbungeetools.bungee.objects.TeleportInfo
import net.md_5.bungee.api.ServerPing
import net.md_5.bungee.api.chat.BaseComponent
import net.md_5.bungee.api.config.ServerInfo
import net.md_5.bungee.api.connection.ProxiedPlayer
import net.md_5.bungee.api.connection.Server
import net.md_5.bungee.api.event.LoginEvent
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.mockito.kotlin.any
import org.mockito.kotlin.argThat
import org.mockito.kotlin.doReturn
import org.mockito.kotlin.mock
import org.mockito.kotlin.never
import org.mockito.kotlin.timeout
import org.mockito.kotlin.verify
import org.mockito.kotlin.whenever
import java.io.File
import java.net.ServerSocket

class MHBungeeToolsTest {
    @TempDir
    lateinit var dir: File
    /**
     * Listens on a free port for the whole test, so pings to lobby succeed; close shuts it after
     * each test.
     */
    private val up = ServerSocket(0)
    private val lobby = serverInfo("lobby", up.localPort)
    /**
     * Never passed to start; it only serves as the current server of players who are not on lobby.
     */
    private val hub = serverInfo("hub", 0)

    @AfterEach
    fun close() = up.close()

    private fun start(vararg servers: ServerInfo) = startPlugin(dir, servers.associateBy { it.name })

    /**
     * Binds and releases a free port, so it has no listener and pings fail until something listens
     * there again.
     */
    private fun downPort() = ServerSocket(0).use { it.localPort }

    private fun player(name: String, on: ServerInfo = hub): ProxiedPlayer {
        val connection = mock<Server> { on { info } doReturn on }
        return mock {
            on { getName() } doReturn name
            on { isConnected } doReturn true
            on { server } doReturn connection
        }
    }

    /**
     * Collects, in order, the plain text of each message the command sends to the console.
     */
    private fun run(plugin: MHBungeeTools, command: String) =
        mutableListOf<String>().also { plugin.proxy.pluginManager.dispatchCommand(console(it::add), command) }

    private fun MHBungeeTools.text(key: String) = getMsg(key).toPlainText()

    @Test
    fun listShowsPlayersAndUnreachableServers() {
        val plugin = start(lobby, serverInfo("survival", downPort()))
        val players = listOf(player("Steve"), player("Alex"))
        whenever(lobby.players).thenReturn(players)
        // The stub's pings finish inside start, so reachability is already known here; 100 is the
        // stub's player limit.
        assertEquals(listOf("0/100", "lobby[2]: Steve Alex ", "survival[×]"), run(plugin, "list"))
    }

    @Test
    fun whitelistCommandChangesSavedList() {
        val plugin = start()
        // The plugin's data folder is the plugins folder plus the plugin name, which startPlugin
        // points at dir.
        val saved = File(dir, "MHBungeeTools/config.yml")
        assertEquals(listOf(plugin.text("AddedToWhitelist")), run(plugin, "whitelist add Steve"))
        assertTrue(saved.readText().contains("- Steve"))
        assertEquals(listOf(plugin.text("AlreadyInWhitelist")), run(plugin, "whitelist add Steve"))
        assertEquals(listOf(plugin.text("RemovedFromWhitelist")), run(plugin, "whitelist del Steve"))
        assertFalse(saved.readText().contains("Steve"))
        assertEquals(listOf(plugin.text("NotInWhitelist")), run(plugin, "whitelist del Steve"))
        // A whitelist command without add or del gets the format error message.
        assertEquals(listOf(plugin.text("InvalidWhitelistCommandFormat")), run(plugin, "whitelist Steve"))
    }

    @Test
    fun loginNeedsWhitelist() {
        val plugin = start()
        plugin.addWhitelist("Steve")
        // callEvent returns the event after the listener ran, so cancellation and reason can be
        // read from it.
        fun login(name: String) = plugin.proxy.pluginManager.callEvent(LoginEvent(mock { on { getName() } doReturn name }) { _, _ -> })
        val refused = login("Alex")
        assertTrue(refused.isCancelled)
        assertEquals(plugin.text("NotWhitelisted"), refused.reason.toPlainText())
        assertFalse(login("Steve").isCancelled)
    }

    @Test
    fun transferWaitsUntilServerAnswersPing() {
        val port = downPort()
        val plugin = start(serverInfo("survival", port))
        val survival = plugin.servers.getValue("survival")
        val p = player("Steve")
        repeat(2) { survival.send(p, TeleportInfo("Steve", "survival")) }
        // Verified once although send ran twice, because the second call finds the player already
        // queued.
        verify(p).sendMessage(plugin.getMsg("CurrentUnreachable"))
        verify(p, never()).connect(any<ServerInfo>())
        // Opening the port lets the next scheduled ping succeed; the 10 s timeout covers the 5 s
        // period, and the queued player is then sent.
        ServerSocket(port).use { verify(p, timeout(10000)).connect(survival.server) }
        // The queue sends with null TeleportInfo, so the broadcast comes from the info kept by the
        // first queued send.
        verify(plugin.proxy).broadcast(argThat<BaseComponent> { toPlainText() == "Steve went to survival." })
    }

    @Test
    fun sendRefusesPlayerOnTargetAndVanillaClientOnModdedServer() {
        // A non-empty mod list makes the Server require Forge; it listens on the up port, so it is
        // also reachable.
        val modded = ServerPing().apply { modinfo.modList = listOf(ServerPing.ModItem("forge", "1")) }
        val plugin = start(lobby, serverInfo("modded", up.localPort, modded))
        val onLobby = player("Steve", lobby)
        plugin.servers.getValue("lobby").send(onLobby, null)
        verify(onLobby).sendMessage(plugin.getMsg("AlreadyInTarget"))
        val vanilla = player("Alex")
        // Alex is on hub, so the only thing that stops him is isForgeUser, which the mock leaves
        // false.
        plugin.servers.getValue("modded").send(vanilla, null)
        verify(vanilla).sendMessage(plugin.getMsg("ForgeRequired"))
        verify(onLobby, never()).connect(any<ServerInfo>())
        verify(vanilla, never()).connect(any<ServerInfo>())
    }
}
