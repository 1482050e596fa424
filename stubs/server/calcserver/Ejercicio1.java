/*
 * Part of the calculation-service stand-in (stubs/, see CalcServer): the ejercicio1 endpoint, two equal
 * elbows welded to each other with one root gap between them, computed from the query as
 * shared/calc-server.md specifies.
 */
package calcserver;

import static calcserver.CalcServer.*;

import java.util.Map;

class Ejercicio1 {

	static String responder(Map<String, String> q) {
		double d = dato(q, "dato1"), h = dato(q, "dato2"), r = dato(q, "dato3"), p = dato(q, "dato4");
		String[] v = new String[6];
		if (h > 2 * r + p) {
			// Ni con 90° se alcanza el desplazamiento: sin solución
			java.util.Arrays.fill(v, "-");
		} else {
			// Recorrido T = 2A + p, H = T·sen a
			double a = biseccion(x -> (2 * r * Math.tan(x / 2) + p) * Math.sin(x) - h, 0, Math.PI / 2);
			double avance = r * Math.tan(a / 2), t = 2 * avance + p;
			v[0] = angulo(q, a);
			v[1] = longitud(q, avance);
			v[2] = longitud(q, (r + d / 2) * a);
			v[3] = longitud(q, (r - d / 2) * a);
			v[4] = longitud(q, t * Math.cos(a));
			v[5] = longitud(q, 2 * (r + d / 2) * Math.sin(a / 2));
		}
		return "<ejercicio1><rca>" + v[0] + "</rca><rac>" + v[1] + "</rac><rde>" + v[2] + "</rde><rdi>" + v[3]
				+ "</rdi><rcd>" + v[4] + "</rcd><rce>" + v[5] + "</rce></ejercicio1>";
	}
}
