/*
 * Stores, deletes and reloads the computed results of each tube of a saved fourth calculation,
 * with one row per tube linked by id_calculo4_guardado. guardarTubosSalida maps each tube's result
 * list to columns through the R_ index constants of DBCalculo4Guardados. cargarDatosCalculo4 reads
 * the columns back by fixed cursor index into a Bundle keyed by tube position and result name.
 * borrarTubosCalculo4 removes every result row of one calculation. MiDBOpenHelper creates the
 * table and supplies the SQLiteDatabase for each call.
 */
package com.talrevo.tubemath.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.util.ArrayList;

public class DBTubosCalculo4Salida {

    final static String NOMBRE_TABLA = "tubos_calculo4_salida";
    final static String COLUMNA_ID = "_id";
    final static String COLUMNA_ID_CALCULO4 = "id_calculo4_guardado";
    final static String COLUMNA_N_TUBO = "n_tubo";
    final static String COLUMNA_LADO = "lado";
    final static String COLUMNA_CUERDAS = "cuerdas";
    final static String COLUMNA_CUERDAS_TOTALES = "cuerdas_totales";
    final static String COLUMNA_CAIDA_LADO = "caida_lado";
    final static String COLUMNA_CURVA = "curva";
    final static String COLUMNA_ANGULO_SUPLEMENTARIO = "angulo_suplementario";
    final static String COLUMNA_GIRO_ENTRE_LADOS = "giro_entre_lados";
    final static String COLUMNA_CAIDA_LADO_1 = "caida_lado_1";
    final static String COLUMNA_CAIDA_LADO_3 = "caida_lado_3";
    final static String COLUMNA_AVANCE_CURVA = "avance_curva";
    final static String COLUMNA_DESARROLLO_EXTERIOR = "desarrollo_exterior";
    final static String COLUMNA_DESARROLLO_INTERIOR = "desarrollo_interior";
    final static String COLUMNA_LARGO_CARRETE = "largo_carrete";
    final static String COLUMNA_TOTALES_TUBERIA = "totales_tuberia";
    final static String COLUMNA_TOTALES_CODOS = "totales_codos";

    /**
     * Every result column is REAL with no NOT NULL constraint, so any single result can be absent
     * for a tube. n_tubo is declared last, but its place in the table does not matter because
     * every read here names its columns explicitly.
     */
    final static String CREAR_TABLA_SQL = "CREATE TABLE IF NOT EXISTS " + NOMBRE_TABLA + "(" +
            COLUMNA_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COLUMNA_ID_CALCULO4 + " INTEGER, " + COLUMNA_LADO + " REAL, " + COLUMNA_CUERDAS + " REAL, " +
            COLUMNA_CUERDAS_TOTALES + " REAL, " + COLUMNA_CAIDA_LADO + " REAL, " + COLUMNA_CURVA + " REAL, " +
            COLUMNA_ANGULO_SUPLEMENTARIO + " REAL, " + COLUMNA_GIRO_ENTRE_LADOS + " REAL, " +
            COLUMNA_CAIDA_LADO_1 + " REAL, " + COLUMNA_CAIDA_LADO_3 + " REAL, " + COLUMNA_AVANCE_CURVA + " REAL, " +
            COLUMNA_DESARROLLO_EXTERIOR + " REAL, " + COLUMNA_DESARROLLO_INTERIOR + " REAL, " +
            COLUMNA_LARGO_CARRETE + " REAL, " + COLUMNA_TOTALES_TUBERIA + " REAL, " + COLUMNA_TOTALES_CODOS + " REAL, " +
            COLUMNA_N_TUBO + " INTEGER)";

    void onCreate(SQLiteDatabase db){
        db.execSQL(CREAR_TABLA_SQL);
    }

