/*
 * Background service that keeps the user logged in to an XMPP chat server and turns incoming chat
 * messages into stored messages plus one status-bar notification. On creation it either reuses the
 * user already held by the application, or replays saved credentials through a login thread and
 * then starts the XMPP login on its own thread. It also registers a connectivity receiver. Most
 * work runs through one Handler: code 100 starts the login thread, -100 stores the login result
 * and starts chat, -204 saves fetched sender info, NOTICE notifies and broadcasts, and
 * XmppTool.XMPPCONNECTION retries the chat login. The chat listener parses each message, saves it
 * through MessageBll and passes the unread count to the handler through the shared msgStr field.
 */
package com.garnoria.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.welvelix.client.util.XmppTool;
import com.garnoria.android.R;
import com.garnoria.android.application.ZuoErApplication;
import com.garnoria.android.bean.SystemDefaultConfigBean;
import com.garnoria.android.bean.UserBean;
import com.garnoria.android.bean.ZuoerUser;
import com.garnoria.android.core.MessageBll;
import com.garnoria.android.core.UserBll;
import com.garnoria.android.dal.UserDal;
import com.garnoria.android.main.ZuoerMain;
import com.garnoria.android.model.MessageModel;
import com.garnoria.android.thread.ZuoErThread;
import com.garnoria.android.util.OPT;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.json.JSONException;
import org.json.JSONObject;

public class ZuoErService extends Service{
	/**
	 * True only after registerReceiver in onCreate. The early stopSelf return in onCreate happens
	 * before registration, so onDestroy must not unregister in that case.
	 */
	private boolean isRegister = false;
	/**
	 * A daemon Timer, so its thread does not keep the process alive. It is cancelled in onDestroy.
	 */
	private Timer mTimer = new Timer(true);
	private TimerTask mTimerTask ;
	// 获得Notification Manager实例
	private NotificationManager _nm;
	public ZuoerUser userChat;
	private UserBean user;
	/**
	 * Set only on the saved-credentials path of onCreate. Case -100 copies it back into the
	 * logged-in user bean.
	 */
	private String temppassword;
	private ZuoErApplication application;
	/**
	 * Lets the inner handler, receiver and threads pass the service as a Context without writing
	 * ZuoErService.this.
	 */
	private ZuoErService context = this;
	SharedPreferences prefs = null;
	private ConnectivityManager connectivityManager;
	private NetworkInfo info;
	String msgStr = null;

	/**
	 * Static, so it is shared by every instance. It becomes true after a successful chat login and
	 * false on an XMPPException, and initChat does nothing while it is true.
	 */
	public static boolean isLogin=false;
	
	/**
	 * These codes are the MessageModel type values. Incoming JSON types map as song to 1, message
	 * to 2, text to 3, pic to 4 and plugin to 5.
	 */
	public static final int SONG = 	1;//想听
	public static final int MESSAGE =	2;//留言
	public static final int TEXT =	3;//文本
	public static final int PICTURE =	4;//图片
	public static final int PLUGIN =	5;//插件
	/* 
	 * 想听点的消息通知
	 */
	public static final int NOTICE = 1000;
	/**
	 * One fixed notification id. showNotification cancels and re-posts under it, so only the
	 * latest message text is shown.
	 */
	public static int NOTFIYNUM = 1214088;
	
	@Override
	public IBinder onBind(Intent intent) {
		
		// Binding clients get no binder until a user is known.
		if (user == null)
		{
			return null;
		}
		else
		{
			Log.e("ZuoErService", "onBind");
			return new LocalBinder();
		}
	}
	
	//本地Binder对象
    public class LocalBinder extends Binder {  
    	/**
    	 * Returns the running service itself, so clients in the same process call its public
    	 * methods directly.
    	 */
    	public ZuoErService getService() {  
            return ZuoErService.this;  
        }  
    }  
	
