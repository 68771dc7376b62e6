/*
 * Turns each map in the list into a row of the selection dialog, showing either a text or a symbol
 * image. A "Text" entry takes precedence over "Symbol". Symbols are drawn with the drawable and
 * tint colour that SymbolsForHistory supplies for the key.
 */
package org.torvodor.general;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.torvodor.history.SymbolsForHistory;
import org.torvodor.speedspotlibrary.R;

public class SelectionDialogListAdapter extends ArrayAdapter<HashMap<String,String>> {

    View convertViewSuper;

    public SelectionDialogListAdapter(Context context, ArrayList<HashMap<String,String>> listItem){
        super(context,R.layout.selection_dialog_element,listItem);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        HashMap<String,String> listItem = getItem(position);
        // A fresh row is inflated on every call, and the passed convertView is not used.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.selection_dialog_element, null);

        TextView tv = (TextView) view.findViewById(R.id.selection_dialog_text);
        ImageView imageView = (ImageView) view.findViewById(R.id.selection_dialog_image);

        // For {"Text": "Daily"} the text is set and the image hidden. For {"Symbol": key} the text
        // is hidden and the image is shown only if a drawable exists for the key. For a map with
        // neither key the text is hidden and the image keeps its layout visibility.
        if(listItem.get("Text")!=null){
            tv.setText(listItem.get("Text"));
            imageView.setVisibility(View.GONE);
        }else if(listItem.get("Symbol")!=null) {
            tv.setVisibility(View.GONE);
            SymbolsForHistory symbolsForHistory = new SymbolsForHistory();
            // The drawable is looked up twice: once here to test for null, and again to set it.
            if (symbolsForHistory.drawableForSymbolsColorKey(getContext(), listItem.get("Symbol"), false) != null) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageDrawable(symbolsForHistory.drawableForSymbolsColorKey(getContext(), listItem.get("Symbol"), false));
                imageView.setColorFilter(symbolsForHistory.colorForKey(listItem.get("Symbol")));
            }
        }else{
            tv.setVisibility(View.GONE);
        }

        return view;
    }
}
