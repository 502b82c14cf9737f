/*
 * A centred modal dialog with a title, a message, an optional custom content area and up to two
 * buttons, built from a layout resource (dialog_alert by default). Every constructor ends in Init,
 * which sets the layout and then binds its views into the ViewHolder, and all setters work through
 * that holder. Button taps go to the dialog's own onClick, which forwards them by view id to the
 * Alert.OnClickListener, unless a View.OnClickListener is placed on a button directly. The static
 * create methods build and configure a dialog and record it in a static field, so close can
 * dismiss the latest one.
 */
package com.mellatra.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mellatra.lawyer.lib.R;
import com.mellatra.utils.Helper;

public class Alert extends Dialog implements View.OnClickListener {

    /**
     * Callback for the two buttons. It fires only while the buttons still use the dialog's own
     * onClick, and a View.OnClickListener set through the button setters replaces that handler.
     */
    public interface OnClickListener {
        public void onLeftClick(Alert dialog, View v);

        public void onRightClick(Alert dialog, View v);
    }

    /**
     * Holds the last dialog returned by either create method, and close dismisses and clears it.
     * Dialogs built only through createDialog are not recorded here.
     */
    private static Alert mCustomProgressDialog;

    private Context context = null;
    /**
     * Caller-held integer that the dialog only stores and returns through setIndex and getIndex.
     */
    private int Index = 0;
    public ViewHolder holder = null;
    private OnClickListener onClickListener;

    /**
     * Layout inflated by Init. The first two constructors use dialog_alert, and the third accepts
     * any layout; ids missing from it leave the matching holder fields null.
     */
    private int LayoutID;

    public Alert(Context context) {
        super(context, R.style.AlertDialog);
        this.context = context;
        this.LayoutID = R.layout.dialog_alert;
        Init();
    }

    public Alert(Context context, int theme) {
        super(context, theme);
        this.context = context;
        this.LayoutID = R.layout.dialog_alert;
        Init();
    }

    public Alert(Context context, int theme, int LayoutID) {
        super(context, theme);
        this.context = context;
        this.LayoutID = LayoutID;
        Init();
    }

    /**
     * setContentView must come first, because ViewHolder looks up its views in the dialog content.
     * The dialog starts non-cancelable by outside touch, with OK text on the left button and
     * Cancel text on the right.
     */
    private void Init() {
        setContentView(LayoutID);
        holder = new ViewHolder(this);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        setCanceledOnTouchOutside(false);
        setLeftButtonText(context.getString(R.string.btn_ok));
        setRightButtonText(context.getString(R.string.btn_cancel));
    }

    /**
     * The body is empty, so window focus changes do nothing for this dialog.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    public Alert setTitile(CharSequence title) {
        if (holder.dialog_title != null) {
            holder.dialog_title.setText(title);
        }
        return this;
    }

    /**
     * Empty or null content hides the message view (GONE) so it takes no space, and any other text
     * shows it again.
     */
    public Alert setContent(CharSequence content) {
        if (holder.dialog_message != null) {
            holder.dialog_message.setText(content);
            if (TextUtils.isEmpty(content)) {
                holder.dialog_message.setVisibility(View.GONE);
            } else {
                holder.dialog_message.setVisibility(View.VISIBLE);
            }
        }
        return this;
    }

    /**
     * Applies the same hide-when-empty rule to styled text.
     */
    public Alert setContent(Spanned content) {
        if (holder.dialog_message != null) {
            holder.dialog_message.setText(content);
            if (TextUtils.isEmpty(content)) {
                holder.dialog_message.setVisibility(View.GONE);
            } else {
                holder.dialog_message.setVisibility(View.VISIBLE);
            }
        }
        return this;
    }

    /**
     * 添加自定义View
     *
     * @param view
     */
    public void addView(View view, FrameLayout.LayoutParams lp) {
        // Requires the layout to contain dialog_content_view, and the container is made visible
        // each time a view is added.
        holder.dialog_content_view.addView(view, lp);
        holder.dialog_content_view.setVisibility(View.VISIBLE);
    }

    /**
     * 添加自定义View
     *
     * @param view
     */
    public void addView(View view) {
        holder.dialog_content_view.addView(view);
        holder.dialog_content_view.setVisibility(View.VISIBLE);
    }

    /**
     * 添加自定义View
     *
     * @param resId
     */
    public void addView(int resId) {
        // The view is inflated with no parent, so the layout root's own layout params are not
        // applied. The view then goes through addView(View).
        LayoutInflater inflate = LayoutInflater.from(context);
        View view = inflate.inflate(resId, null);
        if (view != null) {
            addView(view);
        }
    }

