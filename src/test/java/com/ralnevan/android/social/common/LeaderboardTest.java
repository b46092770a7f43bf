/*
 * Checks leaderboard reads and score updates against the stub server's fixed data. Definitions and
 * scores carry only the fields asked for. Top and friends lists are ranked and paged, and an
 * update keeps the better score. Each score row is flattened to "userId displayValue rank" for
 * compact comparisons.
 */
package com.ralnevan.android.social.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.common.Leaderboard.Field;

import org.junit.Test;

import java.util.List;

public class LeaderboardTest extends SocialCalls {
    /**
     * Shared field selection, so row() always has the user id, display value and rank it prints.
     */
    private static final Field[] SCORE = {Field.USER_ID, Field.DISPLAY_VALUE, Field.RANK};

    private static String row(LeaderboardTopScore s) {
        return s.getUserId() + " " + s.getDisplayValue() + " " + s.getRank();
    }

    @Test
    public void leaderboardsCarryOnlyTheAskedForFields() {
        start();
        // Only title and reverse are asked for, so the id comes back null even though it was
        // passed in.
        Leaderboard.getLeaderboard("lb-lap", new Field[] {Field.TITLE, Field.REVERSE},
                cb(Leaderboard.OnGetLeaderboardComplete.class));
        LeaderboardResponse lap = ok(0);
        assertEquals("Fastest lap", lap.getTitle());
        assertTrue(lap.isReverse());
        assertNull(lap.getId());
        Field[] id = {Field.ID};
        // Ids come back in the requested order, not the stored one.
        Leaderboard.getLeaderboards(list("lb-today", "lb-lap"), id, cb(Leaderboard.OnGetLeaderboardsComplete.class));
        assertEquals(List.of("lb-today", "lb-lap"), each(ok(0), LeaderboardResponse::getId));
        Leaderboard.getAllLeaderboards(id, cb(Leaderboard.OnGetAllLeaderboardsComplete.class));
        // getAllLeaderboards is expected to report three leaderboards in total.
        assertEquals(3, total());
    }

    @Test
    public void topScoresAreRankedBestFirstAndPaged() {
        start();
        // Start 1, count 2 skips the rank 1 score and returns ranks 2 and 3; five scores exist in
        // total.
        Leaderboard.getTopScoresList("lb-points", SCORE, new PagingOption(1, 2),
                cb(Leaderboard.OnGetTopScoresListComplete.class));
        assertEquals(List.of("1001 1200 2", "1002 900 3"), each(ok(0), LeaderboardTest::row));
        assertEquals(5, total());
        // "lb-lap" is reverse, so the shortest time ranks first; a null paging option returns all
        // three rows.
        Leaderboard.getTopScoresList("lb-lap", SCORE, null, cb(Leaderboard.OnGetTopScoresListComplete.class));
        assertEquals(List.of("1002 1:19.50 1", "1001 1:23.25 2", "1004 1:31.00 3"), each(ok(0), LeaderboardTest::row));
    }

    @Test
    public void friendsScoresHoldOnlyFriends() {
        start();
        // Ranks are counted among friends only: 1002 is rank 3 on the full board but rank 2 here,
        // and the current user 1001 is left out.
        Leaderboard.getFriendsScoresList("lb-points", SCORE, null, cb(Leaderboard.OnGetFriendsScoresListComplete.class));
        assertEquals(List.of("1003 1500 1", "1002 900 2", "1005 700 3"), each(ok(0), LeaderboardTest::row));
        Leaderboard.getScore("lb-lap", "1004", SCORE, cb(Leaderboard.OnGetScoreComplete.class));
        assertEquals("1004 1:31.00 3", row(ok(0)));
    }

    @Test
    public void updateKeepsTheBetterScoreUnlessLowerIsAllowed() {
        start();
        // 1000 is below the stored 1200, so 1200 and rank 2 are kept. The following 1600 replaces
        // it and passes 1003's 1500 to take rank 1.
        Leaderboard.updateCurrentUserScore("lb-points", 1000, cb(Leaderboard.OnUpdateCurrentUserScoreComplete.class));
        assertEquals("1001 1200 2", row(ok(0)));
        Leaderboard.updateCurrentUserScore("lb-points", 1600, cb(Leaderboard.OnUpdateCurrentUserScoreComplete.class));
        assertEquals("1001 1600 1", row(ok(0)));
        Leaderboard.updateCurrentUserScore("lb-today", 10, cb(Leaderboard.OnUpdateCurrentUserScoreComplete.class));
        // A score sent as 10 is expected back with display value "10.0" at rank 2.
        assertEquals("1001 10.0 2", row(ok(0)));
        Leaderboard.deleteCurrentUserScore("lb-today", cb(Leaderboard.OnDeleteCurrentUserScoreComplete.class));
        ok(0);
        Leaderboard.getScore("lb-today", "1001", SCORE, cb(Leaderboard.OnGetScoreComplete.class));
        // Once deleted, the user's score on that board is not found.
        assertEquals(404, error());
    }
}
