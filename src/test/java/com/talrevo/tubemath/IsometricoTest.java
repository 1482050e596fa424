/*
 * Robolectric tests of the isometric screen opened from calculator 4: it gets the route as intent
 * extras, zooms its drawing, lets a tube's components be reordered and hands that order back as an
 * activity result, and shares the drawing as a JPEG through a content provider. unTubo builds a
 * one-tube screen for the shorter tests, and the Pruebas and Calculadora4Test helpers fill,
 * compute, draw and wait.
 */
package com.talrevo.tubemath;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.actionbarsherlock.widget.ShareActionProvider;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import calcserver.CalcServer;

/** Job 8: the isometric screen, its zoom, the reordering that returns to calculator 4, and the share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IsometricoTest {

	@Before
	public void preparar() throws Exception {
		// Runs before every test; iniciar returns at once if the server is already running or port
		// 80 is taken, so only the first test binds it.
		CalcServer.iniciar();
	}

	@Test
	public void reordenarEnElIsometricoVuelveALaCalculadora() {
		// Registers a billing service that owns the monthly subscription before any activity
		// exists, so the app's bind finds a paid user.
		Pruebas.suscribir();
		Ejercicio4PActivity calc = Calculadora4Test.rellenar("100", "5", "150", "2", "1000,,", ",1000,500");
		Calculadora4Test.calcular(calc);
		calc.findViewById(R.id.isometricoCalc4).performClick();
		Intent abrir = shadowOf(calc).getNextStartedActivity();
		assertEquals(Isometrico4Activity.class.getName(), abrir.getComponent().getClassName());
		assertEquals(1000.0, abrir.getDoubleExtra("TUBO_0_X", 0), 0);
		assertEquals("1000.00", abrir.getStringExtra("TUBO_0_LADO"));
		assertEquals("90.00", abrir.getStringExtra("TUBO_0_CURVA"));

		Isometrico4Activity iso = Robolectric.buildActivity(Isometrico4Activity.class, abrir).setup().get();
		Calculadora4Test.dibujar(iso.isometrico);
		float ancho = iso.mPhotoViewAttacher.getDisplayRect().width();
		iso.mPhotoViewAttacher.setScale(2f);
		// setScale(2) must double the displayed width within one pixel: a rect 300 wide must
		// become 599 to 601.
		assertEquals(2 * ancho, iso.mPhotoViewAttacher.getDisplayRect().width(), 1);

		shadowOf(iso).clickMenuItem(R.id.menuitemReordenar);
		DragSortListView lista = (DragSortListView) iso.findViewById(R.id.dslvIsometrico4);
		assertEquals(8, lista.getInputAdapter().getCount());
		// Tube b: its Y (row 5) is dropped after its Z (row 6)
		((DragSortListView.DropListener) lista.getInputAdapter()).drop(5, 6);
		// The drop alone already sets RESULT_OK; back then finishes the screen rather than only
		// closing the panel.
		assertEquals(Activity.RESULT_OK, shadowOf(iso).getResultCode());
		iso.onBackPressed();
		assertTrue(iso.isFinishing());

		Bitmap antes = Calculadora4Test.dibujar(calc.isometrico);
		// receiveResult matches abrir to the calculator's pending request and passes the screen's
		// result code and intent to its onActivityResult.
		shadowOf(calc).receiveResult(abrir, shadowOf(iso).getResultCode(), shadowOf(iso).getResultIntent());
		assertEquals(Arrays.asList(0, 2, 1), calc.tubosOrdenacion.get(1));
		assertFalse(antes.sameAs(Calculadora4Test.dibujar(calc.isometrico)));
		calc.findViewById(R.id.isometricoCalc4).performClick();
		// Reopening sends the stored order again: TUBO_1_ORDEN_1 is entry 1 of tube b's [0, 2, 1],
		// that is 2.
		assertEquals(2, shadowOf(calc).getNextStartedActivity().getIntExtra("TUBO_1_ORDEN_1", 0));
	}

	/** The isometric screen of a single tube of X 1000. */
	static Isometrico4Activity unTubo() {
		Intent abrir = new Intent(Robolectric.setupActivity(Activity.class), Isometrico4Activity.class)
				.putExtra("N_TUBOS", 1).putExtra("TUBO_0_X", 1000.0).putExtra("TUBO_0_ORDEN_1", 1).putExtra("TUBO_0_ORDEN_2", 2);
		return Robolectric.buildActivity(Isometrico4Activity.class, abrir).setup().get();
	}

	@Test
	public void reabrirElPanelMientrasSeCierraLoDejaAbierto() {
		Isometrico4Activity iso = unTubo();
		shadowOf(iso).clickMenuItem(R.id.menuitemReordenar);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		shadowOf(iso).clickMenuItem(R.id.menuitemReordenar);
		// The second click starts closing and the third comes before any looper time passes, so it
		// reopens the panel while it is still closing; after 300 ms more the list must still be in
		// the layout.
		shadowOf(iso).clickMenuItem(R.id.menuitemReordenar);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertNotNull(iso.findViewById(R.id.dslvIsometrico4));
	}

	@Test
	public void compartirDaElJpegPorElProveedor() throws Exception {
		Isometrico4Activity iso = unTubo();
		Class<?> modelo = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel");
		Method obtener = modelo.getMethod("get", Context.class, String.class), intent = modelo.getMethod("getIntent");
		obtener.setAccessible(true);
		intent.setAccessible(true);
		Object historial = obtener.invoke(null, iso, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);
		// The model may hold no intent right after setup, so the looper runs until it has one; the
		// checked reflective exception becomes an AssertionError because BooleanSupplier cannot
		// throw it.
		Pruebas.esperar(() -> {
			try {
				return intent.invoke(historial) != null;
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		});
		Uri uri = ((Intent) intent.invoke(historial)).getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content://com.talrevo.tubemath.provider/Isometrico.jpg", uri.toString());

		// Not closed: closing a ParcelFileDescriptor in Robolectric needs --add-opens java.base/java.io on Java 17
		byte[] servidos = iso.getContentResolver().openInputStream(uri).readAllBytes();
		// The provider serves Isometrico.jpg from the cache directory byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(iso.getCacheDir(), "Isometrico.jpg").toPath()), servidos);
		// JPEG data begins with FF D8, so byte 1 confirms the format.
		assertEquals((byte) 0xD8, servidos[1]);
		assertThrows(FileNotFoundException.class,
				() -> iso.getContentResolver().openInputStream(Uri.parse("content://com.talrevo.tubemath.provider/otro.jpg")));
	}
}
