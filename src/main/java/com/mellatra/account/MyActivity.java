/*
 * Shows the account menu as two lists. listView1 uses an adapter over the links field, and
 * listView2 holds four fixed entries: account, edit profile, change password and log out. Taps on
 * either list go through onItemClick to goLink. goLink starts the entry's bound Activity with an
 * "ApiKey" extra when one is set. Otherwise it switches on the entry's ID to call support, check
 * for updates, share, log out, or open a URL. onActivityResult replays goLink for the first
 * adapter's item at requestCode when the result is OK.
 */
package com.mellatra.account;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.markupartist.android.widget.ActionBar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.socialize.controller.UMSocialService;
import com.mellatra.Fetch;
import com.mellatra.adapter.LinkAdapter;
import com.mellatra.core.util.HttpUtils;
import com.mellatra.lawyer.R;
import com.mellatra.lawyer.UserInfoActivity;
import com.mellatra.lawyer.user.BaseActivity;
import com.mellatra.model.ELink;
import com.mellatra.utils.UpdateManager;
import com.mellatra.utils.UrlHelper;
import com.mellatra.widget.Alert;

import java.util.ArrayList;
import java.util.List;

public class MyActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    ViewHolder holder;
    Context context;
    Dialog dialog;
    /**
     * Backs the first adapter. InitPager puts the menu entries into a separate local list of the
     * same name, so they never go into this one.
     */
    private List<ELink> links;
    private LinkAdapter adapter;
    private HttpUtils httpUtils;
    public ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_my);

        context = this;
        httpUtils=HttpUtils.getInstance(context);
        // Built after setContentView because its field initializers call findViewById.
        holder = new ViewHolder();
        InitPager();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {

        if (dialog != null) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    private void InitUserInfo(){

    }

    private void InitPager() {

        links = new ArrayList<ELink>();
        int bgColor = com.mellatra.core.R.color.subtitle;

        // First, middle and last backgrounds are given to the top, inner and bottom entries so the
        // group reads as one block.
        int itemBg_First = R.drawable.selector_edit_first;
        int itemBg_Middle = R.drawable.selector_edit;
        int itemBg_Last = R.drawable.selector_edit_last;

        adapter = new LinkAdapter(links, this, R.layout.profile_item2, R.dimen.profile_item_size);
        adapter.setDirection(4);
        adapter.setIconSize(52);
        holder.listView1.setAdapter(adapter);
        holder.listView1.setOnItemClickListener(this);

        List<ELink> links = new ArrayList<>();
        // Each entry is parsed from a descriptor string filled with resource ids: %1$d background,
        // %2$d text color, %3$d icon. Entries given setActivity open that Activity in goLink
        // instead of using the ID switch.
        links.add(new ELink(String.format("{Title=\"我的账户\",Background=%1$d,Color=%2$d,Icon=%3$d,NeedLogin=true}", itemBg_First, bgColor, R.drawable.user_icon_nav2)).setActivity(BalanceActivity.class));
        links.add(new ELink(String.format("{Title=\"修改资料\",Background=%1$d,Color=%2$d,Icon=%3$d,NeedLogin=true,key=update}", itemBg_Middle, bgColor, R.drawable.user_icon_nav1)).setActivity(UserInfoActivity.class));
        links.add(new ELink(String.format("{Title=\"修改密码\",Background=%1$d,Color=%2$d,Icon=%3$d,NeedLogin=true,key=changepassword}", itemBg_Middle, bgColor, R.drawable.user_icon_nav11)).setActivity(ChangePasswordActivity.class));
        // No Activity is bound and its ID is 999, so a tap reaches the logout case in goLink.
        links.add(new ELink(String.format("{ID=999,Title=\"注销\",Background=%1$d,Color=%2$d,Icon=%3$d}", itemBg_Last, bgColor, R.drawable.user_icon_nav16)));
        LinkAdapter adapter2 = new LinkAdapter(links, this, R.layout.profile_item2, R.dimen.profile_item_size);
        adapter2.setDirection(4);
        adapter2.setIconSize(52);
        holder.listView2.setAdapter(adapter2);
        holder.listView2.setOnItemClickListener(this);


        InitUserInfo();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Fetches the item from whichever list was tapped, so both lists share this handler.
        ELink item = (ELink) parent.getItemAtPosition(position);

        goLink(item);
    }

    public void goLink(ELink item) {
        if (item == null)
            return;
        // 如果有绑定的activity，就启动对应的activity
        if (item.Activity != null) {
            Intent intent = new Intent(this, item.Activity);
            intent.putExtra("ApiKey", item.getKey());
            startActivity(intent);
        } else {
            // Reached only for entries with no bound Activity.
            switch (item.ID) {
                // 修改密码
                case 11:
                    Intent intent1 = new Intent(this, ChangePasswordActivity.class);
                    intent1.putExtra("ApiKey", "changepassword");
                    startActivity(intent1);
                    break;
                case 5:
                    // The dialog appears only when a support number is configured. Its left button
                    // dials with ACTION_CALL, which places the call directly rather than opening
                    // the dialer.
                    final String Telephone = app.getAppInfo().Telephone;
                    if (!TextUtils.isEmpty(Telephone)) {
                        Alert.create(this, "联系客服", Html.fromHtml(String.format("是否现在拨打客服电话？<br />客服热线：%1$s<br />服务时间：%2$s", Telephone,app.getAppInfo().ServiceTime)), false, new Alert.OnClickListener() {
                            @Override
                            public void onLeftClick(Alert sender, View v) {
                                sender.dismiss();
                                if (v.getId() == R.id.left_button) {
                                    Intent phoneIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + Telephone));
                                    startActivity(phoneIntent);
                                    sender.dismiss();
                                }
                            }

                            @Override
                            public void onRightClick(Alert sender, View v) {
                                sender.dismiss();
                            }
                        }).show();
                    }
                    break;
                case 8:
                    // 检测更新
                    UpdateManager.getInstance(this).checkUpdate(app.getUpdateInfo());
                    break;
                case 9:
                    // 分享到友盟
                    final UMSocialService mController = Fetch.getUMSocialService(this, getString(com.mellatra.core.R.string.app_name), "", "", 0);
                    mController.openShare(this, false);
                    break;
                case 222:
                    break;
                case 999:
                    // The logout request goes out with the shared handler, and the local Logout
                    // and finish run right away without waiting for the reply.
                    httpUtils.get("dologout",null,httpUtils.responseHandler);
                    Logout();
                    finish();
                    break;
                default:
                    // If the entry needs login, the session id from user_shp is appended as
                    // "Session=", or an empty value if none is stored. doOpenUrl gets !NeedLogin
                    // as its second argument.
                    UrlHelper url=new UrlHelper(item.Url);
                    if(item.NeedLogin)
                        url.AddParams("Session="+user_shp.getString("SessionID",""));
                    doOpenUrl(url.toString(),!item.NeedLogin);
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A non-negative requestCode with RESULT_OK is used as an index into the first adapter.
        // Example: requestCode 2 replays goLink for item 2. Any other result calls InitUserInfo
        // and is passed to super.
        if (requestCode >= 0 && resultCode == RESULT_OK) {
            goLink((ELink) adapter.getItem(requestCode));
        } else {

            InitUserInfo();

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    class ViewHolder {

        private ListView listView1 = (ListView) findViewById(R.id.listView1);
        private ListView listView2 = (ListView) findViewById(R.id.listView2);

        public ViewHolder() {
            // The action bar is set up here, so it needs the layout from onCreate to be set first.
            ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar1);
            actionBar.setTitle("我的账号");
            actionBar.setHomeAction(new BackAction());

        }
    }

}