	/**
	 * Logs in to the chat server on a new thread, so the blocking login never runs on the caller's
	 * thread.
	 */
	void initChat(final String username,final String password) {
		
		
			new Thread(new Runnable() {
				public synchronized void run() {
					
					// Each guard returns silently: there is no connection object, it is already
					// authenticated, the network is down, or an earlier login in this process
					// succeeded.
					XMPPConnection con = XmppTool.getConnection();
					if (con == null ) {
						return;
					}
					if(con.isAuthenticated()){
						return;
					}
					
					if(!application.isConnect(context)){
						return;
					}
					
					if(isLogin){//网络突然断开的话，这个isLogin就不准了，，，坑爹啊
						return;
					}
					
					try {
							
						Log.e("XMPPClient", ""+con.isAuthenticated());
						con.login(username,password);
						
						Log.e("XMPPClient", "Logged in as " + XmppTool.getConnection().getUser());
							
						// 设置在线状态
						XmppTool.setHandler(handler);
						// Presence and the chat listener are set up only after login succeeds.
						// isLogin is set last, so a failure in any earlier step leaves it false.
						Presence presence = new Presence(Presence.Type.available);
						XmppTool.getConnection().sendPacket(presence);
				        ChatManager manager = XmppTool.getConnection().getChatManager(); 
						manager.addChatListener(chatManagerListener);
						isLogin=true;
					} catch (XMPPException e) {
						isLogin=false;
						// A connection still up means the server answered and refused the login,
						// which is not tried again at once; a dropped one is.
						boolean refused = con.isConnected();
						XmppTool.closeConnection();
						if(!refused && application.isConnect(context)){
							// Each retry starts a fresh thread that runs the same guards, and
							// there is no delay between attempts.
							initChat(username,password);
						}
					} catch (IllegalStateException e) {
						// Only printed; isLogin keeps its previous value.
						e.printStackTrace();
					}
					
				}
			}).start();
	}
	
