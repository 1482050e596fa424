/*
 * Stores, deletes and reloads the input coordinates of each tube of a saved fourth calculation,
 * with one row per tube linked by id_calculo4_guardado. guardarTubosEntrada writes rows numbered
 * by their list index. cargarDatosCalculo4 reads them back in n_tubo order into a Bundle with
 * per-tube keys. borrarTubosCalculo4 removes every row of one calculation. MiDBOpenHelper creates
 * the table through onCreate, and each method here receives the SQLiteDatabase from the caller.
 */
package com.talrevo.tubemath.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.util.ArrayList;

public class DBTubosCalculo4Entrada {

    final static String NOMBRE_TABLA = "tubos_calculo4_entrada";
    final static String COLUMNA_ID = "_id";
    final static String COLUMNA_ID_CALCULO4 = "id_calculo4_guardado";
    final static String COLUMNA_X = "coordenada_x";
    final static String COLUMNA_Y = "coordenada_y";
    final static String COLUMNA_Z = "coordenada_z";
    final static String COLUMNA_N_TUBO = "n_tubo";
    final static String COLUMNA_ORDEN_C0 = "orden_coord0";
    final static String COLUMNA_ORDEN_C1 = "orden_coord1";
    final static String COLUMNA_ORDEN_C2 = "orden_coord2";

    /**
     * x, y and z have no NOT NULL constraint, so a tube can be stored with any of its coordinates
     * missing.
     */
    final static String CREAR_TABLA_SQL = "CREATE TABLE IF NOT EXISTS " + NOMBRE_TABLA + "(" +
            COLUMNA_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMNA_ID_CALCULO4 + " INTEGER, " +
            COLUMNA_X + " REAL, " + COLUMNA_Y + " REAL, " + COLUMNA_Z + " REAL, " + COLUMNA_N_TUBO + " INTEGER, " +
            COLUMNA_ORDEN_C0 + " INTEGER, " + COLUMNA_ORDEN_C1 + " INTEGER, " + COLUMNA_ORDEN_C2 + " INTEGER)";


    void onCreate(SQLiteDatabase db){
        db.execSQL(CREAR_TABLA_SQL);
    }

    void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        onCreate(db);
    }

    /**
     * coordTubos and ordenTubos are read with the same index n, so ordenTubos needs at least as
     * many entries as coordTubos, and each inner list needs at least three elements, or get
     * throws. An empty coordTubos inserts nothing and returns true.
     */
    boolean guardarTubosEntrada (long idCalculo4Guardado, ArrayList<ArrayList<Float>> coordTubos,
                                 ArrayList<ArrayList<Integer>> ordenTubos, SQLiteDatabase db){

        boolean resultado = true;

        for(int n = 0; n < coordTubos.size(); n++){

            ContentValues v = new ContentValues();

            // A null coordinate is not put, so its column stays NULL and the loader later writes
            // no Bundle key for it.
            if(coordTubos.get(n).get(0) != null){
                v.put(COLUMNA_X, coordTubos.get(n).get(0));
            }
            if(coordTubos.get(n).get(1) != null){
                v.put(COLUMNA_Y, coordTubos.get(n).get(1));
            }
            if(coordTubos.get(n).get(2) != null){
                v.put(COLUMNA_Z, coordTubos.get(n).get(2));
            }

            // The order values are put with no null check, unlike the coordinates above.
            v.put(COLUMNA_ORDEN_C0, ordenTubos.get(n).get(0));
            v.put(COLUMNA_ORDEN_C1, ordenTubos.get(n).get(1));
            v.put(COLUMNA_ORDEN_C2, ordenTubos.get(n).get(2));

            // n_tubo keeps the list position so the loader can restore the same order with ORDER
            // BY.
            v.put(COLUMNA_N_TUBO, n);

            v.put(COLUMNA_ID_CALCULO4, idCalculo4Guardado);

            long id = db.insert(NOMBRE_TABLA, null, v);

            // Returns at the first failed insert; rows already inserted for this calculation are
            // not removed here.
            if (id== -1){
                return false;
            }

        }

        return resultado;
    }

    boolean borrarTubosCalculo4(long idCalculo4, SQLiteDatabase db){

        String mSelection = COLUMNA_ID_CALCULO4 + " = ?";

        String[] mSelectionArgs = {String.valueOf(idCalculo4)};

        int filasBorradas = db.delete(NOMBRE_TABLA, mSelection, mSelectionArgs);

        // Also returns false when the calculation had no stored tubes, not only on error.
        return (filasBorradas >= 1);
    }

    Bundle cargarDatosCalculo4(long idCalculo4, SQLiteDatabase db){

        Bundle datos = new Bundle();



        String[] columnasSQL = {COLUMNA_X, COLUMNA_Y, COLUMNA_Z, COLUMNA_ORDEN_C0, COLUMNA_ORDEN_C1, COLUMNA_ORDEN_C2};

        String whereSQL = COLUMNA_ID_CALCULO4 + " = ?";

        String[] whereSQLArgs = {String.valueOf(idCalculo4)};

        // Sorting by n_tubo is what makes cursor positions follow the saved list order.
        String orderBySQL = COLUMNA_N_TUBO;


        Cursor mCursor = db.query(NOMBRE_TABLA, columnasSQL, whereSQL, whereSQLArgs, null, null, orderBySQL);

        while (mCursor.moveToNext()){

            Float x = null;
            Float y = null;
            Float z = null;

            Integer ordenC0 = null;
            Integer ordenC1 = null;
            Integer ordenC2 = null;

            if(!mCursor.isNull(0)){
                x = mCursor.getFloat(0);
            }
            if(!mCursor.isNull(1)){
                y = mCursor.getFloat(1);
            }
            if(!mCursor.isNull(2)){
                z = mCursor.getFloat(2);
            }

            ordenC0 = mCursor.getInt(3);
            ordenC1 = mCursor.getInt(4);
            ordenC2 = mCursor.getInt(5);

            // Keys use the 0-based cursor position, not the stored n_tubo; with rows whose n_tubo
            // is 0, 1 and 2, the second row yields TUBO_1_INPUT_X.
            if (x != null) {
                datos.putFloat(String.format("TUBO_%d_INPUT_X", mCursor.getPosition()), x);
            }
            if (y != null) {
                datos.putFloat(String.format("TUBO_%d_INPUT_Y", mCursor.getPosition()), y);
            }
            if (z != null) {
                datos.putFloat(String.format("TUBO_%d_INPUT_Z", mCursor.getPosition()), z);
            }

            datos.putInt(String.format("TUBO_%d_ORDEN_0", mCursor.getPosition()), ordenC0);
            datos.putInt(String.format("TUBO_%d_ORDEN_1", mCursor.getPosition()), ordenC1);
            datos.putInt(String.format("TUBO_%d_ORDEN_2", mCursor.getPosition()), ordenC2);

        }

        // N_TUBOS is the number of rows for this id, so readers can loop over keys from 0 to
        // N_TUBOS - 1.
        datos.putInt("N_TUBOS", mCursor.getCount());
        mCursor.close();


        return  datos;

    }
}
