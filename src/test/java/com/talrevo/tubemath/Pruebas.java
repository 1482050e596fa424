/*
 * Shared helpers for the Robolectric tests: a fake in-app billing service and its registration for
 * the app's bind intent, a looper-driven wait with a real-time limit, a drawer opener that draws
 * while animating, and text access by view id.
 */
package com.talrevo.tubemath;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Helpers shared by the tests. */
final class Pruebas {

	/**
	 * registrarFacturacion keys the service on this intent, so it must match the action and
	 * package the app binds with, or the bind finds nothing.
	 */
	static final Intent FACTURACION = new Intent("com.android.vending.billing.InAppBillingService.BIND")
			.setPackage("com.android.vending");

	/** The billing service of a test: it owns the given subscriptions (none: unpaid) and hands out buy intents. */
	static class Facturacion extends IInAppBillingService.Stub {
		/**
		 * getPurchases reports these SKUs as owned; an empty list means unpaid.
		 */
		final ArrayList<String> compradas;

		Facturacion(String... skus) {
			compradas = new ArrayList<>(Arrays.asList(skus));
		}

		@Override
		public Bundle getPurchases(int version, String paquete, String tipo, String token) {
			Bundle b = new Bundle();
			b.putInt("RESPONSE_CODE", 0);
			b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", compradas);
			return b;
		}

		@Override
		public Bundle getBuyIntent(int version, String paquete, String sku, String tipo, String payload) {
			Bundle b = new Bundle();
			b.putInt("RESPONSE_CODE", 0);
			// The PendingIntent only needs to exist, since Robolectric records the launch rather
			// than running COMPRAR; recent Android versions require FLAG_IMMUTABLE or
			// FLAG_MUTABLE.
			b.putParcelable("BUY_INTENT", android.app.PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
					new Intent("COMPRAR"), android.app.PendingIntent.FLAG_IMMUTABLE));
			return b;
		}
	}

	/** Registers the test's billing service for the app's bind intent. */
	static Facturacion registrarFacturacion(Facturacion servicio) {
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				FACTURACION, new ComponentName("com.android.vending", "Facturacion"), servicio);
		return servicio;
	}

	/** A paid app: the monthly subscription is owned. */
	static void suscribir() {
		registrarFacturacion(new Facturacion("tubemath_suscripcion_mensual_3"));
	}

	/** Runs the main looper until the condition holds (background threads, loaders), 20 s at most. */
	static void esperar(BooleanSupplier condicion) {
		// The limit is wall-clock: each pass moves the main looper 50 ms of virtual time, then
		// sleeps 20 ms of real time so background threads advance; 20 s allows roughly a thousand
		// passes.
		long fin = System.currentTimeMillis() + 20000;
		while (!condicion.getAsBoolean()) {
			if (System.currentTimeMillis() > fin) throw new AssertionError("tiempo agotado");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Opens a drawer: DrawerLayout animates only while something draws. */
	static void abrirCajon(Activity actividad, DrawerLayout cajones, View cajon) {
		cajones.openDrawer(cajon);
		View raiz = actividad.getWindow().getDecorView();
		// The bitmap is at least 1×1 because createBitmap rejects zero sizes and the decor view
		// may not be laid out yet; 40 frames of 16 ms give the animation about 640 ms.
		Canvas lienzo = new Canvas(Bitmap.createBitmap(Math.max(1, raiz.getWidth()), Math.max(1, raiz.getHeight()),
				Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 40 && !cajones.isDrawerOpen(cajon); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			raiz.draw(lienzo);
		}
	}

	static void escribir(Activity actividad, int id, String texto) {
		((EditText) actividad.findViewById(id)).setText(texto);
	}

	static String texto(Activity actividad, int id) {
		return ((TextView) actividad.findViewById(id)).getText().toString();
	}
}
