/*
 * Stores saved calculations of type 4. One SQLite row per save holds the pipe diameter, thickness,
 * bend radius, penetration and optional total weight, and points back to a row of the general
 * saved-calculations table through id_calculo_guardado. Per-tube inputs and results go to the two
 * tube tables, keyed by this row's _id. guardarCalculo4 turns a Bundle of indexed keys into lists,
 * removes the previous save when overwriting, inserts the header row, then hands its new _id to
 * the tube tables. borrarCalculo4Guardado and cargarDatosCalculo4 both find the header first and
 * then reach the tubes through its _id, so the header must exist before any tube rows are written.
 */
package com.talrevo.tubemath.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.util.ArrayList;

@SuppressWarnings("BooleanMethodIsAlwaysInverted")
public class DBCalculo4Guardados {

	// Posiciones de cada resultado dentro de la lista de resultados de un tubo
	final static int R_LADO = 0;
	/**
	 * These indices are passed to ArrayList.add(index, value) in ascending order, so each must
	 * equal the list size at that moment; reordering or skipping a value would make add throw
	 * IndexOutOfBoundsException while the results are built.
	 */
	final static int R_CUERDA = 1;
	final static int R_CUERDAS_TOTALES_ACUM = 2;
	final static int R_CAIDA_LADO = 3;
	final static int R_CURVA = 4;
	final static int R_ANGULO_SUPL = 5;
	final static int R_GIRO_ENTRE_LADOS = 6;
	final static int R_CAIDA_LADO1 = 7;
	final static int R_CAIDA_LADO3 = 8;
	final static int R_AVANCE_CURVA = 9;
	final static int R_DESARROLLO_EXT = 10;
	final static int R_DESARROLLO_INT = 11;
	final static int R_LARGO_CARRETE = 12;
	final static int R_TOTALES_TUBOS = 13;
	final static int R_TOTALES_CODOS = 14;

	/**
	 * The header table name and its data columns; each saved type-4 calculation has one row here.
	 */
	final static String NOMBRE_TABLA = "calculo4_guardados";
	final static String COLUMNA_DIAMETRO = "diametro_tubo";
	final static String COLUMNA_ESPESOR = "espesor_tubo";
	final static String COLUMNA_RADIO = "radio_curvas";
	final static String COLUMNA_PENETRACION = "penetracion";
	final static String COLUMNA_PESO_TOTAL = "r_peso_total";

	/**
	 * _id is the header's own key used by the tube tables, while id_calculo_guardado holds the _id
	 * of the matching row in the general saved-calculations table.
	 */
	final static String COLUMNA_ID = "_id";
	final static String COLUMNA_ID_CALCULO_GUARDADO = "id_calculo_guardado";

	/**
	 * All data columns are nullable REAL, so a header field absent from the Bundle is stored as
	 * NULL rather than zero.
	 */
	final static String CREAR_TABLA_SQL = "CREATE TABLE IF NOT EXISTS " + NOMBRE_TABLA + "("
											+COLUMNA_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
											+ COLUMNA_DIAMETRO+" REAL, "
											+COLUMNA_ESPESOR+" REAL, "
											+COLUMNA_RADIO+" REAL, "
											+COLUMNA_PENETRACION+" REAL, "
											+COLUMNA_PESO_TOTAL+" REAL, "
											+COLUMNA_ID_CALCULO_GUARDADO+" INTEGER)";

	void onCreate(SQLiteDatabase db) {

		db.execSQL(CREAR_TABLA_SQL);
	}

