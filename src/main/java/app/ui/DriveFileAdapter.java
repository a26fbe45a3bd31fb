/*
 * Turns Drive file metadata into two-line list rows, with each file's title on the first line and
 * its last-modified time on the second. A row passed back by the list is reused; otherwise one is
 * inflated from the platform's two-line activated layout.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.widget.DataBufferAdapter;

import java.text.SimpleDateFormat;

public class DriveFileAdapter extends DataBufferAdapter<Metadata> {
	  LayoutInflater inflater;
	  int itemLayoutRes = android.R.layout.simple_list_item_activated_2;
	  SimpleDateFormat dateFormat;
	  
	  public DriveFileAdapter(Context context) {
	    super(context, android.R.layout.simple_list_item_1);
	    inflater = (LayoutInflater) context.getSystemService(
	        Context.LAYOUT_INFLATER_SERVICE);
	    // The pattern gives the abbreviated weekday, day, abbreviated month, four-digit year,
	    // 24-hour time and numeric zone offset, in the default locale since none is passed.
	    dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z");
	  }
	  
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    View row;
	    if (convertView == null) {
	      row = inflater.inflate(android.R.layout.simple_list_item_activated_2, parent, false);
	    } else {
	      row = convertView;
	    }
	    
	    Metadata item = getItem(position);
	    
	    TextView textView = row.findViewById(android.R.id.text1);
	    textView.setText(item.getTitle());
	    
	    TextView textView2 = row.findViewById(android.R.id.text2);
	    textView2.setText(
	        dateFormat.format(item.getModifiedDate()));

	    textView.setEnabled(true);
	    textView2.setEnabled(true);
	    
	    return row;
	  }
	}
