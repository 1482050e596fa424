/*
 * Stores the parameters of one saved calculation in the SQLite table calculo2_guardados and
 * converts between that row and a Bundle. The row is linked to the saved calculation's id in
 * id_calculo_guardado. guardarCalculo2 reads a Bundle and writes a row. cargarDatosCalculo2 reads
 * the row back into a Bundle with the same keys, so the six optional values that were absent when
 * saving are still absent after loading. Every lookup filters on id_calculo_guardado, and except
 * for the delete, anything other than exactly one matching row counts as no result. The table has
 * to exist, through onCreate or onUpgrade, before the other methods are used.
 */
package com.talrevo.tubemath.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

public class DBCalculo2Guardados {
	
	/**
	 * Table name used by every query, insert and delete in this class.
	 */
	static final String NOMBRE_TABLA = "calculo2_guardados";

	/**
	 * _id is the row's own key. id_calculo_guardado holds the caller's saved-calculation id, and
	 * every lookup below filters on that column.
	 */
	static final String COLUMNA_ID = "_id",
			COLUMNA_DIAMETRO = "diametro",
			COLUMNA_DESPLAZAMIENTO = "desplazamiento",
			COLUMNA_RADIO = "radio",
			COLUMNA_PENETRACION = "penetracion",
			COLUMNA_COTA = "cota",
			COLUMNA_TIPO_COTA = "tipo_cota",
			COLUMNA_CODOS_ALFA = "codos_alfa",
			COLUMNA_AVANCE_CODOS = "avance_codos",
			COLUMNA_DESARROLLO_EXT = "desarrollo_exterior",
			COLUMNA_DESARROLLO_INT = "desarrollo_interior",
			COLUMNA_R_COTA = "r_cota",
			COLUMNA_CARRETE_C = "carrete_c",
			COLUMNA_ID_CALCULO = "id_calculo_guardado";

	/**
	 * The optional columns, codos_alfa through carrete_c, have no default, so a column left out of
	 * an insert is stored as NULL, and cargarDatosCalculo2 reads that NULL as an absent value.
	 * id_calculo_guardado has no UNIQUE constraint, so the schema allows several rows with the
	 * same id.
	 */
	static final String CREAR_TABLA_SQL = "CREATE TABLE IF NOT EXISTS " + NOMBRE_TABLA + "("
			+ COLUMNA_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMNA_DIAMETRO + " REAL, "
			+ COLUMNA_DESPLAZAMIENTO + " REAL, "
			+ COLUMNA_RADIO + " REAL, "
			+ COLUMNA_PENETRACION + " REAL, "
			+ COLUMNA_COTA + " REAL, "
			+ COLUMNA_TIPO_COTA + " INTEGER,"
			+ COLUMNA_CODOS_ALFA + " REAL, "
			+ COLUMNA_AVANCE_CODOS + " REAL, "
			+ COLUMNA_DESARROLLO_EXT + " REAL, "
			+ COLUMNA_DESARROLLO_INT + " REAL, "
			+ COLUMNA_R_COTA + " REAL, "
			+ COLUMNA_CARRETE_C + " REAL, "
			+ COLUMNA_ID_CALCULO + " INTEGER"
			+ ")";
	
	/**
	 * IF NOT EXISTS turns this into a no-op when the table is already there, so repeated calls do
	 * no harm.
	 */
	void onCreate(SQLiteDatabase db){
		db.execSQL(CREAR_TABLA_SQL);
	}
	
