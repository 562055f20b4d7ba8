/*
 * Shows a finished game's score beside an editable name field. Accept returns the name, the score
 * and the mode to the caller as a result intent, and cancel returns only the cancel code.
 */
package com.selnolor.worldquiz3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cat.lib.utils.NumberToString;

import com.selnolor.worldquiz3.utils.AppUtils;

/**
 * Demana el nom de l'usuari per desar el nou record
 */
public class GameScoreActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_score);

		// Both values come from intent extras: a missing score reads as 0 and a missing mode as 1.
		final int punts = getIntent().getIntExtra("SCORE", 0);
		final int gameMode = getIntent().getIntExtra("GAME_MODE", 1);
		final EditText etName = (EditText)findViewById(R.id.etName);
		etName.setText(getIntent().getStringExtra("NAME"));

		// Els modes amb nota la guarden multiplicada per 100
		String valor = NumberToString.toNumber(punts, 0);
		if (gameMode != GameView.MODE_TRIAL)
			valor = NumberToString.toNumber(punts / 100.0, 2);
		((TextView)findViewById(R.id.tvScore)).setText(valor);

		findViewById(R.id.btnAccept).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The result carries the raw integer score, not the divided text shown, so the
				// caller gets back the number it sent. The name is whatever the field holds at the
				// moment of the tap.
				Intent data = new Intent();
				data.putExtra("NAME", etName.getText().toString());
				data.putExtra("SCORE", punts);
				data.putExtra("GAME_MODE", gameMode);
				setResult(MainActivity.RETURN_ACCEPT, data);
				finish();
			}
		});
		// Cancel finishes with no data intent.
		AppUtils.closeOnClick(this, findViewById(R.id.btnCancel), MainActivity.RETURN_CANCEL);
	}
}
