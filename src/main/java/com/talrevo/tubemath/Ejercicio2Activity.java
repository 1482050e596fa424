/*
 * Collects five pipe-bend inputs, validates them, sends them to a remote calculation server on a
 * worker thread and shows the six results the server returns. calcularEjercicio2 starts the
 * thread, which parses the XML reply and posts a Message to MiHandler, and that handler fills the
 * output views on the main thread. The handler and thread are static, so a calculation still
 * running when the activity is recreated delivers its result to the new instance. Two drawers save
 * and load calculations through a loader and the application's database API. Saving and loading
 * are gated by a subscription flag, which a bound billing service refreshes.
 */
package com.talrevo.tubemath;

import android.annotation.TargetApi;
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
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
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
 * Acts as its own click, spinner-selection and loader callback target, so onClick, onItemSelected
 * and the loader methods all dispatch on view or loader ids.
 */
public class Ejercicio2Activity extends SherlockFragmentActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, LoaderManager.LoaderCallbacks<List<CalculoGuardado>>
{
	/**
	 * Opened in onCreate and read again in onStart, so changes made in PrefsActivity take effect
	 * when the user comes back.
	 */
	SharedPreferences 				sharedPreferencias;

	Button 							botonCalcular;
    ActionBar 						mActionBar;
    /**
     * The view fields marked volatile are reached from MiHandler, which may belong to an earlier
     * instance of this activity and forward its messages here.
     */
    volatile LinearLayout			layoutCalc2;
    volatile ScrollView 			miScrollView;
    /**
     * Index 1 is the results block that MiHandler scrolls to after a successful calculation.
     */
    LinearLayout[]					layoutsResultado = new LinearLayout[3];
    volatile EditText				editTextInputs[] = new EditText[5];
    volatile TextView				textViewOuputs[] = new TextView[6];
    volatile TextView				textViewOutputTipoCota;
    ImageView						imgCalculo;
	volatile ProgressDialog			miDialogo = null;
	/**
	 * Static so it survives activity recreation: the worker thread reads this field when it sends,
	 * and a newer instance replaces it so results reach the live views.
	 */
	static volatile MiHandler		miHandler = null;
	/**
	 * Static so a recreated activity can ask whether the previous instance's calculation is still
	 * alive.
	 */
	static volatile Thread			miThread = null;
    /**
     * Set while the minimum-cota alert is on screen, so onSaveInstanceState can persist the
     * message and onCreate can show it again.
     */
    volatile boolean				mostrarAlertBoxCotaInvalida = false;        
    volatile String					mensajeAlertBoxCotaInvalida = null;
    IInAppBillingService 			mService;
    Spinner miSpinner;
	/**
	 * Spinner index of the cota type, 0 for "D" and 1 for "L" as ordered in valoresSpinner. It is
	 * static, so it keeps its value across instances and onItemSelected compares against it before
	 * overwriting.
	 */
	volatile 	static int miSpinnerPosicion = 0;
    String valoresSpinner[] = new String[2];
    
    DrawerLayout 					miDrawerLayout;
    LinearLayout 					leftDrawerView;
    LinearLayout 					rightDrawerView;
	ListView 						listCalculosGuardadosCargar;
	ListView 						listCalculosGuardadosSalvar;
    Button 							botonGuardarCalculo;
    EditText 						editNombreSalvar;
	CalculosGuardadosAdapter		mCalculosGuardadosCargarAdapter;
    CalculosGuardadosSalvarAdapter 	mCalculosGuardadosSalvarAdapter;
	/**
	 * Static because the worker thread reads both unit flags while it builds the request.
	 */
	static volatile boolean			utilizarPulgadas;				// Utilizar unidades en pulgadas en lugar de mms
	static volatile boolean			utilizarRadianes;				// Utilizar unidades en radianes en lugar de grados
    /**
     * Indices 0 to 9 hold length-unit labels that switch between mm and inches, and index 10 holds
     * the angle-unit label.
     */
    TextView 						textViewUnidades[] = new TextView[11];
    static final int 				ID_LOADER_CALCULOS_GUARDADOS = 1;
	MiServiceConnection 			mServiceConn;											
    /**
     * Starts true, so saving and loading stay allowed until the billing service connects and
     * tieneSuscripcionActiva returns false.
     */
    boolean 						suscripcionActiva = true;

    /*
	 *  Estos wrappers son para poder recorrer el array de outputs de manera 
	 *  mas comprensivas y en lugar de recorrer con un i recorremos con una variable descriptiva 
	 */
	final static int CODOS_ALFA = 0;
	final static int AVANCE_CODOS = 1;
	final static int DESARROLLO_EXT = 2;
	final static int DESARROLLO_INT = 3;
	final static int R_COTA = 4;
	/**
	 * The R_COTA view shows either the rcl or the rcd server value, chosen by the cota type the
	 * request used.
	 */
	final static int CARRETE_C = 5;        
	   
	/*
	 *  Estos wrappers son para poder recorrer el array de inputs de manera 
	 *  mas comprensivas y enves de recorrer con un i recorremos con una variable descriptiva 
	 */
	final static int DIAMETRO = 0;
	final static int DESPLAZAMIENTO = 1;
	final static int RADIO = 2; 
	final static int PENETRACION = 3;
	/**
	 * COTA is checked as strictly positive for type D but only non-negative for type L in
	 * verificarDatos.
	 */
	final static int COTA = 4;

    /**
     * Order matters here: the unit preferences are read before the labels are set, the spinner is
     * given its adapter before the saved state restores its selection, and the save/load listeners
     * are attached before any intent-requested load.
     */
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        // Both unit flags are needed before the layout labels are adjusted below.
        sharedPreferencias = getSharedPreferences(PrefsActivity.PREFS_NOMBRE, MODE_PRIVATE);
		utilizarPulgadas = sharedPreferencias.getBoolean("pulgadas", false);
		utilizarRadianes = sharedPreferencias.getBoolean("radianes", false);
        setContentView(R.layout.calculo2);
		  
        botonCalcular = (Button)findViewById(R.id.buttonCalcEjercicio2);
        
		layoutCalc2 = (LinearLayout)findViewById(R.id.linearLayoutCalc2);
		miScrollView = (ScrollView)findViewById(R.id.scrollViewCalc2);

		editTextInputs[DIAMETRO] = (EditText)findViewById(R.id.editTextCalc2_input1);
		editTextInputs[DESPLAZAMIENTO] = (EditText)findViewById(R.id.editTextCalc2_input2);
		editTextInputs[RADIO] = (EditText)findViewById(R.id.editTextCalc2_input3);
		editTextInputs[PENETRACION] = (EditText)findViewById(R.id.editTextCalc2_input4);
		editTextInputs[COTA] = (EditText)findViewById(R.id.editTextCalc2_input5);
		textViewOuputs[CODOS_ALFA] = (TextView)findViewById(R.id.textViewCalc2_output1);		// Codos alfa
		textViewOuputs[AVANCE_CODOS] = (TextView)findViewById(R.id.textViewCalc2_output2);		// Avance codos
		textViewOuputs[DESARROLLO_EXT] = (TextView)findViewById(R.id.textViewCalc2_output3);	// Desarrollo ext
		textViewOuputs[DESARROLLO_INT] = (TextView)findViewById(R.id.textViewCalc2_output4);	// Desarrollo int
		textViewOuputs[R_COTA] = (TextView)findViewById(R.id.textViewCalc2_output5);			// Radio cota
		textViewOuputs[CARRETE_C] = (TextView)findViewById(R.id.textViewCalc2_output6);			// Carrete C
		textViewOutputTipoCota = (TextView)findViewById(R.id.textViewCalc2_output_tipoCota);
		layoutsResultado[0] = (LinearLayout)findViewById(R.id.lLayoutLineaPreResultadoCalc2);
		layoutsResultado[1] = (LinearLayout)findViewById(R.id.lLayoutResultadosCalc2);
		layoutsResultado[2] = (LinearLayout)findViewById(R.id.lLayoutLineaPostResultadoCalc2);
		
		miSpinner = (Spinner)findViewById(R.id.spinnerCalc2_tipoCota);
		
