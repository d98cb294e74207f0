/*
 * Holds unit label arrays, string keys, landing type names and conversion factors as static
 * fields, plus two temperature conversions that round to one decimal place.
 */
package quavodex.divebuddy;

public class JumpConstants {
    public static String[] AREA = new String[]{"ft\u00b2","m\u00b2"};
    public static String[] WT = new String[]{"lbs","kg"};
    public static String[] WND = new String[]{"MPH", "kts", "m/s"};
    public static String[] SPD = new String[]{"MPH", "km/h"};
    public static String[] TEMP = new String[]{"\u00b0F", "\u00b0C"};
    public static String[] ALT = new String[]{"ft","m"};
    public static String[] LAND = new String[]{"ft","yds","in","m","cm"};

    public static String AREA_PREF = "area_pref";
    public static String WT_PREF = "wt_pref";
    public static String WND_PREF = "wnd_pref";
    public static String SPD_PREF = "spd_pref";
    public static String TEMP_PREF = "temp_pref";
    public static String ALT_PREF = "alt_pref";
    public static String PREV_LOG = "prev_log";
    public static String ALARM_RINGTONE = "alarm_ringtone";
    public static String HOME_DZ_NAME = "home_dz_name";
    public static String HOME_DZ_LAT = "home_dz_lat";
    public static String HOME_DZ_LONG = "home_dz_long";
    public static String JUMPER_WEIGHT = "jump_wt";
    public static String JUMPER_AGE = "jump_age";

    public static String[] LANDING_TYPES = new String[]{"Standup","Swoop","PLF","Hard","Water"};

    //Conversions
    public static double FEET_TO_METERS = 0.3048;
    /**
     * Each factor multiplies a value in the first unit to give the second, and dividing goes back:
     * 10 MPH × 0.44704 = 4.47 m/s.
     */
    public static double MPH_TO_KTS = 0.868976242;
    public static double MPH_TO_KMH = 1.60934;
    public static double MPH_TO_MS = 0.44704;
    public static double LBS_TO_KG = 0.453592;
    public static double FT2_TO_M2 = 0.092903;

    //Meteorology
    public static double tempCtoF(double temp){
        // Rounds to tenths by rounding ten times the value: 37 °C gives 98.6 °F.
        double f = 1.8 * temp + 32;
        return (Math.round(f * 10)) / 10.0;
    }

    public static double tempFtoC(double temp){
        // 100 °F gives 37.777…, which rounds to 37.8 °C.
        double c = (temp - 32)/1.8;
        return Math.round(c * 10) / 10.0;
    }
}
