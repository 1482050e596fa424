/*
 * Shows a drawing of a run of tubes in the IsometricoCalc4 view, with pinch and pan handled by a
 * PhotoViewAttacher, and lets the user reorder the X, Y and Z coordinates of each tube in a
 * slide-up drag-and-drop list. Tube data comes from the launching intent, or from the saved bundle
 * after recreation, into three parallel lists that are handed to the view. A drop in the list
 * changes the shared order lists in place. The adapter then repaints the view, stores the new
 * order as the activity result and rebuilds the share image in the background. The share intent
 * can only be set after onCreateOptionsMenu has stored the ShareActionProvider.
 */
package com.talrevo.tubemath;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.talrevo.tubemath.exportar.ExportarCalc4;
import com.talrevo.tubemath.isometricos.IsometricoCalc4;
import com.google.analytics.tracking.android.EasyTracker;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import uk.co.senab.photoview.PhotoViewAttacher;

public class Isometrico4Activity extends SherlockActivity implements PhotoViewAttacher.OnViewTapListener, PhotoViewAttacher.OnPhotoTapListener, View.OnLongClickListener, PhotoViewAttacher.OnMatrixChangedListener{

	SharedPreferences sharedPreferencias;
	boolean utilizarPulgadas;
	
	ActionBar mActionBar;
	IsometricoCalc4 isometrico;
	PhotoViewAttacher mPhotoViewAttacher;
	DragSortListView dslvIsometrico = null;
	
    SectionAdapter mSectionAdapter = null;
    SectionController mSectionController = null;
    
    /**
     * One entry per tube, each a three-element list of its X, Y and Z values; it is kept
     * index-aligned with tubosOrdenaciones.
     */
    ArrayList<ArrayList<Double>> tubos = new ArrayList<ArrayList<Double>>();
    /**
     * Per tube, the order in which its coordinates are drawn, as three codes where 0 is X, 1 is Y
     * and 2 is Z; the list adapter holds this same list object and edits it in place.
     */
    ArrayList<ArrayList<Integer>> tubosOrdenaciones = new ArrayList<ArrayList<Integer>>();
    /**
     * Stays null unless some tube arrives with a LADO value. Each entry is a two-element list of
     * side length and curve value, and the curve may be null.
     */
    ArrayList<ArrayList<Float>> resultadosTubosCurvas = null;
    
    /**
     * Set as soon as a show or hide of the panel is requested, so it can be false while the close
     * animation is still running.
     */
    boolean reordenarVisible = false;
    final int duracionAnimReordenar = 200;
    
    RelativeLayout relRootIsometrico4;
    
    ShareActionProvider mShareActionProvider;
    
