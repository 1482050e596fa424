/*
 * Part of the calculation-service stand-in (stubs/, see CalcServer): the ejercicio3 endpoint, the offset
 * of ejercicio2 with the cotas measured between the two elbows' ends, computed from the query as
 * shared/calc-server.md specifies.
 */
package calcserver;

import static calcserver.CalcServer.*;

import java.util.Map;

class Ejercicio3 {

	static String responder(Map<String, String> q) {
		double d = dato(q, "dato1"), h = dato(q, "dato2"), r = dato(q, "dato3"), p = dato(q, "dato4");
		double cota = dato(q, "cota");
		double a, s, cotaD;
		if (Ejercicio2.tipoD(q)) {
			// D dada: a0 es el ángulo con el tramo recto mínimo S = 2p
			double a0 = 2 * r + 2 * p < h ? Math.PI / 2
					: biseccion(x -> 2 * r * (1 - Math.cos(x)) + 2 * p * Math.sin(x) - h, 0, Math.PI / 2);
			double minima = 2 * r * Math.sin(a0) + 2 * p * Math.cos(a0);
			if (cota < minima) return Ejercicio2.errorCota(q, "ejercicio3", minima);
			cotaD = cota;
			a = biseccion(x -> 2 * r * Math.sin(x) + tramo(h, r, x) * Math.cos(x) - cotaD, 0, a0);
			s = tramo(h, r, a);
		} else {
			// L dada: es el tramo recto S entre los extremos de los codos
			s = cota;
			double minima = Math.max(2 * p, h - 2 * r);
			if (s < minima) return Ejercicio2.errorCota(q, "ejercicio3", minima);
			a = biseccion(x -> 2 * r * (1 - Math.cos(x)) + s * Math.sin(x) - h, 0, Math.PI / 2);
			cotaD = 2 * r * Math.sin(a) + s * Math.cos(a);
		}
		return Ejercicio2.resultado(q, "ejercicio3", d, r, a, cotaD, s, s - 2 * p);
	}

	/** S(a): the straight length between the elbows' ends that gives the offset H at angle a. */
	static double tramo(double h, double r, double a) {
		return (h - 2 * r * (1 - Math.cos(a))) / Math.sin(a);
	}
}
