/*
 * A dialog that inflates its own layout as soon as it is constructed, so the title, message,
 * button texts and one-button mode can be set at any time and are written straight into the views.
 * It fills in defaults first: OK and Cancel labels, both fixed buttons shown, and the message view
 * hidden. onCreate then swaps that view in as the window content, builds the optional edit field
 * and lays out any buttons queued with addButton. Edit-field and queued-button settings are read
 * only there, so they must be made before the first show. Clicks on the two fixed buttons go to
 * Alert.OnClickListener; radio groups and other views go into a content frame that becomes visible
 * when anything is added.
 */
package com.mellatra.core.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mellatra.core.R;
import com.mellatra.core.service.impl.CacheServiceImpl;
import com.mellatra.core.util.IntegerUtils;
import com.mellatra.core.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Alert extends AlertDialog implements View.OnClickListener {
    private static String tag = Alert.class.getSimpleName();
    /**
     * Created in Init from the inflated root, before any setter runs; every text and visibility
     * setter writes through it.
     */
    private ViewHolder holder;
    /**
     * Read only by InitButtons in onCreate, so buttons added after the dialog is first shown are
     * not drawn.
     */
    private List<ButtonItem> buttons = new ArrayList<ButtonItem>();
    private CharSequence title;
    private CharSequence content;
    private Alert.OnClickListener onClickListener;
    private boolean oneButton;
    /**
     * A value below 1 makes Init use the default layout; it only affects inflation when assigned
     * before Init, as the four-argument constructor does.
     */
    private Integer layoutId = 0;
    private boolean editbox;
    private String editHint;
    private CharSequence leftText;
    private CharSequence rightText;
    private boolean editMultiline;
    /**
     * 0 leaves the edit field's input type as the layout defines it; any positive value is applied
     * when the field is built.
     */
    private int inputType;

    /**
     * Built lazily by InitEditBox; it stays null if the edit box is never enabled.
     */
    private EditText editText;
    /**
     * Only seeds the field's first text; getInputText reads the live field instead.
     */
    private String inputText;

    private View view;
    /**
     * Built from the application context and shared by Init, getSplit, the radio-group builders
     * and ButtonItem.
     */
    private LayoutInflater inflate;

    public static Alert getInstance(Context context) {
        return newInstance(context);
    }

    /**
     * Every call creates a new dialog; getInstance does the same, so no
     * instance is ever reused.
     */
    public static Alert newInstance(Context context) {
        Alert alert;
        // Creation holds the CacheServiceImpl class lock, so it runs one at a time with any other
        // code that synchronizes on that class object.
        synchronized (CacheServiceImpl.class) {
            alert = new Alert(context);
            alert.clearButtons();
        }
        return alert;
    }


    public Alert(Context context) {
        super(context);
        Init();
    }

    public Alert(Context context, int theme, int layoutId, String message) {
        super(context, theme);
        // Assigned in the body, after the field initializer has set 0, so Init inflates this
        // layout rather than the default.
        this.layoutId = layoutId;
        Init();
    }

    public Alert(Context context, int theme, String message) {
        super(context, theme);
        Init();
    }

    public Alert(Context context, String message) {
        super(context);
        Init();
    }

    public final View getView() {
        return view;
    }

    public void setlayoutId(Integer layoutId) {
        this.layoutId = layoutId;
    }

    private void Init() {
        if (layoutId < 1) {
            layoutId = R.layout.dialog_alert2;
        }

        inflate = LayoutInflater.from(this.getContext().getApplicationContext());
        // Inflated with no parent, so the root's layout params are only settled once onCreate
        // hands it to setContentView.
        view = inflate.inflate(layoutId, null);
        this.setCancelable(false);//比编辑框更早执行

        // Must come before the setLeftText and setRightText calls below, because those setters
        // write into the holder's buttons.
        holder = new ViewHolder(view);
        // leftText and rightText are still null during construction, so these defaults are always
        // applied here; a later setLeftText or setRightText replaces them.
        if (TextUtils.isEmpty(getLeftText()))
            setLeftText(getString(R.string.btn_ok));

        if (TextUtils.isEmpty(getRightText()))
            setRightText(getString(R.string.btn_cancel));

        holder.left_button.setText(getLeftText());
        holder.right_button.setText(getRightText());

        holder.dialog_button_group.setVisibility(View.VISIBLE);
        // oneButton is still false at this point, so construction always takes the two-button
        // branch; setOneButton changes it later.
        if (isOneButton()) {
            holder.left_button.setVisibility(View.VISIBLE);
            holder.dialog_split_v.setVisibility(View.GONE);
            holder.right_button.setVisibility(View.GONE);
        } else {
            holder.left_button.setVisibility(View.VISIBLE);
            holder.dialog_split_v.setVisibility(View.VISIBLE);
            holder.right_button.setVisibility(View.VISIBLE);
        }

        holder.dialog_title.setText(getTitle());
        holder.dialog_message.setText(getContent());
        // content is null during construction, so the message view starts hidden until setContent
        // gives it text.
        if (TextUtils.isEmpty(getContent()))//如果无内容不显示留白
            holder.dialog_message.setVisibility(View.GONE);

    }

    private void InitEditBox() {
        Window window = this.getWindow();
        // With the edit box turned off, an already built field is removed and the content frame
        // hidden; nothing happens if the field was never built.
        if (!isEditbox()) {
            if (editText != null) {
                holder.dialog_content_view.removeView(editText);
                holder.dialog_content_view.setVisibility(View.GONE);
            }
        } else {
            // The null check means the field is configured only once, so later changes to the
            // hint, line mode, input type or seed text do not reach it.
            if (editText == null) {
                editText = (EditText) LayoutInflater.from(this.getContext().getApplicationContext()).inflate(R.layout.edit_text_1, null);
                holder.dialog_content_view.addView(editText);
                holder.dialog_content_view.setVisibility(View.VISIBLE);

                if (isEditMultiline()) {
                    editText.setMinLines(3);
                    editText.setMaxLines(10);
                } else {
                    editText.setMaxLines(1);
                }
                if (getInputType() > 0) {
                    editText.setInputType(getInputType());
                }

                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                // 10dp of space above and below the field, converted to pixels for this context.
                Integer margin = IntegerUtils.dip2px(this.getContext(), 10);
                lp.setMargins(0, margin, 0, margin);
                editText.setLayoutParams(lp);

                editText.setHint(getEditHint());
                editText.setText(inputText);
                // Clearing these window flags lets the dialog take focus and show the soft
                // keyboard for the field that was just inserted.
                window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces AlertDialog's own layout with the view built in Init, so the holder's views are
        // the ones on screen.
        this.setContentView(getView());
        InitEditBox();
        InitButtons();
    }

    private void InitButtons() {
        // Skips the work when the layout has no btn_box or no buttons were queued, leaving the
        // layout's own button row as it is.
        if (holder.btn_box == null || buttons.size() < 1) return;
        Log.d(tag, "InitButtons");
        // Clears whatever the layout placed in btn_box, so the row holds only the queued buttons.
        holder.btn_box.removeAllViews();
        // Dividers are 1dp wide and 45dp tall, and each button gets weight 1 so the buttons share
        // the width equally.
        int h = ViewUtils.dip2px(this.getContext().getApplicationContext(), 45);
        LinearLayout.LayoutParams _lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        _lp.weight = 1;
        LinearLayout.LayoutParams _lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        _lp2.height = h;
        _lp2.width = ViewUtils.dip2px(this.getContext().getApplicationContext(), 1);
        for (int i = 0; i < buttons.size(); i++) {
            ButtonItem btn = buttons.get(i);
            holder.btn_box.addView(btn.getButton(), _lp);
            // A divider follows every button except the last, so three queued buttons give five
            // children: button, divider, button, divider, button.
            if(i<buttons.size()-1)
            {
                holder.btn_box.addView(getSplit(), _lp2);
            }
        }

        holder.dialog_button_group.setVisibility(View.VISIBLE);
    }

    private View getSplit() {
        return inflate.inflate(R.layout.button_split1, null);
    }

    /**
     * Builds a radio group from the map, in the map's key iteration order, with a 1px line above
     * each option.
     */
    public void setSingleChoiceItems(Integer SelectIndex, RadioGroup.OnCheckedChangeListener listener, Map<Integer, String> map) {
        holder.rg = (RadioGroup) inflate.inflate(R.layout.radio_groups, null);
        Integer margin = IntegerUtils.dip2px(this.getContext(), 10);
        Set<Integer> keys = map.keySet();
        for (Integer key : keys) {
            View _line = new View(this.getContext().getApplicationContext());
            _line.setBackgroundResource(R.drawable.shape_line);
            RadioGroup.LayoutParams _lp2 = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, 1);
            holder.rg.addView(_line, _lp2);

            RadioButton rb = (RadioButton) inflate.inflate(R.layout.radio_button, null);
            rb.setText(map.get(key));
            rb.setTag(key);
            // The view id is the map key, so getRadioSelectID returns the key of the checked
            // option.
            rb.setId(key);
            // A null SelectIndex matches no key, so no option starts checked.
            rb.setChecked(key.equals(SelectIndex));
            RadioGroup.LayoutParams _lp = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
            _lp.setMargins(margin, 0, margin, 0);
            holder.rg.addView(rb, _lp);
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        if (listener != null) holder.rg.setOnCheckedChangeListener(listener);
        // Every call inflates and adds a new group; holder.rg keeps only the latest, and that is
        // the group getRadioSelectID reads.
        addView(holder.rg, lp);
    }

    /**
     * Builds a radio group from plain labels, using each label's position as its id.
     */
    public void setSingleChoiceItems(int SelectIndex, RadioGroup.OnCheckedChangeListener listener, String... data) {
        holder.rg = (RadioGroup) inflate.inflate(R.layout.radio_groups, null);

        Integer margin = IntegerUtils.dip2px(this.getContext(), 10);
        int i = 0;//如果option没有ID才需要这样索引
        for (String s : data) {
            View _line = new View(this.getContext().getApplicationContext());
            _line.setBackgroundResource(R.drawable.shape_line);
            RadioGroup.LayoutParams _lp2 = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, 1);
            holder.rg.addView(_line, _lp2);

            RadioButton rb = (RadioButton) inflate.inflate(R.layout.radio_button, null);
            rb.setText(s);
            // Ids run 0 to n−1, so for "A","B","C" with SelectIndex 1, "B" is checked and
            // getRadioSelectID returns 1.
            rb.setId(i);
            rb.setChecked(i == SelectIndex);
            RadioGroup.LayoutParams _lp = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT
                    , RadioGroup.LayoutParams.WRAP_CONTENT);
            _lp.setMargins(margin, 0, margin, 0);
            holder.rg.addView(rb, _lp);
            i++;
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        if (listener != null) holder.rg.setOnCheckedChangeListener(listener);
        addView(holder.rg, lp);
    }

    /**
     * Returns 0 when no group was built or it is empty, although 0 is also the first option's id
     * in the varargs form; RadioGroup gives −1 when a group exists but nothing is checked.
     */
    public Integer getRadioSelectID() {
        if (holder.rg == null || holder.rg.getChildCount() < 1)
            return 0;
        else
            return holder.rg.getCheckedRadioButtonId();
    }

    /**
     * Adding any view also makes the content frame visible, as it may start hidden.
     */
    public void addView(View view, FrameLayout.LayoutParams params) {
        holder.dialog_content_view.addView(view, params);
        holder.dialog_content_view.setVisibility(View.VISIBLE);
    }

    public void addView(View view) {

        holder.dialog_content_view.addView(view);
        holder.dialog_content_view.setVisibility(View.VISIBLE);
    }

    /**
     * Inflates the resource with no parent and adds it with the frame's default layout params.
     */
    public void addView(int resId) {
        View view = inflate.inflate(resId, null);
        if (view != null) {
            addView(view);
        }
    }

    public String getString(int resId) {
        return this.getContext().getApplicationContext().getString(resId);
    }

    public void setInputText(String inputText) {
        this.inputText = inputText;
    }

    /**
     * Returns an empty string until onCreate has built the field, so it reflects typed text only
     * after the dialog is shown.
     */
    public String getInputText() {

        return (editText == null) ? "" : editText.getText().toString();

    }

    /**
     * Also resets oneButton to false, which shows the right button and divider again.
     */
    public void setOnClickListener(Alert.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        this.setOneButton(false);
    }

    /**
     * Only the two fixed buttons route here, matched by id; queued buttons keep their own
     * listeners, and nothing here dismisses the dialog.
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

    public boolean isOneButton() {
        return oneButton;
    }

    /**
     * Updates the divider and right button at once, so it works before or after show.
     */
    public void setOneButton(boolean oneButton) {
        this.oneButton = oneButton;
        this.holder.dialog_split_v.setVisibility(oneButton ? View.GONE : View.VISIBLE);
        this.holder.right_button.setVisibility(oneButton ? View.GONE : View.VISIBLE);
    }

    public CharSequence getContent() {
        return content;
    }

    /**
     * Unlike Init, which can only hide the message view, this shows it again when the text is
     * non-empty.
     */
    public void setContent(CharSequence content) {
        this.content = content;
        this.holder.dialog_message.setText(content);
        if (TextUtils.isEmpty(content))//如果无内容不显示留白
            this.holder.dialog_message.setVisibility(View.GONE);
        else
            this.holder.dialog_message.setVisibility(View.VISIBLE);

    }

    public CharSequence getTitle() {
        return title;
    }

    /**
     * Writes to the layout's own title view and does not call the superclass, so the window's
     * title is left unset.
     */
    @Override
    public void setTitle(CharSequence title) {
        this.title = title;
        this.holder.dialog_title.setText(title);
    }

    public String getEditHint() {
        return editHint;
    }

    /**
     * Setting a hint also turns the edit box on.
     */
    public void setEditHint(String editHint) {
        this.editHint = editHint;
        this.setEditbox(true);
    }

    public boolean isEditbox() {
        return editbox;
    }

    /**
     * Read only in onCreate, so it must be set before the first show.
     */
    public void setEditbox(boolean editbox) {
        this.editbox = editbox;
    }

    public CharSequence getLeftText() {
        return leftText;
    }

    public void setLeftText(CharSequence leftText) {
        this.leftText = leftText;
        this.holder.left_button.setText(leftText);
    }

    public CharSequence getRightText() {
        return rightText;
    }

    public void setRightText(CharSequence rightText) {
        this.rightText = rightText;
        this.holder.right_button.setText(rightText);
    }

    public boolean isEditMultiline() {
        return editMultiline;
    }

    public void setEditMultiline(boolean editMultiline) {
        this.editMultiline = editMultiline;
    }

    public int getInputType() {
        return inputType;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public void clearButtons() {
        buttons.clear();
    }

    /**
     * Only queued here; the button is created when onCreate runs InitButtons.
     */
    public void addButton(int id, CharSequence text, View.OnClickListener clickListener) {
        buttons.add(new ButtonItem(id, text, clickListener));
    }

    public interface OnClickListener {
        void onLeftClick(Alert alertDialog, View v);

        void onRightClick(Alert alertDialog, View v);
    }

    /**
     * Resolves the layout's views once; any id missing from a custom layout leaves that field
     * null.
     */
    class ViewHolder {
        private LinearLayout btn_box;
        public Button left_button;
        public Button right_button;
        public View dialog_split_v;

        public TextView dialog_title;
        public TextView dialog_message;
        public View dialog_button_group;

        public FrameLayout dialog_content_view;
        public RadioGroup rg;

        public ViewHolder(View v) {
            btn_box = (LinearLayout) v.findViewById(R.id.btn_box);
            left_button = (Button) v.findViewById(R.id.left_button);
            right_button = (Button) v.findViewById(R.id.right_button);
            dialog_split_v = v.findViewById(R.id.dialog_split_v);

            dialog_title = (TextView) v.findViewById(R.id.dialog_title);
            dialog_message = (TextView) v.findViewById(R.id.dialog_message);
            dialog_button_group = v.findViewById(R.id.dialog_button_group);

            dialog_content_view = (FrameLayout) v.findViewById(R.id.dialog_content_view);

            // Null checks let layouts without the fixed buttons inflate without error.
            if (left_button != null)
                left_button.setOnClickListener(Alert.this);
            if (right_button != null)
                right_button.setOnClickListener(Alert.this);
        }

    }

    /**
     * Holds what is needed to build one queued button.
     */
    class ButtonItem {
        private int id;
        private CharSequence text;
        private View.OnClickListener clickListener;

        public ButtonItem(int id, CharSequence text, View.OnClickListener clickListener) {
            this.id = id;
            this.text = text;
            this.clickListener = clickListener;
        }

        /**
         * Inflates a fresh button on each call, giving it the queued id, text and listener.
         */
        public Button getButton() {
            Button item = (Button) inflate.inflate(R.layout.btn_item1, null);
            item.setId(id);
            item.setText(text);
            item.setOnClickListener(clickListener);
            return item;
        }
    }
}
