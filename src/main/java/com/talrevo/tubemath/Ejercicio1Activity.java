/*
 * Collects four numeric inputs, checks them, and sends them on a background thread as an HTTP GET
 * to a remote calculation service. The service's XML reply is parsed, and the six results are
 * posted back to the UI thread through MiHandler. Saved calculations appear in two side drawers
 * that share one loader result: the left drawer loads a record into the form, and the right drawer
 * creates or overwrites one. Saving and loading depend on suscripcionActiva, which is refreshed
 * from the billing service. The worker thread, its handler and the unit flags are static, so a
 * rotated instance can take over delivery of a pending result. The inch and radian preferences
 * drive the unit labels, the validation limits and the query parameters.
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
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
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
 * Serves as its own click listener for the calculate button, the diagram image and the save
 * button, and as the loader callback for the saved-calculations list.
 */
public class Ejercicio1Activity extends SherlockFragmentActivity implements View.OnClickListener,
															LoaderManager.LoaderCallbacks<List<CalculoGuardado>> {

	// Identificadores de los loaders
	static final int ID_LOADER_CALCULOS_GUARDADOS = 1;

	// Identificadores de los cuadros de texto de entrada
	static final int DIAMETRO = 0;
	/**
	 * Together with DIAMETRO (0), these are positions in editTextInputs. They must match the order
	 * in which onCreate fills that array, and the dato1..dato4 order that calcularEjercicio1 uses
	 * when building the request.
	 */
	static final int DESPLAZAMIENTO = 1;
	static final int RADIO = 2;
	static final int PENETRACION = 3;

	// Identificadores de los cuadros de texto de resultado
	static final int CODOS_ALFA = 0;
	/**
	 * Together with CODOS_ALFA (0), these are positions in textViewOuputs. MiHandler maps rca,
	 * rac, rde, rdi, rcd and rce onto them, and salvarCalculo and cargarCalculo1Guardado use the
	 * same names as Bundle keys.
	 */
	static final int AVANCE_CODOS = 1;
	static final int DESARROLLO_EXT = 2;
	static final int DESARROLLO_INT = 3;
	static final int COTA_D = 4;
	static final int CUERDA_EXTERIOR = 5;

	/**
	 * Index 1 is the results block, and MiHandler scrolls to its top after a successful result.
	 */
	LinearLayout[] layoutsResultado = new LinearLayout[3];

	Button botonCalcular;
	Button botonGuardarCalculo;

	/**
	 * In the shown code the worker thread never touches these views; calcularEjercicio1 copies the
	 * input text into final strings before the thread starts.
	 */
	volatile EditText[] editTextInputs = new EditText [4];
	volatile TextView[] textViewOuputs = new TextView [6];

	LinearLayout rightDrawerView;
	LinearLayout leftDrawerView;
	DrawerLayout miDrawerLayout;
	EditText editNombreSalvar;
	ListView listCalculosGuardadosSalvar;
	ListView listCalculosGuardadosCargar;
	CalculosGuardadosAdapter mCalculosGuardadosCargarAdapter;
	CalculosGuardadosSalvarAdapter mCalculosGuardadosSalvarAdapter;

	/**
	 * The progress dialog is shown when a calculation starts and is dismissed by MiHandler when
	 * the one reply message arrives, or by onDestroy.
	 */
	volatile ProgressDialog miDialogo = null;
	/**
	 * Static, so it outlives a rotation; onCreate checks isAlive on it to decide whether a result
	 * is still pending.
	 */
	volatile static Thread miThread = null;
	/**
	 * Static, so it outlives a rotation. The worker reads this field each time it sends, so its
	 * message goes to whichever handler the newest activity instance installed.
	 */
	volatile static MiHandler miHandler = null;

	volatile ScrollView miScrollView;
	volatile LinearLayout layoutCalc1;
	ImageView imgCalculo;

	/**
	 * Indexes 0–8 show the length unit and are always switched together; index 9 shows the angle
	 * symbol. The text of index 0 is read back to learn which length unit is on screen.
	 */
	TextView [] textViewUnidades = new TextView [10];

	/**
	 * The worker thread reads these flags while building the request. They are reloaded from
	 * preferences in onCreate and again in onStart.
	 */
	volatile static boolean utilizarPulgadas = false;
	volatile static boolean utilizarRadianes = false;
	SharedPreferences sharedPreferencias;

	/**
	 * Null until the billing connection arrives and again after a disconnect;
	 * tieneSuscripcionActiva treats null as no subscription. suscripcionActiva starts true, so
	 * saving and loading stay open until a check says otherwise.
	 */
	IInAppBillingService mService;
	MiServiceConnection mServiceConn;

	ActionBar mActionBar;
	
	// Indica si actualmente existe una suscripcion en vigor
    boolean suscripcionActiva = true;
	
	/**
	 * The order of steps matters. Preferences are read before the unit labels are set, and views
	 * are looked up before the drawers, lists and rotation restore use them. Listeners are
	 * attached before an intent-requested load runs, and the billing bind comes last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sharedPreferencias = getSharedPreferences(PrefsActivity.PREFS_NOMBRE, MODE_PRIVATE);
		utilizarPulgadas = sharedPreferencias.getBoolean("pulgadas", false);
        utilizarRadianes = sharedPreferencias.getBoolean("radianes", false);

        setContentView(R.layout.calculo1);

        botonCalcular = (Button) findViewById(R.id.buttonCalcEjercicio1);
        layoutCalc1 = (LinearLayout) findViewById(R.id.linearLayoutCalc1);

        miScrollView = (ScrollView) findViewById(R.id.scrollViewCalc1);

        editTextInputs[0] = (EditText) findViewById(R.id.editTextCalc1_input1);
        editTextInputs[1] = (EditText) findViewById(R.id.editTextCalc1_input2);
        editTextInputs[2] = (EditText) findViewById(R.id.editTextCalc1_input3);
        editTextInputs[3] = (EditText) findViewById(R.id.editTextCalc1_input4);
        textViewOuputs[0] = (TextView) findViewById(R.id.textViewCalc1_output1);
        textViewOuputs[1] = (TextView) findViewById(R.id.textViewCalc1_output2);
        textViewOuputs[2] = (TextView) findViewById(R.id.textViewCalc1_output3);
        textViewOuputs[3] = (TextView) findViewById(R.id.textViewCalc1_output4);
        textViewOuputs[4] = (TextView) findViewById(R.id.textViewCalc1_output5);
        textViewOuputs[5] = (TextView) findViewById(R.id.textViewCalc1_output6);

        layoutsResultado[0] = (LinearLayout) findViewById(R.id.lLayoutLineaPreResultadoCalc1);
        layoutsResultado[1] = (LinearLayout) findViewById(R.id.lLayoutResultadosCalc1);
        layoutsResultado[2] = (LinearLayout) findViewById(R.id.lLayoutLineaPostResultadoCalc1);

        textViewUnidades[0] = (TextView) findViewById(R.id.unidades1Calc1);
        textViewUnidades[1] = (TextView) findViewById(R.id.unidades2Calc1);
        textViewUnidades[2] = (TextView) findViewById(R.id.unidades3Calc1);
        textViewUnidades[3] = (TextView) findViewById(R.id.unidades4Calc1);
        textViewUnidades[4] = (TextView) findViewById(R.id.unidades5Calc1);
        textViewUnidades[5] = (TextView) findViewById(R.id.unidades6Calc1);
        textViewUnidades[6] = (TextView) findViewById(R.id.unidades7Calc1);
        textViewUnidades[7] = (TextView) findViewById(R.id.unidades8Calc1);
        textViewUnidades[8] = (TextView) findViewById(R.id.unidades9Calc1);
        textViewUnidades[9] = (TextView) findViewById(R.id.calc1Grados);

        imgCalculo = (ImageView) findViewById(R.id.imageViewCalc1);

        miDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        leftDrawerView = (LinearLayout) findViewById(R.id.left_drawer);
        rightDrawerView = (LinearLayout) findViewById(R.id.right_drawer);
        listCalculosGuardadosCargar = (ListView) findViewById(R.id.listCalculosCargar);
        listCalculosGuardadosSalvar = (ListView) findViewById(R.id.listCalculosSalvar);

        botonGuardarCalculo = (Button) findViewById(R.id.botonSalvar);
        editNombreSalvar = (EditText) findViewById(R.id.editSalvarNombre);

        // Hiding the keyboard both when a drawer opens and when it closes stops the keyboard from
        // covering the drawer lists or the form.
        DrawerLayout.DrawerListener mDrawerListener = new DrawerLayout.DrawerListener() {

			@Override
			public void onDrawerStateChanged(int estado) {}

			@Override
			public void onDrawerSlide(View vista, float desplazamiento) {}

			@Override
			public void onDrawerOpened(View vista) {
				ocultarTeclado();
			}

			@Override
			public void onDrawerClosed(View vista) {
				ocultarTeclado();
			}
        };

        miDrawerLayout.setDrawerListener(mDrawerListener);

        // When the loader returns no calculations, these placeholder views replace the lists.
        listCalculosGuardadosCargar.setEmptyView(findViewById(R.id.textEmptyListCargar));
        listCalculosGuardadosSalvar.setEmptyView(findViewById(R.id.textEmptyListSalvar));

        // Both adapters start empty. onLoadFinished fills them from the same loader result, so the
        // load list and the save list always show the same records.
        mCalculosGuardadosCargarAdapter = new CalculosGuardadosAdapter(this,
        		R.layout.fila_calcula_guardado, new ArrayList<CalculoGuardado>(), miDrawerLayout);
        mCalculosGuardadosSalvarAdapter = new CalculosGuardadosSalvarAdapter(this,
        		R.layout.fila_calcula_guardado_salvar, new ArrayList<CalculoGuardado>());

        listCalculosGuardadosCargar.setAdapter(mCalculosGuardadosCargarAdapter);
        listCalculosGuardadosSalvar.setAdapter(mCalculosGuardadosSalvarAdapter);

        // Tapping an existing row overwrites that record: salvarCalculo receives a null name and
        // the row id, so it saves with nuevo false. Without a subscription, the tap opens
        // AcercaDeActivity instead.
        listCalculosGuardadosSalvar.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(!suscripcionActiva) {
					startActivity(new Intent(Ejercicio1Activity.this, AcercaDeActivity.class));
				}
				else if(verificarDatos()) {
					if(salvarCalculo(null, id)) {
						Toast.makeText(Ejercicio1Activity.this, R.string.guardarCalculoOKSobreEscribir, Toast.LENGTH_LONG).show();
						miDrawerLayout.closeDrawer(rightDrawerView);
					}

					else Toast.makeText(Ejercicio1Activity.this, R.string.guardarCalculoError, Toast.LENGTH_LONG).show();
				}
			}
		});

        // Tapping a row fills the form from that record and closes the left drawer. Without a
        // subscription, it opens AcercaDeActivity instead.
        listCalculosGuardadosCargar.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(!suscripcionActiva) {
					startActivity(new Intent(Ejercicio1Activity.this, AcercaDeActivity.class));
				}
				else {
					cargarCalculo1Guardado(id);
					miDrawerLayout.closeDrawer(leftDrawerView);
				}
			}
		});

        // Arranca el loader para recuperar los calculos guardados
        getSupportLoaderManager().initLoader(ID_LOADER_CALCULOS_GUARDADOS, null, this);

        // Enabling the home button routes its taps to onOptionsItemSelected as android.R.id.home,
        // which opens HomeActivity.
        mActionBar = getSupportActionBar();
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        // Ajusta las unidades de longitud segun la preferencia de pulgadas o milimetros
        if(utilizarPulgadas && textViewUnidades[0].getText().toString().equals(getString(R.string.mm))) {
        	// The nine length labels are rewritten only when label 0 shows the other unit.
        	// Whichever label the layout shows by default decides which branch runs.
        	for(int i = 0; i < 9; i++) {
        		textViewUnidades[i].setText(R.string.pulgadas);
        	}
        }
        else if(!utilizarPulgadas && textViewUnidades[0].getText().toString().equals(getString(R.string.pulgadas))) {
        	for(int i = 0; i < 9; i++) {
        		textViewUnidades[i].setText(R.string.mm);
        	}
        }

        // Ajusta el simbolo del angulo segun la preferencia de radianes o grados
        if(utilizarRadianes) {
       		// Only the angle label at index 9 changes here; the length labels were handled above.
       		textViewUnidades[9].setText(R.string.simboloRadianes);
        }
        else {
       		textViewUnidades[9].setText(R.string.simboloGrados);
        }

        // Restaurar estado tras rotacion de pantalla
        if(savedInstanceState != null) {

        	// Ha habido una rotacion mientras se calculaba el resultado (o aun por entregar) --> Recuperar miHandler y miDialogo
        	if(miThread != null && (miThread.isAlive() || miHandler.hasMessages(0))) {
        		// A worker from the previous instance is still running, or its result is still
        		// queued. hasMessages(0) matches that result because the worker leaves what at its
        		// default of 0. The new handler and dialog bind delivery to this instance;
        		// onDestroy already dismissed the old dialog.
        		miHandler = new MiHandler();
        		miDialogo = ProgressDialog.show(Ejercicio1Activity.this, getString(R.string.calculando), getString(R.string.recibiendoResultado), true, false);
        	}
        	else {
        		// Nothing is pending, so the static references are cleared. A later rotation then
        		// cannot mistake a finished worker for a live one.
        		miHandler = null;
        		miThread = null;
        	}

        	// Recupera los cuadros de texto de entrada y de resultado
        	for(int i = 0; i < 4; i++) {
        		// The keys INPUT0..INPUT3 and OUTPUT0..OUTPUT5 are the ones written by
        		// onSaveInstanceState.
        		if(savedInstanceState.getString("INPUT" + i) != null) {
        			editTextInputs[i].setText(savedInstanceState.getString("INPUT" + i));
        		}
        	}

        	// Each restored output also gets its styling back: grey italic when it holds the
        	// not-calculated text, dark normal when it holds a value. This matches
        	// limpiarDatosSalida and MiHandler.
        	for(int i = 0; i < 6; i++) {
        		if(savedInstanceState.getString("OUTPUT" + i) != null) {
        			textViewOuputs[i].setText(savedInstanceState.getString("OUTPUT" + i));
        		}

        		if(savedInstanceState.getString("OUTPUT" + i).equals(getString(R.string.noCalculado))) {
        			textViewOuputs[i].setTextColor(Color.parseColor("#999999"));
        			textViewOuputs[i].setTypeface(null, Typeface.ITALIC);
        		}
        		else {
        			textViewOuputs[i].setTextColor(Color.parseColor("#4a4a4a"));
        			textViewOuputs[i].setTypeface(null, Typeface.NORMAL);
        		}
        	}

        	// The focused view is found again by the tag saved in onSaveInstanceState. The cursor
        	// is restored only when that view is an EditText and a position was saved; -1 is the
        	// getInt default, meaning none was saved. For example, tag T with cursor 3 focuses T
        	// and places the caret after its third character.
        	if(savedInstanceState.getString("FOCUS_TAG") != null) {
        		String tagFocus = savedInstanceState.getString("FOCUS_TAG");

        		if(layoutCalc1.findViewWithTag(tagFocus) != null) {
        			layoutCalc1.findViewWithTag(tagFocus).requestFocus();
        		}

        		int posicionCursor = savedInstanceState.getInt("FOCUS_TAG_POS_CURSOR", -1);

        		if(posicionCursor != -1) {
        			if(layoutCalc1.findViewWithTag(tagFocus) instanceof EditText) {
        				((EditText)layoutCalc1.findViewWithTag(tagFocus)).setSelection(posicionCursor);
        			}
        		}
        	}

        	else {
        		((LinearLayout) findViewById(R.id.linearLayoutCalc1)).requestFocus();
        	}
        }

        else {
            ((LinearLayout) findViewById(R.id.linearLayoutCalc1)).requestFocus();
        }

        // A single onClick handles all three views and dispatches on the view id.
        botonCalcular.setOnClickListener(this);
        imgCalculo.setOnClickListener(this);
        botonGuardarCalculo.setOnClickListener(this);

        // Se pide cargar un calculo guardado
        if (savedInstanceState == null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("CARGAR_ID_CALCULO")) {
        	// A missing or 0 id is treated as nothing to load.
        	long idCalculoCargar = getIntent().getExtras().getLong("CARGAR_ID_CALCULO", 0);

        	if(idCalculoCargar != 0) {
        		cargarCalculo1Guardado(idCalculoCargar);
        	}

        	// Removing the extra stops a later recreation of this activity from loading the record
        	// again. The savedInstanceState check above also skips the load after a rotation.
        	getIntent().removeExtra("CARGAR_ID_CALCULO");
        }
        
    	// Se conecta al servicio de Google Play In-App Billing
        mServiceConn = new MiServiceConnection();
        // The bind uses BIND_AUTO_CREATE. MiServiceConnection stores mService and rechecks the
        // subscription once connected, and onDestroy unbinds.
        bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), mServiceConn, Context.BIND_AUTO_CREATE);
      }

	/**
	 * Each action validates first where needed. verificarDatos itself shows the toast and clears
	 * the outputs when validation fails.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.imageViewCalc1:
				// EsquemaActivity receives ID_CALCULO set to 1.
				Intent i = new Intent(Ejercicio1Activity.this, EsquemaActivity.class);
				i.putExtra("ID_CALCULO", 1);
				startActivity(i);
				break;
			case R.id.buttonCalcEjercicio1:
				// The request starts only after every validation check passes; the thread handles
				// the rest asynchronously.
				if(verificarDatos()) {
					calcularEjercicio1();
				}
				break;
			case R.id.botonSalvar:
				if(!suscripcionActiva) {
					startActivity(new Intent(Ejercicio1Activity.this, AcercaDeActivity.class));
				}
				else if(verificarDatos()) {
					// The name is taken exactly as typed. Passing null as the id makes
					// salvarCalculo create a new record.
					String nombre = editNombreSalvar.getText().toString();

					if(salvarCalculo(nombre, null)) {
						miDrawerLayout.closeDrawer(rightDrawerView);
						Toast.makeText(Ejercicio1Activity.this, R.string.guardarCalculoOK, Toast.LENGTH_LONG).show();

						// Restarting the loader lets the new record appear in both drawers.
						getSupportLoaderManager().restartLoader(ID_LOADER_CALCULOS_GUARDADOS, null, Ejercicio1Activity.this);
					}

					else Toast.makeText(Ejercicio1Activity.this, R.string.guardarCalculoError, Toast.LENGTH_LONG).show();
				}
				break;
		}
	}

	/**
	 * The input and output texts are looked up again by id; these are the same views that the
	 * arrays hold. The focused view's tag and cursor position are stored too, and onCreate reads
	 * all of it back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		String[] valoresInput = new String[4];
		String[] valoresOutput = new String[6];
		valoresInput[0] = ((EditText) findViewById(R.id.editTextCalc1_input1)).getText().toString();
		valoresInput[1] = ((EditText) findViewById(R.id.editTextCalc1_input2)).getText().toString();
		valoresInput[2] = ((EditText) findViewById(R.id.editTextCalc1_input3)).getText().toString();
		valoresInput[3] = ((EditText) findViewById(R.id.editTextCalc1_input4)).getText().toString();
		valoresOutput[0] = ((TextView) findViewById(R.id.textViewCalc1_output1)).getText().toString();
		valoresOutput[1] = ((TextView) findViewById(R.id.textViewCalc1_output2)).getText().toString();
		valoresOutput[2] = ((TextView) findViewById(R.id.textViewCalc1_output3)).getText().toString();
		valoresOutput[3] = ((TextView) findViewById(R.id.textViewCalc1_output4)).getText().toString();
		valoresOutput[4] = ((TextView) findViewById(R.id.textViewCalc1_output5)).getText().toString();
		valoresOutput[5] = ((TextView) findViewById(R.id.textViewCalc1_output6)).getText().toString();

		for(int i = 0; i < 4; i++) {
			outState.putString("INPUT"+i, valoresInput[i]);
		}

		for(int i = 0; i < 6; i++) {
			outState.putString("OUTPUT"+i, valoresOutput[i]);
		}

		// A focus tag is saved only when the focused view has one. The cursor position is saved
		// for any focused EditText, but onCreate uses it only together with a tag.
		if(getCurrentFocus() != null) {

			String tagFocused = (String) getCurrentFocus().getTag();
			if(tagFocused != null && tagFocused != "") {
				outState.putString("FOCUS_TAG", tagFocused);
			}

			if(getCurrentFocus() instanceof EditText) {
				int posicionCursor = ((EditText)getCurrentFocus()).getSelectionStart();
				if(posicionCursor != -1) {
					outState.putInt("FOCUS_TAG_POS_CURSOR", posicionCursor);
				}
			}
		}

		super.onSaveInstanceState(outState);
	}

	/**
	 * Returns true only when all of these hold: all four inputs parse as floats; diameter, offset
	 * and radius are above 0; penetration is within its unit limit; and the radius exceeds half
	 * the diameter. At the first failing check it shows that check's toast, resets the outputs and
	 * returns false.
	 */
	boolean verificarDatos() {
		boolean valido = false;

		// Comprueba que todos los datos de entrada estan completos
		for(int i = 0; i < 4; i++) {

			// Each input is parsed once here only to detect text that is not a number. The checks
			// below parse it again.
			boolean excepcionGenerada = false;

			try {
				Float.parseFloat(editTextInputs[i].getText().toString());
			} catch (NumberFormatException e) {
				excepcionGenerada = true;
			}

			// An empty or unparsable input in any of the four boxes stops validation, with all
			// outputs showing the placeholder.
			if ((editTextInputs[i].getText().length() == 0) || (excepcionGenerada)) {
				for (int x = 0; x < 6; x++) {
					textViewOuputs[x].setText(getString(R.string.noCalculado));
					textViewOuputs[x].setTextColor(Color.parseColor("#999999"));
					textViewOuputs[x].setTypeface(null, Typeface.ITALIC);
				}

				Toast.makeText(getApplicationContext(), getString(R.string.completaDatos),
						Toast.LENGTH_LONG).show();

				limpiarDatosSalida();

				return valido;
			}
		}

		// Comprueba que el diametro exterior es mayor que 0
		if(Float.parseFloat(editTextInputs[DIAMETRO].getText().toString()) <= 0) {
			// The positivity checks run in the order diameter, offset, radius, and only the first
			// failure is reported.
			Toast.makeText(getApplicationContext(), getString(R.string.errorDiametroExterior),
					Toast.LENGTH_LONG).show();

			limpiarDatosSalida();
			return valido;
		}

		// Comprueba que el desplazamiento es mayor que 0
		else if(Float.parseFloat(editTextInputs[DESPLAZAMIENTO].getText().toString()) <= 0) {
			Toast.makeText(getApplicationContext(), getString(R.string.errorDesplazamiento),
					Toast.LENGTH_LONG).show();

			limpiarDatosSalida();
			return valido;
		}

		// Comprueba que el radio de codo es mayor que 0
		else if(Float.parseFloat(editTextInputs[RADIO].getText().toString()) <= 0) {
			Toast.makeText(getApplicationContext(), getString(R.string.errorRadio),
					Toast.LENGTH_LONG).show();

			limpiarDatosSalida();
			return valido;
		}

		// Comprueba que la penetracion se encuentra entre 0 y 6 mm (0.2362 pulgadas)
		if(!utilizarPulgadas) {
			// In millimetres the limit is 6; in inches it is 0.2362. Both ends are inclusive, so 0
			// and the limit itself pass, while 6.1 mm fails.
			if((Float.parseFloat(editTextInputs[PENETRACION].getText().toString()) < 0) ||
					(Float.parseFloat(editTextInputs[PENETRACION].getText().toString()) > 6)) {
				Toast.makeText(getApplicationContext(), getString(R.string.errorPenetracionCostura),
						Toast.LENGTH_LONG).show();

				limpiarDatosSalida();
				return valido;
			}
		}
		else {
			if((Float.parseFloat(editTextInputs[PENETRACION].getText().toString()) < 0) ||
					(Float.parseFloat(editTextInputs[PENETRACION].getText().toString()) > 0.2362)) {
				Toast.makeText(getApplicationContext(), getString(R.string.errorPenetracionCosturaPulgadas),
						Toast.LENGTH_LONG).show();

				limpiarDatosSalida();
				return valido;
			}
		}

		// Comprueba que el radio de codo es superior a la mitad del diametro exterior
		if(Float.parseFloat(editTextInputs[RADIO].getText().toString()) <=
				(Float.parseFloat(editTextInputs[DIAMETRO].getText().toString()) / 2)) {

			String valor_radio_minimo_round;
			// The radius must be strictly greater than this value, so radius 50 with diameter 100
			// is rejected.
			float valor_radio_minimo = (Float.parseFloat(editTextInputs[DIAMETRO].getText().toString()) / 2);

			// The minimum is formatted with '.' as the separator whatever the locale: two decimals
			// in millimetres, four in inches, with all-zero decimals removed. Diameter 100 gives
			// "50.00", trimmed to "50". Diameter 101 gives "50.50". In inch mode, diameter 3 gives
			// "1.5000".
			DecimalFormatSymbols decFormatSymbols = new DecimalFormatSymbols();
			decFormatSymbols.setDecimalSeparator('.');

			if(!utilizarPulgadas) {
				DecimalFormat decFormat = new DecimalFormat("#.00", decFormatSymbols);
				valor_radio_minimo_round = decFormat.format(valor_radio_minimo);
				if(valor_radio_minimo_round.endsWith(".00")) {
					valor_radio_minimo_round = valor_radio_minimo_round.substring(0, valor_radio_minimo_round.length() - 3);
				}
			}
			else {
				DecimalFormat decFormat = new DecimalFormat("#.0000", decFormatSymbols);
				valor_radio_minimo_round = decFormat.format(valor_radio_minimo);
				if(valor_radio_minimo_round.endsWith(".0000")) {
					valor_radio_minimo_round = valor_radio_minimo_round.substring(0, valor_radio_minimo_round.length() - 5);
				}
			}

			Toast.makeText(getApplicationContext(), getString(R.string.errorRadioMinimo) +
					valor_radio_minimo_round, Toast.LENGTH_LONG).show();

			limpiarDatosSalida();
		}

		else valido = true;

		return valido;
	}

	/**
	 * Runs on the UI thread. It copies the input text, shows a progress dialog that cannot be
	 * cancelled, installs a new MiHandler, logs an analytics event and starts the worker. Only
	 * MiHandler dismisses the dialog, so every path through the worker ends by sending exactly one
	 * message.
	 */
	void calcularEjercicio1() {

		// Recupera los datos de entrada
		final String input1 = editTextInputs[DIAMETRO].getText().toString();
		final String input2 = editTextInputs[DESPLAZAMIENTO].getText().toString();
		final String input3 = editTextInputs[RADIO].getText().toString();
		final String input4 = editTextInputs[PENETRACION].getText().toString();

		// Pone el progress de espera y crea el handler para recibir los datos
		miDialogo = ProgressDialog.show(Ejercicio1Activity.this, getString(R.string.calculando), getString(R.string.recibiendoResultado), true, false);
		miHandler = new MiHandler();

		// Anyade el evento para Google Analytics
		EasyTracker.getInstance().setContext(this);
		// The event value is fixed at 0; only the category, action and label identify this
		// calculation.
		EasyTracker.getTracker().sendEvent("tubemath", "calcular_ejercicio", "ejercicio1", (long)0);

		// Prepara el runnable y el thread y lo arranca
		Runnable miRunnable = new Runnable() {

			// Runs off the UI thread. It reads only the copied strings and the static unit flags,
			// and reports back only through miHandler.
			public void run() {

				// Recupera los datos a partir del servicio web
				String urlCalc = "http://www.calc-service.example/ajax/ejercicio1.v1.0.php?dato1="+input1+
								 "&dato2="+input2+"&dato3="+input3+"&dato4="+input4;

				// The unit flags become extra query parameters, so the request carries the same
				// unit choice that the screen shows.
				if(utilizarPulgadas) {
					urlCalc = urlCalc.concat("&pulgadas=1");
				}

				if(utilizarRadianes) {
					urlCalc = urlCalc.concat("&radianes=1");
				}

				HttpGet miHttpGet = new HttpGet(urlCalc);
				HttpParams httpParameters = new BasicHttpParams();
				// Allows 20 s to connect and 20 s of socket inactivity. A timeout surfaces as an
				// exception and ends as the -1 message.
				int timeoutConexion = 20000;
				int timeoutSocket = 20000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConexion);
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				HttpClient miHttpCliente = new DefaultHttpClient(httpParameters);

				try {

					HttpResponse miHttpRespuesta = miHttpCliente.execute(miHttpGet);

					// arg1 is the status: 0 means obj holds the result Bundle, and -1 means
					// failure. Any reply other than 200 is a failure.
					if(miHttpRespuesta.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
					{
						Message miMsg = new Message();
						miMsg.arg1 = -1;
						miHandler.sendMessage(miMsg);
					}

					else
					{
					    InputStream miInputStream = miHttpRespuesta.getEntity().getContent();
					    
				        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				        // No expandir entidades del documento recibido
				        dbf.setExpandEntityReferences(false);
				        DocumentBuilder db = dbf.newDocumentBuilder();
				        Document doc =  db.parse(miInputStream);
				        
				        // The reply must contain exactly one ejercicio1 element; zero or several
				        // count as a failure.
				        if(doc.getElementsByTagName("ejercicio1").getLength() != 1) {
				        	Message miMsg = new Message();
				    		miMsg.arg1 = -1;
				    		miHandler.sendMessage(miMsg);
				        }
				        
				        else {
					        // From each result tag, the text of the first child of its first
					        // occurrence is read. If a tag is missing or empty, a
					        // NullPointerException is thrown, and the catch below turns it into
					        // -1.
					        NodeList valorRCD = doc.getElementsByTagName("rcd");
					        NodeList valorRCA = doc.getElementsByTagName("rca");
					        NodeList valorRDE = doc.getElementsByTagName("rde");
					        NodeList valorRAC = doc.getElementsByTagName("rac");
					        NodeList valorRDI = doc.getElementsByTagName("rdi");
					        NodeList valorRCE = doc.getElementsByTagName("rce");
					        
						    // The Bundle keys are the tag names in upper case; MiHandler reads
						    // them back under the same keys.
						    Bundle bundleResultado = new Bundle();
					        Message mensajeResultado = new Message();
					        
					        bundleResultado.putString("RCA", valorRCA.item(0).getFirstChild().getNodeValue());
					        bundleResultado.putString("RAC", valorRAC.item(0).getFirstChild().getNodeValue());
					        bundleResultado.putString("RDE", valorRDE.item(0).getFirstChild().getNodeValue());
					        bundleResultado.putString("RDI", valorRDI.item(0).getFirstChild().getNodeValue());
					        bundleResultado.putString("RCD", valorRCD.item(0).getFirstChild().getNodeValue());
					        bundleResultado.putString("RCE", valorRCE.item(0).getFirstChild().getNodeValue());
					        
					        mensajeResultado.arg1 = 0;
					        mensajeResultado.obj = bundleResultado;
					        miHandler.sendMessage(mensajeResultado);
				        }
					}
				}

				catch (Exception e) {
					// Any exception, whether from the network, the parser or a missing element,
					// becomes the same -1 failure message.
					Message miMsg = new Message();
					miMsg.arg1 = -1;
					miHandler.sendMessage(miMsg);
				}
				finally {
					// Running this in finally releases the client's connections whether the
					// request succeeded or failed.
					miHttpCliente.getConnectionManager().shutdown();
				}
			}
		};

		// Stored in the static field so that onCreate after a rotation can see whether the worker
		// is still alive.
		miThread = new Thread(miRunnable);

		miThread.start();
	}

	/**
	 * Created on the UI thread, so handleMessage runs there. It writes the result or the failure
	 * to the views of the activity instance that created it.
	 */
	class MiHandler extends Handler {

    	public void handleMessage(Message mensaje) {
    		// Tras una rotacion, el resultado lo muestra la nueva actividad
    		if(miHandler != null && miHandler != this) {
    			// The forward calls the current handler's method directly on this same thread. The
    			// early return keeps the destroyed instance's views and dialog untouched.
    			miHandler.handleMessage(mensaje);
    			return;
    		}

    		// On success, all outputs are restyled as values before being filled, so no
    		// placeholder styling is left behind.
    		if(mensaje.arg1 == 0) {
    			String valorRCD = ((Bundle)mensaje.obj).getString("RCD");
    			String valorRCA = ((Bundle)mensaje.obj).getString("RCA");
    			String valorRDE = ((Bundle)mensaje.obj).getString("RDE");
    			String valorRAC = ((Bundle)mensaje.obj).getString("RAC");
    			String valorRDI = ((Bundle)mensaje.obj).getString("RDI");
    			String valorRCE = ((Bundle)mensaje.obj).getString("RCE");

				for (int i = 0; i < 6; i++) {
					textViewOuputs[i].setTextColor(Color.parseColor("#4a4a4a"));
					textViewOuputs[i].setTypeface(null, Typeface.NORMAL);
				}

				textViewOuputs[CODOS_ALFA].setText(valorRCA);
				textViewOuputs[AVANCE_CODOS].setText(valorRAC);
				textViewOuputs[DESARROLLO_EXT].setText(valorRDE);
				textViewOuputs[DESARROLLO_INT].setText(valorRDI);
				textViewOuputs[COTA_D].setText(valorRCD);
				textViewOuputs[CUERDA_EXTERIOR].setText(valorRCE);

				// Scrolls so that the top of the results block is visible.
				miScrollView.smoothScrollTo(0, layoutsResultado[1].getTop());
    		}

    		else {
    			// Both branches show the same server-error toast. Any arg1 other than 0 ends with
    			// the outputs reset.
    			if(mensaje.arg1 == -1) {
    		       	Toast.makeText(getApplicationContext(), getString(R.string.errorServer),
    	      				Toast.LENGTH_LONG).show();
    			}

    			else {
    				Toast.makeText(getApplicationContext(), getString(R.string.errorServer),
    	      				Toast.LENGTH_LONG).show();
    			}

    			limpiarDatosSalida();
    		}

       		// Quita el progress de espera y pon el foco en el LinearLayout para que no se vea el cursor
       		miDialogo.dismiss();
       		layoutCalc1.requestFocus();
    	}
	}

	/**
	 * Resets all six outputs to the not-calculated text in grey italic. salvarCalculo skips
	 * outputs that show this text, so a reset leaves no results to save.
	 */
	void limpiarDatosSalida() {
		for (int i = 0; i < 6; i++) {
			textViewOuputs[i].setText(getString(R.string.noCalculado));
			textViewOuputs[i].setTextColor(Color.parseColor("#999999"));
			textViewOuputs[i].setTypeface(null, Typeface.ITALIC);
		}
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true from this method makes the inflated menu visible.
        getSupportMenuInflater().inflate(R.menu.calculo, menu);

        return true;
    }

	/**
	 * Each drawer item toggles its own drawer and closes the other one first, so at most one
	 * drawer is open. The method always returns true, so every item counts as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {

	        case android.R.id.home:
	            // Opens HomeActivity; this activity is not finished here.
	            startActivity(new Intent(this, HomeActivity.class));
	            break;

	        case R.id.menuitem_cargar:
	        	if(miDrawerLayout.isDrawerOpen(leftDrawerView)) {
	        		miDrawerLayout.closeDrawer(leftDrawerView);
	        	}

	        	else {
	        		if(miDrawerLayout.isDrawerOpen(rightDrawerView)) miDrawerLayout.closeDrawer(rightDrawerView);

	        		miDrawerLayout.openDrawer(leftDrawerView);
	        	}
	        	break;

	        case R.id.menuitem_guardar:
	        	if(miDrawerLayout.isDrawerOpen(rightDrawerView)) {
	        		miDrawerLayout.closeDrawer(rightDrawerView);
	        	}

	        	else {
	        		if(miDrawerLayout.isDrawerOpen(leftDrawerView)) miDrawerLayout.closeDrawer(leftDrawerView);

	        		miDrawerLayout.openDrawer(rightDrawerView);
	        	}
	        	break;

	        case R.id.menuitem_preferencias:
				startActivity(new Intent(this, PrefsActivity.class));
			break;
   	    }

	    return true;
	}

	/**
	 * The unit preferences are reloaded because they can change while this activity is in the
	 * background; the menu opens PrefsActivity. If a shown unit no longer matches, its labels
	 * switch and the results are cleared, since they belong to the other unit. On the first start
	 * the labels already match, so nothing is cleared.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Recupera nuevamente las opciones de unidades
		utilizarPulgadas = sharedPreferencias.getBoolean("pulgadas", false);
		utilizarRadianes = sharedPreferencias.getBoolean("radianes", false);

		EasyTracker.getInstance().activityStart(this);

		// Comprueba si se deben cambiar las unidades en la pantalla y actualiza
		if(utilizarPulgadas && textViewUnidades[0].getText().toString().equals(getString(R.string.mm))) {
        	for(int i = 0; i < 9; i++) {
        		textViewUnidades[i].setText(R.string.pulgadas);
        	}

        	limpiarDatosSalida();
        }

        else if(!utilizarPulgadas && textViewUnidades[0].getText().toString().equals(getString(R.string.pulgadas))) {
        	for(int i = 0; i < 9; i++) {
        		textViewUnidades[i].setText(R.string.mm);
        	}

        	limpiarDatosSalida();
        }

		// Comprueba si se deben cambiar las unidades en la pantalla y actualiza
        if(utilizarRadianes && textViewUnidades[9].getText().toString().equals(getString(R.string.simboloGrados))) {
        	textViewUnidades[9].setText(R.string.simboloRadianes);

        	limpiarDatosSalida();
        }

        else if(!utilizarRadianes && textViewUnidades[9].getText().toString().equals(getString(R.string.simboloRadianes))) {
        	textViewUnidades[9].setText(R.string.simboloGrados);

        	limpiarDatosSalida();
        }

	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	/**
	 * Only ID_LOADER_CALCULOS_GUARDADOS is handled; any other id returns null. The loader gets 1,
	 * the same value salvarCalculo passes as the first argument to guardarCalculo.
	 */
	@Override
	public Loader<List<CalculoGuardado>> onCreateLoader(int idLoader, Bundle argumentos) {
		Loader<List<CalculoGuardado>> loader = null;

		switch(idLoader) {
			case ID_LOADER_CALCULOS_GUARDADOS:
				loader = new LoaderListadoCalculosGuardados(this, 1);
				break;
		}

		return loader;
	}

	/**
	 * Both adapters are cleared and then refilled from the same list; a null or empty result
	 * leaves both empty, so their empty views show. Below Honeycomb items are added one at a time,
	 * otherwise in one addAll call.
	 */
	@Override
	public void onLoadFinished(Loader<List<CalculoGuardado>> loader, List<CalculoGuardado> data) {
		switch(loader.getId()) {
			case ID_LOADER_CALCULOS_GUARDADOS:
				mCalculosGuardadosCargarAdapter.clear();
				mCalculosGuardadosSalvarAdapter.clear();

				if(data  != null && data.size() != 0) {
					if(((MiAplicacion)(getApplicationContext())).versionAndroidAPI < Build.VERSION_CODES.HONEYCOMB) {
						for(CalculoGuardado c : data) {
							mCalculosGuardadosCargarAdapter.add(c);
							mCalculosGuardadosSalvarAdapter.add(c);
						}
					}

					else {
						mCalculosGuardadosCargarAdapter.addAll(data);
						mCalculosGuardadosSalvarAdapter.addAll(data);
					}
				}
				break;
		}
	}

	/**
	 * Clears both lists so they hold no items from a loader that is being reset.
	 */
	@Override
	public void onLoaderReset(Loader<List<CalculoGuardado>> loader) {
		switch (loader.getId()) {
			case ID_LOADER_CALCULOS_GUARDADOS:
				mCalculosGuardadosCargarAdapter.clear();
				mCalculosGuardadosSalvarAdapter.clear();
				break;
		}
	}

	/**
	 * Returns false when validation fails, an input or a shown result does not parse, or the
	 * database call reports failure. A non-null id overwrites that record (nuevo false); a null id
	 * creates a new one. Inputs are always stored, but each result is stored only when it shows a
	 * real value.
	 */
	boolean salvarCalculo(String nombre, Long sobreEscribirIdCalculoGuardado) {
		boolean guardado = false;

		if (!verificarDatos()) guardado = false;

		else {
			boolean nuevo;
			Bundle datos = new Bundle();

			 // Recupera la informacion (Kg, mm, grados)
			int id_medida_longitud = ((MiAplicacion)getApplicationContext()).getMedidaLongitud();
	        int id_medida_angulo = ((MiAplicacion)getApplicationContext()).getMedidaAngulo();
	        int id_medida_peso = ((MiAplicacion)getApplicationContext()).getMedidaPeso();

	        // Anyade la informacion de las unidades
	        datos.putInt("MEDIDA_LONGITUD", id_medida_longitud);
	        // Saving the unit ids alongside the values keeps a record tied to the units it was
	        // entered in.
	        datos.putInt("MEDIDA_ANGULO", id_medida_angulo);
	        datos.putInt("MEDIDA_PESO", id_medida_peso);

			try {

				// Recupera el valor de las cuadros de texto de entrada y de salida y actualiza el objeto
				datos.putFloat("DIAMETRO", Float.valueOf(editTextInputs[DIAMETRO].getText().toString()));
				datos.putFloat("DESPLAZAMIENTO", Float.valueOf(editTextInputs[DESPLAZAMIENTO].getText().toString()));
				datos.putFloat("RADIO", Float.valueOf(editTextInputs[RADIO].getText().toString()));
				datos.putFloat("PENETRACION", Float.valueOf(editTextInputs[PENETRACION].getText().toString()));

				// A result is stored only if it is neither "-" nor the placeholder. For example,
				// "12.5" is stored as 12.5f, while "-" leaves the CODOS_ALFA key out.
				if (!textViewOuputs[CODOS_ALFA].getText().toString().equals("-") &&
						!textViewOuputs[CODOS_ALFA].getText().toString().equals(getString(R.string.noCalculado))) {
					datos.putFloat("CODOS_ALFA",
							Float.valueOf(textViewOuputs[CODOS_ALFA].getText().toString()));
				}

				if (!textViewOuputs[AVANCE_CODOS].getText().toString().equals("-") &&
						!textViewOuputs[AVANCE_CODOS].getText().toString().equals(getString(R.string.noCalculado))) {
					datos.putFloat("AVANCE_CODOS",
							Float.valueOf(textViewOuputs[AVANCE_CODOS].getText().toString()));
				}

				if (!textViewOuputs[DESARROLLO_EXT].getText().toString().equals("-") &&
						!textViewOuputs[DESARROLLO_EXT].getText().toString().equals(getString(R.string.noCalculado))) {
					datos.putFloat("DESARROLLO_EXT",
							Float.valueOf(textViewOuputs[DESARROLLO_EXT].getText().toString()));
				}

				if (!textViewOuputs[DESARROLLO_INT].getText().toString().equals("-") &&
						!textViewOuputs[DESARROLLO_INT].getText().toString().equals(getString(R.string.noCalculado))) {
					datos.putFloat("DESARROLLO_INT",
							Float.valueOf(textViewOuputs[DESARROLLO_INT].getText().toString()));
				}

				if (!textViewOuputs[COTA_D].getText().toString().equals("-") &&
						!textViewOuputs[COTA_D].getText().toString().equals(getString(R.string.noCalculado))) {
					datos.putFloat("COTA_D",
							Float.valueOf(textViewOuputs[COTA_D].getText().toString()));
				}

				if (!textViewOuputs[CUERDA_EXTERIOR].getText().toString().equals("-") &&
						!textViewOuputs[CUERDA_EXTERIOR].getText().toString().equals(getString(R.string.noCalculado))) {
					datos.putFloat("CUERDA_EXTERIOR",
							Float.valueOf(textViewOuputs[CUERDA_EXTERIOR].getText().toString()));
				}

				// nuevo depends only on whether an id was given; the name plays no part.
				if (sobreEscribirIdCalculoGuardado != null)
					nuevo = false;
				else
					nuevo = true;
			} catch (NumberFormatException e) {
				// A shown result that is not a number aborts the whole save with false before the
				// database is touched.
				return guardado;
			}

			// The database call's boolean result is returned unchanged. The list is not reloaded
			// here; callers decide whether to do that.
			guardado = ((MiAplicacion) getApplicationContext()).mDBAPI.guardarCalculo(1, nuevo,
					nombre, sobreEscribirIdCalculoGuardado, datos);
		}

		return guardado;
	}

	/**
	 * Does nothing when no view has focus, because the window token comes from the focused view.
	 */
	void ocultarTeclado() {
		if(getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}

	/**
	 * Fills the inputs from the stored Bundle and does nothing if the lookup returns null. Results
	 * are restored only when CODOS_ALFA was stored; then each missing result shows "-", the same
	 * marker that salvarCalculo skips. Without CODOS_ALFA, the outputs keep whatever they already
	 * showed.
	 */
	void cargarCalculo1Guardado(long idCalculoGuardado) {
		Bundle datos = ((MiAplicacion)getApplicationContext()).mDBAPI.cargarDatosCalculo1(idCalculoGuardado,
				this);

		if(datos != null) {

			editTextInputs[DIAMETRO].setText(float2String(datos.getFloat("DIAMETRO")));
			editTextInputs[DESPLAZAMIENTO].setText(float2String(datos.getFloat("DESPLAZAMIENTO")));
			editTextInputs[RADIO].setText(float2String(datos.getFloat("RADIO")));
			editTextInputs[PENETRACION].setText(float2String(datos.getFloat("PENETRACION")));

			if(datos.containsKey("CODOS_ALFA")) {
				for(int i = 0; i < 6; i++) {
	        		// This is the same dark colour used for values in MiHandler, written with an
	        		// explicit alpha.
	        		textViewOuputs[i].setTextColor(Color.parseColor("#FF4A4A4A"));
	        		textViewOuputs[i].setTypeface(null, Typeface.NORMAL);
				}

				textViewOuputs[CODOS_ALFA].setText(float2String(datos.getFloat("CODOS_ALFA")));

				if(datos.containsKey("AVANCE_CODOS")) {
					textViewOuputs[AVANCE_CODOS].setText(float2String(datos.getFloat("AVANCE_CODOS")));
				}

				else textViewOuputs[AVANCE_CODOS].setText("-");

				if(datos.containsKey("DESARROLLO_EXT")) {
					textViewOuputs[DESARROLLO_EXT].setText(float2String(datos.getFloat("DESARROLLO_EXT")));
				}

				else textViewOuputs[DESARROLLO_EXT].setText("-");

				if(datos.containsKey("DESARROLLO_INT")) {
					textViewOuputs[DESARROLLO_INT].setText(float2String(datos.getFloat("DESARROLLO_INT")));
				}

				else textViewOuputs[DESARROLLO_INT].setText("-");

				if(datos.containsKey("COTA_D")) {
					textViewOuputs[COTA_D].setText(float2String(datos.getFloat("COTA_D")));
				}

				else textViewOuputs[COTA_D].setText("-");

				if(datos.containsKey("CUERDA_EXTERIOR")) {
					textViewOuputs[CUERDA_EXTERIOR].setText(float2String(datos.getFloat("CUERDA_EXTERIOR")));
				}

				else textViewOuputs[CUERDA_EXTERIOR].setText("-");
			}
		}
	}

	/**
	 * Drops the fraction of whole values so the fields read naturally: 12.0f gives "12" and 12.5f
	 * gives "12.5".
	 */
	String float2String(Float valor) {

		// Si se trata de un numero entero, eliminar la parte decimal (.0)
		if((valor.floatValue() - valor.intValue()) == 0) {
			return String.valueOf(valor.intValue());
		}

		else return String.valueOf(valor.floatValue());
	}
	
	/**
	 * Its callbacks run on the main thread. On connect it wraps the binder and refreshes
	 * suscripcionActiva. On disconnect it only clears mService, so the last known subscription
	 * value stays in effect.
	 */
	class MiServiceConnection implements ServiceConnection {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {			
			mService = IInAppBillingService.Stub.asInterface(service);
			
			// Comprueba si existe alguna suscripcion activa
			suscripcionActiva = tieneSuscripcionActiva();
		}
	}
	
	/**
	 * Asks the billing service, API version 3, for the owned items of type subs. Returns true as
	 * soon as one of the four listed product ids is found. A null service, a null reply, a
	 * RemoteException or a non-zero RESPONSE_CODE all give false.
	 */
	boolean tieneSuscripcionActiva() {
		boolean tiene = false;
		
		if(mService == null) return tiene;
		else {
	       	Bundle ownedItems;

	       	try {
	       		ownedItems = mService.getPurchases(3, getPackageName(), "subs", null);
	            
	            if(ownedItems == null) return tiene;
	       	}
	       	
	       	catch(RemoteException e) {
	       		return tiene;
	       	}
	       	
	        // In the billing API, 0 is the success code.
	        int response = ownedItems.getInt("RESPONSE_CODE");
	        
	        if(response == 0) {
                  ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

                  for (int i = 0; i < ownedSkus.size(); ++i) {
                     String sku = ownedSkus.get(i);
                     
                     if(sku.equals("tubemath_suscripcion_mensual_2") ||
                    	sku.equals("tubemath_suscripcion_anual_2")  ||
                        sku.equals("tubemath_suscripcion_mensual_3")  ||
                        sku.equals("tubemath_suscripcion_anual_3"))
                     {
                    	 return true;
                     }
                  }
	        }
		}
		
		return tiene;
	}
	
	/**
	 * Dismissing the dialog keeps it from staying attached to a destroyed window; after a
	 * rotation, onCreate shows a new one if the worker is still pending. The service is unbound
	 * here to match the bind in onCreate.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(miDialogo != null) {
			miDialogo.dismiss();
		}
		if(mServiceConn != null) {
			unbindService(mServiceConn);
		}
	}
	
	/**
	 * Rechecking on every resume lets a purchase made on another screen take effect here. Until
	 * the service connects the check is skipped, and onServiceConnected performs it instead.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		// Comprueba si existe alguna suscripcion activa
		if(mService != null) {
			suscripcionActiva = tieneSuscripcionActiva();
		}
	}
	
	/**
	 * Back asks for confirmation. Only the positive button performs the normal back action; the
	 * negative one just closes the dialog.
	 */
	@Override
	public void onBackPressed(){
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.dialogBackButtonTitle)
			.setMessage(R.string.dialogBackButtonMsg)
			.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	Ejercicio1Activity.super.onBackPressed();
	        }
			})
			.setNegativeButton(R.string.no, null).show();
	}
}
