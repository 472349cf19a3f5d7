/*
 * Shows the signed-in user's collected songs in a pull-to-refresh list backed by a local database.
 * Each resume rebuilds the list from the database through getData. A pull starts a server fetch,
 * and the handler stores its reply in the database before calling getData again. A long press asks
 * for confirmation and sends a delete to the server; only a successful reply removes the song from
 * the database and the list. Network calls run on ZuoErThread instances that report back through
 * the handler, so list and view changes happen in dispatchMessage.
 */
package com.garnoria.android.action;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatActivity;
import com.garnoria.android.R;
import com.garnoria.android.application.ZuoErApplication;
import com.garnoria.android.custom.widget.CustomDialog;
import com.garnoria.android.custom.widget.FriendListView;
import com.garnoria.android.dal.CollectSongDal;
import com.garnoria.android.dal.UserDal;
import com.garnoria.android.model.MessageModel;
import com.garnoria.android.thread.ZuoErThread;
import com.garnoria.android.util.ImageSize;
import com.garnoria.android.util.OPT;
import com.garnoria.android.util.SynGetImg;
import com.garnoria.android.util.TOOLS;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * 收听收藏列表
 */
public class ZuoErCollectSongAction extends StatActivity {
	private FriendListView listview = null;
	private MsgAdapter adapter;
	private LayoutInflater inflater;
	private ArrayList<MessageModel> list;
	ZuoErCollectSongAction context=this;
	ZuoErApplication application=null;
	private Button rightBtn;
	TextView title=null;
	ProgressDialog progressDialog;
	CustomDialog dialog = null;
	/**
	 * Row chosen for deletion; a long press sets it and a successful delete resets it to -1, which
	 * means nothing is pending.
	 */
	private int index=-1;
	/**
	 * The title bar is turned off before any content view is set, which Android requires for
	 * window features.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//去掉标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		application=(ZuoErApplication) getApplication();
		// Without a signed-in user the screen closes without building its views.
		if(application==null||application.user==null){
			finish();
		}else{
            setContentView(R.layout.zuoer_collect_song);
            init();
		}
	}
    @Override
    public void onResume() {
        // The list is rebuilt from the database on every resume, so songs changed on other screens
        // show up on return.
        getData();
        super.onResume();
    }
	void init(){
		rightBtn=(Button) findViewById(R.id.top_right_btn);
		title=(TextView) findViewById(R.id.center_title);
		rightBtn.setVisibility(View.GONE);
		title.setText("我的收藏");
		inflater = getLayoutInflater();
		list=new ArrayList<MessageModel>();
		listview = (FriendListView) findViewById(R.id.zuoer_collect_song_list);
        adapter=new MsgAdapter();
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(onItemClickListener);
		listview.setOnItemLongClickListener(onItemLongClickListener);
		// 设置刷新监听事件
		listview.setOnRefreshListener(new FriendListView.OnRefreshListener() {
					public void onRefresh(FriendListView listView) {
                        getCollectSong();
					}
				});
		// One dialog is reused for every delete; the chosen row travels through index rather than
		// through the dialog.
		dialog = new CustomDialog(context);
		dialog.setTitle("提示");
		dialog.setBtn1("确定", dialogClickListener);
		dialog.setBtn2("取消", dialogClickListener);
		dialog.setMessage("取消收藏该歌曲?");

		progressDialog = new ProgressDialog(context);
		progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);
	}

    /**
     * Asks the server for the full collection using the user's credentials; the reply reaches the
     * handler, whose list case syncs it into the database.
     */
    protected void getCollectSong() {
        JSONObject js = new JSONObject();
        try {
            js.put("user_id", application.user.user_id);
            js.put("password", application.user.password);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        ZuoErThread thread = new ZuoErThread(handler);
        thread.action = OPT.GET_COLLECT_SONG;
        thread.data = js;
        thread.start();
    }
    /**
     * position is an index into list, not a raw view position; the handler's delete case removes
     * the same index once the server confirms.
     */
    protected void delCollectSong(int position) {
        JSONObject js = new JSONObject();
        try {
            js.put("user_id", application.user.user_id);
            js.put("password", application.user.password);
            js.put("collect_id", list.get(position)._collect_id);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        ZuoErThread thread = new ZuoErThread(handler);
        thread.action = OPT.DEL_COLLECT_SONG;
        thread.data = js;
        thread.start();
    }

    /**
     * Caches a row's child views in its tag, so recycled rows skip findViewById.
     */
    static class FriendMsgHolder {
        ImageView img;
        TextView name;
        TextView time;
        TextView in_song_name;
        TextView out_song_name;
        TextView to_user_name;
        LinearLayout in_content;
        LinearLayout out_content;
    }
    public class MsgAdapter extends BaseAdapter implements SynGetImg.CallBack {
        public MsgAdapter() {
        }
        /**
         * One loader is shared by all rows; loads that finish later come back through
         * imageCallBack.
         */
        public SynGetImg synGetImg = new SynGetImg(application);

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FriendMsgHolder holder;
            if (convertView == null) {
                holder = new FriendMsgHolder();
                convertView = inflater.inflate(R.layout.zuoer_collect_song_item, null);
                holder.img = (ImageView) convertView.findViewById(R.id.zuoer_collect_song_item_img);
                holder.name = (TextView) convertView.findViewById(R.id.zuoer_collect_song_item_name);
                holder.time = (TextView) convertView.findViewById(R.id.zuoer_collect_song_item_time);
                holder.in_song_name = (TextView) convertView.findViewById(R.id.zuoer_collect_song_item_song_title_in);
                holder.out_song_name = (TextView) convertView.findViewById(R.id.zuoer_collect_song_item_song_title_out);
                holder.to_user_name = (TextView) convertView.findViewById(R.id.zuoer_collect_song_item_to_name);
                holder.in_content=(LinearLayout) convertView.findViewById(R.id.zuoer_collect_song_item_in);
                holder.out_content=(LinearLayout) convertView.findViewById(R.id.zuoer_collect_song_item_out);
                convertView.setTag(holder);
            } else {
                holder = (FriendMsgHolder) convertView.getTag();
            }
            final MessageModel bean = list.get(position);
            holder.name.setText(bean.GetFromUserInfo().name);
            // The default head is set first, so a recycled row never keeps the previous person's
            // avatar while this one loads.
            holder.img.setImageResource(R.drawable.user_default_head);
            // imageCallBack finds the row by this tag. The position suffix keeps rows that share
            // an avatar apart, and a row reused for another position no longer matches.
            holder.img.setTag(bean.GetFromUserInfo().avatar + ImageSize.SMALL_IMG+position);

            SoftReference<Drawable> localDrawable = synGetImg.getImagesync(
                    bean.GetFromUserInfo().avatar + ImageSize.SMALL_IMG,
                    position+"", ImageSize.RECT_5, this);
            // A cached drawable is shown at once; otherwise the default head stays until
            // imageCallBack supplies one.
            if (localDrawable != null && localDrawable.get() != null) {
                holder.img.setImageDrawable(localDrawable.get());
            }

            holder.time.setText(TOOLS.getShortDate(bean.GetCreateTime()));
            // Songs the user sent show the outgoing layout with the recipient's name; all others
            // show the incoming layout.
            if(bean.GetFromUsername().equals(application.user.username)){
                holder.in_content.setVisibility(View.GONE);
                holder.out_content.setVisibility(View.VISIBLE);
                holder.out_song_name.setText(bean.GetTitle());
                holder.to_user_name.setText(bean.GetToUsername());
            }else{
                holder.in_content.setVisibility(View.VISIBLE);
                holder.out_content.setVisibility(View.GONE);
                holder.in_song_name.setText(bean.GetTitle());
            }
            return convertView;
        }

        @Override
        public void imageCallBack(String TAG, SoftReference<Drawable> drawable) {
            ImageView imageView = (ImageView) listview.findViewWithTag(TAG);
            // Nothing happens if the row has scrolled away or the soft reference was already
            // cleared.
            if (imageView != null && drawable != null
                    && drawable.get() != null) {
                imageView.setImageDrawable(drawable.get());
            }
        }
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            MessageModel model=list.get(position);
            Intent intent=new Intent();
            intent.setClass(context,ZuoerHearSongAction.class);
            Bundle bundle = new Bundle();
            // The model is carried in a Bundle stored under the extra "info", so the receiving
            // screen must read that bundle first and then "info" inside it.
            bundle.putSerializable("info", model);
            intent.putExtra("info", bundle);
            startActivity(intent);
        }
    };

