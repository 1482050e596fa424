/*
 * Binds saved calculations to list rows that each show a label and a delete button. getView
 * inflates or reuses a row and writes the item's name, or its modification date when the name is
 * null, followed by the calculation number. It also attaches a delete listener that asks for
 * confirmation first. On confirmation, the row's database id and calculation number go to the
 * application's database API; on success the drawer is closed and loader 1 is restarted.
 */
package com.talrevo.tubemath.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.talrevo.tubemath.MiAplicacion;
import com.talrevo.tubemath.R;
import com.talrevo.tubemath.data.CalculoGuardado;

import java.util.List;

public class CalculosGuardadosAdapter extends ArrayAdapter<CalculoGuardado>
{
	/**
	 * Layout inflated for each new row. Its root must be a LinearLayout holding the name text and
	 * the delete image ids that getView looks up.
	 */
	int layoutFila;
	/**
	 * Closed after a successful delete so the side menu does not stay open.
	 */
	DrawerLayout mDrawerLayout;
	
	public CalculosGuardadosAdapter(Context c, int layout, List<CalculoGuardado> calculos, DrawerLayout mDrawerLayout) 
	{
		super(c, layout, calculos);
		this.layoutFila = layout;
		this.mDrawerLayout = mDrawerLayout;
	}

	@Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
		final int fPosition = position;
	    LinearLayout linFila;
	    
	    // A recycled row keeps its old text and listener until both are overwritten below, so
	    // every bind must set them again.
	    if (convertView == null) 
	    {
	    	LayoutInflater miLayoutInflater = LayoutInflater.from(this.getContext());
	    	linFila = (LinearLayout)miLayoutInflater.inflate(this.layoutFila, null);
	    }
	    else 
	    	linFila = (LinearLayout) convertView;
	    
	    CalculoGuardado calculoGuardado = getItem(position);
	    TextView nombreCG = (TextView) linFila.findViewById(R.id.filaNombreCalculoGuardadoCargar);
	    ImageView botonBorrarCG = (ImageView) linFila.findViewById(R.id.botonBorrarCG);
	    
	    // Example: name "Pipe" with nCalculo 3 gives "Pipe  |  " plus the calculoFilaAdapter
	    // string plus " #3". With a null name, the date is formatted using the device's date
	    // format instead.
	    if (calculoGuardado.nombre != null)
	    	nombreCG.setText(calculoGuardado.nombre.concat(String.format("  |  %s #%d", this.getContext().getString(R.string.calculoFilaAdapter), calculoGuardado.nCalculo)));
	    else
	    {
	    	java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(this.getContext());
	    	nombreCG.setText(df.format(calculoGuardado.fechaModificacion).concat(String.format("  |  %s #%d", this.getContext().getString(R.string.calculoFilaAdapter), calculoGuardado.nCalculo)));
	    }
	    
	    // A new listener is set on every bind, so the captured fPosition always matches the item
	    // this row currently shows.
	    botonBorrarCG.setOnClickListener(new View.OnClickListener()
	    {
			@Override
			public void onClick(View v) 
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setMessage(R.string.msgConfirmarBorrarCG)
				       .setPositiveButton(R.string.aceptarBorrarCG, new DialogInterface.OnClickListener() 
				       {
				           @Override
						   public void onClick(DialogInterface dialog, int id) 
				           {
				        	   borrar();
				           }
				       })
				       .setNegativeButton(R.string.cancelarBorrarCG, new DialogInterface.OnClickListener() 
				       {
				           @Override
						   public void onClick(DialogInterface dialog, int id) 
				           {
				               // User cancelled the dialog
				           }
				       });
				
				AlertDialog ad = builder.create(); 
				ad.show();
			}
			
			// The id and number are read when the user accepts the dialog. The boolean from the
			// database call decides which toast is shown.
			void borrar()
			{
				long idCalculoGuardado = getItemId(fPosition);
				int nCalculoGuardado = getItem(fPosition).nCalculo;
				if (((MiAplicacion)getContext().getApplicationContext()).mDBAPI.borrarCalculoGuardado(idCalculoGuardado, nCalculoGuardado))
				{
					Toast.makeText(getContext(), R.string.borrarCalculoOK, Toast.LENGTH_SHORT).show();
					mDrawerLayout.closeDrawers(); // Cerramos el menu lateral
					
					// The context is also passed as the loader callbacks, so restarting loader 1
					// re-runs that activity's query.
					if (getContext() instanceof SherlockFragmentActivity)
						((SherlockFragmentActivity)getContext()).getSupportLoaderManager().restartLoader(1, null, (LoaderManager.LoaderCallbacks) getContext());
				}
				else
					Toast.makeText(getContext(), R.string.borrarCalculoError, Toast.LENGTH_SHORT).show();
			}
	    });
	    
	    return linFila;
    }
	
	/**
	 * Returns the saved calculation's database id rather than the position; borrar passes this id
	 * to the delete.
	 */
	@Override
	public long getItemId(int position) 
	{
		return getItem(position).id;
	}
}
