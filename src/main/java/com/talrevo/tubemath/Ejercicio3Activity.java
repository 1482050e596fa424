/*
 * Runs one calculation screen: five numeric inputs are checked locally, then sent on a background
 * thread as an HTTP GET to a remote service, and the XML reply fills six output fields. Results
 * come back through a static MiHandler. That handler and the static worker thread outlive a
 * rotation, so a recreated instance can receive an answer that the old instance started. Two side
 * drawers, fed by a Loader, save the current inputs and outputs to a local store and load them
 * back; both are gated by a subscription flag that the in-app billing service refreshes. Unit
 * labels follow the inch and radian preferences, and any unit change clears stale outputs.
 */
package com.talrevo.tubemath;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.DrawerLayout.DrawerListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.vending.billing.IInAppBillingService;
import com.talrevo.tubemath.adapters.CalculosGuardadosAdapter;
import com.talrevo.tubemath.adapters.CalculosGuardadosSalvarAdapter;
import com.talrevo.tubemath.data.CalculoGuardado;
import com.talrevo.tubemath.loaders.LoaderListadoCalculosGuardados;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The activity is its own listener for button clicks, spinner selection and the saved-calculation
 * loader, so those callbacks below all share the fields of this instance.
 */
public class Ejercicio3Activity extends SherlockFragmentActivity implements OnClickListener, OnItemSelectedListener, LoaderCallbacks<List<CalculoGuardado>>{
	//DrawerLayout
	DrawerLayout miDrawerLayout;	
	/**
	 * The left drawer holds the list used to load saved entries; the right drawer holds the save
	 * list, the name field and the save button.
	 */
	LinearLayout leftDrawerView;
	LinearLayout rightDrawerView;
	ListView listCalculosGuardadosCargar, listCalculosGuardadosSalvar;
	CalculosGuardadosAdapter mCalculosGuardadosCargarAdapter;
	CalculosGuardadosSalvarAdapter mCalculosGuardadosSalvarAdapter;
	/**
	 * The same id is used by initLoader, restartLoader and the switch in each loader callback, so
	 * all of them must keep agreeing on it.
	 */
	static final int ID_LOADER_CALCULOS_GUARDADOS=1;
	Button botonGuardarCalculo;
	EditText editNombreSalvar;
	/**
	 * Five inputs and six outputs, indexed by the DIAMETRO..COTA and CODOS_ALFA..CARRETE_C
	 * constants declared below.
	 */
	volatile TextView[] textViewOuputs;
	volatile EditText[] editTextInputs;
	LinearLayout[] layoutsResultado;
	/**
	 * Indices 0 to 9 hold length unit labels that switch between mm and inches; index 10 holds the
	 * angle symbol that switches between degrees and radians.
	 */
	TextView[] textViewUnidades = new TextView[11];
	ImageView imgCalculo;
	SharedPreferences sharedPreferencias;
	/**
	 * Static, so the worker thread reads the current choice when it builds the request; both are
	 * re-read from preferences in onCreate and again in onStart.
	 */
	static volatile boolean utilizarPulgadas, utilizarRadianes;
	//google android billing
	IInAppBillingService mService;
	MiServiceConnection mServiceConn;
	/**
	 * Starts true, so saving and loading stay allowed until the billing service connects and
	 * tieneSuscripcionActiva reports the real state.
	 */
	boolean suscripcionActiva = true;
	//actionbar sherlock
	ActionBar mActionBar;
	//Nombre y posiciones de las variables INPUT
	static final int DIAMETRO=0,DESPLAZAMIENTO=1,RADIO=2,PENETRACION=3,COTA=4;
	//Nombre y posiciones de las variables OUTPUT
	static final int CODOS_ALFA=0,AVANCE_CODOS=1,DESARROLLO_EXT=2,DESARROLLO_INT=3,R_COTA=4,CARRETE_C=5;
	//Variables preservadas tras cambio de orientación (Spinner)
	volatile TextView textViewOutputTipoCota;
	Spinner miSpinner;
	/**
	 * Position 0 is "D" and position 1 is "L"; other code compares either the text or the
	 * position, so this order must not change.
	 */
	String[] valoresSpinner = new String[2];
	/**
	 * Static, so the last selected position carries over to a new instance; verificarDatos and
	 * salvarCalculo read it instead of asking the spinner.
	 */
	volatile static int miSpinnerPosicion=0;
	//Variables UI Thread
	Button botonCalcular;
	volatile LinearLayout layoutCalc3;
	volatile ScrollView miScrollView;
	/**
	 * Shown while a calculation runs; MiHandler dismisses it when a result arrives, and onDestroy
	 * dismisses it when the activity goes away.
	 */
	volatile ProgressDialog miDialogo = null;			
	/**
	 * The worker thread reads this static field at the moment it sends, so after a rotation its
	 * messages go straight to the handler installed by the new instance.
	 */
	static volatile MiHandler miHandler = null;
	static volatile Thread miThread = null;
	/**
	 * True while the minimum-dimension alert is open, so onSaveInstanceState can store its message
	 * and onCreate can show it again after a rotation.
	 */
	volatile boolean mostrarAlertBoxCotaInvalida = false;
	volatile String mensajeAlertBoxCotaInvalida = null; 
    /** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences are read before the layout is inflated so the unit labels further down can
        // be switched straight away.
        sharedPreferencias = getSharedPreferences(PrefsActivity.PREFS_NOMBRE, MODE_PRIVATE);
	   utilizarPulgadas = sharedPreferencias.getBoolean("pulgadas", false);
	   utilizarRadianes = sharedPreferencias.getBoolean("radianes", false);
	   setContentView(R.layout.calculo3);
 	   botonCalcular = (Button) findViewById(R.id.buttonCalcEjercicio3);
 	   layoutCalc3 = (LinearLayout) findViewById(R.id.linearLayoutCalc3);
 	   miScrollView = (ScrollView) findViewById(R.id.scrollViewCalc3);
 	   editTextInputs = new EditText[5];
 	   textViewOuputs = new TextView[6];
 	   layoutsResultado = new LinearLayout[3];
 	   editTextInputs[0] = (EditText) findViewById(R.id.editTextCalc3_input1);
 	   editTextInputs[1] = (EditText) findViewById(R.id.editTextCalc3_input2);
 	   editTextInputs[2] = (EditText) findViewById(R.id.editTextCalc3_input3);
 	   editTextInputs[3] = (EditText) findViewById(R.id.editTextCalc3_input4);
 	   editTextInputs[4] = (EditText) findViewById(R.id.editTextCalc3_input5);
 	   textViewOuputs[0] = (TextView) findViewById(R.id.textViewCalc3_output1);
 	   textViewOuputs[1] = (TextView) findViewById(R.id.textViewCalc3_output2);
 	   textViewOuputs[2] = (TextView) findViewById(R.id.textViewCalc3_output3);
 	   textViewOuputs[3] = (TextView) findViewById(R.id.textViewCalc3_output4);
 	   textViewOuputs[4] = (TextView) findViewById(R.id.textViewCalc3_output5);
 	   textViewOuputs[5] = (TextView) findViewById(R.id.textViewCalc3_output6);
 	   textViewOutputTipoCota = (TextView) findViewById(R.id.textViewCalc3_output_tipoCota);
 	   layoutsResultado[0] = (LinearLayout) findViewById(R.id.lLayoutLineaPreResultadoCalc3);
 	   layoutsResultado[1] = (LinearLayout) findViewById(R.id.lLayoutResultadosCalc3);
 	   layoutsResultado[2] = (LinearLayout) findViewById(R.id.lLayoutLineaPostResultadoCalc3);
 	   miSpinner = (Spinner) findViewById(R.id.spinnerCalc3_tipoCota);
 		textViewUnidades[0] = (TextView) findViewById(R.id.unidades1Calc3);
 		textViewUnidades[1] = (TextView) findViewById(R.id.unidades2Calc3);
 		textViewUnidades[2] = (TextView) findViewById(R.id.unidades3Calc3);
 		textViewUnidades[3] = (TextView) findViewById(R.id.unidades4Calc3);
 		textViewUnidades[4] = (TextView) findViewById(R.id.unidades5Calc3);
 		textViewUnidades[5] = (TextView) findViewById(R.id.unidades6Calc3);
 		textViewUnidades[6] = (TextView) findViewById(R.id.unidades7Calc3);
 		textViewUnidades[7] = (TextView) findViewById(R.id.unidades8Calc3);
 		textViewUnidades[8] = (TextView) findViewById(R.id.unidades9Calc3);
 		textViewUnidades[9] = (TextView) findViewById(R.id.unidades10Calc3);
		textViewUnidades[10] = (TextView) findViewById(R.id.calc3Grados);
		imgCalculo = (ImageView) findViewById(R.id.imageViewCalc3);
		miDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		leftDrawerView = (LinearLayout) findViewById(R.id.left_drawer);
		rightDrawerView = (LinearLayout) findViewById(R.id.right_drawer);
		listCalculosGuardadosCargar = (ListView) findViewById(R.id.listCalculosCargar);
		listCalculosGuardadosSalvar = (ListView) findViewById(R.id.listCalculosSalvar);
		botonGuardarCalculo = (Button) findViewById(R.id.botonSalvar);
		editNombreSalvar = (EditText)findViewById(R.id.editSalvarNombre);
		// Opening or closing either drawer hides the soft keyboard so it does not cover the lists.
		DrawerListener mDrawerListener = new DrawerListener(){
			@Override
			public void onDrawerStateChanged(int arg0) {}
			@Override
			public void onDrawerSlide(View arg0, float arg1) {}
			@Override
			public void onDrawerOpened(View arg0) {
				ocultarTeclado();
			}
			@Override
			public void onDrawerClosed(View arg0) {
				ocultarTeclado();
			}
		};
		miDrawerLayout.setDrawerListener(mDrawerListener);
		listCalculosGuardadosCargar.setEmptyView(findViewById(R.id.textEmptyListCargar));
		listCalculosGuardadosSalvar.setEmptyView(findViewById(R.id.textEmptyListSalvar));
		// Both adapters start empty; onLoadFinished fills them from the same query result.
		mCalculosGuardadosCargarAdapter = new CalculosGuardadosAdapter(this, R.layout.fila_calcula_guardado, new ArrayList<CalculoGuardado>(), miDrawerLayout);
		mCalculosGuardadosSalvarAdapter = new CalculosGuardadosSalvarAdapter(this, R.layout.fila_calcula_guardado_salvar, new ArrayList<CalculoGuardado>());
		listCalculosGuardadosCargar.setAdapter(mCalculosGuardadosCargarAdapter);
		listCalculosGuardadosSalvar.setAdapter(mCalculosGuardadosSalvarAdapter);
		// Tapping a row in the save list overwrites that stored entry: the row id becomes the id
		// to overwrite, and the name is passed as null.
		listCalculosGuardadosSalvar.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(!suscripcionActiva) startActivity(new Intent(Ejercicio3Activity.this, AcercaDeActivity.class));
				else if(verificarDatos()){
					if(salvarCalculo(null,id)){
						Toast.makeText(Ejercicio3Activity.this, R.string.guardarCalculoOKSobreEscribir, Toast.LENGTH_LONG).show();
			        	miDrawerLayout.closeDrawer(rightDrawerView);
			    	}
					else Toast.makeText(Ejercicio3Activity.this, R.string.guardarCalculoError, Toast.LENGTH_LONG).show();
				}
			}
		});
		// Tapping a row in the load list fills the form from that entry and closes the drawer.
		// Without a subscription, AcercaDeActivity opens instead.
		listCalculosGuardadosCargar.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(!suscripcionActiva) startActivity(new Intent(Ejercicio3Activity.this, AcercaDeActivity.class));
				else{
					cargarCalculo3Guardado(id);
		        	miDrawerLayout.closeDrawer(leftDrawerView);
				}
			}
		});
		// Starts the loader for saved entries, or reconnects to it after a recreation.
		getSupportLoaderManager().initLoader(ID_LOADER_CALCULOS_GUARDADOS, null, this);
 		mActionBar = getSupportActionBar();
 		mActionBar.setHomeButtonEnabled(true);
 		mActionBar.setDisplayHomeAsUpEnabled(true);
 		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
 		//Cambia las unidades de las constantes si se cambiaron en preferencias
		if(utilizarPulgadas && (textViewUnidades[0].getText().toString().equals(getString(R.string.mm)))){
			for(int n=0;n<10;n++) textViewUnidades[n].setText(R.string.pulgadas);
		}
		else if(!utilizarPulgadas && (textViewUnidades[0].getText().toString().equals(getString(R.string.pulgadas)))){
			for(int n=0;n<10;n++) textViewUnidades[n].setText(R.string.mm);
		}
		if(utilizarRadianes) textViewUnidades[10].setText(R.string.simboloRadianes);
		else textViewUnidades[10].setText(R.string.simboloGrados);
		// Position 0 must be "D": onItemSelected, the worker thread and cargarCalculo3Guardado all
		// map position or text to the D or L dimension.
		valoresSpinner[0] = "D";
		valoresSpinner[1] = "L";
		ArrayAdapter<String> adapterSpinner = new ArrayAdapter<String>(this, R.layout.textview_spinner, valoresSpinner);
		adapterSpinner.setDropDownViewResource(R.layout.textview_spinner_down);
		miSpinner.setAdapter(adapterSpinner);
		miSpinner.setOnItemSelectedListener(this);
		if(savedInstanceState != null) { //Recuperar valores inputs y outputs de instanceState si existen
			// If the old instance's thread is still running, or a result is still queued (messages
			// are sent with what 0), a fresh handler is installed and the dialog is shown again,
			// so this instance receives the answer.
			if(miThread != null && (miThread.isAlive() || miHandler.hasMessages(0))){ //Rotacion durante el calculo o con el resultado aun por entregar
				miHandler = new MiHandler();
	       		miDialogo = ProgressDialog.show(Ejercicio3Activity.this,getString(R.string.calculando),getString(R.string.recibiendoResultado), true,false);
			}
			else{
				// Nothing is pending, so the static references left by a finished run are dropped.
				miHandler = null;
				miThread = null;
			}
			for(int n=0;n<5;n++){
				if(savedInstanceState.getString("INPUT"+n) != null) editTextInputs[n].setText(savedInstanceState.getString("INPUT"+n));
			}
			// The -1 default marks a bundle without the key. The label shows the opposite of the
			// selection: when D is entered, L is the one computed.
			if(savedInstanceState.getInt("INDEXTIPOCOTA",-1) != -1) {
				int indexTipoDeCotaSalvado = savedInstanceState.getInt("INDEXTIPOCOTA");
				miSpinner.setSelection(indexTipoDeCotaSalvado);
				if(indexTipoDeCotaSalvado==0) textViewOutputTipoCota.setText(R.string.cotaL);
				else textViewOutputTipoCota.setText(R.string.cotaD);
			}
			
			// Each output is restored and styled by its text: the not-calculated text is grey
			// italic, and real values are dark and normal.
			for(int n=0;n<6;n++){
				if(savedInstanceState.getString("OUTPUT"+n) != null) textViewOuputs[n].setText(savedInstanceState.getString("OUTPUT"+n));
				//Da formato a TextViews según tengan valores de salida No calculado o no
				if(savedInstanceState.getString("OUTPUT"+n).equals(getString(R.string.noCalculado))){
					textViewOuputs[n].setTextColor(Color.parseColor("#999999"));	
					textViewOuputs[n].setTypeface(null,Typeface.ITALIC);
				}
				else{
					textViewOuputs[n].setTextColor(Color.parseColor("#4a4a4a"));	
					textViewOuputs[n].setTypeface(null,Typeface.NORMAL);
				}
			}
			//Si el usuario habia cambiado el foco al cambiar la orientación se lo devuelvo
			if(savedInstanceState.getString("FOCUS_TAG")!= null) {
				String tagFocus = savedInstanceState.getString("FOCUS_TAG");
				if(layoutCalc3.findViewWithTag(tagFocus) != null) layoutCalc3.findViewWithTag(tagFocus).requestFocus();
				int posicionCursor = savedInstanceState.getInt("FOCUS_TAG_POS_CURSOR",-1);
				if(posicionCursor != -1 && (layoutCalc3.findViewWithTag(tagFocus) instanceof EditText)) 
					((EditText) layoutCalc3.findViewWithTag(tagFocus)).setSelection(posicionCursor);
			}
			else{
				((LinearLayout) findViewById(R.id.linearLayoutCalc3)).requestFocus();
			}
			// An alert that was open at rotation is rebuilt from its saved message, and the flag
			// is set again so a further rotation saves it once more.
			if(savedInstanceState.getString("MENSAJE_COTA_INVALIDA")!= null) {
		    	mensajeAlertBoxCotaInvalida = savedInstanceState.getString("MENSAJE_COTA_INVALIDA");
		    	AlertDialog.Builder miAlertBox = new AlertDialog.Builder(Ejercicio3Activity.this);
		    	miAlertBox.setMessage(mensajeAlertBoxCotaInvalida);
		    	miAlertBox.setTitle("Error");
		    	miAlertBox.setNeutralButton("OK", new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int which) {
		    			mostrarAlertBoxCotaInvalida = false;
		    			mensajeAlertBoxCotaInvalida = null;
		    		}
		    	});
		    	mostrarAlertBoxCotaInvalida = true;
		    	miAlertBox.show(); 
			}
		}
		else{ //Sin estado guardado, el foco va al layout principal
			((LinearLayout) findViewById(R.id.linearLayoutCalc3)).requestFocus();
		}
		botonCalcular.setOnClickListener(this);
		imgCalculo.setOnClickListener(this);
		botonGuardarCalculo.setOnClickListener(this);
		
		//Si hay campo "CARGAR_ID_CALCULO" en el Intent, lo cargo
		if(savedInstanceState==null && getIntent().getExtras()!= null && getIntent().getExtras().containsKey("CARGAR_ID_CALCULO")) {
			long idCalculoCargar = getIntent().getExtras().getLong("CARGAR_ID_CALCULO", 0);
			if(idCalculoCargar != 0) cargarCalculo3Guardado(idCalculoCargar);
			getIntent().removeExtra("CARGAR_ID_CALCULO");
		}
		//Esto permite verificar si la app tiene una suscripcion valida de google play
		mServiceConn = new MiServiceConnection();
		bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),mServiceConn, Context.BIND_AUTO_CREATE);
    }
    /**
     * Handles the three views registered at the end of onCreate: the save button, the diagram
     * image and the calculate button.
     */
    public void onClick(View v) {
		switch(v.getId()){
		case R.id.botonSalvar:
			// Saving a new entry needs the subscription flag and valid inputs. On success the
			// loader is restarted so both drawer lists show the new row.
			if(!suscripcionActiva) startActivity(new Intent(this, AcercaDeActivity.class));
			else if(verificarDatos()){
					String nombre = editNombreSalvar.getText().toString();
			    	if(salvarCalculo(nombre, null)){
			    		miDrawerLayout.closeDrawer(rightDrawerView);
			        	Toast.makeText(this, R.string.guardarCalculoOK, Toast.LENGTH_LONG).show();
			        	getSupportLoaderManager().restartLoader(ID_LOADER_CALCULOS_GUARDADOS, null, this);
					}
					else Toast.makeText(Ejercicio3Activity.this, R.string.guardarCalculoError, Toast.LENGTH_LONG).show();
				}

			break;
		case R.id.imageViewCalc3:{
				// Opens the diagram screen and tells it which calculation to show by passing
				// ID_CALCULO 3.
				Intent i = new Intent(this, EsquemaActivity.class);
				i.putExtra("ID_CALCULO",3);
				startActivity(i);
			}
			break;
		case R.id.buttonCalcEjercicio3:
			// The request is sent only after local validation passes, so the server never receives
			// empty or out-of-range inputs from here.
			if(verificarDatos()) calcularEjercicio3();
			break;
		default: break;
		}
	}
    @Override
    protected void onSaveInstanceState(Bundle outState){
    	// Stores the text of every input and output under INPUT0..4 and OUTPUT0..5, along with the
    	// spinner position, the focus and any open alert; onCreate reads the same keys back.
    	String[] valoresInput = new String[5];
    	String[] valoresOutput = new String[6];
    	int indexTipoCota = miSpinner.getSelectedItemPosition();
    	//Rescata datos ingresados por el usuario
    	valoresInput[0] = ((EditText)findViewById(R.id.editTextCalc3_input1)).getText().toString();
    	valoresInput[1] = ((EditText)findViewById(R.id.editTextCalc3_input2)).getText().toString();
    	valoresInput[2] = ((EditText)findViewById(R.id.editTextCalc3_input3)).getText().toString();
    	valoresInput[3] = ((EditText)findViewById(R.id.editTextCalc3_input4)).getText().toString();
    	valoresInput[4] = ((EditText)findViewById(R.id.editTextCalc3_input5)).getText().toString();
    	//Rescata resultados si se calculo previamente
    	valoresOutput[0] = ((TextView)findViewById(R.id.textViewCalc3_output1)).getText().toString();
    	valoresOutput[1] = ((TextView)findViewById(R.id.textViewCalc3_output2)).getText().toString();
    	valoresOutput[2] = ((TextView)findViewById(R.id.textViewCalc3_output3)).getText().toString();
    	valoresOutput[3] = ((TextView)findViewById(R.id.textViewCalc3_output4)).getText().toString();
    	valoresOutput[4] = ((TextView)findViewById(R.id.textViewCalc3_output5)).getText().toString();
    	valoresOutput[5] = ((TextView)findViewById(R.id.textViewCalc3_output6)).getText().toString();
    	//Guarda valores en instanceState
    	for(int n=0;n<5;n++) outState.putString("INPUT"+n, valoresInput[n]);
    	for(int n=0;n<6;n++) outState.putString("OUTPUT"+n, valoresOutput[n]);
    	outState.putInt("INDEXTIPOCOTA", indexTipoCota);
    	//Almaceno el tag de la vista con foco y, si es un EditText, la posicion del cursor
    	if(this.getCurrentFocus() != null){
    		// The focused view's tag is stored only when one is set, so untagged views do not get
    		// their focus back after recreation.
    		String tagFocused = (String)(this.getCurrentFocus().getTag());
    		if(tagFocused!=null && tagFocused!="") outState.putString("FOCUS_TAG", tagFocused);
    		if(this.getCurrentFocus() instanceof EditText){
    			int posicionCursor = ((EditText) this.getCurrentFocus()).getSelectionStart();
    			// The cursor offset is kept only when the focused view is an EditText with a
    			// selection, and onCreate applies it only to an EditText.
    			if(posicionCursor != -1) outState.putInt("FOCUS_TAG_POS_CURSOR", posicionCursor);
    		}
    	}
    	// Only an alert still open is saved; pressing its OK button clears both fields, so a
    	// dismissed alert does not come back.
    	if(mostrarAlertBoxCotaInvalida && (mensajeAlertBoxCotaInvalida != null)) 
    		outState.putString("MENSAJE_COTA_INVALIDA", mensajeAlertBoxCotaInvalida);
    	super.onSaveInstanceState(outState);
    }
    /**
     * Checks the inputs in a fixed order and stops at the first failure. Each input must be
     * non-empty and parse as a float; diameter, offset and radius must then be positive; the
     * dimension must be positive for D or non-negative for L; penetration must fall in a
     * unit-dependent range; and the radius must exceed half the diameter. Every failure shows a
     * toast, resets the outputs and returns false.
     */
    boolean verificarDatos(){
    	boolean excepcionGenerada;
		for(int n=0;n<5;n++){
			excepcionGenerada = false;
			try{
				Float.parseFloat(editTextInputs[n].getText().toString());
			}
			catch(NumberFormatException e){
				excepcionGenerada = true;
			}
	    	// Float.parseFloat already rejects empty text, so the length test is a second guard.
	    	// This branch resets the outputs and then calls limpiarDatosSalida, which resets them
	    	// again.
	    	if(editTextInputs[n].getText().length()==0 || excepcionGenerada){ //Verifica que el input este completo y sea un float valido
	    		for(int x=0;x<6;x++){
	    			textViewOuputs[x].setText(R.string.noCalculado);
		    		textViewOuputs[x].setTextColor(Color.parseColor("#999999"));
		    		textViewOuputs[x].setTypeface(null,Typeface.ITALIC);
	    		}
			    Toast.makeText(getApplicationContext(),getString(R.string.completaDatos),Toast.LENGTH_LONG).show();
			    limpiarDatosSalida();
		    	return(false);
	    	}
		}
		
    	if(Float.parseFloat(editTextInputs[DIAMETRO].getText().toString())<=0){ //Verifica que el diámetro exterior del tubo sea mayor a 0
    		Toast.makeText(getApplicationContext(),getString(R.string.errorDiametroExteriorTubo),Toast.LENGTH_LONG).show();
		    limpiarDatosSalida();
    		return(false);
    	}
    	else if(Float.parseFloat(editTextInputs[DESPLAZAMIENTO].getText().toString())<=0){ //Verifica que la longitud de desplazamiento sea mayor a cero
    		Toast.makeText(getApplicationContext(),getString(R.string.errorDesplazamiento),Toast.LENGTH_LONG).show();
		    limpiarDatosSalida();
    		return(false);
    	}
    	else if(Float.parseFloat(editTextInputs[RADIO].getText().toString())<=0){ //Verifica que el radio de los codos sea mayor a cero
    		Toast.makeText(getApplicationContext(),getString(R.string.errorRadio),Toast.LENGTH_LONG).show();
		    limpiarDatosSalida();
    		return(false);
    	}
    	else if((miSpinnerPosicion==0)&&(Float.parseFloat(editTextInputs[COTA].getText().toString())<=0)){ //Si es D la cota, verifico que sea > 0
    		Toast.makeText(getApplicationContext(),getString(R.string.errorCotaD),Toast.LENGTH_LONG).show();
		    limpiarDatosSalida();
    		return(false);
    	}
    	else if((miSpinnerPosicion==1)&&(Float.parseFloat(editTextInputs[COTA].getText().toString())<0)){ //Si es L la cota, verifico que sea >= 0
    		Toast.makeText(getApplicationContext(),getString(R.string.errorCotaL),Toast.LENGTH_LONG).show();
		    limpiarDatosSalida();
    		return(false);
    	}
    	// The penetration bounds depend on units: 0 to 6 in millimetres, 0 to .2362 in inches,
    	// both ends inclusive.
    	if(!utilizarPulgadas){
		    if((Float.parseFloat(editTextInputs[PENETRACION].getText().toString())<0)||(Float.parseFloat(editTextInputs[PENETRACION].getText().toString())>6)){ //Verifico que la penetración en la costura esté entre 0 y 6
		    	Toast.makeText(getApplicationContext(),getString(R.string.errorPenetracionCostura),Toast.LENGTH_LONG).show();
		    	limpiarDatosSalida();
		    	return(false);
		    }
    	}
    	else{
    		if((Float.parseFloat(editTextInputs[PENETRACION].getText().toString())<0)||(Float.parseFloat(editTextInputs[PENETRACION].getText().toString())>.2362)){ //Verifico que la penetración en la costura esté entre 0 y .2362
		    	Toast.makeText(getApplicationContext(),getString(R.string.errorPenetracionCosturaPulgadas),Toast.LENGTH_LONG).show();
		    	limpiarDatosSalida();
		    	return(false);
		    }
    	}		    
    	//Verifico que el radio sea mayor que el RADIO MINIMO
    	if(Float.parseFloat(editTextInputs[RADIO].getText().toString())<=Float.parseFloat(editTextInputs[DIAMETRO].getText().toString())/2){
    		float valor_radio_minimo = Float.parseFloat(editTextInputs[DIAMETRO].getText().toString())/2;
    		// A fixed '.' separator keeps the number in the message the same whatever the device
    		// locale is.
    		DecimalFormatSymbols decFormatSymbols = new DecimalFormatSymbols();
    		decFormatSymbols.setDecimalSeparator('.');
    		String valor_radio_minimo_round;
    		if(!utilizarPulgadas){
    			// Two decimals in millimetres, and a whole result loses its ".00": diameter 50
    			// gives "25.00", shown as "25", while diameter 33 gives "16.50".
    			DecimalFormat decFormat = new DecimalFormat("#.00",decFormatSymbols);
    			valor_radio_minimo_round = decFormat.format(valor_radio_minimo);
    			if(valor_radio_minimo_round.endsWith(".00")) valor_radio_minimo_round = valor_radio_minimo_round.substring(0,valor_radio_minimo_round.length()-3); //Quita coma decimal al final cuando el valor es entero.
    		}
    		else{
    			// Four decimals in inches: diameter 2 gives "1.0000", which is shown as "1".
    			DecimalFormat decFormat = new DecimalFormat("#.0000",decFormatSymbols);
    			valor_radio_minimo_round = decFormat.format(valor_radio_minimo);
    			if(valor_radio_minimo_round.endsWith(".0000")) valor_radio_minimo_round = valor_radio_minimo_round.substring(0,valor_radio_minimo_round.length()-5); //Quita coma decimal al final cuando el valor es entero.
    		}
			Toast.makeText(getApplicationContext(),getString(R.string.errorRadioMinimo) + valor_radio_minimo_round,Toast.LENGTH_LONG).show();
		    limpiarDatosSalida();
    		return(false);
    	}
    	return(true);
    }
    /**
     * Copies the inputs and the spinner text into finals on the UI thread, shows a non-cancelable
     * progress dialog, installs a new handler and starts the worker. The worker reports back only
     * through messages and never touches views.
     */
    void calcularEjercicio3(){
    	final String input1 = editTextInputs[DIAMETRO].getText().toString();
    	final String input2 = editTextInputs[DESPLAZAMIENTO].getText().toString();
    	final String input3 = editTextInputs[RADIO].getText().toString();
    	final String input4 = editTextInputs[PENETRACION].getText().toString();
    	final String inputCota = editTextInputs[COTA].getText().toString();
    	//El spinner hace indizado[Cota D (0), Cota L(1)]
    	final String tipoDeCota = miSpinner.getSelectedItem().toString();
		miDialogo = ProgressDialog.show(Ejercicio3Activity.this,getString(R.string.calculando),getString(R.string.recibiendoResultado), true,false);
		miHandler = new MiHandler();
		// Records a calculation event with the analytics tracker before the request starts.
		EasyTracker.getInstance().setContext(this);
		EasyTracker.getTracker().sendEvent("tubemath", "calcular_ejercicio", "ejercicio3", (long) 0);
		Runnable miRunnable = new Runnable(){
			@Override
			public void run() {
				InputStream miInputStream;
				DocumentBuilder db;
				DocumentBuilderFactory dbf;
				Document doc;
				HttpClient miHttpCliente = null;
	    		try{
	    			String urlCalc;
	    			int codigoTipoCota;
	    			// "D" maps to code 1 and anything else to 2; MiHandler uses this code to
	    			// choose which dimension to show.
	    			if(tipoDeCota.equals("D")){ //El Spinner usa el String "D" para indicar Cota D o el String "L", para la Cota L
	    				codigoTipoCota=1;
	    			}
	    			else{
	    				codigoTipoCota=2;
	    			}
	    			// The raw input strings go straight into the query, and the unit flags are
	    			// added only when they are set.
	    			urlCalc = "http://api.calculos.example/ajax/ejercicio3.v1.0.php?dato1="+input1+"&dato2="+input2+"&dato3="+input3+"&dato4="+input4+"&cota="+inputCota+"&tipo_cota="+codigoTipoCota;
	    			if(utilizarPulgadas) urlCalc = urlCalc.concat("&pulgadas=1");
	    			if(utilizarRadianes) urlCalc = urlCalc.concat("&radianes=1");
	    			HttpGet miHttpGet = new HttpGet(urlCalc);
	    			HttpParams httpParameters = new BasicHttpParams();
	    			// 20-second limits apply both to connecting and to waiting for data. A timeout
	    			// throws and ends in the catch below as an error message.
	    			HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
	    			HttpConnectionParams.setSoTimeout(httpParameters, 20000);
	    			miHttpCliente = new DefaultHttpClient(httpParameters);
	    			HttpResponse miHttpRespuesta = miHttpCliente.execute(miHttpGet);
	    			if(miHttpRespuesta.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
	    				miInputStream = miHttpRespuesta.getEntity().getContent();
	    				dbf = DocumentBuilderFactory.newInstance();
	    				try{
	    					// External entities are switched off when the parser supports these
	    					// features. If it does not, the exception is swallowed and parsing
	    					// goes on with the defaults.
	    					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    				}
	    				catch(ParserConfigurationException pce){} //El parser no admite estas opciones
	    				db = dbf.newDocumentBuilder();
	    				doc = db.parse(miInputStream);
	    				// The reply must contain exactly one ejercicio3 element; any other count
	    				// is reported as a server error.
	    				if(doc.getElementsByTagName("ejercicio3").getLength()==1){
	    					// An error_cota_minima value of "1" means the entered dimension is
	    					// below the minimum. That minimum is sent with arg1 -2 and the type
	    					// code in arg2.
	    					if(doc.getElementsByTagName("error_cota_minima").item(0).getFirstChild().getNodeValue().equals("1")){
	    						float cotaMinima = Float.parseFloat(doc.getElementsByTagName("cota_minima").item(0).getFirstChild().getNodeValue());
	    						Message miMsg = new Message();
	    						miMsg.arg1 = -2; //En caso de que entrase esto en el handle, significa que la cota ingresada es menor que la cota mínima posible	    						
	    						miMsg.arg2 = codigoTipoCota;
	    						Bundle bundleCotaInvalida = new Bundle();
	    						bundleCotaInvalida.putFloat("COTA_MINIMA", cotaMinima);
	    						miMsg.obj = bundleCotaInvalida;
	    						miHandler.sendMessage(miMsg);
	    					}
	    					else{
			    				// Seven values are read although only six fields exist; MiHandler
			    				// shows either RCD or RCL, depending on the type code.
			    				NodeList valorRCD = doc.getElementsByTagName("rcd");
			    				NodeList valorRCA = doc.getElementsByTagName("rca");
			    				NodeList valorRDE = doc.getElementsByTagName("rde");
			    				NodeList valorRAC = doc.getElementsByTagName("rac");
			    				NodeList valorRDI = doc.getElementsByTagName("rdi");
			    				NodeList valorRCC = doc.getElementsByTagName("rcc");
			    				NodeList valorRCL = doc.getElementsByTagName("rcl");
			    				Bundle bundleResultado = new Bundle();
			    				Message mensajeResultado = new Message();
			    				// If an element is missing, item(0) returns null and the resulting
			    				// exception lands in the catch below, becoming an error message.
			    				bundleResultado.putString("RCD", valorRCD.item(0).getFirstChild().getNodeValue());
			    				bundleResultado.putString("RCA", valorRCA.item(0).getFirstChild().getNodeValue());
			    				bundleResultado.putString("RDE", valorRDE.item(0).getFirstChild().getNodeValue());
			    				bundleResultado.putString("RAC", valorRAC.item(0).getFirstChild().getNodeValue());
			    				bundleResultado.putString("RDI", valorRDI.item(0).getFirstChild().getNodeValue());
			    				bundleResultado.putString("RCC", valorRCC.item(0).getFirstChild().getNodeValue());
			    				bundleResultado.putString("RCL", valorRCL.item(0).getFirstChild().getNodeValue());
			    				mensajeResultado.arg1 = 0;
			    				mensajeResultado.arg2 = codigoTipoCota;
			    				mensajeResultado.obj = bundleResultado;
			    				miHandler.sendMessage(mensajeResultado);
	    					}
	    				}
	    				else{
		    				Message miMsg = new Message();
		    				miMsg.arg1=-1;
		    				miHandler.sendMessage(miMsg);
	    				}   				
	    			}
	    			else{ //El servidor respondio con un codigo distinto de 200
	    				Message miMsg = new Message();
	    				miMsg.arg1=-1;
	    				miHandler.sendMessage(miMsg);
	    			}
			    }
			    catch(Exception e){
    				Message miMsg = new Message();
    				miMsg.arg1=-1;
    				miHandler.sendMessage(miMsg);
			    }
			    finally{
			    	// The connection manager is shut down whether the call succeeded or failed.
			    	if(miHttpCliente != null) miHttpCliente.getConnectionManager().shutdown();
			    }
			}
		};
		// Kept in a static field so that a recreated instance can check in onCreate whether the
		// calculation is still running.
		miThread = new Thread(miRunnable);
		miThread.start();
    }
    /**
     * Sets all six outputs to the not-calculated text in grey italic; salvarCalculo treats that
     * text as having no value.
     */
    void limpiarDatosSalida(){
    	for(int n=0;n<6;n++){
    		textViewOuputs[n].setText(R.string.noCalculado);
    		textViewOuputs[n].setTextColor(Color.parseColor("#999999"));
    		textViewOuputs[n].setTypeface(null,Typeface.ITALIC);
    	}
    }
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id){
    	if(parent.getItemAtPosition(pos).toString().equals("D")) textViewOutputTipoCota.setText(R.string.cotaL);
    	else textViewOutputTipoCota.setText(R.string.cotaD);
    	if(parent.getSelectedItemPosition()!=miSpinnerPosicion) limpiarDatosSalida();
    	miSpinnerPosicion=parent.getSelectedItemPosition();
    }
    public void onNothingSelected(AdapterView<?> arg0) { }
    
    //actionbar sherlock
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getSupportMenuInflater().inflate(R.menu.calculo, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home starts HomeActivity instead of finishing this one; the two drawer items toggle
        // their own drawer.
        switch (item.getItemId()) {
	        case android.R.id.home:
	        	startActivity(new Intent(this, HomeActivity.class));
				break;
	        // Each drawer item closes the other drawer before opening its own, so at most one
	        // drawer is open at a time.
	        case R.id.menuitem_cargar:{
	        	if(miDrawerLayout.isDrawerOpen(leftDrawerView)){
	        	    miDrawerLayout.closeDrawer(leftDrawerView);
	        	}else{
	        		if(miDrawerLayout.isDrawerOpen(rightDrawerView)){
	        			miDrawerLayout.closeDrawer(rightDrawerView);
	        		}
	        	    miDrawerLayout.openDrawer(leftDrawerView);
	        	}
	        	break;
	        }
	        case R.id.menuitem_guardar:{
	        	if(miDrawerLayout.isDrawerOpen(rightDrawerView)){
	    		    miDrawerLayout.closeDrawer(rightDrawerView);
	        	}else{ 
	        		if(miDrawerLayout.isDrawerOpen(leftDrawerView)){
	        			miDrawerLayout.closeDrawer(leftDrawerView);
		        		
	        		}
		    	    miDrawerLayout.openDrawer(rightDrawerView);
	        	}
	        	break;
	        }
          case R.id.menuitem_preferencias:{
			startActivity(new Intent(this, PrefsActivity.class));
			break;
	        }
            default:
               break;
        }
        // Returns true for every item, including ids that are not handled.
        return true;
    }
    /* Google Analytics y actualizacion de unidades segun preferencias */
   @Override
   public void onStart() {
     super.onStart();
     // Preferences may have changed in PrefsActivity, so they are re-read here; this updates the
     // labels and the flags the worker thread reads.
     utilizarPulgadas = sharedPreferencias.getBoolean("pulgadas", false);
     utilizarRadianes = sharedPreferencias.getBoolean("radianes", false);
     EasyTracker.getInstance().activityStart(this);
	// When a label no longer matches the preference, the shown results are in the old unit, so
	// they are cleared along with the label switch.
	if(utilizarPulgadas && (textViewUnidades[0].getText().toString().equals(getString(R.string.mm)))){
		for(int n=0;n<10;n++) textViewUnidades[n].setText(R.string.pulgadas);
		limpiarDatosSalida();
	}
	else if(!utilizarPulgadas && (textViewUnidades[0].getText().toString().equals(getString(R.string.pulgadas)))){
		for(int n=0;n<10;n++) textViewUnidades[n].setText(R.string.mm);
		limpiarDatosSalida();
	}
	if(utilizarRadianes && textViewUnidades[10].getText().toString().equals(getString(R.string.simboloGrados))){
		textViewUnidades[10].setText(R.string.simboloRadianes);
		limpiarDatosSalida();
	}
	else if(!utilizarRadianes && textViewUnidades[10].getText().toString().equals(getString(R.string.simboloRadianes))){
		textViewUnidades[10].setText(R.string.simboloGrados);
		limpiarDatosSalida();
	}
     
   }
   @Override
   public void onStop() {
     super.onStop();
     EasyTracker.getInstance().activityStop(this);
   }
    
	//Needed for LoaderManager.LoaderCallbacks<List<CalculoGuardado>> interface
	@Override
	public Loader<List<CalculoGuardado>> onCreateLoader(int idLoader, Bundle args) {
		// Only ID_LOADER_CALCULOS_GUARDADOS is handled; any other id returns null.
		Loader<List<CalculoGuardado>> myLoader = null;
	    switch(idLoader){
	      case ID_LOADER_CALCULOS_GUARDADOS:
	       // The argument 3 selects the stored entries that belong to this calculation.
	       myLoader = new LoaderListadoCalculosGuardados(this,3); //El loader realiza la consulta en la base de datos para ir llenando el ListView
	       break;
	    }
	    return myLoader;
	}
	@Override
	 public void onLoadFinished(Loader<List<CalculoGuardado>> loader, List<CalculoGuardado> data) {
		switch(loader.getId()){
		  case ID_LOADER_CALCULOS_GUARDADOS:
			  // Both lists show the same data: they are cleared first and stay empty when the
			  // result is null or empty.
			  mCalculosGuardadosCargarAdapter.clear();
			  mCalculosGuardadosSalvarAdapter.clear();
			  if (data == null || data.size() == 0)
				  return;
			  // A partir de la API Level 11, usar el .addAll()
		 	  if(((MiAplicacion)getApplicationContext()).versionAndroidAPI<Build.VERSION_CODES.HONEYCOMB){
			  	  for(CalculoGuardado c : data){
			  		mCalculosGuardadosCargarAdapter.add(c);
			  		mCalculosGuardadosSalvarAdapter.add(c);
			  	  }
			  }
			  else{
				  mCalculosGuardadosCargarAdapter.addAll(data);
				  mCalculosGuardadosSalvarAdapter.addAll(data);
			  }
		  break;
		}
	 }
	@Override
	 public void onLoaderReset(Loader<List<CalculoGuardado>> loader) {
		 switch(loader.getId()){
		  case ID_LOADER_CALCULOS_GUARDADOS:
			  mCalculosGuardadosCargarAdapter.clear();
			  mCalculosGuardadosSalvarAdapter.clear();
			  break;
		 }
	 }
   
	/**
	 * Validates again, then builds a Bundle holding the unit ids, the five inputs, the stored
	 * spinner position and each output that holds a number. Outputs showing "-" or the
	 * not-calculated text are left out, so a later load can tell they were empty. A null id saves
	 * a new entry under nombre; a non-null id overwrites that entry. Returns false when validation
	 * fails, an output is not numeric, or the store reports failure.
	 */
	boolean salvarCalculo(String nombre, Long sobreEscribirIdCalculoGuardado){
		if(!verificarDatos()) return false;
		boolean guardado=false;
		Bundle datos = new Bundle();
		int id_medida_longitud, id_medida_angulo, id_medida_peso;
		id_medida_longitud = ((MiAplicacion)this.getApplicationContext()).getMedidaLongitud();
		id_medida_angulo = ((MiAplicacion)this.getApplicationContext()).getMedidaAngulo();
		id_medida_peso = ((MiAplicacion)this.getApplicationContext()).getMedidaPeso();
		//Almacenando los campos INPUT
		datos.putInt("MEDIDA_LONGITUD",id_medida_longitud);
		datos.putInt("MEDIDA_ANGULO",id_medida_angulo);
		datos.putInt("MEDIDA_PESO",id_medida_peso);
		try{
			datos.putFloat("DIAMETRO", Float.valueOf(editTextInputs[DIAMETRO].getText().toString()));
			datos.putFloat("DESPLAZAMIENTO", Float.valueOf(editTextInputs[DESPLAZAMIENTO].getText().toString()));
			datos.putFloat("RADIO", Float.valueOf(editTextInputs[RADIO].getText().toString()));
			datos.putFloat("PENETRACION", Float.valueOf(editTextInputs[PENETRACION].getText().toString()));
			datos.putFloat("COTA", Float.valueOf(editTextInputs[COTA].getText().toString()));
			datos.putInt("TIPO_COTA", miSpinnerPosicion);
			// An output that is neither placeholder and yet not a float makes Float.valueOf throw,
			// so nothing is saved and false is returned.
			if(!textViewOuputs[CODOS_ALFA].getText().toString().equals("-") && !textViewOuputs[CODOS_ALFA].getText().toString().equals(getString(R.string.noCalculado))) datos.putFloat("CODOS_ALFA",Float.valueOf(textViewOuputs[CODOS_ALFA].getText().toString()));
			if(!textViewOuputs[AVANCE_CODOS].getText().toString().equals("-") && !textViewOuputs[AVANCE_CODOS].getText().toString().equals(getString(R.string.noCalculado))) datos.putFloat("AVANCE_CODOS",Float.valueOf(textViewOuputs[AVANCE_CODOS].getText().toString()));
			if(!textViewOuputs[DESARROLLO_EXT].getText().toString().equals("-") && !textViewOuputs[DESARROLLO_EXT].getText().toString().equals(getString(R.string.noCalculado))) datos.putFloat("DESARROLLO_EXT",Float.valueOf(textViewOuputs[DESARROLLO_EXT].getText().toString()));
			if(!textViewOuputs[DESARROLLO_INT].getText().toString().equals("-") && !textViewOuputs[DESARROLLO_INT].getText().toString().equals(getString(R.string.noCalculado))) datos.putFloat("DESARROLLO_INT",Float.valueOf(textViewOuputs[DESARROLLO_INT].getText().toString()));
			if(!textViewOuputs[R_COTA].getText().toString().equals("-") && !textViewOuputs[R_COTA].getText().toString().equals(getString(R.string.noCalculado))) datos.putFloat("R_COTA",Float.valueOf(textViewOuputs[R_COTA].getText().toString()));
			if(!textViewOuputs[CARRETE_C].getText().toString().equals("-") && !textViewOuputs[CARRETE_C].getText().toString().equals(getString(R.string.noCalculado))) datos.putFloat("CARRETE_C",Float.valueOf(textViewOuputs[CARRETE_C].getText().toString()));
			boolean nuevo;
			if(sobreEscribirIdCalculoGuardado != null) nuevo = false;
			else nuevo = true;
			guardado = ((MiAplicacion)getApplicationContext()).mDBAPI.guardarCalculo(3, nuevo, nombre, sobreEscribirIdCalculoGuardado, datos);
		}
		catch(NumberFormatException e){}
		return guardado;
	}
	
   /**
    * Hides the soft keyboard through the focused view's window token; when no view has focus,
    * nothing happens.
    */
   void ocultarTeclado(){
    	if (this.getCurrentFocus()!= null) {
    		 InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	    	     imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
    	}
    }
	/**
	 * Fills the form from a stored entry; a null bundle leaves everything as it was.
	 */
	void cargarCalculo3Guardado(long idCalculoGuardado){
	    Bundle datos = ((MiAplicacion)getApplicationContext()).mDBAPI.cargarDatosCalculo3(idCalculoGuardado, this);
		if(datos != null){
			//Carga campos INPUT
			editTextInputs[DIAMETRO].setText(float2String(datos.getFloat("DIAMETRO")));
			editTextInputs[DESPLAZAMIENTO].setText(float2String(datos.getFloat("DESPLAZAMIENTO")));
			editTextInputs[RADIO].setText(float2String(datos.getFloat("RADIO")));
			editTextInputs[PENETRACION].setText(float2String(datos.getFloat("PENETRACION")));
			editTextInputs[COTA].setText(float2String(datos.getFloat("COTA")));
			// miSpinnerPosicion is set before setSelection, so any later onItemSelected sees no
			// change and keeps the loaded outputs; the listener is also detached while the
			// selection changes.
			miSpinner.setOnItemSelectedListener(null);
			miSpinnerPosicion=datos.getInt("TIPO_COTA");
			miSpinner.setSelection(miSpinnerPosicion);
	    	if(miSpinnerPosicion==0) textViewOutputTipoCota.setText(getString(R.string.cotaL));
	    	else textViewOutputTipoCota.setText(getString(R.string.cotaD));
			miSpinner.setOnItemSelectedListener(this);
			// Outputs are loaded only when CODOS_ALFA was saved; otherwise the current outputs
			// stay. Any other missing value shows "-", which the next save skips.
			if(datos.containsKey("CODOS_ALFA")){
		    	for(int n=0;n<6;n++){
		    		textViewOuputs[n].setTextColor(Color.parseColor("#FF4A4A4A"));
		    		textViewOuputs[n].setTypeface(null,Typeface.NORMAL);
		     	} 
		    	//Carga campos OUTPUT
				textViewOuputs[CODOS_ALFA].setText(float2String(datos.getFloat("CODOS_ALFA")));
				if(datos.containsKey("AVANCE_CODOS")) textViewOuputs[AVANCE_CODOS].setText(float2String(datos.getFloat("AVANCE_CODOS")));
				else textViewOuputs[AVANCE_CODOS].setText("-");
				if(datos.containsKey("DESARROLLO_EXT")) textViewOuputs[DESARROLLO_EXT].setText(float2String(datos.getFloat("DESARROLLO_EXT")));
				else textViewOuputs[DESARROLLO_EXT].setText("-");
				if(datos.containsKey("DESARROLLO_INT")) textViewOuputs[DESARROLLO_INT].setText(float2String(datos.getFloat("DESARROLLO_INT")));
				else textViewOuputs[DESARROLLO_INT].setText("-");
				if(datos.containsKey("R_COTA")) textViewOuputs[R_COTA].setText(float2String(datos.getFloat("R_COTA")));
				else textViewOuputs[R_COTA].setText("-");
				if(datos.containsKey("CARRETE_C")) textViewOuputs[CARRETE_C].setText(float2String(datos.getFloat("CARRETE_C")));
				else textViewOuputs[CARRETE_C].setText("-");
			}
		}
	}
	/**
	 * Drops the fraction of a whole number: 12.0f gives "12", while 12.5f gives "12.5".
	 */
	String float2String(Float f){
		String convertido;
		if((f-f.intValue())==0) convertido=String.valueOf(f.intValue());
		else convertido = String.valueOf(f);
		return(convertido);
	}
	/**
	 * Asks billing API version 3 for owned subscriptions and returns true as soon as one of four
	 * known product ids appears. Returns false when the service is not bound, when the call throws
	 * or returns null, or when the response code is not 0.
	 */
	boolean tieneSuscripcionActiva(){
		boolean activa = false;
		if(mService != null){
			Bundle ownedItems;
			try {
				ownedItems = mService.getPurchases(3, getPackageName(), "subs", null);
				if (ownedItems == null) return(activa);
			} catch (RemoteException e) {
				return(activa);
			}
			int response = ownedItems.getInt("RESPONSE_CODE");
			if (response == 0) {
				ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				
				for(int n=0;n<ownedSkus.size();n++){
					String sku = ownedSkus.get(n);
					if((sku.equals("tubemath_suscripcion_mensual_2"))||(sku.equals("tubemath_suscripcion_anual_2"))||
							(sku.equals("tubemath_suscripcion_mensual_3"))||(sku.equals("tubemath_suscripcion_anual_3"))) return true;
				}
			}
		}
		return(activa);
	}
   /**
    * Keeps mService in step with the binding and refreshes suscripcionActiva as soon as the
    * service connects.
    */
   class MiServiceConnection implements ServiceConnection{
		   @Override
		   public void onServiceDisconnected(ComponentName name){
		      mService = null;
		   }
		   @Override
		   public void onServiceConnected(ComponentName name, IBinder service){
		      mService = IInAppBillingService.Stub.asInterface(service); 
		      suscripcionActiva = tieneSuscripcionActiva();
		   }
	}
	@Override
	protected void onDestroy(){
	    super.onDestroy();
	    // The dialog is dismissed with this window; a recreated instance shows its own dialog in
	    // onCreate if the calculation is still pending.
	    if (miDialogo != null) miDialogo.dismiss();
	    // Releases the billing binding made in onCreate.
	    if (mServiceConn != null) unbindService(mServiceConn);
	}
	@Override
	protected void onResume(){
	 super.onResume();
	 // Checks the subscription again on every return to the screen, once the service is bound.
	 if(mService != null) suscripcionActiva = tieneSuscripcionActiva();
	}  
	@Override
	public void onBackPressed() {
	    // Back asks for confirmation first; only the positive button runs the default back
	    // behaviour, and "no" just closes the dialog.
	    new AlertDialog.Builder(this)
	        .setIcon(android.R.drawable.ic_dialog_alert)
	        .setTitle(R.string.dialogBackButtonTitle)
	        .setMessage(R.string.dialogBackButtonMsg)
	        .setPositiveButton(R.string.si, new DialogInterface.OnClickListener()
	    {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {           
	            Ejercicio3Activity.super.onBackPressed();
	        }

	    })
	    .setNegativeButton(R.string.no, null)
	    .show();
	}
	/**
	 * Runs on the UI thread that created it and applies a worker result. arg1 0 fills the outputs,
	 * -2 shows the minimum-dimension alert, and any other value shows a server error toast.
	 */
	class MiHandler extends Handler{
		public void handleMessage(Message m){
			// A handler left over from a destroyed instance passes the message on to the current
			// static handler, whose views belong to the live activity.
			if(miHandler != null && miHandler != this){ //Tras una rotacion, el resultado lo muestra la nueva activity
				miHandler.handleMessage(m);
				return;
			}
			if(m.arg1==0){
				String valorRCD = ((Bundle)m.obj).getString("RCD");
				String valorRCA = ((Bundle)m.obj).getString("RCA");
				String valorRDE = ((Bundle)m.obj).getString("RDE");
				String valorRAC = ((Bundle)m.obj).getString("RAC");
				String valorRDI = ((Bundle)m.obj).getString("RDI");
				String valorRCC = ((Bundle)m.obj).getString("RCC");
				String valorRCL = ((Bundle)m.obj).getString("RCL");
				for(int n=0;n<6;n++){
		    		textViewOuputs[n].setTextColor(Color.parseColor("#4a4a4a"));
		    		textViewOuputs[n].setTypeface(null,Typeface.NORMAL);
		     	} 
				textViewOuputs[CODOS_ALFA].setText(valorRCA);
				textViewOuputs[AVANCE_CODOS].setText(valorRAC);
				textViewOuputs[DESARROLLO_EXT].setText(valorRDE);
				textViewOuputs[DESARROLLO_INT].setText(valorRDI);
				textViewOuputs[CARRETE_C].setText(valorRCC);
				//La cota que se calculó es la contraria a la ingresada
				if(m.arg2== 1){//Cota L
					textViewOuputs[R_COTA].setText(valorRCL);
					textViewOutputTipoCota.setText(R.string.cotaL);
				}
				else{					 //Cota D
					textViewOuputs[R_COTA].setText(valorRCD);
					textViewOutputTipoCota.setText(R.string.cotaD);
				}
				// Scrolls so the results block is in view once its values are set.
				miScrollView.smoothScrollTo(0,layoutsResultado[1].getTop());
			}
			else if(m.arg1==-2){ //Si esto ocurre significa que viene en obj un bundle con el valor de la cota mínima para poder mostrarla en la UI
				float cotaMinima = ((Bundle)m.obj).getFloat("COTA_MINIMA");
				String letraCota = "";
				// arg2 1 means D was entered, so the alert names D. The message is kept in the
				// fields so that a rotation can show it again.
				if(m.arg2==1) letraCota = "D";
				else letraCota = "L";
				mensajeAlertBoxCotaInvalida = getString(R.string.laCota) + letraCota + getString(R.string.debeSerMayoroIgual) + cotaMinima;
		    	AlertDialog.Builder miAlertBox = new AlertDialog.Builder(Ejercicio3Activity.this);
		    	miAlertBox.setMessage(mensajeAlertBoxCotaInvalida);
		    	miAlertBox.setTitle("Error");
		    	miAlertBox.setNeutralButton("OK", new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int which) {
		    			mostrarAlertBoxCotaInvalida = false;
		    			mensajeAlertBoxCotaInvalida = null;
		    		}
		    	});
		    	mostrarAlertBoxCotaInvalida = true;
		    	miAlertBox.show(); 
				
				limpiarDatosSalida();
			}
			else{
				Toast.makeText(getApplicationContext(),getString(R.string.errorServer),Toast.LENGTH_LONG).show();
				limpiarDatosSalida();
			}
			// Dismisses the dialog shown by calcularEjercicio3 or by the rotation path in
			// onCreate, for every kind of result.
			miDialogo.dismiss();
			// Focus returns to the main layout so no input field keeps the cursor after a result.
			layoutCalc3.requestFocus();
		}
	}
}