    private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            dialog.show();
            // The stored index is one less than the view position, so a long press on position 1
            // selects list entry 0.
            index=position-1;
            return true;
        }
    };

    DialogInterface.OnClickListener dialogClickListener=new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog,  int which) {
            // Only the confirm button acts; the progress dialog stays up until the handler's
            // delete case or case 0 dismisses it.
            if(which == DialogInterface.BUTTON_POSITIVE)
            {
                progressDialog.show();
                delCollectSong(index);
            }
        }
    };


    // 动作：删除收藏歌曲
    private final static int ZUOER_DELETE_COLLECT_SONG = -227;

    // 动作：获取收藏歌曲
	private final static int ZUOER_GET_COLLECT_SONG_LIST = -225;

    // 动作：查询用户
    private final static int USER_INFO = -204;

	Handler handler = new Handler() {
		// Overriding dispatchMessage means every message lands here directly; msg.arg1 of 1 picks
		// the success branch in the list and delete replies.
		public void dispatchMessage(android.os.Message msg) {
			switch (msg.what) {
            case ZUOER_GET_COLLECT_SONG_LIST:
                // Any list reply ends a pull-to-refresh, whether or not songs came back.
                if (listview.isRefreshing()) {
                    listview.completeRefreshing();
                }

                if (msg.arg1 == 1) {
                    CollectSongDal cDal = new CollectSongDal(context);
                    // The server list is first written to the database and the screen is then
                    // redrawn from it, since getData is the only place rows are added.
                    cDal.SynchronyData2DB((List<MessageModel>)msg.obj, application.user.username);
                    cDal.Close();
                    getData();
                } else {
                    TOOLS.showMsg(context, "您还没有收藏歌曲");
                }
                break;
            case ZUOER_DELETE_COLLECT_SONG:
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (msg.arg1 == 1) {
                    // The index check covers an earlier reply having already reset it. The song is
                    // deleted locally by its collect id and then removed from the list at the same
                    // index.
                    if (index != -1) {
                        CollectSongDal cDal = new CollectSongDal(context);
                        cDal.deleteSong(String.valueOf(list.get(index)._collect_id));
                        cDal.Close();
                        list.remove(index);
                        adapter.notifyDataSetChanged();
                        // Cleared so a later reply cannot remove a second row.
                        index=-1;
                        TOOLS.showMsg(context, "删除成功");
                    }
                } else {
                    TOOLS.showMsg(context, "删除失败");
                }
                break;
            case USER_INFO:
                UserDal dal = new UserDal(context);
                // Storing the looked-up users lets the next getData find sender info for songs it
                // skipped before.
                dal.SynchronyData2DB((List)msg.obj, application.user.username);
                dal.Close();
                getData();
                break;

            // Case 0 only clears the refresh spinner and the progress dialog, without touching the
            // list.
            case 0:
                if (listview.isRefreshing()) {
                    listview.completeRefreshing();
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                break;
            default:
                break;
			}
		}
	};
    /**
     * Empties list and refills it from the database for the current user. Songs without sender
     * info are left out, and each starts its own user lookup, even when several share a sender.
     * The USER_INFO reply stores the user and calls getData again, which then includes those
     * songs. With no stored songs the list simply ends up empty.
     */
    public void getData() {
        if (list != null && list.size() > 0) {
            // removeAll with the list itself empties it in place, keeping the same object the
            // adapter reads.
            list.removeAll(list);
        }
        if (list == null) {
            list = new ArrayList<MessageModel>();
        }
        CollectSongDal collectDal = new CollectSongDal(context);
        List<MessageModel> collectSongList=collectDal.getCollectSongList(application.user.username);
        if(collectSongList!=null&&collectSongList.size()>0){
            for (int i = 0; i < collectSongList.size(); i++) {
                if(collectSongList.get(i).GetFromUserInfo()==null){
                    // 缺少发送者信息时先查询用户
                    JSONObject userJs = new JSONObject();
                    try {
                        userJs.put("username", application.user.username);
                        userJs.put("password", application.user.password);
                        userJs.put("search_username", collectSongList.get(i).GetFromUsername());
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    ZuoErThread thread = new ZuoErThread(handler);
                    thread.action = OPT.GET_USERINFO;
                    thread.data = userJs;
                    thread.start();
                }else{
                    list.add(collectSongList.get(i));
                }
            }
        }
        adapter.notifyDataSetChanged();
        collectDal.Close();
    }

    public void onBack(View view) {
        finish();
    }
}
