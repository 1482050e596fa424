/*
 * Covers saved calculations across all four calculators and the home screen through the app's
 * drawers. The guardar drawer saves under a name or overwrites a tapped row, and the cargar drawer
 * loads or deletes rows. Helpers build view ids by name so one routine serves every calculator,
 * and they snapshot inputs and results as strings to compare after recreating and loading. Row
 * counts are read directly from the app's SQLite tables; CalcServer starts before each test, and
 * most tests turn the subscription on.
 */
package com.talrevo.tubemath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.talrevo.tubemath.database.MiDBOpenHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import calcserver.CalcServer;

/** Jobs 2, 3, 9 and 10: save, overwrite, load and delete saved calculations, and open them from home. */
@RunWith(RobolectricTestRunner.class)
public class CalculosGuardadosTest {

	static final Class<?>[] CLASES = {Ejercicio1Activity.class, Ejercicio2Activity.class, Ejercicio3Activity.class,
			Ejercicio4PActivity.class};

	@Before
	public void preparar() throws Exception {
		CalcServer.iniciar();
	}

	/**
	 * Looks up an id resource by name in the app package, so names like editTextCalc2_input5 can
	 * be built from the calculator number.
	 */
	static int id(String nombre) {
		return RuntimeEnvironment.getApplication().getResources().getIdentifier(nombre, "id", "com.talrevo.tubemath");
	}

	/** Calculator n (1..3): types the data (the fifth is the cota, the sixth the spinner position) and calculates. */
	static void calcular(Activity a, int n, String... datos) {
		// Calculators 2 and 3 set their cota spinner from datos[5]. Calculator 1 reads only
		// datos[0..3], so its sixth value may be missing or null.
		if (n > 1) {
			((Spinner) a.findViewById(id("spinnerCalc" + n + "_tipoCota"))).setSelection(Integer.parseInt(datos[5]));
			shadowOf(Looper.getMainLooper()).idle();
		}
		for (int i = 0; i < (n == 1 ? 4 : 5); i++) Pruebas.escribir(a, id("editTextCalc" + n + "_input" + (i + 1)), datos[i]);
		a.findViewById(id("buttonCalcEjercicio" + n)).performClick();
		Dialog progreso = ShadowDialog.getLatestDialog();
		// A progress dialog is expected here. The final assertion fails unless all six outputs
		// were filled.
		Pruebas.esperar(() -> !progreso.isShowing());
		assertFalse(salidas(a, n).contains(a.getString(R.string.noCalculado)));
	}

	/** Every input, result and the cota type shown by calculator n (1..3). */
	static String pantalla(Activity a, int n) {
		StringBuilder s = new StringBuilder();
		// Builds, for example, "100;200;150;3;" for calculator 1, then the spinner position for
		// calculators 2 and 3, then the six normalized outputs.
		for (int i = 1; i <= (n == 1 ? 4 : 5); i++) s.append(Pruebas.texto(a, id("editTextCalc" + n + "_input" + i))).append(';');
		if (n > 1) s.append(((Spinner) a.findViewById(id("spinnerCalc" + n + "_tipoCota"))).getSelectedItemPosition()).append(';');
		return s.append(salidas(a, n)).toString();
	}

	static String salidas(Activity a, int n) {
		StringBuilder s = new StringBuilder();
		for (int i = 1; i <= 6; i++) s.append(numero(Pruebas.texto(a, id("textViewCalc" + n + "_output" + i)))).append(';');
		return s.toString();
	}

	/** A number as the app loads it back ("244.20" is shown as 244.2), any other text as it is. */
	static String numero(String texto) {
		try {
			// Float parsing drops trailing zeros: "244.20" gives 244.2 and "100" gives 100.0.
			// Dashes or other text throw and are kept as they are.
			return String.valueOf(Float.valueOf(texto));
		} catch (NumberFormatException e) {
			return texto;
		}
	}

	/** Opens a drawer with its menu item (cargar or guardar) and returns its list. */
	static ListView cajon(Activity a, int menu, int lista) {
		shadowOf(a).clickMenuItem(menu);
		ListView l = (ListView) a.findViewById(lista);
		// The list's parent is taken as the drawer panel to open after the menu item.
		Pruebas.abrirCajon(a, (DrawerLayout) a.findViewById(R.id.drawer_layout), (View) l.getParent());
		return l;
	}

