/*
 * Shows the stored log records in an expandable list and lets the user go to a record by its
 * number. onCreate reads the records through DatabaseHelper, takes each record's number from field
 * 0, saves the last one as "lastJumpNum" in shared preferences and builds all listeners.
 * onCreateView then builds titles and the adapter and attaches those listeners, so it relies on
 * onCreate having run first. The expand and collapse listeners keep at most one group open and
 * share the expanded flag with a touch listener that blocks list drags. While resumed, a
 * "log_update" broadcast reloads the records and replaces the adapter.
 */
package quavodex.divebuddy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

public class LogsDisplay extends Fragment{


	/**
	 * Raw records, each a semicolon-delimited string whose field 0 is its number; it starts empty
	 * so onCreateView sees an empty list rather than null.
	 */
	private ArrayList<String> loglist;
    /**
     * Record numbers in record order; the go-to search treats the first as the lowest and the last
     * as the highest.
     */
    private ArrayList<Integer> jumpnumbers;
    private ExpandableListView expandv;
    /**
     * True while a group is open; set by the expand listener, cleared by the collapse listener and
     * read by the touch listener.
     */
    private boolean expanded;
    
    private ExpandableListView.OnGroupCollapseListener onGroupCollapseListener;
    private ExpandableListView.OnGroupExpandListener onGroupExpandListener;
    
    private Button.OnClickListener goToListener;
    private TextView.OnEditorActionListener onEditorActionListener;
    private View.OnTouchListener onTouchListener; 
    private BroadcastReceiver broadcastReceiver;
	
	
		
	/**
	 * position is unused.
	 */
	public static LogsDisplay newInstance(int position){
		LogsDisplay lf = new LogsDisplay();
		return lf;
	}
	
    public LogsDisplay(){
    	loglist = new ArrayList<String>();
        expanded = false;
	}
    
