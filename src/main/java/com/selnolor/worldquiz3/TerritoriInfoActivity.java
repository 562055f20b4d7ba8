/*
 * Editor form for one territory. Name, country, capital and cities are shown as read-only text,
 * while the two codes and three category pickers can be edited. On accept the edited values go
 * back in a result intent together with the untouched INDEX, so the caller can tell which
 * territory they belong to. Cancel returns only the cancel code.
 */
package com.selnolor.worldquiz3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.selnolor.worldquiz3.classes.Territori;
import com.selnolor.worldquiz3.utils.AppUtils;

/**
 * Edició de les dades d'un territori (mode d'edició del mapa)
 */
public class TerritoriInfoActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_territori_info);

		final Intent intent = getIntent();
		((TextView)findViewById(R.id.tvName)).setText(intent.getStringExtra("NAME"));
		((TextView)findViewById(R.id.tvCountry)).setText(intent.getStringExtra("COUNTRY"));
		((TextView)findViewById(R.id.tvCapital)).setText(intent.getStringExtra("CAPITAL"));
		((TextView)findViewById(R.id.tvCiutats)).setText(intent.getStringExtra("CIUTATS"));

		final EditText etCode = (EditText)findViewById(R.id.etCode);
		final EditText etCountryCode = (EditText)findViewById(R.id.etCountryCode);
		etCode.setText(intent.getStringExtra("CODE"));
		etCountryCode.setText(intent.getStringExtra("COUNTRY_CODE"));

		// Each stored number is used directly as a spinner position in one of the Territori name
		// tables, so the order of each table defines what the numbers mean.
		final Spinner spTipus = initSpinner(R.id.spTipus, Territori.TIPUS_NAMES, intent.getIntExtra("TIPUS", 0));
		final Spinner spDifficulty = initSpinner(R.id.spDifficulty, Territori.DIFFICULTY_NAMES, intent.getIntExtra("DIFFICULTY", 0));
		final Spinner spContinent = initSpinner(R.id.spContinent, Territori.CONTINENT_NAMES, intent.getIntExtra("CONTINENT", 0));

		findViewById(R.id.btnAccept).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent data = new Intent();
				data.putExtra("CODE", etCode.getText().toString());
				data.putExtra("COUNTRY_CODE", etCountryCode.getText().toString());
				data.putExtra("TIPUS", spTipus.getSelectedItemPosition());
				// INDEX is copied from the request, not edited; a request without it returns -1.
				data.putExtra("INDEX", intent.getIntExtra("INDEX", -1));
				data.putExtra("DIFFICULTY", spDifficulty.getSelectedItemPosition());
				data.putExtra("CONTINENT", spContinent.getSelectedItemPosition());
				setResult(MainActivity.RETURN_ACCEPT, data);
				finish();
			}
		});
		AppUtils.closeOnClick(this, findViewById(R.id.btnCancel), MainActivity.RETURN_CANCEL);
	}

	/**
	 * Turns each string resource id into its text in order, so spinner position i shows names[i].
	 */
	private Spinner initSpinner(int id, int[] names, int selected) {
		String[] texts = new String[names.length];
		for (int i=0; i<names.length; i++) {
			texts[i] = getResources().getString(names[i]);
		}
		Spinner spinner = (Spinner)findViewById(id);
		spinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, texts));
		// An out-of-range value such as -1 is ignored and the spinner keeps its first item, so
		// accepting without a change then writes 0 for that field.
		if (selected >= 0 && selected < texts.length)
			spinner.setSelection(selected);
		return spinner;
	}
}
