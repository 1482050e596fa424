/*
 * Application object created before any activity. It holds process-wide state that activities
 * reach by casting getApplicationContext(): the DBAPI instance, the device API level, and bitmap
 * scale-down factors chosen from heap size and screen size. It also has getters that turn the unit
 * choices saved by PrefsActivity into numeric codes.
 */
package com.talrevo.tubemath;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;

import com.talrevo.tubemath.database.DBAPI;

public class MiAplicacion extends Application {

	public DBAPI			mDBAPI;
	
	public Boolean 			DEPURACION = false;
	public int				dividirBitmapsMiniEntre;
	public int				dividirBitmapsFullEntre;
	public boolean			liberarMemoria;
	/**
	 * A boxed Integer, unboxed when HomeActivity compares it with HONEYCOMB; onCreate sets it
	 * before any activity reads it.
	 */
	public Integer			versionAndroidAPI;	// Nivel de API de Android (Build.VERSION.SDK_INT)

	
	@Override
	public void onCreate() {
	   super.onCreate();

		versionAndroidAPI = Build.VERSION.SDK_INT;
		
		long maxMem = Runtime.getRuntime().maxMemory();
		Configuration conf = getResources().getConfiguration();
		// The mask keeps only the screen-size bits of screenLayout so they can be compared with
		// SCREENLAYOUT_SIZE_SMALL.
		int sizeScreen = (conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);

		/*
		 * Según la memoria máxima disponible y el tamaño de la pantalla
		 * se reduce el tamaño de los bitmaps.
		 */
		if (maxMem < (30 * 1048576) || sizeScreen == Configuration.SCREENLAYOUT_SIZE_SMALL)  
		{ // si la memoria máxima disponible para la aplicación es inferior a 30Mb o la pantalla es pequeña
			dividirBitmapsMiniEntre = 3;  // la version mini se reduce de tamaño
			dividirBitmapsFullEntre = 4;
			liberarMemoria = true;
		}
		else
		{
			// Worked example: a 48 MiB heap on a normal screen fails the first test and passes
			// this one, giving factor 2 for both bitmap kinds and liberarMemoria true; 60 MiB or
			// more gives factor 1 and false.
			if (maxMem < (60 * 1048576))
			{
				dividirBitmapsMiniEntre = 2;
				dividirBitmapsFullEntre = 2;
				liberarMemoria = true;
			}
			else
			{
				dividirBitmapsFullEntre = 1;
				dividirBitmapsMiniEntre = 1;
				liberarMemoria = false;
			}
		}
		
		// Created last, with the application itself as its context.
		mDBAPI = new DBAPI(this);
	}
	


	
	/**
	 * Reads "pulgadas" from the PREFS_NOMBRE file on every call, so a change saved by
	 * PrefsActivity shows at the next call; a missing key counts as false, giving code 1. The
	 * angle and weight getters below follow the same pattern.
	 */
	public int getMedidaLongitud() {
		SharedPreferences sharedPrefs = 
				getSharedPreferences(PrefsActivity.PREFS_NOMBRE, MODE_PRIVATE);
		
		boolean pulgadasPantalla = sharedPrefs.getBoolean("pulgadas", false);

		// Unidades de longitud: (mm, pulgada).
		return pulgadasPantalla ? 2 : 1; // 1->mm, 2->pulgadas
	}
	
	public int getMedidaAngulo() {
	
		SharedPreferences sharedPrefs = 
				getSharedPreferences(PrefsActivity.PREFS_NOMBRE, MODE_PRIVATE);
		
		boolean radianesPantalla = sharedPrefs.getBoolean("radianes", false);

		// Unidades de ángulo: (grados, radianes).
		return radianesPantalla ? 2 : 1; // 1->grados, 2->radianes
	}

	public int getMedidaPeso() {
	
		SharedPreferences sharedPrefs = 
				getSharedPreferences(PrefsActivity.PREFS_NOMBRE, MODE_PRIVATE);
		
		boolean pesoPantalla = sharedPrefs.getBoolean("libras", false);

		// Unidades de peso: (kg, libras).
		return pesoPantalla ? 2 : 1; // 1->kg, 2->libras
	}
}
