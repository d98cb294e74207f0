/*
 * Tests the Weather screen, drawer position 1, with HTTP requests routed through a local server
 * set as the process-wide HTTP proxy. Location comes from fixes simulated on the shadow
 * LocationManager. The location spinner chooses current location (0), home drop zone (1), a typed
 * location (2) or one of up to three recents (3 to 5). AsyncTasks normally run inline, so results
 * are on screen after idling. Some tests swap in a background or holding executor, or the gate
 * proxy, to reorder, delay or fail requests, then check that late or failed answers do not replace
 * what is shown.
 */
package quavodex.divebuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import standin.WeatherStandIn;

/** The Weather screen against the weather stand-in (stubs/weather), reached as the HTTP proxy. */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    /**
     * Serves the weather responses; setUp starts it on a free port, chosen by passing 0.
     */
    HttpServer server;
    /**
     * Set only by gate and null otherwise, which tearDown checks.
     */
    HttpServer gate;
    /**
     * Request URIs seen by the gate, in arrival order; the gate's pool threads write it while the
     * test thread reads it, hence a copy-on-write list.
     */
    final List<String> asked = new CopyOnWriteArrayList<String>();
    /**
     * A clone of the system properties taken before any are changed, so tearDown can restore the
     * proxy settings for the next test.
     */
    Properties saved;
    SharedPreferences prefs;
    LocationManager lm;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = WeatherStandIn.start(0, "stubs/weather");
        saved = (Properties) System.getProperties().clone();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // a device calls onItemSelected only from layout, not again inside setSelection
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // Runs each AsyncTask on the calling thread, so a fetch and its UI update are done once
        // the looper idles.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        Context app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("diveBuddyWeatherPrefs", Context.MODE_PRIVATE);
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    @After
    public void tearDown() {
        server.stop(0);
        if (gate != null) gate.stop(0);
        // System properties are process-wide; restoring them keeps one test's proxy port from
        // leaking into the next.
        System.setProperties(saved);
    }

    /** Puts a proxy between the app and the stand-in: what refuse matches fails, what hold matches waits for open. */
    private void gate(final Predicate<String> refuse, final Predicate<String> hold, final CountDownLatch open) throws Exception {
        // Forwarded requests go through the server the same way the app's own do, as an HTTP
        // proxy.
        final Proxy standIn = new Proxy(Proxy.Type.HTTP, server.getAddress());
        gate = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gate.createContext("/", ex -> {
            String uri = ex.getRequestURI().toString();
            asked.add(uri);
            try {
                // A held request blocks its pool thread until the latch opens; open may be null
                // only when hold never matches.
                if (hold.test(uri)) open.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            if (refuse.test(uri)) {
                // 502 with a length of -1 sends no body, so the app sees a failed fetch.
                ex.sendResponseHeaders(502, -1);
            } else {
                // As a proxy, the gate receives the absolute URI, so it can open it again directly
                // through the server.
                byte[] body = ex.getRequestURI().toURL().openConnection(standIn).getInputStream().readAllBytes();
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        // A cached pool gives each request its own thread, so one held request does not stall the
        // others.
        gate.setExecutor(Executors.newCachedThreadPool());
        gate.start();
        // Called after setUp, this points the app at the gate instead of the server; tearDown
        // stops it.
        System.setProperty("http.proxyPort", String.valueOf(gate.getAddress().getPort()));
    }

    private View openWeather() {
        main = AppDriver.launchMain();
        AppDriver.pick(main, 1);
        return AppDriver.shown(main).getView();
    }

    private void storeChicagoAsHomeDz() {
        // Latitude and longitude are stored as raw long bits, the form the app reads them back in.
        prefs.edit().putString(JumpConstants.HOME_DZ_NAME, "Skydive Chicago")
                .putLong(JumpConstants.HOME_DZ_LAT, Double.doubleToRawLongBits(41.3981))
                .putLong(JumpConstants.HOME_DZ_LONG, Double.doubleToRawLongBits(-88.7938)).commit();
    }

    /** Skydive Chicago stored as the home DZ, then picked in the spinner. */
    private View openHomeDzWeather() {
        storeChicagoAsHomeDz();
        View w = openWeather();
        spin(w, 1);
        return w;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static Spinner spin(View root, int position) {
        Spinner sp = (Spinner) root.findViewById(R.id.weather_loc_pick);
        // Selection listeners and the fetches they start run on the looper, hence the idle before
        // returning.
        sp.setSelection(position);
        AppDriver.idle();
        return sp;
    }

    private void simulateFix() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.7793);   // downtown San Francisco
        fix.setLongitude(-122.4188);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        // A delivered fix reaches the screen's listener only once the looper runs.
        AppDriver.idle();
    }

    @Test
    public void currentLocationShowsNearestStationWithItsMetarAndLogoOpensBrowser() {
        View w = openWeather();
        simulateFix();

        assertEquals("Mission District,\n San Francisco, California", text(w, R.id.locName));
        assertEquals("62.4 \u00b0F", text(w, R.id.tempHold));
        assertEquals("Partly Cloudy", text(w, R.id.conditions));
        assertEquals(R.drawable.partlycloudy,
                shadowOf(((ImageView) w.findViewById(R.id.weathIcon)).getDrawable()).getCreatedFromResId());
        assertEquals("70\u00b0 (ENE)", text(w, R.id.wind_deg));
        assertEquals("12.0\n(18.0)\nMPH", text(w, R.id.windspd));
        assertEquals("Temp. (10000 ft): 27.4 \u00b0F", text(w, R.id.tempalt));
        assertEquals("Freefall windchill: 5.3 \u00b0F", text(w, R.id.fftemp));
        assertEquals("Canopy windchill: 38.0 \u00b0F", text(w, R.id.cftemp));
        // The update time comes from the served observation, not the clock, so it is fixed.
        assertEquals("Last Updated on June 27, 5:27 PM", text(w, R.id.updateinfo));
        // nearest METAR to the station: KSFO (KOAK is also within 50 miles)
        assertEquals("52.0 \u00b0F", text(w, R.id.dewpoint));
        assertEquals("10.0 nm", text(w, R.id.visib));
        assertEquals("29.94 in. Hg", text(w, R.id.altimeter));
        assertEquals("Density Altitude: +200 ft", text(w, R.id.densalt));
        assertEquals("Few at 800 ft AGL\nBroken at 18000 ft AGL", text(w, R.id.cloud));
        assertEquals("KSFO", text(w, R.id.rawmet).substring(0, 4));

        w.findViewById(R.id.wunderLogo).performClick();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Clicking the logo opens a browser view intent on the weather site's host.
        assertEquals("www.wunderground.com", browser.getData().getHost());
    }

    @Test
    public void noLocationProviderShowsTheAlert() {
        // With both GPS and network providers off, opening the screen shows the no-location alert
        // instead of waiting for a fix.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        View w = openWeather();

        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("Dive Buddy was unable to retrieve your current location.",
                ((TextView) alert.findViewById(R.id.alert_no_loc_msg)).getText().toString());
        assertEquals("Unable to retrieve Location.", text(w, R.id.updateinfo));
    }

    @Test
    public void homeDzPickerRefusesSetWithoutPickAndDzNotFoundOpensSettings() {
        View w = openWeather();
        spin(w, 1);
        Dialog picker = ShadowDialog.getLatestDialog();

        // Set with nothing picked from the suggestions is refused with a toast and stores no name.
        picker.findViewById(R.id.dzsethome).performClick();
        assertEquals("You must select an autocompleted dropzone\n or click the \"DZ Not Found\" button",
                ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs.getString(JumpConstants.HOME_DZ_NAME, ""));

        // DZ Not Found sends the user to the settings fragment held in MainActivity.sett, to enter
        // the drop zone by hand.
        picker.findViewById(R.id.dz_not_found).performClick();
        AppDriver.idle();
        assertSame(MainActivity.sett, AppDriver.shown(main));
    }

    @Test
    public void cancelInTheHomeDzPickerKeepsTheCurrentLocationsWeather() {
        View w = openWeather();
        simulateFix();
        spin(w, 1);
        // Cancel returns the spinner to current location, and the later fix must still fill in
        // that location's weather.
        ShadowDialog.getLatestDialog().findViewById(R.id.dzcancel).performClick();
        AppDriver.idle();
        simulateFix();

        assertEquals(0, ((Spinner) w.findViewById(R.id.weather_loc_pick)).getSelectedItemPosition());
        assertEquals("Mission District,\n San Francisco, California", text(w, R.id.locName));
    }

    @Test
    public void homeDzPickedFromPartOfItsNameIsStoredAndItsWeatherShown() throws Exception {
        View w = openWeather();
        spin(w, 1);
        Dialog picker = ShadowDialog.getLatestDialog();
        customAutoComp dz = (customAutoComp) picker.findViewById(R.id.dz_name);

        dz.setText("anch");   // part of a word; filtered on the widget's filter thread
        // Filtering runs off the main thread, so the test polls up to 400 times, 5 ms apart, until
        // exactly one suggestion remains.
        for (int i = 0; i < 400 && dz.getAdapter().getCount() != 1; i++) {
            Thread.sleep(5);
            AppDriver.idle();
        }
        assertEquals(1, dz.getAdapter().getCount());
        // A suggestion carries the name, a semicolon, then the place; only the name is stored as
        // the home DZ.
        assertEquals("The Ranch Skydiving;Gardiner,NY ", dz.getAdapter().getItem(0));

        dz.showDropDown();   // what the focused field shows; Robolectric gives its window no focus
        AppDriver.idle();
        dz.setListSelection(0);
        AppDriver.idle();
        dz.performCompletion();
        picker.findViewById(R.id.dzsethome).performClick();
        AppDriver.idle();

        assertEquals("The Ranch Skydiving", prefs.getString(JumpConstants.HOME_DZ_NAME, ""));
        // Stored coordinates are compared exactly, with a delta of 0, after decoding the raw bits.
        assertEquals(41.6636, Double.longBitsToDouble(prefs.getLong(JumpConstants.HOME_DZ_LAT, 0)), 0);
        assertEquals(-74.1493, Double.longBitsToDouble(prefs.getLong(JumpConstants.HOME_DZ_LONG, 0)), 0);
        assertEquals("Home DZ - The Ranch Skydiving",
                ((Spinner) w.findViewById(R.id.weather_loc_pick)).getSelectedItem());
        assertEquals("Sandhill Road,\n Gardiner, New York", text(w, R.id.locName));
        // This station reports calm, shown as light and variable rather than a speed.
        assertEquals("Light & \n Variable", text(w, R.id.windspd));
        // KMGJ, not KPOU, is the nearer of the two airports
        assertEquals("Overcast at 1500 ft AGL", text(w, R.id.cloud));
    }

    @Test
    public void storedHomeDzShowsInChosenUnitsAndSwipeRefetches() {
        // Temperature 1 is °C, wind 1 knots and altitude 1 metres, as the strings below show.
        prefs.edit().putInt(JumpConstants.TEMP_PREF, 1).putInt(JumpConstants.WND_PREF, 1)
                .putInt(JumpConstants.ALT_PREF, 1).commit();
        View w = openHomeDzWeather();

        assertEquals("Ottawa Airport,\n Ottawa, Illinois", text(w, R.id.locName));
        assertEquals("8.7\n(13.9)\nkts", text(w, R.id.windspd));
        assertEquals("Temp. (3000 m): 6.6 \u00b0C", text(w, R.id.tempalt));
        assertEquals("Freefall windchill: -2.3 \u00b0C", text(w, R.id.fftemp));
        assertEquals("15.0 \u00b0C", text(w, R.id.dewpoint));
        assertEquals("Scattered at 1372 m AGL", text(w, R.id.cloud));
        assertEquals("Density Altitude: +375 m", text(w, R.id.densalt));

        ((TextView) w.findViewById(R.id.locName)).setText("");
        // The name was blanked first, so its return shows that the swipe's own fetch filled it in
        // again.
        swipe(w);
        assertEquals("Ottawa Airport,\n Ottawa, Illinois", text(w, R.id.locName));
    }

    /**
     * A downward drag of 380 px from near the top starts a pull-to-refresh; ACTION_UP ends the
     * gesture.
     */
    private static void swipe(View w) {
        View swipe = w.findViewById(R.id.refreshlay);
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 400, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 400, 0));
        AppDriver.idle();
    }

    @Test
    public void failedFetchShowsItsMessageOnTheMainThread() throws Exception {
        View w = openHomeDzWeather();
        // Binding and closing a socket yields a port with nothing listening, so the app's
        // connection through the proxy is refused.
        ServerSocket closed = new ServerSocket(0);
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        closed.close();
        ExecutorService background = Executors.newSingleThreadExecutor();
        // A real background thread makes the fetch run off the main thread, as on a device.
        ShadowPausedAsyncTask.overrideExecutor(background);

        swipe(w);
        background.shutdown();
        // Waits for the fetch to fail before idling, so its result is posted to the looper and
        // then shown.
        background.awaitTermination(30, TimeUnit.SECONDS);
        AppDriver.idle();
        assertEquals("Unable to retrieve weather. Please try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // The failed refresh leaves the earlier weather and the activity in place.
        assertEquals("Ottawa Airport,\n Ottawa, Illinois", text(w, R.id.locName));
    }

    private static void typeOtherLocation(View w, String place) {
        // Position 2 opens the dialog for typing another location.
        spin(w, 2);
        AlertDialog other = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) other.findViewById(R.id.other_loc_name)).setText(place);
        other.getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }

    @Test
    public void otherLocationBecomesRecentOneOfThreeAndARecentIsFetchedAgain() {
        prefs.edit().putString("recentLocs", "Perris, California, US;Eloy, Arizona, US;DeLand, Florida, US").commit();
        View w = openWeather();

        spin(w, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        // Cancelling the other-location dialog returns the spinner to current location.
        AppDriver.idle();
        Spinner sp = (Spinner) w.findViewById(R.id.weather_loc_pick);
        assertEquals(0, sp.getSelectedItemPosition());

        typeOtherLocation(w, "Denver, CO");

        assertEquals("Capitol Hill,\n Denver, Colorado", text(w, R.id.locName));
        // The new place is resolved to its full name and put first; DeLand, the oldest of the
        // three, drops off.
        assertEquals("Denver, Colorado, US;Perris, California, US;Eloy, Arizona, US", prefs.getString("recentLocs", ""));
        assertEquals("Recent 1: Denver, Colorado, US", sp.getSelectedItem());
        // Three fixed entries plus three recents.
        assertEquals(6, sp.getCount());

        // Position 5 is the third recent, Eloy.
        spin(w, 5);
        assertEquals("Eloy Municipal Airport,\n Eloy, Arizona", text(w, R.id.locName));

        // a place already among the recents moves to the front
        typeOtherLocation(w, "Perris, California");
        assertEquals("Perris, California, US;Denver, Colorado, US;Eloy, Arizona, US", prefs.getString("recentLocs", ""));
        assertEquals("Perris Valley Airport,\n Perris, California", text(w, R.id.locName));

        // a place the service doesn't know leaves the screen and the recents as they were
        typeOtherLocation(w, "Atlantis, Nowhere");
        // An unknown place leaves both the stored recents and the shown weather unchanged.
        assertEquals("Perris, California, US;Denver, Colorado, US;Eloy, Arizona, US", prefs.getString("recentLocs", ""));
        assertEquals("Perris Valley Airport,\n Perris, California", text(w, R.id.locName));
    }

    @Test
    public void altimeterRoundsUpIntoTheNextTenth() {
        View w = openWeather();
        typeOtherLocation(w, "London, United Kingdom"); // EGLL: Q1009, 29.7958 in
        assertEquals("29.80 in. Hg", text(w, R.id.altimeter));
    }

    @Test
    public void whenTheNearestStationFailsTooItIsAskedOnlyOnce() throws Exception {
        final AtomicInteger refused = new AtomicInteger();
        // The first five conditions requests are refused; other requests pass through to the
        // server.
        gate(uri -> uri.contains("/conditions/") && refused.incrementAndGet() <= 5, uri -> false, null);
        openWeather();
        simulateFix();
        // Counts the conditions requests the gate saw, to show the nearest station was not asked
        // again after it failed.
        int conditions = 0;
        for (String uri : asked) {
            if (uri.contains("/conditions/")) conditions++;
        }
        assertEquals(2, conditions); // the fix's own, then its nearest station's
        assertEquals("Unable to retrieve weather. Please try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedHomeDzFetchShowsNoStationNearTheCurrentLocation() throws Exception {
        storeChicagoAsHomeDz();
        View w = openWeather();
        simulateFix();
        // Refuses only requests carrying the home DZ's latitude, so only that fetch fails.
        gate(uri -> uri.contains("41.3981"), uri -> false, null);
        ((TextView) w.findViewById(R.id.locName)).setText("");
        spin(w, 1);
        // The failed home DZ fetch must not fill the name from the current location's nearest
        // station.
        assertEquals("", text(w, R.id.locName));
        assertEquals("Unable to retrieve weather. Please try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPlaceLeftWhileItsFetchRunsReplacesNeitherTheNextNorItsRefresh() throws Exception {
        prefs.edit().putString("recentLocs", "Denver, Colorado, US").commit();
        View w = openHomeDzWeather();
        CountDownLatch open = new CountDownLatch(1);
        // Only the Denver request is held at the gate, until the latch opens.
        gate(uri -> false, uri -> uri.contains("Denver"), open);
        ExecutorService background = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(background);
        spin(w, 3); // Denver: its answer waits at the gate
        // Waits up to 5 s for the gate to receive the Denver request, so it is in flight before
        // the switch.
        for (int i = 0; i < 500 && asked.isEmpty(); i++) Thread.sleep(10);
        // Later requests skip the gate and run inline, so the home DZ's weather is shown before
        // Denver answers.
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        spin(w, 1); // back to the home DZ before Denver answers
        // Releases Denver's answer; its result, posted once the background thread ends, must be
        // ignored.
        open.countDown();
        background.shutdown();
        background.awaitTermination(30, TimeUnit.SECONDS);
        AppDriver.idle();
        assertEquals("Ottawa Airport,\n Ottawa, Illinois", text(w, R.id.locName));
        ((TextView) w.findViewById(R.id.locName)).setText("");
        // The refresh must fetch the home DZ, not the abandoned Denver.
        swipe(w);
        assertEquals("Ottawa Airport,\n Ottawa, Illinois", text(w, R.id.locName));
    }

    @Test
    public void aFetchStillRunningWhenTheScreenIsLeftShowsNothingAfter() throws Exception {
        View w = openHomeDzWeather();
        List<Runnable> held = new ArrayList<Runnable>();
        // An executor that only collects tasks keeps the swipe's fetch from starting.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        swipe(w);
        // The screen is left while the task is held; the task then runs against a gate that
        // refuses every request.
        AppDriver.pick(main, 0);
        gate(uri -> true, uri -> false, null); // and it fails
        for (Runnable r : held) r.run();
        AppDriver.idle();
        // A fetch ending after the screen is gone shows no failure toast.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void aLocationAwaitedWhenTheScreenIsLeftIsAskedForAgainOnReturn() {
        openWeather();
        AppDriver.pick(main, 0);
        // Leaving the screen removes its location listeners, and returning registers them again,
        // so the later fix still reaches it.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        AppDriver.pick(main, 1);
        simulateFix();
        assertEquals("Mission District,\n San Francisco, California", text(AppDriver.shown(main).getView(), R.id.locName));
    }

    @Test
    public void loadingTextGrowsToThreeDotsThenStartsOver() throws Exception {
        final BlockingQueue<String> shown = new LinkedBlockingQueue<String>();
        // Messages arrive without the looper being idled, so the test waits on a blocking queue
        // for up to 3 s each.
        loadingTex loading = new loadingTex();
        loading.ldm = new loadingTex.loadmsg() {
            @Override
            public void gotloadmsg(String msg) {
                shown.add(msg);
            }
        };
        loading.start();
        // The dots grow to three, then start again with none.
        for (String next : new String[] {"Loading.", "Loading..", "Loading...", "Loading"}) {
            assertEquals(next, shown.poll(3, TimeUnit.SECONDS));
        }
        loading.stop();
    }
}
