/*
 * Settings screen with three checkboxes for inches, radians and pounds, stored as booleans in the
 * SharedPreferences file PREFS_NOMBRE, which MiAplicacion's getMedida methods read. onCreate
 * registers the listener, then loads each saved value (default false) into its checkbox.
 * onCheckedChanged writes each change straight back with commit, so there is no separate save
 * step.
 */
package com.talrevo.tubemath;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

public class PrefsActivity extends SherlockActivity
							implements CompoundButton.OnCheckedChangeListener {

	/**
	 * MiAplicacion opens the file by this same constant, so both sides always agree on the name.
	 */
	public static final String		PREFS_NOMBRE = "TubeMathPrefs";
	/*
	 * pulgadas: true=pulgadas, false=mm
	 * libras:   true=libras, false=kg
	 * radianes: true=radianes, false=grados
	 */
	CheckBox						checkPulgadas;
	CheckBox						checkRadianes;
	CheckBox						checkLibras;
	
	boolean							pulgadasActual;
	boolean							radianesActual;
	boolean							librasActual;
	
	ActionBar						mActionBar;
	
	SharedPreferences				sharedPreferencias;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferencias);
		
		mActionBar = getSupportActionBar();
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		
		checkPulgadas = (CheckBox)findViewById(R.id.checkBoxPulgadas);
		checkRadianes = (CheckBox)findViewById(R.id.checkBoxRadianes);
		checkLibras = (CheckBox)findViewById(R.id.checkBoxLibras);
		
		// Listeners are attached before setChecked, so restoring a saved true fires
		// onCheckedChanged and rewrites the same value; a saved false on a box that is already
		// unchecked fires nothing.
		checkPulgadas.setOnCheckedChangeListener(this);
		checkRadianes.setOnCheckedChangeListener(this);
		checkLibras.setOnCheckedChangeListener(this);
		
		sharedPreferencias = getSharedPreferences(PREFS_NOMBRE, MODE_PRIVATE);
		
		pulgadasActual = sharedPreferencias.getBoolean("pulgadas", false); 
		checkPulgadas.setChecked(pulgadasActual);
		
		radianesActual = sharedPreferencias.getBoolean("radianes", false);		
		checkRadianes.setChecked(radianesActual);
		
		librasActual = sharedPreferencias.getBoolean("libras", false);
		checkLibras.setChecked(librasActual);
		
	}
	
	
	/*
	 * Listener para la ActionBar.
	 * Al pinchar en Home, se cierra la actividad
	 */	
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
		 switch (item.getItemId()) {
	     // Respond to the action bar's Up/Home button
	     case android.R.id.home:
             finish();
	         break;
	     }
	     // Every item counts as handled; only home acts, by closing the screen.
	     return true;
	 }

	
	/*
	 * Listener para los CheckBox
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		// A fresh editor per change; the switch stores only the key of the box that changed.
		// commit then writes synchronously, so the new value is stored before the handler returns
		// and MiAplicacion's next read sees it.
		SharedPreferences.Editor editorPrefs = sharedPreferencias.edit();
		
		switch(buttonView.getId()) {
		case R.id.checkBoxPulgadas:
			pulgadasActual = isChecked;
			editorPrefs.putBoolean("pulgadas", isChecked);
			break;
		case R.id.checkBoxRadianes:
			radianesActual = isChecked;
			editorPrefs.putBoolean("radianes", isChecked);
			break;
		case R.id.checkBoxLibras:
			librasActual = isChecked;
			editorPrefs.putBoolean("libras", isChecked);
			break;
		}
		
		/*
		 * Cargamos los nuevos datos (si hemos cambiado algo) en el objeto
		 * SharedPreferences
		 */
		editorPrefs.commit();
	}


	
	@Override
	public void onStart() {
	  super.onStart();
	  // Analytics tracking starts here and stops in onStop, the same pairing the other activities
	  // use.
	  EasyTracker.getInstance().activityStart(this);
	}
	 @Override
	public void onStop() {
	  super.onStop();
	  EasyTracker.getInstance().activityStop(this);
	}
	
}
