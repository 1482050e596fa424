/*
 * Holds one saved calculation: database id, optional name, calculation number and last
 * modification date, read directly by the list adapters.
 */
package com.talrevo.tubemath.data;

import java.util.Date;

public class CalculoGuardado
{
	public long id; // id del calculo guardado
	public String nombre;
	public int nCalculo;
	public Date fechaModificacion;
	
	public CalculoGuardado (long idCalculoGuardado, String nombre, int nCalculo, Date fechaModificacion)
	{
		this.id = idCalculoGuardado;
		this.nombre = nombre;
		this.nCalculo = nCalculo;
		this.fechaModificacion = fechaModificacion;
	}
}
