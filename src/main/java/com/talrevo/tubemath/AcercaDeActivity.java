/*
 * Screen where the user buys a monthly or yearly subscription through the Google Play In-app
 * Billing service, and sees whether one is already owned. onCreate binds to the billing service.
 * When MiServiceConnection receives the binder, it stores it in mService, checks existing
 * purchases with tieneSuscripcionActiva and enables or disables both buttons. A button click calls
 * comprarSuscripcion, which opens the Play purchase screen, and the outcome comes back to
 * onActivityResult under request code 1001. onResume repeats the ownership check and onDestroy
 * unbinds; every billing call first checks mService, which is null until the connection is up and
 * again after it drops.
 */
package com.talrevo.tubemath;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.android.vending.billing.IInAppBillingService;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;

public class AcercaDeActivity extends SherlockActivity	implements View.OnClickListener {
	
	/**
	 * Both buttons are disabled whenever an owned subscription is found or a purchase returns
	 * RESULT_OK, so no second purchase can be started from this screen.
	 */
	Button				botonSubsMensual;
	Button				botonSubsAnual;
	ActionBar			mActionBar;
	
	boolean				suscripcionActiva = false;	// Se actualiza con tieneSuscripcionActiva()
	
	/**
	 * Set on connect and cleared on disconnect by MiServiceConnection; while it is null every
	 * billing method here returns false without calling the service.
	 */
	IInAppBillingService	mService;
	MiServiceConnection		mServiceConn;

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acerca_de);

		botonSubsMensual = (Button)findViewById(R.id.botonSuscribirseMensual);
		botonSubsAnual = (Button)findViewById(R.id.botonSuscribirseAnual);
		
		/*
		 * Nos damos por avisado cuando se haga click sobre unos u otros botones
		 */
		
		botonSubsMensual.setOnClickListener(this);
		botonSubsAnual.setOnClickListener(this);
		
		/*
		 * Se muestra la barra de estado.
		 */
		
		mActionBar = getSupportActionBar();
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		
		
		/*
		 * Creación del servicio que nos permitirá conectarnos con Google Play Store.
		 * Latanzamos el servicio y "pegamos" el Intent a esta Connection.
		 */
		mServiceConn = new MiServiceConnection();
		
		// The explicit package limits the bind intent to the Play Store app. Binding is
		// asynchronous, so mService is still null when onCreate returns and the buttons first get
		// their state in onServiceConnected.
		bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				mServiceConn, Context.BIND_AUTO_CREATE);

	}


	
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
		 /*
		  * Si estpa asociada a la ActionBar de Acercadeactivity, el item seleccionado
		  * en esta activity solo podrá ser el home
		  */
		 
		 switch (item.getItemId()) {
	     // Respond to the action bar's Up/Home button
	     case android.R.id.home:
             finish();
	         break;
	     }
	     
	     // Returns true for every item, so any menu event counts as handled even when it is not
	     // home.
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

	 
	 
	 
	 
	 
     @Override
    protected void onDestroy() {
            super.onDestroy();
            // mServiceConn is assigned in onCreate before binding, so the null check only matters
            // if onCreate stopped before that point.
            if (mServiceConn != null)
            	unbindService(mServiceConn);
    }

	 
	 
	 
	 
	/*
	 * Métodos para la in-app billing
	 */
	
	 
	 
	boolean tieneSuscripcionActiva() {
		// Returns false when the service is unbound, when the call throws or returns null, when
		// RESPONSE_CODE is not 0, or when no owned product matches one of the four ids; the first
		// match ends the loop. The query uses billing API version 3 and purchase type "subs".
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
					// Both the "_2" and "_3" ids count as active, while comprarSuscripcion only
					// ever sells the "_3" ones.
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
	
	
	
	/**
	 * tiempo 1 selects the monthly product and any other value the yearly one; onClick passes 1
	 * and 2. Returns true once the Play purchase screen has started, not once the purchase has
	 * completed.
	 */
	boolean comprarSuscripcion(int tiempo) {
		boolean				compraIniciada;
		
			compraIniciada=false;
			
			if (mService != null) {
				try {
					String skuId;
					
					if (tiempo == 1)
						skuId = "tubemath_suscripcion_mensual_3";
					else
						skuId = "tubemath_suscripcion_anual_3";
					
					// The last argument is a fixed developer payload string sent along with the
					// purchase request.
					Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), skuId, "subs", "jasfoihasoihaAgha983jAfn.kah3gakjaASAGh23o");
								
					// Continues only on RESPONSE_CODE 0; the BUY_INTENT PendingIntent it returns
					// is then launched so that Play shows its own purchase UI.
					if (buyIntentBundle != null && buyIntentBundle.getInt("RESPONSE_CODE") == 0) {
						PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				
						try {
							// Request code 1001 is what onActivityResult matches to recognise this
							// result; the empty Intent and zero flags add nothing to the sent
							// intent.
							startIntentSenderForResult(pendingIntent.getIntentSender(),
									1001, new Intent(), 0, 0, 0);
						
							compraIniciada = true;
						} catch (IntentSender.SendIntentException e) {
						}				
					}
				}
				catch (RemoteException e)
				{
					
				}
			}
		return compraIniciada;		
	}
	
	
	
	 
	 /*
	  * Se invoca al cancelar o al completar el proceso de compra.
	  * La listener será la actividad
	  */
	 protected void onActivityResult(int requestCode, int resultCode, Intent data)
	 {
		 // Only the purchase flow uses 1001, so any other result is ignored.
		 if (requestCode == 1001)
		 {
			 String mensaje;
			 
			 // RESULT_OK disables both buttons without querying purchases again; any other result
			 // code, cancellation included, shows the error message.
			 if (resultCode == Activity.RESULT_OK)
			 {	
				mensaje = getString(R.string.suscripcionActivaMsg);
				
				Toast.makeText(this, mensaje, Toast.LENGTH_LONG).show();

				botonSubsMensual.setEnabled(false);
				botonSubsAnual.setEnabled(false);
				
			 }
			 else
			 {
				 mensaje = getString(R.string.suscripcionError);
				 
				 Toast.makeText(this, mensaje, Toast.LENGTH_LONG).show();
			 }
		 }
	 }

	 
	 
	 /*
	  * Para el listener de los botones
	  */
	  @Override
	  public void onClick(View v) {
		  
		  switch (v.getId()) {
		  case R.id.botonSuscribirseMensual:
			  // A false return means no purchase screen opened (service unbound, nonzero response
			  // or a send failure), so the error toast appears at once.
			  if (comprarSuscripcion(1) == false) {
				  String mensaje = getString(R.string.suscripcionError);
				  Toast.makeText(this, mensaje, Toast.LENGTH_LONG).show();
			  }
			  break;
		  case R.id.botonSuscribirseAnual:
			  if (comprarSuscripcion(2) == false) {
				  String mensaje = getString(R.string.suscripcionError);
				  Toast.makeText(this, mensaje, Toast.LENGTH_LONG).show();
			  }  
		  }
	  }
	  
	  
	  @Override protected void onResume() {
		 super.onResume();
		 // Skipped while the service is unbound; onServiceConnected runs the same check and button
		 // update once binding completes.
		 if (mService != null) {
			suscripcionActiva = tieneSuscripcionActiva();
			 
			 if (suscripcionActiva) {
				 botonSubsMensual.setEnabled(false);
				 botonSubsAnual.setEnabled(false);
			 }
			 else {
				 botonSubsMensual.setEnabled(true);
				 botonSubsAnual.setEnabled(true);
			 }
		 }
	  }
	 
	  
	  
	 
	  
	  class MiServiceConnection implements ServiceConnection {
		  
		 @Override
		 public void onServiceDisconnected(ComponentName name) {
			 // From here on, billing calls see null and return false until the service connects
			 // again.
			 mService = null;
		 }
		 
		 
		 
		 @Override
		 public void onServiceConnected(ComponentName name, IBinder service) {
			 
			 // Must come before tieneSuscripcionActiva, which returns false while mService is
			 // null. Unlike onResume, this path also shows the active-subscription toast.
			 mService = IInAppBillingService.Stub.asInterface(service);
		
			 suscripcionActiva = tieneSuscripcionActiva();
			 
			 
			 if (suscripcionActiva) {
				 botonSubsMensual.setEnabled(false);
				 botonSubsAnual.setEnabled(false);
				 Toast.makeText(AcercaDeActivity.this, getString(R.string.suscripcionActivaMsg),
							Toast.LENGTH_LONG).show();
			 }
			 else {
				 botonSubsMensual.setEnabled(true);
				 botonSubsAnual.setEnabled(true);
			 }
		 }
		 
	  }
}