	@Override
	public void onCreate() {
		this._nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		application = (ZuoErApplication)getApplication();
		application.localService=this;
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The remind setting applies only if it was ever saved. A saved false stops the service
		// unless this is a temporary login, and that return happens before the alarm sound and the
		// receiver are set up.
		if (prefs.contains("remind"))
		{
			boolean remind = prefs.getBoolean("remind", true);
			if (!application.tempLogin)//临时登陆
			{
				if (!remind)//禁止提示
				{
					stopSelf();
					return;
				}
				
			}
		}
		
		createAlarmSound();
		
		user = application.user;
		if (user == null)//另一个页面的启动service需要读取上一次通入回话的登陆信息
		{
			String username = prefs.getString("username", "");
			temppassword = prefs.getString("password", "");//记住他再做
			// Both saved values must be non-empty and the network must be up. stopSelf does not
			// return, so the receiver below is still registered on these paths.
			if (username.equals("") || temppassword.equals(""))
			{
				stopSelf();
			}
			else//用户名和密码已经保存
			{
				if(application.isConnect(context)){
					// This does not log in directly. It posts code 100, and the chat login follows
					// later in case -100.
					userLocalLogin(username, temppassword);
				}
				else{
					stopSelf();
				}
			}
		}
		else
		{
			// The user is already known, so the service goes straight to the XMPP login with the
			// stored credentials.
			initChat(user.username,user.password);
		}
		
		IntentFilter mFilter = new IntentFilter();
		//监听网络状态变化
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mReceiver, mFilter);
		isRegister = true;
		Log.e("ZuoErService", "onCreate");
		super.onCreate();
	}
	
	private void userLocalLogin(String username, String password)
	{
		// Packs the credentials as JSON into a code 100 message for the handler, which starts the
		// login thread from there.
		android.os.Message message = handler.obtainMessage();
		message.what = 100;
		
		JSONObject data = new JSONObject();
		
		try {
			
			data.put("username", username);
			data.put("password", password);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		message.obj = data;
		message.sendToTarget();
	}
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
				Log.d("mark", "网络状态已经改变");
				connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
				// getActiveNetworkInfo returns null when there is no active network, which takes
				// the else branch.
				info = connectivityManager.getActiveNetworkInfo();    
				if(info != null && info.isAvailable()) {
					String name = info.getTypeName();
					Log.d("mark", "当前网络名称：" + name);
					
					if(!XmppTool.isConnection()){
						// The network is back but XMPP is not connected, so code 500 is posted to
						// the handler.
						handler.sendEmptyMessage(500);
					}
				} else {
					if(XmppTool.isConnection()){
						// Losing the network closes the XMPP connection. isLogin is not touched
						// here.
						XmppTool.closeConnection();
					}
					Log.d("mark", "没有可用网络");
				}
			}
			
		}
		
	};
	
	
	
	

	@Override
	public void onDestroy() {
		//应在 onDestroy() 中释放不再使用的任何对象。
		//如TimerTask、Timer、接收器或 SensorManager
		// 否则可能会无意中将各种对象留在内存中
		if (mTimerTask != null) {
						while (!mTimerTask.cancel()) ;
					
					}
				// Cancelling the Timer stops its thread so it does not outlive the service.
				if (mTimer != null) {
						mTimer.cancel();
					
					}
		
		if (isRegister){
			unregisterReceiver(mReceiver);
			isRegister = false;
		}
		
		Log.e("ZuoErService", "onDestroy");
		super.onDestroy();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.e("ZuoErService", "onStart");
	}
	
	Handler handler = new Handler() {
		@Override
		public void dispatchMessage(android.os.Message msg) {
			switch (msg.what) {
			case 100:
				// Code 100 starts a login thread with the credentials JSON from userLocalLogin.
				// This handler is passed so the thread can report back.
				ZuoErThread zThread = new ZuoErThread(this);
				zThread.action = OPT.LOGIN;
				zThread.data = (JSONObject) msg.obj;
				zThread.start();
				break;
			case -100:
				// msg.obj is cast to both UserBean and ZuoerUser, so it must be an instance of
				// both or a ClassCastException is thrown. It is then added to the local friend
				// list under the user's own username.
				application.user = (UserBean)msg.obj;
				UserBll uBll = new UserBll(context);
				List<ZuoerUser> list = new ArrayList<ZuoerUser>();
				list.add((ZuoerUser) msg.obj);
				uBll.addUser(list,application.user.username);//本地的好友列表
				uBll.close();
				
				// temppassword is null unless onCreate took the saved-credentials path.
				application.user.password = temppassword;//在另一个线程里获得的用户密码为空置
				
				user = application.user;
				
				Bundle configBundle = msg.getData();
				// The bundle must hold a SystemDefaultConfigBean under this key, with a non-null
				// shareParam, or the preference writes below throw.
				application.systemDefaultConfigBean = (SystemDefaultConfigBean) configBundle.get("SystemDefaultConfigBean");
				
				// 保存登录信息和系统默认配置
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor pEdit = pref.edit();
				pEdit.putString("username", application.user.username);
				pEdit.putString("user_id", application.user.user_id);
				pEdit.putString("password", application.user.password);
				pEdit.putString("defaultPicture", application.systemDefaultConfigBean.defaultPicture);
				pEdit.putString("shareParam_title", application.systemDefaultConfigBean.shareParam.title);
				pEdit.putString("shareParam_des", application.systemDefaultConfigBean.shareParam.des);
				pEdit.putString("shareParam_link", application.systemDefaultConfigBean.shareParam.link);
				// commit writes synchronously. The saved username and password let a later
				// onCreate with no application user log in again.
				pEdit.commit();
				
				// 启动xmpp服务
				initChat(user.username,user.password);
				break;
			// There is no break, so this falls through to case NOTICE. After the sender list is
			// synced, the notification and refresh broadcast still happen.
			case -204:
				UserDal userDal=new UserDal(context);
				// The fetched list is saved against the current username, which needs user to be
				// set by this point.
				userDal.SynchronyData2DB((List<ZuoerUser>) msg.obj,user.username);
				userDal.Close();
			case NOTICE:
				// An empty msgStr, meaning no unread stranger or friend messages, suppresses the
				// notification, but complate still broadcasts.
				if (!"".equals(msgStr))
					showNotification(msgStr,null,null);
				complate();
				break;
			case XmppTool.XMPPCONNECTION:
				// A reconnect request retries the chat login only when the network is up and a
				// user is known.
				if(application.isConnect(context)){
					if(user!=null){
						initChat(user.username,user.password);
					}
				}
				break;	
			}
		}
	};
	
	File alarmSoundFile = null;
	
	/**
	 * Builds one notification that opens ZuoerMain when tapped and clears itself through
	 * FLAG_AUTO_CANCEL. Sound and vibration follow the saved preferences.
	 */
	public void showNotification(String msg, String msgType, String filterUser) {
		
	
		Notification notification = new Notification(R.drawable.icon, getResources().getString(R.string.app_name),
				System.currentTimeMillis());
		
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		Intent notificationIntent = new Intent(context, ZuoerMain.class);
		PendingIntent contentItent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		notification.setLatestEventInfo(context, getResources().getString(R.string.app_name), msg, contentItent);
		
		notification.audioStreamType = Notification.STREAM_DEFAULT;
		
		// voice and shake both default to false, so with nothing saved the notification makes no
		// sound and no vibration.
		boolean voice = prefs.getBoolean("voice", false);
		if (voice)
		{
			notification.sound =  Uri.fromFile(alarmSoundFile);
		}
		
		boolean shake = prefs.getBoolean("shake", false);
		if (shake)
		{
			// The vibration pattern is: wait 0 ms, vibrate 200 ms, pause 100 ms, vibrate 200 ms.
			notification.vibrate = new long[] {0, 200, 100, 200}; 
		}
		
		this._nm.cancel(NOTFIYNUM);
		this._nm.notify(NOTFIYNUM, notification);
	}
	
	private void createAlarmSound() {
		
		// Only builds the File for alarm.mp3 under application.path. showNotification uses it as
		// the sound URI when voice is on.
		alarmSoundFile = new File(application.path+"/alarm.mp3");
	}
	
	//===============================执行更新消息=======================================================
	void complate()
	{
		// Receivers registered for the action "com.zuoer.android" get int extras type=1 and
		// action=1.
		Intent temIntent = new Intent("com.zuoer.android");
		
		temIntent.putExtra("type", 1);
		temIntent.putExtra("action", 1);
		this.sendBroadcast(temIntent);
	}
	
	public ChatManagerListener chatManagerListener = new ChatManagerListener() {
        // Registered in initChat after login. Every chat the manager creates gets its own message
        // listener.
        public void chatCreated(Chat chat, boolean createdLocally) {
        		
                chat.addMessageListener(new MessageListener() {
                        public void processMessage(Chat chat, Message msg) {
                        	 ArrayList<MessageModel> list = new ArrayList<MessageModel>();
                        	 MessageBll messageBll = null;
                        	 MessageModel message  = new MessageModel();
                       	        // The chat body is expected to be a JSON object whose "type" is
                       	        // song, message, text, pic or plugin. A missing or other type is
                       	        // dropped before any database object is opened.
                       	        String xmlBody =msg.getBody();
	                       	 	try {
									JSONObject js = new JSONObject(xmlBody);
									if(!js.has("type"))
										return;
									String msgType=js.getString("type");
									if(!msgType.equals("song") && !msgType.equals("message") && !msgType.equals("text")
																&& !msgType.equals("pic") && !msgType.equals("plugin"))
										return ;
									// messageBll is created only after the type check. If a later
									// field such as "sender" or "sound" is missing, the exception
									// is caught and the partly filled message is dropped.
									messageBll = new MessageBll(context);
									JSONObject sender=js.getJSONObject("sender");
									message.SetFromUsername(sender.getString("username"));
	                       	 	    message.SetToUsername(user.username);
								    message.SetIsRead(false);
								    // The creation time is the local receive time in milliseconds
								    // as a decimal string, not a time sent by the server.
								    message.SetCreateTime(System.currentTimeMillis()+"");
								    // Only the relation value "friend" marks the message as from a
								    // friend. A missing relation or any other value means
								    // stranger.
								    if(js.has("relation")&&js.getString("relation").equals("friend")){
								    	message.SetIsFriend(true);
								    }
								    else{
								    	message.SetIsFriend(false);
								    }
								    
	                       	 	    String group_id = messageBll.existGroup(sender.getString("username"), application.user.username);
	                				// A plugin message always starts a new group, even from a
	                				// sender that already has one. Other messages reuse the
	                				// sender's existing group.
	                				if (group_id == null || js.getString("type").equals("plugin"))
	                				{
	                					message.SetGroupId(System.currentTimeMillis()+"");
	                				}
	                				else
	                				{
	                					message.SetGroupId(group_id);
	                				}
	                				
	                       	 	    // A plugin message without "link" keeps type 0 and no content
	                       	 	    // or image.
	                       	 	    if(msgType.equals("plugin") && js.has("link")){
	                       	 	    	JSONObject link=js.getJSONObject("link");
	                       	 	 		message.SetImgUrl(link.getString("url"));
	                       	 	 		message.SetContent(link.getString("text"));
	                       	 	    	message.SetType(PLUGIN);
	                       	 	    }
	                       	 	    if(msgType.equals("song")){
		                       	 	    // Song messages need both the "sound" and "want" objects.
		                       	 	    // A missing one throws JSONException, which the catch
		                       	 	    // below handles by dropping the message.
		                       	 	    JSONObject sound=js.getJSONObject("sound");
					        			JSONObject want=js.getJSONObject("want");
		                       	 		message.SetType(SONG);
		                       	 		message.SetTitle(want.getString("song_title"));
		                       	 		message.SetWantId(want.getString("want_id"));
		                       	 		message.SetImgUrl(want.getString("img"));
					        			message.SetVoiceUrl(sound.getString("url"));
					        			message.SetDuration(sound.getString("runtime"));
	                       	 	    }
	                       	 	    if(msgType.equals("message")){
	                       	 	    	JSONObject sound=js.getJSONObject("sound");
					        			message.SetType(MESSAGE);
					        			message.SetVoiceUrl(sound.getString("url"));
					        			message.SetDuration(sound.getString("runtime"));
	                       	 	    }
	                       	 	    if( msgType.equals("text")){
	                       	 	  		message.SetType(TEXT);
			                 			message.SetContent(js.getString("text"));
	                       	 	    }
	                       	 	    
	                       	 	    if( msgType.equals("pic")){
	                       	 	  		message.SetType(PICTURE);
			                 			message.SetImgUrl(js.getString("pic"));
	                       	 	    }
								} catch (JSONException e) {
									e.printStackTrace();
									// Closes the MessageBll only if it was opened, that is, only
									// when the failure came after the type check.
									if (messageBll != null) {
										messageBll.close();
									}
									return;
								}
                       	 	    // 消息体不是JSON时无法处理
                       	 	    if (messageBll == null)
                       	 	    	return;
                         	    list.add(message);
                       	 	    // The message is saved under the logged-in user's name before the
                       	 	    // unread counts are read, so the count includes it.
                       	 	    messageBll.addMessages(list,user.username);
                       	 	   
                       	 	    // The unread count sums stranger and friend messages. msgStr is
                       	 	    // written here and read in case NOTICE on the main thread.
                       	 	    int count = messageBll.getUnreadStrangerMessagesCount(application.user.username);
                       	 	    count += messageBll.getUnreadFriendMessagesCount(application.user.username);
                				messageBll.close();
                				// For example, 2 unread stranger messages and 1 unread friend
                				// message give count 3 and msgStr "你有3条新消息". A count of 0 gives
                				// "", which suppresses the notification.
                				if(count>0){
                					msgStr = "你有"+count+"条新消息";
                				}else{
                					msgStr = "";
                				}
                				
                				UserDal uDal=new UserDal(context);
                				// For a sender not yet in the local user table, the sender's info
                				// is fetched on a ZuoErThread using the user's credentials plus
                				// search_username, and the result goes to the handler. A known
                				// sender goes straight to NOTICE.
                				if(!uDal.Exist(message.GetFromUsername(), application.user.username)){
                					JSONObject data=new JSONObject();
                					try {
										data.put("username", user.username);
										data.put("password", user.password);
										data.put("search_username", message.GetFromUsername());
									} catch (JSONException e) {
										e.printStackTrace();
									}
                					ZuoErThread thread = new ZuoErThread(handler);
                					thread.action = OPT.GET_USERINFO;
                					thread.data = data;
                					thread.start();
                                } else {
                                	handler.sendEmptyMessage(NOTICE);
                                }
                        
                        }
                });
        }
	
	};
}
