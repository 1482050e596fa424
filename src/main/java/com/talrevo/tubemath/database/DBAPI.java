package com.talrevo.tubemath.database;

import android.content.Context;
import android.os.Bundle;

import com.talrevo.tubemath.data.CalculoGuardado;

import java.util.ArrayList;

/**
 * Thin layer over MiDBOpenHelper: each call is handed to the table object that owns the data.
 */
public class DBAPI
{
	MiDBOpenHelper mDBHelper = null;
	
	/**
	 * Constructor de la clase DBAPI
	 * @param c
	 */
	public DBAPI(Context c)
	{
		this.mDBHelper = new MiDBOpenHelper(c);
	}
	
	/**
	 * Cierra la conexion con la base de datos
	 */
	void close()
	{
		// Closes every database connection opened through the helper.
		mDBHelper.close();
	}
	
	/**
	 * The Bundle and the crearNuevo flag are passed through unchanged; the saved calculations
	 * table decides how they are stored.
	 */
	public boolean guardarCalculo(int nCalculo, boolean crearNuevo, String nombre, Long idCalculoGuardado, Bundle datos)
	{
		return mDBHelper.getTablaCalculosGuardados().guardarCalculo(mDBHelper, nCalculo, crearNuevo, nombre, idCalculoGuardado, datos);
	}
	
	/**
	 * Devuelve un ArrayList con todos los calculos guardados del idTipoCalculo enviado.
	 * @param idTipoCalculo ID del tipo de calculo.
	 * @return ArrayList con todos los calculos guardados.
	 */
	public ArrayList<CalculoGuardado> getCalculosGuardados(int idTipoCalculo)
	{
		// Reads through the readable database only.
		return mDBHelper.getTablaCalculosGuardados().getCalculosGuardados(idTipoCalculo, mDBHelper.getReadableDatabase());
	}
	
	/**
	 * Borra de la tabla calculos guardados el registro con id = idCalculoGuardado junto a sus datos del calculo.
	 * @param idCalculoGuardado ID del calculo guardado registrado en la tabla calculos guardados.
	 * @param nCalculo Numero del tipo de cálculo.
	 * @return Verdadero si se borro el calculo, falso si hubo error.
	 */
	public boolean borrarCalculoGuardado(long idCalculoGuardado, int nCalculo)
	{
		// nCalculo is passed with the id so that the calculation's own data, stored in its
		// per-calculation table, is removed along with the saved calculation row.
		return mDBHelper.getTablaCalculosGuardados().borrarCalculoGuardado(mDBHelper, idCalculoGuardado, nCalculo);
	}

	/**
	 * Carga de la tabla calculo1_guardados los datos correspondientes al idCalculoGuardado.
	 * @param idCalculoGuardado Identificador del calculo guardado al que pertenecen los datos.
	 * @param c Contexto de la actividad.
	 * @return Los datos se devuelven en un Bundle con DIAMETRO, DESPLAZAMIENTO, RADIO y PENETRACION, puede ser nulo si no hay datos.
	 */
	public Bundle cargarDatosCalculo1(long idCalculoGuardado, Context c)
	{
		// Comprobamos las medidas
		mDBHelper.getTablaCalculosGuardados().comprobarMedidas(idCalculoGuardado, c, mDBHelper.getReadableDatabase());
		
		// comprobarMedidas always runs first, even when the load below then finds no row and
		// returns null.
		return mDBHelper.getTablaCalculo1Guardados().cargarDatosCalculo1(mDBHelper, idCalculoGuardado);
	}
	
	/**
	 * Carga de la tabla de calculos 2 guardados los datos correspondientes al idCalculoGuardado.
	 * @param idCalculoGuardado Identificador del calculo guardado al que pertenecen los datos.
	 * @param c Contexto de la actividad.
	 * @return Los datos se devuelven en un Bundle.
	 */
	public Bundle cargarDatosCalculo2(long idCalculoGuardado, Context c)
	{
		// Comprobamos las medidas
		mDBHelper.getTablaCalculosGuardados().comprobarMedidas(idCalculoGuardado, c, mDBHelper.getReadableDatabase());
		
		// Same order as cargarDatosCalculo1: check the measures, then read this calculation's
		// table.
		return mDBHelper.getTablaCalculo2Guardados().cargarDatosCalculo2(mDBHelper, idCalculoGuardado);
	}

	/**
	 * Carga de la tabla de calculos 3 guardados los datos correspondientes al idCalculoGuardado.
	 * @param idCalculoGuardado Identificador del calculo guardado al que pertenecen los datos.
	 * @param c Contexto de la actividad.
	 * @return Los datos se devuelven en un Bundle.
	 */
	public Bundle cargarDatosCalculo3(long idCalculoGuardado, Context c)
	{
		// Comprobamos las medidas
		mDBHelper.getTablaCalculosGuardados().comprobarMedidas(idCalculoGuardado, c, mDBHelper.getReadableDatabase());
		
		// Same order as cargarDatosCalculo1: check the measures, then read this calculation's
		// table.
		return mDBHelper.getTablaCalculo3Guardados().cargarDatosCalculo3(mDBHelper, idCalculoGuardado);
	}

	/**
	 * Carga de la tabla de calculos 4 guardados los datos correspondientes al idCalculoGuardado.
	 * @param idCalculoGuardado Identificador del calculo guardado al que pertenecen los datos.
	 * @param c Contexto de la actividad.
	 * @return Los datos se devuelven en un Bundle.
	 */
	public Bundle cargarDatosCalculo4(long idCalculoGuardado, Context c)
	{
		// Comprobamos las medidas
		mDBHelper.getTablaCalculosGuardados().comprobarMedidas(idCalculoGuardado, c, mDBHelper.getReadableDatabase());
		
		// Same order as cargarDatosCalculo1: check the measures, then read this calculation's
		// table.
		return mDBHelper.getTablaCalculo4Guardados().cargarDatosCalculo4(mDBHelper, idCalculoGuardado);
	}
}
