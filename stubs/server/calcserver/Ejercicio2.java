/*
 * Part of the calculation-service stand-in (stubs/, see CalcServer): the ejercicio2 endpoint, two equal
 * elbows joined by a straight spool, cotas between the tangent intersection points, computed from the
 * query as shared/calc-server.md specifies.
 */
package calcserver;

import static calcserver.CalcServer.*;

import java.util.Map;

class Ejercicio2 {

	static String responder(Map<String, String> q) {
		double d = dato(q, "dato1"), h = dato(q, "dato2"), r = dato(q, "dato3"), p = dato(q, "dato4");
		double cota = dato(q, "cota");
		boolean tipoD = tipoD(q);
		// Cota mínima: el carrete se reduce a las dos separaciones de costura
		double minima;
		if (2 * r + 2 * p < h) {
			minima = tipoD ? 0 : h;
		} else {
			double a0 = biseccion(x -> (2 * r * Math.tan(x / 2) + 2 * p) * Math.sin(x) - h, 0, Math.PI / 2);
			double t0 = h / Math.sin(a0);
			minima = tipoD ? t0 * Math.cos(a0) : t0;
		}
		if (cota < minima) return errorCota(q, "ejercicio2", minima);
		double a, cotaD, cotaL;
		if (tipoD) {
			cotaD = cota;
			a = Math.atan(h / cotaD);
			cotaL = Math.hypot(h, cotaD);
		} else {
			cotaL = cota;
			a = Math.asin(h / cotaL);
			cotaD = Math.sqrt(cotaL * cotaL - h * h);
		}
		double avance = r * Math.tan(a / 2);
		return resultado(q, "ejercicio2", d, r, a, cotaD, cotaL, cotaL - 2 * avance - 2 * p);
	}

	/** tipo_cota: 1, the given cota is D; 2, it is L. */
	static boolean tipoD(Map<String, String> q) {
		double tipo = dato(q, "tipo_cota");
		if (tipo != 1 && tipo != 2) throw new IllegalArgumentException("tipo_cota no válido");
		return tipo == 1;
	}

	static String errorCota(Map<String, String> q, String raiz, double minima) {
		return "<" + raiz + "><error_cota_minima>1</error_cota_minima><cota_minima>" + longitud(q, minima)
				+ "</cota_minima></" + raiz + ">";
	}

	/** The answer of ejercicio2 and ejercicio3: angle a, its take-off and developments, cotas D and L, spool C. */
	static String resultado(Map<String, String> q, String raiz, double d, double r, double a, double cotaD,
			double cotaL, double carrete) {
		return "<" + raiz + "><error_cota_minima>0</error_cota_minima><rca>" + angulo(q, a) + "</rca><rac>"
				+ longitud(q, r * Math.tan(a / 2)) + "</rac><rde>" + longitud(q, (r + d / 2) * a) + "</rde><rdi>"
				+ longitud(q, (r - d / 2) * a) + "</rdi><rcd>" + longitud(q, cotaD) + "</rcd><rcl>"
				+ longitud(q, cotaL) + "</rcl><rcc>" + longitud(q, carrete) + "</rcc></" + raiz + ">";
	}
}
