/*
 * Stand-in for the calculation web service (stubs/): the app's calculators send it a GET and parse the
 * XML it answers. It computes every value from the query, as shared/calc-server.md specifies, on the
 * JDK's own HTTP server at 127.0.0.1:80 (stubs/hosts maps the app's hosts there).
 * Run alone: java -cp target/test-classes calcserver.CalcServer
 */
package calcserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.DoubleUnaryOperator;
import java.util.function.Function;

public class CalcServer {

	private static HttpServer servidor;

	public static void main(String[] args) throws IOException {
		iniciar();
	}

	/** Starts the service once; a second call, or one in another class loader while it runs, does nothing. */
	public static synchronized void iniciar() throws IOException {
		if (servidor != null) return;
		try {
			servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		} catch (BindException e) {
			return;
		}
		servir("ejercicio1", Ejercicio1::responder);
		servir("ejercicio2", Ejercicio2::responder);
		servir("ejercicio3", Ejercicio3::responder);
		servir("ejercicio4", Ejercicio4::responder);
		servidor.start();
	}

	private static void servir(String nombre, Function<Map<String, String>, String> calculo) {
		servidor.createContext("/ajax/" + nombre + ".v1.0.php", intercambio -> {
			int estado = 200;
			String cuerpo;
			try {
				cuerpo = calculo.apply(parametros(intercambio.getRequestURI().getRawQuery()));
			} catch (IllegalArgumentException e) {
				estado = 400;
				cuerpo = "<error>" + e.getMessage() + "</error>";
			}
			byte[] bytes = cuerpo.getBytes(StandardCharsets.UTF_8);
			intercambio.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			intercambio.sendResponseHeaders(estado, bytes.length);
			try (OutputStream salida = intercambio.getResponseBody()) {
				salida.write(bytes);
			}
		});
	}

	static Map<String, String> parametros(String consulta) {
		Map<String, String> mapa = new HashMap<>();
		if (consulta == null) return mapa;
		for (String par : consulta.split("&")) {
			int igual = par.indexOf('=');
			if (igual < 0) continue;
			mapa.put(URLDecoder.decode(par.substring(0, igual), StandardCharsets.UTF_8),
					URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
		}
		return mapa;
	}

	/** A required number of the query; missing or unparseable (NaN and infinities too) answers 400. */
	static double dato(Map<String, String> q, String nombre) {
		String valor = q.get(nombre);
		if (valor == null) throw new IllegalArgumentException("falta " + nombre);
		try {
			double numero = Double.parseDouble(valor);
			if (Double.isFinite(numero)) return numero;
		} catch (NumberFormatException e) {
			// como un valor no finito: 400
		}
		throw new IllegalArgumentException("no es un número: " + nombre);
	}

	static boolean opcion(Map<String, String> q, String nombre) {
		return "1".equals(q.get(nombre));
	}

	/** A length, in the query's unit: inches with 4 decimals, millimetres with 2. */
	static String longitud(Map<String, String> q, double valor) {
		return String.format(Locale.ROOT, opcion(q, "pulgadas") ? "%.4f" : "%.2f", valor);
	}

	/** An angle given in radians, written in radians with 4 decimals or degrees with 2. */
	static String angulo(Map<String, String> q, double radianes) {
		return opcion(q, "radianes") ? String.format(Locale.ROOT, "%.4f", radianes)
				: String.format(Locale.ROOT, "%.2f", Math.toDegrees(radianes));
	}

	/** Bisection: the root of f in [a, b], f monotonic there with a sign change. */
	static double biseccion(DoubleUnaryOperator f, double a, double b) {
		double fa = f.applyAsDouble(a);
		for (int i = 0; i < 200; i++) {
			double m = (a + b) / 2, fm = f.applyAsDouble(m);
			if ((fm < 0) == (fa < 0)) {
				a = m;
				fa = fm;
			} else {
				b = m;
			}
		}
		return (a + b) / 2;
	}
}