    @Override
    public void onCreate(Bundle savedInstance){
        super.onCreate(savedInstance);

        // The database is created if needed before it is opened, and the helper is closed after
        // each step; an IOException during creation is rethrown as an unchecked Error.
        DatabaseHelper helper = DatabaseHelper.getInstance(getActivity().getApplicationContext());
        try{
        	helper.createDatabase();
        } catch (IOException ioe) {
            throw new Error("Unable to create DB");
        } finally{
        	helper.close();
        }

        try {
        	helper.openDatabase();
        } catch(SQLiteException sqle){
        	throw sqle;
        } finally{
        	helper.close();
        }
        
        loglist = helper.getData();
        
        jumpnumbers = new ArrayList<Integer>();
        
		for(int i=0; i<loglist.size();i++){ 
			// Integer.valueOf throws for a record whose first field is not an integer, so every
			// record must start with its number.
			jumpnumbers.add(Integer.valueOf(loglist.get(i).split(";")[0]));
		}

	    SharedPreferences settings = getActivity().getSharedPreferences("diveBuddyWeatherPrefs", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editsettings = settings.edit();
	    // Saved only when there is at least one record; an empty log leaves any earlier value in
	    // place.
	    if(jumpnumbers.size()>0)editsettings.putInt("lastJumpNum", jumpnumbers.get(jumpnumbers.size()-1));
	    editsettings.commit();
	    
        onGroupExpandListener = new ExpandableListView.OnGroupExpandListener(){
            @Override
            public void onGroupExpand(int groupPosition){
                //collapse all other views
                ExpandableListView elv = (ExpandableListView)getView().findViewById(R.id.log_items);
                int count = elv.getCount();
                
                for (int i=0; i<count; i++){
                    if(i!=groupPosition){
                        elv.collapseGroup(i);              
                    }
                }
                elv.setSelection(groupPosition);
                elv.setOnTouchListener(onTouchListener);
                expanded = true;
            }   
        }; 
        onGroupCollapseListener = new ExpandableListView.OnGroupCollapseListener(){
            @Override
            public void onGroupCollapse(int groupPosition){
               ((ExpandableListView)getView().findViewById(R.id.log_items)).setOnTouchListener(null);
               expanded = false;
            }
        };
        onTouchListener = new View.OnTouchListener(){
	    	@Override
			public boolean onTouch(View v, MotionEvent event){
	    		// Only move events are consumed, and only while a group is open, so taps still
	    		// reach the list but it cannot scroll away from the open panel.
	    		return ((expanded)&&(event.getAction()==MotionEvent.ACTION_MOVE));
	    	}
	    };
        onEditorActionListener = new TextView.OnEditorActionListener(){
        	@Override
        	public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
        		boolean handled = false;
        		// The keyboard's Go action clicks the go-to button, so both paths run the same
        		// search.
        		if(actionId == EditorInfo.IME_ACTION_GO){
        			((Button)getView().findViewById(R.id.submit_go_to)).callOnClick();
        			handled = true;
        		}
        		return handled;
        		
        	}
        };
        goToListener = new View.OnClickListener() {	
        	@Override
			public void onClick(View v) {
        		
				EditText goTo = (EditText)getView().findViewById(R.id.go_to_number);
				int index = 0;
				// With no records nothing happens; a blank field goes to the first record.
				if(jumpnumbers.size()>0){
					String numb = goTo.getText().toString();
					if(numb.equals("")&& jumpnumbers.size()>0) numb = jumpnumbers.get(0).toString();
	
					// A sign alone or a number past an int's range names no jump: nothing to go to.
					try { Integer.valueOf(numb); } catch (NumberFormatException e) { return; }
					// A number inside the range but missing from the list goes to the nearest lower
					// logged jump.
					if((Integer.valueOf(numb) >= jumpnumbers.get(0)) 
						&& Integer.valueOf(numb) <= jumpnumbers.get(jumpnumbers.size()-1)){
						// With numbers [1, 2, 5, 8], input 4 is in range but absent, so the loop
						// tries 4, 3 and then 2 and picks index 1; input 10 picks index 3 and
						// input 0 picks index 0.
						index = jumpnumbers.indexOf(Integer.valueOf(numb));
						if(index < 0){
							for(int i=Integer.valueOf(numb);
								i>=jumpnumbers.get(0); i--){
								if(jumpnumbers.contains(i)){
									index = jumpnumbers.indexOf(i);
									break;
								}
							}
						}
					} else if(Integer.valueOf(numb)> jumpnumbers.get(jumpnumbers.size()-1)){
							index = jumpnumbers.size()-1;
					} else if(Integer.valueOf(numb)< jumpnumbers.get(0)){
						index = 0;
					}
					((ExpandableListView)getView().findViewById(R.id.log_items)).setSelection(index);
					((ExpandableListView)getView().findViewById(R.id.log_items)).expandGroup(index);
				}
			}
		};
        
    }
    

    @Override
    public void onStart(){
        super.onStart();
    }
    
