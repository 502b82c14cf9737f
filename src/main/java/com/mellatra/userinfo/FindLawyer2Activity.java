/*
 * Collects search filters for a lawyer search (keyword, area, column, lawyer type and years of
 * practice) into one ERequest and hands it to FindLawyerActivity. onCreate builds the request and
 * a ViewHolder that sends each filter row and the search button to onClick. When
 * app.isNewVersion() is true it also fetches the findlawyer config, and Init stores the list-query
 * URI and the server's practice-year choices from it. Area and column are picked in other
 * activities and come back through onActivityResult under request codes 4003 and 4007. Law type
 * and practice years are picked in Alert dialogs, and doSearch sends the request from either the
 * search key or the button.
 */
package com.mellatra.userinfo;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.activity.SelectCityListActivity;
import com.mellatra.bll.Lawyer;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.util.HttpUtils;
import com.mellatra.lawyer.BaseActivity;
import com.mellatra.lawyer.R;
import com.mellatra.lawyer.user.SelectColumnActivity;
import com.mellatra.model.ERequest;
import com.mellatra.utils.Helper;
import com.mellatra.utils.TextHelper;
import com.mellatra.widget.Alert;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindLawyer2Activity extends BaseActivity implements OnClickListener {

    private FindLawyer2Activity context;
    private Lawyer lawyer;

    private ViewHolder holder;
    /**
     * Practice-year choices, keyed by the value sent as request.IntKeyword1. SparseArray keeps its
     * keys in ascending order, so keyAt(i) is the i-th radio option. Init fills it from the
     * server; if it is still empty when the dialog opens, four defaults are used.
     */
    private SparseArray<String> workages = new SparseArray<String>();

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_lawyer_step1);
        context = this;
        request = new ERequest();
        // Page size 20 and page 1 travel with the request to the result list, which sends them as
        // the pagesize and page parameters.
        request.PageSize = 20;
        request.CurrentPage = 1;
        lawyer = Lawyer.getInstance(context);
        ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar1);
        actionBar.setTitle(getString(R.string.text_find_lawyer));
        actionBar.setHomeAction(new BackAction());
        // The layout and context must both be set before this line. The holder's field initializer
        // looks up et_keyword, and its constructor registers context as the click listener for
        // each row.
        holder = new ViewHolder();

        if (app.isNewVersion()) {
            Helper.Debug("FindLawyer", "新版");
            RequestParams params = null;
            // On success Init reads the response. When isNewVersion is false, Init never runs,
            // ApiUri stays null and the workage dialog falls back to its built-in choices.
            HttpUtils.getInstance(this).get("findlawyer", params, new ResponseHandler() {
                @Override
                public void onSuccess(Response response, String responseBody) {
                    Init(response);
                }
            });
        }
    }


    public void onStart() {
        super.onStart();
    }


    /**
     * List-query URI from the config response, passed on as the ApiUri extra; it stays null until
     * Init runs.
     */
    private String ApiUri;

    /**
     * Expects the result to be a JSON object whose workages entry is an array of two-element
     * arrays, key then label, with the key parsed as an integer. For example, [[1,"a"],[0,"b"]]
     * stores keys 0 and 1 in that order, whatever the input order. A JSON error stops parsing but
     * keeps the entries already stored.
     */
    private void Init(Response response) {
        ApiUri = response.getApiUri("personal_home_findlawyer_format");
        JSONObject json;
        try {
            json = new JSONObject(response.getResult());
            if (!json.isNull("workages")) {
                JSONArray arr = json.getJSONArray("workages");
                for (int i = 0; i < arr.length(); i++) {
                    workages.put(Integer.valueOf(arr.getJSONArray(i).get(0).toString()), arr.getJSONArray(i).get(1).toString());
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * The shared search state: each filter choice writes into it, and doSearch sends it whole.
     */
    private ERequest request;

    private class ViewHolder {

        private Button button1;
        private View rl_area, rl_column, rl_law_type, rl_workage;
        /**
         * Field initializers run before the constructor body, so et_keyword is already found when
         * the listener below is attached.
         */
        private EditText et_keyword = (EditText) findViewById(R.id.et_keyword);
        private TextView tv_area, tv_column, tv_law_type, tv_workage;


        public ViewHolder() {
            et_keyword.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        doSearch();
                    }
                    // Returning false leaves the editor's default handling of the action in place.
                    return false;
                }
            });
            // button1 is looked up in the core module's R, not this app's R.
            button1 = (Button) findViewById(com.mellatra.core.R.id.button1);
            rl_area = findViewById(R.id.rl_area);
            rl_column = findViewById(R.id.rl_column);
            rl_law_type = findViewById(R.id.rl_law_type);
            rl_workage = findViewById(R.id.rl_workage);
            tv_area = (TextView) findViewById(R.id.tv_area);
            tv_column = (TextView) findViewById(R.id.tv_column);
            tv_law_type = (TextView) findViewById(R.id.tv_law_type);
            tv_workage = (TextView) findViewById(R.id.tv_workage);
            rl_workage.setOnClickListener(context);
            rl_law_type.setOnClickListener(context);
            button1.setOnClickListener(context);
            rl_area.setOnClickListener(context);
            rl_column.setOnClickListener(context);
        }
    }

    /**
     * Resets to page 1, so a new search starts at the first page even after earlier paging. The
     * result returns under request code 2, which onActivityResult has no case for.
     */
    private void doSearch() {
        request.Keyword1 = holder.et_keyword.getText().toString();
        request.CurrentPage = 1;
        Intent intent = new Intent(context, FindLawyerActivity.class);
        intent.putExtra("request", request);
        intent.putExtra("ApiUri", ApiUri);
        startActivityForResult(intent, 2);
    }


    @Override
    public void onClick(View v) {
        int id = 0;
        Intent intent = null;
        // These four strings stay empty in every branch and are sent as extras with each picker
        // that is launched.
        String Title = "", Prompt = "", EditType = "", StrValue = "";


        switch (v.getId()) {
            case R.id.rl_area: {
                intent = new Intent(context, SelectCityListActivity.class);
                intent.putExtra("addunlimited", true);
                intent.putExtra("TableName", "vIFO_Province");
                id = 4003;
                break;
            }
            case R.id.rl_column: {
                intent = new Intent(context,
                        SelectColumnActivity.class);
                intent.putExtra("showunlimited", true);
                id = 4007;
                break;
            }

            case R.id.rl_law_type: {
                // Inserting the unlimited label at index 0 shifts each type down by one. The radio
                // index stored in IntKeyword2 is 0 for unlimited and n+1 for the n-th array value.
                List<String> labels = TextHelper.getStringList(context, R.array.law_user_type_values);
                labels.add(0, getString(R.string.unlimited));
                final Alert d = Alert.create(context, getString(R.string.law_user_type), "请选择要查询的律师类型", false);
                // The current IntKeyword2 preselects an option. The checked listener does nothing,
                // so the choice is read from the dialog only when the right button is pressed.
                d.setSingleChoiceItems(request.IntKeyword2, new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                    }
                }, labels.toArray(new String[labels.size()]));

                d.setRightButtonText("确定");
                d.setRightButtonOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The same radio index produces the label through getLawyerType and
                        // becomes the request value.
                        holder.tv_law_type.setText(lawyer.getLawyerType(d.getRadioSelectID()));
                        request.IntKeyword2 = d.getRadioSelectID();
                        d.dismiss();
                    }
                });
                // Assumes the radio group is the first child of the content view and has at least
                // four options. Option n is child 2n+1 after its divider line (child 2n).
                RadioGroup rg = (RadioGroup) d.holder.dialog_content_view.getChildAt(0);

                // 隐藏第三、四个选项
                for (int i = 4; i < 8; i++)
                    rg.getChildAt(i).setVisibility(View.GONE);
                d.show();
                break;
            }
            case R.id.rl_workage: {
                // The defaults are used only when Init has not filled the array, as on the path
                // where isNewVersion is false.
                if (workages.size() < 1) {
                    workages.put(0, "不限");
                    workages.put(1, "5年以下");
                    workages.put(2, "5-10年");
                    workages.put(3, "10年以上");
                }

                List<String> labels = new ArrayList<String>();
                // Labels follow key order, so label i belongs to keyAt(i).
                for (int i = 0; i < workages.size(); i++) {
                    labels.add(workages.get(workages.keyAt(i)));
                }

                final Alert d = Alert.create(context, getString(R.string.law_user_workage), "请选择要查询的执业年限", false);
                // indexOfKey returns a negative value when IntKeyword1 is not among the keys.
                d.setIndex(workages.indexOfKey(request.IntKeyword1));
                d.setSingleChoiceItems(workages.indexOfKey(request.IntKeyword1), new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        d.setIndex(checkedId);
                    }
                }, labels.toArray(new String[labels.size()]));

                d.setRightButtonText("确定");
                d.setRightButtonOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A negative index means nothing was chosen, so the dialog closes without
                        // touching the request.
                        if (d.getIndex() < 0) {
                            d.dismiss();
                            return;
                        }
                        // With the default table, picking the third option gives index 2, key 2,
                        // label 5-10年 and IntKeyword1 = 2.
                        int key = workages.keyAt(d.getIndex());
                        holder.tv_workage.setText(workages.get(key));
                        request.IntKeyword1 = key;
                        d.dismiss();
                    }
                });

                d.show();
                break;
            }
            case com.mellatra.core.R.id.button1:
                doSearch();
                break;
        }
        // Only the area and column cases build an intent; the dialogs and the search leave it
        // null.
        if (intent != null) {
            intent.putExtra("Title", Title);
            intent.putExtra("Prompt", Prompt);
            intent.putExtra("EditType", EditType);
            intent.putExtra("StrValue", StrValue);
            // id is 4003 or 4007 here, matching the cases in onActivityResult.
            startActivityForResult(intent, id);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Results are matched by request code alone. A null data intent leaves that filter
        // unchanged.
        switch (requestCode) {

            case 4003:
                if (data != null) {
                    holder.tv_area.setText(data.getStringExtra("Name"));
                    request.RegionID = data.getIntExtra("RegionID", 0);
                }
                break;
            case 4007:
                if (data != null) {
                    holder.tv_column.setText(data.getStringExtra("ColumnName"));
                    // The one chosen column id is stored as text in ColumnIds; a missing extra
                    // gives "0".
                    request.ColumnIds = String.valueOf(data.getIntExtra("ColumnID", 0));
                }
                break;
        }
    }
}
