/*
 * Holds the player and target names for the teleport broadcast.
 */
package com.norvalix.mc.plugin.mhbungeetools.bungee.objects

class TeleportInfo(val player: String, val target: String)
