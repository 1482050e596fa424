/*
 * Drives the fourth calculator screen end to end against CalcServer, which is started before each
 * test. rellenar builds the activity and types the common inputs and the tubes, and calcular taps
 * Calcular and waits for the AsyncTask to finish. salida reads a tube's result by fixed id for the
 * first tube and by view tags for added tubes. The tests cover the route results, rotation
 * mid-calculation, the subscription gate, input checks, adding and removing tubes, the enlarge
 * buttons and the preview redraw.
 */
package com.talrevo.tubemath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import calcserver.CalcServer;

/** Job 7: calculator 4, its tubes, preview, zoom buttons, subscription and input checks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Calculadora4Test {

	@Before
	public void preparar() throws Exception {
		CalcServer.iniciar();
	}

	/**
	 * Static so that a test can recreate the last activity rellenar built; each call to rellenar
	 * replaces it.
	 */
	static ActivityController<Ejercicio4PActivity> controlador;

	/** Opens calculator 4 and types the common inputs and the tubes ("x,y,z"), adding tubes as a user does. */
	static Ejercicio4PActivity rellenar(String d, String t, String r, String p, String... tubos) {
		controlador = Robolectric.buildActivity(Ejercicio4PActivity.class).setup();
		Ejercicio4PActivity calc = controlador.get();
		String[] comunes = {d, t, r, p};
		int[] ids = {R.id.editTextCalc4_input1, R.id.editTextCalc4_input2, R.id.editTextCalc4_input3, R.id.editTextCalc4_input4};
		for (int i = 0; i < 4; i++) Pruebas.escribir(calc, ids[i], comunes[i]);
		// Tubes are filled in order up to the first empty string, so passing "" as the second tube
		// leaves a single tube. The first tube already exists, and each later one is added with
		// the button as a user would.
		for (int n = 0; n < tubos.length && !tubos[n].isEmpty(); n++) {
			if (n > 0) calc.findViewById(R.id.addTubo).performClick();
			// The limit -1 keeps trailing empty fields: "1000,," gives {"1000", "", ""}. split
			// without a limit would give one element, and xyz[1] would be out of range.
			String[] xyz = tubos[n].split(",", -1);
			for (int k = 0; k < 3; k++) calc.editTextInputsTubos.get(n).get(k).setText(xyz[k]);
		}
		return calc;
	}

	/** Clicks Calcular and waits for the service's answer. */
	static void calcular(Ejercicio4PActivity calc) {
		calc.findViewById(R.id.buttonCalcEjercicio4).performClick();
		// The click sets the task field. The wait then polls until its status is FINISHED, which
		// AsyncTask sets only after onPostExecute has run.
		Pruebas.esperar(() -> calc.mCalcularAsyncTask.getStatus() == AsyncTask.Status.FINISHED);
	}

	/** Result k (1..15) of tube n (1..), as shown. */
	static String salida(Ejercicio4PActivity calc, int n, int k) {
		// Tube 1's outputs have layout ids named textViewCalc4_tubo1_output1..15, resolved by name
		// at run time. Later tubes are added views found by tag; for example, tube 3 output 13 is
		// rootTuboSalida3 then addTuboSalidaTextView13.
		if (n == 1) return Pruebas.texto(calc, calc.getResources().getIdentifier("textViewCalc4_tubo1_output" + k, "id", calc.getPackageName()));
		View tubo = calc.findViewById(R.id.lLayoutResultadosCalc4).findViewWithTag("rootTuboSalida" + n);
		return ((android.widget.TextView) tubo.findViewWithTag("addTuboSalidaTextView" + k)).getText().toString();
	}

	@Test
	public void calculaLaRutaYElPeso() {
		// Subscription is turned on first; without it Calcular opens the subscription screen
		// instead, as calcularSinSuscripcionAbreLaSuscripcion checks.
		Pruebas.suscribir();
		Ejercicio4PActivity calc = rellenar("100", "5", "150", "2", "1000,,", ",1000,", ",,1000");
		calcular(calc);
		assertEquals("1000.00", salida(calc, 1, 1));
		assertEquals("90.00", salida(calc, 1, 5));
		assertEquals("150.00", salida(calc, 1, 10));
		assertEquals("848.00", salida(calc, 1, 13));
		assertEquals("90.00", salida(calc, 1, 7));
		assertEquals("696.00", salida(calc, 2, 13));
		assertEquals("90.00", salida(calc, 3, 4));
		assertEquals("848.00", salida(calc, 3, 13));
		assertEquals("33.54", Pruebas.texto(calc, R.id.textViewCalc4_output1));
	}

	@Test
	public void rotarDuranteElCalculoLoMuestraLaNuevaPantalla() throws Exception {
		Pruebas.suscribir();
		Ejercicio4PActivity calc = rellenar("100", "5", "150", "2", "1000,,", ",1000,", ",,1000");
		calc.findViewById(R.id.buttonCalcEjercicio4).performClick();
		Dialog viejo = ShadowDialog.getLatestDialog();
		// Blocks until the background work is done while the main looper has not yet delivered the
		// result, so the recreate below happens with delivery still pending.
		calc.mCalcularAsyncTask.get();
		Ejercicio4PActivity nueva = controlador.recreate().get();
		assertFalse(viejo.isShowing());
		// The task is still reached through the old activity, but its result is expected on the
		// new screen, with no progress dialog left showing.
		Pruebas.esperar(() -> calc.mCalcularAsyncTask.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals("33.54", Pruebas.texto(nueva, R.id.textViewCalc4_output1));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void calcularSinSuscripcionAbreLaSuscripcion() {
		Ejercicio4PActivity calc = rellenar("100", "5", "150", "2", "1000,,");
		calc.findViewById(R.id.buttonCalcEjercicio4).performClick();
		assertEquals(AcercaDeActivity.class.getName(), shadowOf(calc).getNextStartedActivity().getComponent().getClassName());
		assertEquals(calc.getString(R.string.noCalculado), Pruebas.texto(calc, R.id.textViewCalc4_output1));
	}

	@Test
	public void comprobacionesDeLosDatos() {
		Pruebas.suscribir();
		// Each row holds the four common inputs, two tubes and the name of the expected string
		// resource; an empty second tube means only one tube is added.
		String[][] casos = {
				{"100", "5", "150", "2", "1000,,", "0,,", "errorCoordenadaTubos"},
				{"100", "5", "150", "2", "1000,,", "-500,,", "errorCurva180"},
				{"3", "1", "0", "2", "1000,,", "", "errorDiametroTubo"},
				{"100", "21", "150", "2", "1000,,", "", "errorEspesorTubo"},
				{"100", "5", "50", "2", "1000,,", "", "errorRadioDiametro"},
				{"100", "5", "150", "7", "1000,,", "", "errorPenetracionCostura"}};
		for (String[] c : casos) {
			Ejercicio4PActivity calc = rellenar(c[0], c[1], c[2], c[3], c[4], c[5]);
			calc.findViewById(R.id.buttonCalcEjercicio4).performClick();
			// The resource name doubles as the assertion message, and the latest toast must match
			// that resource's text.
			assertEquals(c[6], calc.getString(calc.getResources().getIdentifier(c[6], "string", calc.getPackageName())),
					ShadowToast.getTextOfLatestToast());
			// A null task shows that the checks stopped the click before any task was created.
			assertNull(calc.mCalcularAsyncTask);
		}
	}

	@Test
	public void radioCeroSonIngletesYElErrorDelServicioAvisa() {
		Pruebas.suscribir();
		// Radius 0 with two tubes is expected to give the inglete message, a dash for output 11 of
		// tube 1 and 998.00 for its output 13.
		Ejercicio4PActivity calc = rellenar("100", "5", "0", "2", "1000,,", ",1000,");
		calcular(calc);
		assertEquals(calc.getString(R.string.msgInglete), ShadowToast.getTextOfLatestToast());
		assertEquals("998.00", salida(calc, 1, 13));
		assertEquals("-", salida(calc, 1, 11));

		// "." passes the app's checks as 0 but the service can't parse it
		calc = rellenar("100", "5", "150", "2", "1000,.,");
		calcular(calc);
		assertEquals(calc.getString(R.string.errorServer), ShadowToast.getTextOfLatestToast());
		assertEquals(calc.getString(R.string.noCalculado), salida(calc, 1, 1));
	}

	@Test
	public void anadirYEliminarTubosRenombraLosBotones() {
		Ejercicio4PActivity calc = rellenar("100", "5", "150", "2", "1000,,");
		Button anadir = (Button) calc.findViewById(R.id.addTubo), eliminar = (Button) calc.findViewById(R.id.delTubo);
		// Tube letters follow the count: with one tube, the add button names tube b and delete is
		// disabled.
		assertEquals("Añadir tubo b", anadir.getText().toString());
		assertFalse(eliminar.isEnabled());
		// Nine more clicks reach ten tubes, which disables add and names tube j on the delete
		// button.
		for (int i = 0; i < 9; i++) anadir.performClick();
		assertEquals("Eliminar tubo j", eliminar.getText().toString());
		assertFalse(anadir.isEnabled());
		assertEquals(10, calc.editTextInputsTubos.size());
		// Eight deletions go back to two tubes. The second tube's inputs must still be attached,
		// and only its output block remains, not the third's.
		for (int i = 0; i < 8; i++) eliminar.performClick();
		assertEquals("Añadir tubo c", anadir.getText().toString());
		assertEquals("Eliminar tubo b", eliminar.getText().toString());
		assertEquals(2, calc.editTextInputsTubos.size());
		assertTrue(calc.editTextInputsTubos.get(1).get(0).isAttachedToWindow());
		assertNotNull(calc.findViewById(R.id.lLayoutResultadosCalc4).findViewWithTag("rootTuboSalida2"));
		assertNull(calc.findViewById(R.id.lLayoutResultadosCalc4).findViewWithTag("rootTuboSalida3"));
	}

	@Test
	public void ampliarTubosYVistaPrevia() {
		Ejercicio4PActivity calc = rellenar("100", "5", "150", "2", "1000,,", ",1000,");
		View salidas = calc.findViewById(R.id.lLayoutResultadosCalc4);
		for (int n = 1; n <= 2; n++) {
			// Each tube's salidaRootLargoCarrete block starts hidden and its enlarge button shows
			// it. Tube 1 has a fixed button id; later tubes' buttons are found by tag in the
			// parent of their output root.
			View carrete = salidas.findViewWithTag("rootTuboSalida" + n).findViewWithTag("salidaRootLargoCarrete");
			assertEquals(View.GONE, carrete.getVisibility());
			View boton = n == 1 ? calc.findViewById(R.id.botonAmpliarTuboA)
					: ((View) salidas.findViewWithTag("rootTuboSalida" + n).getParent()).findViewWithTag("BOTON_AMPLIAR_TUBO");
			boton.performClick();
			assertEquals(View.VISIBLE, carrete.getVisibility());
		}

		View vista = calc.findViewById(R.id.isometricoCalc4);
		Bitmap antes = dibujar(vista);
		// Changing tube 2's z input must change the preview, compared pixel by pixel with sameAs
		// on two separate renders.
		calc.editTextInputsTubos.get(1).get(2).setText("500");
		assertFalse(antes.sameAs(dibujar(vista)));
	}

	static Bitmap dibujar(View vista) {
		// Draws the view at its laid-out size, so the view must already be measured.
		Bitmap imagen = Bitmap.createBitmap(vista.getWidth(), vista.getHeight(), Bitmap.Config.ARGB_8888);
		vista.draw(new Canvas(imagen));
		return imagen;
	}
}
