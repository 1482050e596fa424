/*
 * Draws pipe runs as an isometric sketch on an Android ImageView, where each tube is up to three
 * signed lengths along x, y and z, laid head to tail from one shared pen position (puntoActual). A
 * draw starts in onDraw or dibujarEnDisk, which render into the off-screen bitmapDisk.
 * predibujarIsometrico rebuilds the working values from the stored first three values of each
 * tube, enlarging small ones and capping very long ones, and dibujarIsometrico first lays the
 * tubes out without drawing. escalar then fits the measured extents to the canvas and calls
 * predibujarIsometrico again with a scale and a centred origin. That centred pass draws the
 * segments, corner marks, each tube's straight start-to-end line with weld dots and bends, the
 * legends and labels, and in onDraw copies the bitmap to the view.
 */
package com.talrevo.tubemath.isometricos;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.ImageView;

import com.talrevo.tubemath.Ejercicio4PActivity;
import com.talrevo.tubemath.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import uk.co.senab.photoview.PhotoViewAttacher;

public class IsometricoCalc4 extends ImageView {
	
	Drawable mDrawable;
	/**
	 * Set by setPhotoViewAttacher; when present, getDrawable tells it to update after installing a
	 * new drawable.
	 */
	PhotoViewAttacher mPhotoViewAttacher = null;
	/**
	 * Size of the area being drawn: the view's size in onDraw, the requested size in
	 * dibujarEnDisk.
	 */
	int anchoCanvas, altoCanvas;
	/**
	 * Wrapper of bitmapDisk built lazily by getDrawable when generarDrawable is on. While it is
	 * non-null, onDraw skips rendering and lets ImageView paint it; clearDrawable sets it back to
	 * null to force a new render.
	 */
	BitmapDrawable bitmapDrawable = null;
	/**
	 * Counts the rescaling rounds of the current draw: escalar increments it, and a layout pass
	 * that finds it at 2 or more returns false without rescaling again.
	 */
	int intentosEscalar = 0;
	
	
	/**
	 * First three values (x, y, z) of each tube as received. Every pass rebuilds cTubos from
	 * these, so the tenfold enlargement and the capping never accumulate across passes or draws.
	 */
	ArrayList<ArrayList<Double>> cTubosOriginales = new ArrayList<>(); // Almacena los valores originales
	/**
	 * Working values: after predibujarIsometrico they may be multiplied by 10 and capped by
	 * validarValores, and dibujarIsometrico scales them again by escala when laying out.
	 */
	ArrayList<ArrayList<Double>> cTubos = new ArrayList<>();
    /**
     * Per tube, the order in which its axes are drawn, as the indices X, Y or Z in positions 0 to
     * 2; any other index draws nothing at that step.
     */
    ArrayList<ArrayList<Integer>> cTubosOrden = new ArrayList<>();
	/**
	 * Per tube, one flag per value telling whether validarValores capped it. dibujarIsometrico
	 * then adds a fourth flag at index 3 that is true when any of the first three was capped.
	 */
	ArrayList<ArrayList<Boolean>> cTubosCortar = new ArrayList<>(); 
	/**
	 * Optional per-tube results: RESULTADOS_TUBO holds the value printed on the tube's
	 * start-to-end line and RESULTADOS_CURVA_SIG the value of the bend to the next tube. While
	 * null, no values are printed on those lines and 0 is passed instead.
	 */
	ArrayList<ArrayList<Float>> resultadosTubosCurvas = null;
	
	/**
	 * Screen points of each tube, keyed first by tube index and then by the point keys Y_ORIGEN to
	 * T_CURVA_SEGUNDA; each point is [x, y]. Cleared at the start of every dibujarIsometrico pass.
	 */
	SparseArray<SparseArray<ArrayList<Double>>> puntosTubos = new SparseArray<>();
	/**
	 * Pen position: each of dibujarX, dibujarY and dibujarZ starts here and replaces it with the
	 * segment's end, so consecutive segments and consecutive tubes join end to start.
	 */
	ArrayList<Double> puntoActual = new ArrayList<>(2);
	
	/**
	 * When true, x, y and z labels show the value ("x=120") instead of the bare axis letter; its
	 * setter also lengthens the corner-mark arms.
	 */
	boolean dibujarValoresCoordenadas = false;
    /**
     * Values on start-to-end lines and bends are printed only when this is true and
     * resultadosTubosCurvas is also set.
     */
    boolean dibujarValoresFinalesYCurvas = false;
	/**
	 * Values are printed with at most one decimal through eliminarCerosFinal instead of being
	 * truncated to an int.
	 */
	boolean permitirDecimales = false;
    /**
     * Prefixes "-" to a label whose value from cTubosOriginales is negative.
     */
    boolean dibujarSignoNegValor = true;
	/**
	 * Cached-drawable mode: getDrawable wraps bitmapDisk, onDraw then paints that drawable, legend
	 * text grows to 10 sp and bend labels are drawn.
	 */
	boolean generarDrawable = false;
	/**
	 * When true, noHayCurva answers true for every pair, so no bends are drawn, and the miter
	 * legend is added.
	 */
	boolean siempreIngletes = false;
    
	
	/**
	 * sen30 is 0.5 and cos30 about 0.866: an isometric x or y step of length L moves L*cos30
	 * sideways and L*sen30 up or down, so 100 px becomes (86.6, 50).
	 */
	final double sen30 = Math.sin(Math.toRadians(30));
	final double cos30 = Math.cos(Math.toRadians(30));
    
    /**
     * Keys into each tube's SparseArray in puntosTubos. The ORIGEN/DESTINO pairs hold the start
     * and end of that tube's y, x or z segment; escalar measures every key below T_CURVA_PRIMERA.
     */
    final int Y_ORIGEN=0, Y_DESTINO=1;
	final int X_ORIGEN=2, X_DESTINO=3;
	final int Z_ORIGEN=4, Z_DESTINO=5;
	/**
	 * T_ORIGEN is the start of the tube's first drawn segment and T_DESTINO the end of its last
	 * one.
	 */
	final int T_ORIGEN=6, T_DESTINO=7;
    // Puntos del tubo donde termina la curva con el tubo anterior y donde empieza la curva con el siguiente
    final int T_CURVA_PRIMERA=8, T_CURVA_SEGUNDA=9;
    final int tuboA=0, tuboB=1, tuboC=2, tuboD=3, tuboE=4, tuboF=5, tuboG=6, tuboH=7, tuboI=8, tuboJ=9;

    /**
     * X, Y and Z index a tube's values, its order positions and the coordinates of a point ([0] is
     * screen x, [1] screen y). FINAL and CURVA are the two further label kinds dibujarValor
     * handles.
     */
    final int X=0, Y=1, Z=2, FINAL=3, CURVA=4;
    
    /**
     * dp2px needs getContext(), which already works here because field initializers run right
     * after the ImageView constructor returns. The paddings are subtracted from the canvas before
     * recalcularEscala, leaving that margin free around the fitted drawing.
     */
    final int PADDING_HORIZONTAL = (int) dp2px(110), PADDING_VERTICAL = (int) dp2px(60); // Margen invisible que nos sirve para ver que el tubo isométrico más largo se ajusta a la vista
  
     /**
      * Distance from a corner, along each segment, of the two points whose midpoint becomes the
      * vertex of the corner mark.
      */
     final int OFFSET_PARALELAS = (int) dp2px(8);
     /**
      * Arm length of the corner marks: 3 dp from the constructors, 5 dp while coordinate values
      * are shown.
      */
     int longitudMaxParalelas;
     final int OFFSET_MAX_CURVAS = (int) dp2px(10); // La longitud máxima del segmento que une la curva con el tubo
	
	/**
	 * Dot radii used on screen; when canvasScreen is null (export) 1 dp is added.
	 */
	final int RADIO_PUNTO_SOLDADURA = (int) dp2px(2);
	final int RADIO_PUNTO_ORIGEN_ISOMETRICO = (int) dp2px(3);
	
	final int OFFSET_TOP_LEYENDAS = (int) dp2px(18); // Posición vertical del bloque de leyendas
	final float SEPARACION_ENTRE_ZETAS = dp2px(2); // Las zetas de puntear las líneas
	
	/**
	 * Indices into each row of resultadosTubosCurvas.
	 */
	final int RESULTADOS_TUBO=0, RESULTADOS_CURVA_SIG=1;
	
	/**
	 * Off-screen bitmap that every pass draws into through canvasDisk. canvasScreen is the view's
	 * canvas during onDraw and null during dibujarEnDisk, which also selects the screen or export
	 * sizes.
	 */
	Bitmap bitmapDisk; 
	Canvas canvasDisk;
	Canvas canvasScreen;
	/**
	 * Legend flags are reset at the start of each predibujarIsometrico and raised by the drawing
	 * helpers; dibujarLeyendas reads them after the tubes are drawn, so a legend only shows kinds
	 * already drawn at that moment.
	 */
	boolean dibujarLeyendaLineasCortadas;
	boolean dibujarLeyendaCurva;
	boolean dibujarLeyendaPuntoSoldadura;
	boolean dibujarLeyendaPuntoOrigen;
	/**
	 * Start of the first valid segment of the whole drawing; the green origin dot is drawn there.
	 */
	ArrayList<Double> puntoOrigenIsometrico;
			
	/**
	 * Each constructor sets the corner-mark arm length to 3 dp, the same value
	 * setDibujarValoresCoordenadas(false) uses.
	 */
	public IsometricoCalc4(Context context) {
		super(context);
        longitudMaxParalelas= (int) dp2px(3); // Longitud máxima de las líneas paralelas a los ejes X, Y, Z
	}

    public IsometricoCalc4(Context context, AttributeSet attrs) {
        super(context, attrs);
        longitudMaxParalelas= (int) dp2px(3); // Longitud máxima de las líneas paralelas a los ejes X, Y, Z
    }

    public IsometricoCalc4(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        longitudMaxParalelas= (int) dp2px(3); // Longitud máxima de las líneas paralelas a los ejes X, Y, Z
    }

	/**
	 * Renders a new image unless cached mode already has a drawable. With generarDrawable off or
	 * bitmapDrawable null the condition short-circuits before getDrawable is reached; only when
	 * bitmapDrawable exists is getDrawable called, and it returns that non-null drawable, so the
	 * else branch lets ImageView paint the cached image until clearDrawable resets it.
	 */
	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {

        // Creación del bitmap de la imagen, para obtener el bitmap debe haberse creado el drawable antes.
        if (!generarDrawable || bitmapDrawable == null || getDrawable() == null) {
            altoCanvas = getHeight();
            anchoCanvas = getWidth();
            intentosEscalar = 0; // Se inicializa el contador cada vez que se recibe una llamada que no viene desde la función escalar()


            // The bitmap matches the view, so the later copy to the screen is at the same size;
            // Bitmap.createBitmap throws if the view still has zero width or height.
            bitmapDisk = Bitmap.createBitmap(anchoCanvas, altoCanvas, Bitmap.Config.ARGB_8888);
            canvasDisk = new Canvas(bitmapDisk);

            // A non-null canvasScreen selects the on-screen text sizes and point radii, and lets
            // canvasDisk2CanvasScreen copy the result to the view.
            canvasScreen = canvas;
            limpiarCanvas(canvasDisk);

            // Empty or all-zero tube values show the two-line message instead of a drawing.
            if (hayQueMostrarMensaje()) {
                mostrarMensaje(canvasDisk);
                canvasDisk2CanvasScreen();
            } else {
                // Scale -1 stands for 1, a null origin starts with a layout pass, and true lets
                // the final drawing pass copy bitmapDisk onto the view.
                predibujarIsometrico(null, null, -1, canvasDisk, true);
            }

        } else {
            super.onDraw(canvas);
        }
	}



    /**
     * Renders at any given size into bitmapDisk, on a white background. canvasScreen is set to
     * null, so nothing is copied to the view and the export sizes apply: larger value labels
     * and larger points.
     */
    public void dibujarEnDisk(int width, int height) {
        anchoCanvas = width;
        altoCanvas = height;
        intentosEscalar = 0; // Como en onDraw, el contador empieza de nuevo en cada dibujo

        canvasScreen = null;

        bitmapDisk = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvasDisk = new Canvas(bitmapDisk);
        limpiarCanvas(canvasDisk);

        canvasDisk.drawColor(Color.WHITE); // Fondo blanco para la imagen generada

        // With pasarAScreen false the finished drawing stays only in bitmapDisk.
        if (hayQueMostrarMensaje())
            mostrarMensaje(canvasDisk);
        else
            predibujarIsometrico(null, null, -1, canvasDisk, false);
    }

	void limpiarCanvas(Canvas C) {
		C.drawColor(Color.TRANSPARENT);
		if (canvasScreen!=null) canvasScreen.drawColor(Color.TRANSPARENT);
	}
	
