package com.talrevo.tubemath.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

/**
 * Data of calculation 1, one row per saved calculation, linked through id_calculo_guardado.
 * DIAMETRO, DESPLAZAMIENTO, RADIO and PENETRACION are always written; the other six columns stay
 * NULL when not given.
 */
public class DBCalculo1Guardados
{
	static final String NOMBRE_TABLA = "calculo1_guardados";
	
	// *********************************** CAMPOS ***********************************
	static final String COLUMNA_ID = "_id";
	static final String COLUMNA_DIAMETRO = "diametro";
	static final String COLUMNA_DESPLAZAMIENTO = "desplazamiento";
	static final String COLUMNA_RADIO = "radio";
	static final String COLUMNA_PENETRACION = "penetracion";
	static final String COLUMNA_CODOS_ALFA = "codos_alfa";
	static final String COLUMNA_AVANCE_CODOS = "avance_codos";
	static final String COLUMNA_DESARROLLO_EXT = "desarrollo_exterior";
	static final String COLUMNA_DESARROLLO_INT = "desarrollo_interior";
	static final String COLUMNA_COTA_D = "cota_d";
	static final String COLUMNA_CUERDA_EXTERIOR = "cuerda_exterior";
	/**
	 * id_calculo_guardado has no UNIQUE constraint, so the schema does not enforce one row per saved
	 * calculation. guardarCalculo1 deletes before inserting, and the readers treat any count other
	 * than 1 as no data.
	 */
	static final String COLUMNA_ID_CALCULO = "id_calculo_guardado";
	
	// *********************************** CREAR TABLA ***********************************
	static final String CREAR_TABLA_SQL = 
			"CREATE TABLE IF NOT EXISTS " + NOMBRE_TABLA + 
			"(" +
			COLUMNA_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			COLUMNA_DIAMETRO + " REAL, " +
			COLUMNA_DESPLAZAMIENTO + " REAL, " +
			COLUMNA_RADIO + " REAL, " +
			COLUMNA_PENETRACION + " REAL, " +
			COLUMNA_CODOS_ALFA  + " REAL, " +
			COLUMNA_AVANCE_CODOS  + " REAL, " +
			COLUMNA_DESARROLLO_EXT  + " REAL, " +
			COLUMNA_DESARROLLO_INT  + " REAL, " +
			COLUMNA_COTA_D  + " REAL, " +
			COLUMNA_CUERDA_EXTERIOR  + " REAL, " +
			COLUMNA_ID_CALCULO + " INTEGER" + 
			")";

	void onCreate(SQLiteDatabase db)
	{
		db.execSQL(CREAR_TABLA_SQL);
	}