	/** Waits for the list to show exactly these rows (by the start of their text) and returns the first. */
	static View filas(ListView lista, String... textos) {
		Pruebas.esperar(() -> {
			// Both the adapter count and the laid-out child count must match, so the rows are
			// really drawn before their text is read. With no texts, it waits for an empty list.
			if (lista.getAdapter().getCount() != textos.length || lista.getChildCount() != textos.length) return false;
			for (int i = 0; i < textos.length; i++)
				if (!texto(lista.getChildAt(i)).startsWith(textos[i])) return false;
			return true;
		});
		return lista.getChildAt(0);
	}

	static String texto(View fila) {
		return ((TextView) ((ViewGroup) fila).getChildAt(0)).getText().toString();
	}

	static void tocar(ListView lista, View fila) {
		// Clicks with the row's own position and item id, then idles the main looper so posted
		// work, such as toasts or started activities, runs before any assertion.
		int p = lista.getPositionForView(fila);
		lista.performItemClick(fila, p, lista.getItemIdAtPosition(p));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Saves from the right drawer under the given name. */
	static void guardar(Activity a, String nombre) {
		cajon(a, R.id.menuitem_guardar, R.id.listCalculosSalvar);
		Pruebas.escribir(a, R.id.editSalvarNombre, nombre);
		a.findViewById(R.id.botonSalvar).performClick();
		assertEquals(a.getString(R.string.guardarCalculoOK), ShadowToast.getTextOfLatestToast());
	}

	/** Loads the first row of the left drawer, which must be the given one. */
	static void cargar(Activity a, String fila) {
		ListView lista = cajon(a, R.id.menuitem_cargar, R.id.listCalculosCargar);
		// filas with a single text requires the list to hold exactly that one row before it is
		// tapped.
		tocar(lista, filas(lista, fila));
	}

	static long contar(String tabla) {
		SQLiteDatabase db = new MiDBOpenHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		return DatabaseUtils.queryNumEntries(db, tabla);
	}

	/** Whether the warning that the saved units differ from the preferences is showing. */
	static boolean avisoDeUnidades() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// True only for a showing alert whose message is avisoUnidadesNoCoinciden; any other
		// latest dialog gives false.
		return d != null && d.isShowing() && RuntimeEnvironment.getApplication().getString(R.string.avisoUnidadesNoCoinciden)
				.equals(String.valueOf(shadowOf(d).getMessage()));
	}

	static <T extends Activity> ActivityController<T> abrir(Class<T> clase) {
		return Robolectric.buildActivity(clase).setup();
	}

	@Test
	public void calculadoras1a3GuardanYCarganTrasRecrear() {
		Pruebas.suscribir();
		// The fifth value is the cota and the sixth the spinner position; calculator 1 uses only
		// the first four.
		String[][] datos = {{"100", "200", "150", "3"}, {"100", "200", "150", "3", "600", "1"}, {"100", "200", "150", "3", "300", "0"}};
		for (int n = 1; n <= 3; n++) {
			ActivityController<? extends Activity> c = abrir(CLASES[n - 1].asSubclass(Activity.class));
			calcular(c.get(), n, datos[n - 1]);
			String guardado = pantalla(c.get(), n);
			guardar(c.get(), "Obra " + n);
			// A saved row reads name, two spaces, a bar, two spaces, the calculoFilaAdapter text
			// and the calculator number, as in "Obra 2  |  ... #2".
			String fila = "Obra " + n + "  |  " + c.get().getString(R.string.calculoFilaAdapter) + " #" + n;
			filas((ListView) c.get().findViewById(R.id.listCalculosSalvar), fila);

			// After recreating, different data and the other spinner position are calculated ("1"
			// becomes "0" and back), so the screen differs from the saved snapshot before loading.
			c.recreate();
			calcular(c.get(), n, "80", "100", "120", "2", "900", n == 1 ? null : datos[n - 1][5].equals("0") ? "1" : "0");
			assertFalse(guardado.equals(pantalla(c.get(), n)));
			cargar(c.get(), fila);
			assertEquals(guardado, pantalla(c.get(), n));
			// Units were not changed, so loading must not warn.
			assertFalse(avisoDeUnidades());
		}
	}

