/*
 * Holds one shared instant-messaging client and its id for the app. init should run first: it
 * routes typed messages to a MessageHandler built with the given context and installs this object
 * as the SDK's client event handler. open then creates the client for a user id and tag and logs
 * it in. After that, getClient and getClientId return that state. The three connection callbacks
 * are left empty, so pauses, offline notices and resumes cause no action here.
 */
package com.solnono.emarketbuyer.control;

import android.content.Context;
import android.text.TextUtils;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMClientEventHandler;
import com.avos.avoscloud.im.v2.AVIMMessageManager;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;

public class AVImClientManager extends AVIMClientEventHandler {
    private String clientId;

    private static Context context;

    private static AVImClientManager imClientManager;

    private AVIMClient avimClient;

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized AVImClientManager getInstance() {
        if (null == imClientManager) {
            imClientManager = new AVImClientManager();
        }
        return imClientManager;
    }

    private AVImClientManager() {
    }

    /**
     * <p>
     * 注册消息类型和消息处理handler，并设置客户端事件handler
     * </p>
     * 
     * @param context
     */
    public void init(Context context) {
        // The context field is static, so this value is shared through the single instance.
        this.context = context;
        AVIMMessageManager.registerMessageHandler(AVIMTypedMessage.class, new MessageHandler(context));
        AVIMClient.setClientEventHandler(this);
    }

    public void open(String clientId, String tag, AVIMClientCallback callback) {
        this.clientId = clientId;
        // The SDK client is looked up by id and tag; calling open again replaces both the held
        // client and the stored id.
        avimClient = AVIMClient.getInstance(clientId, tag);
        // 登陆当前用户
        avimClient.open(callback);
    }

    public AVIMClient getClient() {
        return avimClient;
    }

    public String getClientId() {
        // A null or empty id means open has not run yet, so the call fails instead of returning
        // nothing.
        if (TextUtils.isEmpty(clientId)) {
            throw new IllegalStateException("Please call AVImClientManager.open first");
        }
        return clientId;
    }

    @Override
    public void onConnectionPaused(AVIMClient avimClient) {

    }

    @Override
    public void onClientOffline(AVIMClient avimClient, int i) {

    }

    @Override
    public void onConnectionResume(AVIMClient avimClient) {

    }
}
