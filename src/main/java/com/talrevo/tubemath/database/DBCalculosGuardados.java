package com.talrevo.tubemath.database;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.talrevo.tubemath.MiAplicacion;
import com.talrevo.tubemath.R;
import com.talrevo.tubemath.data.CalculoGuardado;

import java.util.ArrayList;
import java.util.Date;

/**
 * Proporciona acceso a los calculos guardados para la restauración desde la App.
 *
 */
@SuppressWarnings("BooleanMethodIsAlwaysInverted")
public class DBCalculosGuardados {

	/**
	 * Parent table of every save. The type-specific tables point to its _id through their
	 * id_calculo_guardado column.
	 */
	final static String NOMBRE_TABLA = "calculos_guardados";

	final static String COLUMNA_ID = "_id";
	final static String COLUMNA_FECHAHORA_MODIFICACION = "fechahora_modificacion";
	final static String COLUMNA_NOMBRE = "nombre";
	final static String COLUMNA_ID_TIPO_CALCULO = "id_tipo_calculo";
	final static String COLUMNA_ID_MEDIDA_LONGITUD = "id_medida_longitud";
	final static String COLUMNA_ID_MEDIDA_ANGULO = "id_medida_angulo";
	final static String COLUMNA_ID_MEDIDA_PESO = "id_medida_peso";

	/**
	 * fechahora_modificacion holds milliseconds since the epoch, and the medida columns hold the
	 * app's unit identifiers at save time.
	 */
	final static String CREAR_TABLA_SQL = "CREATE TABLE IF NOT EXISTS " + NOMBRE_TABLA + "("
				+COLUMNA_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
				+COLUMNA_FECHAHORA_MODIFICACION+" INTEGER, "
				+COLUMNA_NOMBRE+" TEXT, "
				+COLUMNA_ID_TIPO_CALCULO+" INTEGER, "
				+COLUMNA_ID_MEDIDA_LONGITUD+" INTEGER, "
				+COLUMNA_ID_MEDIDA_ANGULO+" INTEGER, "
				+COLUMNA_ID_MEDIDA_PESO+" INTEGER)";

	void onCreate(SQLiteDatabase db){

		db.execSQL(CREAR_TABLA_SQL);

	}

