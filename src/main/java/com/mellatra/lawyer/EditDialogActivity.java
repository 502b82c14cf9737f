/*
 * Lets the user edit one text value and, for EditType 6, also pick a picture from the gallery. The
 * picked image is decoded, written to ImagePath/ImageFileName, shown, and then encoded from that
 * stored file into imageData. SaveAction returns the text, and returns the encoded image only when
 * imageData was set during this visit.
 */
package com.mellatra.lawyer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.utils.DrawingHelper;

import java.io.File;

/**
 * Edits one value: Title, Prompt and StrValue come in; EditType 6 adds a picture (ImagePrompt,
 * saved as ImagePath/ImageFileName). Saving returns RESULT_OK with StrValue and, when a picture
 * was picked, ImageData (base64 JPEG); Back returns no data.
 */
public class EditDialogActivity extends BaseActivity {
	private EditText et_edit;
	private ImageView imageView;
	/**
	 * Assigned only when EditType is 6. The pick button exists only in that case, so
	 * onActivityResult can rely on this field.
	 */
	private File imageFile;
	/**
	 * Stays null until a picture is picked here, so a file left on disk by an earlier edit is
	 * shown but never returned.
	 */
	private String imageData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		setContentView(R.layout.activity_edit_dialog);
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar1);
		actionBar.setTitle(intent.getStringExtra("Title"));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new BackAction());
		actionBar.addAction(new SaveAction());

		String prompt = intent.getStringExtra("Prompt");
		if (!TextUtils.isEmpty(prompt)) {
			TextView tv = (TextView) findViewById(R.id.tv_prompt);
			tv.setText(prompt);
			tv.setVisibility(View.VISIBLE);
		}
		et_edit = (EditText) findViewById(R.id.et_edit);
		et_edit.setText(intent.getStringExtra("StrValue"));
		// A missing EditType extra reads as 0, and any value other than 6 leaves the button and
		// image hidden.
		if (intent.getIntExtra("EditType", 0) == 6) {
			Button pick = (Button) findViewById(R.id.button1);
			pick.setVisibility(View.VISIBLE);
			pick.setText(intent.getStringExtra("ImagePrompt"));
			pick.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(Intent.ACTION_GET_CONTENT);
					i.setType("image/*");
					// Request code 1 is the one onActivityResult matches.
					startActivityForResult(i, 1);
				}
			});
			imageView = (ImageView) findViewById(R.id.imageView1);
			imageView.setVisibility(View.VISIBLE);
			imageFile = new File(intent.getStringExtra("ImagePath"),
					intent.getStringExtra("ImageFileName"));
			// A picture sent before is shown but not sent again.
			if (imageFile.exists()) {
				imageView.setImageBitmap(BitmapFactory.decodeFile(imageFile.getPath()));
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or a result without data leaves the current picture and imageData
		// unchanged.
		if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
			Bitmap bitmap = DrawingHelper.decodeUriAsBitmap(this, data.getData());
			if (bitmap != null) {
				// The folder is created if it is absent so that storeInSD can write. The image is
				// stored before it is encoded, because BitmapToString reads the file path rather
				// than the bitmap.
				imageFile.getParentFile().mkdirs();
				DrawingHelper.storeInSD(bitmap, imageFile.getParent(), imageFile.getName());
				imageView.setImageBitmap(bitmap);
				imageData = DrawingHelper.BitmapToString(imageFile.getPath());
			}
		}
	}

	private class SaveAction extends ActionBar.AbstractAction {
		public SaveAction() {
			super(0, R.string.btn_submit);
		}

		@Override
		public void performAction(View view) {
			Intent data = new Intent();
			// The text is returned as typed, even when it is empty.
			data.putExtra("StrValue", et_edit.getText().toString());
			if (imageData != null) {
				data.putExtra("ImageData", imageData);
			}
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
