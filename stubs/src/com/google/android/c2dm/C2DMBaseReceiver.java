package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the base class of Google's C2DM helper library (no registry serves it, and the
 * push service behind it is Google's). It hands the push service's intents to the app's receiver:
 * REGISTRATION to onRegistered, onError or onUnregistered, RECEIVE to onMessage.
 */
public abstract class C2DMBaseReceiver extends IntentService {

    public static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";

    public C2DMBaseReceiver(String senderId) {
        super(senderId);
    }

    protected abstract void onMessage(Context context, Intent intent);

    public abstract void onError(Context context, String errorId);

    public void onRegistered(Context context, String registrationId) {
    }

    public void onUnregistered(Context context) {
    }

    /**
     * Unlike Google's library, this stub stores no registration id and schedules no retry after an
     * error.
     */
    @Override
    public final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        if (REGISTRATION_CALLBACK_INTENT.equals(intent.getAction())) {
            if (intent.getStringExtra("error") != null) {
                onError(context, intent.getStringExtra("error"));
            } else if (intent.getStringExtra("unregistered") != null) {
                onUnregistered(context);
            } else {
                onRegistered(context, intent.getStringExtra("registration_id"));
            }
        } else if (C2DM_INTENT.equals(intent.getAction())) {
            onMessage(context, intent);
        }
    }
}