    @Override
    public void onResume(){
        super.onResume();
        // A "log_update" broadcast reloads the data and rebuilds the adapter. The receiver is
        // registered on every resume and unregistered on pause.
        IntentFilter intfil = new IntentFilter("log_update"); 
        
        // Reloads exactly as onCreate does, then rebuilds the titles by the same rules as
        // onCreateView, so the two title builders must be kept alike; it uses expandv, which
        // onCreateView sets.
        broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

		        DatabaseHelper helper=null;
		        try {
		        	helper = DatabaseHelper.getInstance(context.getApplicationContext());
		        } catch (Exception e) {
					e.printStackTrace();
				}
		        try{
		        	helper.createDatabase();
		        } catch (IOException ioe) {
		            throw new Error("Unable to create DB");
		        } finally{
		        	helper.close();
		        }
		        
		        try {
		        	helper.openDatabase();
		        } catch(SQLiteException sqle){
		        	throw sqle;
		        } finally{
		        	helper.close();
		        }
		        
				loglist = helper.getData();
				
		        jumpnumbers = new ArrayList<Integer>();
		        
				for(int i=0; i<loglist.size();i++){ 
					jumpnumbers.add(Integer.valueOf(loglist.get(i).split(";")[0]));
				}
		        ArrayList<String> data_det = new ArrayList<String>();
		        ArrayList<String> data_head = new ArrayList<String>();
		        
		        String [] titles = new String[loglist.size()];

		        
		        for(int i=0; i<loglist.size(); i++){
		        	titles[i] = "#" + loglist.get(i).split(";")[0] + "      ";
		        	if(Integer.valueOf(loglist.get(i).split(";")[19])>1){
		        		titles[i] += loglist.get(i).split(";")[19] + "-way ";
		        	} else titles[i] += "Solo ";
		        	if(loglist.get(i).split(";")[31].equals("1")) titles[i]+="Night ";
		        	titles[i] += loglist.get(i).split(";")[6];
		        	if(loglist.get(i).split(";")[17].equals("1")) titles[i] += " B.A.S.E.";
		        	data_det.add(loglist.get(i));
		        	data_head.add(titles[i]);
		        }

			    // A new adapter replaces the old one rather than updating it in place.
			    LogExpandAdapter la = new LogExpandAdapter(expandv, getActivity(), data_head, data_det);
			    expandv.setAdapter(la);	

			    SharedPreferences settings = context.getSharedPreferences("diveBuddyWeatherPrefs", Context.MODE_PRIVATE);
			    SharedPreferences.Editor editsettings = settings.edit();
			    if(jumpnumbers.size()>0)editsettings.putInt("lastJumpNum", (jumpnumbers.get(jumpnumbers.size()-1)));
			    editsettings.commit();

			}
		};
        getActivity().registerReceiver(broadcastReceiver, intfil); 
    }

    @Override
    public void onPause(){
        super.onPause();
        // Each resume makes a new receiver, so the field always holds the one registered most
        // recently and this call removes it.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

        ArrayList<String> data_det = new ArrayList<String>();
        ArrayList<String> data_head = new ArrayList<String>();
        
        String [] titles = new String[loglist.size()];

        for(int i=0; i<loglist.size(); i++){
        	// A record numbered 12 with count 4 in field 19, "1" in field 31 and text T in field 6
        	// gets the title "#12      4-way Night T"; a "1" in field 17 appends " B.A.S.E.".
        	titles[i] = "#" + loglist.get(i).split(";")[0] + "      ";
        	if(Integer.valueOf(loglist.get(i).split(";")[19])>1){
        		titles[i] += loglist.get(i).split(";")[19] + "-way ";
        	} else titles[i] += "Solo ";
        	if(loglist.get(i).split(";")[31].equals("1")) titles[i]+="Night ";
        	titles[i] += loglist.get(i).split(";")[6];
        	if(loglist.get(i).split(";")[17].equals("1")) titles[i] += " B.A.S.E.";
        	data_det.add(loglist.get(i));
        	data_head.add(titles[i]);

        }
        
		// Inflated with the container for layout parameters but not attached, as a fragment's view
		// must be; expandv is kept so the broadcast receiver can swap the adapter.
		View v = inflater.inflate(R.layout.log_list, container, false);
	    ExpandableListView ev = (ExpandableListView) v.findViewById(R.id.log_items);
	    expandv = ev;
	    LogExpandAdapter la = new LogExpandAdapter(ev, getActivity(), data_head, data_det);
	    ev.setAdapter(la);
	    ev.setOnGroupExpandListener(onGroupExpandListener);
	    ev.setOnGroupCollapseListener(onGroupCollapseListener);

	    ev.setFastScrollEnabled(true);
	    

        v.findViewById(R.id.submit_go_to).setOnClickListener(goToListener);
        ((EditText)v.findViewById(R.id.go_to_number)).setOnEditorActionListener(onEditorActionListener);

        
	    return v;
	}
	
}
