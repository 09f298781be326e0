package com.google.android.gms.games;

import android.content.Intent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Google Play Games (play-services-games is not served) and for the Play Games service
 * behind it: it keeps the player's best score per leaderboard and the unlocked achievements in this
 * process.
 */
public final class Games {

    /** A connection to the service, made by GameHelper when a sign-in succeeds. */
    public static final class Client {
    }

    public static final class Leaderboards {
        public static final Map<String, Long> bestScores = new HashMap<>();

        public static void submitScore(Client client, String leaderboardId, long score) {
            // Keeps the larger score in this process. The real Play Games call sends every score
            // to the service, where the leaderboard's own sort order decides the best.
            bestScores.merge(leaderboardId, score, Math::max);
        }

        /** The leaderboard screen, naming the leaderboard and carrying its kept score. */
        public static Intent getLeaderboardIntent(Client client, String leaderboardId) {
            Intent intent = new Intent("com.google.android.gms.games.VIEW_LEADERBOARD");
            intent.putExtra("leaderboardId", leaderboardId);
            if (bestScores.containsKey(leaderboardId)) {
                intent.putExtra("score", (long) bestScores.get(leaderboardId));
            }
            return intent;
        }
    }

    public static final class Achievements {
        public static final Set<String> unlocked = new HashSet<>();

        public static void unlock(Client client, String achievementId) {
            unlocked.add(achievementId);
        }
    }
}