	/**
	 * Draws the small axis key: z vertical over 95% of longitudLineas, x descending to the right
	 * and y rising to the right, each at 30 degrees over the full length, with rotated labels at
	 * both ends. Returns false without drawing when the centre lies closer than half a line to the
	 * left or top edge; callers pass centre (27 dp, 29 dp) and length 25 dp, which passes since
	 * 12.5 dp is under both.
	 */
	boolean dibujarEjes(double xCentro, double yCentro, double longitudLineas, Canvas C) {
		double mediaLinea = longitudLineas / 2D;
		if (xCentro<longitudLineas/2 || yCentro<longitudLineas/2) return false; // Hay que evitar que el centro esté en una zona que deje los ejes incompletos
		
		Paint pTextos = new Paint();
		pTextos.setFlags(Paint.ANTI_ALIAS_FLAG);
		pTextos.setColor(Color.parseColor("#FF777777"));
		pTextos.setTextSize(sp2px(10));
		pTextos.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));

		
		Paint pLineas = new Paint();
		pLineas.setFlags(Paint.ANTI_ALIAS_FLAG);
		pLineas.setStyle(Paint.Style.STROKE);
		pLineas.setStrokeWidth(dp2px(1));
		pLineas.setColor(Color.parseColor("#FF777777"));

		double origenZX = xCentro;
		double origenZY = yCentro - (0.95 * mediaLinea);
		
		double finalZX = xCentro;
		double finalZY = yCentro + (0.95 * mediaLinea);

		C.drawLine((float) origenZX, (float) origenZY, (float) finalZX, (float) finalZY, pLineas);

		C.drawText("z", (float) origenZX-dp2px(3), (float) origenZY - dp2px(4), pTextos);
		C.drawText("-z", (float) finalZX-dp2px(7), ((float) finalZY + dp2px(9)), pTextos);
		
		// x runs from upper left to lower right, the same direction dibujarX uses for positive
		// values.
		double origenXX = xCentro - (Math.cos(Math.toRadians(30)) * mediaLinea);
		double origenXY = yCentro - (Math.sin(Math.toRadians(30)) * mediaLinea);
		
		double finalXX = xCentro + (Math.cos(Math.toRadians(30)) * mediaLinea);
		double finalXY = yCentro + (Math.sin(Math.toRadians(30)) * mediaLinea);

		C.drawLine((float) origenXX, (float) origenXY, (float) finalXX, (float) finalXY, pLineas);
		C.save();
		C.translate((float) finalXX + dp2px(2), (float) finalXY - dp2px(3));
		// Labels are turned 33 degrees, close to the 30-degree slope of the axis.
		C.rotate(33);
		C.drawText("x", 0, 0, pTextos);
		C.restore();

		C.save();
		C.translate((float) origenXX - dp2px(5), (float) origenXY - dp2px(7));
		C.rotate(33);
		C.drawText("-x", 0, 0, pTextos);
		C.restore();
		
		// y runs from lower left to upper right, the same direction dibujarY uses for positive
		// values.
		double origenYX = xCentro - (Math.cos(Math.toRadians(30)) * mediaLinea);
		double origenYY = yCentro + (Math.sin(Math.toRadians(30)) * mediaLinea);
		
		double finalYX = xCentro + (Math.cos(Math.toRadians(30)) * mediaLinea);
		double finalYY = yCentro - (Math.sin(Math.toRadians(30)) * mediaLinea);
		
		C.drawLine((float) origenYX, (float) origenYY, (float) finalYX, (float) finalYY, pLineas);
		C.save();
		C.translate((float) finalYX - dp2px(5), (float) finalYY - dp2px(3));
		C.rotate(-33);
		C.drawText("y", 0, 0, pTextos);
		C.restore();

		C.save();
		C.translate((float) origenYX - dp2px(8), (float) origenYY - dp2px(1));
		C.rotate(-33);
		C.drawText("-y", 0, 0, pTextos);
		C.restore();
	
		return true;
	}
	
	/**
	 * All four converters floor their result at 1 px; the sp versions use scaledDensity, which
	 * follows the user's font scale.
	 */
	float px2dp(float px) {
		return (px / getContext().getResources().getDisplayMetrics().density<1)?1:px / getContext().getResources().getDisplayMetrics().density;
	}
	
	/**
	 * Density times dp, never below 1: at density 1, dp2px(0.5) gives 1, and at density 2.75,
	 * dp2px(8) gives 22.
	 */
	float dp2px(float dp) {
	    return ((getContext().getResources().getDisplayMetrics().density) * dp<1)?1:(getContext().getResources().getDisplayMetrics().density) * dp;
	}
	
	float px2sp(float px) {
		return (px / getContext().getResources().getDisplayMetrics().scaledDensity<1)?1:px / getContext().getResources().getDisplayMetrics().scaledDensity;
	}
	
	float sp2px(float sp) {
		return ((getContext().getResources().getDisplayMetrics().scaledDensity) * sp<1)?1:(getContext().getResources().getDisplayMetrics().scaledDensity) * sp;
	}
	
	/**
	 * True when cTubos is empty or every stored value is exactly 0; a NaN compares unequal to 0
	 * and so counts as content. Multiplying by 10 and capping leave zeros unchanged, so it does
	 * not matter whether a pass has already replaced cTubos.
	 */
	boolean hayQueMostrarMensaje() {
		
		
		for (int n=0; n<cTubos.size(); n++) {
			for (int j=0; j<cTubos.get(n).size(); j++) {
				if (cTubos.get(n).get(j)!=0) {
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Both lines share one x chosen so the wider line is centred; the narrower starts at the same
	 * left edge. The first baseline sits 4 sp above mid-height and the second 19 sp below that.
	 * Example: a 1000 px canvas with text widths 400 and 300 px gives x = 300 for both.
	 */
	void mostrarMensaje(Canvas C) {
		final String msg1 = getResources().getString(R.string.msgIsometrico1); 
		final String msg2 = getResources().getString(R.string.msgIsometrico2); 
		
		double x, y;
		
		Paint p = new Paint();
		p.setFlags(Paint.ANTI_ALIAS_FLAG);
		p.setColor(Color.parseColor("#FF888888"));
		p.setTextSize(sp2px(13));
		p.setTypeface(Typeface.create("sans-serif",Typeface.ITALIC));

		float anchuraTextoMsg1 = p.measureText(msg1);
		float anchuraTextoMsg2 = p.measureText(msg2);
		
		if (anchuraTextoMsg1 > anchuraTextoMsg2)
			x = (C.getWidth() - anchuraTextoMsg1) / 2F;
		else
			x = (C.getWidth() - anchuraTextoMsg2) / 2F;
		
		y = (C.getHeight() / 2) - sp2px(4); 

		C.drawText(getResources().getString(R.string.msgIsometrico1), (float) x, (float) y, p);
		C.drawText(getResources().getString(R.string.msgIsometrico2), (float) x, (float) y + sp2px(19), p);
	}
	
	/**
	 * Only the field changes here; the new arm length applies from the next draw.
	 */
	public void setDibujarValoresCoordenadas(boolean dibujar) {
		dibujarValoresCoordenadas = dibujar;
		if (dibujar) {
			longitudMaxParalelas= (int) dp2px(5); // Longitud máxima de las líneas paralelas a los ejes X, Y, Z
		} else {
			longitudMaxParalelas= (int) dp2px(3); // Longitud máxima de las líneas paralelas a los ejes X, Y, Z
		}
	}


    public void setDibujarValoresFinalesYCurvas(boolean dibujar) {
        dibujarValoresFinalesYCurvas = dibujar;
    }


    public void setPermitirDecimales(boolean decimales) {
        permitirDecimales = decimales;
    }

    public void setSiempreIngletes(boolean ingletes) {
        this.siempreIngletes = ingletes;
    }
	
    public void setDibujarSignoNegValor(boolean dibujar) {
        this.dibujarSignoNegValor = dibujar;
    }
	
	public void setGenerarDrawable(boolean generar) {
        this.generarDrawable = generar;
    }


    /**
     * Forces the next onDraw to render again instead of painting the cached drawable.
     */
    public void clearDrawable() {
        bitmapDrawable = null;
    }
	
	
	public void setPhotoViewAttacher(PhotoViewAttacher pVA) {
		mPhotoViewAttacher = pVA;
	}

    /**
     * Borra todos los tubos enviados para ser dibujados.
     */
	public void clearTubos() {
		// With cTubos empty, hayQueMostrarMensaje is true, so the message is shown instead of a
		// drawing.
		cTubos.clear();
		cTubosOrden.clear();
		cTubosOriginales.clear();

        // With the results gone, no values are printed on start-to-end lines or bends until
        // setResultadosTubosCurvas is called again.
        resultadosTubosCurvas = null;

	}

    /**
     * Needs one row per tube with at least three entries, because dibujarIsometrico reads
     * positions 0 to 2 of each.
     */
    public void setTubosOrdenaciones(ArrayList<ArrayList<Integer>> ordenaciones) {
        cTubosOrden = duplicarOrdenaciones(ordenaciones);
    }

    /**
     * Each row needs index RESULTADOS_TUBO, and index RESULTADOS_CURVA_SIG for tubes followed by a
     * bend; null turns printed values off.
     */
    public void setResultadosTubosCurvas(ArrayList<ArrayList<Float>> r) {
        resultadosTubosCurvas = duplicarResultadoTubosCurvas(r);
    }

    /**
     * Each tube needs at least three values. The first three values of the new tube are added to
     * cTubosOriginales; the other tubes keep theirs, since after a draw cTubos holds scaled and
     * clipped values.
     */
    public void addTubo(ArrayList<Double> tubo, ArrayList<Integer> orden) {
		// The loop below starts at the current size of cTubosOriginales, so only tubes not yet
		// recorded there, here the new one, get a row of first three values.
		cTubos.add(duplicarTubo(tubo));
        cTubosOrden.add(duplicarTuboOrdenacion(orden));

        for (int n=cTubosOriginales.size(); n<cTubos.size(); n++) {
            ArrayList<Double> tuboOrig = new ArrayList<>(3);
            for (int j=0; j<3; j++) {
                tuboOrig.add(j, cTubos.get(n).get(j).doubleValue());
            }
            cTubosOriginales.add(n, tuboOrig);
        }

	}


    /**
     * Copia los tubos y sus ordenaciones para no depender de las listas recibidas.
     */
	public void setTubos(ArrayList<ArrayList<Double>> tubos, ArrayList<ArrayList<Integer>> ordenaciones) {
		// Both lists must have one entry per tube and every tube at least three values, since
		// cTubosOriginales is rebuilt from the first three of each.
		this.cTubos = duplicarTubos(tubos);
        this.cTubosOrden = duplicarOrdenaciones(ordenaciones);

        this.cTubosOriginales = new ArrayList<>(cTubos.size());
        for (int n=0; n<cTubos.size(); n++) {
            ArrayList<Double> tuboOrig = new ArrayList<>(3);
            for (int j=0; j<3; j++) {
                tuboOrig.add(j, cTubos.get(n).get(j).doubleValue());
            }
            cTubosOriginales.add(n, tuboOrig);
        }
	}
	
	/**
	 * Moves the pen along isometric y: right by L*cos30 and up by L*sen30, so +100 px from (200,
	 * 300) ends at (286.6, 250), and a negative value goes left and down. The segment's ends are
	 * always recorded under Y_ORIGEN and Y_DESTINO, but the line and its label are drawn only when
	 * dibujar is true, which lets the layout pass measure without painting. puntosTubos must
	 * already hold a map for this tube.
	 */
	void dibujarY(double valorY, int tubo, boolean dibujar, double valorYOriginal, boolean cortar, Canvas C) {
		double hipotenusaActual = valorY;
    	double v = hipotenusaActual * sen30;
    	double h = hipotenusaActual * cos30;

		ArrayList<Double> puntoFinal = new ArrayList<>(Arrays.asList(puntoActual.get(0) + h, puntoActual.get(1) - v));

        ArrayList<Double> yOrigen = new ArrayList<>(2);
        yOrigen.add(0, puntoActual.get(0) );
        yOrigen.add(1, puntoActual.get(1) );
        // Copies are stored, so recorded points keep their values whatever later happens to
        // puntoActual.
        puntosTubos.get(tubo).put(Y_ORIGEN, yOrigen );

        ArrayList<Double> yDestino = new ArrayList<>(2);
        yDestino.add(0, puntoFinal.get(0) );
        yDestino.add(1, puntoFinal.get(1) );
        puntosTubos.get(tubo).put(Y_DESTINO, yDestino );
        if (dibujar) {
            Paint p = new Paint();
            p.setFlags(Paint.ANTI_ALIAS_FLAG);

            p.setStyle(Paint.Style.STROKE);
            // Both branches give 1 dp, so axis segments have the same width on screen and in
            // export.
            p.setStrokeWidth( (canvasScreen!=null)?dp2px(1):dp2px(1) );
            p.setColor(Color.parseColor("#FF000000"));

            if (!cortar) {
                C.drawLine(puntoActual.get(0).floatValue(), puntoActual.get(1).floatValue(), puntoFinal.get(0).floatValue(), puntoFinal.get(1).floatValue(), p);
            } else {
                // A capped value is drawn as a highlighted line instead of black, since its length
                // is not to scale.
                dibujarLineaCortada(puntoActual, puntoFinal, false, true, C);
            }

            // The label text uses the value from cTubosOriginales, while its placement uses the
            // scaled length.
            dibujarValor(Y, valorYOriginal, valorY, tubo, new ArrayList<>(Arrays.asList(puntoActual.get(0), puntoActual.get(1))), new ArrayList<>(Arrays.asList(puntoFinal.get(0), puntoFinal.get(1))), cortar, C);
        }
		// The segment's end becomes the pen position, the start of the next segment or the next
		// tube.
		puntoActual = puntoFinal;
	}
	
	/**
	 * Same steps as dibujarY along isometric x: right by L*cos30 and down by L*sen30 (screen y
	 * grows downward), so +100 px from (200, 300) ends at (286.6, 350).
	 */
	void dibujarX(double valorX, int tubo, boolean dibujar, double valorXOriginal, boolean cortar, Canvas C) {
    	double hipotenusaActual = valorX;
    	double v = hipotenusaActual * sen30;
    	double h = hipotenusaActual * cos30;
		
		ArrayList<Double> puntoFinal = new ArrayList<>(Arrays.asList(puntoActual.get(0) + h, puntoActual.get(1) + v));

        ArrayList<Double> xOrigen = new ArrayList<>(2);
        xOrigen.add(0, puntoActual.get(0) );
        xOrigen.add(1, puntoActual.get(1) );
        puntosTubos.get(tubo).put(X_ORIGEN, xOrigen );

        ArrayList<Double> xDestino = new ArrayList<>(2);
        xDestino.add(0, puntoFinal.get(0) );
        xDestino.add(1, puntoFinal.get(1) );
        puntosTubos.get(tubo).put(X_DESTINO, xDestino );

        if (dibujar) {
            Paint p = new Paint();
            p.setFlags(Paint.ANTI_ALIAS_FLAG);

            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth( (canvasScreen!=null)?dp2px(1): dp2px(1));
            p.setColor(Color.parseColor("#FF000000"));

            if (!cortar) {
                C.drawLine(puntoActual.get(0).floatValue(), puntoActual.get(1).floatValue(), puntoFinal.get(0).floatValue(), puntoFinal.get(1).floatValue(), p);
            } else {
                dibujarLineaCortada(puntoActual, puntoFinal, false, true, C);
            }

            dibujarValor(X, valorXOriginal, valorX, tubo, new ArrayList<>(Arrays.asList(puntoActual.get(0), puntoActual.get(1))), new ArrayList<>(Arrays.asList(puntoFinal.get(0), puntoFinal.get(1))), cortar, C);
        }
        puntoActual = puntoFinal;
	}
	
	/**
	 * Vertical step: a positive value moves straight up by its full length, so +100 px from (200,
	 * 300) ends at (200, 200); z gets no foreshortening.
	 */
	void dibujarZ(double valorZ, int tubo, boolean dibujar, double valorZOriginal, boolean cortar, Canvas C) {
		double hipotenusaActual = valorZ;
    	double v = hipotenusaActual;
    	double h = 0;
		
		ArrayList<Double> puntoFinal = new ArrayList<>(Arrays.asList(puntoActual.get(0) + h, puntoActual.get(1) - v));

        ArrayList<Double> zOrigen = new ArrayList<>(2);
        zOrigen.add(0, puntoActual.get(0) );
        zOrigen.add(1, puntoActual.get(1) );
        puntosTubos.get(tubo).put(Z_ORIGEN, zOrigen );

        ArrayList<Double> zDestino = new ArrayList<>(2);
        zDestino.add(0, puntoFinal.get(0) );
        zDestino.add(1, puntoFinal.get(1) );
        puntosTubos.get(tubo).put(Z_DESTINO, zDestino );

        if (dibujar) {
            Paint p = new Paint();
            p.setFlags(Paint.ANTI_ALIAS_FLAG);

            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth( (canvasScreen!=null)?dp2px(1): dp2px(1));
            p.setColor(Color.parseColor("#FF000000"));

            if (!cortar) {
                C.drawLine(puntoActual.get(0).floatValue(), puntoActual.get(1).floatValue(), puntoFinal.get(0).floatValue(), puntoFinal.get(1).floatValue(), p);
            } else {
                dibujarLineaCortada(puntoActual, puntoFinal, false, true, C);
            }

            dibujarValor(Z, valorZOriginal, valorZ, tubo, new ArrayList<>(Arrays.asList(puntoActual.get(0), puntoActual.get(1))), new ArrayList<>(Arrays.asList(puntoFinal.get(0), puntoFinal.get(1))), cortar, C);
        }
        puntoActual = puntoFinal;
	}

	/**
	 * Prepares one layout or drawing pass. It resets the legend flags and the origin dot, rebuilds
	 * cTubos, and then either draws only the axis key and returns false, or runs dibujarIsometrico
	 * with the given origin and scale and returns its result.
	 */
	boolean predibujarIsometrico(Double origenX, Double origenY, double escala, Canvas C, boolean pasarAScreen) {
        dibujarLeyendaLineasCortadas = false;
        dibujarLeyendaCurva = false;
        dibujarLeyendaPuntoSoldadura = false;
        dibujarLeyendaPuntoOrigen = false;
        puntoOrigenIsometrico = null;
		
		double lEscala = (escala == -1)?1:escala;

        // validarValores appends one row per tube, so the rows of the previous pass must go first.
        cTubosCortar.clear();
		// Rebuilt from only the first three values of each tube in cTubosOriginales, undoing the
		// enlargement and capping of the previous pass.
		cTubos = new ArrayList<>(cTubosOriginales.size());

        for (int n=0; n<cTubosOriginales.size(); n++) {
            ArrayList<Double> tuboOrig = new ArrayList<>(3);
            for (int j=0; j<3; j++) {
                tuboOrig.add(j, cTubosOriginales.get(n).get(j).doubleValue());
            }
            cTubos.add(n, tuboOrig);
        }


        // One multiplication at most: if any non-zero value is under 31 in magnitude, every value
        // grows tenfold, so 3, 40 and 0 become 30, 400 and 0 while their proportions stay the
        // same.
        if ( algunoMenorValor(cTubos, 31) ) {
			multiplicarTodosPor(cTubos, 10);
			
		}
		
		validarValores(cTubos);

		// With nothing but zeros there are no segments, so only the axis key is drawn.
		if ( sonTodosCero(cTubos) ) {
			limpiarCanvas(C);
            dibujarEjes( dp2px(27), dp2px(29), dp2px(25), C );
			return false;
		} else {
			return dibujarIsometrico(cTubos, lEscala, origenX, origenY, cTubosOriginales, cTubosCortar, cTubosOrden, C, pasarAScreen);
		}
	}



	/**
	 * Runs one pass over all tubes. Without an origin it is a layout pass: tubes are walked from
	 * (50, 50) with drawing off, then escalar measures them and starts the next pass. With an
	 * origin it draws the axis key, each tube's segments and corner marks, then per tube the
	 * start-to-end line, bend connectors and weld dots, then the legends, and finally the bends
	 * and their labels on top. Returns false when the rescaling limit stops a layout pass, true
	 * otherwise.
	 */
	boolean dibujarIsometrico(ArrayList<ArrayList<Double>> coordTubos, double escala, Double origenX, Double origenY, ArrayList<ArrayList<Double>> coordTubosOrig, ArrayList<ArrayList<Boolean>> cortarTubos, ArrayList<ArrayList<Integer>> tubosOrden, Canvas canvas, boolean pasarAScreen) {
		ArrayList<Double> puntoOrigen = new ArrayList<>(Arrays.asList(null, null)); // puntoActual siempre será el punto desde donde se empieza a dibujar una línea
		boolean yaCentrado;
		limpiarCanvas(canvas);
        // Cleared so that puntosTubos holds only this pass's points, which escalar measures.
        puntosTubos.clear();
		
		if (origenX!=null && origenY!=null) { // Con un origen recibido el isométrico ya está centrado
			puntoOrigen = new ArrayList<>(Arrays.asList( origenX, origenY ));
            puntoActual = puntoOrigen;
			yaCentrado = true;
		} else {
            // Any start works for layout, since escalar uses only the extents and the start's
            // offset inside them.
            puntoOrigen = new ArrayList<>(Arrays.asList( 50D, 50D ));
            puntoActual = puntoOrigen;
			yaCentrado = false;
		}
		
		if (yaCentrado) {
            dibujarEjes( dp2px(27), dp2px(29), dp2px(25), canvas );
		}
		
		// Tubes are walked in list order from the shared pen position, so tube n starts where tube
		// n-1 ended.
		for (int n=0; n<coordTubos.size();n++) {
            puntosTubos.put(n, new SparseArray<>() );
            // Start and end of this tube's previous drawn segment; reset for each tube, so corner
            // marks appear only inside a tube, never between tubes.
            ArrayList<ArrayList<Double>> anteriorDibujada = null; // puntoDesde y puntoHasta de la recta anterior
            for (int c = 0; c < 3; c++) {
                // Each tube draws its three axes in the order from tubosOrden; a zero or NaN value
                // is skipped, so the next segment starts where the last one ended.
                switch (tubosOrden.get(n).get(c)) {
                    case X:
                        if ( esValido(coordTubos.get(n).get(X) * escala) ) {
                            // T_ORIGEN is set only at the tube's first valid segment, whereas
                            // T_DESTINO is overwritten after each one and so ends at the tube's
                            // last point.
                            if (puntosTubos.get(n).get(T_ORIGEN) == null)
                                puntosTubos.get(n).put(T_ORIGEN, new ArrayList<>(Arrays.asList(puntoActual.get(0), puntoActual.get(1))));
                            if (puntoOrigenIsometrico == null)
                                puntoOrigenIsometrico = new ArrayList<>(Arrays.asList(puntoActual.get(0), puntoActual.get(1)));

                            ArrayList<Double> puntoOrigenRecta = new ArrayList<>(Arrays.asList(puntoActual.get(0), puntoActual.get(1)));
                            dibujarX(coordTubos.get(n).get(X) * escala, n, yaCentrado, coordTubosOrig.get(n).get(X), cortarTubos.get(n).get(X), canvas);
                            puntosTubos.get(n).put(T_DESTINO, new ArrayList<>(Arrays.asList(puntoActual.get(0), puntoActual.get(1))));

                            // Corner mark between the previous segment and this one, which meet at
                            // the previous end; drawn only in the drawing pass.
                            if (anteriorDibujada != null && yaCentrado) {
                                ArrayList<ArrayList<Double>> ret = calcPuntosMiniRectasEjes(anteriorDibujada.get(0), anteriorDibujada.get(1), puntoActual, OFFSET_PARALELAS, longitudMaxParalelas);
                                dibujarMiniRectasParalelas(ret.get(0), ret.get(1), ret.get(2), canvas);
                            }
                            if (anteriorDibujada == null) anteriorDibujada = new ArrayList<>(2);
                            else anteriorDibujada.clear();
                            anteriorDibujada.add(0, puntoOrigenRecta);
                            anteriorDibujada.add(1, new ArrayList(Arrays.asList(puntoActual.get(0), puntoActual.get(1))));
                        }
                        break;
                    case Y:
                        // Same steps as the X case, along the y direction.
                        if ( esValido(coordTubos.get(n).get(Y) * escala) ) {
                            if (puntosTubos.get(n).get(T_ORIGEN) == null)
                                puntosTubos.get(n).put(T_ORIGEN, new ArrayList<>(Arrays.asList(puntoActual.get(0), puntoActual.get(1))));
                            if (puntoOrigenIsometrico == null)
                                puntoOrigenIsometrico = new ArrayList<>(Arrays.asList(puntoActual.get(0), puntoActual.get(1)));

                            ArrayList<Double> puntoOrigenRecta = new ArrayList<>(Arrays.asList(puntoActual.get(0), puntoActual.get(1)));
                            dibujarY(coordTubos.get(n).get(Y) * escala, n, yaCentrado, coordTubosOrig.get(n).get(Y), cortarTubos.get(n).get(Y), canvas);
                            puntosTubos.get(n).put(T_DESTINO, new ArrayList<>(Arrays.asList(puntoActual.get(0), puntoActual.get(1))));

                            if (anteriorDibujada != null && yaCentrado) {
                                ArrayList<ArrayList<Double>> ret = calcPuntosMiniRectasEjes(anteriorDibujada.get(0), anteriorDibujada.get(1), puntoActual, OFFSET_PARALELAS, longitudMaxParalelas);
                                dibujarMiniRectasParalelas(ret.get(0), ret.get(1), ret.get(2), canvas);
                            }
                            if (anteriorDibujada == null) anteriorDibujada = new ArrayList<>(2);
                            else anteriorDibujada.clear();
                            anteriorDibujada.add(0, puntoOrigenRecta);
                            anteriorDibujada.add(1, new ArrayList(Arrays.asList(puntoActual.get(0), puntoActual.get(1))));
                        }
                        break;
                    case Z:
                        // Same steps as the X case, along the vertical z direction.
                        if ( esValido(coordTubos.get(n).get(Z) * escala) ) {
                            if (puntosTubos.get(n).get(T_ORIGEN) == null)
                                puntosTubos.get(n).put(T_ORIGEN, new ArrayList<>(Arrays.asList(puntoActual.get(0), puntoActual.get(1))));
                            if (puntoOrigenIsometrico == null)
                                puntoOrigenIsometrico = new ArrayList<>(Arrays.asList(puntoActual.get(0), puntoActual.get(1)));

                            ArrayList<Double> puntoOrigenRecta = new ArrayList<>(Arrays.asList(puntoActual.get(0), puntoActual.get(1)));
                            dibujarZ(coordTubos.get(n).get(Z) * escala, n, yaCentrado, coordTubosOrig.get(n).get(Z), cortarTubos.get(n).get(Z), canvas);
                            puntosTubos.get(n).put(T_DESTINO, new ArrayList<>(Arrays.asList(puntoActual.get(0), puntoActual.get(1))));

                            if (anteriorDibujada != null && yaCentrado) {
                                ArrayList<ArrayList<Double>> ret = calcPuntosMiniRectasEjes(anteriorDibujada.get(0), anteriorDibujada.get(1), puntoActual, OFFSET_PARALELAS, longitudMaxParalelas);
                                dibujarMiniRectasParalelas(ret.get(0), ret.get(1), ret.get(2), canvas);
                            }
                            if (anteriorDibujada == null) anteriorDibujada = new ArrayList<>(2);
                            else anteriorDibujada.clear();
                            anteriorDibujada.add(0, puntoOrigenRecta);
                            anteriorDibujada.add(1, new ArrayList(Arrays.asList(puntoActual.get(0), puntoActual.get(1))));
                        }
                        break;
                    default:
                        break;
                }
            }
		}

		// escalar increments intentosEscalar and onDraw and dibujarEnDisk reset it, so each draw allows at
		// most two rescaling rounds. A later pass without an origin returns false and draws no
		// isometric.
		if (!yaCentrado) {
            if (intentosEscalar>=2) return false;
            // Measures this pass and enters predibujarIsometrico again, either with a smaller
            // scale or with a centred origin.
            escalar(escala, puntoOrigen.get(0), puntoOrigen.get(1), canvas, pasarAScreen);
        }
        else {
            // The origin dot is drawn at the end of every drawing pass, provided a valid segment
            // set puntoOrigenIsometrico.
            dibujarLeyendaPuntoOrigen=true;

            // Keys were put as 0, 1, 2..., so position n is tube n. Iteration n writes
            // T_CURVA_PRIMERA of tube n+1, which iteration n+1 then uses as its start, so the loop
            // must run in this order.
            for (int n=0; n<puntosTubos.size(); n++) {
                int nTubo = puntosTubos.keyAt(n);
                ArrayList<Double> tOrigenReal = puntosTubos.valueAt(n).get(T_ORIGEN);
                ArrayList<Double> tDestino = puntosTubos.valueAt(n).get(T_DESTINO), tDestinoReal = tDestino;
                ArrayList<Double> tOrigen;
                // A bend from the previous tube replaces the start, so the straight line begins
                // where that bend ends.
                if (puntosTubos.valueAt(n).get(T_CURVA_PRIMERA) == null) tOrigen = puntosTubos.valueAt(n).get(T_ORIGEN);
                else tOrigen = puntosTubos.valueAt(n).get(T_CURVA_PRIMERA);

                if (n < puntosTubos.size() - 1) {
                    int nTuboSiguiente = puntosTubos.keyAt(n + 1);
                    ArrayList<Double> tOrigenSiguiente = puntosTubos.valueAt(n + 1).get(T_ORIGEN);
                    ArrayList<Double> tDestinoSiguiente = puntosTubos.valueAt(n + 1).get(T_DESTINO);

                    // Both tubes need points; a tube with no valid segment has no T_ORIGEN or
                    // T_DESTINO and gets no bend.
                    if (tOrigen!=null && tDestino!=null && tOrigenSiguiente!=null && tDestinoSiguiente!=null) {
                        ArrayList<ArrayList<Double>> puntosCurva = calcularCurvaTubos(tOrigen, tDestino, tDestinoSiguiente, nTubo, nTuboSiguiente);

                        if (puntosCurva != null) {
                            ArrayList<Double> pCurva = puntosCurva.get(0);
                            ArrayList<Double> pCurvaSiguiente = puntosCurva.get(1);

                            // pCurva lies on this tube's line just before its end and
                            // pCurvaSiguiente on the next tube's line just after it.
                            puntosTubos.valueAt(n).put(T_CURVA_SEGUNDA, pCurva);
                            puntosTubos.valueAt(n + 1).put(T_CURVA_PRIMERA, pCurvaSiguiente);
                            // tDestino pasa a ser el inicio de la curva; tDestinoReal conserva el punto original
                            tDestino = pCurva;
                        }
                    }
                }


                if ( tOrigen!=null && tDestino!=null ) {

                    boolean cortarTubo;
                    // Any capped axis draws the whole start-to-end line highlighted.
                    if ( cTubosCortar.get(nTubo).get(X) || cTubosCortar.get(nTubo).get(Y) || cTubosCortar.get(nTubo).get(Z) ) {
                        cortarTubo = true;
                    } else {
                        cortarTubo = false;
                    }
                    // Each row holds three flags at this point, so index 3 appends the summary
                    // flag.
                    cTubosCortar.get(nTubo).add(3, cortarTubo); // La posición 3 indica si se ha cortado alguna coordenada del tubo

                    // Without results, 0 is passed and the label shows only the tube letter.
                    if (resultadosTubosCurvas==null) {
                        dibujarLineaFinal(nTubo, tOrigen, tDestino, 0, cortarTubo, canvas);
                    } else {
                        dibujarLineaFinal(nTubo, tOrigen, tDestino, resultadosTubosCurvas.get(nTubo).get(RESULTADOS_TUBO), cortarTubo, canvas);
                    }

                    // When a bend shortened the start, a thin grey line joins the bend end to the
                    // real start and a weld dot marks the bend end.
                    if (!sonPuntosIguales(tOrigen, tOrigenReal)) {
                        dibujarLineaTuboCurvaPComun(tOrigen, tOrigenReal, canvas);
                        dibujarPuntoSoldadura(tOrigen, canvas);
                    }
                    // Same connector at the end when a bend shortened it; the weld dot for that
                    // end comes from the check below.
                    if (!sonPuntosIguales(tDestino, tDestinoReal)) {
                        dibujarLineaTuboCurvaPComun(tDestino, tDestinoReal, canvas);
                    }

                    // A weld dot marks the end of a tube whenever a following tube has at least
                    // one non-zero value.
                    if (n < puntosTubos.size() - 1) {
                        int nTuboSiguiente = puntosTubos.keyAt(n + 1);
                        if (esValido(coordTubos.get(nTuboSiguiente).get(X)) || esValido(coordTubos.get(nTuboSiguiente).get(Y)) || esValido(coordTubos.get(nTuboSiguiente).get(Z)))
                            dibujarPuntoSoldadura(tDestino, canvas);
                    }
                }
            }

                // Dibujo de las leyendas
                dibujarLeyendas(canvas);
                dibujarCurvasYValores(canvas); // Se dibuja al final, por encima de los tubos


            // Only onDraw passes true; dibujarEnDisk keeps the result in bitmapDisk.
            if (pasarAScreen) canvasDisk2CanvasScreen();

		}
		
		return true;
	}
	
	
	/**
	 * Fits a laid-out drawing: takes the bounding box of every point stored under keys below
	 * T_CURVA_PRIMERA and asks recalcularEscala whether it fits the canvas minus the paddings. If
	 * it fits, a centred origin is computed and the drawing pass runs at the current scale;
	 * otherwise another layout pass runs at the new scale. Each call counts one round in
	 * intentosEscalar.
	 */
	void escalar(double escalaActual, Double origenX, Double origenY, Canvas C, boolean pasarAScreen) {
		Double xMenor=null, xMayor=null, yMenor=null, yMayor=null;
		long anchuraTotal, alturaTotal, difOrigenX, difOrigenY;
		Double nuevaEscala;
		
		intentosEscalar++;
		
		
		// Keys here are 0 to size-1, so get(n) reaches the tube at position n; get(X) of a point
		// is its screen x and get(Y) its screen y.
		for (int n=0; n<puntosTubos.size(); n++) {
            for (int j=0; j<T_CURVA_PRIMERA; j++) {
                if (puntosTubos.get(n).get(j)!=null) {
                    if (xMenor==null) {
                        xMenor = puntosTubos.get(n).get(j).get(X);
                    } else if (puntosTubos.get(n).get(j).get(X) < xMenor) {
                        xMenor = puntosTubos.get(n).get(j).get(X);
                    }

                    if (xMayor==null) {
                        xMayor = puntosTubos.get(n).get(j).get(X);
                    } else if (puntosTubos.get(n).get(j).get(X) > xMayor) {
                        xMayor = puntosTubos.get(n).get(j).get(X);
                    }

                    if (yMenor==null) {
                        yMenor = puntosTubos.get(n).get(j).get(Y);
                    } else if (puntosTubos.get(n).get(j).get(Y) < yMenor) {
                        yMenor = puntosTubos.get(n).get(j).get(Y);
                    }

                    if (yMayor==null) {
                        yMayor = puntosTubos.get(n).get(j).get(Y);
                    } else if (puntosTubos.get(n).get(j).get(Y) > yMayor) {
                        yMayor= puntosTubos.get(n).get(j).get(Y);
                    }
                }
            }
			
		}
		// Box sizes and the start's offsets from the box's left and top edges are truncated to
		// whole pixels.
		anchuraTotal = (long) (xMayor - xMenor);
		alturaTotal = (long) (yMayor - yMenor);
		
		// Offset of the drawing's start inside the box, needed to place the start so that the box
		// ends up centred.
		difOrigenX = (long) (origenX - xMenor);
		difOrigenY = (long) (origenY - yMenor);
		
		// Example at density 2: paddings of 220 and 120 px on a 1080 x 1800 canvas leave 860 x
		// 1680; a 1200 x 300 box is too wide only, so the new scale is 860 / 1210, about 0.711.
		nuevaEscala = recalcularEscala(anchuraTotal, alturaTotal, C.getWidth()-PADDING_HORIZONTAL, C.getHeight() - PADDING_VERTICAL);
		if (nuevaEscala==null) {
			ArrayList<Double> nuevoOrigen = recalcularOrigen(anchuraTotal, alturaTotal, origenX, origenY, difOrigenX, difOrigenY, C);
			predibujarIsometrico(nuevoOrigen.get(0), nuevoOrigen.get(1), escalaActual, C, pasarAScreen);
		} else {
			predibujarIsometrico(null, null, nuevaEscala, C, pasarAScreen);
		}
	}
    
    /**
     * Places the start so the box is centred: canvas centre minus half the box plus the start's
     * offset inside the box. Example: canvas 1000 px wide, box 300 px wide with the start at its
     * left edge gives x = 500 - 150 + 0 = 350, so the box spans 350 to 650. Both halves use
     * integer division.
     */
    ArrayList<Double> recalcularOrigen(long anchuraTotal, long alturaTotal, double origenX, double origenY, double difOrigenX, double difOrigenY, Canvas c) {
    	double nuevoX = (c.getWidth()/2) - (anchuraTotal/2) + difOrigenX;
    	double nuevoY = (c.getHeight()/2) - (alturaTotal/2) + difOrigenY;
    	
		return new ArrayList<>( Arrays.asList(nuevoX, nuevoY) );
    }
    
	/**
	 * Returns null when the box fits in both directions, meaning the scale stays. Otherwise it
	 * returns available size over box size plus 10 px for the direction that overflows, or the
	 * smaller of the two ratios when both do, so the result fits both; the extra 10 px keeps the
	 * fit slightly under exact.
	 */
	Double recalcularEscala(long anchuraIsometrico, long alturaIsometrico, int anchuraCanvas, int alturaCanvas) { // Ancho, alto, ancho canvas, alto canvas
		long difAnchura = anchuraIsometrico - anchuraCanvas;
		long difAltura = alturaIsometrico - alturaCanvas;
		
		
		if (difAnchura<=0 && difAltura<=0) { // Cabe entero, no se cambia la escala
			return null;
		}
		
		if (difAnchura<=0) { // Solo el alto no cabe
			return (((double) alturaCanvas / (10 + alturaIsometrico)));
		} else if (difAltura<=0) { // Solo el ancho no cabe
			return (((double) anchuraCanvas / (10 + anchuraIsometrico)));
		}
		
		if ( ((double) anchuraCanvas / (10 + anchuraIsometrico)) < ((double) alturaCanvas / (10 + alturaIsometrico)) ) { // No caben ni el ancho ni el alto: se usa la escala menor
			return (((double) anchuraCanvas / (10 + anchuraIsometrico)));
		}
		else {
			return (((double) alturaCanvas / (10 + alturaIsometrico)));
		}
	}
	
	
	/**
	 * Draws a segment whose length is not to scale and raises its legend flag. With
	 * usarColorEnVezDeEses the segment is one amber line, 2 dp for start-to-end lines and 1 dp for
	 * axis segments. Otherwise the line is split at its middle with a gap of twice
	 * SEPARACION_ENTRE_ZETAS, and a 220-degree arc is drawn from each gap end to each side, with
	 * thicker strokes in export.
	 */
	void dibujarLineaCortada(ArrayList<Double> puntoInicial, ArrayList<Double> puntoFinal, boolean esLineaFinal, boolean usarColorEnVezDeEses, Canvas C) {
		dibujarLeyendaLineasCortadas = true;
        if (usarColorEnVezDeEses) {
            Paint p = new Paint();
            p.setFlags(Paint.ANTI_ALIAS_FLAG);

            p.setStyle(Paint.Style.STROKE);
            p.setColor(Color.parseColor("#FFC69500"));

            if (esLineaFinal) {
                p.setStrokeWidth((canvasScreen!=null)?dp2px(2): dp2px(2));
            } else {
                p.setStrokeWidth((canvasScreen!=null)?dp2px(1):dp2px(1));
            }
            C.drawLine(puntoInicial.get(0).floatValue(), puntoInicial.get(1).floatValue(), puntoFinal.get(0).floatValue(), puntoFinal.get(1).floatValue(), p);
        } else {
            ArrayList<ArrayList<Double>> puntosMediosLineas = new ArrayList<>();
            ArrayList<ArrayList<Double>> puntosMediosZetas = new ArrayList<>();

            ArrayList<ArrayList<Double>> retLineas = calcPuntosMedios(puntoInicial, puntoFinal, SEPARACION_ENTRE_ZETAS); // Puntos medios entre el origen y el destino, desplazados según el offset
            ArrayList<ArrayList<Double>> retZetas = calcPuntosMedios(puntoInicial, puntoFinal, SEPARACION_ENTRE_ZETAS); // Puntos medios de las zetas


            float widthStrokeZetas = (esLineaFinal) ? 1 : 1;

            // calcPuntosMedios orders its offset points from the segment's leftmost end, not from
            // puntoInicial, so they are reordered here so that the first is nearest puntoInicial
            // and each drawn piece touches its own end.
            if (puntoMasCercano(puntoInicial, retLineas.get(1), retLineas.get(2)) == 1) { // Colocamos los puntos de forma que el más cercano sea el primero del array
                puntosMediosLineas.add(0, retLineas.get(1));
                puntosMediosLineas.add(1, retLineas.get(2));

                puntosMediosZetas.add(0, retZetas.get(1));
                puntosMediosZetas.add(1, retZetas.get(2));
            } else {
                puntosMediosLineas.add(0, retLineas.get(2));
                puntosMediosLineas.add(1, retLineas.get(1));

                puntosMediosZetas.add(0, retZetas.get(2));
                puntosMediosZetas.add(1, retZetas.get(1));
            }

            Paint p = new Paint();
            p.setFlags(Paint.ANTI_ALIAS_FLAG);

            p.setStyle(Paint.Style.STROKE);
            p.setColor(Color.parseColor("#FF000000"));

            if (esLineaFinal) {
                p.setStrokeWidth((canvasScreen!=null)?dp2px(2): dp2px(4));
            } else {
                p.setStrokeWidth((canvasScreen!=null)?dp2px(1):dp2px(2));
            }
            C.drawLine(puntoInicial.get(0).floatValue(), puntoInicial.get(1).floatValue(), puntosMediosLineas.get(0).get(0).floatValue(), puntosMediosLineas.get(0).get(1).floatValue(), p);
            C.drawLine(puntosMediosLineas.get(1).get(0).floatValue(), puntosMediosLineas.get(1).get(1).floatValue(), puntoFinal.get(0).floatValue(), puntoFinal.get(1).floatValue(), p);

            ArrayList<ArrayList<Double>> puntosZetas = calcPuntosZetas(puntosMediosZetas.get(0), puntosMediosZetas.get(1), puntoInicial, puntoFinal, dp2px(3));
            dibujarSemiCirculo(puntosMediosLineas.get(0).get(0).floatValue(), puntosMediosLineas.get(0).get(1).floatValue(), puntosZetas.get(0).get(0).floatValue(), puntosZetas.get(0).get(1).floatValue(), true, widthStrokeZetas, C);
            dibujarSemiCirculo(puntosMediosLineas.get(0).get(0).floatValue(), puntosMediosLineas.get(0).get(1).floatValue(), puntosZetas.get(1).get(0).floatValue(), puntosZetas.get(1).get(1).floatValue(), true, widthStrokeZetas, C);
            dibujarSemiCirculo(puntosMediosLineas.get(1).get(0).floatValue(), puntosMediosLineas.get(1).get(1).floatValue(), puntosZetas.get(2).get(0).floatValue(), puntosZetas.get(2).get(1).floatValue(), true, widthStrokeZetas, C);
            dibujarSemiCirculo(puntosMediosLineas.get(1).get(0).floatValue(), puntosMediosLineas.get(1).get(1).floatValue(), puntosZetas.get(3).get(0).floatValue(), puntosZetas.get(3).get(1).floatValue(), true, widthStrokeZetas, C);
		}
	}


    /**
     * Los puntos para dibujar las zetas de las líneas que se puntean.
     * @param punto1 Punto intermedio de puntoInicialLinea y puntoFinalLinea, retornado por la función calcPuntosMedios
     * @param punto2 Otro punto intermedio de puntoInicialLinea y puntoFinalLinea, retornado por la función calcPuntosMedios
     * @param puntoInicialLinea Punto inicial
     * @param puntoFinalLinea Punto final
     * @param offset Porción de la zeta que se desplaza según el grado del segmento de la línea
     * @return Un ArrayList con los puntos desplazados de punto1 y punto2
     */
	ArrayList<ArrayList<Double>> calcPuntosZetas(ArrayList<Double> punto1, ArrayList<Double> punto2, ArrayList<Double> puntoInicialLinea, ArrayList<Double> puntoFinalLinea, double offset) {
        double hTotal= puntoFinalLinea.get(0) - puntoInicialLinea.get(0);
        double vTotal= puntoFinalLinea.get(1) - puntoInicialLinea.get(1);

        ArrayList<Object> retTmp = calcPuntoInicial2YDireccion(hTotal, vTotal, puntoInicialLinea, puntoFinalLinea);
        boolean haciaArriba;
        double hOffsetTotal, vOffsetTotal;

        haciaArriba = (Boolean) retTmp.get(1);

        // The shift is perpendicular to the segment: for a rising slope at angle a from horizontal
        // it is (sin a, cos a) times offset, for a falling slope at angle b from vertical it is
        // (cos b, -sin b) times offset; a vertical segment shifts sideways by offset and a
        // horizontal one vertically.
        if (haciaArriba) {
            if (hTotal != 0 && vTotal != 0) {
                double grado= Math.atan(Math.abs(vTotal)/Math.abs(hTotal));

                double hOffset = Math.abs( Math.sin(grado) * offset );
                double vOffset = Math.abs( Math.cos(grado) * offset );

                hOffsetTotal = hOffset;
                vOffsetTotal = vOffset;
            } else {
                hOffsetTotal = offset;
                vOffsetTotal = 0;
            }
        } else {
            if (hTotal != 0 && vTotal != 0) {
                double grado= Math.atan(Math.abs(hTotal)/Math.abs(vTotal));

                double vOffset = Math.abs( Math.sin(grado) * offset );
                double hOffset = Math.abs( Math.cos(grado) * offset );

                hOffsetTotal = hOffset;
                vOffsetTotal = -vOffset;
            } else {
                hOffsetTotal = 0;
                vOffsetTotal = offset;
            }
        }

        ArrayList<ArrayList<Double>> retorno = new ArrayList<>(4);
        retorno.add(0, new ArrayList( Arrays.asList(punto1.get(0) + hOffsetTotal, punto1.get(1) + vOffsetTotal) ));
        retorno.add(1, new ArrayList( Arrays.asList(punto1.get(0) - hOffsetTotal, punto1.get(1) - vOffsetTotal) )); // Invertimos ya que si por arriba hemos cogido hacia la derecha, por debajo hay que tomar como referencia en la izquierda de punto1
        retorno.add(2, new ArrayList( Arrays.asList(punto2.get(0) + hOffsetTotal, punto2.get(1) + vOffsetTotal) ));
        // This second insert at position 2 moves the element already there to position 3, so the
        // list reads punto1 plus, punto1 minus, punto2 minus, punto2 plus.
        retorno.add(2, new ArrayList( Arrays.asList(punto2.get(0) - hOffsetTotal, punto2.get(1) - vOffsetTotal) )); // Lo mismo que en punto1

		return retorno;
	}

    /**
     * El punto más cercano de puntoInicial a uno de punto1 o punto2
     * @param puntoInicial El punto del que medimos las distancias
     * @param punto1 El punto a medir la distancia
     * @param punto2 Otro punto a medir la distancia
     * @return 1 si el punto más cercano es punto1, 2 si es punto2
     */
	int puntoMasCercano(ArrayList<Double> puntoInicial, ArrayList<Double> punto1, ArrayList<Double> punto2) {
        boolean haciaDerecha, haciaArriba;

        haciaDerecha = (punto1.get(0) > puntoInicial.get(0));
        haciaArriba = (punto1.get(1) < puntoInicial.get(1));

        // The move counts as horizontal when all three points share a y, or when neither point
        // shares puntoInicial's x while both share a y; otherwise distances are compared along y.
        // The direction is taken from punto1 alone, and equal distances return 2.
        if ( (puntoInicial.get(1)==punto1.get(1) && puntoInicial.get(1)==punto2.get(1)) || ( puntoInicial.get(0)!=punto1.get(0) && puntoInicial.get(0)!=punto2.get(0) && punto1.get(1)==punto2.get(1) ) ) { // Movimiento horizontal

            if (haciaDerecha)
                return ( (punto1.get(0) - puntoInicial.get(0)) < (punto2.get(0) - puntoInicial.get(0)) )?1:2;
            else
                return ( (puntoInicial.get(0) - punto1.get(0)) < (puntoInicial.get(0) - punto2.get(0)) )?1:2;

        } else { // Movimiento vertical

            if (haciaArriba)
                return ((puntoInicial.get(1) - punto1.get(1)) < (puntoInicial.get(1) - punto2.get(1)))?1:2;
            else
                return ((punto1.get(1) - puntoInicial.get(1)) < (punto2.get(1) - puntoInicial.get(1)))?1:2;

        }
	}


    /**
     * Los puntos medios u offsets para las líneas discontinuas: MEDIO X Y, MEDIO ANTERIOR X Y y MEDIO SIGUIENTE X Y
     */
    ArrayList<ArrayList<Double>> calcPuntosMedios(ArrayList<Double> puntoOrigenLinea, ArrayList<Double> puntoFinalLinea, double offset) {
        double hTotal= puntoFinalLinea.get(0) - puntoOrigenLinea.get(0);
        double vTotal= puntoFinalLinea.get(1) - puntoOrigenLinea.get(1);
        double hipTotal = Math.sqrt( Math.pow(hTotal, 2) + Math.pow(vTotal, 2) );

        ArrayList<Object> retTmp = calcPuntoInicial2YDireccion(hTotal, vTotal, puntoOrigenLinea, puntoFinalLinea);
        ArrayList<Double> puntoInicial2 = (ArrayList<Double>) retTmp.get(0);
        boolean haciaArriba = (Boolean) retTmp.get(1);

        double grado;

        // grado is measured from horizontal for rising and vertical segments and from vertical for
        // falling and horizontal ones, the form calcXYMedio expects.
        if (haciaArriba) {
            grado = Math.atan(Math.abs(vTotal)/Math.abs(hTotal));
        }
        else {
            grado = Math.atan(Math.abs(hTotal)/Math.abs(vTotal));
        }

        double hipMedio = hipTotal / 2;

        ArrayList<Double> retTmpXYMedio = calcXYMedio(hipTotal, puntoInicial2, hTotal, vTotal, haciaArriba, hipMedio, grado);
        double xMedio = retTmpXYMedio.get(0);
        double yMedio = retTmpXYMedio.get(1);

        Double xMedioMenosOffset = null;
        Double yMedioMenosOffset = null;
        Double xMedioMasOffset = null;
        Double yMedioMasOffset = null;
        // The offset points are computed only when the offset fits within half the segment;
        // otherwise entries 1 and 2 hold nulls. Example: a 20 px segment with a 4 px offset gives
        // points at 6, 10 and 14 px from its leftmost end.
        if (Math.abs(offset) <= hipMedio) {
            retTmpXYMedio = calcXYMedio(hipTotal, puntoInicial2, hTotal, vTotal, haciaArriba, hipMedio - offset, grado);
            xMedioMenosOffset = retTmpXYMedio.get(0);
            yMedioMenosOffset = retTmpXYMedio.get(1);

            retTmpXYMedio = calcXYMedio(hipTotal, puntoInicial2, hTotal, vTotal, haciaArriba, hipMedio + offset, grado);
            xMedioMasOffset = retTmpXYMedio.get(0);
            yMedioMasOffset = retTmpXYMedio.get(1);
        }

        ArrayList<ArrayList<Double>> retorno = new ArrayList<>(3);
        retorno.add(0, new ArrayList(Arrays.asList(xMedio, yMedio)) );
        retorno.add(1, new ArrayList(Arrays.asList(xMedioMenosOffset, yMedioMenosOffset)) );
        retorno.add(2, new ArrayList(Arrays.asList(xMedioMasOffset, yMedioMasOffset)) );
        return retorno;
    }


    /**
     * El punto situado más a la izquierda del segmento (el inferior si es vertical) y si la dirección del segmento es hacia arriba
     */
    ArrayList<Object> calcPuntoInicial2YDireccion(double hTotal, double vTotal, ArrayList<Double> puntoOrigenLinea, ArrayList<Double> puntoFinalLinea) {
        ArrayList<Double> puntoInicial2;
        boolean haciaArriba;

        // Screen y grows downward, so "upward" means y falls from the left point to the right one;
        // a horizontal segment gives false and a vertical one true. Example: (0, 100) to (50, 60)
        // starts at (0, 100) and goes up. The returned point is a new list.
        if (hTotal < 0) {
            puntoInicial2 = (ArrayList<Double>) puntoFinalLinea.clone();
            haciaArriba = (puntoOrigenLinea.get(1) < puntoFinalLinea.get(1));
        } else if (hTotal > 0) {
            puntoInicial2 = (ArrayList<Double>) puntoOrigenLinea.clone();
            haciaArriba = (puntoFinalLinea.get(1) < puntoOrigenLinea.get(1));
        } else { // las h=0
            if (vTotal > 0) // Segmento vertical: se parte del punto inferior
                puntoInicial2 = (ArrayList<Double>) puntoFinalLinea.clone();
            else puntoInicial2 = (ArrayList<Double>) puntoOrigenLinea.clone();
            haciaArriba = true;
        }

        ArrayList<Object> r = new ArrayList<Object>(2);
        r.add(0, puntoInicial2);
        r.add(1, haciaArriba);
        return r;
    }


    /**
     * Returns the point at distance hipMedio from puntoInicial2 along the segment, plus a third
     * entry: 90 degrees in radians for horizontal and vertical segments, null for slanted ones.
     * grado must come from horizontal when haciaArriba and from vertical otherwise, and a
     * zero-length segment returns puntoInicial2. Example: rising at 30 degrees, hipMedio 10, from
     * (0, 100) gives (8.66, 95).
     */
    ArrayList<Double> calcXYMedio(double hipTotal, ArrayList<Double> puntoInicial2, double hTotal, double vTotal, boolean haciaArriba, double hipMedio, double grado) {
        double xTexto, yTexto;
        Double newGrado = null;
        if (hipTotal <= 0) {
            xTexto = puntoInicial2.get(0);
            yTexto = puntoInicial2.get(1);
        } else {
            if (hTotal != 0 && vTotal != 0) {

                double hMedio;
                double vMedio;

                if (haciaArriba) {
                    hMedio = Math.cos(grado) * hipMedio;
                    vMedio = -Math.sin(grado) * hipMedio;
                } else {
                    hMedio = Math.sin(grado) * hipMedio;
                    vMedio = Math.cos(grado) * hipMedio;
                }

                xTexto = puntoInicial2.get(0) + hMedio;
                yTexto = puntoInicial2.get(1) + vMedio;
            } else {
                if (!haciaArriba) { // Horizontal, v=0
                    xTexto = puntoInicial2.get(0) + hipMedio; // Hipotenusa
                    yTexto = puntoInicial2.get(1);

                    newGrado = Math.PI / 2;
                } else { // Vertical, h=0
                    xTexto = puntoInicial2.get(0);
                    yTexto = puntoInicial2.get(1) - hipMedio; // Hipotenusa
                    newGrado = Math.toRadians(90);
                }
            }
        }
        return new ArrayList<>(Arrays.asList(xTexto, yTexto, newGrado));
    }

    /**
     * Draws the label of one axis segment, start-to-end line or bend. Axis labels lie along their
     * segment, centred by length; FINAL and CURVA labels sit at the middle of the line, turned to
     * follow it and lifted 4 or 6 dp. The canvas is saved and restored around the translation and
     * rotation.
     */
    @SuppressLint("DefaultLocale")
	void dibujarValor(int tipo, double valor, double valorDibujo, int tuboOCurva, ArrayList<Double> puntoOrigenLinea, ArrayList<Double> puntoFinalLinea, boolean cortada, Canvas C) {
        String cadena = ((valor < 0) && dibujarSignoNegValor) ? "-" : "";



        double xTexto = 0, yTexto = 0;
		Paint p;
        C.save();
        p = new Paint();

        p.setFlags(Paint.ANTI_ALIAS_FLAG);
        p.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));
        if (tipo==FINAL)
            p.setTextSize( (canvasScreen!=null)?sp2px(9):sp2px(10) );
        else
            p.setTextSize( (canvasScreen!=null)?sp2px(8):sp2px(9) );

        double lenTexto;

		// The width used for centring is measured on "w=" plus the value when values will be
		// shown, otherwise on "w"; it stands in for the final text, which is only built below.
		if ( // Se mide el texto con el valor solo si este se va a dibujar
                (dibujarValoresCoordenadas && tipo!=FINAL && tipo!=CURVA) || (dibujarValoresFinalesYCurvas && (tipo==FINAL || tipo==CURVA) && resultadosTubosCurvas!=null)
                ) {
            if (permitirDecimales)
                lenTexto = p.measureText(cadena + "w=" + eliminarCerosFinal(valor));
            else
                lenTexto = p.measureText(cadena + "w=" + (int) valor);
        }
		else
			lenTexto = p.measureText(cadena + "w");

        // Distance from the segment's start at which the text begins so that it is centred: a 200
        // px segment with a 40 px label gives 100 - 20 = 80 px. When the label is longer than the
        // segment the text starts at one end instead, the end point for negative lengths and the
        // start otherwise. FINAL and CURVA pass 0 and set their own position below.
        double lenLinea= Math.abs(valorDibujo) / 2D - lenTexto / 2D;
        if (lenLinea <= 0) {
            // La línea mide menos que la longitud del texto
            if (valorDibujo < 0) {
                xTexto = puntoFinalLinea.get(0);
                yTexto = puntoFinalLinea.get(1);
            } else {
                xTexto = puntoOrigenLinea.get(0);
                yTexto = puntoOrigenLinea.get(1);
            }
        }

		switch (tipo) {
		case X:
			p.setColor(Color.parseColor("#FF666666"));
			if (dibujarValoresCoordenadas) {
                if (permitirDecimales) cadena += "x=" + eliminarCerosFinal(valor);
                else cadena += "x=" + String.format("%d", (int) valor);
			} else {
				cadena += "x";
			}
			// A negative x runs left and up from the start, so the text is laid out from the end
			// point, then the segment's left end. With lenLinea 80 the text starts 69.3 px right
			// of and 40 px below that end.
			if (lenLinea > 0) {
				double hipotenusaMedio = lenLinea;
				
				double h = hipotenusaMedio * cos30;
				double v = hipotenusaMedio * sen30;
				
				if (valorDibujo < 0) {
					xTexto = puntoFinalLinea.get(0) + h;
				} else {
					xTexto = puntoOrigenLinea.get(0) + h;
				}
				
				if (valorDibujo < 0) {
					yTexto = puntoFinalLinea.get(1) + v;
				} else {
					yTexto = puntoOrigenLinea.get(1) + v;
				}
			}

			C.translate((float) xTexto, (float) yTexto);
			C.rotate(33);
			C.drawText(cadena, 0, dp2px(8), p);
		break;
		case Y:
			p.setColor(Color.parseColor("#FF666666"));
			if (dibujarValoresCoordenadas) {
                if (permitirDecimales) cadena += "y=" + eliminarCerosFinal(valor);
                else cadena += "y=" + String.format("%d", (int) valor);
			} else {
				cadena += "y";
			}
			// Same as x, but positive y rises to the right, so the vertical step is subtracted.
			if (lenLinea > 0) {
				double hipotenusaMedio = lenLinea;
				
				double h = hipotenusaMedio * cos30;
				double v = hipotenusaMedio * sen30;

				if (valorDibujo < 0) {
					xTexto = puntoFinalLinea.get(0) + h;
				} else {
					xTexto = puntoOrigenLinea.get(0) + h;
				}
				
				if (valorDibujo < 0) {
					yTexto = puntoFinalLinea.get(1) - v;
				} else {
					yTexto = puntoOrigenLinea.get(1) - v;
				}
			}

			C.translate((float) xTexto, (float) yTexto);
			C.rotate(-28);
			C.drawText(cadena, 0, dp2px(8), p);
		break;
		case Z:
			p.setColor(Color.parseColor("#FF666666"));
			// z labels sit 3 dp right of the vertical segment at its middle height plus 4 dp for
			// the baseline, and are not rotated.
			xTexto = puntoOrigenLinea.get(0) + dp2px(3);
			if (valorDibujo > 0) { // Hacia arriba
				yTexto = ( puntoFinalLinea.get(1) ) + (puntoOrigenLinea.get(1) - puntoFinalLinea.get(1)) / 2D + dp2px(4);
			} else { // Hacia abajo
				yTexto = ( puntoOrigenLinea.get(1) ) + (puntoFinalLinea.get(1) - puntoOrigenLinea.get(1)) / 2D + dp2px(4);
			}

            if (dibujarValoresCoordenadas) {
                if (permitirDecimales) cadena += "z=" + eliminarCerosFinal(valor);
                else cadena += "z=" + String.format("%d", (int) valor);
            } else cadena += "z";

			C.drawText(cadena, (float) xTexto, (float) yTexto, p);
		break;
		case FINAL:
		case CURVA:
            float offsetTexto = 0;
            double hTotal= puntoFinalLinea.get(0) - puntoOrigenLinea.get(0);
            double vTotal= puntoFinalLinea.get(1) - puntoOrigenLinea.get(1);
            double hipTotal = Math.sqrt( Math.pow(hTotal, 2) + Math.pow(vTotal, 2) );

            ArrayList<Object> retTmp = calcPuntoInicial2YDireccion(hTotal, vTotal, puntoOrigenLinea, puntoFinalLinea);

            ArrayList<Double> puntoInicial2 = (ArrayList<Double>) retTmp.get(0);
            boolean haciaArriba = (Boolean) retTmp.get(1);

            // The text starts half its width before the middle of the line, counted from its
            // leftmost end.
            double hipMedio = hipTotal / 2 - lenTexto / 2;
            double grado;

            if (haciaArriba) {
                grado = Math.atan(Math.abs(vTotal)/Math.abs(hTotal));
            } else {
                grado = Math.atan(Math.abs(hTotal)/Math.abs(vTotal)); // Se calcula el grado del otro eje de la rotación
            }

            ArrayList<Double> retTmpXYMedio = calcXYMedio(hipTotal, puntoInicial2, hTotal, vTotal, haciaArriba, hipMedio, grado);


            xTexto = retTmpXYMedio.get(0);
            yTexto = retTmpXYMedio.get(1);
            // Horizontal and vertical lines take the fixed 90 degrees from calcXYMedio, so the
            // rotation below becomes 0 for horizontal lines and 270 for vertical ones, reading
            // upward.
            if (retTmpXYMedio.get(2) != null) grado = retTmpXYMedio.get(2);

            // One character per tube index, so letrasLados must be longer than the highest tube
            // index drawn.
            cadena += Ejercicio4PActivity.letrasLados.substring(tuboOCurva, tuboOCurva + 1);
            if (dibujarValoresFinalesYCurvas && resultadosTubosCurvas!=null) {
                if (permitirDecimales)
                    cadena += "=" + eliminarCerosFinal(valor);
                else
                    cadena += "=" + String.format("%d", (int) valor);
            }

            if (tipo==FINAL) {
                p.setColor(Color.parseColor("#FF333333"));
                offsetTexto= -1 * dp2px(4);
            } else if (tipo==CURVA) {
                p.setColor(Color.parseColor("#FFFF0000"));
                cadena = cadena.toUpperCase();
                offsetTexto = -1 * dp2px(6);
            }

            C.translate((float) xTexto, (float) yTexto);

            // Rising lines turn by minus their angle from horizontal (written as 360 minus it) and
            // falling lines by 90 minus their angle from vertical, their angle below horizontal,
            // so text always reads left to right. Example: a line rising at 30 degrees turns 330
            // degrees.
            if (haciaArriba) C.rotate( (float) Math.toDegrees(2 * Math.PI - grado));
            else C.rotate( (float) Math.toDegrees(Math.PI / 2 - grado) );

            p.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            C.drawText(cadena, 0, offsetTexto, p);
		break;
		}

        C.restore();


	}
	
	
	/**
	 * Zeros are skipped, and NaN never compares below limite.
	 */
	boolean algunoMenorValor(ArrayList<ArrayList<Double>> tubos, int limite) {
		for (int n=0; n<tubos.size();n++) {
			for (int j=0; j<tubos.get(n).size();j++) {
				if ( tubos.get(n).get(j)!=0 && Math.abs(tubos.get(n).get(j)) < limite ) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Mirror of algunoMenorValor: true when any non-zero value exceeds limite in magnitude.
	 */
	boolean algunoMayorValor(ArrayList<ArrayList<Double>> tubos, int limite) {
		for (int n=0; n<tubos.size();n++) {
			for (int j=0; j<tubos.get(n).size();j++) {
				if ( tubos.get(n).get(j)!=0 && Math.abs(tubos.get(n).get(j)) > limite ) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Changes the lists in place; every value, zeros and NaN included, is multiplied.
	 */
	void multiplicarTodosPor(ArrayList<ArrayList<Double>> tubos, int factor) {
		for (int n=0; n<tubos.size();n++) {
			for (int j=0; j<tubos.get(n).size();j++) {
				Double valor = tubos.get(n).get(j);
				valor *= factor;
				tubos.get(n).set(j, valor);
			}
		}
	}
	
	/**
	 * Divides every value in place.
	 */
	void dividirTodosPor(ArrayList<ArrayList<Double>> tubos, int factor) {
		for (int n=0; n<tubos.size();n++) {
			for (int j=0; j<tubos.get(n).size();j++) {
				Double valor = tubos.get(n).get(j);
				valor /= factor;
				tubos.get(n).set(j, valor);
			}
		}
	}
	
	/**
	 * Caps each valid value at ten times the smallest valid magnitude, keeping its sign, and
	 * appends one row of flags per tube to cTubosCortar, true where a value was capped. Example:
	 * 10000, 200 and 0 give a cap of 2000, so 10000 becomes 2000 and is flagged while 0 is kept
	 * and not flagged. cTubosCortar must be empty beforehand.
	 */
	void validarValores(ArrayList<ArrayList<Double>> vCTubos) {

        ArrayList<Boolean> coordCortar;
        Double menorAbs;

		menorAbs = menorAbsArray(vCTubos);
		
		for (int n=0; n<vCTubos.size(); n++ ) {
            coordCortar = new ArrayList<>();
			for (int j=0; j<vCTubos.get(n).size(); j++) {
				// esValido is checked first, so menorAbs, which is null when no value is valid, is
				// only unboxed when one exists.
				if ( esValido(vCTubos.get(n).get(j)) && Math.abs(vCTubos.get(n).get(j)) > (menorAbs.doubleValue() * 10) ) {
                    vCTubos.get(n).set(j, (vCTubos.get(n).get(j) < 0)?menorAbs * 10 * -1:menorAbs * 10);
                    coordCortar.add(j,true);
				} else {
                    coordCortar.add(j, false);
                }
			}
            cTubosCortar.add(n, coordCortar);
		}

	}
	
	/**
	 * Zero and NaN both mean "no segment on this axis".
	 */
	boolean esValido(double valor) {
		return !( Double.isNaN(valor) || valor == 0 ); 
	}
	
	/**
	 * Null when no value is valid.
	 */
	Double menorAbsArray(ArrayList<ArrayList<Double>> arrayValores) { // Devuelve el menor valor absoluto válido
		Double valorMenor = null;

		for (int n=0; n<arrayValores.size();n++) {
			for (int j=0; j<arrayValores.get(n).size();j++) {
				if (
					esValido(arrayValores.get(n).get(j)) && ( valorMenor==null || Math.abs(arrayValores.get(n).get(j)) < valorMenor )
				)
					valorMenor = Math.abs(arrayValores.get(n).get(j)); 
			}
		}
		return valorMenor;
	}
	
	/**
	 * Largest valid magnitude, or null when no value is valid.
	 */
	Double mayorAbsArray(ArrayList<ArrayList<Double>> arrayValores) {
		Double valorMayor=null;

		for (int n=0; n<arrayValores.size();n++) {
			for (int j=0; j<arrayValores.get(n).size();j++) {
				if (
					esValido(arrayValores.get(n).get(j)) && 
					( 
						valorMayor==null || 
						Math.abs(arrayValores.get(n).get(j)) > valorMayor 
					)
					) {
					valorMayor = Math.abs(arrayValores.get(n).get(j));
				}

			}
		}

		return valorMayor;
	}

	
	/**
	 * NaN counts as non-zero here, unlike in esValido.
	 */
	boolean sonTodosCero(ArrayList<ArrayList<Double>> arrayValores) {
		for (int n=0;n<arrayValores.size();n++) {
			for (int j=0;j<arrayValores.get(n).size();j++) {
				if (
					arrayValores.get(n).get(j)!=0
					) return false;
			}
		}
		return true;
	}
	

	ArrayList<ArrayList<Double>> calcPuntosMiniRectasEjes(ArrayList<Double> puntoOrigenLinea1, ArrayList<Double> puntoComun, ArrayList<Double> puntoFinalLinea2, double offsetParalelas, double maxLenParalelas) {
    	double hTotalL1 = puntoComun.get(0) - puntoOrigenLinea1.get(0);
		double vTotalL1 = puntoComun.get(1) - puntoOrigenLinea1.get(1);

        double hTotalL2 = puntoFinalLinea2.get(0) - puntoComun.get(0);
        double vTotalL2 = puntoFinalLinea2.get(1) - puntoComun.get(1);

		double hipTotalL1 = Math.sqrt( Math.pow(hTotalL1, 2) + Math.pow(vTotalL1, 2) );
        double hipTotalL2 = Math.sqrt( Math.pow(hTotalL2, 2) + Math.pow(vTotalL2, 2) );

        ArrayList<Double> puntoInicial2L1, puntoInicial2L2;
        boolean haciaArribaL1, haciaArribaL2;

        ArrayList<Object> retTmp = calcPuntoInicial2YDireccion(hTotalL1, vTotalL1, puntoOrigenLinea1, puntoComun);
        puntoInicial2L1 = (ArrayList<Double>) retTmp.get(0);
        haciaArribaL1 = (Boolean) retTmp.get(1);

        retTmp = calcPuntoInicial2YDireccion(hTotalL2, vTotalL2, puntoComun, puntoFinalLinea2);
        puntoInicial2L2 = (ArrayList<Double>) retTmp.get(0);
        haciaArribaL2 = (Boolean) retTmp.get(1);

        double gradoL1;
        double gradoL2;
		
		if (haciaArribaL1) {
			gradoL1 = Math.atan(Math.abs(vTotalL1)/Math.abs(hTotalL1)); 
		}
		else {
			gradoL1 = Math.atan(Math.abs(hTotalL1)/Math.abs(vTotalL1)); 
		}

        if (haciaArribaL2) {
            gradoL2 = Math.atan(Math.abs(vTotalL2)/Math.abs(hTotalL2));
        }
        else {
            gradoL2 = Math.atan(Math.abs(hTotalL2)/Math.abs(vTotalL2));
        }

        double hipPuntoL1, hipPuntoL2, hipPuntoMaxLenL1, hipPuntoMaxLenL2;
        // calcXYMedio measures from the leftmost end, so when the corner is that end the distance
        // is used as it is, otherwise it is subtracted from the full length; either way the point
        // lies that far from the corner.
        if ( puntoInicial2L1.get(0).doubleValue()==puntoComun.get(0).doubleValue() && puntoInicial2L1.get(1).doubleValue()==puntoComun.get(1).doubleValue() ) {
            hipPuntoL1 = offsetParalelas;
            hipPuntoMaxLenL1 = maxLenParalelas;
        } else {
            hipPuntoL1 = hipTotalL1 - offsetParalelas;
            hipPuntoMaxLenL1 = hipTotalL1 - maxLenParalelas;
        }

        if ( puntoInicial2L2.get(0).doubleValue()==puntoComun.get(0).doubleValue() && puntoInicial2L2.get(1).doubleValue()==puntoComun.get(1).doubleValue() ) {
            hipPuntoL2 = offsetParalelas;
            hipPuntoMaxLenL2 = maxLenParalelas;
        } else {
            hipPuntoL2 = hipTotalL2 - offsetParalelas;
            hipPuntoMaxLenL2 = hipTotalL2 - maxLenParalelas;
        }

        ArrayList<Double> retTmpXYMedio = calcXYMedio(hipTotalL1, puntoInicial2L1, hTotalL1, vTotalL1, haciaArribaL1, hipPuntoL1, gradoL1);
        double xPuntoL1 = retTmpXYMedio.get(0);
        double yPuntoL1 = retTmpXYMedio.get(1);

        retTmpXYMedio = calcXYMedio(hipTotalL2, puntoInicial2L2, hTotalL2, vTotalL2, haciaArribaL2, hipPuntoL2, gradoL2);
        double xPuntoL2 = retTmpXYMedio.get(0);
        double yPuntoL2 = retTmpXYMedio.get(1);

        retTmpXYMedio = calcXYMedio(hipTotalL1, puntoInicial2L1, hTotalL1, vTotalL1, haciaArribaL1, hipPuntoMaxLenL1, gradoL1);
        double xPuntoMaxLenL1 = retTmpXYMedio.get(0);
        double yPuntoMaxLenL1 = retTmpXYMedio.get(1);

        retTmpXYMedio = calcXYMedio(hipTotalL2, puntoInicial2L2, hTotalL2, vTotalL2, haciaArribaL2, hipPuntoMaxLenL2, gradoL2);
        double xPuntoMaxLenL2 = retTmpXYMedio.get(0);
        double yPuntoMaxLenL2 = retTmpXYMedio.get(1);

        // Se unen los puntos de ambas rectas y se obtiene el punto medio de esa unión; su desplazamiento
        // respecto al punto común se aplica para obtener los puntos finales.
        double hTotalC = xPuntoL2 - xPuntoL1;
        double vTotalC = yPuntoL2 - yPuntoL1;
		
		double hipTotalC = Math.sqrt( Math.pow(hTotalC, 2) + Math.pow(vTotalC, 2) );

        retTmp = calcPuntoInicial2YDireccion(hTotalC, vTotalC, new ArrayList<Double>( Arrays.asList( xPuntoL1, yPuntoL1 ) ), new ArrayList<Double>( Arrays.asList( xPuntoL2, yPuntoL2 ) ) );
        ArrayList<Double> puntoInicial2C = (ArrayList<Double>) retTmp.get(0);
        boolean haciaArribaC = (Boolean) retTmp.get(1);

        double gradoC;
        if (haciaArribaC) {
            gradoC= Math.atan(Math.abs(vTotalC)/Math.abs(hTotalC));
        } else {
            gradoC= Math.atan(Math.abs(hTotalC)/Math.abs(vTotalC));
        }

        ArrayList<Double> puntoMedioC = calcXYMedio(hipTotalC, puntoInicial2C, hTotalC, vTotalC, haciaArribaC, hipTotalC/2D, gradoC);

        double hParalela = puntoComun.get(0) - puntoMedioC.get(0);
        double vParalela = puntoComun.get(1) - puntoMedioC.get(1);

        ArrayList<Double> finalL1;
        if (maxLenParalelas < hipTotalL1) {
            finalL1 = new ArrayList<>(Arrays.asList(xPuntoMaxLenL1 - hParalela, yPuntoMaxLenL1 - vParalela));
        } else {
            finalL1 = new ArrayList<>(Arrays.asList(puntoOrigenLinea1.get(0) - hParalela, puntoOrigenLinea1.get(1) - vParalela));
        }

        ArrayList<Double> finalL2;
        if (maxLenParalelas < hipTotalL2) {
            finalL2 = new ArrayList<>(Arrays.asList(xPuntoMaxLenL2 - hParalela, yPuntoMaxLenL2 - vParalela));
        } else {
            finalL2 = new ArrayList<>(Arrays.asList(puntoFinalLinea2.get(0) - hParalela, puntoFinalLinea2.get(1) - vParalela));
        }

        ArrayList<ArrayList<Double>> ret = new ArrayList<>(3);
        ret.add(0, finalL1);
        ret.add(1, puntoMedioC);
        ret.add(2, finalL2);

        return ret;
	}
	
	/**
	 * Draws the two arms of the corner mark as thin grey lines meeting at puntoComun.
	 */
	void dibujarMiniRectasParalelas(ArrayList<Double> punto1, ArrayList<Double> puntoComun, ArrayList<Double> punto2, Canvas C) {

		Paint p = new Paint();
		p.setFlags(Paint.ANTI_ALIAS_FLAG);

		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(dp2px(1));
		p.setColor(Color.parseColor("#FF888888"));

		C.drawLine(punto1.get(0).floatValue(), punto1.get(1).floatValue(), puntoComun.get(0).floatValue(), puntoComun.get(1).floatValue(), p);
        C.drawLine(puntoComun.get(0).floatValue(), puntoComun.get(1).floatValue(), punto2.get(0).floatValue(), punto2.get(1).floatValue(), p);

	}
	

	/**
	 * Draws a tube's straight line from its start, or bend end, to its end, or bend start: 2 dp
	 * black, or amber when any axis was capped, then its FINAL label with the tube letter. valor
	 * is the printed result; the drawn length 0 leaves placement to the FINAL branch of
	 * dibujarValor.
	 */
	void dibujarLineaFinal(int tubo, ArrayList<Double> puntoInicial, ArrayList<Double> puntoFinal, double valor, boolean cortar, Canvas C) {

        Paint p = new Paint();
        p.setFlags(Paint.ANTI_ALIAS_FLAG);

        p.setStyle(Paint.Style.STROKE);

        p.setStrokeWidth((canvasScreen!=null)?dp2px(2): dp2px(2));
        p.setColor(Color.parseColor("#FF000000"));

        if (!cortar) {
            C.drawLine(puntoInicial.get(0).floatValue(), puntoInicial.get(1).floatValue(), puntoFinal.get(0).floatValue(), puntoFinal.get(1).floatValue(), p);
        } else {
            dibujarLineaCortada(puntoInicial, puntoFinal, true, true, C);
        }

        dibujarValor(FINAL, valor, 0, tubo, puntoInicial, puntoFinal, cortar, C);

	}


	/**
	 * Draws an arc on the circle whose diameter joins the two points, starting at the origin
	 * point's angle (the destination's when sentidoDelReloj is false) and sweeping 220 degrees
	 * clockwise on screen. Example: (0, 0) to (4, 0) gives centre (2, 0), radius 2 and start angle
	 * 180 degrees. The width argument is in dp.
	 */
	void dibujarSemiCirculo(float xOrigen, float yOrigen, float xDestino, float yDestino, boolean sentidoDelReloj, float strokeWidthDp, Canvas c) {
		float centerX = xOrigen + (xDestino - xOrigen)/2F , centerY = yOrigen + (yDestino - yOrigen)/2F;

        double xLen = (xDestino - xOrigen);
        double yLen = (yDestino - yOrigen);
        float radius =  (float) (Math.sqrt( xLen * xLen + yLen * yLen) / 2F);
		
		RectF oval = new RectF();
		oval.left = centerX - radius;
		oval.top = centerY - radius;
		oval.right = centerX + radius;
		oval.bottom = centerY + radius;
		
		double radOrigenAngle;

        if (sentidoDelReloj) {
            radOrigenAngle = Math.atan2(yOrigen - centerY, xOrigen - centerX);
        } else {
            radOrigenAngle = Math.atan2(yDestino - centerY, xDestino - centerX);
        }

		float startAngle = (float) Math.toDegrees(radOrigenAngle);
		
		Paint p = new Paint();
		p.setFlags(Paint.ANTI_ALIAS_FLAG);
		p.setColor(Color.parseColor("#FF000000"));
		p.setStrokeWidth(dp2px(strokeWidthDp));
		p.setStyle(Paint.Style.STROKE);

		c.drawArc(oval, startAngle, 220, false, p);
	}
	
	
	ArrayList<ArrayList<Double>> calcularCurvaTubos(ArrayList<Double> puntoLinea1, ArrayList<Double> puntoComun, ArrayList<Double> puntoLinea2, int nTubo, int nTuboSiguiente) {
        if (noHayCurva(nTubo, nTuboSiguiente)) return null;

        double hL1 = puntoComun.get(0) - puntoLinea1.get(0);
        double vL1 = puntoComun.get(1) - puntoLinea1.get(1);
        double hipL1 = Math.sqrt( Math.pow(hL1, 2) + Math.pow(vL1, 2) );

        double hL2 = puntoLinea2.get(0) - puntoComun.get(0);
        double vL2 = puntoLinea2.get(1) - puntoComun.get(1);
        double hipL2 = Math.sqrt( Math.pow(hL2, 2) + Math.pow(vL2, 2) );

        // This local copy of the field is shortened for short tubes, leaving the
        // field unchanged.
        double offsetCurva = this.OFFSET_MAX_CURVAS;
        if (hipL1<offsetCurva) offsetCurva = hipL1;
        if (hipL2<offsetCurva) offsetCurva = hipL2;

        ArrayList<Object> retTmp = calcPuntoInicial2YDireccion(hL1, vL1, puntoLinea1, puntoComun);
        boolean haciaArribaL1 = (Boolean) retTmp.get(1);
        ArrayList<Double> puntoInicial2L1 = (ArrayList<Double>) retTmp.get(0);

        ArrayList<Double> p1, p2;
        if (haciaArribaL1) {
            // Rising slope: the step is (cos a, sin a) times offsetCurva with a from horizontal,
            // towards the right when the common point is the left end and towards the left
            // otherwise.
            if (hL1!=0 && vL1!=0) {
                double gradoL1 = Math.atan( Math.abs(vL1) / Math.abs(hL1) );

                double hTramo = Math.cos(gradoL1) * offsetCurva;
                double offsetH = Math.abs( hTramo );

                double vTramo = Math.sin(gradoL1) * offsetCurva;
                double offsetV = Math.abs( vTramo );

                if (sonPuntosIguales(puntoInicial2L1, puntoComun))
                    p1 = new ArrayList<>(Arrays.asList(puntoComun.get(0) + offsetH, puntoComun.get(1) - offsetV));
                else
                    p1 = new ArrayList<>(Arrays.asList(puntoComun.get(0) - offsetH, puntoComun.get(1) + offsetV));

            } else {

                double gradoL1 = Math.toRadians(90);

                if (sonPuntosIguales(puntoInicial2L1, puntoComun))
                    p1 = new ArrayList<>(Arrays.asList(puntoComun.get(0), puntoComun.get(1) - offsetCurva));
                else
                    p1 = new ArrayList<>(Arrays.asList(puntoComun.get(0), puntoComun.get(1) + offsetCurva));

            }

        } else {
            // Falling slope: the angle is taken from vertical, so the step is (sin b, cos b) times
            // offsetCurva.
            if (hL1!=0 && vL1!=0) {
                double gradoL1EjeVertical = Math.atan( Math.abs(hL1) / Math.abs(vL1) );
                double gradoL1 = Math.toRadians(90) - gradoL1EjeVertical; // suma de los ángulos internos

                double hTramo = Math.sin(gradoL1EjeVertical) * offsetCurva;
                double offsetH = Math.abs( hTramo );

                double vTramo = Math.cos(gradoL1EjeVertical) * offsetCurva;
                double offsetV = Math.abs( vTramo );

                if (sonPuntosIguales(puntoInicial2L1, puntoComun))
                    p1 = new ArrayList<>(Arrays.asList(puntoComun.get(0) + offsetH, puntoComun.get(1) + offsetV));
                else
                    p1 = new ArrayList<>(Arrays.asList(puntoComun.get(0) - offsetH, puntoComun.get(1) - offsetV));

            } else { // h!=0 y v=0
                if (sonPuntosIguales(puntoInicial2L1, puntoComun))
                    p1 = new ArrayList<>(Arrays.asList(puntoComun.get(0) + offsetCurva, puntoComun.get(1)));
                else
                    p1 = new ArrayList<>(Arrays.asList(puntoComun.get(0) - offsetCurva, puntoComun.get(1)));
            }
        }

        retTmp = calcPuntoInicial2YDireccion(hL2, vL2, puntoComun, puntoLinea2);
        boolean haciaArribaL2 = (Boolean) retTmp.get(1);
        ArrayList<Double> puntoInicial2L2 = (ArrayList<Double>) retTmp.get(0);

        if (haciaArribaL2) {
            if (hL2!=0 && vL2!=0) {
                double gradoL2 = Math.atan( Math.abs(vL2) / Math.abs(hL2) );

                double hTramo = Math.cos(gradoL2) * offsetCurva;
                double offsetH = Math.abs( hTramo );

                double vTramo = Math.sin(gradoL2) * offsetCurva;
                double offsetV = Math.abs( vTramo );

                if (sonPuntosIguales(puntoInicial2L2, puntoLinea2))
                    p2 = new ArrayList<>(Arrays.asList(puntoComun.get(0) - offsetH, puntoComun.get(1) + offsetV));
                else
                    p2 = new ArrayList<>(Arrays.asList(puntoComun.get(0) + offsetH, puntoComun.get(1) - offsetV));

            } else {

                double gradoL2 = Math.toRadians(90);

                if (sonPuntosIguales(puntoInicial2L2, puntoLinea2))
                    p2 = new ArrayList<>(Arrays.asList(puntoComun.get(0), puntoComun.get(1) + offsetCurva));
                else
                    p2 = new ArrayList<>(Arrays.asList(puntoComun.get(0), puntoComun.get(1) - offsetCurva));

            }

        } else {
            if (hL2!=0 && vL2!=0) {
                double gradoL2EjeVertical = Math.atan( Math.abs(hL2) / Math.abs(vL2) );
                double gradoL2 = Math.toRadians(90) - gradoL2EjeVertical; // suma de los ángulos internos

                double hTramo = Math.sin(gradoL2EjeVertical) * offsetCurva;
                double offsetH = Math.abs( hTramo );

                double vTramo = Math.cos(gradoL2EjeVertical) * offsetCurva;
                double offsetV = Math.abs( vTramo );

                if (sonPuntosIguales(puntoInicial2L2, puntoLinea2))
                    p2 = new ArrayList<>(Arrays.asList(puntoComun.get(0) - offsetH, puntoComun.get(1) - offsetV));
                else
                    p2 = new ArrayList<>(Arrays.asList(puntoComun.get(0) + offsetH, puntoComun.get(1) + offsetV));

            } else { // h!=0 y v=0
                double gradoL2EjeHorizontal = Math.toRadians(0);
                if (sonPuntosIguales(puntoInicial2L2, puntoLinea2))
                    p2 = new ArrayList<>(Arrays.asList(puntoComun.get(0) - offsetCurva, puntoComun.get(1)));
                else
                    p2 = new ArrayList<>(Arrays.asList(puntoComun.get(0) + offsetCurva, puntoComun.get(1)));
            }
        }


        ArrayList<ArrayList<Double>> ret = new ArrayList<>(3);
        ret.add(0, p1);
        ret.add(1, p2);
        ret.add(2, puntoComun);
        return ret;
	}

    /**
     * Compares truncated pixel coordinates, so (10.2, 5.9) and (10.8, 5.1) count as equal while
     * (9.9, 5) and (10.1, 5) do not.
     */
    boolean sonPuntosIguales(ArrayList<Double> p1, ArrayList<Double> p2) {
        return (p1.get(0).intValue()==p2.get(0).intValue() && p1.get(1).intValue()==p2.get(1).intValue() );
    }
	
	/**
	 * Draws the bend as a red quadratic curve from one tube's point to the next, pulled towards
	 * the shared corner as its control point, and raises the bend legend flag.
	 */
	void dibujarCurva(ArrayList<Double> pTubo1, ArrayList<Double> pTubo2, ArrayList<Double> pComun, Canvas C) {
		Paint paint = new Paint();
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.parseColor("#FFFF0000"));
		paint.setStrokeWidth((canvasScreen!=null)?dp2px(2):dp2px(2));
		Path path = new Path();
        path.moveTo(pTubo1.get(0).floatValue(), pTubo1.get(1).floatValue());
        path.quadTo(pComun.get(0).floatValue(), pComun.get(1).floatValue(), pTubo2.get(0).floatValue(), pTubo2.get(1).floatValue());
		C.drawPath(path, paint);
        dibujarLeyendaCurva = true;
	}

	/**
	 * Thin grey line from a bend end to the corner point it replaced.
	 */
	void dibujarLineaTuboCurvaPComun(ArrayList<Double> pCurva, ArrayList<Double> pComun, Canvas C) {
		Paint p = new Paint();
		p.setFlags(Paint.ANTI_ALIAS_FLAG);
		p.setStyle(Paint.Style.STROKE);
		p.setColor(Color.parseColor("#FFA0A0A0"));
		p.setStrokeWidth(dp2px(1));
		C.drawLine(pCurva.get(0).floatValue(), pCurva.get(1).floatValue(), pComun.get(0).floatValue(), pComun.get(1).floatValue(), p);
	}
	
	/**
	 * Blue weld dot, 2 dp in radius on screen and 1 dp larger in export; raises the weld legend
	 * flag.
	 */
	void dibujarPuntoSoldadura(ArrayList<Double> punto, Canvas C) {
		Paint p = new Paint();
		p.setFlags(Paint.ANTI_ALIAS_FLAG);
		p.setStyle(Paint.Style.FILL_AND_STROKE);
		p.setColor(Color.parseColor("#FF0000FF"));
        if (canvasScreen!=null)
		    C.drawCircle(punto.get(0).floatValue(), punto.get(1).floatValue(), RADIO_PUNTO_SOLDADURA, p);
        else
            C.drawCircle(punto.get(0).floatValue(), punto.get(1).floatValue(), RADIO_PUNTO_SOLDADURA + dp2px(1), p);

        dibujarLeyendaPuntoSoldadura = true;
	}

    /**
     * Green dot at puntoOrigenIsometrico, which the caller checks is not null.
     */
    void dibujarPuntoOrigen(Canvas C) {
        Paint p = new Paint();
        p.setFlags(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        p.setColor(Color.parseColor("#FF00C200"));
        if (canvasScreen!=null)
            C.drawCircle(puntoOrigenIsometrico.get(0).floatValue(), puntoOrigenIsometrico.get(1).floatValue(), RADIO_PUNTO_ORIGEN_ISOMETRICO, p);
        else
            C.drawCircle(puntoOrigenIsometrico.get(0).floatValue(), puntoOrigenIsometrico.get(1).floatValue(), RADIO_PUNTO_ORIGEN_ISOMETRICO + dp2px(1), p);
    }

    // Cada leyenda se dibuja en un bloque desde la derecha
    void dibujarLeyendas(Canvas C) {
        // The order sets the layout: each later legend subtracts the widths of the earlier ones
        // shown, so blocks run right to left as origin, bend, weld, not-to-scale line and miters.
        if (dibujarLeyendaPuntoOrigen && puntoOrigenIsometrico != null) {
            dibujarPuntoOrigen(C);
            dibujarLeyendaOrigen(C);
        }

        if (dibujarLeyendaCurva)
            dibujarLeyendaCurva(C);

        if (dibujarLeyendaPuntoSoldadura)
            dibujarLeyendaSoldadura(C);

        if (dibujarLeyendaLineasCortadas)
            dibujarLeyendaLineaCortada(C);

        if (siempreIngletes)
            dibujarLeyendaIngletes(C);

    }

    /**
     * Decides from the tubes' values in cTubosOriginales whether a bend is drawn between them.
     * There is no bend when miters are forced, when either tube has no valid value, or when both
     * use the same axes and, with two or three axes, the same values. With one axis each only the
     * axis is compared, not sign or length, and different axis counts always get a bend.
     */
    boolean noHayCurva(int nTubo, int nTuboSiguiente) {
        boolean sinCurva;

        if (siempreIngletes) return true;

        double X1 = cTubosOriginales.get(nTubo).get(X);
        double Y1 = cTubosOriginales.get(nTubo).get(Y);
        double Z1 = cTubosOriginales.get(nTubo).get(Z);

        double X2 = cTubosOriginales.get(nTuboSiguiente).get(X);
        double Y2 = cTubosOriginales.get(nTuboSiguiente).get(Y);
        double Z2 = cTubosOriginales.get(nTuboSiguiente).get(Z);

        int nCoordenadasTubo1=0, nCoordenadasTubo2=0;
        if (esValido(X1)) nCoordenadasTubo1++;
        if (esValido(Y1)) nCoordenadasTubo1++;
        if (esValido(Z1)) nCoordenadasTubo1++;

        if (esValido(X2)) nCoordenadasTubo2++;
        if (esValido(Y2)) nCoordenadasTubo2++;
        if (esValido(Z2)) nCoordenadasTubo2++;

        if (nCoordenadasTubo1==0 || nCoordenadasTubo2==0) return true;
        if (nCoordenadasTubo1!=nCoordenadasTubo2) sinCurva = false;
        else if (nCoordenadasTubo1==1) { // ambos con una sola coordenada

            // Example: x=100 followed by x=-50 gives no bend; x=100 followed by y=50 gives one.
            sinCurva = (esValido(X1) == esValido(X2) && esValido(Y1) == esValido(Y2) && esValido(Z1) == esValido(Z2));

        } else if (nCoordenadasTubo1==2) { // ambos con dos coordenadas

            double lX1 = (esValido(X1))?X1:0, lY1 = (esValido(Y1))?Y1:0, lZ1 = (esValido(Z1))?Z1:0;
            double lX2 = (esValido(X2))?X2:0, lY2 = (esValido(Y2))?Y2:0, lZ2 = (esValido(Z2))?Z2:0;

            // Example: 100/50/0 and 100/50/0 give no bend; 100/50/0 and 100/60/0 give one.
            sinCurva = (lX1 == lX2 && lY1 == lY2 && lZ1 == lZ2);

        } else if (nCoordenadasTubo1==3) { // ambos con tres coordenadas

            sinCurva = (X1 == X2 && Y1 == Y2 && Z1 == Z2);

        } else  sinCurva = true;

        return sinCurva;
    }

	/**
	 * In cached mode, wraps bitmapDisk the first time it is asked, installs it as the image and
	 * refreshes the attached PhotoViewAttacher. Returns bitmapDrawable, which stays null while
	 * generarDrawable is off, so onDraw keeps rendering itself.
	 */
	@Override
	public Drawable getDrawable() {
		if (generarDrawable && bitmapDisk != null && bitmapDrawable == null) {
            bitmapDrawable = new BitmapDrawable(getResources(), bitmapDisk);
            setImageDrawable(bitmapDrawable);

            if (mPhotoViewAttacher != null) mPhotoViewAttacher.update();
        }
        return bitmapDrawable;
	}

    /**
     * Copies bitmapDisk onto the view's canvas at the view size; skipped during dibujarEnDisk,
     * where canvasScreen is null. The getDrawable call then builds the cached drawable in cached
     * mode.
     */
    void canvasDisk2CanvasScreen() {
        if (canvasDisk!=null && canvasScreen!=null && bitmapDisk!=null) {
            Bitmap bitmapScaled = Bitmap.createScaledBitmap(bitmapDisk, getWidth(), getHeight(), true);
            RectF rectF = new RectF(0, 0, getWidth(), getHeight());
            canvasScreen.drawBitmap(bitmapScaled, null, rectF, null);
            getDrawable();
        }
    }


    void dibujarLeyendaOrigen(Canvas C) {
        // Legend text is 10 sp when generarDrawable is on, 8 sp otherwise.
        int sizeFont = (generarDrawable) ? 10 : 8;

        Paint p = new Paint();
        p.setFlags(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        p.setColor(Color.parseColor("#FF555555"));
        p.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));
        p.setTextSize(sp2px(sizeFont));

        float lenText = p.measureText(getResources().getString(R.string.origen));
        // The text ends 20 dp from the right edge, and the dot sits left of it by the font size
        // taken as dp.
        C.drawText(getResources().getString(R.string.origen), C.getWidth() - lenText - dp2px(20), (float)OFFSET_TOP_LEYENDAS, p);
        p.setColor(Color.parseColor("#FF00C200"));
        C.drawCircle(C.getWidth() - lenText - dp2px(20) - dp2px(sizeFont), OFFSET_TOP_LEYENDAS - (sp2px(10) / (3.4F)), RADIO_PUNTO_ORIGEN_ISOMETRICO, p);
    }

    /**
     * x starts at the canvas width and moves left by each shown legend's text width plus 35 dp, so
     * this block lands left of all the others.
     */
    void dibujarLeyendaIngletes(Canvas C) {
        int sizeFont = (generarDrawable) ? 10 : 8;

        Paint p = new Paint();
        p.setFlags(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        p.setColor(Color.parseColor("#FF555555"));
        p.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));
        p.setTextSize(sp2px(sizeFont));

        float lenText = p.measureText(getResources().getString(R.string.ingletes));

        float x = C.getWidth();
        if (dibujarLeyendaPuntoOrigen) {
            x -= p.measureText(getResources().getString(R.string.origen)) + dp2px(35);
        }

        if (dibujarLeyendaCurva) {
            x -= p.measureText(getResources().getString(R.string.curva)) + dp2px(35);
        }

        if (dibujarLeyendaPuntoSoldadura) {
            x -= p.measureText(getResources().getString(R.string.soldadura)) + dp2px(35);
        }

        if (dibujarLeyendaLineasCortadas) {
            x -= p.measureText(getResources().getString(R.string.lineaNoProporcional)) + dp2px(35);
        }

        C.drawText(getResources().getString(R.string.ingletes),  x - lenText - dp2px(20), (float)OFFSET_TOP_LEYENDAS, p);
    }

    /**
     * Placed left of the origin block when that is shown. Example at density 1: a 1080 px canvas
     * and a 40 px origin text give x = 1005, so a 30 px text starts at 955 with its red stroke
     * from 943 to 950.
     */
    void dibujarLeyendaCurva(Canvas C) {
        int sizeFont = (generarDrawable) ? 10 : 8;

        Paint p = new Paint();
        p.setFlags(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        p.setColor(Color.parseColor("#FF555555"));
        p.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));
        p.setTextSize(sp2px(sizeFont));

        float x = (dibujarLeyendaPuntoOrigen)?
                C.getWidth() - p.measureText(getResources().getString(R.string.origen)) - dp2px(35)
                : C.getWidth();

        float lenText = p.measureText(getResources().getString(R.string.curva));
        C.drawText(getResources().getString(R.string.curva), x - lenText - dp2px(20), (float)OFFSET_TOP_LEYENDAS, p);

        p.setColor(Color.parseColor("#FFFF0000"));
        p.setStrokeWidth(dp2px(2));
        p.setStyle(Paint.Style.STROKE);
        C.drawLine(x - lenText - dp2px(20) - dp2px(12), OFFSET_TOP_LEYENDAS - (sp2px(sizeFont) / (3.3F) ), x - lenText - dp2px(20) - dp2px(5), OFFSET_TOP_LEYENDAS - (sp2px(sizeFont) / (3.3F) ), p);
    }

    /**
     * Placed left of the origin and bend blocks that are shown, with a blue dot 7 dp left of the
     * text.
     */
    void dibujarLeyendaSoldadura(Canvas C) {
        int sizeFont = (generarDrawable) ? 10 : 8;

        Paint p = new Paint();
        p.setFlags(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        p.setColor(Color.parseColor("#FF555555"));
        p.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));
        p.setTextSize(sp2px(sizeFont));

        float x = C.getWidth();

        if (dibujarLeyendaPuntoOrigen) {
            x -= p.measureText(getResources().getString(R.string.origen)) + dp2px(35);
        }

        if (dibujarLeyendaCurva) {
            x -= p.measureText(getResources().getString(R.string.curva)) + dp2px(35);
        }

        float lenText = p.measureText(getResources().getString(R.string.soldadura));
        C.drawText(getResources().getString(R.string.soldadura), x - lenText - dp2px(20), (float)OFFSET_TOP_LEYENDAS, p);

        p.setColor(Color.parseColor("#FF0000FF"));
        C.drawCircle(x - lenText - dp2px(20) - dp2px(7), OFFSET_TOP_LEYENDAS - (sp2px(sizeFont) / (3.3F)), RADIO_PUNTO_SOLDADURA, p);
    }

    /**
     * Placed left of the origin, bend and weld blocks that are shown, with an amber stroke like
     * the bend's.
     */
    void dibujarLeyendaLineaCortada(Canvas C) {
        int sizeFont = (generarDrawable) ? 10 : 8;

        Paint p = new Paint();
        p.setFlags(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        p.setColor(Color.parseColor("#FF555555"));
        p.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));
        p.setTextSize(sp2px(sizeFont));

        float x = C.getWidth();
        if (dibujarLeyendaPuntoOrigen) {
            x -= p.measureText(getResources().getString(R.string.origen)) + dp2px(35);
        }

        if (dibujarLeyendaCurva) {
            x -= p.measureText(getResources().getString(R.string.curva)) + dp2px(35);
        }

        if (dibujarLeyendaPuntoSoldadura) {
            x -= p.measureText(getResources().getString(R.string.soldadura)) + dp2px(35);
        }

        float lenText = p.measureText(getResources().getString(R.string.lineaNoProporcional));
        C.drawText(getResources().getString(R.string.lineaNoProporcional), x - lenText - dp2px(20), (float)OFFSET_TOP_LEYENDAS, p);

        p.setColor(Color.parseColor("#FFC69500"));
        p.setStrokeWidth(dp2px(2));
        p.setStyle(Paint.Style.STROKE);
        C.drawLine(x - lenText - dp2px(20) - dp2px(12), OFFSET_TOP_LEYENDAS - (sp2px(sizeFont) / (3.3F) ), x - lenText - dp2px(20) - dp2px(5), OFFSET_TOP_LEYENDAS - (sp2px(sizeFont) / (3.3F) ), p);
    }

    /**
     * Copies the outer and inner lists, keeping the same values; null in gives null out.
     */
    ArrayList<ArrayList<Double>> duplicarTubos(ArrayList<ArrayList<Double>> t) {
        ArrayList<ArrayList<Double>> tubos;
        if (t==null) tubos = null;
        else {
            tubos = new ArrayList<>();
            for (int n=0; n<t.size(); n++) {
                ArrayList<Double> tubo = new ArrayList<>();
                for (int j = 0; j < t.get(n).size(); j++) {
                    tubo.add(t.get(n).get(j));
                }
                tubos.add(tubo);
            }
        }
        return tubos;
    }

    /**
     * New list holding the tube's values; null in gives null out.
     */
    ArrayList<Double> duplicarTubo(ArrayList<Double> t) {
        ArrayList<Double> tubo;
        if (t==null) tubo = null;
        else {
            tubo = new ArrayList<>();
            for (int n=0; n<t.size(); n++) {
                tubo.add(t.get(n).doubleValue());
            }
        }
        return tubo;
    }

    /**
     * New list holding the order's values; null in gives null out.
     */
    ArrayList<Integer> duplicarTuboOrdenacion(ArrayList<Integer> t) {
        ArrayList<Integer> tuboOrden;
        if (t==null) tuboOrden = null;
        else {
            tuboOrden = new ArrayList<>();
            for (int n=0; n<t.size(); n++) {
                tuboOrden.add(t.get(n).intValue());
            }
        }
        return tuboOrden;
    }

    /**
     * Copies each tube's order into a new list; null in gives null out.
     */
    ArrayList<ArrayList<Integer>> duplicarOrdenaciones(ArrayList<ArrayList<Integer>> o) {
        ArrayList<ArrayList<Integer>> ordenaciones;
        if (o==null) ordenaciones = null;
        else {
            ordenaciones = new ArrayList<>();
            for (int n=0; n<o.size(); n++) {
                ArrayList<Integer> ordTubo = new ArrayList<>();
                for (int j = 0; j < o.get(n).size(); j++) {
                    ordTubo.add(o.get(n).get(j));
                }
                ordenaciones.add(ordTubo);
            }
        }
        return ordenaciones;
    }

    /**
     * Copies each row of results into a new list; null in gives null out.
     */
    ArrayList<ArrayList<Float>> duplicarResultadoTubosCurvas(ArrayList<ArrayList<Float>> r) {
        ArrayList<ArrayList<Float>> tResultadosTubosCurvas;

        if (r==null) {
            tResultadosTubosCurvas = null;
        } else {
            tResultadosTubosCurvas = new ArrayList<>(r.size());
            for (int n=0; n<r.size(); n++) {
                ArrayList<Float> resultado = new ArrayList<>(r.get(n).size());
                for (int j=0; j<r.get(n).size(); j++) {
                    resultado.add(r.get(n).get(j));
                }
                tResultadosTubosCurvas.add(resultado);
            }
        }
        return tResultadosTubosCurvas;
    }

    /**
     * Runs after the tubes and legends so that bends are drawn on top. For each pair of neighbours
     * that got bend points it draws the curve with the corner as control point and, in cached
     * mode, the bend label with its result, or 0 when none is given.
     */
    void dibujarCurvasYValores(Canvas canvas) {
        for (int n = 0; n < puntosTubos.size(); n++) {
            int nTubo = puntosTubos.keyAt(n);

            if (n < puntosTubos.size() - 1) {
                int nTuboSiguiente = puntosTubos.keyAt(n + 1);

                ArrayList<Double> pCurvaOrigen = puntosTubos.get(nTubo).get(T_CURVA_SEGUNDA);
                ArrayList<Double> pCurvaFinal = puntosTubos.get(nTuboSiguiente).get(T_CURVA_PRIMERA);

                if (pCurvaOrigen != null && pCurvaFinal != null) {
                    dibujarCurva(pCurvaOrigen, pCurvaFinal, puntosTubos.get(n).get(T_DESTINO), canvas);

                    if (generarDrawable) {
                        if (resultadosTubosCurvas != null && resultadosTubosCurvas.get(nTubo).get(RESULTADOS_CURVA_SIG) != null) {
                            dibujarValor(CURVA, resultadosTubosCurvas.get(nTubo).get(RESULTADOS_CURVA_SIG), 0, nTubo, pCurvaOrigen, pCurvaFinal, false, canvas);
                        } else {
                            dibujarValor(CURVA, 0, 0, nTubo, pCurvaOrigen, pCurvaFinal, false, canvas);
                        }
                    }

                }

            }

        }
    }

    /**
     * Formats with one decimal and a dot, then strips trailing zeros and a trailing dot: 12.0
     * gives "12", 12.34 gives "12.3" and 100.0 gives "100". The loop stops once no dot remains, so
     * zeros before it stay.
     */
    String eliminarCerosFinal(Double d) {
        String sf = String.format(Locale.US,"%.1f",d);
        while ((sf.contains(".") || sf.contains(",")) && (sf.endsWith("0") || sf.endsWith(".") || sf.endsWith(",")) ) {
            sf = sf.substring(0, sf.length() - 1);
        }

        return sf;
    }

    /**
     * Same steps as the Double version, for Float values.
     */
    String eliminarCerosFinal(Float f) {
        String sf = String.format(Locale.US,"%.1f",f);
        while ( (sf.contains(".") || sf.contains(",") ) && (sf.endsWith("0") || sf.endsWith(".") || sf.endsWith(",")) ) {
            sf = sf.substring(0, sf.length() - 1);
        }

        return sf;
    }
}
