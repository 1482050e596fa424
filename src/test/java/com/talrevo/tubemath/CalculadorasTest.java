/*
 * Runs calculators 1 to 3 against CalcServer, which is started before each test. Parallel tables
 * indexed by calculator (0..2) hold the activity class, Calcular button, cota spinner, input ids
 * and six output ids. pulsarCalcular picks the cota, types the data and taps, and calcular adds a
 * wait for the progress dialog to close. The tests check results, rotation with a pending result,
 * no-solution dashes, minimum cota warnings, inches and radians, empty input and a service error.
 */
package com.talrevo.tubemath;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import calcserver.CalcServer;

/** Jobs 4, 5 and 6: calculators 1, 2 and 3 through the calculation service, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class CalculadorasTest {

	static final Class<?>[] CLASES = {Ejercicio1Activity.class, Ejercicio2Activity.class, Ejercicio3Activity.class};
	static final int[] BOTONES = {R.id.buttonCalcEjercicio1, R.id.buttonCalcEjercicio2, R.id.buttonCalcEjercicio3};
	/**
	 * 0 marks calculator 1, which has no cota spinner, so pulsarCalcular skips the selection for
	 * it.
	 */
	static final int[] SPINNERS = {0, R.id.spinnerCalc2_tipoCota, R.id.spinnerCalc3_tipoCota};
	static final int[][] ENTRADAS = {
			{R.id.editTextCalc1_input1, R.id.editTextCalc1_input2, R.id.editTextCalc1_input3, R.id.editTextCalc1_input4},
			{R.id.editTextCalc2_input1, R.id.editTextCalc2_input2, R.id.editTextCalc2_input3, R.id.editTextCalc2_input4,
					R.id.editTextCalc2_input5},
			{R.id.editTextCalc3_input1, R.id.editTextCalc3_input2, R.id.editTextCalc3_input3, R.id.editTextCalc3_input4,
					R.id.editTextCalc3_input5}};
	static final int[][] SALIDAS = {
			{R.id.textViewCalc1_output1, R.id.textViewCalc1_output2, R.id.textViewCalc1_output3, R.id.textViewCalc1_output4,
					R.id.textViewCalc1_output5, R.id.textViewCalc1_output6},
			{R.id.textViewCalc2_output1, R.id.textViewCalc2_output2, R.id.textViewCalc2_output3, R.id.textViewCalc2_output4,
					R.id.textViewCalc2_output5, R.id.textViewCalc2_output6},
			{R.id.textViewCalc3_output1, R.id.textViewCalc3_output2, R.id.textViewCalc3_output3, R.id.textViewCalc3_output4,
					R.id.textViewCalc3_output5, R.id.textViewCalc3_output6}};

	@Before
	public void servicio() throws Exception {
		CalcServer.iniciar();
	}

	/** Opens calculator n (0..2), picks the cota (0 D, 1 L), types the data, taps Calcular and waits for the answer. */
	static Activity calcular(int n, int cotaL, String... datos) {
		Activity a = pulsarCalcular(Robolectric.buildActivity(CLASES[n].asSubclass(Activity.class)).setup().get(), n, cotaL, datos);
		Dialog progreso = ShadowDialog.getLatestDialog();
		// A null dialog means the input checks stopped the click, so there is nothing to wait for.
		if (progreso != null) Pruebas.esperar(() -> !progreso.isShowing());
		return a;
	}

	/** Picks the cota, types the data and taps Calcular, without waiting. */
	static Activity pulsarCalcular(Activity a, int n, int cotaL, String... datos) {
		// Idling the main looper lets pending posted work run first. The second idle delivers the
		// spinner's selection callback before the inputs are typed.
		shadowOf(Looper.getMainLooper()).idle();
		if (SPINNERS[n] != 0) {
			((Spinner) a.findViewById(SPINNERS[n])).setSelection(cotaL);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Extra data is ignored: calculator 1 has only four inputs, so a fifth value such as "500"
		// or a null cota is never typed.
		for (int i = 0; i < Math.min(datos.length, ENTRADAS[n].length); i++) Pruebas.escribir(a, ENTRADAS[n][i], datos[i]);
		a.findViewById(BOTONES[n]).performClick();
		return a;
	}

	static String[] resultados(Activity a, int n) {
		String[] r = new String[6];
		for (int i = 0; i < 6; i++) r[i] = Pruebas.texto(a, SALIDAS[n][i]);
		return r;
	}

	@Test
	public void calculadora1() {
		Activity a = calcular(0, 0, "100", "200", "150", "2");
		assertArrayEquals(new String[] {"70.15", "105.32", "244.86", "122.43", "72.21", "229.85"}, resultados(a, 0));
	}

	@Test
	public void calculadora2() {
		Activity a = calcular(1, 0, "100", "200", "150", "2", "500");
		String[] r = resultados(a, 1);
		assertEquals("21.80", r[0]);
		assertEquals("538.52", r[4]);
		assertEquals("476.74", r[5]);
		assertEquals(a.getString(R.string.cotaL), Pruebas.texto(a, R.id.textViewCalc2_output_tipoCota));
	}

	@Test
	public void calculadora3() {
		Activity a = calcular(2, 1, "100", "200", "150", "2", "100");
		String[] r = resultados(a, 2);
		assertEquals("53.13", r[0]);
		assertEquals("300.00", r[4]);
		assertEquals("96.00", r[5]);
		assertEquals(a.getString(R.string.cotaD), Pruebas.texto(a, R.id.textViewCalc3_output_tipoCota));
	}

	@Test
	public void rotarConElResultadoPorEntregarLoMuestraLaNuevaPantalla() throws Exception {
		// These are the expected first outputs per calculator. Calculator 3 uses cota L (position
		// 1) with 100, and the others use cota D with 500.
		String[] esperados = {"70.15", "21.80", "53.13"};
		for (int n = 0; n < 3; n++) {
			ActivityController<? extends Activity> c = Robolectric.buildActivity(CLASES[n].asSubclass(Activity.class)).setup();
			pulsarCalcular(c.get(), n, n == 2 ? 1 : 0, "100", "200", "150", "2", n == 2 ? "100" : "500");
			Dialog viejo = ShadowDialog.getLatestDialog();
			(n == 0 ? Ejercicio1Activity.miThread : n == 1 ? Ejercicio2Activity.miThread : Ejercicio3Activity.miThread).join();
			// With the static worker thread joined just above, the background work is done, and
			// recreate replaces the activity before the result is delivered.
			Activity a = c.recreate().get();
			assertFalse(viejo.isShowing());
			// The latest dialog is taken as the new activity's; once it closes, the result must be
			// on the new screen.
			Dialog nuevo = ShadowDialog.getLatestDialog();
			Pruebas.esperar(() -> !nuevo.isShowing());
			assertEquals(esperados[n], resultados(a, n)[0]);
		}
	}

	@Test
	public void sinSolucionMuestraGuiones() {
		// A second input of 400, with the other inputs as in calculadora1, has no solution, so all
		// six outputs are dashes.
		assertArrayEquals(new String[] {"-", "-", "-", "-", "-", "-"}, resultados(calcular(0, 0, "100", "400", "150", "2"), 0));
	}

	@Test
	public void cotaMenorQueLaMinimaAvisa() {
		String[] cotas = {"60", "1"};
		// Calculator 2 with cota D 60 and calculator 3 with cota L 1 are below their minimums.
		// They must show these messages, and the first output keeps noCalculado.
		String[] avisos = {"La cota D debe ser mayor o igual que 73.72", "La cota L debe ser mayor o igual que 4.0"};
		for (int n = 1; n <= 2; n++) {
			Activity a = calcular(n, n - 1, "100", "200", "150", "2", cotas[n - 1]);
			assertEquals(avisos[n - 1], shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
			assertEquals(a.getString(R.string.noCalculado), resultados(a, n)[0]);
		}
	}

	@Test
	public void pulgadasYRadianes() {
		// Stored preferences switch units to inches and radians before any calculator opens;
		// commit writes them synchronously.
		RuntimeEnvironment.getApplication().getSharedPreferences("TubeMathPrefs", Context.MODE_PRIVATE).edit()
				.putBoolean("pulgadas", true).putBoolean("radianes", true).commit();
		String[] cotas = {null, "20", "4"};
		String[][] esperados = {{"1.2243", "4.2127"}, {"0.3805", "21.5407"}, {"0.9273", "12.0000"}};
		for (int n = 0; n < 3; n++) {
			// Calculator 1 gets no cota, since Math.min drops the fifth value, and calculator 3
			// uses cota L. Outputs 1 and 2 are compared for calculator 1 and outputs 1 and 5 for
			// the others, each with four decimals.
			String[] r = resultados(calcular(n, n == 2 ? 1 : 0, "4", "8", "6", "0.08", cotas[n]), n);
			assertArrayEquals(esperados[n], new String[] {r[0], r[n == 0 ? 1 : 4]});
		}
	}

	@Test
	public void datoVacioNoConsulta() {
		for (int n = 0; n < 3; n++) {
			// Only two inputs are typed and the second is empty, so completaDatos is shown and no
			// progress dialog ever opens.
			calcular(n, 0, "100", "");
			assertEquals(RuntimeEnvironment.getApplication().getString(R.string.completaDatos), ShadowToast.getTextOfLatestToast());
			assertNull(ShadowDialog.getLatestDialog());
		}
	}

	@Test
	public void errorDelServicioAvisa() {
		for (int n = 0; n < 3; n++) {
			// Resetting the toasts keeps the previous iteration's errorServer toast from passing
			// this one.
			ShadowToast.reset();
			calcular(n, 0, "100", "200", "150", "NaN", "500");
			assertEquals(RuntimeEnvironment.getApplication().getString(R.string.errorServer), ShadowToast.getTextOfLatestToast());
		}
	}
}
