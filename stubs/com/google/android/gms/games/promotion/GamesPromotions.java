/*
 * Stand-in for Play Games Services, which no registry serves: the promotion client. There is no
 * promotion (a null intent) unless a test sets one.
 */
package com.google.android.gms.games.promotion;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesPromotions {
    public static PendingIntent promotionIntent;

    public static GamesPromotions getClient(Context context) {
        return new GamesPromotions();
    }

    public Task<PendingIntent> getPromotionIntent() {
        return Tasks.forResult(promotionIntent);
    }
}
