package com.pelnenia.pelnenia.push;

import android.content.Intent;
import android.net.Uri;

import com.pelnenia.pelnenia.AppDelegate;
import com.pelnenia.pelnenia.activities.LeftMenuActivity;
import com.onesignal.bh;
import com.onesignal.ck;

public class NotificationOpenHandler implements ck.l {
    @Override
    public void a(bh notification) {
        String extensionUrl = notification.a().k();
        if (extensionUrl != null) {
            Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(extensionUrl));
            AppDelegate.getContext().startActivity(newIntent);
        } else {
            Intent pushIntent = new Intent(AppDelegate.getContext(),
                    LeftMenuActivity.class);
            pushIntent.putExtra("com.push.Data", notification.a().j().toString());
            pushIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppDelegate.getContext().startActivity(pushIntent);
        }
    }
}
