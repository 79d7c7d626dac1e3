package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

/**
 * Stand-in for the registration call of Google's C2DM helper library. Google's push service is not
 * here, so the request is answered at once: a REGISTRATION intent with a new registration id is
 * sent to the app's receiver service.
 */
public class C2DMessaging {

    public static void register(Context context, String senderId) {
        Intent answer = new Intent(C2DMBaseReceiver.REGISTRATION_CALLBACK_INTENT);
        answer.setPackage(context.getPackageName());
        answer.putExtra("registration_id", UUID.randomUUID().toString());
        context.startService(answer);
    }
}
