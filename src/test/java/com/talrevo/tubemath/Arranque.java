/*
 * Boots the app under Robolectric the way a launcher would. It starts CalcServer, resolves the
 * package's launch intent to its activity class and builds that activity through setup. It then
 * renders the window's decor view into an ARGB bitmap and writes it out as a PNG.
 */
package com.talrevo.tubemath;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import calcserver.CalcServer;

/*
 * The start (README): the host creates MiAplicacion and the manifest's launcher activity, with the
 * calculation stand-in up, and leaves a picture of the first screen in target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque {

	@Test
	public void arrancar() throws Exception {
		CalcServer.iniciar();
		Intent lanzador = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The class is loaded by name from the resolved intent, so the test follows whichever
		// activity the manifest marks as the launcher.
		Class<?> actividad = Class.forName(lanzador.getComponent().getClassName());
		View raiz = Robolectric.buildActivity(actividad.asSubclass(android.app.Activity.class), lanzador)
				.setup().get().getWindow().getDecorView();
		// setup has already run the layout pass, so the decor view has a real width and height; a
		// zero size would make createBitmap throw.
		Bitmap imagen = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
		raiz.draw(new Canvas(imagen));
		// The path is relative to the working directory, so a target directory must exist there.
		try (FileOutputStream salida = new FileOutputStream("target/home.png")) {
			imagen.compress(Bitmap.CompressFormat.PNG, 100, salida);
		}
	}
}