    boolean siempreIngletes = false;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.isometrico4);
		
		sharedPreferencias = getSharedPreferences(PrefsActivity.PREFS_NOMBRE, MODE_PRIVATE);
		utilizarPulgadas = sharedPreferencias.getBoolean("pulgadas", false);
		
        mActionBar = getSupportActionBar();
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		
		relRootIsometrico4 = (RelativeLayout) findViewById(R.id.relRootIsometrico4);
		
		isometrico = (IsometricoCalc4) findViewById(R.id.imageIsometrico4);
		
		tubos.clear();
		tubosOrdenaciones.clear();
		
		isometrico.setGenerarDrawable(true);
		isometrico.setDibujarValoresCoordenadas(false);
		isometrico.setDibujarValoresFinalesYCurvas(true);
		// Decimals are only shown when measuring in inches.
		if (utilizarPulgadas)
			isometrico.setPermitirDecimales(true);
		else
			isometrico.setPermitirDecimales(false);
		
	    mPhotoViewAttacher = new PhotoViewAttacher(isometrico);
	    // Asociamos el PhotoViewAttacher con la ImageView a través de la clase IsometricoCalc4.
	    isometrico.setPhotoViewAttacher(mPhotoViewAttacher);
	    // Observadores para cerrar la lista de Reordenar Coordenadas al hacer Tap o pulsación larga sobre la imagen.
	    mPhotoViewAttacher.setOnViewTapListener(this);
	    // Tap and long press on the image only close the reorder panel; long press is not
	    // consumed.
	    mPhotoViewAttacher.setOnLongClickListener(this);
        
        if (resultadosTubosCurvas != null)
        	resultadosTubosCurvas.clear();

        if (savedInstanceState == null){

	        // The intent keys are indexed per tube, e.g. TUBO_0_X, TUBO_0_ORDEN_1, TUBO_2_LADO;
	        // the same scheme is used for the saved bundle and the result intent.
	        int nTubos = getIntent().getExtras().getInt("N_TUBOS", 0);
	        
	        siempreIngletes = getIntent().getExtras().getBoolean("SIEMPRE_INGLETES", false);
	        
	        for (int n = 0; n < nTubos; n++){
	        	
	        	Double coordenadaX = getIntent().getExtras().getDouble(String.format("TUBO_%d_X", n));
	        	Double coordenadaY = getIntent().getExtras().getDouble(String.format("TUBO_%d_Y", n));
	        	Double coordenadaZ = getIntent().getExtras().getDouble(String.format("TUBO_%d_Z", n));
	        	
	        	Integer orden0 = getIntent().getExtras().getInt(String.format("TUBO_%d_ORDEN_0", n));
	        	Integer orden1 = getIntent().getExtras().getInt(String.format("TUBO_%d_ORDEN_1", n));
	        	Integer orden2 = getIntent().getExtras().getInt(String.format("TUBO_%d_ORDEN_2", n));
	        	
	        	ArrayList<Double> nuevoTubo = new ArrayList<Double>(Arrays.asList(coordenadaX, coordenadaY, coordenadaZ));
	        	tubos.add(nuevoTubo);
	        	
	        	ArrayList<Integer> nuevoTuboOrden = new ArrayList<Integer>(Arrays.asList(orden0, orden1, orden2));
	        	tubosOrdenaciones.add(nuevoTuboOrden);
	        	
	        	if (getIntent().getExtras().containsKey(String.format("TUBO_%d_LADO", n))){
	        		
	        		if (resultadosTubosCurvas == null)
	        			resultadosTubosCurvas = new ArrayList<ArrayList<Float>>();
	        		
	        		// A new per-tube result list is created only when the list has grown to index
	        		// n, so index n lines up with tube n when the tubes before it also had a LADO
	        		// value.
	        		if (resultadosTubosCurvas.size() == n)
	        			resultadosTubosCurvas.add(new ArrayList<Float>());
	        		
	        		// In the launching intent the side and curve values are strings parsed to
	        		// float, unlike the saved bundle, which stores them as floats.
	        		resultadosTubosCurvas.get(n).add(Float.parseFloat(getIntent().getExtras().getString (String.format("TUBO_%d_LADO", n))));
	        		
	        		if (getIntent().getExtras().containsKey(String.format("TUBO_%d_CURVA", n)))
	        			resultadosTubosCurvas.get(n).add(Float.parseFloat(getIntent().getExtras().getString (String.format("TUBO_%d_CURVA", n))));
	        		else
	        			resultadosTubosCurvas.get(n).add(null);
	        		
	        	}
	        }
	        
	        isometrico.setTubos(tubos, tubosOrdenaciones);
	        
	        if (resultadosTubosCurvas != null)
	        	isometrico.setResultadosTubosCurvas(resultadosTubosCurvas);
	        
	        isometrico.setSiempreIngletes(siempreIngletes);
	        
	        isometrico.invalidate();

        } else { // Restaurar el estado guardado en savedInstanceState
        	       	
	        // Mirrors the intent branch, with values read back in the form onSaveInstanceState
	        // wrote them.
	        int nTubos = savedInstanceState.getInt("N_TUBOS", 0);
	        
	        siempreIngletes = savedInstanceState.getBoolean("SIEMPRE_INGLETES", false);
	        
	        for (int n = 0; n < nTubos; n++) {
	        	
	        	Double coordenadaX = savedInstanceState.getDouble(String.format("TUBO_%d_X", n));
	        	Double coordenadaY = savedInstanceState.getDouble(String.format("TUBO_%d_Y", n));
	        	Double coordenadaZ = savedInstanceState.getDouble(String.format("TUBO_%d_Z", n));
	        	
	        	Integer orden0 = savedInstanceState.getInt(String.format("TUBO_%d_ORDEN_0", n));
	        	Integer orden1 = savedInstanceState.getInt(String.format("TUBO_%d_ORDEN_1", n));
	        	Integer orden2 = savedInstanceState.getInt(String.format("TUBO_%d_ORDEN_2", n));
	        	
	        	ArrayList<Double> nuevoTubo = new ArrayList<Double>(Arrays.asList(coordenadaX, coordenadaY, coordenadaZ));
	        	tubos.add(nuevoTubo);
	        			
	        	ArrayList<Integer> nuevoTuboOrden = new ArrayList<Integer>(Arrays.asList(orden0, orden1, orden2));
	        	tubosOrdenaciones.add(nuevoTuboOrden);
	        	        	
	        	if (savedInstanceState.containsKey(String.format("TUBO_%d_LADO", n))){
	        		
	        		if (resultadosTubosCurvas == null)
	        			resultadosTubosCurvas = new ArrayList<ArrayList<Float>>();
	        		
	        		if (resultadosTubosCurvas.size() == n)
	        			resultadosTubosCurvas.add(new ArrayList<Float>());
	        		
	        		resultadosTubosCurvas.get(n).add(savedInstanceState.getFloat(String.format("TUBO_%d_LADO", n)));
	        		
	        		if (savedInstanceState.containsKey(String.format("TUBO_%d_CURVA", n)))
	        			resultadosTubosCurvas.get(n).add(savedInstanceState.getFloat(String.format("TUBO_%d_CURVA", n)));
	        		else
	        			resultadosTubosCurvas.get(n).add(null);
	        	}
	        }
	        
	        isometrico.setTubos(tubos, tubosOrdenaciones);
	        
	        if (resultadosTubosCurvas != null)
	        	isometrico.setResultadosTubosCurvas(resultadosTubosCurvas);
	        
	        isometrico.setSiempreIngletes(siempreIngletes);
	        
	        isometrico.invalidate();

        }
        
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    // Writes back every tube under the same indexed keys that onCreate reads, so a recreated
	    // activity rebuilds identical lists.
	    outState.putInt("N_TUBOS", tubos.size());
	    
	    outState.putBoolean("SIEMPRE_INGLETES", siempreIngletes);
	    
	    for (int n = 0; n < tubos.size(); n++){
	        outState.putDouble(String.format("TUBO_%d_X", n), tubos.get(n).get(0));
	        outState.putDouble(String.format("TUBO_%d_Y", n), tubos.get(n).get(1));
	        outState.putDouble(String.format("TUBO_%d_Z", n), tubos.get(n).get(2));
	        
	        outState.putInt(String.format("TUBO_%d_ORDEN_0", n), tubosOrdenaciones.get(n).get(0));
	        outState.putInt(String.format("TUBO_%d_ORDEN_1", n), tubosOrdenaciones.get(n).get(1));
	        outState.putInt(String.format("TUBO_%d_ORDEN_2", n), tubosOrdenaciones.get(n).get(2));
	        
	        if (resultadosTubosCurvas != null){
	        	outState.putFloat(String.format("TUBO_%d_LADO", n), resultadosTubosCurvas.get(n).get(0));
	        	// A CURVA key is only written for a non-null curve; on restore its absence turns
	        	// back into null.
	        	if (resultadosTubosCurvas.get(n).get(1) != null)
	        		outState.putFloat(String.format("TUBO_%d_CURVA", n), resultadosTubosCurvas.get(n).get(1));
	        }
	        	
	    }
	    super.onSaveInstanceState(outState);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item returns true, including ones not matched here.
        switch (item.getItemId()) {
            case android.R.id.home:
            	finish();
            	break;
            case R.id.menuitemReordenar:
            	mostrarOcultarReordenar(false);
            	break;
        }
        
        return true;
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mPhotoViewAttacher.cleanup();
	}
  
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
        // The share intent is built on a background task because it renders the drawing to a JPEG
        // file; it must run after mShareActionProvider is set here, or the task returns null.
        getSupportMenuInflater().inflate(R.menu.isometrico, menu);
        
        // Localiza el item de Share.
        MenuItem menuItem = menu.findItem(R.id.action_share);
        
        // Recupera el ShareActionProvider del item de Share.
        mShareActionProvider = (ShareActionProvider) menuItem.getActionProvider();
        
        // Establece el intent asociado al ShareActionProvider
        new ActualizarIntentShareAsync().execute();
        
        return true;
    }
    
    /**
     * Slides in the reorder panel when it is hidden and forzarOcultar is false; any other call
     * slides it out and removes it.
     */
    @SuppressLint("NewApi")
	void mostrarOcultarReordenar (boolean forzarOcultar){
    	
    	if (!reordenarVisible && !forzarOcultar){
    		
    		RelativeLayout relReordenar = (RelativeLayout) findViewById(R.id.relHeaderReordenarIsometrico4);
    		
	    	if (relReordenar == null) {
	    		relReordenar = (RelativeLayout) getLayoutInflater().inflate(R.layout.reordenar_isometrico4, relRootIsometrico4, false);
	    	} else {
	    		// Still attached while its close animation runs: the animation and its removal are
	    		// cancelled, and the panel is taken off to be added again below.
	    		relReordenar.animate().cancel();
	    		relRootIsometrico4.removeView(relReordenar);
	    	}
	    	
	    	// Panel height is the root height less 100 dp, e.g. a 1200 px root at density 2 gives
	    	// 1200 − 200 = 1000 px, leaving a strip of the drawing visible above it.
	    	int altoView = (int)(relRootIsometrico4.getHeight() - 100 * getResources().getDisplayMetrics().density);
	    	
	    	final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, altoView);
	    	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    	relReordenar.setLayoutParams(layoutParams);

	    	final ImageView botonCerrar = (ImageView) relReordenar.findViewById(R.id.botonCerrarReordenar);
	    	botonCerrar.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					mostrarOcultarReordenar(true);
					
				}
			});
	    	
			// Con API 12 o superior, la lista entra desde abajo con una animación.
			if (((MiAplicacion) getApplicationContext()).versionAndroidAPI >= Build.VERSION_CODES.HONEYCOMB_MR1){
				
				relReordenar.setVisibility(View.INVISIBLE);
				
				relRootIsometrico4.addView(relReordenar);
				
				// Starting one panel height below its resting place puts it just off the bottom
				// edge, so animating translationY to 0 slides it fully into view in 200 ms.
				relReordenar.setTranslationY(altoView);

				relReordenar.setVisibility(View.VISIBLE);
				
				relReordenar.animate()
				.setDuration(duracionAnimReordenar).translationY(0).setStartDelay(0).start();
				
			} else  {
				if (((MiAplicacion) getApplicationContext()).versionAndroidAPI >= Build.VERSION_CODES.HONEYCOMB_MR1){
					relReordenar.setTranslationY(0);
				}
				relReordenar.setVisibility(View.VISIBLE);
				relRootIsometrico4.addView(relReordenar);
			}
			
			// The list view is looked up again on every show because the panel is inflated fresh
			// or re-added, and the adapter is rebuilt from the current order lists.
			dslvIsometrico = (DragSortListView) relReordenar.findViewById(R.id.dslvIsometrico4);
			inicializarDSLV();
			
			reordenarVisible = true;
			
    	} else {
    		final RelativeLayout relReordenar = (RelativeLayout) findViewById(R.id.relHeaderReordenarIsometrico4);
    		
    		if (relReordenar != null) {
    			
				// withEndAction requiere API 16; en versiones anteriores se quita sin animación.
				if (((MiAplicacion) getApplicationContext()).versionAndroidAPI >= Build.VERSION_CODES.JELLY_BEAN){
					// The panel slides down by its own height and is only removed from the root
					// when the slide ends.
					final int altoView = relReordenar.getHeight();
					relReordenar.animate().withEndAction(new Runnable(){

						@Override
						public void run() {
							relRootIsometrico4.removeView(relReordenar);
							
						}}).setDuration(duracionAnimReordenar).translationY(altoView).setStartDelay(0).start();
				} else {
					relRootIsometrico4.removeView(relReordenar);
				}
    		}
			
			// Cleared at once, even while the slide-out runs, so the next show call takes the show
			// branch and finds the panel still attached.
			dslvIsometrico = null;

			reordenarVisible = false;
    	}
    	
    }

	@Override
	public void onViewTap(View view, float x, float y) {
		
		if (reordenarVisible)
			mostrarOcultarReordenar(true);
		
	}
  
	/**
	 * Any change of zoom or pan closes the reorder panel while it is visible.
	 */
	@Override
	public void onMatrixChanged(RectF rect) {

		if (reordenarVisible)
			mostrarOcultarReordenar(true);
	}
	
	@Override
	public boolean onLongClick(View v) {
		if (reordenarVisible)
			mostrarOcultarReordenar(true);
		return false;
	}

	@Override
	public void onPhotoTap(View view, float x, float y) {

		if (reordenarVisible)
			mostrarOcultarReordenar(true);
		
	}
	
	void inicializarDSLV(){
		
    	if (dslvIsometrico != null){
    		
    		// The adapter receives the activity's own order list, not a copy, so its drops change
    		// tubosOrdenaciones directly.
    		mSectionAdapter = new SectionAdapter(tubosOrdenaciones);
	    	dslvIsometrico.setAdapter(mSectionAdapter);
	    	
	    	mSectionController = new SectionController(dslvIsometrico, mSectionAdapter);
	    	// The controller both draws the dragged row and decides where drags start, so it must
	    	// serve as float manager and touch listener together.
	    	dslvIsometrico.setFloatViewManager(mSectionController);
	    	dslvIsometrico.setOnTouchListener(mSectionController);

    	}
		
	}
	
	
	class ActualizarIntentShareAsync extends AsyncTask <Void, Void, Intent> {

		@Override
		protected Intent doInBackground(Void... arg) {
			
			// A null intent is returned when the menu has not yet provided the share provider;
			// onPostExecute then skips it.
			if(mShareActionProvider==null){
			    return(null);
			} else {
			    return getIntentEnviarIsometrico();
			}
			
		}
	    
	    @Override
	    protected void onPostExecute(Intent result) {
	    	
	    	// Runs on the UI thread, where the provider may be set safely.
	    	if (mShareActionProvider != null)
	    		mShareActionProvider.setShareIntent(result);
	    	
	    }

	}
	
	Intent getIntentEnviarIsometrico(){
		
		Intent i = new Intent();
		i.setAction(Intent.ACTION_SEND);
		i.setType("image/jpeg");
		
		// The cast requires ExportarCalc4.getDrawable to return a BitmapDrawable; any other type
		// throws ClassCastException.
		BitmapDrawable d = (BitmapDrawable) getExportSoloIsometricoCalc4();
		Bitmap b = d.getBitmap();
		
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The whole JPEG at quality 80 is built in memory first, then written over Isometrico.jpg
        // in the app cache directory.
        b.compress(Bitmap.CompressFormat.JPEG, 80, bytes);
        File f = new File(getCacheDir(), "Isometrico.jpg");
        FileOutputStream fo = null;
        try {
		    f.createNewFile();
		    
		    fo = new FileOutputStream(f);
		    fo.write(bytes.toByteArray());
		    fo.flush();
		    fo.close();
		} catch (IOException e1) {
			// On a write failure the intent is returned without EXTRA_STREAM, so it shares no
			// image.
			return i;
		} finally {
			if (fo != null) try { fo.close(); } catch (IOException e2) {}
		}
		
		// The stream is exposed through a content URI naming the same file name, so a content
		// provider with that authority must serve files from the cache directory.
		i.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.talrevo.tubemath.provider/Isometrico.jpg"));
		
		return i;
		
	}
	
	Drawable getExportSoloIsometricoCalc4(){
		
	    ExportarCalc4 mExportarCalc4 = new ExportarCalc4(this);

	    if (resultadosTubosCurvas == null)
	    	mExportarCalc4.setTubos(tubos, tubosOrdenaciones);
	    else {
	    	// Each side and curve pair is moved into a SparseArray under keys 0 and 4, the form
	    	// the exporter's three-argument setTubos takes; a null curve is stored under key 4 as
	    	// null.
	    	ArrayList<SparseArray<Float>> resultados = new ArrayList<SparseArray<Float>>(resultadosTubosCurvas.size());
	    	for (int n = 0; n < resultadosTubosCurvas.size(); n++){
	    		SparseArray<Float> resultadoTubo = new SparseArray<Float>();
	    		resultadoTubo.put(0, resultadosTubosCurvas.get(n).get(0));
	    		resultadoTubo.put(4, resultadosTubosCurvas.get(n).get(1));
	    		resultados.add(resultadoTubo);
	    	}
	    	
	    	mExportarCalc4.setTubos(tubos, tubosOrdenaciones, resultados);
	    }
		
	    // Only the drawing itself is exported, which is the image attached to the share intent.
	    mExportarCalc4.setSoloIsometrico(true);
	    
	    mExportarCalc4.setSiempreIngletes(siempreIngletes);
		
	    return mExportarCalc4.getDrawable();
	}
    
    void crearDirectorioSiEsNecesario(String path){
        File directorio = new File(path);
        if (!directorio.exists()) {
        	directorio.mkdir();
        }
    }

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}
	
	
	/**
	 * Lays out the list as four rows per tube: its three coordinates in the tube's current order,
	 * then a separator that cannot be selected or dropped on.
	 */
	class SectionAdapter extends BaseAdapter implements DragSortListView.DropListener {
        
        ArrayList<ArrayList<Integer>> orden;
        
        SectionAdapter(ArrayList<ArrayList<Integer>> ordenacion) {
        	orden = ordenacion;
        }
        public boolean areAllItemsEnabled() {
            return false;
        }
        // Cada tubo ocupa 3 filas de coordenadas más 1 separador.
        public int getCount() {
            int n = orden.size() * 3;
            // Equals four rows per tube, e.g. 2 tubes give 6 + 2 = 8 rows, with separators at
            // positions 3 and 7.
            return n + n / 3;
        }
        public boolean isEnabled(int position) {
            // Positions 3, 7, 11 and so on are separators, so they are disabled.
            return (position + 1) % 4 != 0;
        }
        public Object getItem(int position) {
        	return position;
        }
        public long getItemId(int position) {
        	return position;
        }
        public View getView(int position, View convertView, ViewGroup parent) {
        	LinearLayout v = (LinearLayout) convertView;
            boolean esSeparador = (position + 1) % 4 == 0;
            if (v == null) {
                if (!esSeparador) {
                	LinearLayout filaCoordenada = (LinearLayout) getLayoutInflater().inflate(R.layout.coordenada_reordenar, null);
                	v = (LinearLayout) editarViewCoordenada(filaCoordenada, position);
                } else {
        		   v = (LinearLayout) getLayoutInflater().inflate(R.layout.separador_reordenar, null);
                }
            } else {
                // A recycled view is only reused when its kind matches the row; a separator is
                // recognised by containing R.id.separadorReordenar, and otherwise a new layout of
                // the right kind is inflated.
                if (esSeparador && v.findViewById(R.id.separadorReordenar) == null) {
                   
                	v = (LinearLayout) getLayoutInflater().inflate(R.layout.separador_reordenar, null);
                	
                } else if (!esSeparador && v.findViewById(R.id.separadorReordenar) != null){
                	
                	v = (LinearLayout) getLayoutInflater().inflate(R.layout.coordenada_reordenar, null);
                	
                }
                // Coordinate rows are rebound every time, since a reused row may have shown a
                // different tube or axis.
                if (!esSeparador)
                	v = (LinearLayout) editarViewCoordenada(v, position);
            }
            return v;
        }
        
        public void drop(int from, int to) {
        	// Drops onto the same row or from or onto a separator are ignored.
        	if ((from != to)
        		&& (from + 1) % 4 != 0
        		&& (to + 1) % 4 != 0){
        		// The tube comes from the start row, and both positions are reduced modulo 4 to an
        		// index inside that tube's list, e.g. from 5 to 4 means tube 1, remove index 1 and
        		// insert at index 0.
        		int indiceTubo = getNTubo(from);
        		int fromArray = from % 4;
        		int toArray = to % 4;
	            // remove takes an int here, so the element at that index is removed, not the first
	            // element equal to that value.
	            int coordenadaMovida = orden.get(indiceTubo).remove(fromArray);
	            orden.get(indiceTubo).add(toArray, coordenadaMovida);
	            notifyDataSetChanged();
	        }
		}
        
        int getNTubo(int posicion) {
			return posicion / 4;
		}
        
        View editarViewCoordenada(View v, int position){

    	    	int indiceTubo = getNTubo(position);
    	    	// The code read from the order list must be 0, 1 or 2, and the tube index must be
    	    	// less than the length of Ejercicio4PActivity.letrasLados, whose letter at that
    	    	// index names the tube.
    	    	int coordenada = orden.get(indiceTubo).get(position % 4);
    	    	String letraCoordenada = null;
    	    	int idDrawableCoordenada = 0;
    	    	String letraTubo = Ejercicio4PActivity.letrasLados.substring(indiceTubo, indiceTubo + 1);
    	    	
    	    	switch (coordenada){
	    	    	case 0:
	    	    		letraCoordenada = getString(R.string.coordenadaX);
	    	    		idDrawableCoordenada = R.drawable.handler_x;
	    	    		break;
	    	    	case 1:
	    	    		letraCoordenada = getString(R.string.coordenadaY);
	    	    		idDrawableCoordenada = R.drawable.handler_y;
	    	    		break;
	    	    	case 2: 
	    	    		letraCoordenada = getString(R.string.coordenadaZ);
	    	    		idDrawableCoordenada = R.drawable.handler_z;
	    	    		break;
    	    	}
    	    	
				ImageView imageCoordenada = (ImageView) v.findViewById(R.id.imageCoordenada);
				TextView textCoordenada = (TextView) v.findViewById(R.id.textCoordenada);
				
				imageCoordenada.setImageResource(idDrawableCoordenada);
				
				// The label is the axis name, the delTubo string and the tube letter, each
				// separated by a space.
				textCoordenada.setText(letraCoordenada.concat(String.format(" %s ", getString(R.string.delTubo))).concat(letraTubo));
			
			return v;
        	
        }
        
        @Override
        public void notifyDataSetChanged(){
        	super.notifyDataSetChanged();
        	
        	// The view gets the edited order, drops its cached drawing and redraws, so the change
        	// is seen at once.
        	isometrico.setTubosOrdenaciones(orden);
        	isometrico.clearDrawable();
        	isometrico.invalidate();
        	
        	// Devuelve la nueva ordenación como resultado de la Activity
        	Intent intentOrdenacion = new Intent();
        	
        	// Reads tubosOrdenaciones, which is the same list as orden, so the result holds the
        	// order just changed by the drop.
        	int nTubos = tubosOrdenaciones.size();
        	
        	intentOrdenacion.putExtra("N_TUBOS", nTubos);
        	
        	for (int n = 0; n < nTubos; n++){
	        	intentOrdenacion.putExtra(String.format("TUBO_%d_ORDEN_0", n), tubosOrdenaciones.get(n).get(0));
	        	intentOrdenacion.putExtra(String.format("TUBO_%d_ORDEN_1", n), tubosOrdenaciones.get(n).get(1));
	        	intentOrdenacion.putExtra(String.format("TUBO_%d_ORDEN_2", n), tubosOrdenaciones.get(n).get(2));
        	}
        	
	    	// The caller receives the new per-tube order under the same TUBO_n_ORDEN keys it sent,
	    	// and only once a drop has changed something.
	    	setResult(RESULT_OK, intentOrdenacion);
	    	
			// The shared image is rendered again so that it matches the new order.
			new ActualizarIntentShareAsync().execute();
        	
        }

    }
	
    class SectionController extends DragSortController {

        int mPos;
        
        DragSortListView mDslv;
        SectionAdapter mAdapter;
        	
        SectionController(DragSortListView dslv, SectionAdapter adapter) {
			// Drags start on touch-down on the coordinate icon; click-to-remove is set but turned
			// off next, so rows can be moved and never deleted.
			super(dslv, R.id.imageCoordenada, ON_DOWN, CLICK_REMOVE);
			setRemoveEnabled(false);
            mDslv = dslv;
            mAdapter = adapter;
		}


        public View onCreateFloatView(int position){
            // Keeps the start row so that onDragFloatView can find the tube being dragged.
            mPos = position;
            return super.onCreateFloatView(position);
        }

        // Limita el arrastre a las filas del mismo tubo, entre sus separadores.
        public void onDragFloatView(View floatView, Point floatPoint, Point touchPoint){

    		int first = mDslv.getFirstVisiblePosition();
            int lvDivHeight = mDslv.getDividerHeight();
            
            // The separator above the dragged tube is the row before its first row, e.g. mPos 5
            // gives 4 − 1 = 3 and the one below is 7; for the first tube this is −1, getChildAt
            // returns null and that side is left unclamped.
            int posicionDivSup = (mPos / 4) * 4 - 1;
            int posicionDivInf = posicionDivSup + 4;
            
            // Separators are looked up among visible children only; one scrolled off screen gives
            // null and sets no limit on that side.
            View divSup = mDslv.getChildAt(posicionDivSup - first);
            View divInf = mDslv.getChildAt(posicionDivInf - first);

            if (divSup != null) {
                // The float view stays at least 2 px below the upper separator and divider, and
                // its bottom stays at least 2 px above the lower one, so it cannot cross into
                // another tube.
                int limit = divSup.getBottom() + lvDivHeight + 2;
                if (floatPoint.y < limit) {
                    floatPoint.y = limit;
                }
            }

            if (divInf != null) {
                int limit = divInf.getTop() - lvDivHeight - floatView.getHeight() - 2;
                if (floatPoint.y > limit) {
                    floatPoint.y = limit;
                }
            }
        }
    }
	

}
