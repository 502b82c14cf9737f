/*
 * Shows a friend list grouped by the letter in each EFriend's Alif field, with a letter header
 * above the first row of each group. InitData scans the list once, filling the caller's
 * alphaIndexer map and the sections array with each group's letter and first position, so a side
 * index can jump to a group; setData reruns it after swapping the list. getView draws each row,
 * and when a friend's name is neither on the friend nor cached locally it starts getUserInfo,
 * which fetches the profile in the background, stores it and redraws the list.
 */
package com.mellatra.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellatra.Config;
import com.mellatra.bll.Friend;
import com.mellatra.bll.UserInfo;
import com.mellatra.lawyer.R;
import com.mellatra.model.EFriend;
import com.mellatra.model.EUserInfo;
import com.mellatra.widget.BaseAdapter;

import java.util.HashMap;
import java.util.List;

/**
 * 好友列表项目
 */
public class FriendListAdapter extends BaseAdapter {
    /**
     * Maps each letter to its group's first row; InitData clears and refills the caller's map, so
     * the caller sees this adapter's grouping.
     */
    public HashMap<String, Integer> alphaIndexer;
    /**
     * Same length as the list; holds a letter only at a group's first position and null elsewhere.
     */
    public String[] sections;
    private List<EFriend> list;
    private LayoutInflater inflater;
    private Context context;
    private Friend friend;
    private UserInfo userinfo;
    private Boolean isLoadUserInfo = false;

    public FriendListAdapter(Context context, int UserID, List<EFriend> data, HashMap<String, Integer> alphaIndexer) {
        this.list = data;
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        userinfo = new UserInfo(this.context);
        friend = new Friend(this.context);

        this.alphaIndexer = alphaIndexer;
        InitData();
    }

    private void InitData() {
        sections = new String[list.size()];
        alphaIndexer.clear();
        // For letters A, A, B: position 0 differs from the " " sentinel, so A maps to 0; position
        // 2 differs from A, so B maps to 2; sections becomes [A, null, B].
        for (int i = 0; i < list.size(); i++) {
            // 当前汉语拼音首字母
            String currentStr = list.get(i).Alif;
            // 上一个汉语拼音首字母，如果不存在为“ ”
            String previewStr = (i - 1) >= 0 ? list.get(i - 1).Alif : " ";
            if (!previewStr.equals(currentStr)) {
                String name = list.get(i).Alif;
                alphaIndexer.put(name, i);
                sections[i] = name;
            }
        }

    }

    /**
     * 设置新的联系人列表
     *
     * @param data
     */

    public void setData(List<EFriend> data) {
        list = data;
        this.InitData();
    }

    /**
     * 获取列表的项
     */
    @Override
    public int getCount() {
        return list.size();
    }

    /**
     * 获取列表项的数据
     *
     * @param position
     * @return
     */
    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    /**
     * 获取列表项数据的ID
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * 为列表指定布局文件以及显示内容
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call rather than reusing convertView.
        convertView = inflater.inflate(R.layout.chat_friend_item, null);
        ViewHolder holder = new ViewHolder();
        holder.alpha = (TextView) convertView.findViewById(R.id.alpha);
        holder.name = (TextView) convertView.findViewById(R.id.tv_nickname);
        holder.vUserHead = (ImageView) convertView.findViewById(com.mellatra.core.R.id.iv_userhead);
        holder.ll_alpha = convertView.findViewById(R.id.ll_alpha);
        convertView.setTag(holder);

        EFriend e = list.get(position);

        // A positive Icon is used as a drawable resource id on an orange background; otherwise the
        // avatar is loaded from the peer's face URL.
        if (e.Icon > 0) {
            holder.vUserHead.setImageResource(e.Icon);
            holder.vUserHead.setBackgroundColor(context.getResources().getColor(com.mellatra.core.R.color.orange));
        } else {
            imageLoader.displayImage(Config.getUserFaceUrl(e.PeerUserID), holder.vUserHead, HeadOptions);
        }

        holder.name.setText(getNickName(e));

        String currentStr = e.Alif;
        String previewStr = (position - 1) >= 0 ? list.get(position - 1).Alif : " ";
        // Rows with a negative FriendID never get a header; the others get one only when their
        // letter differs from the previous row's, the same test InitData uses.
        if (e.FriendID < 0) {
            holder.ll_alpha.setVisibility(View.GONE);
        } else {
            if (!previewStr.equals(currentStr)) {
                holder.ll_alpha.setVisibility(View.VISIBLE);
                holder.alpha.setText(currentStr);
            } else {
                holder.ll_alpha.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    /**
     * Uses the friend's NickName, else the locally cached name, else the peer's numeric ID. A null
     * from the cache means no local record, so a remote fetch starts and the ID shows meanwhile;
     * an empty cached name falls back to the ID without fetching.
     */
    private String getNickName(EFriend e) {
        String temp = "";
        if (!TextUtils.isEmpty(e.NickName)) {
            temp = e.NickName;
        } else {
            temp = userinfo.getNickName(e.PeerUserID);
            if (temp == null) {
                this.getUserInfo(e.FriendID, e.PeerUserID);
                temp = String.valueOf(e.PeerUserID);
            } else {
                if (TextUtils.isEmpty(temp)) {
                    temp = String.valueOf(e.PeerUserID);
                }
            }
        }

        return temp;
    }

    /**
     * 获取用户信息
     *
     * @param UserID
     */

    public void getUserInfo(final int FriendID, final int UserID) {
        // Only one fetch runs at a time; calls made while the flag is set return at once and are
        // not queued, so another friend is retried only when getView reaches it again.
        if (this.isLoadUserInfo)
            return;
        this.isLoadUserInfo = true;
        new AsyncTask<Integer, Void, Boolean>() {
            EUserInfo model = null;

            @Override
            protected Boolean doInBackground(Integer... params) {
                try {

                    model = userinfo.getRemoteItem(UserID);
                    if (model != null)
                        return true;
                    else
                        return false;
                } catch (Exception ex) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Cleared before the result check, so a failed fetch still lets the next one
                // start.
                isLoadUserInfo = false;
                // On success with a positive UserID the profile is stored, the friend's nickname
                // is set from NickName or, when that is empty, RealName, and the list redraws.
                if (result && model.UserID > 0) {
                    userinfo.Insert(model);
                    friend.setNickName(FriendID, TextUtils.isEmpty(model.NickName) ? model.RealName : model.NickName);
                    notifyDataSetChanged();
                }
            };

        }.execute(UserID, null, null);
    }

    class ViewHolder {
        TextView name;
        TextView alpha;
        ImageView vUserHead;
        View ll_alpha;
    }

}
