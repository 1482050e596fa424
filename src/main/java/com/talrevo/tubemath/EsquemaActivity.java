/*
 * Shows a fixed diagram image chosen by the calculation number in the intent extra. The action
 * bar's Up button closes the screen, and the start and stop tracking calls follow the activity's
 * visible lifetime.
 */
package com.talrevo.tubemath;

import android.os.Bundle;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

/*
 * Muestra el esquema del cálculo indicado en el extra "ID_CALCULO" (1, 2 o 3)
 */
public class EsquemaActivity extends SherlockActivity {

	ActionBar			mActionBar;
	ImageView			imgEsquema;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.esquema);

		// Home is enabled and shown as Up, so tapping it reaches onOptionsItemSelected as
		// android.R.id.home.
		mActionBar = getSupportActionBar();
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		imgEsquema = (ImageView)findViewById(R.id.imageViewEsquema);

		/*
		 * Elegimos el esquema según el cálculo que abrió la actividad
		 */
		switch (getIntent().getIntExtra("ID_CALCULO", 0)) {
		// A missing extra reads as 0. Any value other than 1, 2 or 3 matches no case and leaves
		// the image the layout gives it.
		case 1:
			imgEsquema.setImageResource(R.drawable.esquema_calc1);
			break;
		case 2:
			imgEsquema.setImageResource(R.drawable.esquema_calc2);
			break;
		case 3:
			imgEsquema.setImageResource(R.drawable.esquema_calc3);
			break;
		}
	}


	/*
	 * Al pinchar en Home, se cierra la actividad
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}


	/*
	 * Para Google Analytics
	 */
	@Override
	public void onStart() {
		super.onStart();
		// activityStart here and activityStop in onStop are paired, so the tracker sees exactly
		// when this screen is visible.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

}
