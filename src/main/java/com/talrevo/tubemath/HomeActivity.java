/*
 * Main screen, with clickable entries that open the four Ejercicio calculators, a left drawer, and
 * a list of saved calculations that only opens entries when a subscription is active. onCreate
 * wires the entries, the drawer toggle and the action bar, creates an empty
 * CalculosGuardadosAdapter and starts the loader, whose results replace the adapter contents in
 * onLoadFinished. It also binds the Play In-app Billing service. MiServiceConnection stores the
 * binder in mService and sets suscripcionActiva, and onResume refreshes that flag. Tapping a saved
 * calculation opens AcercaDeActivity when the flag is false; otherwise it reopens the matching
 * Ejercicio activity with the row id.
 */
package com.talrevo.tubemath;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.vending.billing.IInAppBillingService;
import com.talrevo.tubemath.adapters.CalculosGuardadosAdapter;
import com.talrevo.tubemath.data.CalculoGuardado;
import com.talrevo.tubemath.loaders.LoaderListadoCalculosGuardados;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity 
			extends SherlockFragmentActivity
				implements View.OnClickListener, LoaderManager.LoaderCallbacks<List<CalculoGuardado>> {

	/**
	 * Passed to initLoader; onCreateLoader ignores it because this activity runs a single loader.
	 */
	public static final int							ID_LOADER_CALCULOS_GUARDADOS = 1;
	
	ActionBarDrawerToggle				miActionBarDrawerToggle;
	ActionBar							mActionBar;
	DrawerLayout						miDrawerLayout;
    LinearLayout 						layoutRoot, layoutEjercicio1, layoutEjercicio2,
									 	layoutEjercicio3, layoutEjercicio4P;
    ListView							listCalcGuardados;
    CalculosGuardadosAdapter 			mCalculosGuardadosAdapter;
    SharedPreferences					sharedPreferencias;
	
    IInAppBillingService				mService;
    MiServiceConnection					mServiceConn;
    
    /**
     * Starts false, so until the billing service connects and reports an owned subscription,
     * tapping a saved calculation leads to the subscription screen.
     */
    boolean								suscripcionActiva = false;
	
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.principal);
		
		
		layoutRoot = (LinearLayout)findViewById(R.id.rootLinearMain);
		
		listCalcGuardados = (ListView)findViewById(R.id.listCalculosGuardados);
		// The empty view replaces the list while the adapter holds no rows, for example before the
		// loader delivers or when nothing is saved.
		listCalcGuardados.setEmptyView(findViewById(R.id.textEmptyList));
		listCalcGuardados.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void	onItemClick(AdapterView<?> parent, View view, int position, long id) {
				/*
				 * Si no hay una suscripcion activa, abrimos la actividad de suscripción
				 */
				if (suscripcionActiva == false)
					startActivity(new Intent(HomeActivity.this, AcercaDeActivity.class));
				else {
					// The row's nCalculo picks which of the four calculators reopens, and any
					// other value starts nothing. The id sent as CARGAR_ID_CALCULO is the list's
					// row id for that position, passed as a long.
					CalculoGuardado calculoGuardado = (CalculoGuardado)listCalcGuardados.getItemAtPosition(position);

					/*
					 * Abrimos la actividad del cálculo guardado
					 */
					switch(calculoGuardado.nCalculo)
						{
						case 1:
								Intent cal1 = new Intent(HomeActivity.this, Ejercicio1Activity.class);
								cal1.putExtra("CARGAR_ID_CALCULO", id);
								startActivity(cal1);
								break;	
						case 2:	Intent cal2 = new Intent(HomeActivity.this, Ejercicio2Activity.class);
								cal2.putExtra("CARGAR_ID_CALCULO", id);
								startActivity(cal2);
								break;
						case 3:	Intent cal3 = new Intent(HomeActivity.this, Ejercicio3Activity.class);
								cal3.putExtra("CARGAR_ID_CALCULO", id);
								startActivity(cal3);
								break;
						case 4:	Intent cal4p = new Intent(HomeActivity.this, Ejercicio4PActivity.class);
								cal4p.putExtra("CARGAR_ID_CALCULO", id);
								startActivity(cal4p);
								break;
						}
				} // else
			}
		});
		
		
		miDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
		// The toggle links the drawer to the action bar home indicator; its open and close
		// callbacks are empty overrides, so it adds no behaviour beyond the indicator.
		miActionBarDrawerToggle = new ActionBarDrawerToggle(this, miDrawerLayout, R.drawable.ic_drawer,
								R.string.drawerlayout_open, R.string.drawerlayout_closed) {
									
				@Override
				public void onDrawerClosed(View v1) {
				}
				
				@Override
				public void onDrawerOpened(View v1) {
				}
		};
		
		// Registering the toggle as the drawer listener keeps the home indicator in step when the
		// drawer is dragged open or shut.
		miDrawerLayout.setDrawerListener(miActionBarDrawerToggle);
		
		/*
		 * Barra de estados
		 */
		
		mActionBar = getSupportActionBar();
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		
	    layoutEjercicio1 = (LinearLayout)findViewById(R.id.linearLayoutHomeCalc1);
	    layoutEjercicio1.setOnClickListener(this);
	    layoutEjercicio2 = (LinearLayout)findViewById(R.id.linearLayoutHomeCalc2);
	    layoutEjercicio2.setOnClickListener(this);
	    layoutEjercicio3 = (LinearLayout)findViewById(R.id.linearLayoutHomeCalc3);
	    layoutEjercicio3.setOnClickListener(this);
	    layoutEjercicio4P = (LinearLayout)findViewById(R.id.linLayPremium1);
	    layoutEjercicio4P.setOnClickListener(this);
	    
		// Created empty so the list has an adapter before the loader's first result;
		// onLoadFinished fills it.
		mCalculosGuardadosAdapter = new CalculosGuardadosAdapter(HomeActivity.this, R.layout.fila_calcula_guardado,
																new ArrayList<CalculoGuardado>(), miDrawerLayout); 
		
		listCalcGuardados.setAdapter(mCalculosGuardadosAdapter);
        
    	// initLoader reuses a loader that already exists under this id, for example after a
    	// configuration change, and delivers its last result to onLoadFinished instead of starting
    	// a new load.
    	getSupportLoaderManager().initLoader(ID_LOADER_CALCULOS_GUARDADOS, null, HomeActivity.this);    	
    	
    	/*
    	 * Servicios para la in-app billing
    	 */
    	
		/*
		 * Creación del servicio que nos permitirá conectarnos con Google Play Store.
		 * Latanzamos el servicio y "pegamos" el Intent a esta ServiceConnection.
		 */
		mServiceConn = new MiServiceConnection();
		
		// Binding is asynchronous, so suscripcionActiva stays false until onServiceConnected runs.
		bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				mServiceConn, Context.BIND_AUTO_CREATE);
		
	}

		
	@Override
	public void onClick(View v) {
		// Each entry opens its calculator with no CARGAR_ID_CALCULO extra, unlike taps on the
		// saved list, and linLayPremium1 opens Ejercicio4PActivity with no subscription check
		// here.
		switch (v.getId())
		{
				case R.id.linearLayoutHomeCalc1:
					Intent cal1 = new Intent(this, Ejercicio1Activity.class);
					startActivity(cal1);
					break;
				case R.id.linearLayoutHomeCalc2:
					Intent cal2 = new Intent(this, Ejercicio2Activity.class);
					startActivity(cal2);
					break;					
				case R.id.linearLayoutHomeCalc3:
					Intent cal3 = new Intent(this, Ejercicio3Activity.class);
					startActivity(cal3);
					break;

				case R.id.linLayPremium1:
					Intent cal4P = new Intent(this, Ejercicio4PActivity.class);
					startActivity(cal4P);
					break;
		}
	}	
	
	

	 /*
	  *  Cambiamos el menu
	  */
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
		 getSupportMenuInflater().inflate(R.menu.principal, menu);

		 return true;
	 }
	 
	 
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
		 
		 switch (item.getItemId()) {
	     // Respond to the action bar's Up/Home button
	     case android.R.id.home:
	         // Both the home button and the load item toggle the left drawer: it closes if open
	         // and opens otherwise.
	         if (miDrawerLayout.isDrawerOpen(Gravity.LEFT) ) {
	        	 miDrawerLayout.closeDrawer(Gravity.LEFT);
	         }
	         else {
	        	 miDrawerLayout.openDrawer(Gravity.LEFT);
	         }
	         break;
	     case R.id.menuitem_cargar:
	    	 if (miDrawerLayout.isDrawerOpen(Gravity.LEFT) ) {
	    		 miDrawerLayout.closeDrawer(Gravity.LEFT);
	    	 }
	    	 else {
	    		 miDrawerLayout.openDrawer(Gravity.LEFT);
	    	 }
	    	 break;
	     case R.id.menuitem_acerca:
	    	 Intent acercade = new Intent(HomeActivity.this, AcercaDeActivity.class);
	    	 startActivity(acercade);
	    	 break;
	     case R.id.menuitem_preferencias:
	    	 Intent prefs = new Intent(HomeActivity.this, PrefsActivity.class);
	    	 startActivity(prefs);
	    	 break;
	     }
	     // Returning true for every item marks all menu events handled, including ids with no
	     // case.
	     return true;
	 }
	 
	 
	 /*
	  * Para Google Analytics
	  */
	 @Override
	 public void onStart() {
		    super.onStart();
		    EasyTracker.getInstance().activityStart(this);
		}
	 @Override
	 public void onStop() {
		    super.onStop();
		    EasyTracker.getInstance().activityStop(this);
		}
	 
	 
	 /*
	  * On Post y On Config changed son para gestionar las ventanas desplegables LateralLayout
	  */
	 @Override
	 protected void onPostCreate(Bundle savedInstanceState) {
		 super.onPostCreate(savedInstanceState);
		 // Sync the toggle state after onRestoreInstanceState has occurred.
		 miActionBarDrawerToggle.syncState();
	 }
	 
	 
	 @Override
	 public void onConfigurationChanged(Configuration newConfig) {
	     super.onConfigurationChanged(newConfig);
	     // Pass any configuration change to the drawer toggles
	     miActionBarDrawerToggle.onConfigurationChanged(newConfig);
	 }
	  

	 
	 /*
	  * Implementacion de la interfaz de los Loader
	  */
		@Override
		public Loader<List<CalculoGuardado>> onCreateLoader(int idLoader, Bundle b) {
			// Built with a second argument of 0, whatever idLoader or the bundle hold.
			return new LoaderListadoCalculosGuardados(this, 0);
		}


		@Override
		public void onLoadFinished(Loader<List<CalculoGuardado>> loader,
										List<CalculoGuardado> data) {
			
			// Clearing first makes each delivery replace the rows instead of appending to them; a
			// null or empty result leaves the list empty, which shows the empty view.
			mCalculosGuardadosAdapter.clear();
			
			if (data != null && data.size()!= 0) {

				/*
				 * Anyadimos los cálculos encontrados al adaptador
				 */

				if (((MiAplicacion)getApplicationContext()).versionAndroidAPI < Build.VERSION_CODES.HONEYCOMB)
				{  // si es menor que la version API 11 (Honeycomb) manualmente
					// addAll is only called from API 11 on, so older devices add the same rows one
					// by one. versionAndroidAPI comes from Build.VERSION.SDK_INT in
					// MiAplicacion.onCreate.
					for (CalculoGuardado c : data)
						mCalculosGuardadosAdapter.add(c);
				}
				else
					mCalculosGuardadosAdapter.addAll(data);
			}
		}

		@Override
		public void onLoaderReset(Loader<List<CalculoGuardado>> loader) {
				// Removes the rows when the loader's data is reset, so the list no longer shows
				// them.
				mCalculosGuardadosAdapter.clear();
		}
		
		
		
		/*
		 * Métodos para la in-app billing
		 */
		
		 
		 
		boolean tieneSuscripcionActiva() {
			// Same check as in AcercaDeActivity: false when unbound, on a RemoteException or a
			// null bundle, on a nonzero RESPONSE_CODE, or when none of the four subscription ids
			// is owned; billing API version 3, type "subs".
			boolean					tieneLasSubs = false;
			
			if (mService != null) {
				
				Bundle					ownedItems;
				try {
					ownedItems = mService.getPurchases(3, getPackageName(), "subs", null);
					if (ownedItems == null)
						return tieneLasSubs;
				} catch (RemoteException e) {
					return tieneLasSubs;
				}
			
			 
				
				int response = ownedItems.getInt("RESPONSE_CODE");
				
				if (response == 0) {
				   ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
	   
					for (int n=0; n<ownedSkus.size(); n++) {
						
						String sku = ownedSkus.get(n);
						// Any of the monthly or yearly "_2" or "_3" ids unlocks the saved
						// calculations.
						if (sku.equals("tubemath_suscripcion_mensual_2") ||
							sku.equals("tubemath_suscripcion_anual_2") ||
							sku.equals("tubemath_suscripcion_mensual_3") ||
							sku.equals("tubemath_suscripcion_anual_3"))
						{
							tieneLasSubs = true;
							break;
						} // endif
					} // endfor
				} // endif
			}
			return tieneLasSubs;
		}
		
		
		
	     @Override
	    protected void onDestroy() {
	            super.onDestroy();
	            // Releases the binding made in onCreate.
	            if (mServiceConn != null) {
	            	unbindService(mServiceConn);
	            }
	    }

		
		
		
		 
		  
		  @Override protected void onResume() {
			 super.onResume();
			 // Refreshes the flag on return from AcercaDeActivity, so a purchase made there
			 // unlocks the saved list without recreating this screen; skipped while unbound.
			 if (mService != null) {
				suscripcionActiva = tieneSuscripcionActiva();
			 }
		  }
		 
		  
		  
			 
		  
		  class MiServiceConnection implements ServiceConnection {
			  
			 @Override
			 public void onServiceDisconnected(ComponentName name) {
				 // Clears only mService; suscripcionActiva keeps its last value.
				 mService = null;
			 }
			 
			 
			 
			 @Override
			 public void onServiceConnected(ComponentName name, IBinder service) {
				 
				 // Must come before tieneSuscripcionActiva, which returns false while mService is
				 // null; here only the flag changes, and no view is touched.
				 mService = IInAppBillingService.Stub.asInterface(service);
			
				 suscripcionActiva = tieneSuscripcionActiva();
			 }
			 
		  }		
		  
		  
}
