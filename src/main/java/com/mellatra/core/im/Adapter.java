/*
 * Feeds a chat message list to an Android list view, choosing for each message a tip row, a
 * bottom-button row, or a text bubble: on the right when the sender equals the adapter's userid,
 * on the left otherwise. Each row view keeps its holder in its tag, and the holder puts the bound
 * Message in the tags of its clickable children, so the inner listeners can read it back and
 * forward taps to the callbacks set on the adapter. getView records every id it renders in ids,
 * and add and put(Message) skip ids already there.
 */
package com.mellatra.core.im;

import android.content.Context;
import android.support.v4.util.LongSparseArray;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mellatra.core.Config;
import com.mellatra.core.R;
import com.mellatra.core.domain.Message;
import com.mellatra.core.util.FetchUtils;
import com.mellatra.core.util.TimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Adapter extends BaseAdapter {

    /**
     * 聊天列表点击触发事件
     */
    public interface OnItemListener {
        /**
         * 事件触发
         */
        public void onClick(View sender, Message item);
    }

    private String tag;
    private List<Message> list;
    private Long userid;
    private String avatarUri;
    public ImageLoader imageLoader;
    /**
     * Holds ids of messages already rendered by getView, not of messages merely added, so adding
     * the same message twice before it is shown stores it twice.
     */
    private LongSparseArray<Long> ids;
    private boolean hideLeftFace;
    private boolean hideRightFace;
    private boolean hideRightUserId;
    private boolean lawyer;
    private boolean showTimeTip;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Each is called on a tap on an avatar; while null, avatar taps do nothing.
     */
    private OnItemListener[] ButtonListeners;
    private OnBodyListener onBodyListener;
    private OnBodyLongClickListener onBodyLongClickListener;
    private DisplayImageOptions imageOptions;

    public Adapter(Context context) {
        tag = Adapter.class.getSimpleName();
        list = new ArrayList<Message>();
        // Until setUserid is called, only messages whose sender id equals 0 show on the right.
        userid = (long) 0;
        imageLoader = ImageLoader.getInstance();
        ids = new LongSparseArray<Long>();
        showTimeTip = true;
        this.context = context;
        inflater = LayoutInflater.from(this.context.getApplicationContext());
        imageOptions = Config.getHeadOption();
    }

    public void setButtonListeners(OnItemListener... ButtonListeners) {
        this.ButtonListeners = ButtonListeners;
    }

    /**
     * Also forgets the rendered ids, so messages seen before can be added again.
     */
    public void clear() {
        list.clear();
        ids = new LongSparseArray<Long>();
        this.notifyDataSetChanged();
    }

    /**
     * Does not call notifyDataSetChanged, so callers batching several adds must notify afterwards;
     * put(Message) is the notifying variant.
     */
    public void add(Message item) {
        Log.d(tag, "插入数据" + item.getId());
        if (!exists(item.getId()))
            this.list.add(item);
        else
            Log.d(tag, "数据已存在");
    }

    public void put(Message item) {
        Log.d(tag, "插入数据" + item.getId());
        if (!exists(item.getId())) {
            this.list.add(item);
            this.notifyDataSetChanged();
        } else {
            Log.d(tag, "数据已存在");
        }
    }

    public boolean exists(Long id) {
        return ids.indexOfKey(id) >= 0;
    }

    /**
     * Appends the whole list with no duplicate check against ids.
     */
    public void put(List<Message> item) {
        this.list.addAll(item);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.list.size();
    }

    @Override
    public Message getItem(int position) {
        // Out-of-range positions give null; getView relies on this when it asks for the message
        // before position 0.
        return position >= 0 && position < getCount() ? this.list.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // No bounds check here, unlike getItem.
        return this.list.get(position).getId();
    }

    private View BindTip(View v, Message item) {
        // A recycled view is reused only if it already carries a TipHolder; anything else is
        // replaced by a fresh inflation, whose holder constructor stores itself in the tag.
        if (v == null || !(v.getTag() instanceof TipHolder)) {
            v = inflater.inflate(R.layout.chatting_item_tip, null);
            new TipHolder(v).DataBind(item);
        } else {
            ((TipHolder) v.getTag()).DataBind(item);
        }
        return v;
    }

    private View BindText(View v, Message item, boolean showTime) {
        // The side is fixed by comparing the sender with userid; a recycled view from the other
        // side or another row kind is discarded and re-inflated.
        boolean isRight = item.getFromUserid().equals(getUserid());
        if (v == null) {
            if (isRight) {
                v = inflater.inflate(R.layout.chatting_item_msg_right_text1, null);
                new RightTextHolder(v).DataBind(item, showTime);
            } else {
                v = inflater.inflate(R.layout.chatting_item_msg_left_text1, null);
                new LeftTextHolder(v).DataBind(item, showTime);
            }
        } else {
            if (isRight) {
                if (!(v.getTag() instanceof RightTextHolder)) {
                    v = inflater.inflate(R.layout.chatting_item_msg_right_text1, null);
                    new RightTextHolder(v).DataBind(item, showTime);
                } else
                    ((RightTextHolder) v.getTag()).DataBind(item, showTime);
            } else {
                if (!(v.getTag() instanceof LeftTextHolder)) {
                    v = inflater.inflate(R.layout.chatting_item_msg_left_text1, null);
                    new LeftTextHolder(v).DataBind(item, showTime);
                } else
                    ((LeftTextHolder) v.getTag()).DataBind(item, showTime);
            }
        }
        return v;
    }

    private boolean showTime(Date dt1, Date dt2) {
        // True when there is no previous date, or when both dates exist and the current one is
        // more than 60000 ms after the previous. With the previous at 10:00:00, a message at
        // 10:00:59 differs by 59000 and hides the time, one at 10:01:01 differs by 61000 and shows
        // it; a missing or earlier current date hides it.
        return !(dt2 != null && (dt1 == null || dt1.getTime() - dt2.getTime() <= 60000));
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        Message item = getItem(position);
        // Type 11 gets its body overwritten with a notice that the image is hidden for privacy;
        // the Message in the list is changed itself, so later reads see the notice too.
        if (item.getMsgType() == 11) {
            item.setBody("[为保护隐私，图片内容被隐藏]");
        }
        // Recording the id here is what makes later add and put calls treat this message as a
        // duplicate.
        ids.put(item.getId(), item.getId());
        Message prevItem = getItem(position - 1);
        boolean showTime = showTime(item.getCreated(), prevItem != null ? prevItem.getCreated() : null);
        // Types 20, 999, 1104 and 1202 share the tip layout, 30 uses the bottom-button layout, and
        // every other type becomes a text bubble, the only row kind that uses showTime.
        switch (item.getMsgType()) {
            case 20:
                v = BindTip(v, item);
                break;
            case 30:
                v = BindBottomButton(v, item);
                break;
            case 999:
                v = BindTip(v, item);
                break;
            case 1104:
                v = BindTip(v, item);
                break;
            case 1202:
                v = BindTip(v, item);
                break;
            default:
                v = BindText(v, item, showTime);
                break;
        }
        return v;
    }

    public Long getUserid() {
        return userid;
    }

    public void setUserid(Long userid) {
        this.userid = userid;
    }

    public String getAvatarUri() {
        return avatarUri;
    }

    public void setAvatarUri(String avatarUri) {
        this.avatarUri = avatarUri;
    }

    private View BindBottomButton(View v, Message item) {
        if (v == null || !(v.getTag() instanceof BottomButtonHolder)) {
            v = inflater.inflate(R.layout.chatting_item_bottom_button, null);
            new BottomButtonHolder(v).DataBind(item);
        } else {
            ((BottomButtonHolder) v.getTag()).DataBind(item);
        }
        return v;
    }

    public String getLeftAvatarUri(Message item) {
        // Every {userid} in the template becomes the sender id, so a/{userid}/b for sender 42
        // gives a/42/b; with no template set this throws, which the holders' try blocks catch.
        return getAvatarUri().replaceAll("\\{userid\\}", String.valueOf(item.getFromUserid()));
    }

    public String getRightAvatarUri(Message item) {
        // Uses the adapter's own userid, which for right-side rows equals the sender.
        return getAvatarUri().replaceAll("\\{userid\\}", String.valueOf(this.getUserid()));
    }

    public boolean isHideLeftFace() {
        return hideLeftFace;
    }

    public void setHideLeftFace(boolean hideLeftFace) {
        this.hideLeftFace = hideLeftFace;
    }

    public boolean isHideRightFace() {
        return hideRightFace;
    }

    public void setHideRightFace(boolean hideRightFace) {
        this.hideRightFace = hideRightFace;
    }

    public boolean isLawyer() {
        return lawyer;
    }

    public void setLawyer(boolean lawyer) {
        this.lawyer = lawyer;
    }

    public boolean isShowTimeTip() {
        return showTimeTip;
    }

    public void setShowTimeTip(boolean showTimeTip) {
        this.showTimeTip = showTimeTip;
    }

    public OnBodyListener getOnBodyListener() {
        return onBodyListener;
    }

    public void setOnBodyListener(OnBodyListener onBodyListener) {
        this.onBodyListener = onBodyListener;
    }

    public OnBodyLongClickListener getOnBodyLongClickListener() {
        return onBodyLongClickListener;
    }

    public void setOnBodyLongClickListener(OnBodyLongClickListener onBodyLongClickListener) {
        this.onBodyLongClickListener = onBodyLongClickListener;
    }

    public boolean isHideRightUserId() {
        return this.hideRightUserId;
    }

    public void setHideRightUserId(boolean hideRightUserId) {
        this.hideRightUserId = hideRightUserId;
    }

    class BodyLongClickListener implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View v) {
            // Returns false when no callback is set, leaving the long click unconsumed.
            boolean result = false;
            if (onBodyLongClickListener != null) {
                // The tapped child's tag holds the Message set by DataBind, not the holder stored
                // on the row view.
                Message bean = (Message) v.getTag();
                result = onBodyLongClickListener.onLongClick(v, bean);
            }
            return result;
        }
    }

    class BodyListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (onBodyListener != null) {
                Message bean = (Message) v.getTag();
                onBodyListener.onClick(v, bean);
            }
        }
    }

    class ItemListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (ButtonListeners != null) {
                Message bean = (Message) v.getTag();
                // Every registered listener receives the same tap, in the order they were passed
                // to setButtonListeners.
                for (OnItemListener item : ButtonListeners) {
                    item.onClick(v, bean);
                }
            }
        }
    }

    class LeftTextHolder extends TextHolder {
        /**
         * Face visibility is decided once here, so toggling hideLeftFace later affects only newly
         * inflated rows, though DataBind checks it again before loading an image.
         */
        public LeftTextHolder(View v) {
            super(v);
            if (isHideLeftFace()) {
                this.iv_face.setVisibility(View.GONE);
            }
            v.setTag(this);
        }

        public void DataBind(Message item, boolean showTime) {
            // The relative time line appears only when the adapter allows time tips and showTime
            // chose it for this position.
            if (isShowTimeTip() && showTime) {
                this.tv_time.setText(TimeUtils.twoDateDistance(item.getCreated()));
                this.tv_time.setVisibility(View.VISIBLE);
            } else {
                this.tv_time.setVisibility(View.GONE);
            }
            this.tv_body.setText(item.getBody());
            this.tv_body.setTag(item);
            // When the adapter is not in lawyer mode, the sender name goes through
            // FetchUtils.getLawyerName; in lawyer mode it is shown as is. The line is HTML, hence
            // the &nbsp; spacing.
            String tmp = String.format("%1$s (%2$s)", !isLawyer()
                    ? FetchUtils.getLawyerName(item.getFromUserName()) : item.getFromUserName(), item.getFromUserid());
            tmp += "&nbsp;&nbsp;&nbsp;" + TimeUtils.toString(item.getCreated(), "yyyy-MM-dd HH:mm:ss");
            this.tv_nickName.setText(Html.fromHtml(tmp));
            this.iv_face.setTag(item);
            if (!isHideLeftFace()) {
                try {
                    // Load failures, including an unset avatar template, are caught and printed so
                    // one row cannot stop the list from drawing.
                    imageLoader.displayImage(getLeftAvatarUri(item), this.iv_face, imageOptions);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    class RightTextHolder extends TextHolder {
        public RightTextHolder(View v) {
            super(v);
            v.setTag(this);
            if (isHideRightFace()) {
                this.iv_face.setVisibility(View.GONE);
            } else {
                this.iv_face.setVisibility(View.VISIBLE);
            }
        }

        public void DataBind(Message item, boolean showTime) {
            if (isShowTimeTip() && showTime) {
                this.tv_time.setText(TimeUtils.twoDateDistance(item.getCreated()));
                this.tv_time.setVisibility(View.VISIBLE);
            } else {
                this.tv_time.setVisibility(View.GONE);
            }
            // The status line is always hidden on this side.
            this.tv_status.setVisibility(View.GONE);
            this.tv_body.setText(item.getBody());
            this.tv_body.setTag(item);
            this.iv_face.setTag(item);
            String tmp = "";
            // With hideRightUserId set only the timestamp remains; otherwise a null name shows as
            // empty before the id, and name A with id 7 gives A (7) followed by the time.
            if (!isHideRightUserId())
                tmp += String.format("%1$s (%2$s) &nbsp;&nbsp;&nbsp;", item.getFromUserName() == null
                        ? "" : item.getFromUserName(), item.getFromUserid());
            tmp += TimeUtils.toString(item.getCreated(), "yyyy-MM-dd HH:mm:ss");
            this.tv_nickName.setText(Html.fromHtml(tmp));
            if (!isHideRightFace()) {
                try {
                    imageLoader.displayImage(getRightAvatarUri(item), this.iv_face, imageOptions);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    class TextHolder {
        public TextView tv_time;
        public TextView tv_status;
        public TextView tv_nickName;
        public TextView tv_body;
        public ImageView iv_face;
        public View ll1;
        public View ll2;
        public boolean isComMsg = true;
        public ProgressBar pb_progressBar;

        public TextHolder(View v) {
            this.tv_time = (TextView) v.findViewById(R.id.tv_time);
            this.tv_status = (TextView) v.findViewById(R.id.tv_status);
            this.tv_nickName = (TextView) v.findViewById(R.id.tv_nickName);
            this.tv_body = (TextView) v.findViewById(R.id.tv_body);
            this.iv_face = (ImageView) v.findViewById(R.id.iv_face);
            this.ll1 = v.findViewById(R.id.ll1);
            this.ll2 = v.findViewById(R.id.ll2);
            // Avatar taps go to the ButtonListeners, body taps and long taps to the body
            // callbacks.
            iv_face.setOnClickListener(new ItemListener());
            tv_body.setOnClickListener(new BodyListener());
            tv_body.setOnLongClickListener(new BodyLongClickListener());
        }
    }

    class TipHolder {
        private TextView tv_body;

        public TipHolder(View v) {
            this.tv_body = (TextView) v.findViewById(R.id.tv_body);
            tv_body.setOnClickListener(new BodyListener());
            tv_body.setOnLongClickListener(new BodyLongClickListener());
            v.setTag(this);
        }

        public void DataBind(Message item) {
            // Tip bodies are rendered as HTML, unlike text bubbles, which show the body as plain
            // text.
            this.tv_body.setText(Html.fromHtml(item.getBody()));
            this.tv_body.setTag(item);
        }
    }

    class BottomButtonHolder {
        private TextView tv_body;

        public BottomButtonHolder(View v) {
            // Same binding as TipHolder, but on the bottom-button layout.
            this.tv_body = (TextView) v.findViewById(R.id.tv_body);
            tv_body.setOnClickListener(new BodyListener());
            tv_body.setOnLongClickListener(new BodyLongClickListener());
            v.setTag(this);
        }

        public void DataBind(Message item) {
            this.tv_body.setText(Html.fromHtml(item.getBody()));
            this.tv_body.setTag(item);
        }
    }

    /**
     * Receives a tap on a message body together with the Message bound to it.
     */
    public interface OnBodyListener {
        public void onClick(View v, Message item);
    }

    /**
     * The returned value is handed back to the view, so true consumes the long click.
     */
    public interface OnBodyLongClickListener {
        public boolean onLongClick(View v, Message item);
    }
}
