/*
 * A full-width, bottom-anchored dialog that shows one guide image for a page. Once the image is
 * tapped, it records in private SharedPreferences that the page's guide was seen. ShowGuide builds
 * the dialog, applies the alpha choice and shows it only while IsFirst reports the page unseen;
 * otherwise it returns null.
 */
package com.mellatra.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.mellatra.lawyer.lib.R;
import com.mellatra.utils.Helper;

/**
 * 新功能或新用户的引导页面，每个页面只显示一次，点击图片后关闭
 */
public class GuideDialog extends Dialog {
    private ImageView iv;
    /**
     * Preferences file GuideDialog, holding one boolean per page id stored under the id's decimal
     * string.
     */
    private SharedPreferences guide_shp;
    private int resId;
    private int pageId;
    private boolean alpha;//是否使用透明背景



    /**
     * Builds no content and leaves iv and pageId unset, so setImageResource needs the
     * three-argument constructor.
     */
    public GuideDialog(Context context) {
        super(context);
        guide_shp = context.getSharedPreferences("GuideDialog", Context.MODE_PRIVATE);
    }

    @SuppressLint("NewApi")
    public GuideDialog(Context context, int PageId, int resId) {
        super(context, R.style.GuideDialog);
        setContentView(R.layout.image_item_full);
        pageId = PageId;
        this.resId = resId;
        guide_shp = context.getSharedPreferences("GuideDialog", Context.MODE_PRIVATE);
        findViewById(R.id.progressBar1).setVisibility(View.GONE);
        iv = (ImageView) findViewById(R.id.imageView1);
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        iv.setImageResource(this.resId);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit writes synchronously, so IsFirst returns false for this page as soon as
                // the dialog closes.
                guide_shp.edit().putBoolean(String.valueOf(pageId), true).commit();
                dismiss();
            }
        });
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = window.getAttributes();
        Display display = window.getWindowManager().getDefaultDisplay();
        // Display.getSize exists from API 13, and older versions use getWidth. Either way the
        // window spans the display width.
        if (Helper.ApiVersion >= 13) {
            Point point = new Point();
            display.getSize(point);
            lp.width = point.x;
        } else {
            lp.width = display.getWidth();
        }
        // alpha is still false during construction, so the 0.9 window alpha comes from setAlpha
        // afterwards.
        if (isAlpha()){
            lp.alpha = 0.9f;
        }

        window.setAttributes(lp);
    }

    public void setImageResource(int resId) {
        this.resId = resId;
        iv.setImageResource(resId);
    }

    public boolean IsFirst() {
        return !guide_shp.getBoolean(String.valueOf(pageId), false);
    }

    public static GuideDialog ShowGuide(Context context, int PageId,
                                        int guideResourceId) {
        return ShowGuide(context, PageId, guideResourceId, true);
    }


    /**
     * When the page was already seen, the dialog is discarded and null is returned, so callers
     * must check the result. The two-argument overload passes isAlpha as true.
     */
    public static GuideDialog ShowGuide(Context context, int PageId,
                                        int guideResourceId, boolean isAlpha) {
        GuideDialog dialog = new GuideDialog(context, PageId, guideResourceId);
        dialog.setAlpha(isAlpha);
        if (dialog.IsFirst()) {
            dialog.show();
        } else {
            dialog.dismiss();
            dialog = null;
        }
        return dialog;
    }

    public boolean isAlpha() {
        return alpha;
    }

    public void setAlpha(boolean alpha) {
        this.alpha = alpha;
        // 构造之后设置时也要作用到窗口
        Window window = getWindow();
        if (alpha && window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.alpha = 0.9f;
            window.setAttributes(lp);
        }
    }

}
