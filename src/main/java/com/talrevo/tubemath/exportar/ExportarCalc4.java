/*
 * Configures an IsometricoCalc4 renderer for export and returns the Drawable it produces. The
 * constructor fixes the drawing options once, and setTubos forwards the tube data and ordering,
 * optionally with per-tube results reduced to a start and end value. getDrawable then draws at 960
 * by 1250 using the current mitre flag. Call the setters before getDrawable, because the mitre
 * flag is only passed on at draw time.
 */
package com.talrevo.tubemath.exportar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import com.talrevo.tubemath.isometricos.IsometricoCalc4;

import java.util.ArrayList;

public class ExportarCalc4 {
		
	Bitmap bitmap;
	Canvas canvas;
	
	Context mContext;
	
	public IsometricoCalc4 isometrico;
	
	/**
	 * While false, getDrawable returns null, so only the isometric export produces an image.
	 */
	boolean soloIsometrico = true;
	boolean siempreIngletes = false;
	ArrayList<ArrayList<Double>> tubos = null;
	ArrayList<ArrayList<Integer>> ordenaciones = null;
	ArrayList<SparseArray<Float>> resultados = null;
	
	/**
	 * Canvas size in pixels, passed to dibujarEnDisk on every draw.
	 */
	final int ANCHO = 960;
	final int ALTO = 1250;
		
	public ExportarCalc4 (Context mContext) {
		this.mContext = mContext;
		this.isometrico = new IsometricoCalc4(mContext);
		
		this.isometrico.setGenerarDrawable(true);
		this.isometrico.setDibujarValoresCoordenadas(false);
		this.isometrico.setDibujarValoresFinalesYCurvas(true);
		this.isometrico.setDibujarSignoNegValor(true);
		this.isometrico.setPermitirDecimales(true);
	}
	
	void limpiarCanvas(Canvas c) {
		c.drawColor(Color.TRANSPARENT);
	}
	
	public void setTubos(ArrayList<ArrayList<Double>> tubos, ArrayList<ArrayList<Integer>> ordenaciones) {
		this.tubos = tubos;
		this.ordenaciones = ordenaciones;
		this.isometrico.setTubos(tubos, ordenaciones);
	}
	
	/**
	 * Each row becomes [key 0, key 4], with a missing key 4 stored as null; a row whose key 0 is null
	 * becomes an empty list.
	 */
	public void setTubos(ArrayList<ArrayList<Double>> tubos, ArrayList<ArrayList<Integer>> ordenaciones, ArrayList<SparseArray<Float>> resultados) {		
		this.tubos = tubos;
		this.ordenaciones = ordenaciones;
		this.resultados = resultados;
				
		this.isometrico.setTubos(tubos, ordenaciones);
		
		//Resultados procesados
		ArrayList<ArrayList<Float>> resultadosTubosCurvas = new ArrayList<ArrayList<Float>>(resultados.size());
		// Resultados must not be null, since its size is read here. For example, {0: 12.5, 4:
		// 30.0} becomes [12.5, 30.0] and {0: 12.5} becomes [12.5, null].
		for (int n = 0; n < resultados.size(); n++) {
			ArrayList<Float> resultadoTuboCurva = new ArrayList<Float>(2);
			// El 0 es el valor inicial y el 4 el valor final
			if (resultados.get(n).get(0) != null) { //El valor final no es necesario
				// On a fresh list, add(0, …) followed by add(1, …) just appends in order.
				resultadoTuboCurva.add(0, resultados.get(n).get(0));

				if (resultados.get(n).get(4) != null) {
					resultadoTuboCurva.add(1, resultados.get(n).get(4));
				} else {
					resultadoTuboCurva.add(1, null); //Si no hay valor final al menos anotar el nulo
				}
			}
			// Empty rows are still added, so index n keeps matching index n in tubos and
			// resultados.
			resultadosTubosCurvas.add(resultadoTuboCurva);
		}
		
		// When resultados is empty, results set earlier on isometrico are left as they were.
		if (resultadosTubosCurvas.size() > 0) {
			isometrico.setResultadosTubosCurvas(resultadosTubosCurvas);
		}
	}
	
	public void setSoloIsometrico(boolean soloIsometrico) {
		this.soloIsometrico = soloIsometrico;
	}
	
	public void setSiempreIngletes(boolean siempreIngletes) {
		this.siempreIngletes = siempreIngletes;
	}
	
	public Drawable getDrawableIsometrico() {
		// Applied here rather than in the setter, so the latest setSiempreIngletes value takes
		// effect on each draw.
		this.isometrico.setSiempreIngletes(siempreIngletes);
		this.isometrico.dibujarEnDisk(ANCHO, ALTO);
		return this.isometrico.getDrawable();
	}
	
	public Drawable getDrawable() {
		if (soloIsometrico) {
			return this.getDrawableIsometrico();
		}
		else {
			return null;
		}
	}
}