		textViewUnidades[0] = (TextView)findViewById(R.id.unidades1Calc2);
	    textViewUnidades[1] = (TextView)findViewById(R.id.unidades2Calc2);
	    textViewUnidades[2] = (TextView)findViewById(R.id.unidades3Calc2);
	    textViewUnidades[3] = (TextView)findViewById(R.id.unidades4Calc2);
	    textViewUnidades[4] = (TextView)findViewById(R.id.unidades5Calc2);
	    textViewUnidades[5] = (TextView)findViewById(R.id.unidades6Calc2);
	    textViewUnidades[6] = (TextView)findViewById(R.id.unidades7Calc2);
	    textViewUnidades[7] = (TextView)findViewById(R.id.unidades8Calc2);
	    textViewUnidades[8] = (TextView)findViewById(R.id.unidades9Calc2);
	    textViewUnidades[9] = (TextView)findViewById(R.id.unidades10Calc2);
	    textViewUnidades[10] = (TextView)findViewById(R.id.calc2Grados);
	    
	    imgCalculo = (ImageView)findViewById(R.id.imageViewCalc2);

		miDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
		leftDrawerView = (LinearLayout)findViewById(R.id.left_drawer);
		rightDrawerView = (LinearLayout)findViewById(R.id.right_drawer);
		listCalculosGuardadosCargar = (ListView)findViewById(R.id.listCalculosCargar);
		listCalculosGuardadosSalvar = (ListView)findViewById(R.id.listCalculosSalvar);
		botonGuardarCalculo = (Button)findViewById(R.id.botonSalvar);
		editNombreSalvar = (EditText)findViewById(R.id.editSalvarNombre);	
	    
		// Hides the soft keyboard whenever either drawer fully opens or closes, so it does not
		// cover the saved-calculation lists or the name field.
		DrawerLayout.DrawerListener mDrawerListener = new DrawerLayout.DrawerListener()
        {
			
			@Override
			public void onDrawerStateChanged(int arg0) {}
			
			@Override
			public void onDrawerSlide(View arg0, float arg1) {}
			
			@Override
			public void onDrawerOpened(View arg0)
			{
				ocultarTeclado();
			}
			
			@Override
			public void onDrawerClosed(View arg0)
			{
				ocultarTeclado();
			}
		};
			
		// Set drawer listener
		miDrawerLayout.setDrawerListener(mDrawerListener);        
		// Each list shows its placeholder view while its adapter holds no saved calculations.
		listCalculosGuardadosCargar.setEmptyView(findViewById(R.id.textEmptyListCargar));
		listCalculosGuardadosSalvar.setEmptyView(findViewById(R.id.textEmptyListSalvar));
	    
	    // Adaptadores de las listas de calculos guardados (cargar y salvar)
		mCalculosGuardadosCargarAdapter = new CalculosGuardadosAdapter(this, R.layout.fila_calcula_guardado, new ArrayList <CalculoGuardado>(), miDrawerLayout);
		
