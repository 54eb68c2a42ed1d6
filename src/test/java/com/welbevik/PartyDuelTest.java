package com.welbevik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class PartyDuelTest extends PluginTest {

    @Test
    void aPartyRunsTogetherWithATeamScore() throws Exception {
        arena("Steve");
        // With the countdown off, the run begins on the first tick, so the start messages can be
        // checked without waiting.
        plugin.getConfig().set("settings.countdown-enabled", false);
        // Alex accepts through the long /geometrydash party form, and the list shows the inviter
        // as leader and the accepter as member.
        String invited = run("join Alex", "Steve /gparty invite Alex", "Alex /geometrydash party accept", "Steve /gparty list");
        assertPrints(invited, "Party invite sent to Alex.", "Alex: Steve invited you to a GeometryDash party.",
                "Steve: Alex joined the GeometryDash party.", "Steve: - Steve leader\nSteve: - Alex member");
        // Taken before the run so the end of the test can show that leaving puts Alex back exactly
        // as he was, velocity aside.
        String before = state("Alex");

        String start = run("Steve /gparty start", "tick", "entities", "player Alex");
        // Alex starts at x 1.20 rather than the 0.50 a solo run uses in RunTest, and his bar shows
        // the party score line with Best: 0.
        assertPrints(start, "Party run started.", "Alex [title] Party Run | Team score enabled", "text Party Score: 0/Level 1 - Easy",
                "Alex [actionbar] Party Score: 0 | Lvl 1 Easy | Best: 0", "Alex location: 1.20 65.00 4.50", "ADVENTURE");
        run("tp Steve 6.5 65 4.5", "tp Alex -5.5 65 4.5");
        // Waits at most 400 ticks for Alex's bar to reach 1, then expects Steve's bar in that same
        // output to show 1 too, which is what makes the score shared.
        assertPrints(tickUntil("Alex [actionbar] Party Score: 1 ", 400), "Steve [actionbar] Party Score: 1 | Lvl 1 Easy");

        assertPrints(run("Alex /gleave"), "Alex: You left GeometryDash safely.");
        String stats = Files.readString(root.resolve("plugins/WelbeVik/stats.yml"));
        // Counts matches as split pieces minus one and expects one party entry per member; this
        // holds while the file does not end right on the match, since split drops trailing empty
        // pieces.
        assertEquals(2, stats.split("lastMode: party").length - 1, stats);
        assertEquals(before, state("Alex"));
        // Only Alex left, yet the arena is free, so one member leaving ends the whole party run.
        assertFalse(plugin.gameManager().isArenaInUse());
    }

    @Test
    void partyInvitesAreCheckedSizedAndExpire() throws Exception {
        run("join Steve", "join Alex", "join Bob");
        // With the limit at 1, Alex's accept still joins him (he is kicked later) while Bob's is
        // refused as full; Bob's invite survives that refusal, so his decline still reaches Steve.
        plugin.getConfig().set("party.max-size", 1);
        // One batch covers a missing name, a self invite, an offline target, a non-leader start, a
        // kick, a start without an arena, leaving outside a party, a console sender and bare
        // /gparty help.
        String out = run("Steve /gparty invite", "Steve /gparty invite Steve", "Steve /gparty invite Nobody", "Steve /gparty invite Alex",
                "Steve /gparty invite Bob", "Alex /gparty accept", "Bob /gparty accept", "Bob /gparty decline", "Alex /gparty start",
                "Steve /gparty kick Alex", "Steve /gparty start", "Bob /gparty leave", "/gparty list", "Bob /gparty");
        assertPrints(out, "Usage: /gparty invite <player>", "You cannot invite yourself.", "That player is not online.",
                "Bob: [WelbeVik] That party is full.", "Bob: [WelbeVik] Party invite declined.", "Steve: Bob declined your GeometryDash party invite.",
                "Alex: [WelbeVik] Only the party leader can do that.", "Alex: [WelbeVik] You were kicked from the GeometryDash party.",
                "Steve: [WelbeVik] GeometryDash arena is not set.", "Bob: [WelbeVik] You are not in a party.",
                "CONSOLE: Only players can use GeometryDash parties.", "Bob: /gparty invite <player> - invite a friend");

        plugin.getConfig().set("party.invite-timeout-seconds", 1);
        run("Steve /gparty invite Bob");
        // No tick runs during the wait, so the expiry must be judged from elapsed time when Bob
        // accepts; 5100 ms is well past the one-second timeout.
        Thread.sleep(5100);
        assertPrints(run("Bob /gparty accept"), "That party invite expired.");
        // Disabling party mode blocks even list, not only invites and starts.
        plugin.getConfig().set("party.enabled", false);
        assertPrints(run("Bob /gparty list"), "Party mode is disabled on this server.");
    }

    @Test
    void aDuelPlaysThreeRoundsWithAveragedUpgradesStrikesAndAWinner() {
        arena("Steve");
        plugin.getConfig().set("settings.countdown-enabled", false);
        plugin.getConfig().set("duel.between-round-ticks", 20);
        // Only Steve buys anything: two hearts and the strike; Alex has no upgrades.
        run("join Alex", "/gmoney set Steve 725", "Steve /gbuy heart", "Steve /gbuy heart", "Steve /gbuy strike");
        String before = state("Alex");
        // Alex's snapshot is taken before the duel, for the comparison once it ends.
        String start = run("Steve /gduel invite Alex", "Alex /gduel accept Steve", "player Alex");
        // Alex gets 22 maximum health: in RunTest one heart gives 22 over the default 20, so
        // Steve's two would give 24, and the average of 24 and 20 is 22.
        assertPrints(start, "Duel invite sent to Alex.", "Alex: Steve challenged you to a GeometryDash duel.", "Steve: Duel started against Alex.",
                "Alex [title] Duel Round 1 | Best of 3", "Alex location: 2.00 65.00 4.50",
                "health 22.0/22.0", "0=STICK x1 Duel Strike");

        // The first hit uses the strike and pushes Alex with velocity 0.65 0.25 0.00; both hits
        // come back cancelled.
        String strike = run("tick", "hit Steve Alex", "player Alex", "player Steve", "hit Steve Alex");
        assertPrints(strike, "Alex [bossbar] Alex 0 vs Steve 0 | Round 1/3", "Steve [actionbar] Duel Strike pushed Alex!\nhit Steve Alex: cancelled", "Alex velocity: 0.65 0.25 0.00",
                "Alex [actionbar] Steve used Duel Strike knockback!", "hit Steve Alex: cancelled");
        // The strike stick is gone from Steve's first slot after one use.
        assertFalse(strike.contains("Steve inventory: 0=STICK"), strike);

        StringBuilder rounds = new StringBuilder();
        // Each round places both players, waits up to 400 ticks until both have scored 1, then
        // moves Alex to 0.5 64 -20.5, which eliminates him with LEFT_ARENA; tick 20 covers the 20
        // between-round ticks set above.
        for (int round = 1; round <= 3; round++) {
            run("tp Steve 6.5 65 4.5", "tp Alex -5.5 65 4.5");
            rounds.append(tickUntil("Steve [actionbar] Round " + round + " | You 1 | Alex 1 ", 400));
            rounds.append(run("tp Alex 0.5 64 -20.5", "tick", "tick 20", "player Alex", "tick"));
        }
        // Round 3 is still announced for Alex, so all three rounds are played, and the results
        // credit Steve an average of 1 and Alex 0.
        assertPrints(rounds.toString(), "Alex: You were eliminated from round 1 (LEFT_ARENA).", "Steve [title] Round won! | Alex was eliminated",
                "Steve: Round 1: 1/0", "Steve [bossbar] Steve 1 vs Alex 0 | Round 2/3", "Alex [title] Duel Round 3 | Best of 3",
                "health 22.0/22.0", "Steve: Duel Results", "Steve: Winner: Steve", "Steve [title] You won! | Average: 1", "Alex [title] You lost! | Average: 0");
        // No player ever shows a 24 maximum, and round 1's point is not counted twice into round
        // 2's bar.
        assertFalse(rounds.toString().contains("/24.0") || rounds.toString().contains("Steve 2 vs Alex 0 | Round 2/3"), rounds.toString());
        assertEquals(before, state("Alex"));
        assertFalse(plugin.gameManager().isArenaInUse());
    }

    @Test
    void duelInvitesAreChecked() {
        run("join Steve", "join Alex");
        // Alex's accept naming Bob finds no invite though Steve's is pending, and the decline
        // after it still rejects Steve's; the last accept, with no name, fails only because no
        // arena was built.
        String out = run("Steve /gduel", "Steve /gduel invite Steve", "Steve /gduel accept", "Steve /gduel invite Alex", "Alex /gduel accept Bob",
                "Alex /gduel decline", "Alex /gduel leave", "Steve /gduel invite Alex", "Alex /gduel accept");
        assertPrints(out, "Steve: GeometryDash Duel", "You cannot duel yourself.", "Steve: [WelbeVik] You do not have a duel invite.",
                "Alex: [WelbeVik] You do not have a duel invite.", "Steve: Alex declined your GeometryDash duel invite.",
                "You are not in a GeometryDash duel.", "Steve: [WelbeVik] GeometryDash arena is not set. Use /setgeometrydash first.");
        // As with parties, a disabled duel mode blocks even the bare help command.
        plugin.getConfig().set("duel.enabled", false);
        assertPrints(run("Steve /gduel"), "Duel mode is disabled on this server.");
    }

    @Test
    void quittingEndsPartyRunsAndDuelsAndDropsInvitesAndParties() {
        arena("Steve");
        String before = state("Steve");
        // Steve's invite to Bob is still pending when Alex quits, which the last check of this
        // part relies on.
        run("join Alex", "join Bob", "Steve /gparty invite Alex", "Alex /gparty accept", "Steve /gparty start", "tick", "Steve /gparty invite Bob");
        // Alex quitting mid-run ends the party run for Steve too, who is restored while the arena
        // is freed.
        assertPrints(run("quit Alex"), "Steve: Alex left the GeometryDash party.");
        assertEquals(before, state("Steve"));
        assertFalse(plugin.gameManager().isArenaInUse());
        // When the leader quits, his pending invite goes with him.
        assertPrints(run("quit Steve", "Bob /gparty accept"), "You do not have a party invite.");

        // Both rejoin as the same players, and an accept with no name takes the one pending
        // invite.
        run("join Steve", "join Alex", "Steve /gduel invite Alex", "Alex /gduel accept", "tick");
        // Quitting mid-duel ends it for the opponent with the reason QUIT.
        assertPrints(run("quit Alex"), "Steve [title] Duel ended | QUIT");
        assertEquals(before, state("Steve"));
        assertFalse(plugin.gameManager().isArenaInUse());
    }
}
