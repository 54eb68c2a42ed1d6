/*
 * Runs in-memory GeometryDash parties: players invite, accept, decline, leave, list and kick
 * through subcommands, and the leader starts a shared run through the game manager. Two maps hold
 * all state. partyByMember points every member's UUID at one shared Party object, and
 * invitesByTarget holds at most one pending invite per invited player. A party is created when its
 * leader first invites or when an invite is accepted, and it ends when the leader leaves or quits,
 * which clears every member's entry. Commands arrive already prefixed through handleCommand, or
 * bare through handleRootCommand, which inserts a token so the subcommand always sits at args[1].
 */
package com.welbevik.party;

import com.welbevik.GeometryDashPlugin;
import com.welbevik.game.GameManager;
import com.welbevik.util.MessageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class PartyManager {
    private final GeometryDashPlugin plugin;
    private final GameManager gameManager;
    /**
     * Each member's entry refers to the same Party instance, so a change to its member set through
     * any entry is seen through all of them. A UUID missing here belongs to no party.
     */
    private final Map<UUID, Party> partyByMember = new HashMap<>();
    /**
     * Keyed by the invited player, so a second invite to the same player replaces the first.
     * Expiry is checked only when the invite is accepted.
     */
    private final Map<UUID, Invite> invitesByTarget = new HashMap<>();

    public PartyManager(GeometryDashPlugin plugin, GameManager gameManager) {
        this.plugin = plugin;
        this.gameManager = gameManager;
    }

    /**
     * Takes arguments already normalized, with the command's own token at args[0] and the
     * subcommand at args[1].
     */
    public boolean handleCommand(CommandSender sender, String[] args) {
        return handleNormalizedCommand(sender, args);
    }

    /**
     * Shifts the arguments right by one behind a "party" token, e.g. {"invite","bob"} becomes
     * {"party","invite","bob"}, so the shared handler finds the subcommand at index 1.
     */
    public boolean handleRootCommand(CommandSender sender, String[] args) {
        String[] normalized = new String[args.length + 1];
        normalized[0] = "party";
        System.arraycopy(args, 0, normalized, 1, args.length);
        return handleNormalizedCommand(sender, normalized);
    }

    /**
     * Checks run in this order: sender is a player, the config switch party.enabled (default
     * true), the permission geometrydash.play, then dispatch. Every branch here and in each
     * subcommand returns true, which tells Bukkit the command was handled.
     */
    private boolean handleNormalizedCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use GeometryDash parties.");
            return true;
        }
        if (!plugin.getConfig().getBoolean("party.enabled", true)) {
            player.sendMessage(MessageUtil.prefixed(plugin, "party.disabled", "&cParty mode is disabled on this server."));
            return true;
        }
        if (!player.hasPermission("geometrydash.play")) {
            player.sendMessage(MessageUtil.prefixed(plugin, "messages.no-permission", "&cYou do not have permission."));
            return true;
        }
        if (args.length < 2 || args[1].equalsIgnoreCase("help")) {
            sendHelp(player);
            return true;
        }

        // Matching ignores case, and an unknown word falls back to the help text instead of an
        // error.
        return switch (args[1].toLowerCase()) {
            case "invite" -> invite(player, args);
            case "accept" -> accept(player, args);
            case "decline" -> decline(player);
            case "leave" -> leave(player);
            case "list" -> list(player);
            case "start" -> start(player);
            case "kick" -> kick(player, args);
            default -> {
                sendHelp(player);
                yield true;
            }
        };
    }

    /**
     * Drops the invite this player received and every invite they sent. A leader's quit then
     * disbands the party, while any other member is only removed.
     */
    public void handleQuit(Player player) {
        invitesByTarget.remove(player.getUniqueId());
        // removeIf on the entry set deletes from the map itself, which avoids modifying the map
        // while iterating it.
        invitesByTarget.entrySet().removeIf(entry -> entry.getValue().leaderUuid().equals(player.getUniqueId()));
        Party party = partyByMember.get(player.getUniqueId());
        if (party == null) {
            return;
        }
        if (party.leaderUuid().equals(player.getUniqueId())) {
            disband(party, MessageUtil.format(plugin, "party.disbanded-offline", "&cParty disbanded because the leader left."));
            return;
        }
        // The player is removed before notifyParty runs, so only the remaining members get the
        // departure message.
        party.members().remove(player.getUniqueId());
        partyByMember.remove(player.getUniqueId());
        notifyParty(party, ChatColor.YELLOW + player.getName() + " left the GeometryDash party.");
    }

    /**
     * A fixed word list that includes "help", even though help is handled before the switch.
     */
    public List<String> subcommands() {
        return List.of("invite", "accept", "decline", "leave", "list", "start", "kick", "help");
    }

    /**
     * Returns names only when the caller is a party leader; anyone else gets an empty list. The
     * leader and offline members are skipped, e.g. a leader with two members, one offline, yields
     * one name.
     */
    public List<String> memberNames(Player player) {
        Party party = partyByMember.get(player.getUniqueId());
        if (party == null || !party.leaderUuid().equals(player.getUniqueId())) {
            return List.of();
        }
        List<String> names = new ArrayList<>();
        for (UUID uuid : party.members()) {
            if (uuid.equals(player.getUniqueId())) {
                continue;
            }
            Player member = Bukkit.getPlayer(uuid);
            if (member != null) {
                names.add(member.getName());
            }
        }
        return names;
    }

    /**
     * Validation order: usage, the leader not in a run, the target online, not self, the target's
     * permission, and the target not in a run. The party is then found or created, and leadership,
     * existing membership, size and other-party membership are checked.
     */
    private boolean invite(Player leader, String[] args) {
        if (args.length < 3) {
            leader.sendMessage(ChatColor.YELLOW + "Usage: /gparty invite <player>");
            return true;
        }
        if (gameManager.isPlaying(leader.getUniqueId())) {
            leader.sendMessage(MessageUtil.prefixed(plugin, "party.cannot-invite-playing", "&cYou cannot invite players during a run."));
            return true;
        }
        Player target = Bukkit.getPlayerExact(args[2]);
        if (target == null || !target.isOnline()) {
            leader.sendMessage(MessageUtil.prefixed(plugin, "party.not-online", "&cThat player is not online."));
            return true;
        }
        if (target.getUniqueId().equals(leader.getUniqueId())) {
            leader.sendMessage(MessageUtil.prefixed(plugin, "party.invite-self", "&cYou cannot invite yourself."));
            return true;
        }
        if (!target.hasPermission("geometrydash.play")) {
            leader.sendMessage(MessageUtil.prefixed(plugin, "party.target-no-permission", "&cThat player cannot play GeometryDash."));
            return true;
        }
        if (gameManager.isPlaying(target.getUniqueId())) {
            leader.sendMessage(MessageUtil.prefixed(plugin, "party.target-playing", "&cThat player is already playing."));
            return true;
        }

        // A player with no party becomes leader of a new one with themself as the only member.
        // This happens before the remaining checks, so the party stays even if a later check
        // rejects the invite.
        Party party = partyByMember.get(leader.getUniqueId());
        if (party == null) {
            party = new Party(leader.getUniqueId());
            party.members().add(leader.getUniqueId());
            partyByMember.put(leader.getUniqueId(), party);
        }
        // This fails only for a player who is a non-leader member of someone else's party.
        if (!party.leaderUuid().equals(leader.getUniqueId())) {
            leader.sendMessage(MessageUtil.prefixed(plugin, "party.not-leader", "&cOnly the party leader can do that."));
            return true;
        }
        if (party.members().contains(target.getUniqueId())) {
            leader.sendMessage(MessageUtil.prefixed(plugin, "party.already-member", "&cThat player is already in your party."));
            return true;
        }
        // The size includes the leader but not pending invites, so more invites than free slots
        // can go out; accept checks the size again. With max 4, three members may still invite,
        // four may not.
        if (party.members().size() >= maxPartySize()) {
            leader.sendMessage(MessageUtil.prefixed(plugin, "party.full", "&cYour party is full."));
            return true;
        }
        if (partyByMember.containsKey(target.getUniqueId())) {
            leader.sendMessage(MessageUtil.prefixed(plugin, "party.target-in-party", "&cThat player is already in another party."));
            return true;
        }

        // With the default timeout of 45 seconds the invite expires 45000 ms from now.
        long expiresAt = System.currentTimeMillis() + inviteTimeoutMillis();
        invitesByTarget.put(target.getUniqueId(), new Invite(leader.getUniqueId(), target.getUniqueId(), expiresAt));
        leader.sendMessage(MessageUtil.prefixed(plugin, "party.invite-sent", "&aParty invite sent to {player}.", Map.of("player", target.getName())));
        target.sendMessage(ChatColor.AQUA + leader.getName() + ChatColor.GRAY + " invited you to a GeometryDash party.");
        target.sendMessage(ChatColor.GRAY + "Use " + ChatColor.WHITE + "/gparty accept" + ChatColor.GRAY + " or " + ChatColor.WHITE + "/gparty decline" + ChatColor.GRAY + ".");
        return true;
    }

    private boolean accept(Player player, String[] args) {
        // An optional third argument names the leader. Without it the single stored invite is used
        // as is.
        Optional<Invite> optionalInvite = findInvite(player, args.length >= 3 ? args[2] : null);
        if (optionalInvite.isEmpty()) {
            player.sendMessage(MessageUtil.prefixed(plugin, "party.no-invite", "&cYou do not have a party invite."));
            return true;
        }
        Invite invite = optionalInvite.get();
        // An expired invite is deleted only here, when acceptance is tried.
        if (invite.isExpired()) {
            invitesByTarget.remove(player.getUniqueId());
            player.sendMessage(MessageUtil.prefixed(plugin, "party.invite-expired", "&cThat party invite expired."));
            return true;
        }
        if (partyByMember.containsKey(player.getUniqueId())) {
            player.sendMessage(MessageUtil.prefixed(plugin, "party.already-in-party", "&cYou are already in a party."));
            return true;
        }
        // Bukkit.getPlayer(UUID) returns null for a player who is not online. In that case the
        // invite is dropped so it cannot be retried.
        Player leader = Bukkit.getPlayer(invite.leaderUuid());
        if (leader == null || !leader.isOnline()) {
            invitesByTarget.remove(player.getUniqueId());
            player.sendMessage(MessageUtil.prefixed(plugin, "party.leader-offline", "&cThat party leader is offline."));
            return true;
        }

        // The invite's leader may have no party entry yet, so a fresh party is created here with
        // the leader as first member; it is stored only under the leader's UUID until the joining
        // player is added.
        Party party = partyByMember.computeIfAbsent(invite.leaderUuid(), uuid -> {
            Party created = new Party(uuid);
            created.members().add(uuid);
            return created;
        });
        // Checked again at acceptance because the party may have filled after the invite was sent.
        if (party.members().size() >= maxPartySize()) {
            player.sendMessage(MessageUtil.prefixed(plugin, "party.full", "&cThat party is full."));
            return true;
        }
        // The member set and the map are updated together so they stay in step. The new member is
        // added before notifyParty, so they also get the join message.
        party.members().add(player.getUniqueId());
        partyByMember.put(player.getUniqueId(), party);
        invitesByTarget.remove(player.getUniqueId());
        notifyParty(party, ChatColor.GREEN + player.getName() + " joined the GeometryDash party.");
        return true;
    }

    private boolean decline(Player player) {
        // remove returns the invite, so lookup and deletion happen in one step. An expired invite
        // can still be declined.
        Invite invite = invitesByTarget.remove(player.getUniqueId());
        if (invite == null) {
            player.sendMessage(MessageUtil.prefixed(plugin, "party.no-invite", "&cYou do not have a party invite."));
            return true;
        }
        Player leader = Bukkit.getPlayer(invite.leaderUuid());
        // The leader is told only if online.
        if (leader != null) {
            leader.sendMessage(ChatColor.YELLOW + player.getName() + " declined your GeometryDash party invite.");
        }
        player.sendMessage(MessageUtil.prefixed(plugin, "party.invite-declined", "&7Party invite declined."));
        return true;
    }

    private boolean leave(Player player) {
        Party party = partyByMember.get(player.getUniqueId());
        if (party == null) {
            player.sendMessage(MessageUtil.prefixed(plugin, "party.not-in-party", "&cYou are not in a party."));
            return true;
        }
        // A leader leaving disbands the party. A member leaving gets a personal confirmation, and
        // the rest are notified.
        if (party.leaderUuid().equals(player.getUniqueId())) {
            disband(party, MessageUtil.format(plugin, "party.disbanded", "&cParty disbanded."));
            return true;
        }
        party.members().remove(player.getUniqueId());
        partyByMember.remove(player.getUniqueId());
        player.sendMessage(MessageUtil.prefixed(plugin, "party.left", "&aYou left the party."));
        notifyParty(party, ChatColor.YELLOW + player.getName() + " left the GeometryDash party.");
        return true;
    }

    private boolean list(Player player) {
        Party party = partyByMember.get(player.getUniqueId());
        if (party == null) {
            player.sendMessage(MessageUtil.prefixed(plugin, "party.not-in-party", "&cYou are not in a party."));
            return true;
        }
        player.sendMessage(ChatColor.AQUA + "GeometryDash Party");
        // LinkedHashSet keeps insertion order, so members are listed in the order they joined.
        // Members who are not online show as "Offline".
        for (UUID uuid : party.members()) {
            Player member = Bukkit.getPlayer(uuid);
            String name = member == null ? "Offline" : member.getName();
            String marker = uuid.equals(party.leaderUuid()) ? ChatColor.GOLD + " leader" : ChatColor.GRAY + " member";
            player.sendMessage(ChatColor.GRAY + "- " + ChatColor.WHITE + name + marker);
        }
        return true;
    }

    /**
     * Leader only. The first offline member aborts the start. The party message goes out only when
     * startParty returns true.
     */
    private boolean start(Player player) {
        Party party = partyByMember.get(player.getUniqueId());
        if (party == null) {
            player.sendMessage(MessageUtil.prefixed(plugin, "party.not-in-party", "&cYou are not in a party."));
            return true;
        }
        if (!party.leaderUuid().equals(player.getUniqueId())) {
            player.sendMessage(MessageUtil.prefixed(plugin, "party.not-leader", "&cOnly the party leader can do that."));
            return true;
        }
        // The list follows the set's order. Both creation paths add the leader first, so the
        // leader comes first.
        List<Player> players = new ArrayList<>();
        for (UUID uuid : party.members()) {
            Player member = Bukkit.getPlayer(uuid);
            if (member == null || !member.isOnline()) {
                player.sendMessage(MessageUtil.prefixed(plugin, "party.member-offline", "&cOne party member is offline."));
                return true;
            }
            players.add(member);
        }
        if (gameManager.startParty(player, players)) {
            notifyParty(party, ChatColor.GREEN + "Party run started.");
        }
        return true;
    }

    private boolean kick(Player player, String[] args) {
        if (args.length < 3) {
            player.sendMessage(ChatColor.YELLOW + "Usage: /gparty kick <player>");
            return true;
        }
        Party party = partyByMember.get(player.getUniqueId());
        if (party == null) {
            player.sendMessage(MessageUtil.prefixed(plugin, "party.not-in-party", "&cYou are not in a party."));
            return true;
        }
        if (!party.leaderUuid().equals(player.getUniqueId())) {
            player.sendMessage(MessageUtil.prefixed(plugin, "party.not-leader", "&cOnly the party leader can do that."));
            return true;
        }
        // getPlayerExact finds only online players, so an offline member cannot be kicked by name.
        // The leader cannot kick themself.
        Player target = Bukkit.getPlayerExact(args[2]);
        if (target == null || !party.members().contains(target.getUniqueId()) || target.getUniqueId().equals(player.getUniqueId())) {
            player.sendMessage(MessageUtil.prefixed(plugin, "party.not-member", "&cThat player is not in your party."));
            return true;
        }
        // The target is removed before notifyParty, so they get only the personal kick message.
        party.members().remove(target.getUniqueId());
        partyByMember.remove(target.getUniqueId());
        target.sendMessage(MessageUtil.prefixed(plugin, "party.kicked", "&cYou were kicked from the GeometryDash party."));
        notifyParty(party, ChatColor.YELLOW + target.getName() + " was kicked from the GeometryDash party.");
        return true;
    }

    /**
     * Returns the invite when no name is given, or when the inviting leader is online and their
     * name matches ignoring case. Anything else yields empty, which accept reports as having no
     * invite.
     */
    private Optional<Invite> findInvite(Player player, String leaderName) {
        Invite invite = invitesByTarget.get(player.getUniqueId());
        if (invite == null) {
            return Optional.empty();
        }
        if (leaderName == null) {
            return Optional.of(invite);
        }
        Player leader = Bukkit.getPlayer(invite.leaderUuid());
        if (leader != null && leader.getName().equalsIgnoreCase(leaderName)) {
            return Optional.of(invite);
        }
        return Optional.empty();
    }

    private void sendHelp(Player player) {
        player.sendMessage(ChatColor.AQUA + "GeometryDash Party");
        player.sendMessage(ChatColor.GRAY + "/gparty invite <player> " + ChatColor.WHITE + "- invite a friend");
        player.sendMessage(ChatColor.GRAY + "/gparty accept " + ChatColor.WHITE + "- accept invite");
        player.sendMessage(ChatColor.GRAY + "/gparty start " + ChatColor.WHITE + "- start shared run");
        player.sendMessage(ChatColor.GRAY + "/gparty list " + ChatColor.WHITE + "- show party");
        player.sendMessage(ChatColor.GRAY + "/gparty leave " + ChatColor.WHITE + "- leave or disband");
    }

    /**
     * Members who are not online are skipped without notice.
     */
    private void notifyParty(Party party, String message) {
        for (UUID uuid : party.members()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                player.sendMessage(message);
            }
        }
    }

    /**
     * Iterates a snapshot of the members. Invites sent by the leader are removed first, so nobody
     * can accept into the dissolved party later. Every member's entry, the leader's included, is
     * removed from partyByMember, and members who are online get the message.
     */
    private void disband(Party party, String message) {
        Set<UUID> members = Set.copyOf(party.members());
        invitesByTarget.entrySet().removeIf(entry -> entry.getValue().leaderUuid().equals(party.leaderUuid()));
        for (UUID uuid : members) {
            partyByMember.remove(uuid);
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                player.sendMessage(message);
            }
        }
    }

    /**
     * Clamped to at least 2 so a leader can always add one player, e.g. a configured 1 becomes 2.
     * The default is 4.
     */
    private int maxPartySize() {
        return Math.max(2, plugin.getConfig().getInt("party.max-size", 4));
    }

    /**
     * Clamped to at least 5 seconds, e.g. a configured 0 gives 5000 ms and the default 45 gives
     * 45000 ms. Multiplying by 1000L does the arithmetic in long.
     */
    private long inviteTimeoutMillis() {
        return Math.max(5, plugin.getConfig().getInt("party.invite-timeout-seconds", 45)) * 1000L;
    }

    /**
     * The record's fields are fixed, but the member set inside is mutable and shared by every map
     * entry of the party. The one-argument constructor starts with an empty set, and callers add
     * the leader themselves.
     */
    private record Party(UUID leaderUuid, LinkedHashSet<UUID> members) {
        private Party(UUID leaderUuid) {
            this(leaderUuid, new LinkedHashSet<>());
        }
    }

    /**
     * The comparison is strictly greater, so an invite is still valid at exactly expiresAtMillis
     * and expired one millisecond later.
     */
    private record Invite(UUID leaderUuid, UUID targetUuid, long expiresAtMillis) {
        private boolean isExpired() {
            return System.currentTimeMillis() > expiresAtMillis;
        }
    }
}
