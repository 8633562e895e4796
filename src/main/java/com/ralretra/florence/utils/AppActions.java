/*
 * Starts rate and share intents from any context; each adds FLAG_ACTIVITY_NEW_TASK because the
 * caller may not be an activity.
 */
package com.ralretra.florence.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ralretra.florence.R;

/**
 * Rate and share actions (the lock screen's details page).
 */
public class AppActions {

    public static void rateApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void shareApp(Context context) {
        String appName = context.getString(R.string.app_name);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, appName);
        send.putExtra(Intent.EXTRA_TEXT, appName + "\nhttps://play.google.com/store/apps/details?id="
                + context.getPackageName());
        // The chooser asks for the sharing app every time, under the share_app_title text.
        Intent chooser = Intent.createChooser(send, context.getString(R.string.share_app_title));
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
