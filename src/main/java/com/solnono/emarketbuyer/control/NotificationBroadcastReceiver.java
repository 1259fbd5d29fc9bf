/*
 * Sends a received broadcast to one of two screens, based on whether a phone number is stored in
 * the "config" preferences. With none stored, it opens the login screen. Otherwise it opens the
 * chat screen for the member id carried in the broadcast. Both launches add
 * FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an activity from a receiver's
 * context.
 */
package com.solnono.emarketbuyer.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solnono.emarketbuyer.activity.ChatActivity;
import com.solnono.emarketbuyer.activity.LoginActivity;
import com.litesuits.common.data.DataKeeper;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        DataKeeper keeper = new DataKeeper(context, "config");
        String phone_no = keeper.get("phone_no", "");
        // The empty default means a missing key also leads to login.
        if (phone_no.equals("")) {
            gotoLoginActivity(context);
        } else {
            gotoChatActivity(context, intent);
        }
    }
    /**
     * 登陆
     * @param ctx
     */
    private void gotoLoginActivity(Context ctx) {
        Intent intent = new Intent(ctx, LoginActivity.class);
        // CLEAR_TOP finishes any activities that sit above an existing login screen in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    private void gotoChatActivity(Context context, Intent intent) {
        Intent newIntent = new Intent(context, ChatActivity.class);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Copies the broadcast's member_id extra under the key MemberId; if the extra is absent,
        // null is stored.
        newIntent.putExtra("MemberId", intent.getStringExtra("member_id"));
        context.startActivity(newIntent);
    }
}
