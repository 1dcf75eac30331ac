/*
 * Shows and flips the use_freeclip_2 preference from a quick-settings tile. A click sends the new
 * value through the running service's connection manager, or writes the preference directly when
 * no service exists. Either way updateTile then re-reads the preference, so the tile shows
 * whatever was stored.
 */
package com.example.voiceagent

import android.content.Context
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

/** 快捷设置磁贴：点按切换 FreeClip 开关，磁贴状态显示当前值。 */
class PittyTileService : TileService() {

    private fun useFreeClip() =
        getSharedPreferences("voice_agent", Context.MODE_PRIVATE).getBoolean("use_freeclip_2", false)

    override fun onStartListening() {
        super.onStartListening()
        updateTile()
    }

    override fun onClick() {
        super.onClick()
        val enabled = !useFreeClip()
        val svc = VoiceAgentService.instance
        if (svc != null) {
            svc.dora.setUseFreeClip(enabled)
        } else {
            getSharedPreferences("voice_agent", Context.MODE_PRIVATE).edit().putBoolean("use_freeclip_2", enabled).apply()
        }
        updateTile()
    }

    private fun updateTile() {
        val tile = qsTile ?: return
        tile.state = if (useFreeClip()) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.updateTile()
    }
}
