/*
 * Collects lawyer search criteria into one ERequest and hands it to the hosting
 * FindLawyerActivity. Clicks on the form rows all arrive in onClick. Region and column are picked
 * in other activities, whose answers come back through onActivityResult and are matched by request
 * code. Lawyer type and years of practice are picked in single-choice Alert dialogs that write
 * list indexes straight into the request. The search button runs doSearch, which requires at least
 * one criterion, resets the page to 1 and makes the activity show results from this same ERequest
 * instance.
 */
package com.mellatra.lawyer.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.activity.SelectCityListActivity;
import com.mellatra.bll.Lawyer;
import com.mellatra.lawyer.R;
import com.mellatra.model.ERequest;
import com.mellatra.utils.TextHelper;
import com.mellatra.widget.Alert;

import java.util.List;

public class FiendLawyer_Step1 extends BaseFragment implements View.OnClickListener {
	private FindLawyerActivity activity;
	private ERequest request;
	private Lawyer lawyer;
	private ViewHolder holder; 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the fragment to be hosted by FindLawyerActivity; any other host throws
		// ClassCastException here.
		activity = (FindLawyerActivity) this.getActivity();
		request=new ERequest();
		lawyer = new Lawyer(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.find_lawyer_step1, container, false);
		ActionBar actionBar = (ActionBar) view.findViewById(R.id.actionBar1);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new com.mellatra.lawyer.BaseFragment.BackAction());
		actionBar.setTitle(getString(R.string.text_find_lawyer));
		// Building the holder also registers this fragment as the click listener on the four rows
		// and the button, which is how onClick is reached.
		holder = new ViewHolder(view);
		return view;

	}

	private void doSearch() {
		// Example: picking "unlimited" in both dialogs stores 0 in IntKeyword1 and IntKeyword2,
		// and with no region or column chosen all four tests hold, so only the message appears.
		if(request.IntKeyword1<1 && request.IntKeyword2<1 && request.RegionID<1 && TextUtils.isEmpty(request.ColumnIds)){
			showMessage("请至少选择一个检索条件");
		}else{
			// Each new search starts from the first page, because paging on the results side
			// advances CurrentPage on this same object.
			request.CurrentPage=1;
			activity.setRequest(request);
			activity.doSearch();
		}
	}
	@Override
	public void onClick(View v) {
		// Title, Prompt, EditType and StrValue are never reassigned in any case, so every started
		// intent carries them with their initial values.
		Intent intent = null;
		int id = 0;
		String Title = "";
		String Prompt = "";
		String EditType = "";
		String StrValue = "";
		switch (v.getId()) {
		case R.id.rl_area:
			intent = new Intent(this.getActivity(), SelectCityListActivity.class);
			intent.putExtra("TableName", "vIFO_Province");
			// Request code that onActivityResult matches to read back the chosen region; 4007
			// below does the same for the column.
			id = 4003;
			break;
		case R.id.rl_column:
			intent = new Intent(this.getActivity(), SelectColumnActivity.class);
			intent.putExtra("showunlimited", true);
			id = 4007;
			break;
		case R.id.rl_law_type:
			final List<String> _list = TextHelper.getStringList(getActivity(), R.array.law_user_type_values);
			// Prepending "unlimited" shifts every resource entry up by one, so index 0 means no
			// preference and the first resource value sits at index 1.
			_list.add(0, getString(R.string.unlimited));
			final Alert d = Alert.create(getActivity(), this.getString(R.string.law_user_type), "请选择您所属的律师类型", false);
			d.setSingleChoiceItems(request.IntKeyword2, new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// checkedId serves both as the stored criterion and as the index passed to
					// lawyer.getLawyerType for the label, so both stay in step.
					holder.tv_law_type.setText(lawyer.getLawyerType(checkedId));
					request.IntKeyword2 = checkedId;
					d.dismiss();
				}
			}, _list.toArray(new String[_list.size()]));
			d.setRightButtonOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					d.dismiss();
				}
			});
			RadioGroup rg=(RadioGroup)d.holder.dialog_content_view.getChildAt(0);
			// Hides the options at positions 2 and 3 (children 5 and 7, each after its divider
			// line) but leaves them in place, so the remaining positions still match the list
			// indexes stored in IntKeyword2. The list needs at least four entries including
			// "unlimited", or getChildAt returns null here.
			for (int i = 4; i < 8; i++)
				rg.getChildAt(i).setVisibility(View.GONE);
			d.show();
			break;
		case R.id.rl_workage:
			final List<String> _list1 = TextHelper.getStringList(getActivity(), R.array.law_user_workage_values);
			_list1.add(0, getString(R.string.unlimited));
			final Alert d2 = Alert.create(getActivity(), this.getString(R.string.law_user_workage), "请选择要查询的执业年限", false);
			d2.setSingleChoiceItems(request.IntKeyword1, new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					holder.tv_workage.setText(lawyer.getWorkAge(checkedId));
					// Same scheme as the law-type dialog: the checked index becomes IntKeyword1,
					// with 0 being the prepended "unlimited".
					request.IntKeyword1 = checkedId;
					d2.dismiss();
				}
			}, _list1.toArray(new String[_list1.size()]));
			d2.setRightButtonText("确定");
			d2.setRightButtonOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					d2.dismiss();
				}
			});
			RadioGroup rg1=(RadioGroup)d2.holder.dialog_content_view.getChildAt(0);
			// Same hiding of positions 2 and 3 as in the law-type dialog, here on the work-age
			// list, with the same minimum list length.
			for (int i = 4; i < 8; i++)
				rg1.getChildAt(i).setVisibility(View.GONE);
			d2.show();
			break;
		case R.id.button1:
			doSearch();
			break;
		}
		// Only the region and column rows set an intent; the dialog rows and the search button
		// leave it null, so nothing is started for them.
		if (intent != null) {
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
		// resultCode is not examined; a result is applied whenever data is non-null, and a picker
		// that returns no intent leaves the request as it was.
		switch (requestCode) {
		case 4003:
			if (data != null) {
				holder.tv_area.setText(data.getStringExtra("Name"));
				// A missing RegionID extra reads as 0, which doSearch counts as no region chosen.
				request.RegionID = data.getIntExtra("RegionID", 0);
			}
			break;
		case 4007:
			if (data != null) {
				holder.tv_column.setText(data.getStringExtra("ColumnName"));
				// The one chosen column id is stored as text, which is why doSearch tests
				// ColumnIds with TextUtils.isEmpty rather than a numeric bound.
				request.ColumnIds = String.valueOf(data.getIntExtra("ColumnID", 0));
			}
			break;
		}
	}

	
	private class ViewHolder {
		private Button button1;
		private View rl_workage;
		private View rl_area;
		private View rl_column;
		private View rl_law_type;
		private TextView tv_workage;
		private TextView tv_law_type;
		private TextView tv_column;
		private TextView tv_area;

		public ViewHolder(View view) {
			button1=(Button)view.findViewById(R.id.button1);
			rl_area = view.findViewById(R.id.rl_area);
			rl_column = view.findViewById(R.id.rl_column);
			rl_law_type = view.findViewById(R.id.rl_law_type);
			rl_workage = view.findViewById(R.id.rl_workage);
			tv_area = (TextView) view.findViewById(R.id.tv_area);
			tv_column = (TextView) view.findViewById(R.id.tv_column);
			tv_law_type = (TextView) view.findViewById(R.id.tv_law_type);
			tv_workage = (TextView) view.findViewById(R.id.tv_workage);
			
			rl_workage.setOnClickListener(FiendLawyer_Step1.this);
			rl_law_type.setOnClickListener(FiendLawyer_Step1.this);
			button1.setOnClickListener(FiendLawyer_Step1.this);
			rl_area.setOnClickListener(FiendLawyer_Step1.this);
			rl_column.setOnClickListener(FiendLawyer_Step1.this);
		}
	}
}
