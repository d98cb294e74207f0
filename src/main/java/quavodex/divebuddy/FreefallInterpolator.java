package quavodex.divebuddy;

import android.view.animation.Interpolator;

public class FreefallInterpolator implements Interpolator
{
	int spd;
	double duration;
	int st_alt;
	double grav = 32.174;
	double tlim;
	double rate;
	
	public FreefallInterpolator()
	{}
	
	/**
	 * Provides an animation interpolator based off of
	 * the elapsed freefall time for a given jump.
	 * 
	 * @param speed    Descent speed in mph once freefall acceleration stops
	 * @param dur      Animation duration in MILLISECONDS
	 * @param alt      Starting altitude
	 * @param lim      Time at which freefall acceleration stops
	 */
	public FreefallInterpolator(int speed, int dur, int alt, double lim)
	{
		spd = speed;
		// The duration in seconds, fraction kept; 2500 ms gives 2.5.
		duration = dur/1000.0;
		// Converts g from ft/s² to miles per hour per second: 32.174/5280*3600 ≈ 21.94; it is not
		// read anywhere else.
		rate = (grav / 5280) * 3600;
		// Converts the acceleration cutoff into a fraction of the animation; lim 10 s with dur
		// 20000 gives 0.5.
		tlim = lim / duration;
		st_alt = alt;
	}
	
	
	@Override
	public float getInterpolation(float t) 
	{
		//Determine y at time t, and compare y to drop before freefall.
		float result = 0f;
		if (t < tlim)
		{
			double t2 = (t*duration);
			double a = (-1 * grav) * (t2*t2) * .5;
			result = 1.0f - (float)((a + st_alt)/st_alt);
		} else {
			double t2 = (tlim*duration); 
			double height = (-1 * grav) * (t2*t2) * .5;
			height += st_alt;
			// Converts mph to ft/s; 120 mph gives 176 and 100 mph 146.67.
			double motion = -(spd * 5280)/3600.0;
			// Past tlim, the drop is linear at terminal speed from the height reached at the
			// cutoff; the result is the fraction of st_alt fallen and can exceed 1.
			result = (1.0f - (float)(((t-tlim)*duration*motion + height)/(st_alt)));
		}
		return result;
	}
}
