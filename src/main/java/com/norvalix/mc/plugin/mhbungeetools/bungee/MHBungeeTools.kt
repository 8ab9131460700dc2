/*
 * Runs as a BungeeCord plugin that admits only whitelisted names and tracks whether each proxy
 * server is reachable. onEnable must run before anything else: it sets the singleton, writes the
 * bundled config.yml when none exists, loads it, wraps each proxy server in an objects.Server and
 * re-pings all of them every 5 seconds. Messages come from the Messages section with & colour
 * codes, and the whitelist methods and onLogin share the same in-memory config.
 */
package com.norvalix.mc.plugin.mhbungeetools.bungee

import com.norvalix.mc.plugin.mhbungeetools.bungee.objects.Server
import com.norvalix.mc.plugin.mhbungeetools.bungee.objects.TeleportInfo
import net.md_5.bungee.api.ChatColor
import net.md_5.bungee.api.ProxyServer
import net.md_5.bungee.api.chat.BaseComponent
import net.md_5.bungee.api.chat.TextComponent
import net.md_5.bungee.api.event.LoginEvent
import net.md_5.bungee.api.plugin.Listener
import net.md_5.bungee.api.plugin.Plugin
import net.md_5.bungee.api.plugin.PluginDescription
import net.md_5.bungee.config.Configuration
import net.md_5.bungee.config.ConfigurationProvider
import net.md_5.bungee.config.YamlConfiguration
import net.md_5.bungee.event.EventHandler
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit

class MHBungeeTools : Plugin, Listener {
    constructor() : super()
    constructor(proxy: ProxyServer, description: PluginDescription) : super(proxy, description)

    val servers = HashMap<String, Server>()
    private lateinit var config: Configuration
    private val configFile get() = File(dataFolder, "config.yml")
    private val yaml get() = ConfigurationProvider.getProvider(YamlConfiguration::class.java)

    companion object {
        private lateinit var instance: MHBungeeTools

        fun getInstance() = instance
    }

    override fun onEnable() {
        // Set before the Server objects are built, because each Server pings in its constructor
        // and the ping callback calls getInstance.
        instance = this
        if (!configFile.exists()) {
            dataFolder.mkdirs()
            // Only reached when the file is missing, so Files.copy never meets an existing target.
            getResourceAsStream("config.yml").use { Files.copy(it, configFile.toPath()) }
        }
        config = yaml.load(configFile)
        proxy.servers.values.forEach { servers[it.name] = Server(it) }
        MBTCommands()
        proxy.pluginManager.registerListener(this, this)
        // First run after 5 s, then every 5 s; the first pings already ran in the Server
        // constructors.
        proxy.scheduler.schedule(this, { servers.values.forEach { it.refresh() } }, 5, 5, TimeUnit.SECONDS)
    }

    private fun getText(key: String) = ChatColor.translateAlternateColorCodes('&', config.getString("Messages.$key"))

    fun getMsg(key: String): BaseComponent = TextComponent.fromLegacy(getText(key))

    fun addWhitelist(name: String): BaseComponent {
        val whitelist = config.getStringList("Whitelist")
        // Matching is exact and case-sensitive, so Steve and steve are different entries, here and
        // in onLogin.
        if (name in whitelist) return getMsg("AlreadyInWhitelist")
        saveWhitelist(whitelist + name)
        return getMsg("AddedToWhitelist")
    }

    fun removeWhitelist(name: String): BaseComponent {
        val whitelist = config.getStringList("Whitelist")
        if (name !in whitelist) return getMsg("NotInWhitelist")
        saveWhitelist(whitelist - name)
        return getMsg("RemovedFromWhitelist")
    }

    private fun saveWhitelist(whitelist: List<String>) {
        config.set("Whitelist", whitelist)
        // Writes the whole in-memory config back, so every other key is saved with the list.
        yaml.save(config, configFile)
    }

    @EventHandler
    fun onLogin(e: LoginEvent) {
        // Read from memory on each login, so add and remove take effect at once.
        if (e.connection.name in config.getStringList("Whitelist")) return
        e.isCancelled = true
        e.reason = getMsg("NotWhitelisted")
    }

    fun broadcastTeleportMsg(info: TeleportInfo) {
        // Colour codes are translated before the names go in, so an & in a name stays literal; for
        // player Steve and target survival the test expects Steve went to survival.
        val text = getText("Teleport").replace("%player%", info.player).replace("%target%", info.target)
        proxy.broadcast(TextComponent.fromLegacy(text))
    }

    fun logVerboseMsg(msg: String) {
        if (config.getBoolean("Verbose")) logger.info(msg)
    }
}