    /**
     * Same as create followed by show, and the shown dialog also becomes the one close will
     * dismiss.
     */
    public static Alert show(Context context, CharSequence title, CharSequence content, boolean CanceledOnTouchOutside) {
        Alert progressDialog = create(context, title, content, CanceledOnTouchOutside);
        progressDialog.show();
        return progressDialog;
    }

    /**
     * Uses createDialog, which returns null for a null context. Title and content are applied even
     * when empty, so empty content hides the message.
     */
    public static Alert create(Context context, CharSequence title, CharSequence content, boolean CanceledOnTouchOutside) {
        Alert progressDialog = createDialog(context);
        progressDialog.setTitile(title);
        progressDialog.setContent(content);
        progressDialog.setCanceledOnTouchOutside(CanceledOnTouchOutside);
        mCustomProgressDialog = progressDialog;
        return mCustomProgressDialog;
    }

    /**
     * Unlike the four-argument create, an empty title or content is skipped and the layout's own
     * text stays. Setting the listener also turns on both buttons through setOneButton(false).
     */
    public static Alert create(Context context, CharSequence title, CharSequence content, boolean CanceledOnTouchOutside, OnClickListener listener) {
        Alert progressDialog = new Alert(context, R.style.AlertDialog);
        if (!TextUtils.isEmpty(title)) {
            progressDialog.setTitile(title);
        }
        if (!TextUtils.isEmpty(content)) {
            progressDialog.setContent(content);
        }
        progressDialog.setCanceledOnTouchOutside(CanceledOnTouchOutside);
        progressDialog.setOnClickListener(listener);
        mCustomProgressDialog = progressDialog;
        return mCustomProgressDialog;
    }

    /**
     * Affects only the dialog recorded by the last create call. The field is cleared, so a second
     * call does nothing.
     */
    public static void close() {
        if (mCustomProgressDialog != null) {
            mCustomProgressDialog.dismiss();
            mCustomProgressDialog.hide();
            mCustomProgressDialog = null;
        }
    }

    public static Alert createDialog(Context context) {
        return createDialog(context, R.layout.dialog_alert);
    }

    /**
     * A null context yields null instead of a dialog.
     */
    public static Alert createDialog(Context context, int LayoutID) {
        if (context == null) {
            return null;
        }
        return new Alert(context, R.style.AlertDialog, LayoutID);
    }

    public void setLeftButtonText(CharSequence str) {
        if (holder.left_button != null) {
            holder.left_button.setText(str);
        }
    }

    public void setRightButtonText(CharSequence str) {
        if (holder.right_button != null) {
            holder.right_button.setText(str);
        }
    }

