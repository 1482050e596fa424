/*
 * Loads the saved calculations for one calculation id on a background thread and caches the list
 * in datos. onStartLoading starts a load only when nothing is cached. deliverResult stores each
 * result and passes it on only while the loader is started, and onReset clears the cache so the
 * next start reloads.
 */
package com.talrevo.tubemath.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.talrevo.tubemath.MiAplicacion;
import com.talrevo.tubemath.data.CalculoGuardado;

import java.util.ArrayList;
import java.util.List;

public class LoaderListadoCalculosGuardados extends AsyncTaskLoader<List<CalculoGuardado>>{

	ArrayList<CalculoGuardado> datos;
	int idCalculo;
	
	public LoaderListadoCalculosGuardados(Context context, int idCalculo) {
		super(context);
		this.idCalculo = idCalculo;
	}

	@Override
	public List<CalculoGuardado> loadInBackground() {
		// Assumes the application context is a MiAplicacion; any other class makes this cast
		// throw.
		return ((MiAplicacion) getContext().getApplicationContext()).mDBAPI.getCalculosGuardados(this.idCalculo);
	}
	
	@Override
	public void deliverResult(List<CalculoGuardado> data) {
		// A null result becomes an empty list, so listeners never receive null.
		if (data == null) {
			this.datos = new ArrayList<CalculoGuardado>();
		}
		else {
			// Assumes the database API returns an ArrayList; any other List type throws
			// ClassCastException.
			this.datos = (ArrayList<CalculoGuardado>) data;
		}			
			
		// The result is stored even while stopped, so onStartLoading will not load it again.
		if (isStarted()) {
			super.deliverResult(this.datos);
		}
	}
	
	@Override
	protected void onStartLoading() {
		if (datos == null) {
			forceLoad();
		}
	}
	
	@Override
	protected void onStopLoading() {
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}
	
	@Override
	protected void onReset() {
		super.onReset();
		
		this.datos = null;
	}
}
