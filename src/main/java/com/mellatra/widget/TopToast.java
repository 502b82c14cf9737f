/*
 * An Activity shown as a top-of-screen banner with a title, message, icon and the current time,
 * all filled from intent extras in onCreate. It finishes itself five seconds after creation. A tap
 * on either of its two areas instead starts the activity named by the className extra, passes on
 * all extras and finishes.
 */
package com.mellatra.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.mellatra.Config;
import com.mellatra.lawyer.lib.R;
import com.mellatra.utils.TimeHelper;

public class TopToast extends Activity implements View.OnClickListener {

    /**
     * Uses the activity's findViewById, so it must be built after setContentView.
     */
    private class ViewHolder {
        private TextView tv_title,tv_msg,tv_time;
        private ImageView iv_icon;
        private View rl1, ll1;

        public ViewHolder() {
            this.tv_title = (TextView) findViewById(R.id.tips_title);
            this.tv_msg = (TextView) findViewById(R.id.tips_msg);
            this.tv_time = (TextView) findViewById(R.id.tips_time);
            this.iv_icon = (ImageView) findViewById(R.id.tips_icon);
            this.rl1 = findViewById(R.id.rl1);
            this.ll1 = findViewById(R.id.ll1);
        }
    }

    private ImageLoader imageLoader = ImageLoader.getInstance();
    private Handler mHandler = new Handler();
    public ViewHolder holder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tips_top);
        holder = new ViewHolder();
        holder.tv_time.setText(TimeHelper.toString(TimeHelper.getDate(),"HH:mm"));
        Intent intent = getIntent();
        setTitle(intent.getStringExtra("Title"));
        setMessage(intent.getStringExtra("Message"));
        // A string Icon extra is loaded as an image URL. Otherwise the extra is read as a drawable
        // resource id, which is 0 when absent.
        String icon = intent.getStringExtra("Icon");
        if (icon != null) {
            setIcon(icon);
        } else {
            setIcon(intent.getIntExtra("Icon", 0));
        }
        Window window = getWindow();
        // Pins the window to the top edge and stretches it across the width.
        window.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL);
        window.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        holder.ll1.setOnClickListener(this);
        holder.rl1.setOnClickListener(this);

        // Runs after 5000 ms whether or not the banner was tapped first.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                finish();
            }
        }, 1000 * 5);   //5秒后关闭


    }

    public void setIcon(String url) {
        // A null or empty URL leaves the icon unchanged.
        if (!TextUtils.isEmpty(url)){
            imageLoader.displayImage(url,holder.iv_icon, Config.getHeadOption());
        }
    }

    public void setIcon(int iconResId) {
        holder.iv_icon.setImageResource(iconResId);
    }

    /**
     * Overridden to fill the banner's title view instead of the window title. holder must exist,
     * which onCreate ensures before calling it.
     */
    @Override
    public void setTitle(CharSequence title) {
        holder.tv_title.setText(title);
    }

    public void setMessage(CharSequence msg) {
        holder.tv_msg.setText(msg);
    }

    @Override
    public void onClick(View arg0) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        // The target class is resolved inside this app's package. Every extra, including Title,
        // Message and className, is copied onward.
        String className = getIntent().getStringExtra("className");
        intent.setClassName(this, className);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
        finish();
    }

}
