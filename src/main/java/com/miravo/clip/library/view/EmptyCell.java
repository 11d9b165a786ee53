/*
 * Placeholder row view that only inflates the empty-cell layout into itself and binds no data.
 */
package com.miravo.clip.library.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.miravo.clip.library.R;
import com.miravo.library.utility.General;

public class EmptyCell extends RelativeLayout {
      
    public EmptyCell(Context context) {
        super(context);
        try { General.Log.v(); } catch (Exception e) {}       
        configureView(context);
    }
    
    private void configureView(Context context) {

        try { General.Log.v(); } catch (Exception e) {}
        
        // Inflated with this cell as the root, so the layout's views become its children.
        LayoutInflater.from(context).inflate(R.layout.cell_empty, this);
        
    }
}