	/** Calculator 4: types the common data and the tubes ("x,y,z"), adding tubes with its button. */
	static void rellenar4(Ejercicio4PActivity a, String... tubos) {
		String[] comunes = {"100", "5", "150", "3"};
		for (int i = 0; i < 4; i++) Pruebas.escribir(a, id("editTextCalc4_input" + (i + 1)), comunes[i]);
		while (a.nTubos > 1) a.findViewById(R.id.delTubo).performClick();
		// Calculator 4 is first cut back to one tube, so a screen that already had more tubes is
		// refilled from scratch.
		for (int n = 0; n < tubos.length; n++) {
			if (n > 0) a.findViewById(R.id.addTubo).performClick();
			String[] xyz = tubos[n].split(",", -1);
			for (int k = 0; k < 3; k++) a.editTextInputsTubos.get(n).get(k).setText(xyz[k]);
		}
	}

	/** Every input, order and result calculator 4 shows. */
	static String pantalla4(Ejercicio4PActivity a) {
		// Starts with the tube count and the first result, then the four common inputs. Each tube
		// follows on its own line with its X/Y/Z order, its inputs and its normalized outputs.
		StringBuilder s = new StringBuilder(a.nTubos + ";" + Pruebas.texto(a, R.id.textViewCalc4_output1) + ";");
		for (int i = 1; i <= 4; i++) s.append(Pruebas.texto(a, id("editTextCalc4_input" + i))).append(';');
		for (int n = 0; n < a.nTubos; n++) {
			s.append('\n').append(a.tubosOrdenacion.get(n));
			for (TextView t : a.editTextInputsTubos.get(n)) s.append(t.getText()).append(';');
			for (TextView t : a.textViewOutputsTubos.get(n)) s.append(numero(t.getText().toString())).append(';');
		}
		return s.toString();
	}

	@Test
	public void calculadora4GuardaYCargaSusTubosEnOrden() {
		Pruebas.suscribir();
		ActivityController<Ejercicio4PActivity> c = abrir(Ejercicio4PActivity.class);
		rellenar4(c.get(), "1000,,", ",800,", "300,,600");
		// The isometric screen returns the X/Y/Z order of each tube
		c.get().findViewById(R.id.isometricoCalc4).performClick();
		// The result carries N_TUBOS and TUBO_n_ORDEN_k for each tube and axis. Tubes 0 and 1 keep
		// 0, 1, 2, while tube 2 gets (k+1)%3, that is 1, 2, 0.
		Intent orden = new Intent().putExtra("N_TUBOS", 3);
		for (int n = 0; n < 3; n++)
			for (int k = 0; k < 3; k++) orden.putExtra("TUBO_" + n + "_ORDEN_" + k, n == 2 ? (k + 1) % 3 : k);
		// Delivers that result to the activity as the answer to the isometric screen that the
		// click started.
		shadowOf(c.get()).receiveResult(shadowOf(c.get()).getNextStartedActivity(), Activity.RESULT_OK, orden);
		c.get().findViewById(R.id.buttonCalcEjercicio4).performClick();
		Pruebas.esperar(() -> c.get().mCalcularAsyncTask.getStatus() == AsyncTask.Status.FINISHED);
		String guardado = pantalla4(c.get());
		// Tube 2's order prints as [1, 2, 0], followed by its inputs 300, empty and 600.
		assertTrue(guardado, guardado.startsWith("3;") && guardado.contains("[1, 2, 0]300;;600;"));
		assertFalse(guardado.contains(c.get().getString(R.string.noCalculado)));
		guardar(c.get(), "Ruta");

		c.recreate();
		// Refilling with a single different tube before loading shows that loading restores all
		// three tubes and their order.
		rellenar4(c.get(), "500,,");
		cargar(c.get(), "Ruta  |  " + c.get().getString(R.string.calculoFilaAdapter) + " #4");
		assertEquals(guardado, pantalla4(c.get()));
	}

	@Test
	public void sobrescribirConservaElNombre() {
		Pruebas.suscribir();
		ActivityController<Ejercicio1Activity> c = abrir(Ejercicio1Activity.class);
		calcular(c.get(), 1, "100", "200", "150", "3");
		guardar(c.get(), "Obra");
		calcular(c.get(), 1, "90", "180", "140", "2");
		String nuevo = pantalla(c.get(), 1);
		ListView salvar = cajon(c.get(), R.id.menuitem_guardar, R.id.listCalculosSalvar);
		// Tapping an existing row in the save list overwrites it, so both the general table and
		// calculator 1's table must still hold one row.
		tocar(salvar, filas(salvar, "Obra  |"));
		assertEquals(c.get().getString(R.string.guardarCalculoOKSobreEscribir), ShadowToast.getTextOfLatestToast());
		assertEquals(1, contar("calculos_guardados"));
		assertEquals(1, contar("calculo1_guardados"));

		c.recreate();
		calcular(c.get(), 1, "80", "100", "120", "2");
		cargar(c.get(), "Obra  |");
		// Loading brings back the second, overwritten data under the same name.
		assertEquals(nuevo, pantalla(c.get(), 1));
	}

