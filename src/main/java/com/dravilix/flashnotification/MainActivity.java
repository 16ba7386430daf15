/*
 * Shows a settings screen with one on/off toggle and a spinner of flash counts 1 to 5, and writes
 * both to the private "My_prefs" preferences under "serviceState" and "flashTimes", the keys the
 * call and SMS receivers read. onCreate loads the stored values to set up the spinner and the
 * toggle, and each later tap or selection commits its new value at once. A stored "serviceState"
 * of true shows the startservice text and the disable icon, and the receivers flash only while it
 * is false.
 */
package com.dravilix.flashnotification;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

public class MainActivity extends ActionBarActivity {

	private ImageView mImageService;
	private TextView mTextEnableDisable;
	private Spinner mSpinner;
	private Integer[] flashTimes;
	/**
	 * Mirrors the stored "serviceState"; true is the state in which the receivers skip flashing.
	 */
	private boolean flag = false;
	private int flash;
	private static final String PREF_NAME = "My_prefs";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mImageService = (ImageView) findViewById(R.id.buttonService);
		mSpinner = (Spinner) findViewById(R.id.spinnerFlashBlinks);
		mTextEnableDisable = (TextView) findViewById(R.id.txtEnableDisable);

		flashTimes = new Integer[] { 1, 2, 3, 4, 5 };

		SharedPreferences pref = getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);

		flash = pref.getInt("flashTimes", 0);

		ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(this,
				android.R.layout.simple_spinner_item, flashTimes);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		mSpinner.setAdapter(adapter);

		// Spinner positions are counts minus one, so a stored 3 selects position 2.
		mSpinner.setSelection(flash-1);

		flag = pref.getBoolean("serviceState", false);

		if (flag) {
			
		mTextEnableDisable.setText(getString(R.string.startservice));
		mImageService.setImageResource(R.drawable.ic_flash_disable);
		
		} else {
		
		mTextEnableDisable.setText(getString(R.string.stopservice));
		mImageService.setImageResource(R.drawable.ic_flash_enable);
		
		}

		mImageService.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flips the shown state and the flag together, then persists the flag so the
				// receivers read the new value on their next broadcast.
				if (flag) {
					
					mTextEnableDisable.setText(getString(R.string.stopservice));
					mImageService.setImageResource(R.drawable.ic_flash_enable);
				
					flag = false;
				
				} else {
					
					mTextEnableDisable.setText(getString(R.string.startservice));
					mImageService.setImageResource(R.drawable.ic_flash_disable);
				
					flag = true;
				}

				SharedPreferences pref = getSharedPreferences(PREF_NAME,
						Context.MODE_PRIVATE);

				SharedPreferences.Editor settings = pref.edit();

				settings.putBoolean("serviceState", flag);

				settings.commit();

			}
		});

		mSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				// Recolours the item the closed spinner shows, which is its first child view.
				TextView txt = (TextView) parent.getChildAt(0);
				txt.setTextColor(Color.WHITE);

				int index = parent.getSelectedItemPosition();

				SharedPreferences pref = getSharedPreferences(PREF_NAME,
						Context.MODE_PRIVATE);

				SharedPreferences.Editor set = pref.edit();

				// Stores the count rather than the position: position 4 stores 5.
				set.putInt("flashTimes", flashTimes[index]);

				set.commit();

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

	}

	
}
