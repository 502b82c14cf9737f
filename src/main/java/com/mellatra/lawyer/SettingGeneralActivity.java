/*
 * Shows and edits three general preferences in default_shp: the ShowLaunch flag, the AutoUpdate
 * index and the Def_Font_Size index. ReLoad copies the stored values into the views, turning each
 * index into a label from its string array. Each row opens a choice dialog that stores the picked
 * index, commits and reloads, while the toggle writes its state as soon as it changes. The
 * ViewHolder looks views up by id, so it has to be built after setContentView.
 */
package com.mellatra.lawyer;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.utils.TextHelper;

public class SettingGeneralActivity extends BaseActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private ViewHolder holder;
	private SharedPreferences.Editor edit;
	/**
	 * Inner class, so findViewById runs on the enclosing activity, which is also registered as the
	 * listener for all three controls.
	 */
	class ViewHolder {
		private View rl_auto_update;
		private View rl_font_size;
		private TextView tv_font_size;
		private TextView tv_auto_update;
		private ToggleButton tb_show_launch;

		public ViewHolder(SettingGeneralActivity that) {
			this.rl_auto_update = (View) findViewById(R.id.rl_auto_update);
			this.rl_font_size = (View) findViewById(R.id.rl_font_size);
			this.tv_font_size = (TextView) findViewById(R.id.tv_font_size);
			this.tv_auto_update = (TextView) findViewById(R.id.tv_auto_update);
			this.tb_show_launch = (ToggleButton) findViewById(R.id.tb_show_launch);
			this.tb_show_launch.setOnCheckedChangeListener(that);
			this.rl_auto_update.setOnClickListener(that);
			this.rl_font_size.setOnClickListener(that);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_general);
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar1);
		actionBar.setTitle(getString(R.string.text_general));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new BackAction());
		edit = default_shp.edit();
		holder = new ViewHolder(this);
		ReLoad();
	}

	private void ReLoad() {
		// The listener is already attached, so if the stored value differs from the button's
		// current state, setChecked fires onCheckedChanged and commits that value again.
		holder.tb_show_launch.setChecked(default_shp.getBoolean("ShowLaunch", true));
		// Stored values are array indices with default 1, so with nothing saved the second label
		// of each array is shown.
		holder.tv_auto_update.setText(TextHelper.getArrayValue(this,
				R.array.set_auto_update_values,
				default_shp.getInt("AutoUpdate", 1)));
		holder.tv_font_size.setText(TextHelper.getArrayValue(this,
				R.array.set_font_size_values,
				default_shp.getInt("Def_Font_Size", 1)));
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_font_size: {
			doSelectItems(getString(R.string.set_font_size),
					getResources().getStringArray(R.array.set_font_size_values),
					default_shp.getInt("Def_Font_Size", 1), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which is the tapped position and is stored as the index that ReLoad
							// maps back to a label.
							edit.putInt("Def_Font_Size", which)
								.commit();
							ReLoad();
							dialog.dismiss();
						}
					});
			break;
		}
		case R.id.rl_auto_update:
			doSelectItems(getString(R.string.set_auto_update),
					getResources().getStringArray(R.array.set_auto_update_values),
					default_shp.getInt("AutoUpdate", 1), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							edit.putInt("AutoUpdate", which)
								.commit();
							ReLoad();
							dialog.dismiss();
						}
					});
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.tb_show_launch:
			edit.putBoolean("ShowLaunch", isChecked);
			break;
		}
		// Commits after every toggle event, including an id that no case matches.
		edit.commit();
	}
}
