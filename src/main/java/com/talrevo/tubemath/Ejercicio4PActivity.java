/*
 * Collects a pipe's diameter, wall thickness, bend radius and seam penetration plus a chain of up
 * to ten tubes given as X/Y/Z vectors, validates them, and sends them as query parameters to a
 * remote calculation service on a background task whose XML reply fills per-tube result rows. Each
 * tube's widgets live in parallel lists indexed by tube number (inputs, outputs, unit labels, zoom
 * flags, orderings), which addTubo and delTubo grow and shrink together and actualizarTubos then
 * relabels and shows or hides. Unit labels follow inch, radian and pound flags reloaded from
 * shared preferences on create and on every start. Calculations are saved and loaded through the
 * application's database helper from two side drawers fed by a loader, and calculating or saving
 * requires a subscription flag refreshed from the in-app billing service. Rotation is survived
 * through saved-state keys and by handing the running task to the new instance.
 */
package com.talrevo.tubemath;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.android.vending.billing.IInAppBillingService;
import com.talrevo.tubemath.adapters.CalculosGuardadosAdapter;
import com.talrevo.tubemath.adapters.CalculosGuardadosSalvarAdapter;
import com.talrevo.tubemath.data.CalculoGuardado;
import com.talrevo.tubemath.isometricos.IsometricoCalc4;
import com.talrevo.tubemath.loaders.LoaderListadoCalculosGuardados;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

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
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Acts as the click listener for the calculate, add tube, delete tube, isometric and save buttons,
 * and as the loader callbacks that fill both drawer lists with the saved calculations of this
 * exercise.
 */
public class Ejercicio4PActivity extends SherlockFragmentActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<List<CalculoGuardado>> {
	
	/* ID loaders */
	public static final int ID_LOADER_CALCULOS_GUARDADOS = 1;

	/* URL del servicio de cálculo */
	public static final String URLEjercicio = "http://www.calc-service.example/ajax/ejercicio4.v1.0.php";

	/*** Inputs de usuario ***/
	public static final int lado = 0;
	/**
	 * The index constants form separate groups that reuse small numbers. diamTubo to penetracion
	 * index editTextInputsComunes, coordX to coordZ index each tube's three coordinate fields,
	 * lado to totalesCodos (0 to 14) index the fifteen result views of a tube and the keys of a
	 * reply's SparseArray, and pesoTotalTuberiasCodos indexes textViewOuputsComunes. Equal values
	 * in different groups do not clash because each group addresses its own list.
	 */
	public static final int diamTubo = 0;
	public static final int espesorTubo = 1;
	public static final int radioCurvas = 2;
	public static final int penetracion = 3;
	public static final int coordX = 0;
	public static final int coordY = 1;
	public static final int coordZ = 2;
	public static final int cuerda = 1;
	public static final int cuerdasTotalesAcum = 2;
	public static final int caidaLado = 3;
	public static final int curva = 4;
	public static final int anguloSupl = 5;
	public static final int giroEntreLados = 6;
	public static final int caidaLado1 = 7;
	public static final int caidaLado3 = 8;
	public static final int avanceCurva = 9;
	public static final int desarrolloExt = 10;
	public static final int desarrolloInt = 11;
	public static final int largoCarrete = 12;
	public static final int totalesTub = 13;
	public static final int totalesCodos = 14;
	public static final int pesoTotalTuberiasCodos = 0;
	/**
	 * Lies just past the fifteen result indices, so the tube letter from the reply can be stored
	 * in the same SparseArray as the results; no result view exists at this index, and
	 * onPostExecute never reads it back.
	 */
	public static final int letraTubo = 15;
	
	/**
	 * Gives one letter per tube, so its length of ten caps the chain: actualizarTubos disables the
	 * add button once nTubos reaches it. Tube n's letter is substring(n - 1, n), e.g. tube 3 is
	 * "c".
	 */
	public static final String letrasLados = new String("abcdefghij");

	/* Activity code */
	public static final int CODE_INTENT_ISOMETRICO = 1;

	/* Constantes unidades */
	public final static int maxCaracteresPul = 7;
	/**
	 * Character limits for a coordinate field in inches and in millimetres; MiTextWatcher grants
	 * one more character when the text starts with a minus sign, e.g. 7 in millimetres for
	 * "-12345".
	 */
	public final static int maxCaracteresMm = 6;

	/* Flags varios */
	static volatile boolean utilizarPulgadas;
	/**
	 * Static so the background task can read them while building the request; onCreate and onStart
	 * reload them from shared preferences, so a unit changed on the preferences screen applies
	 * when this screen becomes visible again.
	 */
	static volatile boolean utilizarRadianes;
	static volatile boolean utilizarLibras;

	/* Widgets UI */
	LinearLayout layoutsResultados;
	volatile ScrollView miScrollView;
	volatile LinearLayout layoutCalc4;
	LinearLayout linDatosEntrada;
	/**
	 * Holds one output block per tube: addTubo appends a block and delTubo removes the last child.
	 * It is looked up by the same id as layoutsResultados, which the scroll after a result
	 * targets.
	 */
	LinearLayout linDatosSalida;
	Button botonCalcular;
	Button botonAddTubo;
	Button botonDelTubo;
	/**
	 * Drawing of the tube chain, rebuilt from the coordinate fields by actualizarIsometrico;
	 * tapping it opens the full-screen isometric activity, which can return new orderings.
	 */
	IsometricoCalc4 isometrico;

	DrawerLayout miDrawerLayout;
	LinearLayout leftDrawerView;
	LinearLayout rightDrawerView;

	ListView listCalculosGuardadosCargar;
	ListView listCalculosGuardadosSalvar;
	Button botonGuardarCalculo;
	EditText editNombreSalvar;

	CalculosGuardadosAdapter mCalculosGuardadosCargarAdapter;
	CalculosGuardadosSalvarAdapter mCalculosGuardadosSalvarAdapter;

	/* Referencias a los widgets editables */
	TextView[] textViewUnidadesComunes = new TextView[5];
	/* view[nTubo][dato] */
	ArrayList<ArrayList<TextView>> textViewUnidadesTubosEntrada;
	/**
	 * Per-tube unit labels: the input list has three per tube, one per coordinate, and the output
	 * list fourteen per tube. cambiarUnidadesLongitud and cambiarUnidadesGrados decide by index
	 * which output labels show a length and which an angle.
	 */
	ArrayList<ArrayList<TextView>> textViewUnidadesTubosSalida;

	/* Número de tubos a calcular por defecto = 1 */
	int nTubos = 1;

	/* Estado de la suscripción */
	boolean suscripcionActiva = false;

	/* Inputs editables */
	/* [0] = Diametro del tubo (mm o pulgadas)
	 * [1] = espesor del tubo (mm o pulgadas)
	 * [2] = radio de las curvas (mm o pulgadas)
	 * [3] = Penetración de la costura (máximo 6 (mm) o 0.2362 (pul) ) */
	volatile EditText[] editTextInputsComunes = new EditText[4];

	/* Resultados editables */
	/* [0] = Peso total de tuberías y codos (kg o libras) */
	volatile TextView[] textViewOuputsComunes = new TextView[1];
	/* ArrayList con una entrada por tubo, y dentro un array list con 3 filas,
	 * [0] = Coordenada X, [1] = Coordenada Y, [2] = Coordenada Z */
	volatile ArrayList<ArrayList<EditText>> editTextInputsTubos = new ArrayList<ArrayList<EditText>>();
	/* ArrayList con una entrada por tubo, y dentro un array list con 15 filas */
	volatile ArrayList<ArrayList<TextView>> textViewOutputsTubos = new ArrayList<ArrayList<TextView>>();
	/* Tubos ampliados */
	ArrayList<Boolean> tubosZoomeados = new ArrayList<Boolean>();
	/* Ordenación de los tubos */
	ArrayList<ArrayList<Integer>> tubosOrdenacion = new ArrayList<ArrayList<Integer>>();

	/* Dialogo cálculo */
	volatile ProgressDialog miDialogo = null;

	/* Asynctask */
	CalcularAsyncTask mCalcularAsyncTask = null;

	/* Acción en actionbar */
	ActionBar mActionBar;

	/* Conexión con googleplay billing */
	IInAppBillingService mService;
	/**
	 * Bound at the end of onCreate and unbound in onDestroy; its callbacks set mService and
	 * refresh suscripcionActiva.
	 */
	MiServiceConnection mServiceConn;

	/* Shared preferencias */
	SharedPreferences sharedPreferencias;

	/**
	 * The steps below run in a required order: unit flags first, then view lookups, then tube A's
	 * widget lists, then the unit label switch, then restoration of a saved state (which calls
	 * addTubo and needs the lists ready), and last either loading a saved calculation or
	 * actualizarTubos, followed by the billing bind.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The flags are read before any label is touched because the unit checks further down
		// compare each label's current text with the flag.
		sharedPreferencias = getSharedPreferences(PrefsActivity.PREFS_NOMBRE, Context.MODE_PRIVATE);
		utilizarPulgadas = sharedPreferencias.getBoolean("pulgadas", false);
		utilizarRadianes = sharedPreferencias.getBoolean("radianes", false);
		utilizarLibras = sharedPreferencias.getBoolean("libras", false);

		/* Asocia el layout XML a este Activity */
		setContentView(R.layout.calculo4p);

		/* Widgets key UI */
		botonCalcular=(Button) findViewById(R.id.buttonCalcEjercicio4);
		botonAddTubo=(Button)findViewById(R.id.addTubo);
		botonDelTubo=(Button)findViewById(R.id.delTubo);
		layoutCalc4=(LinearLayout)findViewById(R.id.linearLayoutCalc4);
		miScrollView=(ScrollView)findViewById(R.id.scrollViewCalc4);
		linDatosEntrada=(LinearLayout)findViewById(R.id.datosEntrada);
		linDatosSalida=(LinearLayout)findViewById(R.id.lLayoutResultadosCalc4);
		layoutsResultados=(LinearLayout)findViewById(R.id.lLayoutResultadosCalc4);
		isometrico=(IsometricoCalc4)findViewById(R.id.isometricoCalc4);

		/* Opciones carga y guardado */
		miDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		leftDrawerView = (LinearLayout) findViewById(R.id.left_drawer);
		rightDrawerView = (LinearLayout) findViewById(R.id.right_drawer);
		listCalculosGuardadosCargar = (ListView) findViewById(R.id.listCalculosCargar);
		listCalculosGuardadosSalvar = (ListView) findViewById(R.id.listCalculosSalvar);
		botonGuardarCalculo = (Button) findViewById(R.id.botonSalvar);
		editNombreSalvar = (EditText) findViewById(R.id.editSalvarNombre);

		/* Listener del drawer layout */
		DrawerLayout.DrawerListener mDrawerListener = new DrawerLayout.DrawerListener() {

			@Override
			public void onDrawerStateChanged(int newState) {
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
			}

			// Opening or closing either drawer hides the soft keyboard, so it does not cover the
			// saved-calculation list or the name field.
			@Override
			public void onDrawerOpened(View drawerView) {
				// Cerramos el teclado si está abierto
				ocultarTeclado();

			}

			@Override
			public void onDrawerClosed(View drawerView) {
				// Cerramos el teclado si está abierto
				ocultarTeclado();
			}
		};

		miDrawerLayout.setDrawerListener(mDrawerListener);

		// Each list shows its empty-text view while its adapter holds no rows, which is the case
		// until onLoadFinished delivers data.
		listCalculosGuardadosCargar.setEmptyView(findViewById(R.id.textEmptyListCargar));
		listCalculosGuardadosSalvar.setEmptyView(findViewById(R.id.textEmptyListSalvar));
		// Both adapters start empty and are filled from the same loader result in onLoadFinished;
		// only the load adapter is given the drawer layout.
		mCalculosGuardadosCargarAdapter = new CalculosGuardadosAdapter(this, R.layout.fila_calcula_guardado, new ArrayList<CalculoGuardado>(), miDrawerLayout);
		mCalculosGuardadosSalvarAdapter = new CalculosGuardadosSalvarAdapter(this, R.layout.fila_calcula_guardado_salvar, new ArrayList<CalculoGuardado>());
		listCalculosGuardadosCargar.setAdapter(mCalculosGuardadosCargarAdapter);
		listCalculosGuardadosSalvar.setAdapter(mCalculosGuardadosSalvarAdapter);

