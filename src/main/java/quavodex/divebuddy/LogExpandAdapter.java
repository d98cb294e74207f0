/*
 * Presents log records as an expandable list in which every group is one record: the header shows
 * a prebuilt title and the single child shows that record's details. The title list and the detail
 * list are read by the same index, so they must stay the same length and in the same order.
 * getChildView splits the semicolon-delimited record and converts altitude, speed and wind figures
 * by unit choices kept in shared preferences. It also hides rows whose fields are zero or blank
 * and sizes the panel against the list's height. Inflated views are reused through convertView,
 * with child views cached in a holder stored as the view's tag.
 */
package quavodex.divebuddy;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class LogExpandAdapter extends BaseExpandableListAdapter{

	private Context _context;
	private List<String> _dataHead;
	private ArrayList<String> _data_details;
    private String[] sections;
	private ExpandableListView eview;

	
	public LogExpandAdapter(ExpandableListView ev, Context context, List<String>dataHead, ArrayList<String> data_details){
		this._context = context;
		this._dataHead = dataHead;
		this._data_details = data_details;
		this.eview = ev;
	}	
	
	@Override
	public int getGroupCount() {
		return this._dataHead.size();
	}

	/**
	 * Each group has exactly one child, the whole detail panel, so the list only ever asks for
	 * childPosition 0.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this._dataHead.get(groupPosition);
	}

	/**
	 * childPosition is ignored: the detail string at the group's own index is the child.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return this._data_details.get(groupPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/**
	 * Ids are plain positions that shift when the data changes, so returning false tells the list
	 * not to rely on them.
	 */
	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		String headtitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent root, so the header layout's root layout parameters are not
            // applied; a recycled convertView skips inflation and only has its text replaced.
            convertView = inflater.inflate(R.layout.list_group_head, null);
        }
		
		TextView tv = (TextView)convertView.findViewById(R.id.elvHeader);
		tv.setText(headtitle);
		
		return convertView;
	}
	
	/**
	 * Holds the detail panel's views so a recycled panel is filled without looking its views up
	 * again; one holder is created per inflated panel and kept as that view's tag.
	 */
	static class viewHolder{
		//head
		TextView fftime;
		
		
		//details
		TextView date;
		TextView type;
		TextView place;
		TextView exit_alt;
		TextView delay;
		TextView open_alt;
		TextView avg_spd;
		TextView max_spd;
		TextView wind_spd;
		TextView wind_dir;
		TextView land;
		TextView land_dist;
		TextView gust_spd;
		TextView planes;
		TextView notes;
		TextView main;
		TextView reserve;
		TextView gust_spd_label;
		TextView reserve_label;
		TextView mal_label;
		TextView mal;
		TextView max_spd_label;
		TextView avg_spd_label;
		TextView plane_label;
		TextView land_dist_label;
		TextView note_label;
		View note_div;
		
	}
	
	
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		viewHolder holder;
		if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Lookups happen only when a new panel is inflated; the holder then travels with the
            // view through setTag and is read back with getTag when the view is recycled.
            convertView = inflater.inflate(R.layout.list_child, null);
            
            holder = new viewHolder();
        	
        	//details
        	holder.date = (TextView) convertView.findViewById(R.id.log_date);
        	holder.type = (TextView) convertView.findViewById(R.id.log_jump_type);
        	holder.place = (TextView) convertView.findViewById(R.id.log_place);
        	holder.exit_alt = (TextView) convertView.findViewById(R.id.log_exit_alt);
        	holder.delay = (TextView) convertView.findViewById(R.id.log_delay);
        	holder.open_alt = (TextView) convertView.findViewById(R.id.log_open_alt);
        	holder.avg_spd = (TextView) convertView.findViewById(R.id.log_avg_spd);
        	holder.max_spd = (TextView) convertView.findViewById(R.id.log_max_spd);
        	holder.wind_spd = (TextView) convertView.findViewById(R.id.log_wind_spd);
        	holder.wind_dir = (TextView) convertView.findViewById(R.id.log_wind_dir);
        	holder.land = (TextView) convertView.findViewById(R.id.log_land);
        	holder.land_dist = (TextView) convertView.findViewById(R.id.log_dist);
        	holder.gust_spd = (TextView) convertView.findViewById(R.id.log_gust);
        	holder.planes = (TextView) convertView.findViewById(R.id.log_plane);
        	holder.notes = (TextView) convertView.findViewById(R.id.log_notes);
        	holder.main = (TextView) convertView.findViewById(R.id.log_main);
        	holder.reserve = (TextView) convertView.findViewById(R.id.log_reserve);
        	holder.gust_spd_label = (TextView) convertView.findViewById(R.id.log_gust_label);
        	holder.reserve_label = (TextView) convertView.findViewById(R.id.log_reserve_label);
        	holder.mal_label = (TextView) convertView.findViewById(R.id.log_mal_label);
        	holder.mal = (TextView) convertView.findViewById(R.id.log_mal_desc);
        	holder.max_spd_label = (TextView) convertView.findViewById(R.id.log_max_spd_label);
        	holder.avg_spd_label = (TextView) convertView.findViewById(R.id.log_avg_spd_label);
        	holder.plane_label = (TextView) convertView.findViewById(R.id.log_plane_label);
        	holder.land_dist_label = (TextView) convertView.findViewById(R.id.log_dist_label);
        	holder.note_label = (TextView) convertView.findViewById(R.id.log_note_label);
        	holder.note_div = convertView.findViewById(R.id.log_note_div);
        	
            convertView.setTag(holder);
            
        } else{
        	holder = (viewHolder) convertView.getTag();
        }
		
		

        ScrollView sv = (ScrollView)convertView.findViewById(R.id.child_log_scroll);

        //the expanded details fill the list, leaving room for two header heights
        int listheight = parent.getHeight() - parent.findViewById(R.id.main_head_lay).getHeight()*2;
        
        // With a list 1000 px tall and a 100 px header view, listheight is 1000 - 200 = 800 px;
        // the parent must contain a view with id main_head_lay for this lookup to succeed.
        convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 
        	listheight));
		      
		// Touching the scroll panel asks the list not to intercept the events that follow, so
		// vertical drags scroll the panel instead of the list; returning false leaves the event
		// for the ScrollView itself.
		View.OnTouchListener oTL = new View.OnTouchListener(){
	    	@Override
			public boolean onTouch(View v, MotionEvent event){
	    		v.getParent().requestDisallowInterceptTouchEvent(true); 
	    		return false;
	    	}
	    };
	    
	    sv.setOnTouchListener(oTL);
			    	    

	    String det = this._data_details.get(groupPosition);
        // Each preference holds an index that picks both a conversion factor here and the unit
        // label from the matching array (ALT, SPD, WND), so factor and label stay paired; 0 keeps
        // the stored figures with factor 1, and an index with no case also keeps factor 1.
        SharedPreferences settings = _context.getSharedPreferences("diveBuddyWeatherPrefs", Context.MODE_PRIVATE);
		double windcon = 1;
		double speedcon = 1;
		double altcon = 1;
		int wndp = settings.getInt(JumpConstants.WND_PREF, 0);
		int spdp = settings.getInt(JumpConstants.SPD_PREF, 0);
		int altp = settings.getInt(JumpConstants.ALT_PREF, 0);
		
		switch(wndp){
			case 0:
				windcon = 1;
			break;
			case 1:
				windcon = JumpConstants.MPH_TO_KTS;
			break;
			case 2:
				windcon = JumpConstants.MPH_TO_MS;
			break;
		}
		switch(spdp){
			case 0:
				speedcon = 1;
			break;
			case 1:
				speedcon = JumpConstants.MPH_TO_KMH;
			break;
		}
		switch(altp){
			case 0:
				altcon = 1;
			break;
			case 1:
				altcon = JumpConstants.FEET_TO_METERS;
			break;
		}
		
		// The -1 limit keeps trailing empty fields, so blank fields at the end still hold their
		// indexes; the record must have at least 32 fields because index 31 is read below.
		String [] vals = det.split(";",-1);
		
		String _date = vals[1];
		// Field 19 is a count: 1 or less reads "Solo ", a larger value such as 4 reads "4-way ";
		// the field must parse as an int or Integer.valueOf throws.
		String _type = (Integer.valueOf(vals[19])<=1) ? "Solo " : vals[19] + "-way ";
		_type+=vals[6];
		String _place = vals[5];
		// Altitudes must be whole numbers; each is scaled and rounded to an int before the unit
		// label is added, so 4000 with factor 1 gives "4000" and the label.
		String _exit_alt = String.valueOf((int) Math.round(Integer.valueOf(vals[2])*altcon)) + " " + 
				JumpConstants.ALT[altp];
		String _open_alt = String.valueOf((int) Math.round(Integer.valueOf(vals[3])*altcon)) + " " + 
				JumpConstants.ALT[altp];
		String _delay = (vals[4] + " s");
		// Prefixing "0" lets a blank field parse as 0 and leaves a number unchanged: "" becomes
		// "0", and "55.6" becomes "055.6", which parses as 55.6 and rounds to 56 with factor 1.
		String _avg_spd  = String.valueOf((int) Math.round(Double.valueOf("0"+vals[15])*speedcon)) 
				+ " " + JumpConstants.SPD[spdp];
		String _max_spd = String.valueOf((int) Math.round(Double.valueOf("0"+vals[16])*speedcon)) 
				+ " " + JumpConstants.SPD[spdp];
		String _main = vals[7] +  " " + vals[9];
		String _res = vals[8] +  " " + vals[10];
		// Flags in fields 31 and 30 add a bracketed note on a new line under the type: both set
		// gives "\n(night video)", one gives "\n(night)" or "\n(video)", and neither adds nothing.
		String _addnightvid = "";
		if(vals[31].equals("1")) _addnightvid+="night";
		if(vals[30].equals("1")){
			if(!_addnightvid.equals("")){
				_addnightvid+=" video";
			}
			else _addnightvid+="video";
		}
		if(vals[31].equals("1") || vals[30].equals("1")){
			_addnightvid="\n(" +_addnightvid +")";
		}
		String _wind_spd = "";
		String _wind_dir = "";
		// Field 27 set to "1" replaces the measured wind with fixed words; otherwise speed is
		// rounded to one decimal by scaling by 10, rounding and dividing back, so 12.34 with
		// factor 1 gives 123.4, then 123, then 12.3, and field 22 gets a degree sign.
		if(vals[27].equals("1")){
			_wind_spd ="Light";
			_wind_dir="Variable";
		}else{
			_wind_spd = String.valueOf((double)Math.round(Double.valueOf(vals[23])*windcon*10)/10) + " " 
					+ JumpConstants.WND[wndp];
			_wind_dir = vals[22] + "\u00b0";
		}
		
		// Zero or blank speeds are hidden rather than shown as "0". Every row hidden below is first
		// made visible, because a recycled row may have hidden it for an earlier entry.
		for (View row : new View[] {holder.avg_spd, holder.avg_spd_label, holder.notes, holder.note_label,
				holder.note_div, holder.max_spd, holder.max_spd_label, holder.land_dist, holder.land_dist_label,
				holder.mal_label, holder.mal, holder.plane_label, holder.planes}) {
			row.setVisibility(View.VISIBLE);
		}
		if(vals[15].equals("0") || vals[15].equals("") || vals[15].equals("0.0")){
			holder.avg_spd.setVisibility(View.GONE);
			holder.avg_spd_label.setVisibility(View.GONE);
		}
		if(vals[28].equals("")){
			holder.notes.setVisibility(View.GONE);
			holder.note_label.setVisibility(View.GONE);
			holder.note_div.setVisibility(View.GONE);
		}
		
		if(vals[16].equals("0") || vals[16].equals("") || vals[16].equals("0.0")){
			holder.max_spd.setVisibility(View.GONE);
			holder.max_spd_label.setVisibility(View.GONE);
		}
		// Only the first space-separated token is checked, so both "" and any value starting with
		// a space hide the distance rows.
		if(vals[21].split(" ")[0].equals("")){
			holder.land_dist.setVisibility(View.GONE);
			holder.land_dist_label.setVisibility(View.GONE);
		}
		String _land = vals[20];
		String _land_dist = vals[21];
		String _gust_spd = String.valueOf((double)Math.round(Double.valueOf("0"+vals[24])*windcon*10)/10)
				+ " " + JumpConstants.WND[wndp];
		String _mal_desc = vals[29];
		String _notes = vals[28];
		String _planes = vals[12];
		
		// Gust and reserve rows are reset to visible here, for the same recycling reason as the
		// loop above, before their own checks run.
		holder.gust_spd.setVisibility(View.VISIBLE);
		holder.gust_spd_label.setVisibility(View.VISIBLE);
		
		if(vals[24].equals("0.0") || vals[24].equals("") || vals[24].equals("0")){
			holder.gust_spd.setVisibility(View.GONE);
			holder.gust_spd_label.setVisibility(View.GONE);
		}
		holder.reserve.setVisibility(View.VISIBLE);
		holder.reserve_label.setVisibility(View.VISIBLE);
		
		// Zero in field 14 hides the reserve rows, while the reserve text itself is built from
		// fields 8 and 10.
		if(vals[14].equals("0") || vals[14].equals("0.0")){
			holder.reserve.setVisibility(View.GONE);
			holder.reserve_label.setVisibility(View.GONE);
		}

		if(vals[13].equals("0")){
			holder.mal_label.setVisibility(View.GONE);
			holder.mal.setVisibility(View.GONE);
		}
		if(vals[16].equals("")){
			holder.max_spd_label.setVisibility(View.GONE);
			holder.max_spd.setVisibility(View.GONE);
		}
		if(vals[15].equals("")){
			holder.avg_spd_label.setVisibility(View.GONE);
			holder.avg_spd.setVisibility(View.GONE);
		}
		// Field 17 set to "1" hides the plane rows and tags the type, matching the " B.A.S.E."
		// suffix that header titles get from the same field.
		if(vals[17].equals("1")){
			holder.plane_label.setVisibility(View.GONE);
			holder.planes.setVisibility(View.GONE);
			_type += " B.A.S.E.";
		}
		
		holder.date.setText(_date);
		holder.type.setText(_type + _addnightvid);
		holder.place.setText(_place);
		holder.exit_alt.setText(_exit_alt);
		holder.open_alt.setText(_open_alt);
		holder.delay.setText(_delay);
		holder.avg_spd.setText(_avg_spd);
		holder.max_spd.setText(_max_spd);
		holder.wind_spd.setText(_wind_spd);
		holder.wind_dir.setText(_wind_dir);
		holder.land.setText(_land);
		holder.land_dist.setText(_land_dist);
		holder.gust_spd.setText(_gust_spd);
		holder.planes.setText(_planes);
		holder.notes.setText(_notes);
		holder.main.setText(_main);
		holder.reserve.setText(_res);
		holder.mal.setText(_mal_desc);
		
		return convertView;
	}

	/**
	 * Neither the detail panel nor any child row can be selected as a list item.
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}


}
