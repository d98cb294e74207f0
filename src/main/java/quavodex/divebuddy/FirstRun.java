/*
 * Steps the user through an 18-stage introduction, showing the entry at index part of the intros
 * string array and, for stages 1 to 16, the drawable imgres[part]. At stages 0 and 17 the image is
 * hidden. Next and previous move part by one step while keeping it between 0 and 17. Skip, or Next
 * on the last stage, starts MainActivity and finishes this activity, and every finish records
 * firstRun as false in the diveBuddyWeatherPrefs preferences.
 */
package quavodex.divebuddy;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class FirstRun extends Activity
{
	/**
	 * Index of the current stage, kept between 0 and 17 by both buttons.
	 */
	int part = 0;
	/**
	 * Indexed by part; the zero entries at both ends are never passed to setImageResource because
	 * stages 0 and 17 have no image.
	 */
	int[] imgres = {0,R.drawable.intro_1,R.drawable.intro_2,R.drawable.intro_3,
			R.drawable.intro_4,R.drawable.intro_5,R.drawable.intro_6,R.drawable.intro_7,
			R.drawable.intro_8,R.drawable.intro_9,R.drawable.intro_10,
			R.drawable.intro_11,R.drawable.intro_12,R.drawable.intro_13,
			R.drawable.intro_14,R.drawable.intro_15,R.drawable.intro_16,0};
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.intro_layout);
        ((TextView) this.findViewById(R.id.tut_text)).
    	          setText(getResources().getStringArray(R.array.intros)[0]);
        ((Button) this.findViewById(R.id.intro_next)).
                  setOnClickListener(nextlisten);
        ((Button) this.findViewById(R.id.intro_prev)).
                  setOnClickListener(prevlisten);
        ((Button) this.findViewById(R.id.intro_skip)).
                  setOnClickListener(skiplisten);
    }
	
	@Override
	public void finish() {
		SharedPreferences s_prefs = this.getSharedPreferences("diveBuddyWeatherPrefs", MODE_PRIVATE);
		SharedPreferences.Editor editor = s_prefs.edit();
		editor.putBoolean("firstRun", false);
		// commit writes synchronously, so the flag is stored before the activity goes away.
		editor.commit();
		super.finish();
	}
	
	
	View.OnClickListener skiplisten = new View.OnClickListener() {
		@Override
		public void onClick(View v) 
		{                   
		    Intent intent = new Intent(getApplicationContext(),
		    		                   MainActivity.class);
			startActivity(intent);
			finish();
		}
	};
	
	View.OnClickListener nextlisten = new View.OnClickListener() {
		@Override
		public void onClick(View v) 
		{
			// At the last stage Next leaves the introduction instead of moving forward.
			if(part == 17) {
		        Intent intent = new Intent(getApplicationContext(),
			                               MainActivity.class);
		        startActivity(intent);
		        finish();
			} else {
			    // Caps the index at 17, so when part is 16 it becomes 17 and the stage 17 branch
			    // below hides the image.
			    if((part + 1) < 18)
			    	{part++;}
		        if(part != 0 && part != 17)
		        	{((ImageView) findViewById(R.id.tut_image)).
		            	                setImageResource(imgres[part]);}
		        if (part == 17){
		        	((ImageView) findViewById(R.id.tut_image)).
                	                setImageDrawable(null);
		        	((ImageView) findViewById(R.id.tut_image)).
		                            setVisibility(View.GONE);
		        } else {
		        	((ImageView) findViewById(R.id.tut_image)).
                                    setVisibility(View.VISIBLE);
		        }
		        ((TextView) findViewById(R.id.tut_text)).
	        	       setText(getResources().getStringArray(R.array.intros)[part]);
			}
		}
	};
	
	
	View.OnClickListener prevlisten = new View.OnClickListener() {
		@Override
		public void onClick(View v) 
		{
			// Does not go below zero, so pressing previous at stage 0 just shows stage 0 again.
			if((part - 1) >= 0)
				{part--;}
			
			if(part == 0){
		    	  ((ImageView) findViewById(R.id.tut_image)).
                                       setImageDrawable(null);
                  ((ImageView) findViewById(R.id.tut_image)).
                                    setVisibility(View.GONE);
		    } else {
		    	  ((ImageView) findViewById(R.id.tut_image)).
                                    setVisibility(View.VISIBLE);
		    }
			// Stages 0 and 17 have no drawable, so the image is only changed for 1 to 16.
			if(part != 0 && part != 17)
			{((ImageView) findViewById(R.id.tut_image)).
			            setImageResource(imgres[part]);}
			
			((TextView) findViewById(R.id.tut_text)).
			           setText(getResources().getStringArray(R.array.intros)[part]);
		}
	};

}
