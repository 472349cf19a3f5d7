/*
 * Holds one shared XMPP connection for the app as static state. getConnection opens it on first
 * use or reconnects a dropped one, attaching xmppConnectionListener. closeConnection detaches the
 * listener, disconnects and clears the connection, so the next call builds a fresh one. The
 * listener keeps ZuoErService.isLogin in step with the link and, on an error drop or failed
 * reconnect, posts XMPPCONNECTION to the handler set through setHandler.
 */
package com.welvelix.client.util;

import android.os.Handler;
import android.util.Log;

import com.garnoria.android.service.ZuoErService;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

public class XmppTool {
    // 服务器地址
    public static  String ServerAddress = "chat.example";
    // 连接同步锁
    private static final String conLock = "conLock";
    /**
     * XMPP连接
     */

    private static XMPPConnection con = null;
    /**
     * Built once and reused for every later connection, so changing ServerAddress after the first
     * open has no effect.
     */
    private static ConnectionConfiguration connConfig = null;

    // 长连接线程id
    public static int mThreadId = 0;

    /**
     * 打开一个XMPP连接
     */
    private static void openConnection() {
        try {
            if (connConfig == null) {
                // 5222 is the standard XMPP client port; SASL is switched off and Smack's own
                // reconnection is allowed.
                connConfig = new ConnectionConfiguration(ServerAddress, 5222);
                connConfig.setSASLAuthenticationEnabled(false);

                connConfig.setReconnectionAllowed(true);
            }
            // con is assigned before connect, so if connect throws, con stays set but unconnected,
            // and later getConnection calls retry connect on it.
            con = new XMPPConnection(connConfig);
            con.connect();

            synchronized (conLock) {
                if (con != null && con.isConnected()
                        && xmppConnectionListener != null) {
                    con.addConnectionListener(xmppConnectionListener);
                }
            }

        } catch (XMPPException xe) {
            xe.printStackTrace();
        } catch (IllegalStateException xe) {
            xe.printStackTrace();
        }
    }

    /**
     * 获取连接
     *
     * @return
     */
	public static synchronized XMPPConnection getConnection() {
		// Callers may get back a connection that is still not connected if every attempt here
		// failed, so isConnection is the check for a usable, logged-in link.
		if (con == null) {
			openConnection();
		} else if (!con.isConnected()) {
			try {
				con.connect();
				// a first connect that failed left the listener off
				con.addConnectionListener(xmppConnectionListener);
			} catch (XMPPException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				 e.printStackTrace();
			} catch (IllegalStateException xe) {
                xe.printStackTrace();
            }
		}

		return con;
    }

    /**
     * 是否已连接并已登录
     */
    public static boolean isConnection() {
        boolean connection=false;
        if(con != null && con.isConnected() && con.isAuthenticated()){
            connection=true;
        }
        return connection;
    }

    /**
     * 关闭连接
     */
    public static void closeConnection() {
        // isLogin is cleared before the lock is taken, so it reads false even while the disconnect
        // is under way.
        ZuoErService.isLogin= false;
        synchronized (conLock) {
            if (con != null && con.isConnected()) {
                con.removeConnectionListener(xmppConnectionListener);
                con.disconnect();
            }

            con = null;
        }
    }

    public static ConnectionListener xmppConnectionListener = new ConnectionListener() {
        public void connectionClosed() {
            // 正常断开
            Log.d("XMPP-->", "与xmpp服务器正常断开");
            // The closed connection has lost its packet listeners, so its chat manager no longer
            // receives: it is dropped (and isLogin reset) so that the next login opens a new one.
            // This runs inside Smack's disconnect, which holds the connection's lock, so the close
            // runs on a thread of its own.
            new Thread() {
                public void run() {
                    closeConnection();
                }
            }.start();
        }

        public void connectionClosedOnError(Exception e) {
            // 非正常断开
            Log.d("XMPP-->", "与xmpp服务器断开,尝试重连");
            ZuoErService.isLogin = false;

            handler.sendEmptyMessage(XMPPCONNECTION);
        }

        public void reconnectingIn(int seconds) {
        }

        public void reconnectionFailed(Exception e) {
            Log.d("XMPP-->", "XMPP重连失败,尝试重连");
            ZuoErService.isLogin = false;
            handler.sendEmptyMessage(XMPPCONNECTION);
        }

        public void reconnectionSuccessful() {
            Log.d("XMPP-->", "XMPP重连成功");
            ZuoErService.isLogin = true;
        }
    };

    /**
     * The listener posts to this handler, so setHandler has to be called before any error drop or
     * failed reconnect is reported.
     */
    public static Handler handler=null;

    public static void setHandler(Handler h) {
        handler = h;
    }

    public final static int XMPPCONNECTION = 500;
}
