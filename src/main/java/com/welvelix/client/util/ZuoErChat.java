/*
 * Wraps a one-to-one XMPP chat with a single user on the shared connection from XmppTool.
 * initMsgListener must be called before sendMsg, which returns false until a chat exists or when
 * sending fails. The message listener forwards messages from that user to the handler as what 1,
 * carrying a string array of username, body, time and "IN".
 */
package com.welvelix.client.util;

import android.os.Handler;

import com.garnoria.android.bean.ZuoerUser;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;

public class ZuoErChat {

    // 获取ChatManager对象（管理聊天连接）
    public ChatManager cm = XmppTool.getConnection().getChatManager();

    public ZuoErChat(Handler fh) {
        this.handler = fh;
    }

    private Chat newchat = null;// 聊天对象
    private ZuoerUser userBean = null;
    public Handler handler = null;

    public void initMsgListener(ZuoerUser b) {
        userBean = b;
        newchat = cm.createChat(
                b.username + "@" + XmppTool.ServerAddress,
                null);
        cm.createChat(
                b.username + "@" + XmppTool.ServerAddress,
                null);
    }

    // 消息监听器
    private MessageListener messageListener = new MessageListener() {
        public void processMessage(Chat arg0, Message message) {
            // 当有消息过来的时候自动回调该函数
            if (message.getFrom().startsWith(userBean.username + "@")) {
                String[] data = new String[]{userBean.username, message.getBody(), TimeRender.getDate(),"IN"};

                android.os.Message msg = handler.obtainMessage();
                msg.what = 1;
                msg.obj = data;
                msg.sendToTarget();
            }
        };
    };

    private ChatManagerListener chatManagerListener = new ChatManagerListener() {

        @Override
        public void chatCreated(Chat arg0, boolean arg1) {
            arg0.addMessageListener(messageListener);
        }
    };

    /**
     * 发送消息
     */
    public boolean sendMsg(String msg) {
        if (newchat == null) {
            return false;
        }
        try {
            newchat.sendMessage(msg);
        } catch (XMPPException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