	/**
	 * Rows and columns of an existing table are left as they are, whatever the two version numbers
	 * are.
	 */
	void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//Se crea la tabla si aún no existe
		onCreate(db);
	}
	
	/**
	 * Writes one row for idCalculo from the Bundle and returns true only if the insert succeeds.
	 * When crearNuevo is false, the existing rows for idCalculo have to be deleted first, and if
	 * none are deleted it returns false without inserting. Example: with crearNuevo false and no
	 * stored row for id 7, the result is false and the table is unchanged.
	 */
	boolean guardarCalculo2(SQLiteDatabase db, boolean crearNuevo, Bundle dataCalculo, long idCalculo) {
		//Extraemos primero los datos del bundle:
		Float fDiametro = dataCalculo.getFloat("DIAMETRO");
		// Like DIAMETRO, these required values are read without a containsKey check.
		// Bundle.getFloat and getInt return 0 for a missing key, so these columns are always
		// filled, with 0 when the caller left the key out.
		Float fDesplazamiento = dataCalculo.getFloat("DESPLAZAMIENTO");
		Float fRadio = dataCalculo.getFloat("RADIO");
		Float fPenetracion = dataCalculo.getFloat("PENETRACION");
		Float fCota = dataCalculo.getFloat("COTA");
		Integer iTipo_cota = dataCalculo.getInt("TIPO_COTA");
		//Ahora los que pueden o no estar en el bundle:
		Float fCodos_alfa, fAvance_codos, fDesarrollo_ext, fDesarrollo_int,
				fR_cota, fCarrete_C;
		// A missing optional key becomes null, so its column is left out of the insert instead of
		// being stored as 0.
		if (dataCalculo.containsKey("CODOS_ALFA"))
			fCodos_alfa = dataCalculo.getFloat("CODOS_ALFA");
		else fCodos_alfa = null;
		if (dataCalculo.containsKey("AVANCE_CODOS"))
			fAvance_codos = dataCalculo.getFloat("AVANCE_CODOS");
		else fAvance_codos = null;
		if (dataCalculo.containsKey("DESARROLLO_EXT"))
			fDesarrollo_ext = dataCalculo.getFloat("DESARROLLO_EXT");
		else fDesarrollo_ext = null;
		if (dataCalculo.containsKey("DESARROLLO_INT"))
			fDesarrollo_int = dataCalculo.getFloat("DESARROLLO_INT");
		else fDesarrollo_int = null;
		if (dataCalculo.containsKey("R_COTA"))
			fR_cota = dataCalculo.getFloat("R_COTA");
		else fR_cota = null;
		if (dataCalculo.containsKey("CARRETE_C"))
			fCarrete_C = dataCalculo.getFloat("CARRETE_C");
		else fCarrete_C = null;

		//Borramos la fila con el cálculo guardado, si ya existía y no se trata de crear uno nuevo
		if (crearNuevo || borrarCalculo2Guardado(idCalculo, db)) {

			// Reached when crearNuevo is true, in which case no delete was attempted and any
			// earlier row for the same id stays, or when at least one old row was deleted.
			ContentValues valores = new ContentValues();
			//Introducimos los valores de los floats
			valores.put(COLUMNA_ID_CALCULO, idCalculo);
			valores.put(COLUMNA_DIAMETRO, fDiametro);
			valores.put(COLUMNA_DESPLAZAMIENTO, fDesplazamiento);
			valores.put(COLUMNA_RADIO, fRadio);
			valores.put(COLUMNA_PENETRACION, fPenetracion);
			valores.put(COLUMNA_COTA, fCota);
			valores.put(COLUMNA_TIPO_COTA, iTipo_cota);
			// Null values are not put at all, which leaves the column NULL in the new row.
			if (fCodos_alfa != null)
				valores.put(COLUMNA_CODOS_ALFA, fCodos_alfa);
			if (fAvance_codos != null)
				valores.put(COLUMNA_AVANCE_CODOS, fAvance_codos);
			if (fDesarrollo_ext != null)
				valores.put(COLUMNA_DESARROLLO_EXT, fDesarrollo_ext);
			if (fDesarrollo_int != null)
				valores.put(COLUMNA_DESARROLLO_INT, fDesarrollo_int);
			if (fR_cota != null)
				valores.put(COLUMNA_R_COTA, fR_cota);
			if (fCarrete_C != null)
				valores.put(COLUMNA_CARRETE_C, fCarrete_C);

			// SQLiteDatabase.insert returns the new row id, or -1 on error.
			return (db.insert(NOMBRE_TABLA, null, valores) != -1);
		}
		else {
			return false;
		}
	}

	/**
	 * Returns the table's own _id for the row linked to idCalculo, or null when no row or several
	 * rows match.
	 */
	Long getIdCalculo2FromIdCalculo(long idCalculo, SQLiteDatabase db) {
		final String[] mColumnas = new String[] {
				COLUMNA_ID };
		final String mSelection = COLUMNA_ID_CALCULO + " = ?";
		final String[] mSelectionArgs = new String[] {String.valueOf(idCalculo)};

		Cursor mCursor = db.query(NOMBRE_TABLA, mColumnas, mSelection, mSelectionArgs,
				null, null, null);

		// Zero rows and duplicate rows are both rejected, and the cursor is still closed on this
		// path.
		if (mCursor.getCount() != 1) {
			//La petición se ha hecho mal o el calculo2_guardado está mal.
			mCursor.close();
			return null;
		}

		mCursor.moveToFirst();
		final int col_id = mCursor.getColumnIndex(COLUMNA_ID);

		Long idCalculo2 = mCursor.getLong(col_id);

		mCursor.close();

		return idCalculo2;
	}

	/**
	 * Removes every row linked to idCalculo and reports whether at least one was removed.
	 * guardarCalculo2 uses this result to decide whether to insert.
	 */
	boolean borrarCalculo2Guardado(long idCalculo, SQLiteDatabase db) {
		final String mSelection = COLUMNA_ID_CALCULO + " = ?";
		final String[] mSelectionArgs = new String[] {String.valueOf(idCalculo)};

		return (db.delete(NOMBRE_TABLA, mSelection, mSelectionArgs) >= 1);
	}

	/**
	 * Gets a readable database from the helper and loads the row linked to idCalculo, returning
	 * null unless exactly one row matches. The result holds the row's _id under ID_CALCULO2, plus
	 * the same keys that guardarCalculo2 reads.
	 */
	Bundle cargarDatosCalculo2(MiDBOpenHelper mDBHelper, long idCalculo) {
		Bundle dataCalculo;
		//Le decimos qué columnas queremos solicitar:
		final String[] mColumnas = new String[] {
				COLUMNA_ID,
				COLUMNA_DIAMETRO,
				COLUMNA_DESPLAZAMIENTO,
				COLUMNA_RADIO,
				COLUMNA_PENETRACION,
				COLUMNA_COTA,
				COLUMNA_TIPO_COTA,
				COLUMNA_CODOS_ALFA,
				COLUMNA_AVANCE_CODOS,
				COLUMNA_DESARROLLO_EXT,
				COLUMNA_DESARROLLO_INT,
				COLUMNA_R_COTA,
				COLUMNA_CARRETE_C };
		//Y le pedimos que, de todas las filas que tiene, solo nos interesen
		//aquellas que cumplen esta condición:
		final String mSelection = COLUMNA_ID_CALCULO + " = ?";
		final String[] mSelectionArgs = new String[] {String.valueOf(idCalculo)};

		final SQLiteDatabase db = mDBHelper.getReadableDatabase();

		Cursor mCursor = db.query(NOMBRE_TABLA, mColumnas, mSelection, mSelectionArgs,
				null, null, null);

		if (mCursor.getCount() != 1) {
			//La petición se ha hecho mal o el calculo2_guardado está mal.
			dataCalculo = null;
			mCursor.close();
			return dataCalculo;
		}

		dataCalculo = new Bundle();
		//Mover el puntero al primer registro y leer los datos resultantes
		mCursor.moveToFirst();
		// getColumnIndex looks columns up by name, so these indices do not depend on the order of
		// mColumnas.
		final int col_id = mCursor.getColumnIndex(COLUMNA_ID);
		Long idCalculo2 = mCursor.getLong(col_id);

		//Índices de las columnas
		final int colDiametro = mCursor.getColumnIndex(COLUMNA_DIAMETRO),
				colDesplazamiento = mCursor.getColumnIndex(COLUMNA_DESPLAZAMIENTO),
				colRadio = mCursor.getColumnIndex(COLUMNA_RADIO),
				colPenetracion = mCursor.getColumnIndex(COLUMNA_PENETRACION),
				colCota = mCursor.getColumnIndex(COLUMNA_COTA),
				colTipo_cota = mCursor.getColumnIndex(COLUMNA_TIPO_COTA),
				colCodos_alfa = mCursor.getColumnIndex(COLUMNA_CODOS_ALFA),
				colAvance_codos = mCursor.getColumnIndex(COLUMNA_AVANCE_CODOS),
				colDesarrollo_ext = mCursor.getColumnIndex(COLUMNA_DESARROLLO_EXT),
				colDesarrollo_int = mCursor.getColumnIndex(COLUMNA_DESARROLLO_INT),
				colR_cota = mCursor.getColumnIndex(COLUMNA_R_COTA),
				colCarrete_C = mCursor.getColumnIndex(COLUMNA_CARRETE_C);
		//Los floats del bundle y del db pueden ser nulos, así que hay que hacer las comprobaciones
		//debidas:
		Float fDiametro = mCursor.getFloat(colDiametro),
				fDesplazamiento = mCursor.getFloat(colDesplazamiento),
				fRadio = mCursor.getFloat(colRadio),
				fPenetracion = mCursor.getFloat(colPenetracion),
				fCota = mCursor.getFloat(colCota);
		Integer iTipo_cota = mCursor.getInt(colTipo_cota);
		Float fCodos_alfa, fAvance_codos, fDesarrollo_ext, fDesarrollo_int,
				fR_cota, fCarrete_C;
		// isNull is checked before reading, because getFloat returns a primitive and cannot tell a
		// stored NULL apart from a number.
		if (!mCursor.isNull(colCodos_alfa))
			fCodos_alfa = mCursor.getFloat(colCodos_alfa);
		else fCodos_alfa = null;
		if (!mCursor.isNull(colAvance_codos))
			fAvance_codos = mCursor.getFloat(colAvance_codos);
		else fAvance_codos = null;
		if (!mCursor.isNull(colDesarrollo_ext))
			fDesarrollo_ext = mCursor.getFloat(colDesarrollo_ext);
		else fDesarrollo_ext = null;
		if (!mCursor.isNull(colDesarrollo_int))
			fDesarrollo_int = mCursor.getFloat(colDesarrollo_int);
		else fDesarrollo_int = null;
		if (!mCursor.isNull(colR_cota))
			fR_cota = mCursor.getFloat(colR_cota);
		else fR_cota = null;
		if (!mCursor.isNull(colCarrete_C))
			fCarrete_C = mCursor.getFloat(colCarrete_C);
		else fCarrete_C = null;
		
		// ID_CALCULO2 is set only when loading; guardarCalculo2 never reads it.
		dataCalculo.putLong("ID_CALCULO2", idCalculo2);
		dataCalculo.putFloat("DIAMETRO", fDiametro);
		dataCalculo.putFloat("DESPLAZAMIENTO", fDesplazamiento);
		dataCalculo.putFloat("RADIO", fRadio);
		dataCalculo.putFloat("PENETRACION", fPenetracion);
		dataCalculo.putFloat("COTA", fCota);
		dataCalculo.putInt("TIPO_COTA", iTipo_cota);
		//Metemos los que no sean nulos:
		if (fCodos_alfa != null)
			dataCalculo.putFloat("CODOS_ALFA", fCodos_alfa);
		if (fAvance_codos != null)
			dataCalculo.putFloat("AVANCE_CODOS", fAvance_codos);
		if (fDesarrollo_ext != null)
			dataCalculo.putFloat("DESARROLLO_EXT", fDesarrollo_ext);
		if (fDesarrollo_int != null)
			dataCalculo.putFloat("DESARROLLO_INT", fDesarrollo_int);
		if (fR_cota != null)
			dataCalculo.putFloat("R_COTA", fR_cota);
		if (fCarrete_C != null)
			dataCalculo.putFloat("CARRETE_C", fCarrete_C);
		
		mCursor.close();
		
		return dataCalculo;
	}
}
