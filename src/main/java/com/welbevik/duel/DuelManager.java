/*
 * Runs /gduel. One player invites another, the target accepts or declines, and an accepted invite
 * is handed to the game manager to start a duel between the two. Pending invites live only in
 * memory and are keyed by the target's UUID, so a player holds at most one incoming invite and a
 * newer one replaces it. Expiry is checked only on accept, and a player quitting clears the
 * invites both to and from them. Leaving a duel goes through the game manager's stop path.
 */
package com.welbevik.duel;

import com.welbevik.GeometryDashPlugin;
import com.welbevik.game.GameManager;
import com.welbevik.game.GameSession;
import com.welbevik.util.MessageUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class DuelManager {

    private final GeometryDashPlugin plugin;
    private final GameManager gameManager;
    /**
     * A challenger can have outgoing invites to several targets at once, each stored as its own
     * entry under that target's UUID.
     */
    private final Map<UUID, Invite> invitesByTarget = new HashMap<>();

    public DuelManager(GeometryDashPlugin plugin, GameManager gameManager) {
        this.plugin = plugin;
        this.gameManager = gameManager;
    }

    /**
     * Console senders, a disabled feature (duel.enabled, default true) and a missing
     * geometrydash.play permission are all rejected before any subcommand runs. Every path returns
     * true, so Bukkit never prints the command's usage text.
     */
    public boolean handleRootCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use GeometryDash duels.");
            return true;
        }
        if (!plugin.getConfig().getBoolean("duel.enabled", true)) {
            player.sendMessage(MessageUtil.prefixed(plugin, "duel.disabled", "&cDuel mode is disabled on this server."));
            return true;
        }
        if (!player.hasPermission("geometrydash.play")) {
            player.sendMessage(MessageUtil.prefixed(plugin, "messages.no-permission", "&cYou do not have permission."));
            return true;
        }
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            sendHelp(player);
            return true;
        }
        // Unknown subcommands fall back to the help text rather than an error.
        return switch (args[0].toLowerCase()) {
            case "invite" -> invite(player, args);
            case "accept" -> accept(player, args);
            case "decline" -> decline(player);
            case "leave" -> leave(player);
            default -> {
                sendHelp(player);
                yield true;
            }
        };
    }

    /**
     * Removes the invite aimed at the player and every invite they sent. removeIf on the entry-set
     * view changes the map itself, so no stale invite can later be accepted against a player who
     * left.
     */
    public void handleQuit(Player player) {
        invitesByTarget.remove(player.getUniqueId());
        invitesByTarget.entrySet().removeIf(entry -> entry.getValue().challengerUuid().equals(player.getUniqueId()));
    }

    public List<String> subcommands() {
        return List.of("invite", "accept", "decline", "leave", "help");
    }

    /**
     * The checks run in a fixed order: usage, challenger already in a run, target offline or
     * unknown, inviting oneself, target lacking permission, and target already in a run. An invite
     * is stored only if every check passes.
     */
    private boolean invite(Player challenger, String[] args) {
        if (args.length < 2) {
            challenger.sendMessage(ChatColor.YELLOW + "Usage: /gduel invite <player>");
            return true;
        }
        if (gameManager.isPlaying(challenger.getUniqueId())) {
            challenger.sendMessage(MessageUtil.prefixed(plugin, "duel.cannot-invite-playing", "&cYou cannot invite players during a run."));
            return true;
        }
        // getPlayerExact needs the full name, ignoring case, and returns null for players who are
        // not online.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null || !target.isOnline()) {
            challenger.sendMessage(MessageUtil.prefixed(plugin, "duel.not-online", "&cThat player is not online."));
            return true;
        }
        if (target.getUniqueId().equals(challenger.getUniqueId())) {
            challenger.sendMessage(MessageUtil.prefixed(plugin, "duel.invite-self", "&cYou cannot duel yourself."));
            return true;
        }
        if (!target.hasPermission("geometrydash.play")) {
            challenger.sendMessage(MessageUtil.prefixed(plugin, "duel.target-no-permission", "&cThat player cannot play GeometryDash."));
            return true;
        }
        if (gameManager.isPlaying(target.getUniqueId())) {
            challenger.sendMessage(MessageUtil.prefixed(plugin, "duel.target-playing", "&cThat player is already playing."));
            return true;
        }
        // Example: with the default 45 seconds, an invite sent at time t expires at t + 45000 ms.
        long expiresAt = System.currentTimeMillis() + inviteTimeoutMillis();
        // put silently replaces any earlier invite to the same target, even one from a different
        // challenger, and that earlier challenger is not told.
        invitesByTarget.put(target.getUniqueId(), new Invite(challenger.getUniqueId(), target.getUniqueId(), expiresAt));
        challenger.sendMessage(MessageUtil.prefixed(plugin, "duel.invite-sent", "&aDuel invite sent to {player}.", Map.of("player", target.getName())));
        target.sendMessage(ChatColor.AQUA + challenger.getName() + ChatColor.GRAY + " challenged you to a GeometryDash duel.");
        target.sendMessage(ChatColor.GRAY + "Use " + ChatColor.WHITE + "/gduel accept" + ChatColor.GRAY + " or " + ChatColor.WHITE + "/gduel decline" + ChatColor.GRAY + ".");
        return true;
    }

    private boolean accept(Player player, String[] args) {
        // An optional second argument must match the challenger's current name. Without it, the
        // one stored invite is used.
        Optional<Invite> optionalInvite = findInvite(player, args.length >= 2 ? args[1] : null);
        if (optionalInvite.isEmpty()) {
            player.sendMessage(MessageUtil.prefixed(plugin, "duel.no-invite", "&cYou do not have a duel invite."));
            return true;
        }
        Invite invite = optionalInvite.get();
        // Expiry is enforced only here. Expired invites otherwise stay in the map until they are
        // replaced, declined or cleared on quit.
        if (invite.isExpired()) {
            invitesByTarget.remove(player.getUniqueId());
            player.sendMessage(MessageUtil.prefixed(plugin, "duel.invite-expired", "&cThat duel invite expired."));
            return true;
        }
        Player challenger = Bukkit.getPlayer(invite.challengerUuid());
        if (challenger == null || !challenger.isOnline()) {
            invitesByTarget.remove(player.getUniqueId());
            player.sendMessage(MessageUtil.prefixed(plugin, "duel.challenger-offline", "&cThat duel challenger is offline."));
            return true;
        }
        // The invite is removed before startDuel, so if the start fails the invite is gone and
        // this method sends no further message.
        invitesByTarget.remove(player.getUniqueId());
        if (gameManager.startDuel(challenger, player)) {
            challenger.sendMessage(ChatColor.GREEN + "Duel started against " + player.getName() + ".");
            player.sendMessage(ChatColor.GREEN + "Duel started against " + challenger.getName() + ".");
        }
        return true;
    }

    private boolean decline(Player player) {
        // Decline does not check expiry, so an expired invite can still be declined and the
        // challenger notified if they are online.
        Invite invite = invitesByTarget.remove(player.getUniqueId());
        if (invite == null) {
            player.sendMessage(MessageUtil.prefixed(plugin, "duel.no-invite", "&cYou do not have a duel invite."));
            return true;
        }
        Player challenger = Bukkit.getPlayer(invite.challengerUuid());
        if (challenger != null) {
            challenger.sendMessage(ChatColor.YELLOW + player.getName() + " declined your GeometryDash duel invite.");
        }
        player.sendMessage(MessageUtil.prefixed(plugin, "duel.invite-declined", "&7Duel invite declined."));
        return true;
    }

    private boolean leave(Player player) {
        // Any session the game manager tracks for the player is stopped with PLAYER_LEAVE. Its
        // boolean result alone decides which message is sent.
        if (gameManager.stopGame(player, GameSession.EndReason.PLAYER_LEAVE)) {
            player.sendMessage(ChatColor.GREEN + "You left the GeometryDash duel safely.");
        } else {
            player.sendMessage(ChatColor.RED + "You are not in a GeometryDash duel.");
        }
        return true;
    }

    /**
     * When a name is given but the challenger is offline or renamed, the result is empty even
     * though an invite exists, and accept then reports that there is no invite.
     */
    private Optional<Invite> findInvite(Player player, String challengerName) {
        Invite invite = invitesByTarget.get(player.getUniqueId());
        if (invite == null) {
            return Optional.empty();
        }
        if (challengerName == null) {
            return Optional.of(invite);
        }
        Player challenger = Bukkit.getPlayer(invite.challengerUuid());
        if (challenger != null && challenger.getName().equalsIgnoreCase(challengerName)) {
            return Optional.of(invite);
        }
        return Optional.empty();
    }

    private void sendHelp(Player player) {
        player.sendMessage(ChatColor.AQUA + "GeometryDash Duel");
        player.sendMessage(ChatColor.GRAY + "/gduel invite <player> " + ChatColor.WHITE + "- challenge a player");
        player.sendMessage(ChatColor.GRAY + "/gduel accept " + ChatColor.WHITE + "- accept a duel");
        player.sendMessage(ChatColor.GRAY + "/gduel decline " + ChatColor.WHITE + "- decline a duel");
        player.sendMessage(ChatColor.GRAY + "/gduel leave " + ChatColor.WHITE + "- leave the current duel");
    }

    private long inviteTimeoutMillis() {
        // The configured seconds are floored at 5 and multiplied as a long. For example, a config
        // value of 2 gives 5000 ms and 45 gives 45000 ms.
        return Math.max(5, plugin.getConfig().getInt("duel.invite-timeout-seconds", 45)) * 1000L;
    }

    /**
     * Lookups use the map key rather than targetUuid. The strict greater-than test keeps an invite
     * valid at exactly expiresAtMillis.
     */
    private record Invite(UUID challengerUuid, UUID targetUuid, long expiresAtMillis) {
        private boolean isExpired() {
            return System.currentTimeMillis() > expiresAtMillis;
        }
    }
}
