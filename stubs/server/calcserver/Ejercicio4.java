/*
 * Part of the calculation-service stand-in (stubs/, see CalcServer): the ejercicio4 endpoint, a 3-D route
 * of straight legs v0…vN−1 (tubos[n][0..2] = X, Y, Z; an absent component is 0) joined by bends of radius R
 * (R = 0: mitre joints), computed from the query as shared/calc-server.md specifies. Per leg: lengths,
 * chords, slopes, bend angles, take-offs, developments and spool lengths; and the total weight.
 */
package calcserver;

import static calcserver.CalcServer.angulo;
import static calcserver.CalcServer.dato;
import static calcserver.CalcServer.longitud;
import static calcserver.CalcServer.opcion;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Ejercicio4 {

	private static final Pattern TUBO = Pattern.compile("tubos\\[(\\d+)\\]\\[([012])\\]");

	static String responder(Map<String, String> q) {
		double d = dato(q, "diam_tubo"), t = dato(q, "espesor_tubo"), r = dato(q, "radio_curvas"), p = dato(q, "pen_costura");
		int n = 0;
		for (String clave : q.keySet()) {
			Matcher m = TUBO.matcher(clave);
			if (m.matches()) n = Math.max(n, Integer.parseInt(m.group(1)) + 1);
		}
		if (n == 0) throw new IllegalArgumentException("faltan tubos");
		double[][] v = new double[n][3];
		for (int i = 0; i < n; i++) {
			for (int k = 0; k < 3; k++) {
				String clave = "tubos[" + i + "][" + k + "]";
				v[i][k] = q.containsKey(clave) ? dato(q, clave) : 0;
			}
			if (modulo(v[i]) == 0) throw new IllegalArgumentException("tubo nulo: " + i);
		}
		// θi: angle between vi and vi+1; A = R·tan(θ/2)
		double[] theta = new double[Math.max(0, n - 1)];
		for (int i = 0; i < n - 1; i++) theta[i] = entre(v[i], v[i + 1]);

		StringBuilder xml = new StringBuilder("<ejercicio4><calculados>");
		double[] acumulado = new double[3];
		double totalTuberia = 0, totalCurvas = 0;
		for (int i = 0; i < n; i++) {
			for (int k = 0; k < 3; k++) acumulado[k] += v[i][k];
			double carrete = modulo(v[i]);
			if (i > 0) carrete -= r * Math.tan(theta[i - 1] / 2) + p;
			if (i < n - 1) carrete -= r * Math.tan(theta[i] / 2) + p;
			totalTuberia += carrete;
			xml.append("<tubo>");
			xml.append(elemento("letra", String.valueOf((char) ('a' + i))));
			xml.append(elemento("lado", longitud(q, modulo(v[i]))));
			xml.append(elemento("cuerda_acumulada", longitud(q, modulo(acumulado))));
			xml.append(elemento("caida_lados", angulo(q, Math.atan2(v[i][2], Math.hypot(v[i][0], v[i][1])))));
			if (i < n - 1) {
				double a = theta[i];
				totalCurvas += r * a;
				xml.append(elemento("cuerda", longitud(q, modulo(suma(v[i], v[i + 1])))));
				xml.append(elemento("curva", angulo(q, a)));
				xml.append(elemento("curva_ang_suple", angulo(q, Math.PI - a)));
				xml.append(elemento("avance_curva", longitud(q, r * Math.tan(a / 2))));
				xml.append(elemento("caida_lado1", angulo(q, Math.PI / 2 - a)));
				if (r > 0) {
					xml.append(elemento("desarrollo_exterior", longitud(q, (r + d / 2) * a)));
					xml.append(elemento("desarrollo_interior", longitud(q, (r - d / 2) * a)));
				}
			}
			if (i < n - 2) {
				double[] c1 = vectorial(v[i], v[i + 1]), c2 = vectorial(v[i + 1], v[i + 2]);
				double giro = modulo(c1) == 0 || modulo(c2) == 0 ? 0 : entre(c1, c2);
				xml.append(elemento("giro_entre_lados", angulo(q, giro)));
				xml.append(elemento("caida_lado3", angulo(q, Math.PI / 2 - theta[i + 1])));
			}
			xml.append(elemento("largo_carrete", longitud(q, carrete)));
			xml.append(elemento("totales_tuberia", longitud(q, totalTuberia)));
			xml.append(elemento("totales_codos", String.valueOf(Math.min(i + 1, n - 1))));
			xml.append("</tubo>");
		}
		// Weight: steel 7.85e-6 kg/mm³ over the pipe's cross-section, in mm
		double mm = opcion(q, "pulgadas") ? 25.4 : 1;
		double dm = d * mm, tm = t * mm;
		double peso = (totalTuberia + totalCurvas) * mm * Math.PI / 4 * (dm * dm - (dm - 2 * tm) * (dm - 2 * tm)) * 7.85e-6;
		if (opcion(q, "libras")) peso *= 2.20462;
		xml.append(elemento("peso_total", String.format(Locale.ROOT, "%.2f", peso)));
		return xml.append("</calculados></ejercicio4>").toString();
	}

	private static String elemento(String nombre, String valor) {
		return "<" + nombre + ">" + valor + "</" + nombre + ">";
	}

	private static double modulo(double[] a) {
		return Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
	}

	private static double[] suma(double[] a, double[] b) {
		return new double[] { a[0] + b[0], a[1] + b[1], a[2] + b[2] };
	}

	private static double[] vectorial(double[] a, double[] b) {
		return new double[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] };
	}

	/** Angle between two non-zero vectors, in radians (clamped against rounding). */
	private static double entre(double[] a, double[] b) {
		double c = (a[0] * b[0] + a[1] * b[1] + a[2] * b[2]) / (modulo(a) * modulo(b));
		return Math.acos(Math.max(-1, Math.min(1, c)));
	}
}
