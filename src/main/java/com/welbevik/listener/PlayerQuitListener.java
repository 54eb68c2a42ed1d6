/*
 * Forwards player quits to the game, party and duel managers in that order, and forwards joins
 * only to the game manager.
 */
package com.welbevik.listener;

import com.welbevik.duel.DuelManager;
import com.welbevik.game.GameManager;
import com.welbevik.party.PartyManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class PlayerQuitListener implements Listener {
    private final GameManager gameManager;
    private final PartyManager partyManager;
    private final DuelManager duelManager;

    public PlayerQuitListener(GameManager gameManager, PartyManager partyManager, DuelManager duelManager) {
        this.gameManager = gameManager;
        this.partyManager = partyManager;
        this.duelManager = duelManager;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Every manager is called for every quitting player; nothing here filters out players who
        // are not in a game, party or duel.
        gameManager.handleQuit(event.getPlayer());
        partyManager.handleQuit(event.getPlayer());
        duelManager.handleQuit(event.getPlayer());
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Only the game manager is told about joins; the party and duel managers receive no join
        // event.
        gameManager.handleJoin(event.getPlayer());
    }
}
