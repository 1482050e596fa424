/*
 * Opens the tubemath.db SQLite database and owns one instance of each table class. It forwards the
 * create and upgrade callbacks of SQLiteOpenHelper to each table in a fixed order. The getters
 * return those same instances, and callers pass them a database obtained from this helper.
 */
package com.talrevo.tubemath.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MiDBOpenHelper extends SQLiteOpenHelper {

    /**
     * Raising this value triggers onUpgrade. onUpgrade only runs CREATE TABLE IF NOT EXISTS for
     * every table, so missing tables get created but existing ones keep their columns.
     */
    static final int VERSION_DB = 1;
    static final String NOMBRE_DB = "tubemath.db";

    /**
     * DBTubosCalculo4Entrada and DBTubosCalculo4Salida keep no state beyond constants and take the
     * SQLiteDatabase on each call, so one shared instance of each is enough.
     */
    DBCalculosGuardados tablaCalculosGuardados = new DBCalculosGuardados();
    DBCalculo1Guardados tablaCalculo1Guardados = new DBCalculo1Guardados();
    DBCalculo2Guardados tablaCalculo2Guardados = new DBCalculo2Guardados();
    DBCalculo3Guardados tablaCalculo3Guardados = new DBCalculo3Guardados();
    DBCalculo4Guardados tablaCalculo4Guardados = new DBCalculo4Guardados();
    DBTubosCalculo4Entrada tablaTubosCalculo4Entrada = new DBTubosCalculo4Entrada();
    DBTubosCalculo4Salida tablaTubosCalculo4Salida = new DBTubosCalculo4Salida();


    public MiDBOpenHelper(Context c){
        // Passing null as the factory selects the default cursor factory. SQLiteOpenHelper
        // compares VERSION_DB with the stored version on first access and calls onCreate or
        // onUpgrade as needed.
        super(c, NOMBRE_DB, null, VERSION_DB);
    }

    @Override
    public void onCreate(SQLiteDatabase db){

        tablaCalculosGuardados.onCreate(db);
        tablaCalculo1Guardados.onCreate(db);
        tablaCalculo2Guardados.onCreate(db);
        tablaCalculo3Guardados.onCreate(db);
        tablaCalculo4Guardados.onCreate(db);
        tablaTubosCalculo4Entrada.onCreate(db);
        tablaTubosCalculo4Salida.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){

        tablaCalculosGuardados.onUpgrade(db, oldVersion, newVersion);
        tablaCalculo1Guardados.onUpgrade(db, oldVersion, newVersion);
        tablaCalculo2Guardados.onUpgrade(db, oldVersion, newVersion);
        tablaCalculo3Guardados.onUpgrade(db, oldVersion, newVersion);
        tablaCalculo4Guardados.onUpgrade(db, oldVersion, newVersion);
        tablaTubosCalculo4Entrada.onUpgrade(db, oldVersion, newVersion);
        tablaTubosCalculo4Salida.onUpgrade(db, oldVersion, newVersion);
    }

    public DBCalculosGuardados getTablaCalculosGuardados() {
        return this.tablaCalculosGuardados;
    }

    public DBCalculo1Guardados getTablaCalculo1Guardados() {
        return this.tablaCalculo1Guardados;
    }

    public DBCalculo2Guardados getTablaCalculo2Guardados() {
        return this.tablaCalculo2Guardados;
    }

    public DBCalculo3Guardados getTablaCalculo3Guardados() {
        return this.tablaCalculo3Guardados;
    }

    public DBCalculo4Guardados getTablaCalculo4Guardados() {
        return this.tablaCalculo4Guardados;
    }

    public DBTubosCalculo4Entrada getTablaTubosCalculo4Entrada() {
        return this.tablaTubosCalculo4Entrada;
    }

    public DBTubosCalculo4Salida getTablaTubosCalculo4Salida() {
        return this.tablaTubosCalculo4Salida;
    }
}
