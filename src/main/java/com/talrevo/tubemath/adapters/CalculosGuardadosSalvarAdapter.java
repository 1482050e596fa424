/*
 * Builds list rows for saved calculations using the given row layout. getView reuses a recycled
 * row or inflates a new one, then rewrites its single text view on every bind. getItemId exposes
 * each item's database id instead of its list position.
 */
package com.talrevo.tubemath.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrevo.tubemath.R;
import com.talrevo.tubemath.data.CalculoGuardado;

import java.util.List;

/**
 * Same row text as CalculosGuardadosAdapter, but with no delete control; each row shows only its
 * text (name or date, then the calculation number).
 */
public class CalculosGuardadosSalvarAdapter extends ArrayAdapter<CalculoGuardado>
{
	/**
	 * Row layout resource; its root must be a LinearLayout containing
	 * filaNombreCalculoGuardadoSalvar.
	 */
	int layoutFila;
	
	public CalculosGuardadosSalvarAdapter(Context c, int layout, List<CalculoGuardado> calculos) 
	{
		super(c, layout, calculos);

		this.layoutFila = layout;
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent)
	{
	    LinearLayout linFila;
	    
	    // A recycled row still holds the previous item's text, which is replaced below.
	    if (convertView == null) 
	    {
	    	LayoutInflater miLayoutInflater = LayoutInflater.from(this.getContext());
	    	linFila = (LinearLayout)miLayoutInflater.inflate(this.layoutFila, null);
	    }
	    else 
	    	linFila = (LinearLayout) convertView;
	    
	    CalculoGuardado calculoGuardado = getItem(position);
	    TextView nombreCG = (TextView) linFila.findViewById(R.id.filaNombreCalculoGuardadoSalvar);
	    
	    // A null name falls back to fechaModificacion in the device's date format, so a date must
	    // be present in that case.
	    if (calculoGuardado.nombre != null)
	    	nombreCG.setText(calculoGuardado.nombre.concat(String.format("  |  %s #%d", this.getContext().getString(R.string.calculoFilaAdapter), calculoGuardado.nCalculo)));
	    else
	    {
	    	java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(this.getContext());
	    	nombreCG.setText(df.format(calculoGuardado.fechaModificacion).concat(String.format("  |  %s #%d", this.getContext().getString(R.string.calculoFilaAdapter), calculoGuardado.nCalculo)));
	    }

	    return linFila;
    }
	
	/**
	 * Callers receive the database id of the saved calculation, not the row index.
	 */
	@Override
	public long getItemId(int position) 
	{
		return getItem(position).id;
	}
}
