/*
 * Shows lawyers in a recycled list. The ViewHolder finds each row's views once, tags itself onto
 * the row and forwards taps on the row's send button to the listener set with setClickListener,
 * with the button tagged by its lawyer. setData, clear and putData change the backing list without
 * refreshing, so callers call notifyDataSetChanged afterwards.
 */
package com.mellatra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellatra.Config;
import com.mellatra.core.util.ViewUtils;
import com.mellatra.lawyer.R;
import com.mellatra.model.ELawyer;
import com.mellatra.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 律师列表项目
 */
public class LawyerListAdapter extends BaseAdapter {

    /**
     * Starts empty so the adapter works when the constructor gets null; a non-null list is used
     * directly, so clear and putData also change the caller's list.
     */
    private List<ELawyer> list = new ArrayList<ELawyer>();
    private LayoutInflater inflater;
    private Context context;
    private View.OnClickListener clickListener;

    public LawyerListAdapter(Context context, int UserID, List<ELawyer> data) {
        if (data != null) {
            list = data;
        }

        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
    }

    public void setData(List<ELawyer> data) {
        list = data;
    }

    public void clear() {
        list.clear();
    }

    public void putData(List<ELawyer> data) {
        list.addAll(data);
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
    public ELawyer getItem(int position) {
        // Positions outside the list give null instead of throwing.
        return (position >= 0 && position < list.size()) ? list.get(position) : null;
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
        ELawyer item = getItem(position);
        // The holder sets itself as the row's tag in its constructor, which is what lets a
        // recycled row read it back here.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.lawyer_item, null);
            ViewHolder lawyerHolder = new ViewHolder(convertView);
            lawyerHolder.DataBind(item);

        } else {
            ViewHolder lawyerHolder = (ViewHolder) convertView.getTag();
            lawyerHolder.DataBind(item);
        }

        return convertView;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    class ViewHolder {
        TextView tag1, tv_userid, tv_nickname, tv_LawFirmName, tv_area, tv_pr;
        ImageView iv_userhead;
        Button btn_sendmind;

        public ViewHolder(View view) {
            this.tag1 = (TextView) view.findViewById(R.id.tag1);
            tv_userid = (TextView) view.findViewById(R.id.tv_userid);
            this.tv_nickname = (TextView) view.findViewById(R.id.tv_nickname);
            this.tv_LawFirmName = (TextView) view.findViewById(R.id.tv_LawFirmName);
            this.tv_area = (TextView) view.findViewById(R.id.tv_area);
            iv_userhead = (ImageView) view.findViewById(com.mellatra.core.R.id.iv_userhead);
            this.tv_pr = (TextView) view.findViewById(R.id.tv_pr);

            this.btn_sendmind = (Button) ViewUtils.findViewById(view, R.id.btn_sendmind);
            // The listener field is read at tap time, so one set after rows are built still gets
            // the clicks.
            this.btn_sendmind.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null)
                        clickListener.onClick(v);
                }
            });
            view.setTag(this);
        }

        public void DataBind(ELawyer item) {
            if (tv_userid != null) {
                // Shows BUserID when positive, else UserID, in parentheses: BUserID 0 and UserID
                // 1024 gives "(1024)".
                tv_userid.setText(String.format("(%1$s)", item.BUserID > 0 ? item.BUserID : item.UserID));
            }
            this.tv_nickname.setText(item.FullName);
            this.tv_LawFirmName.setText(item.LawFirmName);
            this.tv_area.setText(item.RegionName);

            imageLoader.displayImage(Config.getUserFaceUrl(item.UserID), iv_userhead, HeadOptions);

            if (item.PRValue > 0) {
                tv_pr.setText(String.valueOf(item.PRValue));
                tv_pr.setVisibility(View.VISIBLE);
            } else {
                tv_pr.setVisibility(View.GONE);
            }

            // Lets the shared click listener find the lawyer through the clicked view's tag.
            btn_sendmind.setTag(item);
            if (tag1 != null) {
                // Tests bit 0x08: ActivityTag 0x0C gives 0x0C | 0x08 = 0x0C, equal, so the tag
                // shows; 0x04 gives 0x0C, not equal, so it hides.
                if ((item.ActivityTag | 0x08) == item.ActivityTag) {
                    tag1.setVisibility(View.VISIBLE);
                } else {
                    tag1.setVisibility(View.GONE);
                }
            }

        }


    }
}