		// Tapping an existing entry in the save drawer overwrites that saved calculation:
		// salvarCalculo receives no name and the row id. Without a subscription the information
		// activity opens instead and nothing is written.
		listCalculosGuardadosSalvar.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Verificamos que tenemos suscripción
				if (!suscripcionActiva) {
					startActivity(new Intent(Ejercicio4PActivity.this, AcercaDeActivity.class));
				} else {
					// Verificamos que los datos introducidos son correctos
					if (verificarDatos()) {
						// salvarCalculo runs verificarDatos again before building the bundle, so a
						// false result here can come from validation or from a number that does
						// not parse.
						if (salvarCalculo(null, id)) {
							Toast.makeText(Ejercicio4PActivity.this, R.string.guardarCalculoOKSobreEscribir, Toast.LENGTH_LONG).show();
							miDrawerLayout.closeDrawer(rightDrawerView);
						} else {
							Toast.makeText(Ejercicio4PActivity.this, R.string.guardarCalculoError, Toast.LENGTH_LONG).show();
						}
					}
				}

			}
		});

		// Tapping an entry in the load drawer replaces the whole screen with the stored
		// calculation identified by the row id, again only with an active subscription.
		listCalculosGuardadosCargar.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (!suscripcionActiva) {
					startActivity(new Intent(Ejercicio4PActivity.this, AcercaDeActivity.class));
				} else {
					// Carga el calculo en la ventana del ejercicio 4
					cargarCalculo4Guardado(id);
					miDrawerLayout.closeDrawer(leftDrawerView);
				}

			}
		});

		/* Crea el loader de los cálculos guardados */
		getSupportLoaderManager().initLoader(ID_LOADER_CALCULOS_GUARDADOS, null, this);
		
		// The per-tube lists are emptied before tube A's widgets are added at index 0, so from
		// here on index n always means tube n + 1.
		editTextInputsTubos.clear();
		textViewOutputsTubos.clear();
		tubosOrdenacion.clear();

		/* Crea los widgets editables TEXTOS */
		textViewUnidadesTubosEntrada = new ArrayList<ArrayList<TextView>>();
		textViewUnidadesTubosSalida = new ArrayList<ArrayList<TextView>>();

		// Tube A is part of the layout XML while further tubes are inflated by addTubo, so the
		// counter and the zoom list start with exactly one entry.
		nTubos = 1;
		tubosZoomeados.clear();
		tubosZoomeados.add(false);

		/* Añade el boton de ampliar el tubo A */
		ImageButton botonZoomTuboA = (ImageButton)findViewById(R.id.botonAmpliarTuboA);
		// Toggles whether tube A's detail rows are shown; actualizarTubos(false) only changes
		// visibility and keeps any results on screen.
		botonZoomTuboA.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				tubosZoomeados.set(0, !tubosZoomeados.get(0));
				actualizarTubos(false);
			}
		});

		/* Añade los textos de los inputs comunes */
		editTextInputsComunes[0] = (EditText) findViewById(R.id.editTextCalc4_input1);
		editTextInputsComunes[1] = (EditText) findViewById(R.id.editTextCalc4_input2);
		editTextInputsComunes[2] = (EditText) findViewById(R.id.editTextCalc4_input3);
		editTextInputsComunes[3] = (EditText) findViewById(R.id.editTextCalc4_input4);
		
		// Only the bend radius among the common inputs gets a watcher, so changing it redraws the
		// isometric, where a radius of 0 switches to mitred joints; MiTextWatcher applies no
		// length filter to this field.
		editTextInputsComunes[radioCurvas].addTextChangedListener(new MiTextWatcher(editTextInputsComunes[radioCurvas]));

		/* Añade los textos de los inputs tubo 1 TUBO A */
		ArrayList<EditText> lEditTextsTubo = new ArrayList<EditText>(3);
		// Tube A's fields are found by composed resource names, e.g. n = 0 builds
		// textViewCalc4_tubo1_input1, so the XML ids must follow that pattern or findViewById
		// returns null.
		for (int n = 0; n < 3; n++) {
			int tmpId = getResources().getIdentifier(new String("textViewCalc4_tubo1_input").concat(String.valueOf(n + 1)), "id", getPackageName());
			EditText editText = (EditText) findViewById(tmpId);
			editText.addTextChangedListener(new MiTextWatcher(editText));
			lEditTextsTubo.add(n, editText);
		}
		editTextInputsTubos.add(0, lEditTextsTubo);

		/* Añade el textview del resultado común 1 */
		textViewOuputsComunes[0] = (TextView) findViewById(R.id.textViewCalc4_output1);

		/* Añade los textviews de los outputs del tubo 1 a las ajustables */
		ArrayList<TextView> lTextViewsTubo = new ArrayList<TextView>(15);
		// The fifteen output views are collected in the order of the result constants, so
		// textViewCalc4_tubo1_output1 must be the lado row and output15 the totalesCodos row.
		for (int n = 0; n < 15; n++) {
			int tmpId = getResources().getIdentifier(new String("textViewCalc4_tubo1_output").concat(String.valueOf(n + 1)), "id", getPackageName());
			lTextViewsTubo.add(n, (TextView) findViewById(tmpId));
		}
		textViewOutputsTubos.add(0, lTextViewsTubo);

		/* Añade los textviews de las unidades comunes */
		for (int n = 0; n < textViewUnidadesComunes.length; n++) {
			int id = getResources().getIdentifier(new String("unidadesComunes").concat(String.valueOf(n + 1)).concat("Calc4"), "id", getPackageName());
			textViewUnidadesComunes[n] = (TextView) findViewById(id);
		}

		/* Añade los textviews de las unidades de los inputs y ajustables del tubo A */
		textViewUnidadesTubosEntrada.add(getTextViewUnidadesEntradaTuboA());
		textViewUnidadesTubosSalida.add(getTextViewUnidadesSalidaTuboA());

		// Enable the Up button
		mActionBar = getSupportActionBar();
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);

		// Sets the Navigation Mode to Standard
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		// Actualiza las unidades
		if (utilizarPulgadas) {
			if (textViewUnidadesComunes[0].getText().toString().equals(getString(R.string.mm))) {
				cambiarUnidadesLongitud(2);
			}
		} else // Métricas
		{
			if (textViewUnidadesComunes[0].getText().toString().equals(getString(R.string.pulgadas))) {
				cambiarUnidadesLongitud(1);
			}
		}
		// Tube A's curve unit label stands for all angle labels, since cambiarUnidadesGrados
		// always changes them together.
		if (utilizarRadianes) {
			if (textViewUnidadesTubosSalida.get(0).get(curva).getText().toString().equals(getString(R.string.simboloGrados))) {
				cambiarUnidadesGrados(2);
			}
		} else // Métricas
		{
			if (textViewUnidadesTubosSalida.get(0).get(curva).getText().toString().equals(getString(R.string.simboloRadianes))) {
				cambiarUnidadesGrados(1);
			}
		}
		if (utilizarLibras) {
			if (textViewUnidadesComunes[4].getText().toString().equals(getString(R.string.simboloKiloGramos))) {
				cambiarUnidadesPeso(2);
			}
		} else // Métricas
		{
			if (textViewUnidadesComunes[4].getText().toString().equals(getString(R.string.simboloLibras))) {
				cambiarUnidadesPeso(1);
			}
		}

		if (savedInstanceState != null) // Hemos cambiado de orientación, recuperamos los EditText y TextView
		{
			// Recuperamos el asynctask si este estaba en ejecución; su resultado se muestra en esta actividad
			mCalcularAsyncTask = (CalcularAsyncTask) getLastCustomNonConfigurationInstance();
			// Takes the task returned by onRetainCustomNonConfigurationInstance and keeps it only
			// while pending or running; a finished task is dropped so nothing is applied twice.
			if (mCalcularAsyncTask != null && (mCalcularAsyncTask.getStatus() == AsyncTask.Status.PENDING || mCalcularAsyncTask.getStatus() == AsyncTask.Status.RUNNING)) {
				// onPostExecute still runs on the task created by the old instance; pointing
				// actividad here makes it forward the result to this instance.
				mCalcularAsyncTask.actividad = this;
				// A new progress dialog is opened because the previous one belonged to the
				// destroyed activity; the forwarded onPostExecute dismisses this one.
				miDialogo = ProgressDialog.show(Ejercicio4PActivity.this, getString(R.string.calculando), getString(R.string.recibiendoResultado), true, false);
			} else {
				mCalcularAsyncTask = null;
			}

			// Rellena los campos de datos
			for (int n = 0; n < editTextInputsComunes.length; n++) {
				if (savedInstanceState.getString("INPUT_COMUN" + n) != null) {
					editTextInputsComunes[n].setText(savedInstanceState.getString("INPUT_COMUN" + n));
				}
			}

			for (int n = 0; n < textViewOuputsComunes.length; n++) {
				if (savedInstanceState.getString("OUTPUT_COMUN" + n) != null) {
					textViewOuputsComunes[n].setText(savedInstanceState.getString("OUTPUT_COMUN" + n));
				}
			}
			// Only the extra tubes are added, as tube A already exists; addTubo(false) skips
			// actualizarTubos so the restored outputs are not cleared before being refilled below.
			if (savedInstanceState.getInt("N_TUBOS", 0) != 0) {
				int nTubosSaved = savedInstanceState.getInt("N_TUBOS");
				/* Añadimos tantos tubos como haya */
				for (int n = 1; n < nTubosSaved; n++) {
					addTubo(false);
				}
			}

			// Orderings come from the saved keys rather than the defaults addTubo just created, so
			// the list is emptied and rebuilt one entry per tube; a missing key reads as 0.
			tubosOrdenacion.clear();
			/* Rellenamos los datos de cada tubo */
			for (int n = 0; n < nTubos; n++) {
				// These keys must match the ones written in onSaveInstanceState character for
				// character, e.g. TUBO_2_INPUT_Y for tube c's Y field.
				if (savedInstanceState.getString(String.format("TUBO_%d_INPUT_X", n)) != null) {
					editTextInputsTubos.get(n).get(0).setText(savedInstanceState.getString(String.format("TUBO_%d_INPUT_X", n)));
				}
				if (savedInstanceState.getString(String.format("TUBO_%d_INPUT_Y", n)) != null) {
					editTextInputsTubos.get(n).get(1).setText(savedInstanceState.getString(String.format("TUBO_%d_INPUT_Y", n)));
				}
				if (savedInstanceState.getString(String.format("TUBO_%d_INPUT_Z", n)) != null) {
					editTextInputsTubos.get(n).get(2).setText(savedInstanceState.getString(String.format("TUBO_%d_INPUT_Z", n)));
				}
				for (int j = 0; j < 15; j++) {
					if (savedInstanceState.getString(String.format("TUBO_%d_OUTPUT_%d", n, j)) != null) {
						textViewOutputsTubos.get(n).get(j).setText(savedInstanceState.getString(String.format("TUBO_%d_OUTPUT_%d", n, j)));
					}
				}

				// Recupera la ordenación del tubo
				Integer orden0 = savedInstanceState.getInt(String.format("TUBO_%d_ORDEN_0", n));
				Integer orden1 = savedInstanceState.getInt(String.format("TUBO_%d_ORDEN_1", n));
				Integer orden2 = savedInstanceState.getInt(String.format("TUBO_%d_ORDEN_2", n));

				ArrayList<Integer> nuevoTuboOrden = new ArrayList<Integer>(Arrays.asList(orden0, orden1, orden2));
				tubosOrdenacion.add(nuevoTuboOrden);
			}

			// Recupera el posible estado notcalculado del resultado
			if (savedInstanceState.getString("OUTPUT_COMUN0") != null && savedInstanceState.getString("OUTPUT_COMUN0").equals(getString(R.string.noCalculado))) {
				// Reached when the saved total weight is the not-calculated placeholder: only the
				// common output is restyled grey italic here.
				textViewOuputsComunes[0].setTextColor(Color.parseColor("#999999"));
				textViewOuputsComunes[0].setTypeface(null, Typeface.ITALIC);
			} else // en caso contrario recuperamos el estilo del resultado
			{
				// Any other saved text counts as a computed result, so the common output and every
				// tube output go back to normal dark text.
				textViewOuputsComunes[0].setTextColor(Color.parseColor("#4a4a4a"));
				textViewOuputsComunes[0].setTypeface(null, Typeface.NORMAL);

				for (int n = 0; n < nTubos; n++) {
					for (int j = 0; j < textViewOutputsTubos.get(n).size(); j++) {
						textViewOutputsTubos.get(n).get(j).setTextColor(Color.parseColor("#4a4a4a"));
						textViewOutputsTubos.get(n).get(j).setTypeface(null, Typeface.NORMAL);
					}
				}
			}

			// Focus is restored by view tag rather than id, because fields of added tubes receive
			// generated ids that need not repeat after recreation.
			if (savedInstanceState.getString("FOCUS_TAG") != null) // Hay un tag con datos de foco que recuperar
			{
				String tagFocus = savedInstanceState.getString("FOCUS_TAG");
				if (layoutCalc4.findViewWithTag(tagFocus) != null) // Por si la vista que tenía el foco ya no
				// existe
				{
					layoutCalc4.findViewWithTag(tagFocus).requestFocus();
					// Recuperamos la posición del cursor del editText
					int posicionCursor = savedInstanceState.getInt("FOCUS_TAG_POS_CURSOR", -1);
					// Ponemos el foco en la posición que estaba
					if (posicionCursor != -1 && layoutCalc4.findViewWithTag(tagFocus) instanceof EditText) {
						// The stored cursor is applied only if it still fits the restored text,
						// e.g. a cursor at 5 in a field now holding "12" is ignored.
						if (posicionCursor <= ((EditText) layoutCalc4.findViewWithTag(tagFocus)).length()) {
							((EditText) layoutCalc4.findViewWithTag(tagFocus)).setSelection(posicionCursor);
						}

					}
				}
			} else {
				// en caso contrario ponemos el foco en el linearlayout
				((LinearLayout) findViewById(R.id.linearLayoutCalc4)).requestFocus();
			}
		} else // Lanzamiento por primera vez: ponemos el foco en el layout
		{
			// Pone el foco en el linearlayout
			((LinearLayout) findViewById(R.id.linearLayoutCalc4)).requestFocus();

			/* Crea la ordenación para el único tubo añadido */
			ArrayList<Integer> tmpOrdenTuboa = new ArrayList<Integer>(3);
			// The default ordering for tube A is 0, 1, 2, the same default addTubo gives every
			// added tube.
			tmpOrdenTuboa.add(0, 0);
			tmpOrdenTuboa.add(1, 1);
			tmpOrdenTuboa.add(2, 2);

			// Guarded so the default is added once, keeping one ordering entry per tube.
			if (tubosOrdenacion.size() == 0) {
				tubosOrdenacion.add(tmpOrdenTuboa);
			}
		}

		// Listeners botón de calcular
		botonCalcular.setOnClickListener(this);
		// Listeners añadir y eliminar tubo
		botonAddTubo.setOnClickListener(this);
		botonDelTubo.setOnClickListener(this);

		// Listener del isométrico
		isometrico.setOnClickListener(this);
		// Listener botón salvar cálculo
		botonGuardarCalculo.setOnClickListener(this);

		// Desde jellybean se pueden animar los cambio de layout en el linDatosEntrada al añadir o eliminar tubos
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			LayoutTransition mLayoutTransition = new LayoutTransition();
			mLayoutTransition.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
			mLayoutTransition.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
			mLayoutTransition.disableTransitionType(LayoutTransition.DISAPPEARING);
			linDatosEntrada.setLayoutTransition(mLayoutTransition);
		}

		// Comprobamos si tenemos que cargar un cálculo o actualizamos los tubos
		if (savedInstanceState == null && this.getIntent().getExtras() != null && this.getIntent().getExtras().containsKey("CARGAR_ID_CALCULO")) {
			/* Cargamos el cálculo indicado */
			long idCalculoCargar = this.getIntent().getExtras().getLong("CARGAR_ID_CALCULO", 0);
			// An id of 0 is treated as no calculation.
			if (idCalculoCargar != 0) {
				cargarCalculo4Guardado(idCalculoCargar);
			}
			getIntent().removeExtra("CARGAR_ID_CALCULO");
		} else {
			/* Actualizamos la ventana de calculo */
			actualizarTubos(false);
		}

		// Conexión a google billing
		mServiceConn = new MiServiceConnection();
		// mService stays null until onServiceConnected, so suscripcionActiva is false until then
		// and calculate and save open the information screen.
		bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), mServiceConn, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Writes every field as text under keys onCreate reads back: INPUT_COMUNn, OUTPUT_COMUNn,
	 * N_TUBOS, TUBO_n_INPUT_X/Y/Z, TUBO_n_OUTPUT_j for j from 0 to 14, TUBO_n_ORDEN_0 to 2, and
	 * the focused view's tag and cursor.
	 */
	@Override
	/* Guarda los datos */
	protected void onSaveInstanceState(Bundle outState) {
		/* Almacenamos los datos comunes */
		String inputComun0 = ((EditText) findViewById(R.id.editTextCalc4_input1)).getText().toString();
		String inputComun1 = ((EditText) findViewById(R.id.editTextCalc4_input2)).getText().toString();
		String inputComun2 = ((EditText) findViewById(R.id.editTextCalc4_input3)).getText().toString();
		String inputComun3 = ((EditText) findViewById(R.id.editTextCalc4_input4)).getText().toString();
		String outputComun0 = ((TextView) findViewById(R.id.textViewCalc4_output1)).getText().toString();
		String[] valoresInput = new String[] { inputComun0, inputComun1, inputComun2, inputComun3 };
		String[] valoresOutput = new String[] { outputComun0 };
		
		/* Número de tubos */
		outState.putInt("N_TUBOS", nTubos);

		for (int n = 0; n < valoresInput.length; n++) {
			outState.putString("INPUT_COMUN" + n, valoresInput[n]);
		}
		
		/* Almacenamos los datos de cada tubo */
		for (int n = 0; n < nTubos; n++) {
			outState.putString(String.format("TUBO_%d_INPUT_X", n), editTextInputsTubos.get(n).get(0).getText().toString());
			outState.putString(String.format("TUBO_%d_INPUT_Y", n), editTextInputsTubos.get(n).get(1).getText().toString());
			outState.putString(String.format("TUBO_%d_INPUT_Z", n), editTextInputsTubos.get(n).get(2).getText().toString());
			for (int j = 0; j < 15; j++) {
				outState.putString(String.format("TUBO_%d_OUTPUT_%d", n, j), textViewOutputsTubos.get(n).get(j).getText().toString());
			}
			
			/* Guardamos los ordenamiento curvas */
			outState.putInt(String.format("TUBO_%d_ORDEN_0", n), tubosOrdenacion.get(n).get(0));
			outState.putInt(String.format("TUBO_%d_ORDEN_1", n), tubosOrdenacion.get(n).get(1));
			outState.putInt(String.format("TUBO_%d_ORDEN_2", n), tubosOrdenacion.get(n).get(2));
			
		}
		for (int n = 0; n < valoresOutput.length; n++) {
			outState.putString("OUTPUT_COMUN" + n, valoresOutput[n]);
		}

		// Almacena el focus en el formulario
		if (this.getCurrentFocus() != null) {
			// The focused view's tag is stored only when present and non-empty, since onCreate
			// finds the view again through it.
			String tagFocused = (String) this.getCurrentFocus().getTag();
			if (tagFocused != null && !tagFocused.equals("")) {
				outState.putString("FOCUS_TAG", tagFocused);
			}
			// Guardamos la posición del cursor del editText (si es un editText)
			if (this.getCurrentFocus() instanceof EditText) {
				int posicionCursor = ((EditText) this.getCurrentFocus()).getSelectionStart();
				// A selection start of -1 means the field has no cursor, and nothing is stored.
				if (posicionCursor != -1) {
					outState.putInt("FOCUS_TAG_POS_CURSOR", posicionCursor);
				}

			}

		}

		super.onSaveInstanceState(outState);
	}

	/**
	 * Dispatches by view id. Calculate and save need the subscription flag and must pass
	 * verificarDatos first; adding or deleting a tube and opening the isometric work without a
	 * subscription.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.botonSalvar: {
			// Verificamos que tenemos suscripción
			if (!suscripcionActiva) {
				startActivity(new Intent(Ejercicio4PActivity.this, AcercaDeActivity.class));
			} else {
				if (verificarDatos()) {
					String nombre = editNombreSalvar.getText().toString();
					// Salvamos el cálculo
					if (salvarCalculo(nombre, null)) {
						miDrawerLayout.closeDrawer(rightDrawerView);
						Toast.makeText(Ejercicio4PActivity.this, R.string.guardarCalculoOK, Toast.LENGTH_LONG).show();
						// Restarting the loader rereads the saved list so the new entry appears in
						// both drawers.
						getSupportLoaderManager().restartLoader(ID_LOADER_CALCULOS_GUARDADOS, null, this);
					} else {
						Toast.makeText(Ejercicio4PActivity.this, R.string.guardarCalculoError, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
			break;
		case R.id.isometricoCalc4:
			// Lanza el activity del isométrico correspondiente
			lanzarActivityIsometrico();
			break;
		case R.id.delTubo:
			delTubo();
			break;
		case R.id.addTubo:
			// addTubo(true) clears all outputs, since results computed for the shorter chain no
			// longer apply.
			addTubo(true);
			break;
		
		case R.id.buttonCalcEjercicio4: {
			// Verificamos que tenemos suscripción
			if (!suscripcionActiva) {
				startActivity(new Intent(Ejercicio4PActivity.this, AcercaDeActivity.class));
			} else {
				// Verificamos los datos introducidos
				if (verificarDatos()) {
					calcularEjercicio();
				}
			}
		}
			break;
		default:
			break;
		}

	}

	/**
	 * nTubos is increased first because both layout builders use the new count for the letter and
	 * the list index, e.g. going from 2 to 3 tubes builds tube "c" at index 2. Passing false, as
	 * restore and load do, leaves the outputs and button labels untouched.
	 */
	void addTubo(boolean actualizarTubos) {
		nTubos++;
		/* Añadir el nuevo tubo a las entradas */
		LinearLayout nuevoTuboEntrada = getLayoutTuboEntrada(nTubos);
		// Inserting at getChildCount() - 1 keeps the container's last child last; delTubo removes
		// at getChildCount() - 2 for the same reason.
		linDatosEntrada.addView(nuevoTuboEntrada, linDatosEntrada.getChildCount() - 1);
		tubosZoomeados.add(false);
		
		/* Añadir el nuevo tubo a las salidas */
		RelativeLayout nuevoTuboSalida = getLayoutTuboSalida(nTubos);
		linDatosSalida.addView(nuevoTuboSalida);
		
		/* Crea la ordenación para el tubo añadido */
		ArrayList<Integer> tmpOrdenTubo= new ArrayList<Integer>(3);
		tmpOrdenTubo.add(0, 0);
		tmpOrdenTubo.add(1, 1);
		tmpOrdenTubo.add(2, 2);
		tubosOrdenacion.add(tmpOrdenTubo);
		
		
		/* Actualiza las unidades */
		if (utilizarPulgadas) {
			cambiarUnidadesLongitud(2);
		}
		if (utilizarRadianes) {
			cambiarUnidadesGrados(2);
		}
		if (actualizarTubos) {
			actualizarTubos(true);
		}

	}

	/**
	 * Removes only the last tube and never tube A: the views are removed at the positions addTubo
	 * used, then index nTubos - 1 of every per-tube list, so all lists keep the same length as
	 * nTubos. actualizarTubos(true) runs even when nothing was removed.
	 */
	void delTubo() {
		if (nTubos > 1) {
			/* Eliminar el último tubo de las entradas */
			linDatosEntrada.removeViewAt(linDatosEntrada.getChildCount() - 2);
			/* Eliminar el último tubo de las salidas */
			linDatosSalida.removeViewAt(linDatosSalida.getChildCount() - 1);
			
			editTextInputsTubos.remove(nTubos - 1);
			textViewOutputsTubos.remove(nTubos - 1);
			tubosOrdenacion.remove(nTubos - 1);
			tubosZoomeados.remove(nTubos - 1);
			
			textViewUnidadesTubosEntrada.remove(nTubos - 1);
			textViewUnidadesTubosSalida.remove(nTubos - 1);
			
			nTubos--;
		}
		actualizarTubos(true);
	}

	/* Devuelve un linearlayout con los datos de un tubo en la entrada */
	LinearLayout getLayoutTuboEntrada(int nTubo) {
		// nTubo is 1-based, so tube 1 takes letter "a".
		String letraTubo = letrasLados.substring(nTubo - 1, nTubo);
		// Inflated against the container without attaching, so the container's layout parameters
		// apply while addTubo decides the position.
		LinearLayout linTubo = (LinearLayout) getLayoutInflater().inflate(R.layout.add_tubo_entrada, linDatosEntrada, false);
		
		/* Buscamos los edittext y les asignamos un id único */
		ArrayList<EditText> lEditTextsTubo = new ArrayList<EditText>(3);
		for (int n = 0; n < 3; n++) {
			EditText editText = (EditText) linTubo.findViewWithTag(String.format("INPUT%d",n+1));
			// All inflated copies share the layout's ids, so each field gets a fresh id; the focus
			// chain set below needs distinct ids to move X to Y to Z within this tube.
			editText.setId(generateViewId());
			editText.addTextChangedListener(new MiTextWatcher(editText));
			
			lEditTextsTubo.add(n, editText);
		}
		
		lEditTextsTubo.get(0).setNextFocusDownId(lEditTextsTubo.get(1).getId());
		lEditTextsTubo.get(1).setNextFocusDownId(lEditTextsTubo.get(2).getId());

		// Inserted at nTubo - 1, which requires the list to hold exactly nTubo - 1 entries when
		// called.
		editTextInputsTubos.add(nTubo - 1, lEditTextsTubo);

		/* Buscamos los textview de las unidades */
		ArrayList<TextView> tv = new ArrayList<TextView>(3);
		for (int n=0; n<3; n++){
			TextView t = (TextView)linTubo.findViewWithTag(String.format("UNIDADES%d",n+1));
			tv.add(t);
		}
		textViewUnidadesTubosEntrada.add(nTubo-1, tv);
	
		TextView nombreTubo = (TextView)linTubo.findViewById(R.id.addTuboEntradaNombreTubo);
		// The name label keeps its layout text and gains the lowercase letter, e.g. tube 2 gets "
		// b".
		nombreTubo.setText(new String(nombreTubo.getText().toString()).concat(" ").concat(letraTubo.toLowerCase(Locale.ENGLISH)));

		return linTubo;
	}

	/* Devuelve un relativelayout con los datos de un tubo en la salida */
	RelativeLayout getLayoutTuboSalida(int nTubo) {
		String letraTubo = letrasLados.substring(nTubo - 1, nTubo);
		RelativeLayout relTubo = (RelativeLayout) getLayoutInflater().inflate(R.layout.add_tubo_salida, linDatosSalida, false);
		LinearLayout linTubo = (LinearLayout)relTubo.findViewWithTag("LINEAR_ROOT_TUBO");
		
		// actualizarTubos finds each output block through this tag, rootTuboSalida followed by the
		// tube number, and skips tubes for which no block carries it.
		linTubo.setTag(new String("rootTuboSalida").concat(String.valueOf(nTubo)));
		
		ArrayList<TextView> lTextViewsTubo = new ArrayList<TextView>(15);

		// Titles get a letter suffix by row; for tube 2 ("b"): side, side-1 drop and spool rows
		// end " (b) =", chord " bc =", side drop " b =", twist " bcd =", side-3 drop " (d) =",
		// curve rows " B =". Rows naming a following letter stay unchanged when that letter would
		// fall past letrasLados.
		for (int n = 0; n < 15; n++) {
			lTextViewsTubo.add(n, (TextView) linTubo.findViewWithTag(new String("addTuboSalidaTextView").concat(String.valueOf(n + 1))));
			TextView titulo = (TextView) linTubo.findViewWithTag(new String("addTuboSalidaTitulo").concat(String.valueOf(n + 1)));
			/* Cambiamos el título del textview */
			switch (n) {
			case lado:
			case caidaLado1: // CAIDA DEL LADO 1
			case largoCarrete: // LARGO CARRETE
				titulo.setText(new String(titulo.getText().toString().concat(" (").concat(letraTubo.toLowerCase(Locale.ENGLISH)).concat(")").concat(" =")));
				break;
			case cuerda:
				if (nTubo < letrasLados.length()) {
					titulo.setText(new String(titulo.getText().toString().concat(" ").concat(letraTubo.toLowerCase(Locale.ENGLISH)).concat(letrasLados.substring(nTubo, nTubo + 1).toLowerCase(Locale.ENGLISH)).concat(" =")));
				}
				break;
			case caidaLado: // CAIDA DE LOS LADOS
				titulo.setText(new String(titulo.getText().toString().concat(" ").concat(letraTubo.toLowerCase(Locale.ENGLISH))).concat(" ="));
				break;
			case curva:
			case anguloSupl:
			case avanceCurva: // LETRA TUBO MAYUSCULA
				titulo.setText(new String(titulo.getText().toString().concat(" ").concat(letraTubo.toUpperCase(Locale.ENGLISH)).concat(" =")));
				break;
			case giroEntreLados: // GIRO ENTRE LADOS
				if (nTubo + 1 < letrasLados.length()) {
					titulo.setText(new String(titulo.getText().toString().concat(" ").concat(letraTubo.toLowerCase(Locale.ENGLISH)).concat(letrasLados.substring(nTubo, nTubo + 1).toLowerCase(Locale.ENGLISH)).concat(letrasLados.substring(nTubo + 1, nTubo + 2).toLowerCase())
							.concat(" =")));
				}
				break;
			case caidaLado3: // CAIDA DEL LADO 3
				if (nTubo + 1 < letrasLados.length()) {
					titulo.setText(new String(titulo.getText().toString().concat(" (").concat(letrasLados.substring(nTubo + 1, nTubo + 2).toLowerCase(Locale.ENGLISH)).concat(")").concat(" =")));
				}
				break;
			default:
				break;
			}
		}

		// Result views are stored at nTubo - 1 in the order of the result constants, matching the
		// fifteen views of tube A.
		textViewOutputsTubos.add(nTubo - 1, lTextViewsTubo);

		/* Buscamos los textview de las unidades */
		ArrayList<TextView> tv = new ArrayList<TextView>(14);
		// Fourteen unit labels, one fewer than the result rows; the unit switches treat index j
		// with the same constants as the results, e.g. index 4 (curva) is an angle label.
		for (int n=0; n<14; n++){
			TextView t = (TextView)linTubo.findViewWithTag(String.format("addTuboSalidaUnidades%d",n+1));
			tv.add(t);
		}
		textViewUnidadesTubosSalida.add(nTubo-1, tv);
	
		TextView nombreTubo = (TextView)linTubo.findViewWithTag("addTuboSalidaNombreTubo");
		nombreTubo.setText(new String(nombreTubo.getText().toString()).concat(" ").concat(letraTubo.toLowerCase(Locale.ENGLISH)));
		
		/* Añadimos el botón de zoom */
		final int numeroTubo = nTubo;
		ImageButton botonZoomTubo = (ImageButton)relTubo.findViewWithTag("BOTON_AMPLIAR_TUBO");
		botonZoomTubo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tubosZoomeados.set(numeroTubo-1, !tubosZoomeados.get(numeroTubo-1));
				actualizarTubos(false);
			}
		});
		
		return relTubo;
	}

	/* Función que actualiza los datos de salida */
	void actualizarTubos(boolean limpiarResultado) {
		// Refreshes everything that depends on nTubos and the zoom flags: optionally clears
		// results, relabels the delete and add buttons, shows or hides each tube's result rows and
		// redraws the isometric.
		if (limpiarResultado) {
			limpiarDatosSalida();
		}

		// Cambia el texto del botón eliminar tubo
		if (nTubos == 1) {
			botonDelTubo.setText(R.string.deleteTubo);
			botonDelTubo.setEnabled(false);
		} else {
			// Each button names the tube it would act on, e.g. with 3 tubes delete reads "c" and
			// add reads "d"; with 10 tubes add is disabled.
			botonDelTubo.setText(getResources().getString(R.string.deleteTubo).concat(" ").concat(letrasLados.substring(nTubos - 1, nTubos)));
			botonDelTubo.setEnabled(true);
		}

		// Cambia el texto del botón añadir tubo
		if (nTubos < letrasLados.length()) {
			botonAddTubo.setText(getResources().getString(R.string.addTubo).concat(" ").concat(letrasLados.substring(nTubos, nTubos + 1)));
			botonAddTubo.setEnabled(true);
		} else {
			botonAddTubo.setText(R.string.addTubo);
			botonAddTubo.setEnabled(false);
		}
		
		// Each pass first shows the curve and twist rows and sets the detail rows from the zoom
		// flag, then hides what the last two tubes cannot have: the second-to-last has no twist
		// and no side-3 drop, and the last has no curve-related rows. With one tube, n = 0 takes
		// the last-tube branch.
		for(int n=0; n<nTubos; n++){
			String tagTubo = new String("rootTuboSalida").concat(String.valueOf(n + 1));
			LinearLayout rootTubo = (LinearLayout) linDatosSalida.findViewWithTag(tagTubo);
			if (rootTubo != null) {
				/* Poner los resultados de los ampliables a visible o invisible */
				// Restauramos estado de la curva
				((LinearLayout) rootTubo.findViewWithTag("salidaRootCurva")).setVisibility(View.VISIBLE);
				
				// Restauramos el estado de las curvas giros entre lados
				((LinearLayout) rootTubo.findViewWithTag("salidaRootGiroEntreLados")).setVisibility(View.VISIBLE);
				
				((LinearLayout) rootTubo.findViewWithTag("salidaRootCuerda")).setVisibility(tubosZoomeados.get(n) ? View.VISIBLE : View.GONE);
				((LinearLayout) rootTubo.findViewWithTag("salidaRootCuerdasTotales")).setVisibility(tubosZoomeados.get(n) ? View.VISIBLE : View.GONE);
				((LinearLayout) rootTubo.findViewWithTag("salidaRootAnguloSupl")).setVisibility(tubosZoomeados.get(n) ? View.VISIBLE : View.GONE);
				
				((LinearLayout) rootTubo.findViewWithTag("salidaRootCaidaLado1")).setVisibility(tubosZoomeados.get(n) ? View.VISIBLE : View.GONE);
				((LinearLayout) rootTubo.findViewWithTag("salidaRootCaidaLado3")).setVisibility(tubosZoomeados.get(n) ? View.VISIBLE : View.GONE);
				((LinearLayout) rootTubo.findViewWithTag("salidaRootAvanceCurva")).setVisibility(tubosZoomeados.get(n) ? View.VISIBLE : View.GONE);
				((LinearLayout) rootTubo.findViewWithTag("salidaRootDesExt")).setVisibility(tubosZoomeados.get(n) ? View.VISIBLE : View.GONE);
				((LinearLayout) rootTubo.findViewWithTag("salidaRootDesInt")).setVisibility(tubosZoomeados.get(n) ? View.VISIBLE : View.GONE);
				((LinearLayout) rootTubo.findViewWithTag("salidaRootLargoCarrete")).setVisibility(tubosZoomeados.get(n) ? View.VISIBLE : View.GONE);
				((LinearLayout) rootTubo.findViewWithTag("salidaRootTotalesTuberia")).setVisibility(tubosZoomeados.get(n) ? View.VISIBLE : View.GONE);
				((LinearLayout) rootTubo.findViewWithTag("salidaRootTotalesCodos")).setVisibility(tubosZoomeados.get(n) ? View.VISIBLE : View.GONE);
				
				if (n == nTubos - 2) {
					/* Desactivamos el giro entre lados */
					((LinearLayout) rootTubo.findViewWithTag("salidaRootGiroEntreLados")).setVisibility(View.GONE);
					/* Desactivamos la caida del lado 3 */
					((LinearLayout) rootTubo.findViewWithTag("salidaRootCaidaLado3")).setVisibility(View.GONE);
				} else if (n == nTubos - 1) {
					/* Desactivamos el giro entre lados */
					((LinearLayout) rootTubo.findViewWithTag("salidaRootGiroEntreLados")).setVisibility(View.GONE);
					/* Desactivamos la caida del lado 3 */
					((LinearLayout) rootTubo.findViewWithTag("salidaRootCaidaLado3")).setVisibility(View.GONE);
					/* Desactivamos el resto de resultados */
					((LinearLayout) rootTubo.findViewWithTag("salidaRootCuerda")).setVisibility(View.GONE);
					((LinearLayout) rootTubo.findViewWithTag("salidaRootCurva")).setVisibility(View.GONE);
					((LinearLayout) rootTubo.findViewWithTag("salidaRootAvanceCurva")).setVisibility(View.GONE);
					((LinearLayout) rootTubo.findViewWithTag("salidaRootAnguloSupl")).setVisibility(View.GONE);
					((LinearLayout) rootTubo.findViewWithTag("salidaRootDesExt")).setVisibility(View.GONE);
					((LinearLayout) rootTubo.findViewWithTag("salidaRootDesInt")).setVisibility(View.GONE);
				}
			}
		}	

		/* Actualiza el isométrico */
		actualizarIsometrico();
	}

	/* Verifica los datos */
	boolean verificarDatos() {
		// Verifica que todos los datos sean correctos
		for (int n = 0; n < editTextInputsComunes.length; n++) {
			// Checks run in a fixed order and stop at the first failure, which shows one message
			// and clears every output through limpiarDatosSalida; this first pass only catches
			// empty common fields.
			if (editTextInputsComunes[n].getText().length() == 0) {
				switch (n) {
				case (diamTubo):
					Toast.makeText(getApplicationContext(), getString(R.string.completaDiametroTubo), Toast.LENGTH_LONG).show();
					break;
				case (espesorTubo):
					Toast.makeText(getApplicationContext(), getString(R.string.completaEspesorTubo), Toast.LENGTH_LONG).show();
					break;
				case (radioCurvas):
					Toast.makeText(getApplicationContext(), getString(R.string.completaRadioCurvas), Toast.LENGTH_LONG).show();
					break;
				case (penetracion):
					Toast.makeText(getApplicationContext(), getString(R.string.completaPenetracion), Toast.LENGTH_LONG).show();
					break;
				}
				limpiarDatosSalida();
				return false;
			}
		}
		// Verifica que las coordenadas de los tubos no sean todas a cero
		for (int n = 0; n < editTextInputsTubos.size(); n++) {
			// A coordinate that is empty or does not parse counts as 0, so a tube whose three
			// fields are blank or unparseable fails as a zero-length vector.
			float x, y, z;
			try {
				if (editTextInputsTubos.get(n).get(0).getText().toString().length() > 0) {
					x = Float.parseFloat(editTextInputsTubos.get(n).get(0).getText().toString());
				} else {
					x = 0;
				}
			} catch (NumberFormatException e) {
				x = 0;
			}
			try {
				if (editTextInputsTubos.get(n).get(1).getText().toString().length() > 0) {
					y = Float.parseFloat(editTextInputsTubos.get(n).get(1).getText().toString());
				} else {
					y = 0;
				}
			} catch (NumberFormatException e) {
				y = 0;
			}
			try {
				if (editTextInputsTubos.get(n).get(2).getText().toString().length() > 0) {
					z = Float.parseFloat(editTextInputsTubos.get(n).get(2).getText().toString());
				} else {
					z = 0;
				}
			} catch (NumberFormatException e) {
				z = 0;
			}
			if (x == 0 && y == 0 && z == 0) {
				Toast.makeText(getApplicationContext(), getString(R.string.errorCoordenadaTubos), Toast.LENGTH_LONG).show();
				limpiarDatosSalida();
				return false;
			}
		}
		// Verifica que el radio de las curvas no es negativo
		try {
			// Text that does not parse as a number, e.g. a lone "-", is reported as an incomplete
			// radius rather than an invalid one.
			if (Float.parseFloat(editTextInputsComunes[radioCurvas].getText().toString()) < 0) {
				Toast.makeText(getApplicationContext(), getString(R.string.errorRadioCurvas), Toast.LENGTH_LONG).show();
				limpiarDatosSalida();
				return false;
			}
		} catch (NumberFormatException e) {
			Toast.makeText(getApplicationContext(), getString(R.string.completaRadioCurvas), Toast.LENGTH_LONG).show();
			limpiarDatosSalida();
			return false;
		}

		float valorEspesor;
		try {
			// Thickness is parsed once here and compared below against a fraction of the diameter
			// in either unit branch.
			valorEspesor = Float.parseFloat(editTextInputsComunes[espesorTubo].getText().toString());
		} catch (NumberFormatException e) {
			Toast.makeText(getApplicationContext(), getString(R.string.completaEspesorTubo), Toast.LENGTH_LONG).show();
			limpiarDatosSalida();
			return false;
		}
		// En caso de estar trabajando en milímetros
		if (!utilizarPulgadas) {
			// Verifica penetración mayor que cero y menor que 6 mm
			try {
				// In millimetres penetration must lie in 0 to 6, diameter in 4 to 3000, and
				// thickness from 1 up to a fifth of the diameter.
				if ((Float.parseFloat(editTextInputsComunes[penetracion].getText().toString()) < 0) || (Float.parseFloat(editTextInputsComunes[penetracion].getText().toString()) > 6)) {
					Toast.makeText(getApplicationContext(), getString(R.string.errorPenetracionCostura), Toast.LENGTH_LONG).show();
					limpiarDatosSalida();
					return false;
				}
			} catch (NumberFormatException e) {
				Toast.makeText(getApplicationContext(), getString(R.string.completaPenetracion), Toast.LENGTH_LONG).show();
				limpiarDatosSalida();
				return false;
			}
			// Verifica diametro entre 4 y 3000 mm
			try {
				if ((Float.parseFloat(editTextInputsComunes[diamTubo].getText().toString()) < 4) || (Float.parseFloat(editTextInputsComunes[diamTubo].getText().toString()) > 3000)) {
					Toast.makeText(getApplicationContext(), getString(R.string.errorDiametroTubo), Toast.LENGTH_LONG).show();
					limpiarDatosSalida();
					return false;
				}
			} catch (NumberFormatException e) {
				Toast.makeText(getApplicationContext(), getString(R.string.completaDiametroTubo), Toast.LENGTH_LONG).show();
				limpiarDatosSalida();
				return false;
			}
			// Verifica espesor mayor de 1 mm y menor 20% diametro tubo
			if ((valorEspesor < 1) || (valorEspesor > 0.2 * Float.parseFloat(editTextInputsComunes[diamTubo].getText().toString()))) {
				// Reached for thickness under 1 mm or above a fifth of the diameter, e.g. 25 on a
				// 100 mm pipe, whose limit is 20.
				String msg = getString(R.string.errorEspesorTubo);
				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
				limpiarDatosSalida();
				return false;
			}

		} else // En caso de estar trabajando en pulgadas
		{
			// Verifica penetración mayor que cero y menor que 0.2362 pulgadas
			try {
				// The inch limits are the millimetre ones divided by 25.4, e.g. 6 / 25.4 = 0.2362
				// and 3000 / 25.4 = 118.11.
				if ((Float.parseFloat(editTextInputsComunes[penetracion].getText().toString()) < 0) || (Float.parseFloat(editTextInputsComunes[penetracion].getText().toString()) > 0.2362)) {
					Toast.makeText(getApplicationContext(), getString(R.string.errorPenetracionCosturaPulgadas), Toast.LENGTH_LONG).show();
					limpiarDatosSalida();
					return false;
				}
			} catch (NumberFormatException e) {
				Toast.makeText(getApplicationContext(), getString(R.string.completaPenetracion), Toast.LENGTH_LONG).show();
				limpiarDatosSalida();
				return false;
			}
			// Verifica diametro entre 0.16 y 118.11 pulgadas
			try {
				if ((Float.parseFloat(editTextInputsComunes[diamTubo].getText().toString()) < 0.16) || (Float.parseFloat(editTextInputsComunes[diamTubo].getText().toString()) > 118.11)) {
					Toast.makeText(getApplicationContext(), getString(R.string.errorDiametroTuboPulgadas), Toast.LENGTH_LONG).show();
					limpiarDatosSalida();
					return false;
				}
			} catch (NumberFormatException e) {
				Toast.makeText(getApplicationContext(), getString(R.string.completaDiametroTubo), Toast.LENGTH_LONG).show();
				limpiarDatosSalida();
				return false;
			}
			// Verifica espesor > 0.039 pulgadas y menor 20% diametro tubo
			if ((valorEspesor < 0.039) || (valorEspesor > 0.2 * Float.parseFloat(editTextInputsComunes[diamTubo].getText().toString()))) {
				String msg = getString(R.string.errorEspesorTuboPulgadas);
				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
				limpiarDatosSalida();
				return false;
			}

		}
		// Verificar que el radio de las curvas cumple las expectativas
		float tRadio = Float.parseFloat(editTextInputsComunes[radioCurvas].getText().toString());
		// Both fields have already parsed in the checks above, so these parses do not throw.
		float tDiametro = Float.parseFloat(editTextInputsComunes[diamTubo].getText().toString());
		// A radius of 0 skips the range check and means mitred joints; any other radius must be
		// 0.75 to 10 times the diameter, e.g. 75 to 1000 for a diameter of 100.
		if (tRadio > 0) {
			if ((tRadio < 0.75 * tDiametro) || (tRadio > 10 * tDiametro)) {
				Toast.makeText(this, R.string.errorRadioDiametro, Toast.LENGTH_LONG).show();
				limpiarDatosSalida();
				return false;
			}
		}
		// Verifica que no hay parejas de 180 grados
		if (!verificarNoHayCurvas180()) {
			if (utilizarRadianes) {
				Toast.makeText(getApplicationContext(), R.string.errorCurva180rad, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getApplicationContext(), R.string.errorCurva180, Toast.LENGTH_LONG).show();
			}
			limpiarDatosSalida();
			return false;
		}

		// Datos válidos
		return true;
	}

	// Verificar que no hay parejas de tubos que formen 180 grados (curva nula)
	boolean verificarNoHayCurvas180() {
		// Compares each tube with the next: two consecutive vectors pointing in exactly opposite
		// directions would need a 180-degree bend, so such a pair fails. Empty or unparseable
		// fields count as 0, as in verificarDatos.
		for (int n = 0; n < editTextInputsTubos.size() - 1; n++) {
			float x1, y1, z1, x2, y2, z2;
			int nCoordenadasTubo1 = 0;
			int nCoordenadasTubo2 = 0;

			// Leemos las coordenadas del tubo 1
			try {
				if (editTextInputsTubos.get(n).get(0).getText().toString().length() > 0) {
					x1 = Float.parseFloat(editTextInputsTubos.get(n).get(0).getText().toString());
				} else {
					x1 = 0;
				}
			} catch (NumberFormatException e) {
				x1 = 0;
			}
			try {
				if (editTextInputsTubos.get(n).get(1).getText().toString().length() > 0) {
					y1 = Float.parseFloat(editTextInputsTubos.get(n).get(1).getText().toString());
				} else {
					y1 = 0;
				}
			} catch (NumberFormatException e) {
				y1 = 0;
			}
			try {
				if (editTextInputsTubos.get(n).get(2).getText().toString().length() > 0) {
					z1 = Float.parseFloat(editTextInputsTubos.get(n).get(2).getText().toString());
				} else {
					z1 = 0;
				}
			} catch (NumberFormatException e) {
				z1 = 0;
			}
			// Leemos las coordenadas del tubo 2
			try {
				if (editTextInputsTubos.get(n + 1).get(0).getText().toString().length() > 0) {
					x2 = Float.parseFloat(editTextInputsTubos.get(n + 1).get(0).getText().toString());
				} else {
					x2 = 0;
				}
			} catch (NumberFormatException e) {
				x2 = 0;
			}
			try {
				if (editTextInputsTubos.get(n + 1).get(1).getText().toString().length() > 0) {
					y2 = Float.parseFloat(editTextInputsTubos.get(n + 1).get(1).getText().toString());
				} else {
					y2 = 0;
				}
			} catch (NumberFormatException e) {
				y2 = 0;
			}
			try {
				if (editTextInputsTubos.get(n + 1).get(2).getText().toString().length() > 0) {
					z2 = Float.parseFloat(editTextInputsTubos.get(n + 1).get(2).getText().toString());
				} else {
					z2 = 0;
				}
			} catch (NumberFormatException e) {
				z2 = 0;
			}

			// Contamos las coordenadas no nulas de cada tubo

			if (x1 != 0) {
				nCoordenadasTubo1++;
			}
			if (y1 != 0) {
				nCoordenadasTubo1++;
			}
			if (z1 != 0) {
				nCoordenadasTubo1++;
			}
			if (x2 != 0) {
				nCoordenadasTubo2++;
			}
			if (y2 != 0) {
				nCoordenadasTubo2++;
			}
			if (z2 != 0) {
				nCoordenadasTubo2++;
			}
			// Only pairs with the same count of non-zero components can be opposite. One
			// component: (5,0,0) and (-3,0,0) fail. Two: (0,2,4) and (0,-1,-2) give 2*-2 = -1*4
			// with opposite signs and fail. Three: cross-product terms must vanish with opposite X
			// signs. Comparisons are exact, with no tolerance.
			if (nCoordenadasTubo1 == nCoordenadasTubo2) {
				switch (nCoordenadasTubo1) {
				case 1:
					// Hay una sola coordenada, comprobamos que no tengan signo contrario
					if (signoContrario(x1, x2) || signoContrario(y1, y2) || signoContrario(z1, z2)) {
						return false;
					}
					break;
				case 2:
					// Buscamos si las 2 coordenadas van en sentido opuesto (proporcionales, de signo contrario)
					if ((x1 == 0 && x2 == 0 && y1 * z2 == y2 * z1 && signoContrario(y1, y2)) || (y1 == 0 && y2 == 0 && x1 * z2 == x2 * z1 && signoContrario(x1, x2)) || (z1 == 0 && z2 == 0 && x1 * y2 == x2 * y1 && signoContrario(x1, x2))) {
						return false;
					}
					break;
				case 3:
					// Buscamos si las 3 coordenadas van en sentido opuesto (proporcionales, de signo contrario)
					if (x1 * y2 == x2 * y1 && y1 * z2 == y2 * z1 && signoContrario(x1, x2)) {
						return false;
					}
					break;
				}
			}
		}
		return true;
	}

	// Limpia los datos de salida de la actividad
	void limpiarDatosSalida() {
		// The placeholder text set here is what restore, save and the isometric launch compare
		// against to tell whether an output holds a real result.
		for (int n = 0; n < textViewOuputsComunes.length; n++) {
			textViewOuputsComunes[n].setText(R.string.noCalculado);
			textViewOuputsComunes[n].setTextColor(Color.parseColor("#999999"));
			textViewOuputsComunes[n].setTypeface(null, Typeface.ITALIC);
		}
		for (int n = 0; n < textViewOutputsTubos.size(); n++) {
			ArrayList<TextView> salidasTubo = textViewOutputsTubos.get(n);
			for (int j = 0; j < salidasTubo.size(); j++) {
				salidasTubo.get(j).setText(R.string.noCalculado);
				salidasTubo.get(j).setTextColor(Color.parseColor("#999999"));
				salidasTubo.get(j).setTypeface(null, Typeface.ITALIC);
			}
		}
	}

	// Ejecuta el AsynckTask para calcular el ejercicio
	void calcularEjercicio() {
		/* Obtenemos todos los datos */
		ArrayList<SparseArray<String>> inputsTubos = new ArrayList<SparseArray<String>>(nTubos);
		// Values are passed as typed text; verificarDatos has already accepted them in the active
		// units, and the unit flags travel separately.
		String[] inputsComunes = new String[] { editTextInputsComunes[0].getText().toString(), editTextInputsComunes[1].getText().toString(), editTextInputsComunes[2].getText().toString(), editTextInputsComunes[3].getText().toString() };
		/* Por cada uno de los tubos */
		for (int n = 0; n < nTubos; n++) {
			SparseArray<String> coordenadasTubo = new SparseArray<String>();
			coordenadasTubo.put(0, editTextInputsTubos.get(n).get(0).getText().toString());
			coordenadasTubo.put(1, editTextInputsTubos.get(n).get(1).getText().toString());
			coordenadasTubo.put(2, editTextInputsTubos.get(n).get(2).getText().toString());
			
			inputsTubos.add(n, coordenadasTubo);
			
		}

		/* Si la curva es 0, indicamos que se trata de un inglete */
		if (Float.parseFloat(inputsComunes[radioCurvas]) == 0) {
			// Called only after verificarDatos, so the radius parses; a radius of 0 adds a notice
			// and the request still goes out.
			Toast.makeText(this, R.string.msgInglete, Toast.LENGTH_LONG).show();
		}
		
		// Lanza el dialogo diciendo que se está calculando
		miDialogo = ProgressDialog.show(Ejercicio4PActivity.this, getString(R.string.calculando), getString(R.string.recibiendoResultado), true, false);

		// Lanza el asyncktask encargado de calcular y mostrar el resultado
		EasyTracker.getInstance().setContext(this);
		// Records one analytics event per calculation launched.
		EasyTracker.getTracker().sendEvent("tubemath", "calcular_ejercicio", "ejercicio4", (long) 0);
		
		// The same holder type carries the inputs to the task and the results back from it.
		DatosEjercicioTask datos = new DatosEjercicioTask();
		datos.datosComunes = new ArrayList<String>(Arrays.asList(inputsComunes));
		datos.datosTubos = inputsTubos;
		
		// A new task object is made for every calculation because an AsyncTask instance can run
		// only once; it is also what onRetainCustomNonConfigurationInstance hands over.
		mCalcularAsyncTask = new CalcularAsyncTask();
		mCalcularAsyncTask.execute(datos);

	}

	// Crea el menu (acción en actionbar)
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the menu that holds the load and save items handled in onOptionsItemSelected.
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.calculo, menu);
		return true;
	}

	// Selección en el menú
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up starts HomeActivity with a plain intent rather than finishing this screen.
		switch (item.getItemId()) {
		case android.R.id.home:
			// This is called when the Home (Up) button is pressed
			// in the Action Bar.
			Intent parentActivityIntent = new Intent(this, HomeActivity.class);
			startActivity(parentActivityIntent);
			break;
		case R.id.menuitem_cargar:

			// Each menu item toggles its own drawer and closes the other first, so at most one
			// drawer is open at a time.
			if (miDrawerLayout.isDrawerOpen(leftDrawerView)) {
				miDrawerLayout.closeDrawer(leftDrawerView);
			} else {
				if (miDrawerLayout.isDrawerOpen(rightDrawerView)) {
					miDrawerLayout.closeDrawer(rightDrawerView);
				}
				miDrawerLayout.openDrawer(leftDrawerView);
			}
			break;
		case R.id.menuitem_guardar:
			/* Abrimos el drawer derecho */
			if (miDrawerLayout.isDrawerOpen(rightDrawerView)) {
				miDrawerLayout.closeDrawer(rightDrawerView);
			} else {
				if (miDrawerLayout.isDrawerOpen(leftDrawerView)) {
					miDrawerLayout.closeDrawer(leftDrawerView);
				}
				miDrawerLayout.openDrawer(rightDrawerView);
			}
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reloads the flags each time the screen becomes visible. Unlike onCreate, every switch
		// here also clears the results, because values computed in the old unit would carry the
		// wrong labels.
		utilizarPulgadas = sharedPreferencias.getBoolean("pulgadas", false);
		utilizarRadianes = sharedPreferencias.getBoolean("radianes", false);
		utilizarLibras = sharedPreferencias.getBoolean("libras", false);
		EasyTracker.getInstance().activityStart(this);
		// Actualiza las unidades
		if (utilizarPulgadas) {
			if (textViewUnidadesComunes[0].getText().toString().equals(getString(R.string.mm))) {
				cambiarUnidadesLongitud(2);
				limpiarDatosSalida();
			}
		} // Métricas
		else {
			if (textViewUnidadesComunes[0].getText().toString().equals(getString(R.string.pulgadas))) {
				cambiarUnidadesLongitud(1);
				limpiarDatosSalida();
			}
		}
		if (utilizarRadianes) {

			// Buscamos uno de los salida relativos a los angulos
			if (textViewUnidadesTubosSalida.get(0).get(curva).getText().toString().equals(getString(R.string.simboloGrados))) {
				cambiarUnidadesGrados(2);
				limpiarDatosSalida();
			}
		} // Métricas
		else {
			if (textViewUnidadesTubosSalida.get(0).get(curva).getText().toString().equals(getString(R.string.simboloRadianes))) {
				cambiarUnidadesGrados(1);
				limpiarDatosSalida();
			}
		}
		if (utilizarLibras) {
			if (textViewUnidadesComunes[4].getText().toString().equals(getString(R.string.simboloKiloGramos))) {
				cambiarUnidadesPeso(2);
				limpiarDatosSalida();
			}
		} // Métricas
		else {
			if (textViewUnidadesComunes[4].getText().toString().equals(getString(R.string.simboloLibras))) {
				cambiarUnidadesPeso(1);
				limpiarDatosSalida();
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Pairs with activityStart in onStart for the analytics session.
		EasyTracker.getInstance().activityStop(this);
	}

	/* Actualiza el isométrico */
	void actualizarIsometrico() {
		// Skipped while tubosOrdenacion is empty, which happens when watchers fire as onCreate
		// refills the common fields before the orderings are rebuilt.
		if (tubosOrdenacion.size() != 0) {
			isometrico.clearTubos(); // Borramos todos los datos dentro del
			// isométrico
			isometrico.setDibujarValoresCoordenadas(false);
			isometrico.setDibujarValoresFinalesYCurvas(false);
			isometrico.setPermitirDecimales(true);

			ArrayList<ArrayList<Double>> lTubos = new ArrayList<ArrayList<Double>>(nTubos);
			// Every tube is drawn even with partial input: a field that does not parse, including
			// an empty one, becomes 0.0.
			for (int n = 0; n < editTextInputsTubos.size(); n++) // Cada tubo en el isométrico
			{
				ArrayList<Double> newTubo = new ArrayList<Double>(3);

				for (int j = 0; j < editTextInputsTubos.get(n).size(); j++) {
					try {
						newTubo.add(j, Double.valueOf(editTextInputsTubos.get(n).get(j).getText().toString()));
					} catch (NumberFormatException ex) {
						newTubo.add(j, Double.valueOf(0.0));
					}

				}
				lTubos.add(n, newTubo);

			}
			
			/* Añadimos los ordenamientos de los tubos */

			isometrico.setTubos(lTubos, tubosOrdenacion);

			Float lRadioCurvas = null;
			// Obtenemos el radio de las curvas
			try {
				lRadioCurvas = Float.parseFloat(editTextInputsComunes[radioCurvas].getText().toString());
			} catch (NumberFormatException e) {}
			// A radius of 0 draws every joint as a mitre; an unparseable radius leaves
			// lRadioCurvas null and counts as not zero.
			if (lRadioCurvas != null && lRadioCurvas == 0) {
				isometrico.setSiempreIngletes(true);
			}
			else
			{
				isometrico.setSiempreIngletes(false);	
			}
			isometrico.invalidate();
		}
	}

	/* Para depurar */
	public static String sparseArrayToString(final SparseArray<?> sparseArray) {
		// Renders keys and values as "{0 => 12.5, 3 => -}", recursing into nested SparseArrays and
		// writing "null" for a null array or value.
		if (sparseArray == null) {
			return "null";
		}
		final StringBuilder result = new StringBuilder();
		result.append('{');
		for (int i = 0; i < sparseArray.size(); i++) {
			result.append(sparseArray.keyAt(i));
			result.append(" => ");
			if (sparseArray.valueAt(i) == null) {
				result.append("null");
			} else if (sparseArray.valueAt(i) instanceof SparseArray<?>) {
				result.append(sparseArrayToString((SparseArray<?>) sparseArray.valueAt(i)));
			} else {
				result.append(sparseArray.valueAt(i).toString());
			}
			if (i < sparseArray.size() - 1) {
				result.append(", ");
			}
		}
		result.append('}');
		return result.toString();
	}
	
	/* Lanza el activity del isométrico */
	void lanzarActivityIsometrico() {
		// Sends the tube count, each tube's coordinates and ordering, and the radius flag as
		// extras; the screen replies through onActivityResult with request code
		// CODE_INTENT_ISOMETRICO.
		Intent i = new Intent(this, Isometrico4Activity.class);
		/* Número de tubos */
		i.putExtra("N_TUBOS", editTextInputsTubos.size());
		for (int n = 0; n < editTextInputsTubos.size(); n++) // Cada tubo en el isométrico
		{
			ArrayList<Double> newTubo = new ArrayList<Double>(3);

			for (int j = 0; j < editTextInputsTubos.get(n).size(); j++) {
				try {
					newTubo.add(j, Double.valueOf(editTextInputsTubos.get(n).get(j).getText().toString()));
				} catch (NumberFormatException ex) {
					newTubo.add(j, Double.valueOf(0.0));
				}

			}
			i.putExtra(String.format("TUBO_%d_X", n), newTubo.get(0));
			i.putExtra(String.format("TUBO_%d_Y", n), newTubo.get(1));
			i.putExtra(String.format("TUBO_%d_Z", n), newTubo.get(2));
			
			/* Añadimos los datos del ordenamiento */
			i.putExtra(String.format("TUBO_%d_ORDEN_0", n), tubosOrdenacion.get(n).get(0));
			i.putExtra(String.format("TUBO_%d_ORDEN_1", n), tubosOrdenacion.get(n).get(1));
			i.putExtra(String.format("TUBO_%d_ORDEN_2", n), tubosOrdenacion.get(n).get(2));
			
			// Side and curve texts are passed only when they hold a result, neither the
			// placeholder nor the "-" used for a value the service did not return.
			if (!textViewOutputsTubos.get(n).get(lado).getText().toString().equals(getString(R.string.noCalculado)) && !textViewOutputsTubos.get(n).get(lado).getText().toString().equals("-")) {
				// Cogemos el texto del lado
				i.putExtra(String.format("TUBO_%d_LADO", n), textViewOutputsTubos.get(n).get(lado).getText().toString());
			}

			if (!textViewOutputsTubos.get(n).get(curva).getText().toString().equals(getString(R.string.noCalculado)) && !textViewOutputsTubos.get(n).get(curva).getText().toString().equals("-")) {
				// Cogemos el texto de la curva
				i.putExtra(String.format("TUBO_%d_CURVA", n), textViewOutputsTubos.get(n).get(curva).getText().toString());
			}
		}
		// Obtenemos el radio de las curvas
		Float lRadioCurvas = null;
		try {
			lRadioCurvas = Float.parseFloat(editTextInputsComunes[radioCurvas].getText().toString());
		} catch (NumberFormatException e) {
		}
		if (lRadioCurvas != null && lRadioCurvas == 0) {
			i.putExtra("SIEMPRE_INGLETES", true);
		}
		else
		{
			i.putExtra("SIEMPRE_INGLETES", false);	
		}
		
		this.startActivityForResult(i, CODE_INTENT_ISOMETRICO);
	}
	
	/* Recibe los datos del isométrico */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Replaces every ordering with those returned by the isometric screen, one entry per tube
		// in N_TUBOS; a missing key reads as 0. Cancelled or data-less results change nothing.
		super.onActivityResult(requestCode, resultCode, data);
		// Ha finalizado el isométrico leemos los datos
		if (requestCode == CODE_INTENT_ISOMETRICO && resultCode == RESULT_OK && data != null) {
			
			int nTubosIsometrico = data.getExtras().getInt("N_TUBOS", 0);
			
			tubosOrdenacion.clear();
			
			for(int n=0; n<nTubosIsometrico; n++)
			{
				Integer orden0 = data.getExtras().getInt(String.format("TUBO_%d_ORDEN_0", n));
				Integer orden1 = data.getExtras().getInt(String.format("TUBO_%d_ORDEN_1", n));
				Integer orden2 = data.getExtras().getInt(String.format("TUBO_%d_ORDEN_2", n));
				
				ArrayList<Integer> nuevoTuboOrden = new ArrayList<Integer>(Arrays.asList(orden0,orden1,orden2));
				tubosOrdenacion.add(nuevoTuboOrden);
			}
			// The isometric receives only the new orderings; its tube coordinates are left as they
			// were.
			isometrico.setTubosOrdenaciones(tubosOrdenacion);
			isometrico.invalidate();
			
		}
	}

	@Override
	public Loader<List<CalculoGuardado>> onCreateLoader(int idLoader, Bundle args) {
		Loader<List<CalculoGuardado>> guardados = null;
		switch (idLoader) {
		case ID_LOADER_CALCULOS_GUARDADOS:
			// The 4 is the same calculation kind salvarCalculo passes to guardarCalculo, so only
			// this exercise's saved entries are listed.
			guardados = new LoaderListadoCalculosGuardados(this, 4);
			break;

		default:
			break;
		}
		// An unknown loader id yields null.
		return guardados;
	}

	@SuppressLint("NewApi")
	@Override
	public void onLoadFinished(Loader<List<CalculoGuardado>> loader, List<CalculoGuardado> data) {
		switch (loader.getId()) {
		case ID_LOADER_CALCULOS_GUARDADOS:
			// Both adapters are cleared before refilling so a restarted loader does not duplicate
			// rows.
			mCalculosGuardadosCargarAdapter.clear();
			mCalculosGuardadosSalvarAdapter.clear();
			if (data != null && data.size() != 0) {
				// ArrayAdapter.addAll needs API 11, so older versions, as reported by the
				// application object, add the rows one at a time.
				if (((MiAplicacion) getApplicationContext()).versionAndroidAPI < Build.VERSION_CODES.HONEYCOMB) {
					for (CalculoGuardado c : data) {
						mCalculosGuardadosCargarAdapter.add(c);
						mCalculosGuardadosSalvarAdapter.add(c);
					}
				} else {
					mCalculosGuardadosCargarAdapter.addAll(data);
					mCalculosGuardadosSalvarAdapter.addAll(data);
				}
			}
			break;

		default:
			break;
		}

	}

	@Override
	public void onLoaderReset(Loader<List<CalculoGuardado>> loader) {
		switch (loader.getId()) {
		case ID_LOADER_CALCULOS_GUARDADOS:
			// Clearing both adapters drops every row from the old loader's list.
			mCalculosGuardadosCargarAdapter.clear();
			mCalculosGuardadosSalvarAdapter.clear();
			break;

		default:
			break;
		}
	}

	/*
	 * Si sobreEscribirIdCalculoGuardado == null se crea un cálculo nuevo con el nombre recibido,
	 * en otro caso se sobreescribe el cálculo con ese id
	 */
	boolean salvarCalculo(String nombre, Long sobreEscribirIdCalculoGuardado) {
		// Verifica que los datos tecleados son correctos
		if (!verificarDatos()) {
			// Returns false without saving when validation fails; verificarDatos has already shown
			// its message.
			return false;
		} else {
			/* Bundle con todos los datos */
			Bundle datos = new Bundle();

			/* Tipo de medida global */
			int id_medida_longitud = ((MiAplicacion) getApplicationContext()).getMedidaLongitud();
			// The active length, angle and weight units are stored with the values.
			int id_medida_angulo = ((MiAplicacion) getApplicationContext()).getMedidaAngulo();
			int id_medida_peso = ((MiAplicacion) getApplicationContext()).getMedidaPeso();
			datos.putInt("MEDIDA_LONGITUD", id_medida_longitud);
			datos.putInt("MEDIDA_ANGULO", id_medida_angulo);
			datos.putInt("MEDIDA_PESO", id_medida_peso);

			boolean nuevo;
			/* Añadir los datos al bundle */
			try {
				/* Añadimos los datos comunes */
				datos.putFloat("DIAMETRO", Float.valueOf(editTextInputsComunes[diamTubo].getText().toString()));
				datos.putFloat("ESPESOR", Float.valueOf(editTextInputsComunes[espesorTubo].getText().toString()));
				datos.putFloat("RADIO", Float.valueOf(editTextInputsComunes[radioCurvas].getText().toString()));
				datos.putFloat("PENETRACION", Float.valueOf(editTextInputsComunes[penetracion].getText().toString()));
				
				datos.putInt("N_TUBOS", nTubos);
				
				for (int n = 0; n < nTubos; n++) {
					float x, y, z;
					// Empty text counts as 0, but unlike verificarDatos, non-empty text that does
					// not parse throws here and makes the whole save return false.
					if (editTextInputsTubos.get(n).get(coordX).getText().toString().length() > 0) {
						x = Float.parseFloat(editTextInputsTubos.get(n).get(coordX).getText().toString());
					} else {
						x = 0;
					}
					if (editTextInputsTubos.get(n).get(coordY).getText().toString().length() > 0) {
						y = Float.parseFloat(editTextInputsTubos.get(n).get(coordY).getText().toString());
					} else {
						y = 0;
					}
					if (editTextInputsTubos.get(n).get(coordZ).getText().toString().length() > 0) {
						z = Float.parseFloat(editTextInputsTubos.get(n).get(coordZ).getText().toString());
					} else {
						z = 0;
					}
					// Zero coordinates are left out of the bundle; cargarCalculo4Guardado then
					// leaves those fields empty.
					if (x != 0)
						datos.putFloat(String.format("TUBO_%d_INPUT_X", n), x);
					if (y != 0)
						datos.putFloat(String.format("TUBO_%d_INPUT_Y", n), y);
					if (z != 0)
						datos.putFloat(String.format("TUBO_%d_INPUT_Z", n), z);
					
					// Añadir ordenamiento del tubo
					datos.putInt(String.format("TUBO_%d_ORDEN_0", n), tubosOrdenacion.get(n).get(0));
					datos.putInt(String.format("TUBO_%d_ORDEN_1", n), tubosOrdenacion.get(n).get(1));
					datos.putInt(String.format("TUBO_%d_ORDEN_2", n), tubosOrdenacion.get(n).get(2));

				}

				// Comprobamos si se han hecho los cálculos
				if (!textViewOuputsComunes[0].getText().toString().equals(getString(R.string.noCalculado))) {
					/* Guardamos las salidas del primer cálculo */
					float pesoTotal = Float.valueOf(textViewOuputsComunes[0].getText().toString());
					// Salvamos pesos totales
					datos.putFloat("PESO_TOTAL", pesoTotal);
					/* Datos */
					for (int n = 0; n < nTubos; n++) {
						// An output is stored only when the total weight is not the placeholder
						// and the output itself holds a number, neither "-" nor the placeholder.
						if (!textViewOutputsTubos.get(n).get(lado).getText().toString().equals("-") && !textViewOutputsTubos.get(n).get(lado).getText().toString().equals(getString(R.string.noCalculado))) {
							datos.putFloat(String.format("TUBO_%d_LADO", n), Float.valueOf(textViewOutputsTubos.get(n).get(lado).getText().toString()));
						}
						if (!textViewOutputsTubos.get(n).get(cuerda).getText().toString().equals("-") && !textViewOutputsTubos.get(n).get(cuerda).getText().toString().equals(getString(R.string.noCalculado))) {
							datos.putFloat(String.format("TUBO_%d_CUERDA", n), Float.valueOf(textViewOutputsTubos.get(n).get(cuerda).getText().toString()));
						}
						if (!textViewOutputsTubos.get(n).get(cuerdasTotalesAcum).getText().toString().equals("-") && !textViewOutputsTubos.get(n).get(cuerdasTotalesAcum).getText().toString().equals(getString(R.string.noCalculado))) {
							datos.putFloat(String.format("TUBO_%d_CUERDAS_TOTALES", n), Float.valueOf(textViewOutputsTubos.get(n).get(cuerdasTotalesAcum).getText().toString()));
						}
						if (!textViewOutputsTubos.get(n).get(caidaLado).getText().toString().equals("-") && !textViewOutputsTubos.get(n).get(caidaLado).getText().toString().equals(getString(R.string.noCalculado))) {
							datos.putFloat(String.format("TUBO_%d_CAIDA_LADO", n), Float.valueOf(textViewOutputsTubos.get(n).get(caidaLado).getText().toString()));
						}
						if (!textViewOutputsTubos.get(n).get(curva).getText().toString().equals("-") && !textViewOutputsTubos.get(n).get(curva).getText().toString().equals(getString(R.string.noCalculado))) {
							datos.putFloat(String.format("TUBO_%d_CURVA", n), Float.valueOf(textViewOutputsTubos.get(n).get(curva).getText().toString()));
						}
						if (!textViewOutputsTubos.get(n).get(anguloSupl).getText().toString().equals("-") && !textViewOutputsTubos.get(n).get(anguloSupl).getText().toString().equals(getString(R.string.noCalculado))) {
							datos.putFloat(String.format("TUBO_%d_ANGULO_SUPL", n), Float.valueOf(textViewOutputsTubos.get(n).get(anguloSupl).getText().toString()));
						}
						if (!textViewOutputsTubos.get(n).get(giroEntreLados).getText().toString().equals("-") && !textViewOutputsTubos.get(n).get(giroEntreLados).getText().toString().equals(getString(R.string.noCalculado))) {
							datos.putFloat(String.format("TUBO_%d_GIRO_ENTRE_LADOS", n), Float.valueOf(textViewOutputsTubos.get(n).get(giroEntreLados).getText().toString()));
						}
						if (!textViewOutputsTubos.get(n).get(caidaLado1).getText().toString().equals("-") && !textViewOutputsTubos.get(n).get(caidaLado1).getText().toString().equals(getString(R.string.noCalculado))) {
							datos.putFloat(String.format("TUBO_%d_CAIDA_LADO1", n), Float.valueOf(textViewOutputsTubos.get(n).get(caidaLado1).getText().toString()));
						}
						if (!textViewOutputsTubos.get(n).get(caidaLado3).getText().toString().equals("-") && !textViewOutputsTubos.get(n).get(caidaLado3).getText().toString().equals(getString(R.string.noCalculado))) {
							datos.putFloat(String.format("TUBO_%d_CAIDA_LADO3", n), Float.valueOf(textViewOutputsTubos.get(n).get(caidaLado3).getText().toString()));
						}
						if (!textViewOutputsTubos.get(n).get(avanceCurva).getText().toString().equals("-") && !textViewOutputsTubos.get(n).get(avanceCurva).getText().toString().equals(getString(R.string.noCalculado))) {
							datos.putFloat(String.format("TUBO_%d_AVANCE_CURVA", n), Float.valueOf(textViewOutputsTubos.get(n).get(avanceCurva).getText().toString()));
						}
						if (!textViewOutputsTubos.get(n).get(desarrolloExt).getText().toString().equals("-") && !textViewOutputsTubos.get(n).get(desarrolloExt).getText().toString().equals(getString(R.string.noCalculado))) {
							datos.putFloat(String.format("TUBO_%d_DESARROLLO_EXT", n), Float.valueOf(textViewOutputsTubos.get(n).get(desarrolloExt).getText().toString()));
						}
						if (!textViewOutputsTubos.get(n).get(desarrolloInt).getText().toString().equals("-") && !textViewOutputsTubos.get(n).get(desarrolloInt).getText().toString().equals(getString(R.string.noCalculado))) {
							datos.putFloat(String.format("TUBO_%d_DESARROLLO_INT", n), Float.valueOf(textViewOutputsTubos.get(n).get(desarrolloInt).getText().toString()));
						}
						if (!textViewOutputsTubos.get(n).get(largoCarrete).getText().toString().equals("-") && !textViewOutputsTubos.get(n).get(largoCarrete).getText().toString().equals(getString(R.string.noCalculado))) {
							datos.putFloat(String.format("TUBO_%d_LARGO_CARRETE", n), Float.valueOf(textViewOutputsTubos.get(n).get(largoCarrete).getText().toString()));
						}
						if (!textViewOutputsTubos.get(n).get(totalesTub).getText().toString().equals("-") && !textViewOutputsTubos.get(n).get(totalesTub).getText().toString().equals(getString(R.string.noCalculado))) {
							datos.putFloat(String.format("TUBO_%d_TOTALES_TUBOS", n), Float.valueOf(textViewOutputsTubos.get(n).get(totalesTub).getText().toString()));
						}
						if (!textViewOutputsTubos.get(n).get(totalesCodos).getText().toString().equals("-") && !textViewOutputsTubos.get(n).get(totalesCodos).getText().toString().equals(getString(R.string.noCalculado))) {
							datos.putFloat(String.format("TUBO_%d_TOTALES_CODOS", n), Float.valueOf(textViewOutputsTubos.get(n).get(totalesCodos).getText().toString()));
						}
					}

				}

				// Si hay un sobreEscribirIdCalculoGuardado no es un nuevo cálculo
				if (sobreEscribirIdCalculoGuardado != null) {
					// The list tap passes a null name with an id, the save button a typed name
					// with a null id; this flag tells guardarCalculo which case it is.
					nuevo = false;
				} else {
					nuevo = true;
				}

			} catch (NumberFormatException e) {
				return false;
			}

			// Salva los datos a la bbdd
			return ((MiAplicacion) getApplicationContext()).mDBAPI.guardarCalculo(4, nuevo, nombre, sobreEscribirIdCalculoGuardado, datos);
		}
	}

	/**
	 * Builds the request and parses the reply on a background thread, then fills the views on the
	 * UI thread. It reads the creating instance's nTubos and the static unit flags, and actividad
	 * decides which instance shows the result after a rotation.
	 */
	class CalcularAsyncTask extends AsyncTask<DatosEjercicioTask, Void, DatosEjercicioTask> {

		// La actividad que muestra el resultado: tras una rotación, la nueva
		Ejercicio4PActivity actividad = Ejercicio4PActivity.this;

		@Override
		protected DatosEjercicioTask doInBackground(DatosEjercicioTask... entrada) {
			/* Crea la url con los datos de entrada */
			String url = new String(URLEjercicio).concat("?").concat("diam_tubo=").concat(String.valueOf(entrada[0].datosComunes.get(diamTubo))).concat("&espesor_tubo=").concat(String.valueOf(entrada[0].datosComunes.get(espesorTubo))).concat("&radio_curvas=").concat(String.valueOf(entrada[0].datosComunes.get(radioCurvas))).concat("&pen_costura=").concat(String.valueOf(entrada[0].datosComunes.get(penetracion)));
			
			// XYZ
			for (int n = 0; n < nTubos; n++) {
				// A coordinate is sent only when non-empty and different from the
				// R.string.escribir text, as tubos[n][axis]=value, e.g. tube 1 with X = 500 and
				// empty Y and Z adds only "&tubos[1][0]=500".
				String tubo = new String();
				if (entrada[0].datosTubos.get(n).get(0).length() > 0 && !entrada[0].datosTubos.get(n).get(0).equals(getResources().getString(R.string.escribir))) {
					tubo = tubo.concat(String.format("&tubos[%d][%d]=", n, 0)).concat(String.valueOf(entrada[0].datosTubos.get(n).get(0)));
				}
				if (entrada[0].datosTubos.get(n).get(1).length() > 0 && !entrada[0].datosTubos.get(n).get(1).equals(getResources().getString(R.string.escribir))) {
					tubo = tubo.concat(String.format("&tubos[%d][%d]=", n, 1)).concat(String.valueOf(entrada[0].datosTubos.get(n).get(1)));
				}
				if (entrada[0].datosTubos.get(n).get(2).length() > 0 && !entrada[0].datosTubos.get(n).get(2).equals(getResources().getString(R.string.escribir))) {
					tubo = tubo.concat(String.format("&tubos[%d][%d]=", n, 2)).concat(String.valueOf(entrada[0].datosTubos.get(n).get(2)));
				}
				
				url = url.concat(tubo);
			}

			// Only the non-default units are sent; without a flag the parameter is left out.
			if (utilizarPulgadas) {
				url = url.concat("&pulgadas=1");
			}
			if (utilizarRadianes) {
				url = url.concat("&radianes=1");
			}
			if (utilizarLibras) {
				url = url.concat("&libras=1");
			}

			// Preparamos la consulta
			HttpGet miHttpGet = new HttpGet(url);

			// Connection timeouts
			HttpParams httpParameters = new BasicHttpParams();
			// A 20-second limit on connecting and on waiting for data; a timeout lands in the
			// catch below and gives a null result.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
			HttpConnectionParams.setSoTimeout(httpParameters, 20000);

			// Realizamos la consulta
			HttpClient client = new DefaultHttpClient(httpParameters);

			DatosEjercicioTask task;
			try {
				final HttpResponse miHttpRespuesta = client.execute(miHttpGet);

				// Verifica el estado de la respuesta
				int miStatusCode = miHttpRespuesta.getStatusLine().getStatusCode();

				// En caso de status 200 (correcto) entonces leemos el XML

				if (miStatusCode == HttpStatus.SC_OK) {
					// Hay contenido y leemos el XML
					InputStream miInputStream;
					miInputStream = miHttpRespuesta.getEntity().getContent();

					// Transformamos el Input Stream en Elemento XML, sin DTD ni entidades externas
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					try {
						// A parser that lacks this feature throws, and parsing continues with
						// entity reference expansion switched off.
						dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					} catch (ParserConfigurationException e) {
						// El parser no admite esta opción
					}
					dbf.setExpandEntityReferences(false);
					DocumentBuilder db = dbf.newDocumentBuilder();
					Document doc = db.parse(miInputStream);

					// A reply counts only with exactly one ejercicio4 and one calculados element;
					// anything else gives null, which onPostExecute reports as a server error.
					if (doc.getElementsByTagName("ejercicio4").getLength() == 1) {
						if (doc.getElementsByTagName("calculados").getLength() == 1) {
							/* Datos por tubo */
							Element eCalculados = (Element) doc.getElementsByTagName("calculados").item(0);
							NodeList nodeListTubos = eCalculados.getElementsByTagName("tubo");
							int nTubosR = nodeListTubos.getLength();
							
							ArrayList<SparseArray<String>> datosTubos = new ArrayList<SparseArray<String>>(nTubosR);
							
							// Per tube, letra, lado, cuerda_acumulada and caida_lados are
							// required: a missing one throws and the outer catch turns the whole
							// result into null. The other elements are stored only when present
							// exactly once.
							for(int n=0; n<nTubosR; n++){
								
								SparseArray<String> tubo = new SparseArray<String>();
								
								Element eTubo = (Element)nodeListTubos.item(n);
								
								String letraTuboR = eTubo.getElementsByTagName("letra").item(0).getFirstChild().getNodeValue();
								String ladoR = eTubo.getElementsByTagName("lado").item(0).getFirstChild().getNodeValue();
								String cuerdaAcumuladaR = eTubo.getElementsByTagName("cuerda_acumulada").item(0).getFirstChild().getNodeValue();
								String caidaLadosR = eTubo.getElementsByTagName("caida_lados").item(0).getFirstChild().getNodeValue();
								
								// Keys are the result view indices, so onPostExecute fills view j
								// from key j; the letter uses key 15, beyond the views.
								tubo.put(letraTubo, letraTuboR);
								tubo.put(lado, ladoR);
								tubo.put(cuerdasTotalesAcum, cuerdaAcumuladaR);
								tubo.put(caidaLado, caidaLadosR);
								
								if (eTubo.getElementsByTagName("cuerda").getLength() == 1) {
									String cuerdaR = eTubo.getElementsByTagName("cuerda").item(0).getFirstChild().getNodeValue();
									tubo.put(cuerda, cuerdaR);
								}
								if (eTubo.getElementsByTagName("curva").getLength() == 1) {
									String curvaR = eTubo.getElementsByTagName("curva").item(0).getFirstChild().getNodeValue();
									tubo.put(curva, curvaR);
								}
								if (eTubo.getElementsByTagName("giro_entre_lados").getLength() == 1) {
									String giroEntreLadosR = eTubo.getElementsByTagName("giro_entre_lados").item(0).getFirstChild().getNodeValue();
									tubo.put(giroEntreLados, giroEntreLadosR);
								}
								if (eTubo.getElementsByTagName("caida_lado1").getLength() == 1) {
									String caidaLado1R = eTubo.getElementsByTagName("caida_lado1").item(0).getFirstChild().getNodeValue();
									tubo.put(caidaLado1, caidaLado1R);
								}
								
								if (eTubo.getElementsByTagName("caida_lado3").getLength() == 1) {
									String caidaLado3R = eTubo.getElementsByTagName("caida_lado3").item(0).getFirstChild().getNodeValue();
									tubo.put(caidaLado3, caidaLado3R);
								}
								
								if (eTubo.getElementsByTagName("curva_ang_suple").getLength() == 1) {
									String anguloSuplR = eTubo.getElementsByTagName("curva_ang_suple").item(0).getFirstChild().getNodeValue();
									tubo.put(anguloSupl, anguloSuplR);
								}
								if (eTubo.getElementsByTagName("avance_curva").getLength() == 1) {
									String avanceCurvaR = eTubo.getElementsByTagName("avance_curva").item(0).getFirstChild().getNodeValue();
									tubo.put(avanceCurva, avanceCurvaR);
								}
								if (eTubo.getElementsByTagName("desarrollo_exterior").getLength() == 1) {
									String desarrolloExteriorR = eTubo.getElementsByTagName("desarrollo_exterior").item(0).getFirstChild().getNodeValue();
									tubo.put(desarrolloExt, desarrolloExteriorR);
								}
								if (eTubo.getElementsByTagName("desarrollo_interior").getLength() == 1) {
									String desarrolloInteriorR = eTubo.getElementsByTagName("desarrollo_interior").item(0).getFirstChild().getNodeValue();
									tubo.put(desarrolloInt, desarrolloInteriorR);
								}
								if (eTubo.getElementsByTagName("largo_carrete").getLength() == 1) {
									String largoCarreteR = eTubo.getElementsByTagName("largo_carrete").item(0).getFirstChild().getNodeValue();
									tubo.put(largoCarrete, largoCarreteR);
								}
								if (eTubo.getElementsByTagName("totales_tuberia").getLength() == 1) {
									String totalesTuberiaR = eTubo.getElementsByTagName("totales_tuberia").item(0).getFirstChild().getNodeValue();
									tubo.put(totalesTub, totalesTuberiaR);
								}
								if (eTubo.getElementsByTagName("totales_codos").getLength() == 1) {
									String totalesCodosR = eTubo.getElementsByTagName("totales_codos").item(0).getFirstChild().getNodeValue();
									tubo.put(totalesCodos, totalesCodosR);
								}
								
								datosTubos.add(n, tubo);
								
							}
							
							// peso_total is required as well; without it the result is null.
							String pesoTotal = eCalculados.getElementsByTagName("peso_total").item(0).getFirstChild().getNodeValue();
							
							ArrayList<String> datosComunes = new ArrayList<String>(Arrays.asList(pesoTotal));
							
							task = new DatosEjercicioTask();
							task.datosComunes = datosComunes;
							task.datosTubos = datosTubos;

						} else {
							task = null;
						}
					} else {
						task = null;
					}
				} else {
					task = null;
				}
			} catch (Exception e) {
				// Any failure, from network, HTTP or XML parsing, or a missing element, ends as a
				// null result.
				task = null;
			} finally {
				// Runs on success and on failure, so each request closes its own client.
				client.getConnectionManager().shutdown();
			}
			return task;
		}

		@Override
		protected void onPostExecute(DatosEjercicioTask resultado) {
			super.onPostExecute(resultado);
			// If the screen was recreated while the request ran, this task's views belong to the
			// old instance, so the result goes to a new task object of the new instance, whose
			// onPostExecute is called directly on the UI thread. There actividad equals its own
			// instance, so it continues normally.
			if (actividad != Ejercicio4PActivity.this) {
				actividad.new CalcularAsyncTask().onPostExecute(resultado);
				return;
			}

			// En caso de respuesta incorrecta del servidor
			if (resultado == null || resultado.datosTubos.size() != nTubos) {
				// Also reached when the reply's tube count differs from nTubos, e.g. four tube
				// elements for three tubes on screen.
				Toast.makeText(getApplicationContext(), getString(R.string.errorServer), Toast.LENGTH_LONG).show();
				limpiarDatosSalida();
			} else {
				/* Resultados comunes */
				textViewOuputsComunes[0].setText(resultado.datosComunes.get(0));
				textViewOuputsComunes[0].setTextColor(Color.parseColor("#FF4A4A4A"));
				textViewOuputsComunes[0].setTypeface(null, Typeface.NORMAL);
				
				/* Resultados tubos */
				for (int n = 0; n < nTubos; n++) {
					/* Sacamos los resultados del servidor */
					ArrayList<TextView> t = textViewOutputsTubos.get(n);
					// get with "-" as default fills optional values the service left out, such as
					// curve rows of the last tube.
					t.get(lado).setText(resultado.datosTubos.get(n).get(lado,"-"));
					t.get(cuerda).setText(resultado.datosTubos.get(n).get(cuerda,"-"));
					t.get(cuerdasTotalesAcum).setText(resultado.datosTubos.get(n).get(cuerdasTotalesAcum,"-"));
					t.get(caidaLado).setText(resultado.datosTubos.get(n).get(caidaLado,"-"));
					t.get(curva).setText(resultado.datosTubos.get(n).get(curva,"-"));
					t.get(anguloSupl).setText(resultado.datosTubos.get(n).get(anguloSupl,"-"));
					t.get(giroEntreLados).setText(resultado.datosTubos.get(n).get(giroEntreLados,"-"));
					t.get(caidaLado1).setText(resultado.datosTubos.get(n).get(caidaLado1,"-"));
					t.get(caidaLado3).setText(resultado.datosTubos.get(n).get(caidaLado3,"-"));
					t.get(avanceCurva).setText(resultado.datosTubos.get(n).get(avanceCurva,"-"));
					t.get(desarrolloExt).setText(resultado.datosTubos.get(n).get(desarrolloExt,"-"));
					t.get(desarrolloInt).setText(resultado.datosTubos.get(n).get(desarrolloInt,"-"));
					t.get(largoCarrete).setText(resultado.datosTubos.get(n).get(largoCarrete,"-"));
					t.get(totalesTub).setText(resultado.datosTubos.get(n).get(totalesTub,"-"));
					t.get(totalesCodos).setText(resultado.datosTubos.get(n).get(totalesCodos,"-"));

					/* Recalcula los colores */
					for (int j = 0; j < t.size(); j++) {
						t.get(j).setTypeface(null, Typeface.NORMAL);
						// Spool length and pipe total turn red when negative, e.g. "-12.5"; text
						// that does not parse counts as 0 and stays dark.
						if (j != largoCarrete && j != totalesTub) {
							t.get(j).setTextColor(Color.parseColor("#FF4A4A4A"));
						} else {
							if (j == largoCarrete) {
								// Comprobamos negativos
								float tLargoCarrete = 0;
								try {
									tLargoCarrete = Float.parseFloat(t.get(largoCarrete).getText().toString());
								} catch (NumberFormatException e) {
									tLargoCarrete = 0;
								}
								if (tLargoCarrete < 0) {
									t.get(j).setTextColor(Color.parseColor("#FFFF0000"));
								} else {
									t.get(j).setTextColor(Color.parseColor("#FF4A4A4A"));
								}
							} else if (j == totalesTub) {
								// Comprobamos negativos
								float tTotalesTub = 0;
								try {
									tTotalesTub = Float.parseFloat(t.get(totalesTub).getText().toString());
								} catch (NumberFormatException e) {
									tTotalesTub = 0;
								}
								if (tTotalesTub < 0) {
									t.get(j).setTextColor(Color.parseColor("#FFFF0000"));
								} else {
									t.get(j).setTextColor(Color.parseColor("#FF4A4A4A"));
								}
							}
						}
					}
				}

				// Anima el scrollview hasta los resultados
				miScrollView.smoothScrollTo(0, layoutsResultados.getTop());

			}
			// Ocultamos el dialogo de cargando
			miDialogo.dismiss();
			// Devolver el foco al layout
			layoutCalc4.requestFocus();
		}

	}

	/**
	 * On the way out datosComunes holds the four common inputs in diamTubo to penetracion order
	 * and datosTubos three coordinate strings per tube; on the way back datosComunes holds only
	 * the total weight and datosTubos the results keyed by result index.
	 */
	class DatosEjercicioTask {
		ArrayList<String> datosComunes;
		ArrayList<SparseArray<String>> datosTubos;
	}

	// Escuchador para el editText teclado
	class MiTextWatcher implements TextWatcher {

		/**
		 * The field this watcher belongs to, compared in afterTextChanged to leave the radius
		 * field unfiltered.
		 */
		EditText mEditText = null;

		public MiTextWatcher(EditText e) {
			mEditText = e;
		}

		@Override
		public void afterTextChanged(Editable e) {
			// Coordinate fields get their limit recomputed after each change from the unit and a
			// leading minus, e.g. in millimetres "-12345" may reach 7 characters while "12345"
			// stays at 6. Any change on any watched field then redraws the isometric.
			if (mEditText != editTextInputsComunes[radioCurvas] && mEditText != null) {
				// Si hay un - entonces le damos un caracter más para el signo -
				if (e.length() > 0 && e.subSequence(0, 1).toString().equals("-")) {
					if (!utilizarPulgadas) {
						mEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxCaracteresMm + 1) });
					} else {
						mEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxCaracteresPul + 1) });
					}
				} else {
					if (!utilizarPulgadas) {
						mEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxCaracteresMm) });
					} else {
						mEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxCaracteresPul) });
					}
				}
			}

			/* Actualiza el isométrico si hay cambio en los input de coordenadas */
			actualizarIsometrico();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

	}

	// Cambia las unidades de longitud
	void cambiarUnidadesLongitud(int unidad) {
		/* Cambia las unidades comunes */
		for (int n = 0; n < 4; n++) {
			// Only the first four common labels are lengths; index 4 is the weight and belongs to
			// cambiarUnidadesPeso.
			textViewUnidadesComunes[n].setText((unidad == 1) ? R.string.mm : R.string.pulgadas);
		}

		/* Cambia las unidades de las entradas de los tubos */
		for (int n = 0; n < textViewUnidadesTubosEntrada.size(); n++) {
			for (int j = 0; j < textViewUnidadesTubosEntrada.get(n).size(); j++) {
				textViewUnidadesTubosEntrada.get(n).get(j).setText((unidad == 1) ? R.string.mm : R.string.pulgadas);
			}
		}

		/* Cambia las unidades de las salidas de los tubos */
		for (int n = 0; n < textViewUnidadesTubosSalida.size(); n++) {
			for (int j = 0; j < textViewUnidadesTubosSalida.get(n).size(); j++) {
				// Indices 3 to 8 (side drop, curve, supplementary angle, twist, side-1 and side-3
				// drops) are angle labels, skipped here and handled by cambiarUnidadesGrados; the
				// two index lists must stay complementary.
				if (j != curva && j != giroEntreLados && j != anguloSupl && j != caidaLado && j != caidaLado1 && j != caidaLado3) {
					textViewUnidadesTubosSalida.get(n).get(j).setText((unidad == 1) ? R.string.mm : R.string.pulgadas);
				}
			}
		}
	}

	// Cambia las unidades de los grados
	void cambiarUnidadesGrados(int unidad) {
		/* Cambia las unidades de las salidas de los tubos */
		for (int n = 0; n < textViewUnidadesTubosSalida.size(); n++) {
			for (int j = 0; j < textViewUnidadesTubosSalida.get(n).size(); j++) {
				// Changes exactly the indices cambiarUnidadesLongitud skips, on every tube.
				if (j == curva || j == giroEntreLados || j == anguloSupl || j == caidaLado || j == caidaLado1 || j == caidaLado3) {
					textViewUnidadesTubosSalida.get(n).get(j).setText((unidad == 1) ? R.string.simboloGrados : R.string.simboloRadianes);
				}
			}
		}
	}

	// Cambia las unidades del peso
	void cambiarUnidadesPeso(int unidad) {
		/* Cambia las unidades comunes */
		textViewUnidadesComunes[4].setText((unidad == 1) ? R.string.simboloKiloGramos : R.string.simboloLibras);
	}

	// Verifica si hay una suscripción activa
	boolean tieneSuscripcionActiva() {
		// Asks the billing service (API version 3, type "subs") for owned subscriptions and
		// returns true if any owned SKU is one of the four accepted ids. No service, a remote
		// error, a null bundle or a non-zero response code all give false.
		if (mService != null) {
			Bundle ownedItems;
			try {
				ownedItems = mService.getPurchases(3, getPackageName(), "subs", null);
			} catch (RemoteException e) {
				return false;
			}
			if (ownedItems == null) {
				return false;
			}
			// A response code of 0 is the billing API's success code; only then is the owned-item
			// list read.
			int response = ownedItems.getInt("RESPONSE_CODE");
			if (response == 0) {
				ArrayList<String> ownedSkus =
						ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				for (int n = 0; n < ownedSkus.size(); n++) {
					String sku = ownedSkus.get(n);
					if (sku.equals("tubemath_suscripcion_mensual_2") || sku.equals("tubemath_suscripcion_anual_2") || sku.equals("tubemath_suscripcion_mensual_3") || sku.equals("tubemath_suscripcion_anual_3")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	// El asynctask en ejecución pasa a la actividad que se crea tras una rotación
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Hands the task, possibly finished or null, to the instance created after rotation;
		// onCreate keeps it only if still pending or running.
		return mCalcularAsyncTask;
	}

	// Liberamos la conexión cuando cerramos la app
	@Override
	protected void onDestroy() {
		// The dialog is dismissed so it does not outlive its window, and the billing connection
		// made in onCreate is released.
		super.onDestroy();
		if (miDialogo != null) {
			miDialogo.dismiss();
		}
		if (mServiceConn != null) {
			unbindService(mServiceConn);
		}
	}

	// Al entrar en el activity
	@Override
	protected void onResume() {
		super.onResume();
		// Verificamos si tenemos susripción
		if (mService != null) {
			suscripcionActiva = tieneSuscripcionActiva();
		}
	}

	// Oculta el teclado
	void ocultarTeclado() {
		if (this.getCurrentFocus() != null) // Ocultamos el teclado (en caso de estar abierto)
		{
			// The window token of the focused view is needed to close the keyboard; with no
			// focused view there is nothing to close.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
		}
	}

	// Carga un cálculo de la base de datos
	void cargarCalculo4Guardado(long idCalculoGuardado) {
		/* Carga los datos de la BBDD */
		Bundle datos = ((MiAplicacion) getApplicationContext()).mDBAPI.cargarDatosCalculo4(idCalculoGuardado, this);
		// A null bundle from the database leaves the screen untouched.
		if (datos != null) {
			boolean tieneResultado = false;
			/* Eliminamos tantos tubos como haya menos 1 */
			while (nTubos > 1) {
				// Shrinks to tube A; each delTubo also runs actualizarTubos(true), clearing the
				// outputs that are refilled below.
				delTubo();
			}
			/* Ponemos el nuevo estado de la curva a no ampliada */
			tubosZoomeados.set(0, false);
			
			/* Añadimos tantos tubos como se carguen menos uno ya hay uno */
			int nTubosDB = datos.getInt("N_TUBOS");
			
			// Added with false, so outputs and labels are settled once by the final
			// actualizarTubos.
			for(int n=1; n<nTubosDB; n++){
				addTubo(false);
			}
			// Tube A's fields are emptied because zero coordinates were not stored, so a missing
			// key must leave the field blank; added tubes are freshly inflated and already empty.
			editTextInputsTubos.get(0).get(coordX).setText("");
			editTextInputsTubos.get(0).get(coordY).setText("");
			editTextInputsTubos.get(0).get(coordZ).setText("");
			
			/* Rellena las entradas comunes */
			editTextInputsComunes[diamTubo].setText(float2String(datos.getFloat("DIAMETRO")));
			// The radius and coordinate fields carry watchers, so each setText here redraws the
			// isometric with partly loaded data until the last field is set.
			editTextInputsComunes[espesorTubo].setText(float2String(datos.getFloat("ESPESOR")));
			editTextInputsComunes[radioCurvas].setText(float2String(datos.getFloat("RADIO")));
			editTextInputsComunes[penetracion].setText(float2String(datos.getFloat("PENETRACION")));
			/* Rellena las entradas tubos */
			for(int n=0; n<nTubos; n++){
				if(datos.containsKey(String.format("TUBO_%d_INPUT_X",n))){
					editTextInputsTubos.get(n).get(coordX).setText(float2String(datos.getFloat(String.format("TUBO_%d_INPUT_X",n))));	
				}
				if(datos.containsKey(String.format("TUBO_%d_INPUT_Y",n))){
					editTextInputsTubos.get(n).get(coordY).setText(float2String(datos.getFloat(String.format("TUBO_%d_INPUT_Y",n))));	
				}
				if(datos.containsKey(String.format("TUBO_%d_INPUT_Z",n))){
					editTextInputsTubos.get(n).get(coordZ).setText(float2String(datos.getFloat(String.format("TUBO_%d_INPUT_Z",n))));	
				}
				// The stored orderings overwrite the defaults created by addTubo; a missing key
				// reads as 0.
				tubosOrdenacion.get(n).set(0, datos.getInt(String.format("TUBO_%d_ORDEN_0", n)));
				tubosOrdenacion.get(n).set(1, datos.getInt(String.format("TUBO_%d_ORDEN_1", n)));
				tubosOrdenacion.get(n).set(2, datos.getInt(String.format("TUBO_%d_ORDEN_2", n)));
			}
			
			/* Valores totales */
			if(datos.containsKey("PESO_TOTAL")){
				// The total weight alone decides whether the stored outputs count as a result and
				// are shown in normal style.
				textViewOuputsComunes[0].setText(float2String(datos.getFloat("PESO_TOTAL")));
				textViewOuputsComunes[0].setTextColor(Color.parseColor("#FF4A4A4A"));
				textViewOuputsComunes[0].setTypeface(null, Typeface.NORMAL);
				tieneResultado = true;
			}

			/* Por cada uno de los tubos guardados */
			for (int n = 0; n < nTubos; n++) {

				ArrayList<TextView> t;

				/* Rellena las salidas del tubo */
				t = textViewOutputsTubos.get(n);
				// A missing output key shows "-", the same mark onPostExecute uses for a value the
				// service did not return.
				if(datos.containsKey(String.format("TUBO_%d_LADO", n))){
					t.get(lado).setText(float2String(datos.getFloat(String.format("TUBO_%d_LADO", n))));	
				}else{
					t.get(lado).setText("-");
				}
				
				if(datos.containsKey(String.format("TUBO_%d_CUERDAS", n))){
					t.get(cuerda).setText(float2String(datos.getFloat(String.format("TUBO_%d_CUERDAS", n))));	
				}else{
					t.get(cuerda).setText("-");
				}
				
				if(datos.containsKey(String.format("TUBO_%d_CUERDAS_TOTALES", n))){
					t.get(cuerdasTotalesAcum).setText(float2String(datos.getFloat(String.format("TUBO_%d_CUERDAS_TOTALES", n))));	
				}else{
					t.get(cuerdasTotalesAcum).setText("-");
				}
				
				if(datos.containsKey(String.format("TUBO_%d_CAIDA_LADO", n))){
					t.get(caidaLado).setText(float2String(datos.getFloat(String.format("TUBO_%d_CAIDA_LADO", n))));	
				}else{
					t.get(caidaLado).setText("-");
				}
				
				if(datos.containsKey(String.format("TUBO_%d_CURVA", n))){
					t.get(curva).setText(float2String(datos.getFloat(String.format("TUBO_%d_CURVA", n))));	
				}else{
					t.get(curva).setText("-");
				}
				
				if(datos.containsKey(String.format("TUBO_%d_ANGULO_SUPL", n))){
					t.get(anguloSupl).setText(float2String(datos.getFloat(String.format("TUBO_%d_ANGULO_SUPL", n))));	
				}else{
					t.get(anguloSupl).setText("-");
				}
				
				if(datos.containsKey(String.format("TUBO_%d_GIRO_ENTRE_LADOS", n))){
					t.get(giroEntreLados).setText(float2String(datos.getFloat(String.format("TUBO_%d_GIRO_ENTRE_LADOS", n))));	
				}else{
					t.get(giroEntreLados).setText("-");
				}
				
				if(datos.containsKey(String.format("TUBO_%d_CAIDA_LADO1", n))){
					t.get(caidaLado1).setText(float2String(datos.getFloat(String.format("TUBO_%d_CAIDA_LADO1", n))));	
				}else{
					t.get(caidaLado1).setText("-");
				}
				
				if(datos.containsKey(String.format("TUBO_%d_CAIDA_LADO3", n))){
					t.get(caidaLado3).setText(float2String(datos.getFloat(String.format("TUBO_%d_CAIDA_LADO3", n))));	
				}else{
					t.get(caidaLado3).setText("-");
				}
				
				if(datos.containsKey(String.format("TUBO_%d_AVANCE_CURVA", n))){
					t.get(avanceCurva).setText(float2String(datos.getFloat(String.format("TUBO_%d_AVANCE_CURVA", n))));	
				}else{
					t.get(avanceCurva).setText("-");
				}
				
				if(datos.containsKey(String.format("TUBO_%d_DESARROLLO_EXTERIOR", n))){
					t.get(desarrolloExt).setText(float2String(datos.getFloat(String.format("TUBO_%d_DESARROLLO_EXTERIOR", n))));	
				}else{
					t.get(desarrolloExt).setText("-");
				}
				
				if(datos.containsKey(String.format("TUBO_%d_DESARROLLO_INTERIOR", n))){
					t.get(desarrolloInt).setText(float2String(datos.getFloat(String.format("TUBO_%d_DESARROLLO_INTERIOR", n))));	
				}else{
					t.get(desarrolloInt).setText("-");
				}
				
				if(datos.containsKey(String.format("TUBO_%d_LARGO_CARRETE", n))){
					t.get(largoCarrete).setText(float2String(datos.getFloat(String.format("TUBO_%d_LARGO_CARRETE", n))));	
				}else{
					t.get(largoCarrete).setText("-");
				}
				
				if(datos.containsKey(String.format("TUBO_%d_TOTALES_TUBERIA", n))){
					t.get(totalesTub).setText(float2String(datos.getFloat(String.format("TUBO_%d_TOTALES_TUBERIA", n))));	
				}else{
					t.get(totalesTub).setText("-");
				}
				
				if(datos.containsKey(String.format("TUBO_%d_TOTALES_CODOS", n))){
					t.get(totalesCodos).setText(float2String(datos.getFloat(String.format("TUBO_%d_TOTALES_CODOS", n))));	
				}else{
					t.get(totalesCodos).setText("-");
				}
				
				// Same colouring as onPostExecute: dark for all rows, red for a negative spool
				// length or pipe total.
				if (tieneResultado) {
					t = textViewOutputsTubos.get(n);
					/* Recalcula los colores */
					for (int j = 0; j < t.size(); j++) {
						t.get(j).setTypeface(null, Typeface.NORMAL);
						if (j != largoCarrete && j != totalesTub) {
							t.get(j).setTextColor(Color.parseColor("#FF4A4A4A"));
						} else {
							if (j == largoCarrete) {
								// Comprobamos negativos
								float tLargoCarrete = 0;
								try {
									tLargoCarrete = Float.parseFloat(t.get(largoCarrete).getText().toString());
								} catch (NumberFormatException e) {
									tLargoCarrete = 0;
								}
								if (tLargoCarrete < 0) {
									t.get(j).setTextColor(Color.parseColor("#FFFF0000"));
								} else {
									t.get(j).setTextColor(Color.parseColor("#FF4A4A4A"));
								}
							} else if (j == totalesTub) {
								// Comprobamos negativos
								float tTotalesTub = 0;
								try {
									tTotalesTub = Float.parseFloat(t.get(totalesTub).getText().toString());
								} catch (NumberFormatException e) {
									tTotalesTub = 0;
								}
								if (tTotalesTub < 0) {
									t.get(j).setTextColor(Color.parseColor("#FFFF0000"));
								} else {
									t.get(j).setTextColor(Color.parseColor("#FF4A4A4A"));
								}
							}
						}
					}
				}
			}

			// With a stored result the outputs just written are kept; without one
			// actualizarTubos(true) replaces them, including the "-" marks, with the placeholder.
			actualizarTubos(!tieneResultado);
		}

	}

	// Convierte a string eliminando los posibles .0
	String float2String(Float f) {
		// Whole numbers lose the decimal part, e.g. 12.0 becomes "12" while 12.5 stays "12.5".
		if (f - f.intValue() == 0) {
			return String.valueOf(f.intValue());
		}
		return String.valueOf(f.floatValue());
	}
	
	/**
	 * Shared by every instance and starts at 1, so ids keep rising across recreations within the
	 * process.
	 */
	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

	/**
	 * Reads the counter, computes the next value wrapping back to 1 past 0x00FFFFFF, and returns
	 * the read value only if compareAndSet still finds it unchanged; otherwise another thread took
	 * it and the loop retries.
	 */
	public static int generateViewId() {
		for (;;) {
			final int result = sNextGeneratedId.get();
			// aapt-generated IDs have the high byte nonzero; clamp to the range under that.
			int newValue = result + 1;
			if (newValue > 0x00FFFFFF)
				newValue = 1; // Roll over to 1, not 0.
			if (sNextGeneratedId.compareAndSet(result, newValue)) {
				return result;
			}
		}
	}
	
	// Conexión con google billing api
		class MiServiceConnection implements ServiceConnection {

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Only the service reference is dropped; suscripcionActiva keeps its last value
				// until the next check.
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// Checked at once because onResume may have run before the binding completed,
				// while mService was still null.
				mService = IInAppBillingService.Stub.asInterface(service);
				// Comprobamos si tiene suscripción
				suscripcionActiva = tieneSuscripcionActiva();
			}

		}
		
		/* Devuelve un array de los textviews con las unidades del TUBOA */
		ArrayList<TextView> getTextViewUnidadesEntradaTuboA(){

			// Tube A's three input unit labels come from fixed ids in X, Y, Z order.
			ArrayList<TextView> tv = new ArrayList<TextView>(3);
			tv.add((TextView)findViewById(R.id.unidades1TuboAInputCalc4));
			tv.add((TextView)findViewById(R.id.unidades2TuboAInputCalc4));
			tv.add((TextView)findViewById(R.id.unidades3TuboAInputCalc4));
			return tv;
		}//ArrayList unidades entrada TUBO A
		
		ArrayList<TextView> getTextViewUnidadesSalidaTuboA(){

			ArrayList<TextView> tv = new ArrayList<TextView>(14);
			
			for(int n = 1; n <= 14; n++){
				// Builds the names unidades1TuboAOutputCalc4 to unidades14TuboAOutputCalc4, so the
				// layout must define all fourteen.
				int id = getResources().getIdentifier(String.format("unidades%dTuboAOutputCalc4",n), "id", getPackageName());
				
				TextView t = (TextView)findViewById(id);
				tv.add(t);
			}
			return tv;
		}//ArrayList unidades salida TUBO A
		
		/* Cuando se pulsa el botón atrás */
		@Override
		public void onBackPressed() {
			// Asks before leaving; only the positive answer calls the default back handling, which
			// ends the screen, while the negative button just closes the dialog.
			new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.dialogBackButtonTitle)
			.setMessage(R.string.dialogBackButtonMsg)
			.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {    	
					Ejercicio4PActivity.super.onBackPressed();
				}

			})
			.setNegativeButton(R.string.no, null)
			.show();
		}
		
		/* Comprueba si hay dos números y uno es negativo y el otro positivo, 
		 * En otro caso devuelve false */
		boolean signoContrario(float valor1, float valor2){
			// Zero counts as neither sign, e.g. (3, 0) gives false and (3, -2) gives true.
			return (valor1 < 0 && valor2 > 0) || (valor1 > 0 && valor2 < 0);
					
		}
		

}
