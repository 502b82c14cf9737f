/*
 * Collects lawyer-search filters (area, service column, lawyer type, years of practice) into one
 * ERequest and starts FindLawyerActivity with it. Area and column rows open picker activities,
 * whose results onActivityResult copies into the request and the row text. The type and years rows
 * open an Alert with single-choice options that writes the choice directly. When
 * app.isNewVersion() is true, onCreateView fetches "findlawyer", and Init stores the returned API
 * address and years-of-practice options. doSearch passes that address on, so it stays unset if the
 * fetch has not completed or did not run.
 */
package com.mellatra.lawyer.user;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.activity.SelectCityListActivity;
import com.mellatra.bll.Lawyer;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.util.HttpUtils;
import com.mellatra.lawyer.R;
import com.mellatra.model.ERequest;
import com.mellatra.utils.Helper;
import com.mellatra.utils.TextHelper;
import com.mellatra.widget.Alert;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentFindLawyer_step1 extends BaseFragment implements View.OnClickListener{
	private MainActivity context;
	private ViewHolder holder;
	private Lawyer lawyer;
	private ERequest request;
	private String ApiUri;
	
	/**
	 * Keys are the values sent as IntKeyword1 and values are their labels; SparseArray keeps keys
	 * sorted, so dialog position i maps to keyAt(i).
	 */
	private SparseArray<String> workages=new SparseArray<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires a MainActivity host.
		context = (MainActivity) getActivity();
		request=new ERequest();
		request.PageSize=20;
		request.CurrentPage=1;
		lawyer=Lawyer.getInstance(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.find_lawyer_step1, container, false);
		ActionBar actionBar=(ActionBar)view.findViewById(R.id.actionBar1);
		actionBar.setTitle(getString(R.string.text_find_lawyer));
		holder = new ViewHolder(view);
		if(app.isNewVersion()){
			Helper.Debug("FindLawyer", "新版");
			HttpUtils.getInstance(getActivity()).get("findlawyer",
				null, new ResponseHandler() {
					@Override
					public void onSuccess(Response response, String responseBody) {
						// The callback can arrive after the user has already opened the years
						// dialog, in which case that dialog used the built-in choices.
						Init(response);
					};
				});
		}
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	
	private void Init(Response response) {
		// Read before parsing, so a JSON failure below still leaves ApiUri set.
		ApiUri=response.getApiUri("personal_home_findlawyer_format");
		try {
			JSONObject json=new JSONObject(response.getResult());
			if(!json.isNull("workages")){
				JSONArray arr=json.getJSONArray("workages");
				for(int i=0;i<arr.length();i++){
					// Each element is a two-item array of key and label, parsed through toString;
					// for example an element whose first item is 3 stores its label under key 3.
					workages.put(Integer.valueOf(arr.getJSONArray(i).get(0).toString()), arr.getJSONArray(i).get(1).toString());
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void doSearch() {
		// Resets to the first page so each search starts from page 1.
		request.CurrentPage=1;
		Intent intent=new Intent(context, com.mellatra.userinfo.FindLawyerActivity.class);
		intent.putExtra("request", request);
		intent.putExtra("ApiUri", ApiUri);
		startActivityForResult(intent,2);
	}
	
	private class ViewHolder {
		private TextView tv_area;
		private TextView tv_column;
		private TextView tv_law_type;
		private TextView tv_workage;
		private View rl_column;
		private View rl_area;
		private View rl_workage;
		private View rl_law_type;
		private Button button1;
		public ViewHolder(View view) {
			button1=(Button)view.findViewById(R.id.button1);
			rl_area = view.findViewById(R.id.rl_area);
			rl_column = view.findViewById(R.id.rl_column);
			rl_law_type = view.findViewById(R.id.rl_law_type);
			rl_workage = view.findViewById(R.id.rl_workage);
			tv_area = (TextView)view.findViewById(R.id.tv_area);
			tv_column = (TextView)view.findViewById(R.id.tv_column);
			tv_law_type = (TextView)view.findViewById(R.id.tv_law_type);
			tv_workage = (TextView)view.findViewById(R.id.tv_workage);
			rl_workage.setOnClickListener(FragmentFindLawyer_step1.this);
			rl_law_type.setOnClickListener(FragmentFindLawyer_step1.this);
			button1.setOnClickListener(FragmentFindLawyer_step1.this);
			rl_area.setOnClickListener(FragmentFindLawyer_step1.this);
			rl_column.setOnClickListener(FragmentFindLawyer_step1.this);
		}
	}

	@Override
	public void onClick(View v) {
		// Stays null for the dialog rows, which skips the shared launch block at the end.
		Intent intent = null;
		int id=0;
		String  Title = "";
		String Prompt = "";
		String EditType = "";
		String StrValue = "";
		switch (v.getId()) {
		case R.id.button1:
			doSearch();
			// Returns rather than breaking, so the shared launch block does not run.
			return;
		case R.id.rl_column: {
			intent = new Intent(getActivity(), SelectColumnActivity.class);
			intent.putExtra("showunlimited", true);
			// Request code 4007 is what onActivityResult matches for the column result.
			id = 4007;
			break;
		}
		case R.id.rl_area: {
			intent = new Intent(getActivity(), SelectCityListActivity.class);
			intent.putExtra("addunlimited", true);
			intent.putExtra("TableName", "vIFO_Province");
			// Request code 4003 is what onActivityResult matches for the area result.
			id = 4003;
			break;
		}
		case R.id.rl_law_type: {
			final List<String> _list = TextHelper.getStringList(getActivity(),R.array.law_user_type_values);
			// Inserting "unlimited" at index 0 shifts the choices by one: value-array entry i
			// appears at position i+1.
			_list.add(0, getString(R.string.unlimited));
			final Alert d = Alert.create(getActivity(), getString(R.string.law_user_type),"请选择要查询的律师类型", false);
			// Preselects IntKeyword2; the change listener does nothing, and the choice is read
			// back on confirm through getRadioSelectID.
			d.setSingleChoiceItems(request.IntKeyword2,new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					
				}
			}, _list.toArray(new String[_list.size()]));
			d.setRightButtonText("确定");
			d.setRightButtonOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The radio selection id is stored directly as IntKeyword2 and also used to
					// look up the label shown in the row.
					holder.tv_law_type.setText(lawyer.getLawyerType(d.getRadioSelectID()));
					request.IntKeyword2=d.getRadioSelectID();
					d.dismiss();
				}
			});
			// Assumes the first child of the dialog content is the RadioGroup and that it has at
			// least four options; options 2 and 3 are children 5 and 7, each after its divider.
			RadioGroup rg=(RadioGroup)d.holder.dialog_content_view.getChildAt(0);
			for (int i = 4; i < 8; i++)
				rg.getChildAt(i).setVisibility(View.GONE);
			d.show();
			break;
		}
		case R.id.rl_workage: {
			// The defaults apply only when Init did not run or found no workages; they use keys 0
			// to 3.
			if(workages.size()<1){
				workages.put(0,"不限");
				workages.put(1,"5年以下");
				workages.put(2,"5-10年");
				workages.put(3,"10年以上");
			}
			List<String> _list = new ArrayList<String>();
			// Labels are added in key order, so list position i matches workages.keyAt(i).
			for (int i = 0; i < workages.size(); i++) {
				_list.add(workages.get(workages.keyAt(i)));
			}
			final Alert d = Alert.create(getActivity(), getString(R.string.law_user_workage),"请选择要查询的执业年限", false);
			// If IntKeyword1 is not a key, indexOfKey returns a negative index, which the confirm
			// handler treats as no selection.
			d.setIndex(workages.indexOfKey(request.IntKeyword1));

			d.setSingleChoiceItems(workages.indexOfKey(request.IntKeyword1),new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// The checked id is kept as the dialog's index and read back when the user
					// confirms.
					d.setIndex(checkedId);
				}
			}, _list.toArray(new String[_list.size()]));
			d.setRightButtonText("确定");
			d.setRightButtonOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// With no selection, the dialog closes without changing the row or the
					// request.
					if(d.getIndex()<0){
						d.dismiss();
						return;
					}
					// For example, index 2 with the built-in choices gives key 2, which becomes
					// IntKeyword1.
					int key=workages.keyAt(d.getIndex());
					holder.tv_workage.setText(workages.get(key));
					request.IntKeyword1=key;
					d.dismiss();
				}
			});
			d.show();
			break;
		}
		}
		// Shared launch for the picker activities; the Title, Prompt, EditType and StrValue extras
		// are always sent empty.
		if(intent!=null){
			intent.putExtra("Title", Title);
			intent.putExtra("Prompt", Prompt);
			intent.putExtra("EditType", EditType);
			intent.putExtra("StrValue", StrValue);
			startActivityForResult(intent, id);
		}
	}
	

	 @Override
	 public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Dispatches on request code only; a result without data leaves the row text and the
		// request unchanged.
		switch(requestCode){
		 case 4003:
			 if(data!=null){
				holder.tv_area.setText(data.getStringExtra("Name"));
				// RegionID falls back to 0 when the picker did not return one.
				request.RegionID=data.getIntExtra("RegionID", 0);
			 }
			 break;
		 case 4007:
			 if(data!=null){
				holder.tv_column.setText(data.getStringExtra("ColumnName"));
				// ColumnIds holds a single id as text; for example, ColumnID 15 becomes "15", and
				// a missing extra becomes "0".
				request.ColumnIds = String.valueOf(data.getIntExtra("ColumnID", 0));
			 }
			 break;
		}
	} 
	
}