	/**
	 * No migration: an existing table is kept as it is.
	 */
	void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		onCreate(db);

	}

	/**
	 * Guarda un calculo en la base de datos.
	 *
	 * @param nCalculo , que indica de qué calculo se trata.
	 * @param crearNuevo , si es true, se crea un nuevo guardado; si es false, se sobreescribe el guardado
	 *                   correspondiente a idCalculoGuardado.
	 * @param nombre , si es null o "", queda en blanco, sino se guarda como el nombre.
	 * @param idCalculoGuardado , si crearNuevo = false, se usa para identificar que guardado sobreescribir.
	 * @return true si no hubo problemas, false sino.
	 */
	boolean guardarCalculo(MiDBOpenHelper mDBHelper, int nCalculo, boolean crearNuevo, String nombre,
							  Long idCalculoGuardado, Bundle datos){

		boolean resultado;
		long idCalculoGuardadoTabla;

		ContentValues values;

		values = new ContentValues();

		// Refreshed on every save, so overwriting also updates the modification time.
		values.put(COLUMNA_FECHAHORA_MODIFICACION, (new Date()).getTime());
		values.put(COLUMNA_ID_TIPO_CALCULO, nCalculo);
		int id_medida_longitud, id_medida_angulo, id_medida_peso;
		// A missing unit key is stored as 0.
		id_medida_longitud = datos.getInt("MEDIDA_LONGITUD");
		id_medida_angulo = datos.getInt("MEDIDA_ANGULO");
		id_medida_peso = datos.getInt("MEDIDA_PESO");
		values.put(COLUMNA_ID_MEDIDA_LONGITUD, id_medida_longitud);
		values.put(COLUMNA_ID_MEDIDA_ANGULO, id_medida_angulo);
		values.put(COLUMNA_ID_MEDIDA_PESO, id_medida_peso);

		// The name is set only when creating. On overwrite the name column is not in the update,
		// so the stored name is kept.
		if (crearNuevo){
			// NUEVO

			// si el nombre tiene algo se guarda, sino se deja en null
			if (nombre == null || (nombre.trim().length() <= 0)) {
				values.putNull(COLUMNA_NOMBRE);
			} else {
				values.put(COLUMNA_NOMBRE, nombre);
			}

			// Insert the new row, returning id of the new row
			idCalculoGuardadoTabla = mDBHelper.getWritableDatabase().insert(
					NOMBRE_TABLA,
					null,
					values);

			if (idCalculoGuardadoTabla == -1) {
				return false;
			}
		} else {
			// SOBREESCRIBIR
			if (idCalculoGuardado == null){
				return false;
			}

			// Which row to update, based on the ID
			String mSelection = COLUMNA_ID + " = ?";
			String[] mSelectionArgs = {String.valueOf(idCalculoGuardado)};

			int count = mDBHelper.getWritableDatabase().update(
					NOMBRE_TABLA,
					values,
					mSelection,
					mSelectionArgs);

			if (count < 1) {
				return false;
			}
			idCalculoGuardadoTabla = idCalculoGuardado;
		}

		// AHORA AL RESTO DE TABLAS
		switch (nCalculo) {
			case 1:
				resultado = mDBHelper.getTablaCalculo1Guardados().guardarCalculo1(
						mDBHelper.getWritableDatabase(), crearNuevo, datos, idCalculoGuardadoTabla);
				break;
			case 2:
				resultado = mDBHelper.getTablaCalculo2Guardados().guardarCalculo2(
						mDBHelper.getWritableDatabase(), crearNuevo, datos, idCalculoGuardadoTabla);
				break;
			case 3:
				resultado = mDBHelper.getTablaCalculo3Guardados().guardarCalculo3(
						mDBHelper.getWritableDatabase(), crearNuevo, datos, idCalculoGuardadoTabla);
				break;
			case 4:
				resultado = mDBHelper.getTablaCalculo4Guardados().guardarCalculo4(
						mDBHelper.getWritableDatabase(), crearNuevo, datos,
						mDBHelper.getTablaTubosCalculo4Entrada(),
						mDBHelper.getTablaTubosCalculo4Salida(),
						idCalculoGuardadoTabla);
				break;
			default:
				resultado = false;
				break;
		}

		return resultado;
	}

	/**
	 * idTipoCalculo 0 returns every type. Results are ordered by _id, which under AUTOINCREMENT is
	 * creation order.
	 */
	ArrayList<CalculoGuardado> getCalculosGuardados(final int idTipoCalculo, final SQLiteDatabase db) {
		ArrayList<CalculoGuardado> calculosGuardados;
		// consulta SELECT, filtrada por tipo si idTipoCalculo != 0
		Cursor mCursor;

		final String[] mColumnas = {
				COLUMNA_ID,
				COLUMNA_NOMBRE,
				COLUMNA_FECHAHORA_MODIFICACION,
				COLUMNA_ID_TIPO_CALCULO
		};

		String mOrderBy = COLUMNA_ID;

		if (idTipoCalculo != 0){
			String mSelection = COLUMNA_ID_TIPO_CALCULO + " = ?";
			String[] mSelectionArgs = {String.valueOf(idTipoCalculo)};

			mCursor = db.query(
					NOMBRE_TABLA,
					mColumnas,
					mSelection,
					mSelectionArgs,
					null,
					null,
					mOrderBy);
		} else {
			mCursor = db.query(
					NOMBRE_TABLA,
					mColumnas,
					null,
					null,
					null,
					null,
					mOrderBy);
		}

		calculosGuardados = new ArrayList<>(mCursor.getCount());

		while (mCursor.moveToNext()){
			long idCalculoGuardado;
			String nombre = null;
			Date dateModificacion;
			int lIdTipoCalculo;

			idCalculoGuardado = mCursor.getLong(0);
			if (!mCursor.isNull(1)){
				nombre = mCursor.getString(1);
			}
			// Converts the stored milliseconds back to a Date.
			dateModificacion = new Date(mCursor.getLong(2));
			lIdTipoCalculo = mCursor.getInt(3);

			CalculoGuardado newCalculoGuardado = new CalculoGuardado(idCalculoGuardado, nombre, lIdTipoCalculo, dateModificacion);

			calculosGuardados.add(newCalculoGuardado);

		}

		// cerrar el cursor
		mCursor.close();
		return calculosGuardados;
	}

	/**
	 * Deletes the parent row first and continues only if exactly one row was removed. Only type 4
	 * has child rows removed here; any other type reports success once the parent is gone.
	 */
	boolean borrarCalculoGuardado(MiDBOpenHelper mDBHelper, long idCalculoGuardado, int nCalculo) {
		boolean resultado;

		boolean resultadoBorradoCalculo;

		// Which row to delete, based on the ID
		String mSelection = COLUMNA_ID + " = ?";

		String[] mSelectionArgs = {String.valueOf(idCalculoGuardado)};

		resultadoBorradoCalculo = mDBHelper.getWritableDatabase().delete(
				NOMBRE_TABLA,
				mSelection,
				mSelectionArgs) == 1;

		if (resultadoBorradoCalculo) {
			// Borrar tabla del calculo en concreto
			switch (nCalculo) {
				case 4:
					// The type 4 header is found through idCalculoGuardado, because its own _id
					// differs.
					resultado = mDBHelper.getTablaCalculo4Guardados().borrarCalculo4Guardado(idCalculoGuardado,
							mDBHelper.getTablaTubosCalculo4Entrada(),
							mDBHelper.getTablaTubosCalculo4Salida(),
							mDBHelper.getWritableDatabase());
					break;
				default:
					resultado = true;
					break;
			}
		} else {
			resultado = false;
		}

		return resultado;
	}

	/**
	 * Avisa si las unidades del calculo guardado son diferentes de las de la App.
	 * @param idCalculoGuardado El id del calculo guardado a comprobar.
	 * @param context Context usado para sacar el stringResources.
	 */
	void comprobarMedidas(long idCalculoGuardado, Context context, SQLiteDatabase db) {
		String[] columnasSQL = {
				COLUMNA_ID_MEDIDA_LONGITUD,
				COLUMNA_ID_MEDIDA_ANGULO,
				COLUMNA_ID_MEDIDA_PESO
		};

		String whereSQL = COLUMNA_ID + " = ?";
		String[] whereSQLArgs = {String.valueOf(idCalculoGuardado)};

		Cursor mCursor;
		mCursor = db.query(
				NOMBRE_TABLA,
				columnasSQL,
				whereSQL,
				whereSQLArgs,
				null,
				null,
				null);
		if (mCursor.getCount() == 1){
			mCursor.moveToFirst();

			int id_medida_longitud_db, id_medida_angulo_db, id_medida_peso_db;
			int id_medida_longitud_app, id_medida_angulo_app, id_medida_peso_app;

			id_medida_longitud_db = mCursor.getInt(0);
			id_medida_angulo_db = mCursor.getInt(1);
			id_medida_peso_db = mCursor.getInt(2);

			id_medida_longitud_app = ((MiAplicacion)(context.getApplicationContext())).getMedidaLongitud();
			id_medida_angulo_app = ((MiAplicacion)(context.getApplicationContext())).getMedidaAngulo();
			id_medida_peso_app = ((MiAplicacion)(context.getApplicationContext())).getMedidaPeso();

			// A difference in any one of the three units is enough to show the warning.
			if (!((id_medida_longitud_db == id_medida_longitud_app) &&
					(id_medida_angulo_db == id_medida_angulo_app) &&
					(id_medida_peso_db == id_medida_peso_app))){

				AlertDialog alertDialog = new AlertDialog.Builder(context).create();
				alertDialog.setTitle(context.getString(R.string.avisoUnidadesNoCoincidenAtencion));
				alertDialog.setMessage(context.getString(R.string.avisoUnidadesNoCoinciden));
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
				alertDialog.show();
			}
		}
		mCursor.close();
	}
}
