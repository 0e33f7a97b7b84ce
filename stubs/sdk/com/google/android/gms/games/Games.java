// Stand-in for Google Play games: achievements unlocked and best scores submitted are kept by id
// (unlocked, scores) where runs read them; its screens are plain intents.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class Games {
    public static final Api API = new Api();
    public static final AchievementsApi Achievements = new AchievementsApi();
    public static final LeaderboardsApi Leaderboards = new LeaderboardsApi();

    public static final class AchievementsApi {
        public final Set<String> unlocked = new HashSet<String>();

        public void unlock(GoogleApiClient client, String id) {
            client.requireAccount(API);
            unlocked.add(id);
        }

        public Intent getAchievementsIntent(GoogleApiClient client) {
            client.requireAccount(API);
            return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
        }
    }

    public static final class LeaderboardsApi {
        public final Map<String, Long> scores = new HashMap<String, Long>();

        public void submitScore(GoogleApiClient client, String id, long score) {
            client.requireAccount(API);
            // This keeps the highest score for each id, whereas a Play Games leaderboard may
            // instead rank lower scores as best.
            scores.merge(id, score, Math::max);
        }

        public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            client.requireAccount(API);
            return new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS");
        }
    }
}
