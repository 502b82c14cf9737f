/*
 * Shows and edits notification settings that live in the inherited preferences object default_shp.
 * onCreate sets up the action bar, takes one editor and a ViewHolder that attaches the listeners,
 * then ReLoad copies the stored values into the views. Each toggle change writes its boolean key
 * and commits. The do-not-disturb row opens a single-choice list, and the picked index is stored
 * as an int. After every write ReLoad refreshes the screen; the block ll1 is shown only while
 * rec_new_msg is on.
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

public class SettingNotificationActivity extends BaseActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * One editor is reused for every write; it is created in onCreate, before any listener can
	 * fire.
	 */
	private SharedPreferences.Editor edit;
	private ViewHolder holder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_notification);
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar1);
		actionBar.setTitle(getString(R.string.text_general));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new BaseActivity.BackAction());
		edit = default_shp.edit();
		// ViewHolder looks its views up through the activity, so it must be built after
		// setContentView.
		holder = new ViewHolder(this);
		ReLoad();
	}

	/**
	 * Missing keys fall back to index 2 for do-not-disturb and true for each toggle.
	 */
	private void ReLoad() {
		holder.tv_do_not_disturb.setText(TextHelper.getArrayValue(this,
				R.array.set_do_not_disturb_values,
				default_shp.getInt("DoNotDisturb", 2)));
		// Listeners are already attached here, so a changed setChecked calls onCheckedChanged.
		// That writes the same value and reloads, and the second pass finds nothing changed and
		// stops.
		holder.tb_rec_new_msg.setChecked(default_shp.getBoolean("rec_new_msg",
				true));
		holder.tb_rec_new_msg_sound.setChecked(default_shp.getBoolean(
				"rec_new_msg_sound", true));
		holder.tb_rec_new_msg_shock.setChecked(default_shp.getBoolean(
				"rec_new_msg_shock", true));
		holder.ll1.setVisibility(holder.tb_rec_new_msg.isChecked() ? View.VISIBLE
				: View.GONE);
	}

	/**
	 * Inner class that uses the enclosing activity's findViewById and registers the activity as
	 * click and check listener.
	 */
	class ViewHolder {
		private ToggleButton tb_rec_new_msg;
		private ToggleButton tb_rec_new_msg_sound;
		private ToggleButton tb_rec_new_msg_shock;
		private View rl_do_not_disturb;
		private TextView tv_do_not_disturb;
		private View ll1;

		public ViewHolder(SettingNotificationActivity that) {
			tb_rec_new_msg = (ToggleButton) findViewById(R.id.tb_rec_new_msg);
			tb_rec_new_msg_sound = (ToggleButton) findViewById(R.id.tb_rec_new_msg_sound);
			tb_rec_new_msg_shock = (ToggleButton) findViewById(R.id.tb_rec_new_msg_shock);
			rl_do_not_disturb = findViewById(R.id.rl_do_not_disturb);
			tv_do_not_disturb = (TextView) findViewById(R.id.tv_do_not_disturb);
			ll1 = findViewById(R.id.ll1);
			tb_rec_new_msg.setOnCheckedChangeListener(that);
			tb_rec_new_msg_sound.setOnCheckedChangeListener(that);
			tb_rec_new_msg_shock.setOnCheckedChangeListener(that);
			rl_do_not_disturb.setOnClickListener(that);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_do_not_disturb:
			// The stored index preselects the matching entry in the list dialog.
			doSelectItems(getString(R.string.set_do_not_disturb), getResources().getStringArray(
					R.array.set_do_not_disturb_values),
					default_shp.getInt("DoNotDisturb", 2),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which is the 0-based array position, the same int that ReLoad feeds
							// to TextHelper.getArrayValue.
							edit.putInt("DoNotDisturb", which).commit();
							ReLoad();
							dialog.dismiss();
						}
					});
			break;

		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.tb_rec_new_msg:
			edit.putBoolean("rec_new_msg", isChecked);
			holder.ll1.setVisibility(isChecked?View.VISIBLE:View.GONE);
			break;
		case R.id.tb_rec_new_msg_sound:
			edit.putBoolean("rec_new_msg_sound", isChecked);
			break;
		case R.id.tb_rec_new_msg_shock:
			edit.putBoolean("rec_new_msg_shock", isChecked);
			break;
		default:
			break;
		}
		// Commit runs after every callback, including ids not matched above, and ReLoad then
		// resyncs all views.
		edit.commit();
		ReLoad();
	}
}