	    // Both adapters start empty and are filled by onLoadFinished from the same loader result.
	    mCalculosGuardadosSalvarAdapter = new CalculosGuardadosSalvarAdapter(this, R.layout.fila_calcula_guardado_salvar, new ArrayList <CalculoGuardado>());
	    listCalculosGuardadosCargar.setAdapter(mCalculosGuardadosCargarAdapter);
	    listCalculosGuardadosSalvar.setAdapter(mCalculosGuardadosSalvarAdapter);
	    // Tapping an entry in the save drawer overwrites that saved calculation: its row id goes
	    // to salvarCalculo as the id to replace, and the name is null.
	    listCalculosGuardadosSalvar.setOnItemClickListener(new AdapterView.OnItemClickListener()
	    {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if(!suscripcionActiva)
				{
					startActivity(new Intent(Ejercicio2Activity.this, AcercaDeActivity.class));
			        return;
				}

				// The else pairs with the inner if, so the error toast appears only when
				// validation passes but the database write fails; a failed validation has already
				// shown its own toast. Unlike the save button, this path does not restart the
				// loader.
				if(verificarDatos())
				if (salvarCalculo(null, id))
				{
					Toast.makeText(Ejercicio2Activity.this, R.string.guardarCalculoOKSobreEscribir, Toast.LENGTH_LONG).show();
					miDrawerLayout.closeDrawer(rightDrawerView);
				}
				else
				{
					Toast.makeText(Ejercicio2Activity.this, R.string.guardarCalculoError, Toast.LENGTH_LONG).show();
				}
			}
	    });	    
	    // Tapping an entry in the load drawer copies that calculation into the form by its row id
	    // and then closes the drawer.
	    listCalculosGuardadosCargar.setOnItemClickListener(new AdapterView.OnItemClickListener()
	    {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if(!suscripcionActiva)
				{
					startActivity(new Intent(Ejercicio2Activity.this, AcercaDeActivity.class));
			        return;
				}
						
				cargarCalculo2Guardado(id);
				miDrawerLayout.closeDrawer(leftDrawerView);
			}
		});	    
	    
	    // The list of saved calculations arrives asynchronously in onLoadFinished; restartLoader
	    // after a new save triggers the same path again.
	    getSupportLoaderManager().initLoader(ID_LOADER_CALCULOS_GUARDADOS, null, this);
		mActionBar = getSupportActionBar();
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
 		        
	    /*
	     * Asignación de unidades
	     */
	    if(utilizarPulgadas && textViewUnidades[0].getText().toString().equals(getString(R.string.mm)))
	    {
	    	// The labels are swapped only when the first label disagrees with the preference,
	    	// which assumes all ten length labels always share one unit.
	    	for(int n=0; n<10; n++)
	    		textViewUnidades[n].setText(R.string.pulgadas);
	    }
	    else
	    {
	    	if(utilizarPulgadas == false && textViewUnidades[0].getText().toString().equals(getString(R.string.pulgadas)))
	    	{
	    		for(int n=0; n<10; n++)
	    			textViewUnidades[n].setText(R.string.mm);
	    	}
	    }
	    
	    // The angle label is always set here. onStart changes it again only when the preference no
	    // longer matches.
	    if(utilizarRadianes)
    		textViewUnidades[10].setText(R.string.simboloRadianes);	// Radianes
    	else
    		textViewUnidades[10].setText(R.string.simboloGrados);		// Grados
	    
	    /*
		 *  Cargamos los Spinner
		 */
		valoresSpinner[0] = "D";
		// The order of these two values fixes the meaning of every spinner index: 0 is D and 1 is
		// L, in miSpinnerPosicion, in the saved TIPO_COTA and in the restore code below.
		valoresSpinner[1] = "L";
    	ArrayAdapter<String> adapterSpinner = new ArrayAdapter<String>(this, R.layout.textview_spinner, valoresSpinner);
    	adapterSpinner.setDropDownViewResource(R.layout.textview_spinner_down);    	
    	miSpinner.setAdapter(adapterSpinner);    	
    	miSpinner.setOnItemSelectedListener(this);
	    	
               
        // The bundle keys read here must match those written in onSaveInstanceState.
        if(savedInstanceState != null)
        {        	  
        	// Messages built with new Message() have what 0, so hasMessages(0) finds a result
        	// already posted but not yet handled. In that case a fresh handler takes over (the old
        	// one forwards to it), and a new progress dialog is shown because the old one belonged
        	// to the destroyed window.
        	if((miThread != null) && (miThread.isAlive() || miHandler.hasMessages(0)))
        	{
        		// La activity ha sido rotada durante el calculo (o con el resultado aun por entregar)
        		
                miHandler = new MiHandler();
        	    miDialogo = ProgressDialog.show(Ejercicio2Activity.this, getString(R.string.calculando), getString(R.string.recibiendoResultado), true, false);
        	}        		
        	else
        	{
        		// Clearing both statics makes a later recreation skip the handover branch.
        		miHandler = null;
        		miThread = null;
        	}
        	
        	// Restauramos los datos del array de 'inputs'
        	for(int n=0; n<5; n++)
        		if(savedInstanceState.getString("INPUT"+n) != null)
        			editTextInputs[n].setText(savedInstanceState.getString("INPUT"+n));
          	
        	// Restauramos el estado del Spinner y establecemos el texto para la salida
        	if(savedInstanceState.getInt("INDEXTIPOCOTA", -1) != -1)
        	{
        		// Index 0 (D) shows the cota L label and index 1 shows the cota D label, the same
        		// mapping onItemSelected and MiHandler use.
        		int indexTipoDeCotaSalvado = savedInstanceState.getInt("INDEXTIPOCOTA");
        		miSpinner.setSelection(indexTipoDeCotaSalvado);
        		if(indexTipoDeCotaSalvado == 0)
        			textViewOutputTipoCota.setText(getString(R.string.cotaL));
        		else
        			textViewOutputTipoCota.setText(getString(R.string.cotaD));
        	}        		
        	
        	// Restauramos los datos del array de 'outputs'
        	for(int n=0; n<6; n++)
        	{
        		// Saved output text is restored with its style: the not-calculated placeholder in
        		// grey italics, real values in normal dark text.
        		if(savedInstanceState.getString("OUTPUT"+n) != null)
        			textViewOuputs[n].setText(savedInstanceState.getString("OUTPUT"+n));
        		
        		// 'No calculado'
        		if(savedInstanceState.getString("OUTPUT"+n).equals(getString(R.string.noCalculado)))
        		{
        			textViewOuputs[n].setTextColor(Color.parseColor("#999999"));
        			textViewOuputs[n].setTypeface(null, Typeface.ITALIC);
        		}
        		else
        		{
        			textViewOuputs[n].setTextColor(Color.parseColor("#4a4a4a"));
        			textViewOuputs[n].setTypeface(null, Typeface.NORMAL);
        		}
        	}        		
		   
            // Restauramos el foco del EditView directamente utilizando el tag o id de la view y la posicion del cursor (algo que android no hace automaticamente)                      
            
    	    if(savedInstanceState.getString("FOCUS_TAG") != null)
    	    {
    	    	// Focus is found by view tag inside the calculation layout, so only views that
    	    	// carry a String tag get their focus back.
    	    	String tagFocus = savedInstanceState.getString("FOCUS_TAG");
    	    	if(layoutCalc2.findViewWithTag(tagFocus) != null)
    	    		layoutCalc2.findViewWithTag(tagFocus).requestFocus();
    	    	// -1 means no cursor position was saved, and a cursor is applied only when the
    	    	// focused view is an EditText.
    	    	int posicionCursor = savedInstanceState.getInt("FOCUS_TAG_POS_CURSOR", -1);
    	    	if(posicionCursor != -1)
        	    	if(layoutCalc2.findViewWithTag(tagFocus) instanceof EditText)
        	    		((EditText)layoutCalc2.findViewWithTag(tagFocus)).setSelection(posicionCursor);
    	    }
    	    else
    	    {
    	    	// Por defecto...
    	    	((LinearLayout)findViewById(R.id.linearLayoutCalc2)).requestFocus();
    	    }
    	    
    	    // Reposicionamos el mensaje de error y el botón de cerrar dialogo (si procede)
            if(savedInstanceState.getString("MENSAJE_COTA_INVALIDA") != null)
            {
            	// Setting mostrarAlertBoxCotaInvalida again keeps the message alive through a
            	// further recreation until the user presses OK.
            	mensajeAlertBoxCotaInvalida = savedInstanceState.getString("MENSAJE_COTA_INVALIDA");
                
            	AlertDialog.Builder miAlertBox = new AlertDialog.Builder(Ejercicio2Activity.this);
        		miAlertBox.setMessage(mensajeAlertBoxCotaInvalida);
        		miAlertBox.setTitle("Error");   		
        		miAlertBox.setNeutralButton("OK", new DialogInterface.OnClickListener()
        		{ 				
        			public void onClick(DialogInterface dialog, int which)
        			{
        				mostrarAlertBoxCotaInvalida = false;
        		    	mensajeAlertBoxCotaInvalida = null;		
        			}
        		});
        		mostrarAlertBoxCotaInvalida = true;                		
        		miAlertBox.show();
            }
        }
        else
        {
    	    // Tratamiento por defecto
    		// Inicialmente ponemos el foco al layout principal en vez de al primer EditText
    	    ((LinearLayout)findViewById(R.id.linearLayoutCalc2)).requestFocus();
        }
		  
		// Ponemos los Listeners a los botones
		botonCalcular.setOnClickListener(this);
		// The image opens the scheme screen and the save button stores a new calculation, both
		// through onClick.
		imgCalculo.setOnClickListener(this);
		botonGuardarCalculo.setOnClickListener(this);
		 
		// Runs only on first creation, because after recreation the form already comes back from
		// the saved state. An id of 0 is treated as no calculation, and removing the extra keeps
		// later reads of this intent from finding it.
		if((savedInstanceState == null) && (getIntent().getExtras() != null) && (getIntent().getExtras().containsKey("CARGAR_ID_CALCULO")))
		{
			// Cargamos el calculo enviado por bundle
			long idCalculoCargar = getIntent().getExtras().getLong("CARGAR_ID_CALCULO", 0);
			if(idCalculoCargar != 0)
				cargarCalculo2Guardado(idCalculoCargar);
			// Quitamos el bundle para evitar futuros inconvenientes
			getIntent().removeExtra("CARGAR_ID_CALCULO");
		}
		
		// Suscripciones a productos
		mServiceConn = new MiServiceConnection();
		// The billing service is bound with an explicit package. MiServiceConnection stores the
		// binder in mService and refreshes suscripcionActiva, and onDestroy unbinds it.
		bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), mServiceConn, Context.BIND_AUTO_CREATE);
    }    	
    
	/**
	 * Dispatches on view id among the calculate button, the scheme image and the save button of
	 * the right drawer.
	 */
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		    case R.id.buttonCalcEjercicio2:
		    	// verificarDatos shows its own error toast and clears the outputs, so nothing more
		    	// is needed when it fails.
		    	if(verificarDatos())
				{
					calcularEjercicio2();
				}
		    	break;
		    	
		    case R.id.imageViewCalc2:
		    	// The extra value 2 selects this exercise's scheme; the same number identifies
		    	// this exercise for the loader and the database.
		    	Intent i = new Intent(Ejercicio2Activity.this, EsquemaActivity.class);
		    	i.putExtra("ID_CALCULO", 2);
		    	startActivity(i);
		    	break;
		    	
		    case R.id.botonSalvar:
		    {
		    	// Without an active subscription the user is sent to AcercaDeActivity and nothing
		    	// is saved.
		    	if(!suscripcionActiva)
		    	{
					startActivity(new Intent(Ejercicio2Activity.this, AcercaDeActivity.class));
		            break;
		    	}
				if(verificarDatos())
				{
					String nombre = editNombreSalvar.getText().toString();
					// A null id tells salvarCalculo to insert a new entry under the typed name. On
					// success the loader is restarted so both drawer lists include the new entry.
					if (salvarCalculo(nombre, null))
					{
						miDrawerLayout.closeDrawer(rightDrawerView);
						Toast.makeText(Ejercicio2Activity.this, R.string.guardarCalculoOK, Toast.LENGTH_LONG).show();
						getSupportLoaderManager().restartLoader(ID_LOADER_CALCULOS_GUARDADOS, null, this);
					}
					else
						Toast.makeText(Ejercicio2Activity.this, R.string.guardarCalculoError, Toast.LENGTH_LONG).show();
				}		    	
		    	break;
		    } 
		    default:
		    	break;
		}
	}
	
	/**
	 * Writes INPUT0 to INPUT4, OUTPUT0 to OUTPUT5, INDEXTIPOCOTA, the focus tag with its cursor
	 * and any pending cota alert, under the keys that onCreate reads back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{		
		/*
		 * Guardamos el estado de todos los datos (inputs y outputs)
		 */
		String valoresInput[] = new String[5];
		String valoresOutput[] = new String[6];
		int indexTipoCota;
        
        // Commons
		indexTipoCota = miSpinner.getSelectedItemPosition();
		
		// INPUTS
		valoresInput[DIAMETRO] = ((EditText)findViewById(R.id.editTextCalc2_input1)).getText().toString();
		valoresInput[DESPLAZAMIENTO] = ((EditText)findViewById(R.id.editTextCalc2_input2)).getText().toString();
		valoresInput[RADIO] = ((EditText)findViewById(R.id.editTextCalc2_input3)).getText().toString();
		valoresInput[PENETRACION] = ((EditText)findViewById(R.id.editTextCalc2_input4)).getText().toString();
		valoresInput[COTA] = ((EditText)findViewById(R.id.editTextCalc2_input5)).getText().toString();
		
		// OUTPUTS
		valoresOutput[CODOS_ALFA] = ((TextView)findViewById(R.id.textViewCalc2_output1)).getText().toString();	// Codos alfa
		valoresOutput[AVANCE_CODOS] = ((TextView)findViewById(R.id.textViewCalc2_output2)).getText().toString();	// Avance codos
		valoresOutput[DESARROLLO_EXT] = ((TextView)findViewById(R.id.textViewCalc2_output3)).getText().toString();	// Desarrollo ext
		valoresOutput[DESARROLLO_INT] = ((TextView)findViewById(R.id.textViewCalc2_output4)).getText().toString();	// Desarrollo int
		valoresOutput[R_COTA] = ((TextView)findViewById(R.id.textViewCalc2_output5)).getText().toString();	// Radio cota
		valoresOutput[CARRETE_C] = ((TextView)findViewById(R.id.textViewCalc2_output6)).getText().toString();	// Carrete C
		
		/*
         * Guardamos todos los datos de los inputs y outputs
         */
		int n;
		
		// INPUTS
		for(n=0; n<5; n++)
			outState.putString("INPUT"+n, valoresInput[n]);
		
		// OUTPUTS
		for(n=0; n<6; n++)
			outState.putString("OUTPUT"+n, valoresOutput[n]);
		
		// INDEX SPINNER TIPO COTA
		outState.putInt("INDEXTIPOCOTA", indexTipoCota);
		
		/*
		 * Guardamos el tag del Focus actual (si tiene)
		 */
		if(getCurrentFocus() != null)
		{
			// The cast assumes every focusable view in the layout carries a String tag or none.
			String tagFocused = (String)getCurrentFocus().getTag();
			if(tagFocused != null && tagFocused != "")
				outState.putString("FOCUS_TAG", tagFocused);
			if(getCurrentFocus() instanceof EditText)
			{
				// The cursor offset is saved because the restore in onCreate puts it back by hand.
				int posicionCursor = ((EditText)getCurrentFocus()).getSelectionStart();
				if(posicionCursor != -1)
					outState.putInt("FOCUS_TAG_POS_CURSOR", posicionCursor);
			}
		}
     
		// Guardamos los mensajes de error de cota invalida (si procede)
		if(mostrarAlertBoxCotaInvalida && mensajeAlertBoxCotaInvalida != null)
		{
			// Saved only while the alert is still showing; pressing OK clears both fields, so a
			// dismissed alert does not come back.
			outState.putString("MENSAJE_COTA_INVALIDA", mensajeAlertBoxCotaInvalida);
		}
		
		// Called last, after all the custom keys have been added to the same bundle.
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Returns true only when every check passes, in this order: all five fields parse as floats,
	 * diameter, offset and radius are positive, the cota is positive for type D or non-negative
	 * for type L, the seam penetration is in range, and the radius exceeds half the diameter.
	 * Every failure shows a toast and resets the outputs to the not-calculated state.
	 */
	boolean verificarDatos()
	{
	    boolean devolver = false;

	    // Recorremos todos los editText de input para verificar que todos tienen valores
		for(int n=0; n<5; n++)
		{
			// Float.parseFloat rejects empty text too, so a blank field and malformed text such as
			// two decimal points end up in the same branch.
			boolean excepcionGenerada = false;
			
			try
			{
				// Verificamos si puede realizar el cast
				// a ver si lo logra
				Float.parseFloat(editTextInputs[n].getText().toString());
			}
			catch(NumberFormatException e)
			{
				excepcionGenerada = true;
			}
			
			if(editTextInputs[n].getText().length() == 0 || excepcionGenerada)
			{
				// Damos dos opciones, o que no se haya escrito nada
				// o que se hayan escrito mas de un punto/coma decimal
		    	
		    	for(int x=0; x < 6; x++)
		    	{
		    		textViewOuputs[x].setText(getString(R.string.noCalculado));
					textViewOuputs[x].setTextColor(Color.parseColor("#999999"));
					textViewOuputs[x].setTypeface(null, Typeface.ITALIC);
		    	}

				// Se muestra un mensaje de error
				Toast.makeText(getApplicationContext(), getString(R.string.completaDatos), Toast.LENGTH_LONG).show(); 
				// Se borran los datos de salida
				limpiarDatosSalida();
				// Returns on the first bad field, so only one toast is shown even if several
				// fields are invalid.
				return(devolver);
			}
		}
		
		// Verificamos que el diametro exterior sea > 0
		if (Float.parseFloat(editTextInputs[DIAMETRO].getText().toString()) <= 0)
		{
			Toast.makeText(getApplicationContext(), getString(R.string.errorDiametroExteriorTubo), Toast.LENGTH_LONG).show();
			limpiarDatosSalida();
		}
		else if (Float.parseFloat(editTextInputs[DESPLAZAMIENTO].getText().toString()) <= 0)
		{
			Toast.makeText(getApplicationContext(), getString(R.string.errorDesplazamiento), Toast.LENGTH_LONG).show();
			limpiarDatosSalida();
		}	    		
		else if (Float.parseFloat(editTextInputs[RADIO].getText().toString()) <= 0)
		{
			Toast.makeText(getApplicationContext(), getString(R.string.errorRadio), Toast.LENGTH_LONG).show();
			limpiarDatosSalida();
		}	    	
		else if (miSpinnerPosicion == 0 && Float.parseFloat(editTextInputs[COTA].getText().toString()) <= 0)
		{
			Toast.makeText(getApplicationContext(), getString(R.string.errorCotaD), Toast.LENGTH_LONG).show();
			limpiarDatosSalida();
		}
		else if (miSpinnerPosicion == 1 && Float.parseFloat(editTextInputs[COTA].getText().toString()) < 0)
		{
			Toast.makeText(getApplicationContext(), getString(R.string.errorCotaL), Toast.LENGTH_LONG).show();
			limpiarDatosSalida();
		}
		else
		{
			// The allowed penetration is 0 to 6 in millimetres or 0 to 0.2362 in inches, since 6
			// mm is about 0.2362 inches.
			if (utilizarPulgadas == false)
			{
				// Unidades Métricas
				if ((Float.parseFloat(editTextInputs[PENETRACION].getText().toString()) < 0) || (Float.parseFloat(editTextInputs[PENETRACION].getText().toString()) > 6))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.errorPenetracionCostura), Toast.LENGTH_LONG).show();
					limpiarDatosSalida();
					return(devolver);
				}
			}
			else
			{
				// Unidades Inglesas
				if ((Float.parseFloat(editTextInputs[PENETRACION].getText().toString()) < 0) || (Float.parseFloat(editTextInputs[PENETRACION].getText().toString()) > 0.2362))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.errorPenetracionCosturaPulgadas), Toast.LENGTH_LONG).show();
					limpiarDatosSalida();
					return(devolver);
				}
			}
	    	    	
			// The bend radius must be strictly greater than half the outer diameter. For example,
			// diameter 100 with radius 50 fails, while radius 50.5 passes.
			if (Float.parseFloat(editTextInputs[RADIO].getText().toString()) <= (Float.parseFloat(editTextInputs[DIAMETRO].getText().toString())/2) )
			{
				// The minimum radius shown in the message is half the diameter, formatted with '.'
				// as the decimal separator whatever the device locale.
				float valor_radio_minimo = Float.parseFloat(editTextInputs[DIAMETRO].getText().toString()) / 2;					
				
				/* 
				 * Formateamos el valor con el punto como separador decimal
				 */
				DecimalFormatSymbols decFormatSymbols = new DecimalFormatSymbols();
				decFormatSymbols.setDecimalSeparator('.');
				String valor_radio_minimo_round;
				
				if(utilizarPulgadas == false)
				{
					// Agregamos dos decimales (valores milimétricos)
					DecimalFormat decFormat = new DecimalFormat("#.00", decFormatSymbols);
					// Two decimals for millimetres, with a whole number trimmed. For example,
					// diameter 101 gives 50.5, formatted "50.50"; diameter 100 gives "50.00", cut
					// to "50".
					valor_radio_minimo_round = decFormat.format(valor_radio_minimo);
					if(valor_radio_minimo_round.endsWith(".00"))
						valor_radio_minimo_round = valor_radio_minimo_round.substring(0, valor_radio_minimo_round.length()-3);				
				}
				else
				{
					/*
					 * Utilizar cuatro decimales para las unidades pulgadas
					 */
					DecimalFormat decFormat = new DecimalFormat("#.0000", decFormatSymbols);
					// Four decimals for inches, trimmed the same way. For example, diameter 2
					// gives 1, formatted "1.0000" and cut to "1"; diameter 0.5 gives ".2500",
					// because the pattern has no required integer digit.
					valor_radio_minimo_round = decFormat.format(valor_radio_minimo);
					// Eliminamos los valores decimales
					if(valor_radio_minimo_round.endsWith(".0000"))
						valor_radio_minimo_round = valor_radio_minimo_round.substring(0, valor_radio_minimo_round.length()-5);														
				}
				Toast.makeText(getApplicationContext(), getString(R.string.errorRadioMinimo)+valor_radio_minimo_round, Toast.LENGTH_LONG).show();
				limpiarDatosSalida();
			}
			else
			{
				// Todo OK
				devolver = true;
			}
		}
		    
		// Reached with false after any check that only cleared the outputs, or with true when
		// everything passed.
		return(devolver);
	}
	
	/**
	 * Callers run verificarDatos first, so the raw text copied here always parses as a float.
	 */
	void calcularEjercicio2()
	{
		/* Se crea el dialog, se calcula y se muestran los resultados */
		final String input1 = editTextInputs[DIAMETRO].getText().toString();	// Diámetro exterior del tubo
		final String input2 = editTextInputs[DESPLAZAMIENTO].getText().toString();// Desplazamiento
		final String input3 = editTextInputs[RADIO].getText().toString();		// Radio
		final String input4 = editTextInputs[PENETRACION].getText().toString();	// Penetración costura
		final String inputCota = editTextInputs[COTA].getText().toString();		// Cota
		// Yields "D" or "L", which the worker turns into the numeric cota code sent to the server.
		final String tipoDeCota = miSpinner.getSelectedItem().toString();
		
		// Indeterminate and not cancelable, so the user cannot start a second calculation while
		// one is running; MiHandler dismisses the dialog when any result arrives.
		miDialogo = ProgressDialog.show(Ejercicio2Activity.this, getString(R.string.calculando), getString(R.string.recibiendoResultado), true, false);
		// Created on the main thread, so its messages are handled on the main looper. It is also
		// stored in the static field before the thread starts, so the worker never sends to a null
		// handler.
		miHandler = new MiHandler();				
		
		EasyTracker.getInstance().setContext(Ejercicio2Activity.this);
		// Records one analytics event per calculation request.
		EasyTracker.getTracker().sendEvent("tubemath", "calcular_ejercicio", "ejercicio2", (long)0);
		
		
		// Worker protocol through Message.arg1: 0 carries a Bundle of results, -1 means any
		// failure, and -2 means the cota is below the server's minimum, with the minimum in a
		// Bundle. For 0 and -2, arg2 holds the cota code.
		Runnable miRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				int codigoTipoCota;
				HttpClient miHttpCliente = null;
				
				try
				{					
					// Preparamos la URL
					
					if(tipoDeCota.equals("D"))
						codigoTipoCota = 1;														// Cota D
					else
						codigoTipoCota = 2;														// Cota L
					
					// The validated values go into the query exactly as typed, so "12.50" is sent
					// as "12.50".
					String urlCalc = "http://www.calc-server.example/ajax/ejercicio2.v1.0.php?dato1="+input1+"&dato2="+input2+"&dato3="+input3+"&dato4="+input4+"&cota="+inputCota+"&tipo_cota="+codigoTipoCota;
					
					// The unit flags are read from the statics when the thread runs, and each adds
					// a parameter only when it is set.
					if(utilizarPulgadas)									
						urlCalc=urlCalc.concat("&pulgadas=1");
				    
				    if(utilizarRadianes)									
						urlCalc=urlCalc.concat("&radianes=1");
					
					HttpGet miHttpGet = new HttpGet(urlCalc);
					HttpParams httpParameters = new BasicHttpParams();
				    // A 20-second limit applies both to connecting and to waiting for data. A
				    // timeout throws into the catch below, which reports -1.
				    HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
				    HttpConnectionParams.setSoTimeout(httpParameters, 20000);
					miHttpCliente = new DefaultHttpClient(httpParameters);
					HttpResponse miHttpRespuesta = miHttpCliente.execute(miHttpGet);
					InputStream miInputStream;
					// Any status other than 200 is reported as a generic failure. The early return
					// still runs the finally block, which shuts the client down.
					if(miHttpRespuesta.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
					{
						Message miMsg = new Message();
						miMsg.arg1 = -1;
						miHandler.sendMessage(miMsg);
						return;						
					}
				    miInputStream = miHttpRespuesta.getEntity().getContent();
						
					// XML Parseado
					
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					// The feature is requested on a best-effort basis: if this parser does not
					// support it, parsing goes on with the default settings.
					try
					{
						// No se admiten DOCTYPE (evita entidades externas)
						dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					}
					catch(ParserConfigurationException e)
					{
						// El parser no admite esta opción
					}
				    DocumentBuilder db = dbf.newDocumentBuilder();
				    Document doc = db.parse(miInputStream);
				            
				   
				    // The reply must contain exactly one ejercicio2 element; anything else counts
				    // as a server error.
				    if(doc.getElementsByTagName("ejercicio2").getLength() != 1)
				    {
				    	Message miMsg = new Message();
				    	miMsg.arg1 = -1;
				    	miHandler.sendMessage(miMsg);
				    	return;
				    }
				    
				    // A missing element or an empty text node throws a NullPointerException here,
				    // which the catch below reports as -1.
				    if(doc.getElementsByTagName("error_cota_minima").item(0).getFirstChild().getNodeValue().equals("1"))
				    {
				    	// Error en la cota
				    	float cotaMinima = Float.parseFloat(doc.getElementsByTagName("cota_minima").item(0).getFirstChild().getNodeValue());
				    	
				    	Message miMsg = new Message();
				    	miMsg.arg1 = -2;
				    	miMsg.arg2 = codigoTipoCota;
				    	Bundle bundleCotaInvalida = new Bundle();
				    	bundleCotaInvalida.putFloat("COTA_MINIMA", cotaMinima);
				    	miMsg.obj = bundleCotaInvalida;
				    	miHandler.sendMessage(miMsg);
				    }                	
				    else
				    {
				    	
				    	// All seven values are read, even though MiHandler shows only one of rcd
				    	// and rcl depending on the cota type.
				    	NodeList valorRCD = doc.getElementsByTagName("rcd");
				    	NodeList valorRCA = doc.getElementsByTagName("rca");
				    	NodeList valorRDE = doc.getElementsByTagName("rde");
				    	NodeList valorRAC = doc.getElementsByTagName("rac");
				    	NodeList valorRDI = doc.getElementsByTagName("rdi");
				    	NodeList valorRCC = doc.getElementsByTagName("rcc");
				    	NodeList valorRCL = doc.getElementsByTagName("rcl");
				
					    // Notificamos al main thread que hemos recibido el resultado
				    	Bundle bundleResultado = new Bundle();
				    	Message mensajeResultado = new Message();
				    	
				    	// Values stay strings, so the output views show the server's own
				    	// formatting.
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
				catch(Exception e)
				{
					// Notificamos al main thread que ha ocurrido un error
					Message miMsg = new Message();
					// Any failure while requesting, parsing or reading a node reaches the handler
					// as -1, which shows the server error toast.
					miMsg.arg1 = -1;
					miHandler.sendMessage(miMsg);						
				}
				finally
				{
					// Runs on every path, including the early returns, and releases the client's
					// connections.
					if(miHttpCliente != null)
						miHttpCliente.getConnectionManager().shutdown();
				}
			}					
		};
		        
		// Kept in the static field so that a recreated activity can check isAlive and show a
		// progress dialog again.
		miThread = new Thread(miRunnable);
		miThread.start();
	}

	/**
	 * Also called when the cota type or the units change, because the values on screen would then
	 * no longer match the inputs.
	 */
	void limpiarDatosSalida()
	{
		for(int n=0; n<6; n++)
		{
			textViewOuputs[n].setText(getString(R.string.noCalculado));
			textViewOuputs[n].setTextColor(Color.parseColor("#999999"));
			textViewOuputs[n].setTypeface(null, Typeface.ITALIC);
		}
	}
	
	/**
	 * Selecting D labels the result as cota L, and selecting L labels it as cota D. The outputs
	 * are cleared only when the index really changes, so the selection callback that comes after
	 * restoring or loading the same index keeps the results.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
	{
		if(parent.getItemAtPosition(pos).toString().equals("D"))
			textViewOutputTipoCota.setText(R.string.cotaL);
		else
			textViewOutputTipoCota.setText(R.string.cotaD);
		
		if(parent.getSelectedItemPosition() != miSpinnerPosicion)
			limpiarDatosSalida();
		
		// Updated after the comparison, so the next callback compares against the index the user
		// just chose.
		miSpinnerPosicion = parent.getSelectedItemPosition();
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getSupportMenuInflater().inflate(R.menu.calculo, menu);
		return true;
	}

	/**
	 * Home starts HomeActivity. Each drawer item toggles its own drawer and closes the opposite
	 * one first, so only one drawer is open at a time.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case android.R.id.home:
	            startActivity(new Intent(Ejercicio2Activity.this, HomeActivity.class));
	            break;
	        case R.id.menuitem_cargar:
	        	if(miDrawerLayout.isDrawerOpen(leftDrawerView))
	        	{
	        		miDrawerLayout.closeDrawer(leftDrawerView);
	        		break;
	        	}
	        	if(miDrawerLayout.isDrawerOpen(rightDrawerView))
	        		miDrawerLayout.closeDrawer(rightDrawerView);
	        	miDrawerLayout.openDrawer(leftDrawerView);
	        	break;
	        case R.id.menuitem_guardar:
	        	if(miDrawerLayout.isDrawerOpen(rightDrawerView))
	        	{
	        		miDrawerLayout.closeDrawer(rightDrawerView);
	        		break;
	        	}
	        	if(miDrawerLayout.isDrawerOpen(leftDrawerView))
	        		miDrawerLayout.closeDrawer(leftDrawerView);
	        	miDrawerLayout.openDrawer(rightDrawerView);
	            break;
	        case R.id.menuitem_preferencias:
	        	startActivity(new Intent(Ejercicio2Activity.this, PrefsActivity.class));
	        	break;
	        default:
	        	break;
		}
		    
		// Returns true for every item, including ids this switch does not handle.
		return(true);
	}    	
	
	/**
	 * Reads the unit preferences again, since PrefsActivity may have changed them while this
	 * activity was stopped. A unit change swaps the labels and clears the outputs, because the old
	 * results are in the old units.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		utilizarPulgadas = sharedPreferencias.getBoolean("pulgadas", false);
	    utilizarRadianes = sharedPreferencias.getBoolean("radianes", false);
	    
	    // Analytics
	    EasyTracker.getInstance().activityStart(this);
	    
	    /*
	     * Asignación de unidades
	     */
	    if(utilizarPulgadas && textViewUnidades[0].getText().toString().equals(getString(R.string.mm)))
	    {
	    	for(int n=0; n<10; n++)
	    		textViewUnidades[n].setText(R.string.pulgadas);
	    	limpiarDatosSalida();
	    }    	
	    else 
	    {
	    	if(utilizarPulgadas == false && textViewUnidades[0].getText().toString().equals(getString(R.string.pulgadas)))
	    	{
	    		for(int n=0; n<10; n++)
	    			textViewUnidades[n].setText(R.string.mm);
	    		limpiarDatosSalida();
	    	}
	    }
	    
	    // The angle label follows the same rule: it changes only when it disagrees with the
	    // preference, and then the outputs are cleared.
	    if(utilizarRadianes && textViewUnidades[10].getText().toString().equals(getString(R.string.simboloGrados)))
	    {
	    	textViewUnidades[10].setText(R.string.simboloRadianes);	// Radianes
	    	limpiarDatosSalida();
	    }
   		else 
   		{
   			if(utilizarRadianes == false && textViewUnidades[10].getText().toString().equals(getString(R.string.simboloRadianes)))
   			{
   				textViewUnidades[10].setText(R.string.simboloGrados);		// Grados
   				limpiarDatosSalida();
   			}
   		}
	}		
	
	/**
	 * Ends the analytics session that onStart began.
	 */
	@Override
	public void onStop()
	{
	    super.onStop();
	    // Analytics
	    EasyTracker.getInstance().activityStop(this);
	}
	
	/**
	 * Only ID_LOADER_CALCULOS_GUARDADOS is known; any other id returns null. The 2 passed to the
	 * loader selects this exercise's saved calculations.
	 */
	@Override
	public Loader<List<CalculoGuardado>> onCreateLoader(int idLoader, Bundle b)
	{
		Loader<List<CalculoGuardado>> loader = null;
		
		switch(idLoader)
		{
			case ID_LOADER_CALCULOS_GUARDADOS:
				loader = new LoaderListadoCalculosGuardados(Ejercicio2Activity.this, 2);
				break;
		}
		return(loader);
	}

	/**
	 * Both adapters are cleared first, so an empty or null result leaves both lists empty and
	 * their empty views visible.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onLoadFinished(Loader<List<CalculoGuardado>> loader, List<CalculoGuardado> data)
	{
		switch(loader.getId())
		{
			case ID_LOADER_CALCULOS_GUARDADOS:
			{
				mCalculosGuardadosCargarAdapter.clear();
				mCalculosGuardadosSalvarAdapter.clear();
				if(data != null && data.size() != 0)
				{
				    // ArrayAdapter.addAll exists only from API 11, so older devices add the items
				    // one at a time. Either way both lists get the same entries in the same order.
				    if(((MiAplicacion)getApplicationContext()).versionAndroidAPI < Build.VERSION_CODES.HONEYCOMB )
				    {
				    	for(CalculoGuardado c : data)
				    	{
				    		mCalculosGuardadosCargarAdapter.add(c);
				    		mCalculosGuardadosSalvarAdapter.add(c);
				    	}
				    }
				    else
				    {
				    	mCalculosGuardadosCargarAdapter.addAll(data);
				    	mCalculosGuardadosSalvarAdapter.addAll(data);
				    }
				}
				break;
			}	
		}
	}

	/**
	 * Empties both lists so they keep no references to data the loader has released.
	 */
	@Override
	public void onLoaderReset(Loader<List<CalculoGuardado>> loader)
	{
		switch(loader.getId())
		{
			case ID_LOADER_CALCULOS_GUARDADOS:
				mCalculosGuardadosCargarAdapter.clear();
				mCalculosGuardadosSalvarAdapter.clear();
				break;
		}
	}	
	
	/**
	 * A null id inserts a new entry under nombre, while a non-null id overwrites that entry with a
	 * null name. For example, the save button calls guardarCalculo(2, true, name, null, datos) and
	 * a tap on the save list calls guardarCalculo(2, false, null, id, datos). Returns false when
	 * validation fails or an output cannot be parsed.
	 */
	boolean salvarCalculo(String nombre, Long sobreEscribirIdCalculoGuardado)
	{
		/*
		 * Guarda un calculo ya sea nuevo (con el nombre recibido) o sobreescribiendo un calculo existente (con el nombre recibido)
		 */
		if(verificarDatos() == false)
			return(false);
		
		// Obtenemos el id para la columna medida_longitud de la BBDD 
		Bundle datos = new Bundle();

		int id_medida_longitud;
		int id_medida_angulo;
		int id_medida_peso;
		
		// The application's current length, angle and weight unit ids are stored with the values,
		// so a saved calculation records which units its numbers are in.
		id_medida_longitud = ((MiAplicacion)getApplicationContext()).getMedidaLongitud();
		id_medida_angulo = ((MiAplicacion)getApplicationContext()).getMedidaAngulo();
		id_medida_peso = ((MiAplicacion)getApplicationContext()).getMedidaPeso();
		
		datos.putInt("MEDIDA_LONGITUD", id_medida_longitud);
		datos.putInt("MEDIDA_ANGULO", id_medida_angulo);
		datos.putInt("MEDIDA_PESO", id_medida_peso);
		
		try
		{
			// Inputs
			datos.putFloat("DIAMETRO",Float.valueOf(editTextInputs[DIAMETRO].getText().toString()));
			datos.putFloat("DESPLAZAMIENTO", Float.valueOf(editTextInputs[DESPLAZAMIENTO].getText().toString()));
			datos.putFloat("RADIO", Float.valueOf(editTextInputs[RADIO].getText().toString()));
			datos.putFloat("PENETRACION", Float.valueOf(editTextInputs[PENETRACION].getText().toString()));
			datos.putFloat("COTA", Float.valueOf(editTextInputs[COTA].getText().toString()));
			// The cota type is stored as the spinner index, 0 for D and 1 for L, and
			// cargarCalculo2Guardado reads it back the same way.
			datos.putInt("TIPO_COTA", miSpinnerPosicion);
	
			// Outputs
			if((!textViewOuputs[CODOS_ALFA].getText().toString().equals("-")) && (!textViewOuputs[CODOS_ALFA].getText().toString().equals(getString(R.string.noCalculado))))
				datos.putFloat("CODOS_ALFA", Float.valueOf(textViewOuputs[CODOS_ALFA].getText().toString()));
				
			// An output is stored only when it holds a value: "-" and the not-calculated
			// placeholder are skipped, and then the key is absent from the bundle.
			if((!textViewOuputs[AVANCE_CODOS].getText().toString().equals("-")) && (!textViewOuputs[AVANCE_CODOS].getText().toString().equals(getString(R.string.noCalculado))))
				datos.putFloat("AVANCE_CODOS", Float.valueOf(textViewOuputs[AVANCE_CODOS].getText().toString()));
			
			if((!textViewOuputs[DESARROLLO_EXT].getText().toString().equals("-")) && (!textViewOuputs[DESARROLLO_EXT].getText().toString().equals(getString(R.string.noCalculado))))
				datos.putFloat("DESARROLLO_EXT", Float.valueOf(textViewOuputs[DESARROLLO_EXT].getText().toString()));
			
			if((!textViewOuputs[DESARROLLO_INT].getText().toString().equals("-")) && (!textViewOuputs[DESARROLLO_INT].getText().toString().equals(getString(R.string.noCalculado))))
				datos.putFloat("DESARROLLO_INT", Float.valueOf(textViewOuputs[DESARROLLO_INT].getText().toString()));
				
			if((!textViewOuputs[R_COTA].getText().toString().equals("-")) && (!textViewOuputs[R_COTA].getText().toString().equals(getString(R.string.noCalculado))))
				datos.putFloat("R_COTA", Float.valueOf(textViewOuputs[R_COTA].getText().toString()));
			
			if((!textViewOuputs[CARRETE_C].getText().toString().equals("-")) && (!textViewOuputs[CARRETE_C].getText().toString().equals(getString(R.string.noCalculado))))
				datos.putFloat("CARRETE_C", Float.valueOf(textViewOuputs[CARRETE_C].getText().toString()));
		}
		catch(NumberFormatException e)
		{
			// Reached when an output shows text that is not a plain number; then nothing is
			// written.
			return(false);
		}
			
		// The 2 identifies this exercise in the database, and the boolean is true exactly when
		// this is a new entry.
		return(((MiAplicacion)(getApplicationContext())).mDBAPI.guardarCalculo(2, sobreEscribirIdCalculoGuardado == null, nombre, sobreEscribirIdCalculoGuardado, datos));
	}
	
	/**
	 * Does nothing when no view has focus, because the window token is taken from the focused
	 * view.
	 */
	void ocultarTeclado()
	{
		if(getCurrentFocus() != null)
		{
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}
	
	/**
	 * Fills the form from a saved entry; when the database returns null the form stays unchanged.
	 * Outputs are replaced only when the entry has CODOS_ALFA, and any other missing output is
	 * shown as "-".
	 */
	void cargarCalculo2Guardado(long idCalculoGuardado)
	{
		Bundle datos = ((MiAplicacion)(getApplicationContext())).mDBAPI.cargarDatosCalculo2(idCalculoGuardado, this);
		if(datos != null)
		{
			editTextInputs[DIAMETRO].setText(float2String(datos.getFloat("DIAMETRO")));
			editTextInputs[DESPLAZAMIENTO].setText(float2String(datos.getFloat("DESPLAZAMIENTO")));
			editTextInputs[RADIO].setText(float2String(datos.getFloat("RADIO")));
			editTextInputs[PENETRACION].setText(float2String(datos.getFloat("PENETRACION")));
			editTextInputs[COTA].setText(float2String(datos.getFloat("COTA")));
			// The listener is removed during setSelection, and miSpinnerPosicion is set first, so
			// even a selection callback that arrives later sees no change and does not clear the
			// loaded outputs.
			miSpinner.setOnItemSelectedListener(null);
			miSpinnerPosicion = datos.getInt("TIPO_COTA");			
			miSpinner.setSelection(miSpinnerPosicion);
			if(miSpinnerPosicion == 0)
				textViewOutputTipoCota.setText(getString(R.string.cotaL));
			else
				textViewOutputTipoCota.setText(getString(R.string.cotaD));
			miSpinner.setOnItemSelectedListener(this);
			
			
			/*
			 * Cargamos los valores calculados (outputs) si existen
			 */
			if(datos.containsKey("CODOS_ALFA"))
			{
				// The loaded results get the normal dark, non-italic style used for calculated
				// values.
				for(int n=0; n<6; n++)
				{
					textViewOuputs[n].setTextColor(Color.parseColor("#FF4A4A4A"));
					textViewOuputs[n].setTypeface(null,Typeface.NORMAL);					
				}
				
				textViewOuputs[CODOS_ALFA].setText(float2String(datos.getFloat("CODOS_ALFA")));
				if(datos.containsKey("AVANCE_CODOS"))					
					textViewOuputs[AVANCE_CODOS].setText(float2String(datos.getFloat("AVANCE_CODOS")));
				else
					textViewOuputs[AVANCE_CODOS].setText("-");
				
				
				if(datos.containsKey("DESARROLLO_EXT"))
					textViewOuputs[DESARROLLO_EXT].setText(float2String(datos.getFloat("DESARROLLO_EXT")));
				else
					textViewOuputs[DESARROLLO_EXT].setText("-");
				
				if(datos.containsKey("DESARROLLO_INT"))
					textViewOuputs[DESARROLLO_INT].setText(float2String(datos.getFloat("DESARROLLO_INT")));
				else
					textViewOuputs[DESARROLLO_INT].setText("-");
				
				if(datos.containsKey("R_COTA"))
					textViewOuputs[R_COTA].setText(float2String(datos.getFloat("R_COTA")));
				else
					textViewOuputs[R_COTA].setText("-");
				
				if(datos.containsKey("CARRETE_C"))
					textViewOuputs[CARRETE_C].setText(float2String(datos.getFloat("CARRETE_C")));
				else
					textViewOuputs[CARRETE_C].setText("-");
			}
		}
	}
	
	/**
	 * Drops the fractional part when it is zero: 12.0 becomes "12" and 12.5 stays "12.5".
	 */
	String float2String(Float f)
	{
		if(f-f.intValue() == 0)
			return(String.valueOf(f.intValue()));
		else
			return(String.valueOf(f));
	}	
	
	/**
	 * Returns false when the service is not bound, when the remote call fails or returns null,
	 * when the response code is not 0, or when none of the four listed subscription products is
	 * owned.
	 */
	boolean tieneSuscripcionActiva()
	{
	    if (mService == null)
	    	return(false);

	    Bundle ownedItems;
	    try
	    {
	    	// Version 3 of the billing interface is used, the "subs" type limits the query to
	    	// subscriptions, and the null continuation token asks for the first batch.
	    	ownedItems = mService.getPurchases(3, getPackageName(), "subs", null);
	    	if (ownedItems == null)
	    		return(false);
	    }
	    catch (RemoteException e)
	    {
	    	return(false);
	    }

	    int response = ownedItems.getInt("RESPONSE_CODE");
	    if(response == 0)
	    {
	    	ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
	    	for(int n=0; n<ownedSkus.size(); n++)
	    	{
	    		String sku = ownedSkus.get(n);
        		if(sku.equals("tubemath_suscripcion_mensual_2") || sku.equals("tubemath_suscripcion_anual_2") || sku.equals("tubemath_suscripcion_mensual_3") || sku.equals("tubemath_suscripcion_anual_3"))
        			return(true);
	    	}
	    }
	
	    return(false); 
	}
	
	/**
	 * The progress dialog is dismissed so it is not leaked with the destroyed window; a
	 * calculation still running is handed on through the static handler. The billing service bound
	 * in onCreate is unbound here.
	 */
	@Override
    protected void onDestroy()
    {
		super.onDestroy();
		if(miDialogo != null)
		{
			miDialogo.dismiss();
		}
       	if(mServiceConn != null)
		{
			unbindService(mServiceConn);
		}
    }	

	/**
	 * Checks the subscription again on each resume, but only once the service is bound; before
	 * that, onServiceConnected does the first check.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		// Actualizamos el estado de la suscripcion
		if(mService != null)
		{
			suscripcionActiva = tieneSuscripcionActiva();
		}
	}
		
	/**
	 * Keeps mService in step with the binding: set and checked on connect, cleared on disconnect,
	 * so tieneSuscripcionActiva returns false while the service is gone.
	 */
	class MiServiceConnection implements ServiceConnection
	{
		@Override
	    public void onServiceDisconnected(ComponentName name)
		{
	        mService = null;
	    }
	 
		@Override
	    public void onServiceConnected(ComponentName name, IBinder service)
	    {
	        mService = IInAppBillingService.Stub.asInterface(service);
	        suscripcionActiva = tieneSuscripcionActiva();
	    }
	}
	
	/**
	 * Handles the worker's messages on the main thread. It uses the fields of the activity that
	 * created it, so it hands messages to a newer handler when one has replaced it.
	 */
	class MiHandler extends Handler
	{
	    @Override
	    public void handleMessage(Message m)
	    {	
	    	// Tras una rotacion, el resultado lo muestra la nueva activity
	    	if(miHandler != null && miHandler != this)
	    	{
	    		miHandler.handleMessage(m);
	    		return;
	    	}
	    	// arg1 0 means success and obj holds the seven strings from the worker's bundle.
	    	if(m.arg1 == 0)
	    	{
	    		
	    		// Recolectamos todos los datos del bundle
	    		String valorRCD = ((Bundle)m.obj).getString("RCD");
	    		String valorRCA = ((Bundle)m.obj).getString("RCA");
	    		String valorRDE = ((Bundle)m.obj).getString("RDE");
	    		String valorRAC = ((Bundle)m.obj).getString("RAC");
	    		String valorRDI = ((Bundle)m.obj).getString("RDI");
	    		String valorRCC = ((Bundle)m.obj).getString("RCC");
	    		String valorRCL = ((Bundle)m.obj).getString("RCL");
	    		
	    		//Asignamos valores para .. en outputs correctos para salida
	    		
	    		for(int n=0; n<6; n++)
	    		{
	    			textViewOuputs[n].setTextColor(Color.parseColor("#4a4a4a"));
	    			textViewOuputs[n].setTypeface(null, Typeface.NORMAL);
	    		}
	    		    	  		
	    		
	    		// Server tags map to outputs as follows: rca gives codos alfa, rac the elbow
	    		// advance, rde the outer development, rdi the inner development and rcc carrete C.
	    		textViewOuputs[CODOS_ALFA].setText(valorRCA);	// Codos alfa
	    		textViewOuputs[AVANCE_CODOS].setText(valorRAC);	// Avance codos
	    		textViewOuputs[DESARROLLO_EXT].setText(valorRDE);	// Desarrollo externo
	    		textViewOuputs[DESARROLLO_INT].setText(valorRDI);// Desarrollo interno
	    		textViewOuputs[CARRETE_C].setText(valorRCC);		// Carrete C

	    		// Visualizamos la cota seleccionada
	    		
	    		if(m.arg2 == 1)						// D
	    		{
	    			textViewOuputs[R_COTA].setText(valorRCL);	// Radio cota L
	    			textViewOutputTipoCota.setText(R.string.cotaL);
	    		}
	    		else								// L
	    		{
	    			textViewOuputs[R_COTA].setText(valorRCD);	// Radio cota D
	    			textViewOutputTipoCota.setText(R.string.cotaD);
	    		}
	    		
	    		// Hacemos scroll automático hasta la zona de resultados
	    		miScrollView.smoothScrollTo(0, layoutsResultado[1].getTop());
	    	}                	
	    	else
	    	{
	    		// arg1 -2 means the server rejected the cota. The message combines the cota letter
	    		// and the minimum value, and the flag lets onSaveInstanceState keep the alert
	    		// across recreation.
	    		if(m.arg1 == -2)
	    		{
	    			// Error en la cota
	    			float cotaMinima = ((Bundle)m.obj).getFloat("COTA_MINIMA");
	    			String letraCota;
	    			if(m.arg2 == 1)
	    				letraCota = "D";
	    			else
	    				letraCota = "L";
	    			
	    			mensajeAlertBoxCotaInvalida = getString(R.string.laCota)+letraCota+getString(R.string.debeSerMayoroIgual)+cotaMinima;
	    			
	    			AlertDialog.Builder miAlertBox = new AlertDialog.Builder(Ejercicio2Activity.this);
	        		miAlertBox.setMessage(mensajeAlertBoxCotaInvalida);
	        		miAlertBox.setTitle("Error");   		
	        		miAlertBox.setNeutralButton("OK", new DialogInterface.OnClickListener()
	        		{ 				
	        			public void onClick(DialogInterface dialog, int which)
	        			{
	        				mostrarAlertBoxCotaInvalida = false;
	    	            	mensajeAlertBoxCotaInvalida = null;		
	        			}
	        		});
	        		mostrarAlertBoxCotaInvalida = true;                		
	        		miAlertBox.show();
	    		}
	    		else
	    		{
	    			// Any other code, in practice -1, shows a generic server error.
	    			Toast.makeText(getApplicationContext(), getString(R.string.errorServer), Toast.LENGTH_LONG).show();
	    		}	    		
	    		// Borramos los datos de la salida
				limpiarDatosSalida();
	    	}
	    	// Every message dismisses the progress dialog. Focus then returns to the layout so no
	    	// input field takes it and brings up the keyboard.
	    	miDialogo.dismiss();
	    	layoutCalc2.requestFocus();
	    }
	}

	/**
	 * Asks for confirmation before leaving: only the positive button calls the default back
	 * behaviour, and the negative button just closes the dialog.
	 */
	@Override
	public void onBackPressed()
	{
		new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.dialogBackButtonTitle).setMessage(R.string.dialogBackButtonMsg)
			.setPositiveButton(R.string.si, new DialogInterface.OnClickListener()
	    	{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Ejercicio2Activity.super.onBackPressed();
				}
	    	})
	    	.setNegativeButton(R.string.no, null).show();
	}
}
