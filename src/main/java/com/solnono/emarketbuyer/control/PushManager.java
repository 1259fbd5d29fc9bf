/*
 * Wraps the push SDK in one shared instance. init stores the context, uses the user id as the
 * channel name, sets PushHandleActivity as the default target for incoming pushes, subscribes to
 * that channel and saves this device's installation. unsubscribeCurrentUserChannel relies on init
 * having set the context and channel. Both send methods build an AVPush and send it in the
 * background. One targets a single installation by id within a channel; the other sends a JSON
 * payload to a channel. Send results are ignored.
 */
package com.solnono.emarketbuyer.control;

import android.content.Context;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVPush;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.PushService;
import com.avos.avoscloud.SaveCallback;
import com.avos.avoscloud.SendCallback;
import com.solnono.emarketbuyer.activity.PushHandleActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PushManager {
    public static final String AVOS_ALERT = "alert";
    public static final String INSTALLATION_CHANNELS = "channels";

    private static PushManager pushManager;

    private static final String AVOS_PUSH_ACTION = "action";

    private Context context;

    private String channel;

    /**
     * Synchronized so that racing first calls share one instance.
     */
    public static synchronized PushManager getInstance() {
        if (null == pushManager) {
            pushManager = new PushManager();
        }
        return pushManager;
    }

    public void init(Context context, String userId) {
        this.context = context;
        // The user id doubles as the channel name, so each user listens on a channel of their own.
        this.channel = userId;
        //推送消息的handler类
        PushService.setDefaultPushCallback(context, PushHandleActivity.class);
        //订阅频道
        subscribeCurrentUserChannel();
        //保存用户设别信息
        saveInstallation();
    }

    private void subscribeCurrentUserChannel() {
        PushService.subscribe(context, channel, PushHandleActivity.class);
    }

    public void unsubscribeCurrentUserChannel(){
        PushService.unsubscribe(context, channel);
        // Saves the installation so the changed subscription is stored on the server.
        AVInstallation.getCurrentInstallation().saveInBackground();
    }


    /**
     * 保存用户设备信息
     */
    private void saveInstallation() {
        AVInstallation currentInstallation = AVInstallation.getCurrentInstallation();

        // When the first save finishes, whether or not it failed, the installation is saved once
        // more without a callback; the exception is not inspected.
        currentInstallation.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                AVInstallation.getCurrentInstallation().saveInBackground();
            }
        });
    }

    /**
     * Returns this device's installation id, the kind of value pushMessageById takes as its id
     * argument.
     */
    public String getInstallationId() {
        return AVInstallation.getCurrentInstallation().getInstallationId();
    }

    public void pushMessageById(String channel, String id, String message) {
        AVPush push = new AVPush();

        // 指定接收消息的 channel
        push.setChannel(channel);
        push.setMessage(message);
        // 此处关联了 AVInstallation
        AVQuery query = AVInstallation.getQuery().whereEqualTo("installationId", id);

        // 推送给 AVInstallation
        push.setQuery(query);

        push.sendInBackground(new SendCallback() {
            @Override
            public void done(AVException e) {
            }
        });
    }

    /**
     * 发送消息到Channel
     *
     * @param channel
     * @param message
     */
    public void pushMessage(String channel, String message) {
        AVPush push = new AVPush();
        // 指定推送给 someChannel
        push.setChannel(channel);
        JSONObject json = new JSONObject ();
        try {
            // The payload carries a fixed action string next to the alert text; a JSONException is
            // only printed, and sending continues.
            json.put(AVOS_PUSH_ACTION, "com.push.action");
            json.put(AVOS_ALERT, message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        push.setData(json);

        // Limits delivery to Android devices.
        push.setPushToAndroid(true);
        push.sendInBackground(new SendCallback() {
            @Override
            public void done(AVException e) {
            }
        });
    }
}