	/**
	 * Upgrading only creates the table if it is missing; an existing table keeps the columns it
	 * already has.
	 */
	void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		onCreate(db);
	}
	
	// *********************************** FUNCIONES DE TABLA ***********************************
	boolean guardarCalculo1(SQLiteDatabase db, boolean crearNuevo, Bundle datos, long idCalculoGuardado)
	{
		// Returns true only when the insert succeeds.
		boolean insertado = false;
		Float diametro, desplazamiento, radio, penetracion, codosAlfa, avanceCodos, desarrolloExt, desarrolloInt, cotaD, cuerdaExterior;
		
		// Extraemos y preparamos los datos
		diametro = datos.getFloat("DIAMETRO");
		// Bundle.getFloat returns 0 for a missing key, so these four values are always stored, as
		// 0 when absent.
		desplazamiento = datos.getFloat("DESPLAZAMIENTO");
		radio = datos.getFloat("RADIO");
		penetracion = datos.getFloat("PENETRACION");
		
		// Campos null si no vienen
		if (datos.containsKey("CODOS_ALFA"))
			codosAlfa = datos.getFloat("CODOS_ALFA");
		else
			codosAlfa = null;
		
		// Optional values are checked with containsKey so that a missing value is stored as NULL
		// rather than 0.
		if (datos.containsKey("AVANCE_CODOS"))
			avanceCodos = datos.getFloat("AVANCE_CODOS");
		else
			avanceCodos = null;
		
		if (datos.containsKey("DESARROLLO_EXT"))
			desarrolloExt = datos.getFloat("DESARROLLO_EXT");
		else
			desarrolloExt = null;
		
		if (datos.containsKey("DESARROLLO_INT"))
			desarrolloInt = datos.getFloat("DESARROLLO_INT");
		else
			desarrolloInt = null;
		
		if (datos.containsKey("COTA_D"))
			cotaD = datos.getFloat("COTA_D");
		else
			cotaD = null;
		
		if (datos.containsKey("CUERDA_EXTERIOR"))
			cuerdaExterior = datos.getFloat("CUERDA_EXTERIOR");
		else
			cuerdaExterior = null;
		
		// Si no es nuevo, borramos el calculo 1 guardado previamente
		if (crearNuevo || borrarCalculo1Guardado(idCalculoGuardado, db))
		{	
			// Creamos un ContentValues para guardar los datos
			ContentValues valores = new ContentValues();
			// When crearNuevo is false, the insert only happens if the delete removed at least one
			// row. Updating a calculation that has no row here writes nothing and returns false.
			// When crearNuevo is true, no delete is attempted.
			valores.put(COLUMNA_ID_CALCULO, idCalculoGuardado);
			valores.put(COLUMNA_DIAMETRO, diametro);
			valores.put(COLUMNA_DESPLAZAMIENTO, desplazamiento);
			valores.put(COLUMNA_RADIO, radio);
			valores.put(COLUMNA_PENETRACION, penetracion);
			if (codosAlfa != null)
				valores.put(COLUMNA_CODOS_ALFA, codosAlfa);
			if (avanceCodos != null)
				valores.put(COLUMNA_AVANCE_CODOS, avanceCodos);
			if (desarrolloExt != null)
				valores.put(COLUMNA_DESARROLLO_EXT, desarrolloExt);
			if (desarrolloInt != null)
				valores.put(COLUMNA_DESARROLLO_INT, desarrolloInt);
			if (cotaD != null)
				valores.put(COLUMNA_COTA_D, cotaD);
			if (cuerdaExterior != null)
				valores.put(COLUMNA_CUERDA_EXTERIOR, cuerdaExterior);
			
			// Insertamos en la tabla de calculo1
			insertado = (db.insert(NOMBRE_TABLA, null, valores) != -1);
		}

		return (insertado);
	}
	
	/**
	 * Obtiene el id del calculo1 desde su idCalculoGuardado
	 * @param idCalculoGuardado id del calculo guardado
	 * @param db lectura en la base de datos
	 * @return devuelve null si error o el ID del calculo 1.
	 */
	Long getIdCalculo1FromIdCalculo(long idCalculoGuardado, SQLiteDatabase db)
	{
		// null unless exactly one row matches; both zero and duplicate rows give null.
		Long id = null;
		String mColumnas[] = new String[1];
		mColumnas[0] = COLUMNA_ID;
		
		String mSelection = COLUMNA_ID_CALCULO + " = ?";
		String mSelectionArgs[] = new String[1];
		mSelectionArgs[0] = String.valueOf(idCalculoGuardado);
		
		Cursor mCursor = db.query(NOMBRE_TABLA, mColumnas, mSelection, mSelectionArgs, null, null, null);
		
		// The cursor is closed on both branches.
		if (mCursor.getCount() != 1)
			mCursor.close();
		else
		{
			// Obtenemos los datos
			mCursor.moveToFirst();
			
			id = mCursor.getLong(0);
			
			mCursor.close();
		}
		
		return (id);
	}
	
	/**
	 * Borra de la tabla calculo1 el registro con el idCalculoGuardado
	 * @param idCalculoGuardado id del calculo guardado cuyos datos se borran
	 * @param db base de datos para realizar el borrado
	 * @return devuelve si se hizo el borrado o no. Devolvera false tambien si no habia ningún calculo que borrar
	 */
	boolean borrarCalculo1Guardado(long idCalculoGuardado, SQLiteDatabase db)
	{
		String mSelection = COLUMNA_ID_CALCULO + " = ?";
		String mSelectionArgs[] = new String[1];
		mSelectionArgs[0] = String.valueOf(idCalculoGuardado);
		
		// True when at least one row was removed. Zero matches gives false, which guardarCalculo1
		// treats as a failed update.
		return (db.delete(NOMBRE_TABLA, mSelection, mSelectionArgs) >= 1);
	}
	
	/**
	 * Devuelve un Bundle con DIAMETRO, DESPLAZAMIENTO, RADIO y PENETRACION, puede ser nulo si no hay datos
	 * @param idCalculoGuardado id del calculo guardado cuyos datos se cargan
	 */
	Bundle cargarDatosCalculo1(MiDBOpenHelper mDBHelper, long idCalculoGuardado)
	{
		// Returns null unless exactly one row matches. Keys match those read by guardarCalculo1,
		// plus ID_CALCULO1.
		Bundle datos = new Bundle();
		
		// The order here fixes cursor indexes 0 to 10 used below; change both together.
		String columnasSQL[] = new String[11];
		columnasSQL[0] = COLUMNA_ID;
		columnasSQL[1] = COLUMNA_DIAMETRO;
		columnasSQL[2] = COLUMNA_DESPLAZAMIENTO;
		columnasSQL[3] = COLUMNA_RADIO;
		columnasSQL[4] = COLUMNA_PENETRACION;
		columnasSQL[5] = COLUMNA_CODOS_ALFA;
		columnasSQL[6] = COLUMNA_AVANCE_CODOS;
		columnasSQL[7] = COLUMNA_DESARROLLO_EXT;
		columnasSQL[8] = COLUMNA_DESARROLLO_INT;
		columnasSQL[9] = COLUMNA_COTA_D;
		columnasSQL[10] = COLUMNA_CUERDA_EXTERIOR;
		
		String whereSQL = COLUMNA_ID_CALCULO + " = ?";
		String[] whereSQLArgs = new String[1];
		whereSQLArgs[0] = String.valueOf(idCalculoGuardado);
		
		// Hacemos la consulta
		Cursor mCursor = mDBHelper.getReadableDatabase().query(NOMBRE_TABLA, columnasSQL, whereSQL, whereSQLArgs, null, null, null);
		
		// Informacion obtenida
		Long idCalculo1;
		Float diametro, desplazamiento, radio, penetracion, codosAlfa, avanceCodos, desarrolloExt, desarrolloInt, cotaD, cuerdaExterior;
		
		// Comprobamos el resultado
		if (mCursor.getCount() != 1)
		{
			datos = null;
			
			mCursor.close();
		}
		else
		{
			// Obtenemos los datos
			mCursor.moveToFirst();
			
			idCalculo1 = mCursor.getLong(0);
			diametro = mCursor.getFloat(1);
			desplazamiento = mCursor.getFloat(2);
			radio = mCursor.getFloat(3);
			penetracion = mCursor.getFloat(4);
			// NULL optional columns are left out of the Bundle, so callers can use containsKey to
			// tell a missing value from 0.
			if (mCursor.isNull(5))
				codosAlfa = null;
			else
				codosAlfa = mCursor.getFloat(5);
			if (mCursor.isNull(6))
				avanceCodos = null;
			else
				avanceCodos = mCursor.getFloat(6);
			if (mCursor.isNull(7))
				desarrolloExt = null;
			else
				desarrolloExt = mCursor.getFloat(7);
			if (mCursor.isNull(8))
				desarrolloInt = null;
			else
				desarrolloInt = mCursor.getFloat(8);
			if (mCursor.isNull(9))
				cotaD = null;
			else
				cotaD = mCursor.getFloat(9);
			if (mCursor.isNull(10))
				cuerdaExterior = null;
			else
				cuerdaExterior = mCursor.getFloat(10);
			
			datos.putLong("ID_CALCULO1", idCalculo1);
			datos.putFloat("DIAMETRO", diametro);
			datos.putFloat("DESPLAZAMIENTO", desplazamiento);
			datos.putFloat("RADIO", radio);
			datos.putFloat("PENETRACION", penetracion);
			if (codosAlfa != null)
				datos.putFloat("CODOS_ALFA", codosAlfa);
			if (avanceCodos != null)
				datos.putFloat("AVANCE_CODOS", avanceCodos);
			if (desarrolloExt != null)
				datos.putFloat("DESARROLLO_EXT", desarrolloExt);
			if (desarrolloInt != null)
				datos.putFloat("DESARROLLO_INT", desarrolloInt);
			if (cotaD != null)
				datos.putFloat("COTA_D", cotaD);
			if (cuerdaExterior != null)
				datos.putFloat("CUERDA_EXTERIOR", cuerdaExterior);
			
			mCursor.close();
		}
		
		return (datos);
	}
}
