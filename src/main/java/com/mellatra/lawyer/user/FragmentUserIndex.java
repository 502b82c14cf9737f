/*
 * Shows the user home list from the config array "user_home_item_v1", or from a built-in two-entry
 * array when that key is missing. Tapping a row starts the intent that HomeItemAdapter builds for
 * that position. A tip line invites sign-up when the user id is below 1 and offers sharing
 * otherwise; tapping it opens LogonActivity or the share panel. Init refreshes the tip on view
 * creation and on every resume, and page start and end are reported to MobclickAgent under
 * PageName.
 */
package com.mellatra.lawyer.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.umeng.analytics.MobclickAgent;
import com.mellatra.Fetch;
import com.mellatra.adapter.HomeItemAdapter;
import com.mellatra.bll.Config;
import com.mellatra.lawyer.LogonActivity;
import com.mellatra.lawyer.R;

import org.json.JSONArray;
import org.json.JSONException;

public class FragmentUserIndex extends BaseFragment implements
        AdapterView.OnItemClickListener {

    private ViewHolder holder;

    private Context context;

    private Config config;

    private HomeItemAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PageName = "用户版首页";
        context = getActivity();
        config = new Config(getActivity());
        JSONArray json = config.getJSONArray("user_home_item_v1");
        if (json == null) {
            try {
                // The literal uses unquoted keys, which the lenient org.json tokenizer accepts;
                // each entry carries a title, subtitle, icon name and args.
                json = new JSONArray(
                        "[{title:\"免费咨询\",subtitle:\"非即时在线回复,若紧急请选其他.\",icon:\"user_icon4\",args:{TypeID:4,IsFree:true}},{title:\"电话咨询\",subtitle:\"电话语音咨询,更方便快捷.\",icon:\"user_icon2\",args:{TypeID:0,GroupID:1}}]");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        adapter = new HomeItemAdapter(context, json);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_index, container,
                false);
        ActionBar actionBar = (ActionBar) view.findViewById(R.id.actionBar1);
        actionBar.setTitle("律伴");
        actionBar.setHomeAction(new com.mellatra.lawyer.BaseFragment.HomeAction());
        actionBar.addAction(new com.mellatra.lawyer.BaseFragment.ShareAction());

        holder = new ViewHolder(view);

        // Called here and again in onResume; holder is set just above, so the tip is filled on
        // first display.
        Init();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(PageName);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(PageName);
        Init();
    }

    public void Init() {
        // Skips the update when it is called before onCreateView has built the views.
        if (holder != null) {

            // Runs before the login check so the tip reflects the reloaded state.
            ReLoadSharedPreferences();
            if (app.getUserID() < 1) {
                holder.tip1.setText("我的随身律师团，注册使用更方便！");
                holder.tip1.setVisibility(View.VISIBLE);
            } else {
                holder.tip1.setText("一键分享给您的朋友");
                holder.tip1.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The position indexes the adapter's JSON entries, so the first row uses the first array
        // element.
        Intent intent = adapter.getIntent(position);
        startActivity(intent);
    }

    class ViewHolder {
        ListView listView1;
        TextView tip1;

        public ViewHolder(View v) {
            listView1 = (ListView) v.findViewById(R.id.listView1);
            listView1.setAdapter(adapter);
            listView1.setOnItemClickListener(FragmentUserIndex.this);
            tip1 = (TextView) v.findViewById(R.id.tip1);

            tip1.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    R.drawable.arrow_right5, 0);
            tip1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The login state is checked at click time, not when the tip text was set, so
                    // a login made since the last Init is respected.
                    if (app.getUserID() < 1) {// 未登录
                        Intent intent = new Intent(getActivity(),
                                LogonActivity.class);
                        intent.putExtra("callback", 0);
                        // Request code 1005 with callback 0, unlike FragmentIndex, which passes
                        // callback 1.
                        startActivityForResult(intent,
                                1005);
                    } else {
                        // Opens the share panel titled with the app name, with empty text fields.
                        Fetch.getUMSocialService(
                                getActivity(), getString(R.string.app_name),
                                "", "", 0).openShare(getActivity(), false);
                    }
                }
            });
        }
    }
}
