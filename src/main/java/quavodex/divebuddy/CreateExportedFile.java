package quavodex.divebuddy;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TimeZone;

public class CreateExportedFile {
    DatabaseHelper helper;

    public CreateExportedFile() {

    }

    /**
     * Create exported file
     * @param context Application context
     */
    public boolean createFile(Context context) throws IOException {
        ArrayList<String> jdata = new ArrayList<String>(); //data

        //column titles of the exported file
        String data = "JUMP_NO,DATE,EXIT_ALT,OPEN_ALT,DELAY,PLACE,TYPE,MAIN_PARA_MAKE,RESERVE_PARA_MAKE,MAIN_SIZE," +
                "RESERVE_MAKE,AIRCRAFT_TYPE,AIRCRAFT,MALFUNCTION,CUTAWAY,AVG_SPD,MAX_SPD,BASE," +
                "WINGSUIT_MAKE,NO_PEOPLE,LANDING,DIST_TGT,WIND_DIR," +
                "WIND_SPD,GUST_SPD,NO_POINTS,TEAM,LT_VAR,NOTES,MAL_DESC,VIDEO,NIGHT\n";
        try {
            helper = DatabaseHelper.getInstance(context);
            // Each row holds fields separated by ';'; the titles above follow the same column
            // order.
            jdata = helper.getData(); //get data (note, the data is in the format ";", instead of ","!)

            for (int i = 0; i < jdata.size(); i++) {
                // Every field is quoted (a quote in it doubled), so a field that contains a comma
                // stays in its own column.
                data += "\"" + jdata.get(i).replaceAll("\"", "\"\"").replaceAll(";", "\",\"") + "\"\n"; //need to add new line to preserve format for import
            }
        } catch (Exception e) { //if an error occurs, return false
            return false;
        }

        String folder = Environment.getExternalStorageDirectory().toString(); //get SD card directory
        File dir = new File(folder + "/skydiving_logs"); // create a new directory as file object
        // Fails quietly if the directory cannot be made; the FileOutputStream below then throws.
        dir.mkdirs(); // create the directory if it does not exist
        String fname = "log_export.csv"; //set the file name
        File file = new File(dir, fname); // create a new file object

        if (file.exists()){ //if the file exists, delete it to avoid any conflicts
            file.delete();
        }

        boolean result = false;
        try {
            FileOutputStream outstream = new FileOutputStream(file); //create the writer

            // and write the data to it
            outstream.write(data.getBytes("UTF-8"));
            outstream.close();

            result = true;
        } catch (IOException e) { //handle errors
            e.printStackTrace();
            result = false;
        }
        return result;
    }
    /**
     * Create exported file compatible with Paralog
     * @param context Application context
     */
    public boolean createParalogFile(Context context) throws IOException {
        ArrayList<String> jdata = new ArrayList<String>(); //data

        //column titles of the exported file
        String data = "Jump,Date,Exit [ft],Open [ft],Delay [s],Total,Vmax [mph],Vavg [mph],Fallrate,Profile,Place,Aircraft,Type,Landing,Wind [mph/°],Size,Points,Team,Equipment,Malfunction,Note,Signed,Image,Movie\n";
        try {
            helper = DatabaseHelper.getInstance(context);
            jdata = helper.getData(); //get data (note, the data is in the format ";")

            for (int i = 0; i < jdata.size(); i++) {
                TimeZone tz = TimeZone.getDefault();
                // The offset is taken at epoch + 15 ms and then truncated to whole hours, so a
                // UTC+2 zone gives 12 - 2 = "10".
                long tof = tz.getOffset(15); //timezone offset in milliseconds
                tof /= 3600000; //convert to hours
                String hourPrint = String.valueOf(12-tof); //set hour accordingly
                // A negative offset gives values such as "13" or "14"; only a single digit gets
                // padded.
                if (hourPrint.length() < 2) { //always have two digits in the hour
                    hourPrint = "0" + hourPrint;
                }

                String nTime = hourPrint + ":00:00";
                String jumpInfo = jdata.get(i);
                // The date is read as m/d/yyyy, e.g. "3/7/2015" becomes "2015-03-07T10:00:00Z".
                // Any other layout throws, and the whole export returns false.
                String dat = jumpInfo.split(";")[1]; //get date

                //must be in the format yyyy-mm-ddThh:mm:ssZ
                String[] cdat = dat.split("/"); //get current date
                String ndate = cdat[2] + "-"; //reformat it in the proper format
                if (cdat[0].length() > 1) { //always have two digits in the month
                    ndate += cdat[0] + "-";
                } else {
                    ndate += "0" + cdat[0] + "-";
                }
                if (cdat[1].length() > 1) { //always have two digits in the day
                    ndate += cdat[1] + "T";
                } else {
                    ndate += "0" + cdat[1] + "T";
                }

                //actually set the time
                ndate += nTime + "Z";

                String mal = ""; //set up malfunction data
                // Field indices: 13 malfunction, 14 cutaway, 17 base, 29 malfunction description,
                // 30 video, 31 night.
                String type = jdata.get(i).split(";")[6]; //jump type (jdata order not the same as the titles above)
                if (jdata.get(i).split(";")[13].equals("1")) { //display malfunctions only if any happened
                    mal += jdata.get(i).split(";")[29];
                    if (jdata.get(i).split(";")[14].equals("1")) {
                        mal += " (reserve)";
                    }
                }

                ArrayList<String> adds = new ArrayList<String>();
                String adder = "";
                if (jdata.get(i).split(";")[31].equals("1")) {
                    adds.add("night");
                }

                if (jdata.get(i).split(";")[30].equals("1")) {
                    adds.add("video");
                }

                if (jdata.get(i).split(";")[17].equals("1")) {
                    type += " B.A.S.E.";
                }

                //join the addons with commas
                for (int j = 0; j < adds.size(); j++) {
                    adder += adds.get(j);
                    // A comma goes only between items, e.g. ["night","video"] gives "night,
                    // video".
                    if ((j + 1) <= adds.size() - 1) {
                        adder += ", ";
                    }
                }

                if (adds.size() > 0) {
                    type += " (" + adder + ")";
                }

                data += "\"" + jdata.get(i).split(";")[0] + "\",\"" + ndate + "\",\"" + jdata.get(i).split(";")[2]
                        + "\",\"" + jdata.get(i).split(";")[3] + "\",\"" + jdata.get(i).split(";")[4] + "\",\"" + //total is left empty
                        "" + "\",\"" + jdata.get(i).split(";")[16] + "\",\""+
                        jdata.get(i).split(";")[15] + "\",\""+
                        "Manual\",\"" + //profile is left empty
                        "" + "\",\"" + jdata.get(i).split(";")[5] + "\",\"" +
                        jdata.get(i).split(";")[12] + "\",\""+
                        type + "\",\"" + jdata.get(i).split(";")[20] + "\",\"" +
                        //wind speed rounded to whole numbers, then direction
                        String.valueOf((int)Math.round(Double.valueOf(jdata.get(i).split(";")[23])))+"/"+
                        jdata.get(i).split(";")[22] + "\",\"" +
                        jdata.get(i).split(";")[19] + "\",\"" +
                        jdata.get(i).split(";")[25] + "\",\"" + //team
                        (jdata.get(i).split(";")[26].equals("0.0") ? "" : jdata.get(i).split(";")[26]) + "\",\"" +
                        jdata.get(i).split(";")[7] + " " + jdata.get(i).split(";")[9] +
                        (jdata.get(i).split(";")[14].equals("1") ? ", " + jdata.get(i).split(";")[8] + " " + jdata.get(i).split(";")[10] : "") + "\",\"" +
                        mal + "\",\"" +
                        jdata.get(i).split(";")[28] + "\",\"" + "" + "\",\"" +
                        "" + "\",\"" + "" + "\"";

                if (i != (jdata.size() - 1)) { //new line only between records
                    data += "\n";
                }
            }
        } catch (Exception e) { //if an error occurs, return false
            return false;
        }

        String folder = Environment.getExternalStorageDirectory().toString(); //get SD card directory
        File dir = new File(folder + "/skydiving_logs"); // create a new directory as file object
        dir.mkdirs(); // create the directory if it does not exist
        String fname = "paralog_export.csv"; //set the file name
        File file = new File(dir, fname); // create a new file object

        if (file.exists()) { //if the file exists, delete it to avoid any conflicts
            file.delete();
        }

        boolean result = false;
        try {
            FileOutputStream outstream = new FileOutputStream(file); //create the writer

            // and write the data to it
            outstream.write(data.getBytes("UTF-8"));
            outstream.close();
            result = true;
        } catch (IOException e) { //handle errors
            e.printStackTrace();
            result = false;
        }
        return result;
    }
}