    void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        onCreate(db);
    }

    /**
     * Each inner list of resultadosTubos is indexed by every DBCalculo4Guardados R_ constant used
     * below, so it must be long enough for the largest of them or get throws. An empty outer list
     * inserts nothing and returns true.
     */
    boolean guardarTubosSalida (long idCalculo4Guardado, ArrayList<ArrayList<Float>> resultadosTubos, SQLiteDatabase db){

        boolean resultado = true;

        for(int n = 0; n < resultadosTubos.size(); n++){

            ContentValues v = new ContentValues();

            // The calculation id and tube index are put for every row. Each result below is put
            // only when it is not null, and the column stays NULL otherwise.
            v.put(COLUMNA_ID_CALCULO4, idCalculo4Guardado);
            v.put(COLUMNA_N_TUBO, n);

            // Adding a result means a new put here, a column in CREAR_TABLA_SQL, an entry in
            // columnasSQL and a read and Bundle key in cargarDatosCalculo4, all kept consistent by
            // hand.
            if(resultadosTubos.get(n).get(DBCalculo4Guardados.R_LADO) != null){
                v.put(COLUMNA_LADO, resultadosTubos.get(n).get(DBCalculo4Guardados.R_LADO));
            }
            if(resultadosTubos.get(n).get(DBCalculo4Guardados.R_CUERDA) != null){
                v.put(COLUMNA_CUERDAS, resultadosTubos.get(n).get(DBCalculo4Guardados.R_CUERDA));
            }
            if(resultadosTubos.get(n).get(DBCalculo4Guardados.R_CUERDAS_TOTALES_ACUM) != null){
                v.put(COLUMNA_CUERDAS_TOTALES, resultadosTubos.get(n).get(DBCalculo4Guardados.R_CUERDAS_TOTALES_ACUM));
            }
            if(resultadosTubos.get(n).get(DBCalculo4Guardados.R_CAIDA_LADO) != null){
                v.put(COLUMNA_CAIDA_LADO, resultadosTubos.get(n).get(DBCalculo4Guardados.R_CAIDA_LADO));
            }
            if(resultadosTubos.get(n).get(DBCalculo4Guardados.R_CURVA) != null){
                v.put(COLUMNA_CURVA, resultadosTubos.get(n).get(DBCalculo4Guardados.R_CURVA));
            }
            if(resultadosTubos.get(n).get(DBCalculo4Guardados.R_ANGULO_SUPL) != null){
                v.put(COLUMNA_ANGULO_SUPLEMENTARIO, resultadosTubos.get(n).get(DBCalculo4Guardados.R_ANGULO_SUPL));
            }
            if(resultadosTubos.get(n).get(DBCalculo4Guardados.R_GIRO_ENTRE_LADOS) != null){
                v.put(COLUMNA_GIRO_ENTRE_LADOS, resultadosTubos.get(n).get(DBCalculo4Guardados.R_GIRO_ENTRE_LADOS));
            }
            if(resultadosTubos.get(n).get(DBCalculo4Guardados.R_CAIDA_LADO1) != null){
                v.put(COLUMNA_CAIDA_LADO_1, resultadosTubos.get(n).get(DBCalculo4Guardados.R_CAIDA_LADO1));
            }
            if(resultadosTubos.get(n).get(DBCalculo4Guardados.R_CAIDA_LADO3) != null){
                v.put(COLUMNA_CAIDA_LADO_3, resultadosTubos.get(n).get(DBCalculo4Guardados.R_CAIDA_LADO3));
            }
            if(resultadosTubos.get(n).get(DBCalculo4Guardados.R_AVANCE_CURVA) != null){
                v.put(COLUMNA_AVANCE_CURVA, resultadosTubos.get(n).get(DBCalculo4Guardados.R_AVANCE_CURVA));
            }
            if(resultadosTubos.get(n).get(DBCalculo4Guardados.R_DESARROLLO_EXT) != null){
                v.put(COLUMNA_DESARROLLO_EXTERIOR, resultadosTubos.get(n).get(DBCalculo4Guardados.R_DESARROLLO_EXT));
            }
            if(resultadosTubos.get(n).get(DBCalculo4Guardados.R_DESARROLLO_INT) != null){
                v.put(COLUMNA_DESARROLLO_INTERIOR, resultadosTubos.get(n).get(DBCalculo4Guardados.R_DESARROLLO_INT));
            }
            if(resultadosTubos.get(n).get(DBCalculo4Guardados.R_LARGO_CARRETE) != null){
                v.put(COLUMNA_LARGO_CARRETE, resultadosTubos.get(n).get(DBCalculo4Guardados.R_LARGO_CARRETE));
            }
            if(resultadosTubos.get(n).get(DBCalculo4Guardados.R_TOTALES_TUBOS) != null){
                v.put(COLUMNA_TOTALES_TUBERIA, resultadosTubos.get(n).get(DBCalculo4Guardados.R_TOTALES_TUBOS));
            }
            if(resultadosTubos.get(n).get(DBCalculo4Guardados.R_TOTALES_CODOS) != null){
                v.put(COLUMNA_TOTALES_CODOS, resultadosTubos.get(n).get(DBCalculo4Guardados.R_TOTALES_CODOS));
            }

            long id = db.insert(NOMBRE_TABLA, null, v);

            // Returns at the first failed insert; earlier rows for the same calculation stay in
            // the table, and later tubes are not written.
            if (id == -1){
                return false;
            }

        }

        return resultado;
    }

    boolean borrarTubosCalculo4(long idCalculo4, SQLiteDatabase db){

        String mSelection = COLUMNA_ID_CALCULO4 + " = ?";

        String[] mSelectionArgs = {String.valueOf(idCalculo4)};

        int filasBorradas = db.delete(NOMBRE_TABLA, mSelection, mSelectionArgs);

        // Returns false whenever no rows matched, so a calculation saved with no result rows also
        // reports false.
        return (filasBorradas >= 1);
    }

    Bundle cargarDatosCalculo4(long idCalculo4, SQLiteDatabase db){

        Bundle datos = new Bundle();

        // The order of this array fixes the cursor indexes 0 to 14 read below: lado is index 0 and
        // totales_codos is index 14. Inserting or moving an entry here shifts every later index,
        // and each isNull and getFloat call must change with it.
        String[] columnasSQL = {COLUMNA_LADO, COLUMNA_CUERDAS, COLUMNA_CUERDAS_TOTALES, COLUMNA_CAIDA_LADO,
        COLUMNA_CURVA, COLUMNA_ANGULO_SUPLEMENTARIO, COLUMNA_GIRO_ENTRE_LADOS, COLUMNA_CAIDA_LADO_1,
                COLUMNA_CAIDA_LADO_3, COLUMNA_AVANCE_CURVA, COLUMNA_DESARROLLO_EXTERIOR, COLUMNA_DESARROLLO_INTERIOR,
                COLUMNA_LARGO_CARRETE, COLUMNA_TOTALES_TUBERIA, COLUMNA_TOTALES_CODOS};

        String whereSQL = COLUMNA_ID_CALCULO4 + " = ?";

        String[] whereSQLArgs = {String.valueOf(idCalculo4)};

        // Ordering by n_tubo makes the cursor position follow the saved list order.
        String orderBySQL = COLUMNA_N_TUBO;


        Cursor mCursor = db.query(NOMBRE_TABLA, columnasSQL, whereSQL, whereSQLArgs, null, null, orderBySQL);

        while(mCursor.moveToNext()){

            // null marks a result whose column was NULL in this row, so no Bundle key is written
            // for it.
            Float lado = null;
            Float cuerdas = null;
            Float cuerdas_totales = null;
            Float caida_lado = null;
            Float curva = null;
            Float angulo_suplementario = null;
            Float giro_entre_lados = null;
            Float caida_lado_1 = null;
            Float caida_lado_3 = null;
            Float avance_curva = null;
            Float desarrollo_exterior = null;
            Float desarrollo_interior = null;
            Float largo_carrete = null;
            Float totales_tuberia = null;
            Float totales_codos = null;


            // isNull is checked before getFloat so a missing result stays null instead of being
            // read as a number.
            if (!mCursor.isNull(0)){
                lado = mCursor.getFloat(0);
            }
            if (!mCursor.isNull(1)) {
                cuerdas = mCursor.getFloat(1);
            }
            if (!mCursor.isNull(2)){
                cuerdas_totales = mCursor.getFloat(2);
            }
            if (!mCursor.isNull(3)) {
                caida_lado = mCursor.getFloat(3);
            }
            if (!mCursor.isNull(4)){
                curva = mCursor.getFloat(4);
            }
            if (!mCursor.isNull(5)) {
                angulo_suplementario = mCursor.getFloat(5);
            }
            if (!mCursor.isNull(6)){
                giro_entre_lados = mCursor.getFloat(6);
            }
            if (!mCursor.isNull(7)) {
                caida_lado_1 = mCursor.getFloat(7);
            }
            if (!mCursor.isNull(8)){
                caida_lado_3 = mCursor.getFloat(8);
            }
            if (!mCursor.isNull(9)) {
                avance_curva = mCursor.getFloat(9);
            }
            if (!mCursor.isNull(10)){
                desarrollo_exterior = mCursor.getFloat(10);
            }
            if (!mCursor.isNull(11)) {
                desarrollo_interior = mCursor.getFloat(11);
            }
            if (!mCursor.isNull(12)){
                largo_carrete = mCursor.getFloat(12);
            }
            if (!mCursor.isNull(13)) {
                totales_tuberia = mCursor.getFloat(13);
            }
            if (!mCursor.isNull(14)) {
                totales_codos = mCursor.getFloat(14);
            }


                // Keys use the 0-based cursor position, not the stored n_tubo; rows with n_tubo 0
                // and 1 give TUBO_0_LADO and TUBO_1_LADO.
                if (lado != null) {
                    datos.putFloat(String.format("TUBO_%d_LADO", mCursor.getPosition()), lado);
                }
                if (cuerdas != null) {
                    datos.putFloat(String.format("TUBO_%d_CUERDAS", mCursor.getPosition()), cuerdas);
                }
                if (cuerdas_totales != null) {
                    datos.putFloat(String.format("TUBO_%d_CUERDAS_TOTALES", mCursor.getPosition()), cuerdas_totales);
                }
                if (caida_lado != null) {
                    datos.putFloat(String.format("TUBO_%d_CAIDA_LADO", mCursor.getPosition()), caida_lado);
                }
                if (curva != null) {
                    datos.putFloat(String.format("TUBO_%d_CURVA", mCursor.getPosition()), curva);
                }
                // Some keys differ from their column names: this one ends in ANGULO_SUPL, and the
                // side drops use CAIDA_LADO1 and CAIDA_LADO3 without the underscore. Readers must
                // use the keys exactly as written here.
                if (angulo_suplementario != null) {
                    datos.putFloat(String.format("TUBO_%d_ANGULO_SUPL", mCursor.getPosition()), angulo_suplementario);
                }
                if (giro_entre_lados != null){
                    datos.putFloat(String.format("TUBO_%d_GIRO_ENTRE_LADOS", mCursor.getPosition()), giro_entre_lados);
                }
                if (caida_lado_1 != null) {
                    datos.putFloat(String.format("TUBO_%d_CAIDA_LADO1", mCursor.getPosition()), caida_lado_1);
                }
                if (caida_lado_3 != null){
                    datos.putFloat(String.format("TUBO_%d_CAIDA_LADO3", mCursor.getPosition()), caida_lado_3);
                }
                if (avance_curva != null){
                    datos.putFloat(String.format("TUBO_%d_AVANCE_CURVA", mCursor.getPosition()), avance_curva);
                }
                if (desarrollo_exterior != null){
                    datos.putFloat(String.format("TUBO_%d_DESARROLLO_EXTERIOR", mCursor.getPosition()), desarrollo_exterior);
                }
                if (desarrollo_interior != null){
                    datos.putFloat(String.format("TUBO_%d_DESARROLLO_INTERIOR", mCursor.getPosition()), desarrollo_interior);
                }
                if (largo_carrete != null){
                    datos.putFloat(String.format("TUBO_%d_LARGO_CARRETE", mCursor.getPosition()), largo_carrete);
                }
                if (totales_tuberia != null){
                    datos.putFloat(String.format("TUBO_%d_TOTALES_TUBERIA", mCursor.getPosition()), totales_tuberia);
                }
                if (totales_codos != null){
                    datos.putFloat(String.format("TUBO_%d_TOTALES_CODOS", mCursor.getPosition()), totales_codos);
                }

        }
        // Unlike the input loader, this method adds no tube count key, so a reader has to learn
        // the number of tubes some other way.
        mCursor.close();

        return datos;
    }
}