	@Test
	public void borrarPideConfirmarYRecargaLasListas() {
		Pruebas.suscribir();
		Ejercicio1Activity a = abrir(Ejercicio1Activity.class).get();
		calcular(a, 1, "100", "200", "150", "3");
		guardar(a, "Uno");
		guardar(a, "Dos");
		ListView lista = cajon(a, R.id.menuitem_cargar, R.id.listCalculosCargar);
		// Deleting Uno from the load list must refresh both drawers' lists down to Dos.
		borrar(filas(lista, "Uno", "Dos"));
		filas(lista, "Dos");
		filas((ListView) a.findViewById(R.id.listCalculosSalvar), "Dos");
		assertEquals(1, contar("calculos_guardados"));

		HomeActivity home = abrir(HomeActivity.class).get();
		ListView inicio = cajon(home, R.id.menuitem_cargar, R.id.listCalculosGuardados);
		borrar(filas(inicio, "Dos"));
		// Deleting from home leaves that list empty and the table with no rows.
		filas(inicio);
		assertEquals(0, contar("calculos_guardados"));
	}

	/** Taps a row's delete button and confirms. */
	static void borrar(View fila) {
		fila.findViewById(R.id.botonBorrarCG).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation message must show before anything is deleted. The positive button
		// confirms, and the looper is idled so the deletion completes.
		assertEquals(fila.getContext().getString(R.string.msgConfirmarBorrarCG), String.valueOf(shadowOf(d).getMessage()));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(fila.getContext().getString(R.string.borrarCalculoOK), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void inicioListaYAbreCadaCalculoEnSuCalculadora() {
		Pruebas.suscribir();
		String[] filas = new String[4];
		for (int n = 1; n <= 4; n++) {
			Activity a = abrir(CLASES[n - 1].asSubclass(Activity.class)).get();
			// First inputs 101, 102 and 103 tell the reopened calculators apart; calculator 4 is
			// saved without calculating.
			if (n < 4) calcular(a, n, "10" + n, "200", "150", "3", "600", "0");
			else rellenar4((Ejercicio4PActivity) a, "1000,,", ",700,");
			guardar(a, "C" + n);
			filas[n - 1] = "C" + n + "  |  " + a.getString(R.string.calculoFilaAdapter) + " #" + n;
		}
		HomeActivity home = abrir(HomeActivity.class).get();
		ListView inicio = cajon(home, R.id.menuitem_cargar, R.id.listCalculosGuardados);
		filas(inicio, filas);
		for (int n = 1; n <= 4; n++) {
			// Rows come in saving order, C1 to C4, and each tap must start the matching
			// calculator. The started intent then builds that activity, whose first input, or tube
			// 2's y for calculator 4, must hold the saved value.
			tocar(inicio, inicio.getChildAt(n - 1));
			Intent i = shadowOf(home).getNextStartedActivity();
			assertEquals(CLASES[n - 1].getName(), i.getComponent().getClassName());
			Activity a = Robolectric.buildActivity(CLASES[n - 1].asSubclass(Activity.class), i).setup().get();
			if (n < 4) assertEquals("10" + n, Pruebas.texto(a, id("editTextCalc" + n + "_input1")));
			else assertEquals("700", ((Ejercicio4PActivity) a).editTextInputsTubos.get(1).get(1).getText().toString());
		}
	}

	@Test
	public void cargarConOtrasUnidadesAvisa() {
		Pruebas.suscribir();
		Activity a = abrir(Ejercicio1Activity.class).get();
		Pruebas.escribir(a, R.id.editTextCalc1_input1, "100");
		Pruebas.escribir(a, R.id.editTextCalc1_input2, "200");
		Pruebas.escribir(a, R.id.editTextCalc1_input3, "150");
		Pruebas.escribir(a, R.id.editTextCalc1_input4, "0.1");
		// Saved with default units; the loop then turns on one unit preference at a time.
		guardar(a, "mm");
		// Each unit on its own: inches, radians, pounds
		PrefsActivity prefs = abrir(PrefsActivity.class).get();
		for (int casilla : new int[] {R.id.checkBoxPulgadas, R.id.checkBoxRadianes, R.id.checkBoxLibras}) {
			prefs.findViewById(casilla).performClick();
			Activity b = abrir(Ejercicio1Activity.class).get();
			cargar(b, "mm  |");
			// Loading under any single changed unit must warn while still filling the saved
			// values, for example 200 in input 2.
			assertTrue(avisoDeUnidades());
			assertEquals("200", Pruebas.texto(b, R.id.editTextCalc1_input2));
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
			// Clicking the checkbox again makes the next case change only its own unit.
			prefs.findViewById(casilla).performClick();
		}
	}

	@Test
	public void sinSuscripcionGuardarCargarYAbrirLlevanALaSuscripcion() {
		// The row is written through the app's database API, because this test never turns the
		// subscription on and saving from a screen opens the subscription screen instead.
		Bundle datos = new Bundle();
		datos.putFloat("DIAMETRO", 100);
		((MiAplicacion) RuntimeEnvironment.getApplication()).mDBAPI.guardarCalculo(1, true, "Pagado", null, datos);
		Activity a = abrir(Ejercicio1Activity.class).get();
		ListView lista = cajon(a, R.id.menuitem_cargar, R.id.listCalculosCargar);
		tocar(lista, filas(lista, "Pagado"));
		assertEquals(AcercaDeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// Without a subscription, loading opens the subscription screen and fills nothing.
		assertEquals("", Pruebas.texto(a, R.id.editTextCalc1_input1));
		for (int n = 1; n <= 4; n++) {
			Activity b = abrir(CLASES[n - 1].asSubclass(Activity.class)).get();
			b.findViewById(R.id.botonSalvar).performClick();
			assertEquals(AcercaDeActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
		}
		assertEquals(1, contar("calculos_guardados"));
		HomeActivity home = abrir(HomeActivity.class).get();
		ListView inicio = cajon(home, R.id.menuitem_cargar, R.id.listCalculosGuardados);
		tocar(inicio, filas(inicio, "Pagado"));
		assertEquals(AcercaDeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void filaSinNombreMuestraLaFecha() {
		Pruebas.suscribir();
		Activity a = abrir(Ejercicio1Activity.class).get();
		calcular(a, 1, "100", "200", "150", "3");
		guardar(a, " ");
		// A blank name is replaced by today's date in the device's short date format.
		String fila = android.text.format.DateFormat.getDateFormat(a).format(new Date()) + "  |  "
				+ a.getString(R.string.calculoFilaAdapter) + " #1";
		// The same row text must appear in both the save and load drawers.
		assertEquals(fila, texto(filas((ListView) a.findViewById(R.id.listCalculosSalvar), fila)));
		assertEquals(fila, texto(filas(cajon(a, R.id.menuitem_cargar, R.id.listCalculosCargar), fila)));
	}

	@Test
	public void calculo4SobrescritoYBorradoConSusTubos() {
		Pruebas.suscribir();
		Ejercicio4PActivity a = abrir(Ejercicio4PActivity.class).get();
		rellenar4(a, "1000,,", ",700,");
		guardar(a, "Ruta");
		rellenar4(a, "1000,,", ",700,", ",,400");
		ListView salvar = cajon(a, R.id.menuitem_guardar, R.id.listCalculosSalvar);
		tocar(salvar, filas(salvar, "Ruta"));
		assertEquals(a.getString(R.string.guardarCalculoOKSobreEscribir), ShadowToast.getTextOfLatestToast());
		// Overwriting the two-tube save with three tubes leaves one calculator 4 row and exactly
		// three rows in each tube table, so the old tubes are replaced rather than added.
		assertEquals(1, contar("calculo4_guardados"));
		assertEquals(3, contar("tubos_calculo4_entrada"));
		assertEquals(3, contar("tubos_calculo4_salida"));
		ListView lista = cajon(a, R.id.menuitem_cargar, R.id.listCalculosCargar);
		borrar(filas(lista, "Ruta"));
		filas(lista);
		// Deleting the calculation must remove its tube rows too, leaving all four tables empty.
		assertEquals(0, contar("calculos_guardados") + contar("calculo4_guardados") + contar("tubos_calculo4_entrada")
				+ contar("tubos_calculo4_salida"));
	}
}