    /**
     * Replaces the dialog's own click handler on this button, so Alert.OnClickListener no longer
     * sees its taps, and a null listener hides the button. The divider is shown only when the
     * right button is already visible, and the button bar is shown whenever the left button
     * exists.
     */
    public void setLeftButtonOnClickListener(android.view.View.OnClickListener listener) {
        if (holder.left_button != null) {
            holder.left_button.setOnClickListener(listener);
            holder.left_button.setVisibility(listener == null ? View.GONE : View.VISIBLE);
            if (holder.right_button.getVisibility() == View.VISIBLE) {
                holder.dialog_split_v.setVisibility(View.VISIBLE);
            }
            holder.dialog_button_group.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirrors the left setter: a null listener hides the right button, and the divider appears
     * only if the left button is visible.
     */
    public void setRightButtonOnClickListener(android.view.View.OnClickListener listener) {
        if (holder.right_button != null) {
            holder.right_button.setOnClickListener(listener);
            holder.right_button.setVisibility(listener == null ? View.GONE : View.VISIBLE);
            if (holder.left_button.getVisibility() == View.VISIBLE) {
                holder.dialog_split_v.setVisibility(View.VISIBLE);
            }
            holder.dialog_button_group.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inflates dialog_alert_edit into the content area with the given label and initial text. It
     * returns the EditText so the caller can read the input later.
     */
    public EditText setEditBox(CharSequence title, CharSequence text) {
        LayoutInflater inflate = LayoutInflater.from(context);
        View v = inflate.inflate(R.layout.dialog_alert_edit, null);
        ((TextView) v.findViewById(R.id.tv_title)).setText(title);
        EditText et = (EditText) v.findViewById(R.id.et_edit);
        et.setText(text);
        addView(v);
        return et;
    }

    /**
     * Each item adds a 1 px divider and then a RadioButton whose id is its position. With data A,
     * B, C and SelectIndex 1, the group holds line, A(0), line, B(1), line, C(2), with B checked.
     * An out-of-range SelectIndex leaves every button unchecked, and the group is kept in
     * holder.rg for getRadioSelectID.
     */
    public void setSingleChoiceItems(int SelectIndex, RadioGroup.OnCheckedChangeListener listener, String... data) {
        LayoutInflater inflate = LayoutInflater.from(context);
        holder.rg = (RadioGroup) inflate.inflate(R.layout.radio_groups, null);
        int index = 0;
        // Left and right margin of each button, computed from 10f by Helper.dip2px.
        int margin = Helper.dip2px(context, 10f);
        for (String d : data) {
            View line = new View(context);
            line.setBackgroundResource(R.drawable.shape_line);
            RadioGroup.LayoutParams lp1 = new RadioGroup.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 1);
            holder.rg.addView(line, lp1);

            RadioButton rb = (RadioButton) inflate.inflate(R.layout.radio_button, null);
            rb.setText(d);
            rb.setId(index);
            rb.setChecked(index == SelectIndex);
            RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(margin, 0, margin, 0);
            holder.rg.addView(rb, lp);
            index++;
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        if (listener != null) {
            holder.rg.setOnCheckedChangeListener(listener);
        }
        addView(holder.rg, lp);
    }

    /**
     * Returns the checked position, because ids equal positions, and RadioGroup gives -1 when
     * nothing is checked. The result is 0 when no choice list was added or it is empty, which
     * matches the id of the first item.
     */
    public int getRadioSelectID() {
        if (holder.rg != null && holder.rg.getChildCount() >= 1) {
            return holder.rg.getCheckedRadioButtonId();
        } else {
            return 0;
        }
    }

    public int getIndex() {
        return Index;
    }

    public void setIndex(int index) {
        Index = index;
    }

    /**
     * Holds view references from the current layout, and each may be null when a custom layout
     * lacks the id. Both buttons, when present, are routed to the dialog's onClick.
     */
    public class ViewHolder {
        public Button left_button;
        public Button right_button;
        public TextView dialog_message;
        public TextView dialog_title;
        public View dialog_split_v;
        public View dialog_button_group;
        public RadioGroup rg;
        public FrameLayout dialog_content_view;

        public ViewHolder(Dialog dialog) {
            left_button = (Button) dialog.findViewById(R.id.left_button);
            right_button = (Button) dialog.findViewById(R.id.right_button);
            dialog_split_v = dialog.findViewById(R.id.dialog_split_v);
            dialog_title = (TextView) dialog.findViewById(R.id.dialog_title);
            dialog_message = (TextView) dialog.findViewById(R.id.dialog_message);
            dialog_button_group = dialog.findViewById(R.id.dialog_button_group);
            dialog_content_view = (FrameLayout) dialog.findViewById(R.id.dialog_content_view);
            if (left_button != null) {
                left_button.setOnClickListener(Alert.this);
            }
            if (right_button != null) {
                right_button.setOnClickListener(Alert.this);
            }
        }
    }

    /**
     * Dispatches by view id, so a custom layout must keep the left_button and right_button ids for
     * the callback to fire. Taps are ignored while no listener is set.
     */
    @Override
    public void onClick(View v) {
        if (onClickListener != null) {
            if (v.getId() == R.id.left_button) {
                onClickListener.onLeftClick(this, v);
            } else if (v.getId() == R.id.right_button) {
                onClickListener.onRightClick(this, v);
            }
        }
    }

    /**
     * true shows only the left button with no divider, and false shows both buttons with the
     * divider. Unlike the listener setters, this expects the buttons, divider and button group to
     * exist in the layout.
     */
    public void setOneButton(boolean bool) {
        holder.dialog_button_group.setVisibility(View.VISIBLE);
        if (bool) {
            holder.left_button.setVisibility(View.VISIBLE);
            holder.dialog_split_v.setVisibility(View.GONE);
            holder.right_button.setVisibility(View.GONE);
        } else {
            holder.left_button.setVisibility(View.VISIBLE);
            holder.dialog_split_v.setVisibility(View.VISIBLE);
            holder.right_button.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Also forces the two-button layout, so call setOneButton(true) afterwards for a single
     * button.
     */
    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        setOneButton(false);
    }
}
