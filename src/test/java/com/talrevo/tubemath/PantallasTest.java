/*
 * Robolectric tests of the app's plain screens: home navigation and drawer, the unit preferences
 * and their effect on a calculator, the subscription flow with and without a billing service, the
 * schematic opened from calculator 2, and back confirmation plus recreation of calculator 1. Each
 * test checks started intents, toasts, dialogs and views through Robolectric shadows and the
 * Pruebas helpers.
 */
package com.talrevo.tubemath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 and 11–14: home, preferences, subscription, schematic, back and recreation. */
@RunWith(RobolectricTestRunner.class)
public class PantallasTest {

	@Test
	public void inicioAbreCalculadorasMenusYCajon() {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		// entradas and calculadoras pair up by index, so both arrays must keep the same length and
		// order; each click is checked against the intent it started.
		int[] entradas = {R.id.linearLayoutHomeCalc1, R.id.linearLayoutHomeCalc2, R.id.linearLayoutHomeCalc3, R.id.linLayPremium1};
		Class<?>[] calculadoras = {Ejercicio1Activity.class, Ejercicio2Activity.class, Ejercicio3Activity.class, Ejercicio4PActivity.class};
		for (int i = 0; i < entradas.length; i++) {
			home.findViewById(entradas[i]).performClick();
			assertEquals(calculadoras[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
		shadowOf(home).clickMenuItem(R.id.menuitem_preferencias);
		assertEquals(PrefsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		shadowOf(home).clickMenuItem(R.id.menuitem_acerca);
		assertEquals(AcercaDeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		DrawerLayout cajones = (DrawerLayout) home.findViewById(R.id.drawer_layout);
		// The home item asks for the drawer; DrawerLayout moves only while drawn, so each wait
		// pass draws the decor view onto a 320×470 bitmap until the left drawer reports open.
		shadowOf(home).clickMenuItem(android.R.id.home);
		Pruebas.esperar(() -> {
			home.getWindow().getDecorView().draw(new android.graphics.Canvas(
					android.graphics.Bitmap.createBitmap(320, 470, android.graphics.Bitmap.Config.ARGB_8888)));
			return cajones.isDrawerOpen(Gravity.LEFT);
		});
	}

	@Test
	public void preferenciasPersistenYCambianUnidades() {
		ActivityController<PrefsActivity> prefs = Robolectric.buildActivity(PrefsActivity.class).setup();
		((CheckBox) prefs.get().findViewById(R.id.checkBoxPulgadas)).performClick();
		prefs.recreate();
		assertTrue(((CheckBox) prefs.get().findViewById(R.id.checkBoxPulgadas)).isChecked());
		assertFalse(((CheckBox) prefs.get().findViewById(R.id.checkBoxRadianes)).isChecked());

		// A calculator built afterwards reads the setting: its units label shows the inches
		// string.
		Ejercicio1Activity calc = Robolectric.setupActivity(Ejercicio1Activity.class);
		assertEquals(calc.getString(R.string.pulgadas), Pruebas.texto(calc, R.id.unidades1Calc1));
	}

	@Test
	public void suscripcionSinFacturacionDaError() {
		// No billing service is registered in this test, so binding finds none and the subscribe
		// button can only show the error toast.
		AcercaDeActivity acerca = Robolectric.setupActivity(AcercaDeActivity.class);
		acerca.findViewById(R.id.botonSuscribirseMensual).performClick();
		assertEquals(acerca.getString(R.string.suscripcionError), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void suscripcionCompletadaDesactivaBotones() {
		// A service that owns no subscription: unpaid, but able to hand out buy intents.
		Pruebas.registrarFacturacion(new Pruebas.Facturacion());
		AcercaDeActivity acerca = Robolectric.setupActivity(AcercaDeActivity.class);
		acerca.findViewById(R.id.botonSuscribirseAnual).performClick();
		// The buy intent is launched with request code 1001; feeding RESULT_OK back under that
		// code completes the purchase, which shows the active toast and disables both buttons.
		assertEquals(1001, shadowOf(acerca).getLastIntentSenderRequest().requestCode);
		shadowOf(acerca).callOnActivityResult(1001, android.app.Activity.RESULT_OK, new Intent());
		assertEquals(acerca.getString(R.string.suscripcionActivaMsg), ShadowToast.getTextOfLatestToast());
		assertFalse(acerca.findViewById(R.id.botonSuscribirseMensual).isEnabled());
		assertFalse(acerca.findViewById(R.id.botonSuscribirseAnual).isEnabled());
	}

	@Test
	public void esquemaDeLaCalculadora() {
		Ejercicio2Activity calc = Robolectric.setupActivity(Ejercicio2Activity.class);
		calc.findViewById(R.id.imageViewCalc2).performClick();
		Intent esquema = shadowOf(calc).getNextStartedActivity();
		assertEquals(EsquemaActivity.class.getName(), esquema.getComponent().getClassName());
		// ID_CALCULO carries the calculator's number, 2 here, and the schematic screen picks
		// esquema_calc2 from it.
		assertEquals(2, esquema.getIntExtra("ID_CALCULO", 0));
		EsquemaActivity pantalla = Robolectric.buildActivity(EsquemaActivity.class, esquema).setup().get();
		ImageView imagen = (ImageView) pantalla.findViewById(R.id.imageViewEsquema);
		assertEquals(R.drawable.esquema_calc2, shadowOf(imagen.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void atrasPideConfirmarYRecrearConservaDatos() {
		ActivityController<Ejercicio1Activity> calc = Robolectric.buildActivity(Ejercicio1Activity.class).setup();
		Pruebas.escribir(calc.get(), R.id.editTextCalc1_input1, "100");
		Pruebas.escribir(calc.get(), R.id.editTextCalc1_input3, "150");
		// recreate destroys and rebuilds the activity; the typed 100 and 150 must survive into the
		// new instance.
		calc.recreate();
		assertEquals("100", Pruebas.texto(calc.get(), R.id.editTextCalc1_input1));
		assertEquals("150", Pruebas.texto(calc.get(), R.id.editTextCalc1_input3));

		// Back only shows a confirmation dialog; the activity finishes once its positive button is
		// clicked and the looper runs the posted work.
		calc.get().onBackPressed();
		assertFalse(calc.get().isFinishing());
		AlertDialog dialogo = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialogo.isShowing());
		dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(calc.get().isFinishing());
	}
}