	/**
	 * Only reruns CREATE TABLE IF NOT EXISTS, so an existing table keeps its rows and its columns
	 * unchanged across versions.
	 */
	void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		onCreate(db);
	}


	/**
	 * Returns true only if the header insert and both tube tables report success; with crearNuevo
	 * false the old header and tubes for idCalculoGuardado are deleted first, and the rewritten
	 * header gets a fresh _id.
	 */
	boolean guardarCalculo4(SQLiteDatabase db, boolean crearNuevo, Bundle datos,
								  DBTubosCalculo4Entrada aDBTubosCalculo4Entrada,
								  DBTubosCalculo4Salida aDBTubosCalculo4Salida,
								  long idCalculoGuardado){

		// Templates formatted with the tube index, e.g. n = 2 gives the key "TUBO_2_INPUT_X";
		// indices run from 0 to N_TUBOS - 1.
		final String prefijoVariableTubo = "TUBO_%d_";
		final String sufijoVariableTuboInputX = prefijoVariableTubo + "INPUT_X";
		final String sufijoVariableTuboInputY = prefijoVariableTubo + "INPUT_Y";
		final String sufijoVariableTuboInputZ = prefijoVariableTubo + "INPUT_Z";
		final String sufijoVariableTuboOrden0 = prefijoVariableTubo + "ORDEN_0";
		final String sufijoVariableTuboOrden1 = prefijoVariableTubo + "ORDEN_1";
		final String sufijoVariableTuboOrden2 = prefijoVariableTubo + "ORDEN_2";
		final String sufijoVariableTuboLado = prefijoVariableTubo + "LADO";
		final String sufijoVariableTuboCuerda = prefijoVariableTubo + "CUERDA";
		final String sufijoVariableTuboCuerdasTotalesAccum = prefijoVariableTubo + "CUERDAS_TOTALES";
		final String sufijoVariableTuboCaidaLado = prefijoVariableTubo + "CAIDA_LADO";
		final String sufijoVariableTuboCurva = prefijoVariableTubo + "CURVA";
		final String sufijoVariableTuboAnguloSupl = prefijoVariableTubo + "ANGULO_SUPL";
		final String sufijoVariableTuboGiroEntreLados = prefijoVariableTubo + "GIRO_ENTRE_LADOS";
		final String sufijoVariableTuboCaidaLado1 = prefijoVariableTubo + "CAIDA_LADO1";
		final String sufijoVariableTuboCaidaLado3 = prefijoVariableTubo + "CAIDA_LADO3";
		final String sufijoVariableTuboAvanceCurva = prefijoVariableTubo + "AVANCE_CURVA";
		final String sufijoVariableTuboDesarrolloExt = prefijoVariableTubo + "DESARROLLO_EXT";
		final String sufijoVariableTuboDesarrolloInt = prefijoVariableTubo + "DESARROLLO_INT";
		final String sufijoVariableTuboLargoCarrete = prefijoVariableTubo + "LARGO_CARRETE";
		final String sufijoVariableTuboTotalesTubos = prefijoVariableTubo + "TOTALES_TUBOS";
		final String sufijoVariableTuboTotalesCodos = prefijoVariableTubo + "TOTALES_CODOS";

		// Calculation-wide keys carry no tube prefix.
		final String sufijoVariableDiametro = "DIAMETRO";
		final String sufijoVariableEspesor = "ESPESOR";
		final String sufijoVariableRadio = "RADIO";
		final String sufijoVariablePenetracion = "PENETRACION";
		final String sufijoVariablePesoTotal = "PESO_TOTAL";
		final String sufijoVariableNTubos = "N_TUBOS";

		// Three parallel lists with one entry per tube, in tube-index order, so position n in each
		// refers to the same tube.
		ArrayList<ArrayList<Float>> coordenadasTubos = new ArrayList<>();
		ArrayList<ArrayList<Float>> resultadosTubos = new ArrayList<>();
		ArrayList<ArrayList<Integer>> ordenTubos = new ArrayList<>();

		// A missing key becomes null here, and a null field is later left out of ContentValues so
		// its column stays NULL.
		Float diametro, espesor, radio, penetracion, pesoTotal;
		diametro = datos.containsKey(sufijoVariableDiametro)? datos.getFloat(sufijoVariableDiametro) : null;
		espesor = datos.containsKey(sufijoVariableEspesor)? datos.getFloat(sufijoVariableEspesor) : null;
		radio = datos.containsKey(sufijoVariableRadio)? datos.getFloat(sufijoVariableRadio) : null;
		penetracion = datos.containsKey(sufijoVariablePenetracion)? datos.getFloat(sufijoVariablePenetracion) : null;
		pesoTotal = datos.containsKey(sufijoVariablePesoTotal)? datos.getFloat(sufijoVariablePesoTotal) : null;

		// Bundle.getInt returns 0 for a missing key, so without N_TUBOS no tubes are read and
		// empty lists are passed on.
		int nTubos = datos.getInt(sufijoVariableNTubos);

		for (int n = 0; n < nTubos; n++){
			// INPUTS
			ArrayList<Float> newTuboInput = new ArrayList<>(3);

			// Missing coordinates are kept as null elements so every input list still has exactly
			// three positions (X, Y, Z).
			Float coordX, coordY, coordZ;
			coordX = datos.containsKey(String.format(sufijoVariableTuboInputX, n))?
					datos.getFloat(String.format(sufijoVariableTuboInputX, n)) :
					null;
			coordY = datos.containsKey(String.format(sufijoVariableTuboInputY, n))?
					datos.getFloat(String.format(sufijoVariableTuboInputY, n)) :
					null;
			coordZ = datos.containsKey(String.format(sufijoVariableTuboInputZ, n))?
					datos.getFloat(String.format(sufijoVariableTuboInputZ, n)) :
					null;

			newTuboInput.add(coordX);
			newTuboInput.add(coordY);
			newTuboInput.add(coordZ);

			coordenadasTubos.add(newTuboInput);

			//Orden
			ArrayList<Integer> newTuboOrden = new ArrayList<>(3);

			Integer orden0, orden1, orden2;
			// Order values use getInt without a containsKey check, so a missing order key yields 0
			// instead of null.
			orden0 = datos.getInt(String.format(sufijoVariableTuboOrden0, n));
			orden1 = datos.getInt(String.format(sufijoVariableTuboOrden1, n));
			orden2 = datos.getInt(String.format(sufijoVariableTuboOrden2, n));

			newTuboOrden.add(orden0);
			newTuboOrden.add(orden1);
			newTuboOrden.add(orden2);

			ordenTubos.add(newTuboOrden);

			// RESULTADOS
			ArrayList<Float> newTuboResultado = new ArrayList<>(15);

			// Each result is added at its R_ index in ascending order, giving a 15-element list
			// where a missing key leaves a null in that slot.
			newTuboResultado.add(R_LADO, datos.containsKey(String.format(sufijoVariableTuboLado, n))?datos.getFloat(String.format(sufijoVariableTuboLado, n)):(null));
			newTuboResultado.add(R_CUERDA, datos.containsKey(String.format(sufijoVariableTuboCuerda, n))?datos.getFloat(String.format(sufijoVariableTuboCuerda, n)):(null));
			newTuboResultado.add(R_CUERDAS_TOTALES_ACUM, datos.containsKey(String.format(sufijoVariableTuboCuerdasTotalesAccum, n))?datos.getFloat(String.format(sufijoVariableTuboCuerdasTotalesAccum, n)):(null));
			newTuboResultado.add(R_CAIDA_LADO, datos.containsKey(String.format(sufijoVariableTuboCaidaLado, n))?datos.getFloat(String.format(sufijoVariableTuboCaidaLado, n)):(null));
			newTuboResultado.add(R_CURVA, datos.containsKey(String.format(sufijoVariableTuboCurva, n))?datos.getFloat(String.format(sufijoVariableTuboCurva, n)):(null));
			newTuboResultado.add(R_ANGULO_SUPL, datos.containsKey(String.format(sufijoVariableTuboAnguloSupl, n))?datos.getFloat(String.format(sufijoVariableTuboAnguloSupl, n)):(null));
			newTuboResultado.add(R_GIRO_ENTRE_LADOS, datos.containsKey(String.format(sufijoVariableTuboGiroEntreLados, n))?datos.getFloat(String.format(sufijoVariableTuboGiroEntreLados, n)):(null));
			newTuboResultado.add(R_CAIDA_LADO1, datos.containsKey(String.format(sufijoVariableTuboCaidaLado1, n))?datos.getFloat(String.format(sufijoVariableTuboCaidaLado1, n)):(null));
			newTuboResultado.add(R_CAIDA_LADO3, datos.containsKey(String.format(sufijoVariableTuboCaidaLado3, n))?datos.getFloat(String.format(sufijoVariableTuboCaidaLado3, n)):(null));
			newTuboResultado.add(R_AVANCE_CURVA, datos.containsKey(String.format(sufijoVariableTuboAvanceCurva, n))?datos.getFloat(String.format(sufijoVariableTuboAvanceCurva, n)):(null));
			newTuboResultado.add(R_DESARROLLO_EXT, datos.containsKey(String.format(sufijoVariableTuboDesarrolloExt, n))?datos.getFloat(String.format(sufijoVariableTuboDesarrolloExt, n)):(null));
			newTuboResultado.add(R_DESARROLLO_INT, datos.containsKey(String.format(sufijoVariableTuboDesarrolloInt, n))?datos.getFloat(String.format(sufijoVariableTuboDesarrolloInt, n)):(null));
			newTuboResultado.add(R_LARGO_CARRETE, datos.containsKey(String.format(sufijoVariableTuboLargoCarrete, n))?datos.getFloat(String.format(sufijoVariableTuboLargoCarrete, n)):(null));
			newTuboResultado.add(R_TOTALES_TUBOS, datos.containsKey(String.format(sufijoVariableTuboTotalesTubos, n))?datos.getFloat(String.format(sufijoVariableTuboTotalesTubos, n)):(null));
			newTuboResultado.add(R_TOTALES_CODOS, datos.containsKey(String.format(sufijoVariableTuboTotalesCodos, n))?datos.getFloat(String.format(sufijoVariableTuboTotalesCodos,n)):(null));

			resultadosTubos.add(newTuboResultado);
		}

		boolean resultado = true;

		long idCalculo4Guardado;

		// When overwriting, the delete must succeed before anything is inserted; if no header
		// exists for this id the delete reports false and the method returns false without
		// inserting.
		if (!crearNuevo){
			resultado = borrarCalculo4Guardado(idCalculoGuardado, aDBTubosCalculo4Entrada, aDBTubosCalculo4Salida, db);
		}

		if (resultado) {
			ContentValues values = new ContentValues();

			// The link column is always set, so values is never empty and the insert cannot be an
			// all-default row.
			values.put(COLUMNA_ID_CALCULO_GUARDADO, idCalculoGuardado);
			if (diametro != null) {
				values.put(COLUMNA_DIAMETRO, diametro);
			}
			if (espesor != null) {
				values.put(COLUMNA_ESPESOR, espesor);
			}
			if (radio != null) {
				values.put(COLUMNA_RADIO, radio);
			}
			if (penetracion != null) {
				values.put(COLUMNA_PENETRACION, penetracion);
			}
			if (pesoTotal != null) {
				values.put(COLUMNA_PESO_TOTAL, pesoTotal);
			}

			// SQLiteDatabase.insert returns the new row id, or -1 on failure.
			idCalculo4Guardado = db.insert(NOMBRE_TABLA, null, values);
		} else {
			idCalculo4Guardado = -1;
		}

		if (idCalculo4Guardado == -1){
			resultado = false;
		} else {
			// Input tubes are written only after a successful header insert, using the new header
			// _id.
			resultado = aDBTubosCalculo4Entrada.guardarTubosEntrada(idCalculo4Guardado, coordenadasTubos, ordenTubos, db);
		}

		// The && short-circuits, so output tubes are not written when any earlier step failed.
		resultado = resultado && aDBTubosCalculo4Salida.guardarTubosSalida(idCalculo4Guardado, resultadosTubos, db);

		return resultado;
	}

	/**
	 * Returns the header _id linked to the given general id, or null when no row, or more than
	 * one, matches.
	 */
	Long getIdCalculo4FromIdCalculo(long idCalculoGuardado, SQLiteDatabase db){
		Long resultado = null;

		String[] mColumnas = {COLUMNA_ID};

		// Filter results WHERE
		String mSelection = COLUMNA_ID_CALCULO_GUARDADO + " = ?";

		String[] mSelectionArgs = {String.valueOf(idCalculoGuardado)};

		Cursor mCursor = db.query(NOMBRE_TABLA, mColumnas, mSelection, mSelectionArgs, null, null, null);

		// The cursor is closed on both branches before returning.
		if (mCursor.getCount() != 1){
			mCursor.close();
		} else {
			mCursor.moveToFirst();

			resultado = mCursor.getLong(0);

			mCursor.close();
		}

		return resultado;
	}

	/**
	 * Deletes the header, then the input tubes, then the output tubes; the && chain skips later
	 * steps once one fails, and the method returns false when no single header row matches.
	 */
	boolean borrarCalculo4Guardado(long idCalculoGuardado,
										 DBTubosCalculo4Entrada aDBTubosCalculo4Entrada,
										 DBTubosCalculo4Salida aDBTubosCalculo4Salida,
										 SQLiteDatabase db){

		boolean resultado = false;

		long numeroBorrados;

		// Tube rows are keyed by the header _id, so it is looked up before the header row is
		// deleted.
		Long idCalculo4Guardado = getIdCalculo4FromIdCalculo(idCalculoGuardado, db);

		if (idCalculo4Guardado != null){
			// Filter results WHERE
			String mSelection = COLUMNA_ID + " = ?";

			String[] mSelectionArgs = {String.valueOf(idCalculo4Guardado)};

			numeroBorrados = db.delete(NOMBRE_TABLA, mSelection, mSelectionArgs);

			// The delete is by primary key, so at most one row is removed.
			resultado = numeroBorrados >= 1;

			resultado =  resultado &&
					aDBTubosCalculo4Entrada.borrarTubosCalculo4(idCalculo4Guardado, db);

			resultado =  resultado &&
					aDBTubosCalculo4Salida.borrarTubosCalculo4(idCalculo4Guardado, db);
		}

		return resultado;
	}

	/**
	 * Rebuilds the Bundle with ID_CALCULO4 and the saved keys; four output-tube keys differ from those
	 * guardarCalculo4 reads (CUERDAS, DESARROLLO_EXTERIOR/INTERIOR, TOTALES_TUBERIA). Returns null if
	 * there is not exactly one header row or if either tube table returns null.
	 */
	Bundle cargarDatosCalculo4(MiDBOpenHelper mDBHelper, long idCalculoGuardado){
		Bundle datos = new Bundle();

		final String[] columnasSQL = {
				COLUMNA_ID,
				COLUMNA_DIAMETRO,
				COLUMNA_ESPESOR,
				COLUMNA_RADIO,
				COLUMNA_PENETRACION,
				COLUMNA_PESO_TOTAL,
		};

		String whereSQL = COLUMNA_ID_CALCULO_GUARDADO + " = ?";
		String[] whereSQLArgs = {String.valueOf(idCalculoGuardado)};

		Cursor mCursor;
		mCursor = mDBHelper.getReadableDatabase().query(
				NOMBRE_TABLA,
				columnasSQL,
				whereSQL,
				whereSQLArgs,
				null,
				null,
				null
		);
		// Zero or several matching rows both give null, the same as a failed tube load.
		if (mCursor.getCount() != 1){
			datos = null;
		} else {

			mCursor.moveToFirst();

			Long idCalculo4;
			Float diametro, espesor, radio, penetracion, pesoTotal;

			idCalculo4 = mCursor.getLong(0);
			// Only the total weight is tested for NULL; the other four values are read with
			// getFloat directly and always put into the Bundle.
			diametro = mCursor.getFloat(1);
			espesor = mCursor.getFloat(2);
			radio = mCursor.getFloat(3);
			penetracion = mCursor.getFloat(4);
			pesoTotal = mCursor.isNull(5)?null:mCursor.getFloat(5);

			datos.putLong("ID_CALCULO4", idCalculo4);
			datos.putFloat("ESPESOR", espesor);
			datos.putFloat("DIAMETRO", diametro);
			datos.putFloat("RADIO", radio);
			datos.putFloat("PENETRACION", penetracion);
			if (pesoTotal != null){
				datos.putFloat("PESO_TOTAL", pesoTotal);
			}

			Bundle datosTubosEntrada, datosTubosSalida;

			// Tube data is loaded by the header _id read from column 0, not by the general id.
			datosTubosEntrada = mDBHelper.getTablaTubosCalculo4Entrada().cargarDatosCalculo4(idCalculo4, mDBHelper.getReadableDatabase());
			if (datosTubosEntrada == null){
				datos = null;
			} else {
				// putAll merges the tube keys into the header Bundle; a tube key equal to a header
				// key would overwrite it.
				datos.putAll(datosTubosEntrada);

				datosTubosSalida = mDBHelper.getTablaTubosCalculo4Salida().cargarDatosCalculo4(idCalculo4, mDBHelper.getReadableDatabase());
				if (datosTubosSalida == null){
					datos = null;
				} else {
					datos.putAll(datosTubosSalida);
				}
			}

		}
		// Closed on every path, including when the row count was wrong or a tube load failed.
		mCursor.close();

		return datos;
	}
}
