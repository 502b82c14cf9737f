/*
 * Hosts a two-step lawyer search in one frame, with the criteria fragment at index 0 and the
 * results fragment at index 1. The criteria fragment stores its ERequest here through setRequest
 * and calls doSearch. doSearch switches to the results page and signals it to fetch, and the
 * results fragment reads the request back through getRequest. Back goes from results to criteria
 * and closes the activity from the first page.
 */
package com.mellatra.lawyer.user;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.MyApplication;
import com.mellatra.adapter.SlidingMenuFragmentTabAdapter;
import com.mellatra.core.stats.StatInterface;
import com.mellatra.lawyer.R;
import com.mellatra.model.ERequest;

import java.util.ArrayList;
import java.util.List;

public class FindLawyerActivity extends FragmentActivity {
	private ERequest request;
	private MyApplication app;
	public List<SlidingMenuFragmentTabAdapter.EFragment> fragments=new ArrayList<SlidingMenuFragmentTabAdapter.EFragment>();
	/**
	 * Kept apart from the fragments list so doSearch can reach its searchHandler.
	 */
	private FiendLawyer_Step2 step2;
	private int currentIndex;

	private void doClose() {
		Bundle data = new Bundle();
		data.putInt("Method", 2006);
		// Notifies the application through SendMessage with this bundle before the activity
		// finishes.
		app.SendMessage(2L, data);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frame_layout);
		app = (MyApplication) getApplication();
		SlidingMenuFragmentTabAdapter.EFragment df1=new SlidingMenuFragmentTabAdapter.EFragment(1, new FiendLawyer_Step1());
		fragments.add(df1);
		step2=new FiendLawyer_Step2();
		SlidingMenuFragmentTabAdapter.EFragment df2=new SlidingMenuFragmentTabAdapter.EFragment(2, step2);
		fragments.add(df2);
		FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
		// Only the criteria fragment is added here; the results fragment is added the first time
		// SwitchPage selects it.
		ft.add(R.id.content_frame, fragments.get(0).getFragment());
		ft.commitAllowingStateLoss();
		currentIndex=0;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		StatInterface.onResume(this, "找律师");
	}

	@Override
	public void onPause() {
		super.onPause();
		StatInterface.onPause();
	}

    public void doSearch(){
    	SwitchPage(1);
    	step2.searchHandler.sendEmptyMessage(1);
    }

	public void SwitchPage(int index){
		FragmentTransaction _ft = this.getSupportFragmentManager().beginTransaction();
		Fragment fr=fragments.get(index).getFragment();
		if(fr.isAdded()){
			// An already added fragment gets onResume called directly instead of being added a
			// second time.
			fr.onResume();
		}else{
			_ft.add(R.id.content_frame, fr);
		}
		_ft.commitAllowingStateLoss();
		// Each fragment gets its own transaction, so each show or hide runs with the slide
		// direction chosen against the old currentIndex.
		for(int i=0;i<fragments.size();i++){
			FragmentTransaction ft = this.obtainFragmentTransaction(index);
			Fragment fragment=fragments.get(i).getFragment();
			if (index == i) {
				ft.show(fragment);
			} else {
				ft.hide(fragment);
			}
			ft.commitAllowingStateLoss();
		}
		// Updated last because obtainFragmentTransaction compares against the previous index to
		// pick the direction.
		currentIndex=index;
	}

	private FragmentTransaction obtainFragmentTransaction(int index) {
		FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
		// Example: moving from 0 to 1 uses the left-slide pair, and moving back from 1 to 0 uses
		// the right-slide pair.
		if (index > currentIndex) {
			ft.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out);
		} else {
			ft.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_right_out);
		}
		return ft;
	}
	
	public ERequest getRequest() {
		return request;
	}


	public void setRequest(ERequest request) {
		this.request = request;
	}


	@Override
	public void onBackPressed() {
		if(currentIndex>0){
			SwitchPage(currentIndex-1);
		}else{
			this.doClose();
		}
	}

	public class BackAction extends ActionBar.AbstractAction {
		public BackAction() {
			super(R.drawable.arrow_left);
		}

		@Override
		public void performAction(View view) {
			doClose();
		}
	}
}
