/*
 * Generic dialog whose caption, message, optional submessage and choice of buttons all come from
 * intent extras. Each button that is shown closes the dialog with its own result code and no data.
 */
package com.selnolor.worldquiz3;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selnolor.worldquiz3.utils.AppUtils;

/**
 * Quadre de missatge amb les opcions d'acceptar i cancel·lar
 */
public class QueryActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_query);

		setTitle(getIntent().getStringExtra("CAPTION"));
		((TextView)findViewById(R.id.tvCaption)).setText(getIntent().getStringExtra("CAPTION"));
		((TextView)findViewById(R.id.tvMessage)).setText(getIntent().getStringExtra("MESSAGE"));

		// Without a SUBMESSAGE extra the view is set to GONE, so it takes no space rather than
		// showing as a blank line.
		String submessage = getIntent().getStringExtra("SUBMESSAGE");
		TextView tvSubmessage = (TextView)findViewById(R.id.tvSubmessage);
		if (submessage != null) {
			tvSubmessage.setText(submessage);
		} else {
			tvSubmessage.setVisibility(View.GONE);
		}

		// Both extras default to false, so a caller that names neither gets a dialog with no
		// buttons.
		initButton((Button)findViewById(R.id.btnAccept), getIntent().getBooleanExtra("SHOW_ACCEPT", false), MainActivity.RETURN_ACCEPT);
		initButton((Button)findViewById(R.id.btnCancel), getIntent().getBooleanExtra("SHOW_CANCEL", false), MainActivity.RETURN_CANCEL);
	}

	private void initButton(Button button, boolean visible, int result) {
		button.setVisibility(visible ? View.VISIBLE : View.GONE);
		AppUtils.closeOnClick(this, button, result);
	}
}
