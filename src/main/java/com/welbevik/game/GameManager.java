/*
 * Coordinates solo, party and duel runs in the arena. Each start path checks that the arena exists
 * and the players are free, and picks a room from the green booster level. It then saves each
 * player's state and registers the session in its per-player map and in playerRooms. One repeating
 * task ticks every session on each server tick and drops finished sessions. Whenever a room frees
 * up, it works through the FIFO queue of solo runs that were waiting for a busy room. Party and
 * duel sessions are shared by several players, so removing one clears the entries for all of its
 * UUIDs.
 */
package com.welbevik.game;

import com.welbevik.GeometryDashPlugin;
import com.welbevik.arena.ArenaManager;
import com.welbevik.player.PlayerState;
import com.welbevik.player.PlayerStateManager;
import com.welbevik.shop.ShopUpgrade;
import com.welbevik.stats.StatsManager;
import com.welbevik.util.MessageUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public final class GameManager {
  private final GeometryDashPlugin plugin;
  private final ArenaManager arenaManager;
  private final PlayerStateManager stateManager;
  private final StatsManager statsManager;
  private final ObstacleManager obstacleManager = new ObstacleManager();
  private final Map<UUID, GameSession> sessions = new HashMap<>();
  private final Map<UUID, PartyGameSession> partySessions = new HashMap<>();
  private final Map<UUID, DuelGameSession> duelSessions = new HashMap<>();
  /**
   * Stores the room index for each active player. A room counts as busy while any value here
   * equals it, and party or duel members all map to the same room.
   */
  private final Map<UUID, Integer> playerRooms = new HashMap<>();
  /**
   * Holds only solo runs that found their room busy. Each entry keeps its requested room for
   * position counting, but processQueue works out the room again before starting the run.
   */
  private final Deque<QueuedRun> queue = new ArrayDeque<>();
  /**
   * Stays null until startTicker is called, and shutdown resets it to null.
   */
  private BukkitTask ticker;

  public GameManager(GeometryDashPlugin plugin, ArenaManager arenaManager, PlayerStateManager stateManager, StatsManager statsManager) {
    this.plugin = plugin;
    this.arenaManager = arenaManager;
    this.stateManager = stateManager;
    this.statsManager = statsManager;
  }

  /**
   * The null guard stops a second timer from being created, which would otherwise tick every
   * session twice per server tick.
   */
  public void startTicker() {
    if (ticker != null) {
      return;
    }
    ticker = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
  }

  public void startGame(Player player) {
    startGame(player, false, 1);
  }

  public void startPractice(Player player) {
    startPractice(player, DifficultyTier.EASY);
  }

  /**
   * Uses the tier's configured minimum as the starting level, clamped to at least 1, so a config
   * value of 0 or a negative value still starts at level 1.
   */
  public void startPractice(Player player, DifficultyTier tier) {
    int startLevel = Math.max(1, tier.configuredMinLevel(plugin.getConfig()));
    startGame(player, true, startLevel);
  }

  /**
   * Runs its checks in this order: arena set, already playing, already queued. A busy room puts
   * the player in the queue instead of refusing them.
   */
  private void startGame(Player player, boolean practice, int startLevel) {
    if (!arenaManager.hasArena()) {
      player.sendMessage(MessageUtil.prefixed(plugin, "messages.no-arena", "&cGeometryDash arena is not set. Use /setgeometrydash first."));
      return;
    }
    if (isPlaying(player.getUniqueId())) {
      player.sendMessage(MessageUtil.prefixed(plugin, "messages.already-playing", "&cYou are already playing GeometryDash."));
      return;
    }
    if (isQueued(player.getUniqueId())) {
      player.sendMessage(MessageUtil.prefixed(plugin, "queue.already-queued", "&eYou are already in the GeometryDash queue."));
      return;
    }
    int room = preferredRoom(player);
    if (isRoomInUse(room)) {
      enqueue(player, practice, room, startLevel);
      return;
    }
    startGameNow(player, practice, room, startLevel);
  }

  /**
   * Saves the player's state before building the session. If construction or start throws, both
   * map entries are removed and the state is restored before rethrowing, so a failed start does
   * not leave the player marked as playing.
   */
  private void startGameNow(Player player, boolean practice, int room, int startLevel) {
    PlayerState savedState = stateManager.save(player);
    try {
      GameSession session = new GameSession(plugin, arenaManager.roomRegion(room), stateManager, statsManager, obstacleManager, player, savedState, practice, startLevel);
      sessions.put(player.getUniqueId(), session);
      playerRooms.put(player.getUniqueId(), room);
      session.start();
    } catch (RuntimeException exception) {
      sessions.remove(player.getUniqueId());
      playerRooms.remove(player.getUniqueId());
      stateManager.restore(player);
      throw exception;
    }
  }

  /**
   * The party plays in the highest preferred room among its members. For example, members whose
   * booster levels map to rooms 0 and 2 play in room 2. Unlike a solo run, a busy room is refused
   * here rather than queued.
   */
  public boolean startParty(Player leader, List<Player> players) {
    if (!arenaManager.hasArena()) {
      leader.sendMessage(MessageUtil.prefixed(plugin, "messages.no-arena", "&cGeometryDash arena is not set. Use /setgeometrydash first."));
      return false;
    }
    if (players.size() < 2) {
      leader.sendMessage(MessageUtil.prefixed(plugin, "party.need-two", "&cInvite at least one friend before starting a party run."));
      return false;
    }
    for (Player player : players) {
      if (!player.isOnline()) {
        leader.sendMessage(MessageUtil.prefixed(plugin, "party.member-offline", "&cOne party member is offline."));
        return false;
      }
      if (isPlaying(player.getUniqueId())) {
        leader.sendMessage(MessageUtil.prefixed(plugin, "party.member-playing", "&c{player} is already playing.", Map.of("player", player.getName())));
        return false;
      }
    }
    int room = players.stream().mapToInt(this::preferredRoom).max().orElse(0);
    if (isRoomInUse(room)) {
      leader.sendMessage(MessageUtil.prefixed(plugin, "party.room-in-use", "&cThe party room for your upgrades is currently in use."));
      return false;
    }
    // Tracks only the players whose state was actually saved, so the rollback restores exactly
    // those players if a save or the session start fails partway through.
    List<Player> saved = new ArrayList<>();
    try {
      for (Player player : players) {
        stateManager.save(player);
        saved.add(player);
      }
      PartyGameSession session = new PartyGameSession(plugin, arenaManager.roomRegion(room), stateManager, statsManager, obstacleManager, players);
      for (Player player : players) {
        partySessions.put(player.getUniqueId(), session);
        playerRooms.put(player.getUniqueId(), room);
      }
      session.start();
      return true;
    } catch (RuntimeException exception) {
      for (Player player : saved) {
        partySessions.remove(player.getUniqueId());
        playerRooms.remove(player.getUniqueId());
        stateManager.restore(player);
      }
      throw exception;
    }
  }

  public boolean startDuel(Player challenger, Player opponent) {
    if (!arenaManager.hasArena()) {
      challenger.sendMessage(MessageUtil.prefixed(plugin, "messages.no-arena", "&cGeometryDash arena is not set. Use /setgeometrydash first."));
      return false;
    }
    if (challenger.getUniqueId().equals(opponent.getUniqueId())) {
      challenger.sendMessage(MessageUtil.prefixed(plugin, "duel.invite-self", "&cYou cannot duel yourself."));
      return false;
    }
    if (!opponent.isOnline()) {
      challenger.sendMessage(MessageUtil.prefixed(plugin, "duel.not-online", "&cThat player is not online."));
      return false;
    }
    if (isPlaying(challenger.getUniqueId()) || isPlaying(opponent.getUniqueId())) {
      challenger.sendMessage(MessageUtil.prefixed(plugin, "duel.player-busy", "&cOne of the duel players is already playing GeometryDash."));
      return false;
    }
    // The averaged booster level decides the room, so the two duelists play in one room set by
    // their combined upgrades rather than by either player's own level.
    DuelUpgradeProfile upgrades = DuelUpgradeProfile.averaged(challenger.getUniqueId(), opponent.getUniqueId(), statsManager);
    int room = arenaManager.roomForJumpLevel(upgrades.greenBoosterLevel());
    if (isRoomInUse(room)) {
      challenger.sendMessage(MessageUtil.prefixed(plugin, "duel.room-in-use", "&cThe duel room for your averaged upgrades is currently in use."));
      return false;
    }
    List<Player> players = List.of(challenger, opponent);
    List<Player> saved = new ArrayList<>();
    try {
      for (Player player : players) {
        stateManager.save(player);
        saved.add(player);
      }
      DuelGameSession session = new DuelGameSession(plugin, arenaManager.roomRegion(room), stateManager, obstacleManager, players, upgrades);
      for (Player player : players) {
        duelSessions.put(player.getUniqueId(), session);
        playerRooms.put(player.getUniqueId(), room);
      }
      session.start();
      return true;
    } catch (RuntimeException exception) {
      for (Player player : saved) {
        duelSessions.remove(player.getUniqueId());
        playerRooms.remove(player.getUniqueId());
        stateManager.restore(player);
      }
      throw exception;
    }
  }

  /**
   * Counts only players with an active session. Queued players are not counted, which is why the
   * start paths check the queue separately.
   */
  public boolean isPlaying(UUID uuid) {
    return sessions.containsKey(uuid) || partySessions.containsKey(uuid) || duelSessions.containsKey(uuid);
  }

  /**
   * Returns true while any session of any kind exists, in any room. Queued runs do not count.
   */
  public boolean isArenaInUse() {
    return !sessions.isEmpty() || !partySessions.isEmpty() || !duelSessions.isEmpty();
  }

  /**
   * Checks the queue first, so a queued player only leaves the queue and gets true back. Solo
   * sessions are removed from the map directly. Party and duel sessions use get, because the
   * remove helpers clear every member's entry. A single member stopping force-ends the whole
   * shared session. Freed rooms then go to the queue.
   */
  public boolean stopGame(Player player, GameSession.EndReason reason) {
    if (removeFromQueue(player.getUniqueId())) {
      player.sendMessage(MessageUtil.prefixed(plugin, "queue.left", "&aYou left the GeometryDash queue."));
      return true;
    }
    GameSession session = sessions.remove(player.getUniqueId());
    if (session != null) {
      playerRooms.remove(player.getUniqueId());
      session.forceEnd(player, false, reason, true);
      processQueue();
      return true;
    }
    PartyGameSession partySession = partySessions.get(player.getUniqueId());
    if (partySession != null) {
      removePartySession(partySession);
      partySession.forceEnd(player, false, reason, true);
      processQueue();
      return true;
    }
    DuelGameSession duelSession = duelSessions.get(player.getUniqueId());
    if (duelSession != null) {
      removeDuelSession(duelSession);
      duelSession.forceEnd(player, reason, true);
      processQueue();
      return true;
    }
    return false;
  }

  /**
   * Returns false when the player is not in a duel.
   */
  public boolean useDuelStrike(Player player, Player target) {
    DuelGameSession duelSession = duelSessions.get(player.getUniqueId());
    return duelSession != null && duelSession.useDuelStrike(player, target);
  }

  /**
   * Looks up solo, then party, then duel sessions, and returns false when the player is in none of
   * them.
   */
  public boolean handleDashPress(Player player) {
    GameSession session = sessions.get(player.getUniqueId());
    if (session != null) {
      return session.handleDashPress(player);
    }
    PartyGameSession partySession = partySessions.get(player.getUniqueId());
    if (partySession != null) {
      return partySession.handleDashPress(player);
    }
    DuelGameSession duelSession = duelSessions.get(player.getUniqueId());
    return duelSession != null && duelSession.handleDashPress(player);
  }

  /**
   * Drops the player from the queue without a message. Unlike stopGame, it does not return after
   * the first match, so it checks all three session maps.
   */
  public void handleQuit(Player player) {
    removeFromQueue(player.getUniqueId());
    GameSession session = sessions.remove(player.getUniqueId());
    if (session != null) {
      playerRooms.remove(player.getUniqueId());
      session.forceEnd(player, false, GameSession.EndReason.QUIT, true);
      processQueue();
    }
    PartyGameSession partySession = partySessions.get(player.getUniqueId());
    if (partySession != null) {
      removePartySession(partySession);
      partySession.forceEnd(player, false, GameSession.EndReason.QUIT, true);
      processQueue();
    }
    DuelGameSession duelSession = duelSessions.get(player.getUniqueId());
    if (duelSession != null) {
      removeDuelSession(duelSession);
      duelSession.forceEnd(player, GameSession.EndReason.QUIT, true);
      processQueue();
    }
  }

  public void handleJoin(Player player) {
    stateManager.restore(player);
  }

  /**
   * Solo sessions are ended one by one with Bukkit.getPlayer, which returns null for players who
   * are offline. The party and duel sessions are collected into sets so that each shared session
   * is ended only once. All maps and the queue are cleared before those sessions end. Each
   * session's first UUID, or null if it has none, serves as the representative player. No queue
   * processing follows.
   */
  public void stopAll(GameSession.EndReason reason) {
    for (GameSession session : new ArrayList<>(sessions.values())) {
      Player player = Bukkit.getPlayer(session.playerUuid());
      session.forceEnd(player, false, reason, true);
    }
    sessions.clear();
    Set<PartyGameSession> uniquePartySessions = new HashSet<>(partySessions.values());
    partySessions.clear();
    Set<DuelGameSession> uniqueDuelSessions = new HashSet<>(duelSessions.values());
    duelSessions.clear();
    playerRooms.clear();
    queue.clear();
    for (PartyGameSession session : uniquePartySessions) {
      Player player = session.playerUuids().isEmpty() ? null : Bukkit.getPlayer(session.playerUuids().get(0));
      session.forceEnd(player, false, reason, true);
    }
    for (DuelGameSession session : uniqueDuelSessions) {
      Player player = session.playerUuids().isEmpty() ? null : Bukkit.getPlayer(session.playerUuids().get(0));
      session.forceEnd(player, reason, true);
    }
  }

  /**
   * Cancels the ticker before stopping the sessions, so no tick runs while they are being torn
   * down.
   */
  public void shutdown() {
    if (ticker != null) {
      ticker.cancel();
      ticker = null;
    }
    stopAll(GameSession.EndReason.PLUGIN_DISABLE);
  }

  /**
   * Iterates over copies so the maps can be changed inside the loops. A true result from
   * session.tick() marks the session as finished. The queue is processed once, after every removal
   * in this tick.
   */
  private void tick() {
    boolean freedRoom = false;
    for (GameSession session : new ArrayList<>(sessions.values())) {
      if (session.tick()) {
        sessions.remove(session.playerUuid());
        playerRooms.remove(session.playerUuid());
        freedRoom = true;
      }
    }
    for (PartyGameSession session : new HashSet<>(partySessions.values())) {
      if (session.tick()) {
        removePartySession(session);
        freedRoom = true;
      }
    }
    for (DuelGameSession session : new HashSet<>(duelSessions.values())) {
      if (session.tick()) {
        removeDuelSession(session);
        freedRoom = true;
      }
    }
    if (freedRoom) {
      processQueue();
    }
  }

  private void removePartySession(PartyGameSession session) {
    for (UUID uuid : session.playerUuids()) {
      partySessions.remove(uuid);
      playerRooms.remove(uuid);
    }
  }

  private void removeDuelSession(DuelGameSession session) {
    for (UUID uuid : session.playerUuids()) {
      duelSessions.remove(uuid);
      playerRooms.remove(uuid);
    }
  }

  private int preferredRoom(Player player) {
    int jumpLevel = statsManager.upgradeLevel(player.getUniqueId(), ShopUpgrade.GREEN_BOOSTER);
    return arenaManager.roomForJumpLevel(jumpLevel);
  }

  private boolean isRoomInUse(int room) {
    return playerRooms.containsValue(room);
  }

  private boolean isQueued(UUID uuid) {
    return queue.stream().anyMatch(run -> run.playerUuid().equals(uuid));
  }

  /**
   * The reported position counts every queued entry for the same room, including the new one, so
   * the first waiter sees 1. The room number is shown 1-based, so room 0 appears as 1.
   */
  private void enqueue(Player player, boolean practice, int room, int startLevel) {
    queue.addLast(new QueuedRun(player.getUniqueId(), practice, room, startLevel));
    long position = queue.stream().filter(run -> run.room() == room).count();
    player.sendMessage(MessageUtil.prefixed(plugin, "queue.joined", "&eYour jump room is busy. You joined the queue at position {position}.", Map.of("position", position, "room", room + 1)));
  }

  private boolean removeFromQueue(UUID uuid) {
    return queue.removeIf(run -> run.playerUuid().equals(uuid));
  }

  /**
   * Limiting the loop to the starting queue size means each entry is looked at once per pass, and
   * the loop ends even if every room stays busy. Entries whose player is offline or already
   * playing are dropped. The room is worked out again because upgrades may have changed while the
   * player waited. A busy room sends the entry to the back of the queue. Each started run marks
   * its room busy, so later entries for the same room are queued again.
   */
  private void processQueue() {
    if (queue.isEmpty() || !arenaManager.hasArena()) {
      return;
    }

    int checked = queue.size();
    while (checked-- > 0 && !queue.isEmpty()) {
      QueuedRun run = queue.removeFirst();
      Player player = Bukkit.getPlayer(run.playerUuid());
      if (player == null || !player.isOnline() || isPlaying(player.getUniqueId())) {
        continue;
      }

      int room = preferredRoom(player);
      if (isRoomInUse(room)) {
        queue.addLast(new QueuedRun(player.getUniqueId(), run.practice(), room, run.startLevel()));
        continue;
      }

      player.sendMessage(MessageUtil.prefixed(plugin, "queue.starting", "&aYour GeometryDash room is ready. Starting now."));
      startGameNow(player, run.practice(), room, run.startLevel());
    }
  }

  public int queueSize() {
    return queue.size();
  }

  /**
   * Records the room requested at enqueue time. processQueue recalculates it, and enqueue uses it
   * only to count the player's position.
   */
  private record QueuedRun(UUID playerUuid, boolean practice, int room, int startLevel) {
  }
}
