/*
 * Drives the app through stop-level jobs against the in-memory backend in AppTest's backend field.
 * Each test first edits backend.data, the seed JSON, so the app downloads the changed route when
 * it opens it. It then acts through device and checks the app's database models, toasts, outgoing
 * intents and the uploads logged in backend.received. The private helpers find a stop's seed JSON
 * by PKey, filter received bodies by path, and replay multi-step flows that several tests share:
 * combining 6011 with 6012 and attempting a stop with an exception. Helpers that change the seed
 * take effect only when called before openRoute or logIn.
 */
package com.belritra.mobile1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.activeandroid.query.Select;
import com.belritra.mobile1.activities.CombinedStopDetailsActivity;
import com.belritra.mobile1.activities.LoadInOutActivity;
import com.belritra.mobile1.activities.RouteMapView;
import com.belritra.mobile1.activities.ServicesActivity;
import com.belritra.mobile1.activities.ShipmentAcceptanceActivity;
import com.belritra.mobile1.activities.ShipmentItemsActivity;
import com.belritra.mobile1.activities.StopDetailsActivity;
import com.belritra.mobile1.activities.StopsActivity;
import com.belritra.mobile1.adapters.model.ShipmentDetailViewModel;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.StopStatus;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.transactions.ImageTransaction;
import com.belritra.mobile1.model.data.transactions.Precall;
import com.belritra.mobile1.model.data.transactions.StopAccessorial;
import com.belritra.mobile1.model.data.transactions.StopExceptionTransaction;
import com.belritra.mobile1.model.data.transactions.StopServiceStatusTransaction;
import com.belritra.mobile1.model.data.transactions.StopStatusTransaction;

import com.google.android.gms.maps.model.Marker;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Jobs of routes and stops: the stops list, stop details, combined stops, arrival, ETA, pre-calls, notes, services,
 * accessorials, shipment photos and the route map.
 */
public class StopJobsTest extends AppTest {

    /**
     * Same pattern as the backend's date texts, so parse can read the ETAs the backend stored; Z
     * expects an RFC 822 offset such as -0500.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ssZ";

    /** The stop with this key in the backend's data (changed before logIn, it is what the app downloads). */
    private JSONObject backendStop(long pKey) {
        // Only the first contractor is searched. The first stop in any route whose PKey, a JSON
        // number of any type compared as a long, matches is returned as the live object, so puts
        // on it change the backend's data. An unknown key throws instead of returning null, so a
        // wrong key fails the test during setup.
        JSONObject contractor = (JSONObject) ((JSONArray) backend.data.get("Contractors")).get(0);
        for (Object route : (JSONArray) contractor.get("Routes")) {
            for (Object stop : (JSONArray) ((JSONObject) route).get("Stops")) {
                if (((Number) ((JSONObject) stop).get("PKey")).longValue() == pKey) {
                    return (JSONObject) stop;
                }
            }
        }
        throw new IllegalArgumentException("no stop " + pKey);
    }

    private JSONObject settingsOf(long pKey) {
        // Returns the live Settings object so callers can put flags on it; a stop without Settings
        // gives null and the caller's put then throws.
        return (JSONObject) backendStop(pKey).get("Settings");
    }

    /** The bodies of the uploads the backend received on this path. */
    private List<Object> received(String path) {
        // Walks every logged upload in arrival order and compares Path exactly, so
        // "stops/6013/images" and "stops/notes" are separate. Bodies keep their JSON type: arrays
        // for batched uploads, objects for single ones.
        List<Object> bodies = new ArrayList<>();
        for (Object upload : backend.received) {
            if (path.equals(((JSONObject) upload).get("Path"))) {
                bodies.add(((JSONObject) upload).get("Body"));
            }
        }
        return bodies;
    }

    private String toast() {
        // Only the latest toast is seen, so each check must come right after the action that shows
        // it, before another toast replaces it.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Route B without the seed's stops 4 and 5 (6014, 6015), as the tests of its list rows expect it. */
    private void withoutStops6014And6015() {
        // Route B is index 1 of Routes; every stop whose PKey is above 6013 is dropped, which
        // removes 6014 and 6015 and any higher key too.
        JSONObject contractor = (JSONObject) ((JSONArray) backend.data.get("Contractors")).get(0);
        ((JSONArray) ((JSONObject) ((JSONArray) contractor.get("Routes")).get(1)).get("Stops")).removeIf(
                stop -> ((Number) ((JSONObject) stop).get("PKey")).longValue() > 6013);
    }

    /** Stops 6011 and 6012 of route B may be combined (same zip code, both allowed to combine). */
    private void letCombine6011And6012() {
        // The flags and 6012's overwritten Zip live in the seed, so this must run before openRoute
        // for the app to download them.
        settingsOf(6011).put("CanCombineStops", true);
        settingsOf(6012).put("CanCombineStops", true);
        ((JSONObject) ((JSONObject) backendStop(6012).get("Address")).get("LocationInfo")).put("Zip", "43016");
    }

    /** On route B's stops: combines stop 6011 (first row) with 6012 from 6011's details; back on the stops list. */
    private void combine6011With6012() {
        // Row 0 must be 6011, which holds for route B's list as downloaded.
        device.tap("stop_list", 0);
        device.menu("shipment_menu_combine_stop");
        ListView candidates = (ListView) device.find("stop_list");
        // Every candidate row is checked: 6011 must never appear, and each row whose PKeys include
        // 6012 is tapped, so a row that groups 6012 with other stops is selected as well.
        for (int i = 0; i < candidates.getAdapter().getCount(); i++) {
            assertFalse("6011 is offered to combine with itself", ((IStop) candidates.getAdapter().getItem(i)).getPKeys().contains(6011L));
            if (((IStop) candidates.getAdapter().getItem(i)).getPKeys().contains(6012L)) {
                device.tap("stop_list", i);
            }
        }
        // Confirms the chosen candidates; stopsAreCombinedAndUncombined then expects the stops
        // list again.
        device.tap("combineStops", null);
    }

    /** On a stop's details: attempts the stop with "Customer Refused" (second of the "Attempt" group). */
    private void attemptWithCustomerRefused() {
        // The second tap's index 2 counts the group row at index 0, so it picks the group's second
        // entry only while that group is listed first. Callers read received() right after this,
        // with no passTime, so it is the attempt that sends the stop's queued notes and photos.
        device.menu("shipment_menu_exceptions");
        device.menu("add_menu");
        device.tap("exception_type_list", 0);
        device.tap("exception_type_list", 2);
        device.button("pos");
    }

    /** Ticks every check box in the view. */
    private static void checkAll(View view) {
        // Depth-first walk. A CompoundButton that is already checked is left alone, because
        // performClick would toggle it off. A CompoundButton is never recursed into; the else
        // branch only descends into containers.
        if (view instanceof CompoundButton && !((CompoundButton) view).isChecked()) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                checkAll(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void stopsListShowsFailedShipmentsReturnStopsAndRefreshesFromTheBackend() {
        // With route B cut to three stops, 6013's return header falls at row 2 and the stop itself
        // at row 3.
        withoutStops6014And6015();
        settingsOf(6013).put("IsReverse", true);
        openRoute(1);
        assertScreen(StopsActivity.class);
        // The banner comes from the route's FailedShipments in the seed; tapping it names the
        // shipment that could not be loaded.
        assertTrue(device.screen().contains("Some shipments of this route could not be loaded"));

        device.tap("notification_message_stop_screen", null);
        assertTrue(device.screen().contains("#message SHP-7099"));
        device.button("pos");

        // The return stop comes after its header; the header explains it.
        ListView stops = (ListView) device.find("stop_list");
        // The header row's adapter item is null, which is how the test tells it from stop rows.
        assertNull(stops.getAdapter().getItem(2));
        assertEquals(Long.valueOf(6013), ((Stop) stops.getAdapter().getItem(3)).pKey);
        // setSelection scrolls the header into view so the tap can find it; settle lets the list
        // lay out first.
        stops.setSelection(2);
        device.settle();
        device.tap("Return Stops", null);
        assertTrue(device.screen().contains("Please arrive, scan items (if present) and complete these stops"));
        device.button("pos");

        ((JSONObject) ((JSONObject) backendStop(6012).get("Address")).get("ContactInfo")).put("Name", "Omar Haddad-Reyes");
        device.menu("syncStops");
        assertEquals("Omar Haddad-Reyes", Stop.getByPKey(6012L).getContactName());
        stops.setSelection(0);
        device.settle();
        assertTrue(device.screen().contains("#contactName Omar Haddad-Reyes"));
    }

    @Test
    public void stopDetailsShowTheShipmentAndCallMapAndDirections() {
        openRoute(0);
        device.tap("stop_list", 0);
        assertScreen(StopDetailsActivity.class);
        // Rows are collected as "title: value" so later taps find a row's index by its title and
        // not by a fixed position.
        ListView rows = (ListView) device.find("shipmentDetails");
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            ShipmentDetailViewModel row = (ShipmentDetailViewModel) rows.getAdapter().getItem(i);
            titles.add(row.title + ": " + row.value);
        }
        assertTrue(titles.toString(), titles.contains("Phone: 614-555-0181"));
        assertTrue(titles.toString(), titles.contains("Alternate phone: 614-555-0182"));
        assertTrue(titles.toString(), titles.contains("Items: 2"));

        // Exactly three outside intents are expected, in this order: tapping row 1 must call the
        // alternate phone, the consignee row's intent data must contain 118, and the directions
        // intent must contain 40.0512.
        device.tap("shipmentDetails", 1);
        device.tap("shipmentDetails", indexOfTitle(titles, "Ultimate consignee"));
        device.menu("shipment_menu_directions");
        List<Intent> sent = device.outsideActivityIntents();
        assertEquals(3, sent.size());
        assertEquals(Intent.ACTION_CALL, sent.get(0).getAction());
        assertEquals("tel:614-555-0182", sent.get(0).getData().toString());
        assertTrue(sent.get(1).getData().toString(), sent.get(1).getData().toString().contains("118"));
        assertTrue(sent.get(2).getData().toString(), sent.get(2).getData().toString().contains("40.0512"));

        device.tap("shipmentDetails", indexOfTitle(titles, "Items"));
        assertScreen(ShipmentItemsActivity.class);
    }

    /**
     * Matches the "title: " prefix, colon included, so a title that merely begins with the same
     * word is not taken. The method returns -1 when the title is absent, and callers pass that to
     * tap unchecked.
     */
    private static int indexOfTitle(List<String> rows, String title) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith(title + ": ")) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void instructionManualIsDownloadedFromTheBackendAndOpened() throws Exception {
        // Shipment 7004's first manual is not on the backend.
        JSONObject contractor = (JSONObject) ((JSONArray) backend.data.get("Contractors")).get(0);
        // Route 0's shipment at index 3 belongs to the stop at list row 3 tapped below. The
        // relative path gets the backend's own URL put in front when the route is served.
        JSONObject route = (JSONObject) ((JSONArray) contractor.get("Routes")).get(0);
        JSONObject shipment = (JSONObject) ((JSONArray) route.get("Shipments")).get(3);
        ((JSONObject) ((JSONArray) shipment.get("InstructionsManual")).get(0)).put("Path", "manuals/washer-manual.pdf");
        openRoute(0);
        // One manual: it opens at once.
        device.tap("stop_list", 0);
        device.menu("shipment_menu_instruction");
        Intent opened = device.outsideActivityIntents().get(0);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("application/pdf", opened.getType());
        // The downloaded file must equal the seed's copy byte for byte, which shows it came from
        // the backend's manuals directory.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/backend/manuals/coffee-table-assembly.pdf")),
                Files.readAllBytes(Paths.get(opened.getData().getPath())));
        device.back();

        // Two manuals: the driver picks one.
        device.tap("stop_list", 3);
        device.menu("shipment_menu_instruction");
        assertTrue(device.screen().contains("Select manual"));
        // The second entry of the picker is the stacking-kit manual, opened as the second outside
        // intent.
        device.item(1);
        opened = device.outsideActivityIntents().get(1);
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/backend/manuals/stacking-kit-installation.pdf")),
                Files.readAllBytes(Paths.get(opened.getData().getPath())));

        // Entry 0 is the manual the backend answers with 404: the app only toasts, so the intent
        // count stays at 2.
        device.menu("shipment_menu_instruction");
        device.item(0);
        assertEquals("Unable to download washer-manual.pdf", toast());
        assertEquals(2, device.outsideActivityIntents().size());
    }

    @Test
    public void stopsAreCombinedAndUncombined() {
        letCombine6011And6012();
        openRoute(1);
        combine6011With6012();
        assertScreen(StopsActivity.class);
        // The combined row shows "2 ORDERS", and both stops share one group id.
        assertTrue(device.screen().contains("2 ORDERS"));
        assertTrue(Stop.getByPKey(6011L).isGrouped());
        assertTrue(Stop.getByPKey(6012L).isGrouped());
        assertEquals(Stop.getByPKey(6011L).getGroupId(), Stop.getByPKey(6012L).getGroupId());

        device.tap("stop_list", 0);
        assertScreen(CombinedStopDetailsActivity.class);
        // The combined details list one row per grouped stop.
        assertEquals(2, ((ListView) device.find("stopList")).getAdapter().getCount());

        // Uncombining the first listed stop breaks the group, so neither stop stays grouped and
        // the label disappears.
        device.menu("shipment_menu_uncombine_stop");
        device.tap("stop_list", 0);
        device.tap("uncombineStops", null);
        assertScreen(StopsActivity.class);
        assertFalse(device.screen().contains("2 ORDERS"));
        assertFalse(Stop.getByPKey(6011L).isGrouped());
        assertFalse(Stop.getByPKey(6012L).isGrouped());
    }

    @Test
    public void arrivalOutsideTheServiceWindowAsksAReasonPerStopAndUnArriveUndoesIt() {
        withoutStops6014And6015();
        letCombine6011And6012();
        // Both stops need the late setup because the arrival asks for a reason per combined stop.
        for (long pKey : new long[]{6011, 6012}) {
            // A window that ended at midnight: every arrival today is late.
            backendStop(pKey).put("ServiceWindowDescription", "Before midnight");
            backendStop(pKey).put("MinArrivalTime", "00:00");
            backendStop(pKey).put("MaxArrivalTime", "00:00");
            JSONArray lateReasons = new JSONArray();
            // Reason key 17 is the only one offered; the app shows it as Traffic Delay, and
            // reasonOf later expects 17.
            lateReasons.add(17L);
            backendStop(pKey).put("AvailableLateReasons", lateReasons);
        }
        openRoute(1);
        combine6011With6012();
        device.tap("stop_list", 0);
        device.menu("shipment_menu_arrive");
        assertTrue(device.screen().contains("You arrived after the service window"));
        // Confirming with no reason picked only shows a toast. One reason dialog follows for each
        // stop, which is why Traffic Delay is chosen and confirmed twice.
        device.button("pos");
        assertEquals("Please select an After Service Window Arrival reason.", toast());
        device.tap("Traffic Delay", null);
        device.button("pos");
        device.tap("Traffic Delay", null);
        device.button("pos");
        assertScreen(ServicesActivity.class);
        for (long pKey : new long[]{6011, 6012}) {
            assertEquals(StopStatus.Arrived, StopStatusTransaction.getForStop(pKey).status);
            assertEquals(Long.valueOf(17), reasonOf(pKey));
        }

        // Un-arrive must remove both the status transaction and the late-reason exception of each
        // stop, and the Arrive menu item must come back.
        device.back();
        device.menu("shipment_menu_un_arrive");
        for (long pKey : new long[]{6011, 6012}) {
            assertNull(StopStatusTransaction.getForStop(pKey));
            assertNull(reasonOf(pKey));
        }
        assertTrue(device.screen().contains("#shipment_menu_arrive Arrive"));
    }

    /**
     * Returns the exception type of the first exception for the stop in getAll's order, or null
     * when the stop has none; further exceptions of the same stop are ignored.
     */
    private static Long reasonOf(long stopPKey) {
        for (StopExceptionTransaction exception : StopExceptionTransaction.getAll()) {
            if (exception.stopPKey == stopPKey) {
                return exception.exceptionTypePKey;
            }
        }
        return null;
    }

    @Test
    public void arrivalByTheCheckInScanTakesOnlyTheStopsBarcode() {
        // Only 6012, row 1 of route B, has the check-in scan, and its barcode is the one set here.
        settingsOf(6012).put("IsLoadInOutScanEnabled", true);
        backendStop(6012).put("CheckinBarcode", "CHK-6012");
        openRoute(1);
        device.tap("stop_list", 1);
        device.menu("shipment_menu_arrive");
        assertScreen(LoadInOutActivity.class);

        // A barcode other than the stop's own is refused with a toast, the scan screen stays and
        // no arrival is stored.
        device.scan("CHK-6013");
        assertEquals("This barcode is not expected here.", toast());
        assertScreen(LoadInOutActivity.class);
        assertNull(StopStatusTransaction.getForStop(6012L));

        device.passTime(Duration.ofSeconds(2));
        device.scan("CHK-6012");
        assertScreen(ShipmentItemsActivity.class);
        // The accepted scan arrives the stop and records LSA as its arrival completion mode.
        assertEquals("LSA", StopStatusTransaction.getForStop(6012L).arrivalCompletionMode);

        device.back();
        device.menu("shipment_menu_un_arrive");
        assertNull(StopStatusTransaction.getForStop(6012L));
        assertTrue(device.screen().contains("#shipment_menu_arrive Arrive"));
    }

    @Test
    public void etaUpdateMovesTheLaterStopsAndReachesTheBackend() throws Exception {
        // Stops 2 and 3 at fixed times of day, which the checks below count from.
        JSONObject times = (JSONObject) backendStop(6002).get("EstimatedTimeInfo");
        // "+0d HH:mm" means today at that time; stop 2 stays from 10:40 to 11:00, 20 minutes, and
        // the shift check below relies on that.
        times.put("EstimatedTimeOfArrival", "+0d 10:40");
        times.put("EstimatedTimeOfDeparture", "+0d 11:00");
        ((JSONObject) backendStop(6003).get("EstimatedTimeInfo")).put("EstimatedTimeOfArrival", "+0d 12:10");
        openRoute(0);
        device.tap("stop_list", 1);
        device.menu("shipment_menu_update_eta");
        // The clock is read before the tap that sets the picker's minimum, so a minute turning between them cannot fail.
        Calendar now = Calendar.getInstance();
        device.tap("eta_time_edit", null);
        TimePicker picker = (TimePicker) device.openDialog().findViewById(
                device.app.getResources().getIdentifier("timePicker", "id", "android"));
        // Before its minimum (now, or the current ETA when later) the picker goes back to the minimum.
        picker.setHour(0);
        picker.setMinute(0);
        assertTrue(picker.getHour() * 60 + picker.getMinute() >= now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE));

        // An hour from now, and after stop 2's ETA (10:40) however early the test runs; before midnight.
        Calendar eta = Calendar.getInstance();
        eta.add(Calendar.MINUTE, 60);
        // Worked examples: at 09:15 now+60 is 10:15, hour 10 < 11, so the ETA becomes 11:40, past
        // stop 2's 10:40. At 22:30 it is 23:30 the same day. At 23:20 now+60 is 00:20 the next
        // day, so the day check falls back to 23:59 today.
        if (eta.get(Calendar.HOUR_OF_DAY) < 11) {
            eta.set(Calendar.HOUR_OF_DAY, 11);
            eta.set(Calendar.MINUTE, 40);
        }
        if (eta.get(Calendar.DAY_OF_MONTH) != now.get(Calendar.DAY_OF_MONTH)) {
            eta = Calendar.getInstance();
            eta.set(Calendar.HOUR_OF_DAY, 23);
            eta.set(Calendar.MINUTE, 59);
        }
        picker.setHour(eta.get(Calendar.HOUR_OF_DAY));
        picker.setMinute(eta.get(Calendar.MINUTE));
        device.button("pos");
        device.tap("cascade_time_switch", null);
        device.tap("updateEtaDone", null);
        assertScreen(StopDetailsActivity.class);

        // Sixty-one seconds let the queued ETA upload go out; exactly one estimatedTimes upload is
        // expected.
        device.passTime(Duration.ofSeconds(61));
        assertEquals(1, received("stops/estimatedTimes").size());
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        Date sentEta = format.parse((String) ((JSONObject) backendStop(6002).get("EstimatedTimeInfo")).get("EstimatedTimeOfArrival"));
        Calendar sent = Calendar.getInstance();
        sent.setTime(sentEta);
        assertEquals(eta.get(Calendar.HOUR_OF_DAY), sent.get(Calendar.HOUR_OF_DAY));
        assertEquals(eta.get(Calendar.MINUTE), sent.get(Calendar.MINUTE));
        // Stop 2 stays 20 minutes; the stops after it move as much as its departure did (it was 11:00).
        Calendar oldDeparture = Calendar.getInstance();
        oldDeparture.set(Calendar.HOUR_OF_DAY, 11);
        oldDeparture.set(Calendar.MINUTE, 0);
        oldDeparture.set(Calendar.SECOND, 0);
        oldDeparture.set(Calendar.MILLISECOND, 0);
        // The shift is the new departure minus the old one. For an ETA of 11:40 the departure is
        // 12:00, so shift is 60 minutes and stop 3's 12:10 must become 13:10.
        long shift = sentEta.getTime() + 20 * 60000 - oldDeparture.getTimeInMillis();
        Calendar stop3Eta = (Calendar) oldDeparture.clone();
        stop3Eta.set(Calendar.HOUR_OF_DAY, 12);
        stop3Eta.set(Calendar.MINUTE, 10);
        assertEquals(stop3Eta.getTimeInMillis() + shift, format.parse(
                (String) ((JSONObject) backendStop(6003).get("EstimatedTimeInfo")).get("EstimatedTimeOfArrival")).getTime());
        // Stop 4 is only checked to be later than stop 2's new ETA. The texts are compared as
        // strings, which orders them by time because both use DATE_FORMAT with the same offset.
        assertTrue(((String) ((JSONObject) backendStop(6004).get("EstimatedTimeInfo")).get("EstimatedTimeOfArrival"))
                .compareTo(format.format(sentEta)) > 0);
    }

    @Test
    public void preCallPromptNotifiesTheCustomerAndTheHistorySyncs() {
        // The seed's pre-call of stop 1 of route B, which AppTest turns off: it loads first at log in and is in its
        // calling window (routes load latest start first; the last one's completion broadcast sets up no prompts).
        ((JSONObject) backendStop(6011).get("EstimatedTimeInfo")).put("CanInitiateEnRoutePreCall", true);
        openRoute(1);
        // The pre-call prompt is already open when the route's stops appear.
        assertTrue(device.screen(), device.screen().contains("ETA for the Delivery stop at 45 Meadow View"));

        // After "neg" no dialog is open; five minutes later the prompt comes back offering Notify
        // Customer.
        device.button("neg");
        assertNull(device.openDialog());
        device.passTime(Duration.ofMinutes(5));
        assertTrue(device.screen().contains("Notify Customer"));
        device.button("pos");
        device.passTime(Duration.ofSeconds(61));
        // The first precall body is an array whose first entry names 6011. The backend then copies
        // the current ETA into LastEnRoutePreCallMadeForEta, which the next line checks.
        assertEquals(6011L, ((Number) ((JSONObject) ((JSONArray) received("stops/precall").get(0)).get(0)).get("StopPKey")).longValue());
        JSONObject times = (JSONObject) backendStop(6011).get("EstimatedTimeInfo");
        assertEquals(times.get("EstimatedTimeOfArrival"), times.get("LastEnRoutePreCallMadeForEta"));

        device.tap("stop_list", 0);
        device.menu("shipment_menu_precall_history");
        // The stored history stays empty until syncprecalls downloads the backend's record, which
        // holds one EnRoute entry.
        assertTrue(Precall.getForStop(Stop.getByPKey(6011L)).isEmpty());
        device.menu("syncprecalls");
        List<Precall> history = Precall.getForStop(Stop.getByPKey(6011L));
        assertEquals(1, history.size());
        assertEquals("EnRoute", history.get(0).type);
        assertNotNull(device.find("precallList"));
    }

    @Test
    public void notesReachTheBackendWithTheAttempt() {
        openRoute(1);
        // Row 2 of route B is 6013. The stop is arrived first, then the test goes back to its
        // details to add notes.
        device.tap("stop_list", 2);
        device.menu("shipment_menu_arrive");
        device.back();
        device.menu("shipment_menu_add_note");
        // Confirming an empty note only shows a toast; two notes are then saved and no dialog is
        // left open.
        device.button("pos");
        assertEquals("Please enter a note.", toast());
        device.type("noteEditText", "Door measured 36in");
        device.button("pos");
        device.menu("shipment_menu_add_note");
        device.type("noteEditText", "Customer asks for a call-back");
        device.button("pos");
        assertNull(device.openDialog());

        attemptWithCustomerRefused();
        List<String> notes = new ArrayList<>();
        // The notes may come in one body or several: all are flattened, each must belong to 6013,
        // and exactly two must be present.
        for (Object body : received("stops/notes")) {
            for (Object note : (JSONArray) body) {
                assertEquals(6013L, ((Number) ((JSONObject) note).get("StopPKey")).longValue());
                notes.add((String) ((JSONObject) note).get("Note"));
            }
        }
        assertEquals(2, notes.size());
        assertTrue(notes.contains("Door measured 36in"));
        assertTrue(notes.contains("Customer asks for a call-back"));
    }

    @Test
    public void photosAreTakenViewedDeletedAndReachTheBackend() throws Exception {
        openRoute(1);
        device.tap("stop_list", 2);
        device.menu("shipment_menu_arrive");
        device.back();
        device.menu("shipment_menu_photos");
        device.menu("add_photos");
        // Two photos of different types are added. Tile 1 opens as Proof of delivery, the swipe
        // shows Damage, and deleting Damage returns to Proof of delivery.
        device.item(0);
        device.menu("add_photos");
        device.item(2);
        assertEquals(2, ImageTransaction.getCount());

        device.tap("shipment_photos_gridView", 1);
        assertTrue(device.screen().contains("#image_swipe_type Proof of delivery"));
        device.swipe("image_swipe_pager", false);
        assertTrue(device.screen().contains("#image_swipe_type Damage"));
        device.tap("image_swipe_delete", null);
        device.button("pos");
        assertTrue(device.screen().contains("#image_swipe_type Proof of delivery"));
        device.back();
        assertEquals(1, ((GridView) device.find("shipment_photos_gridView")).getAdapter().getCount());
        device.back();

        attemptWithCustomerRefused();
        // Only the kept photo is uploaded, on the stop's own path, with type key 31. The backend
        // has replaced its ImageData with a saved file, whose first two bytes FF D8 are the JPEG
        // start marker.
        List<Object> photos = received("stops/6013/images");
        assertEquals(1, photos.size());
        assertEquals(31L, ((Number) ((JSONObject) photos.get(0)).get("ImageTypePkey")).longValue());
        byte[] jpeg = Files.readAllBytes(Paths.get((String) ((JSONObject) photos.get(0)).get("ImageFile")));
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    @Test
    public void servicesAreMarkedDoneOrNotDoneAndSummarised() {
        backendStop(6011).put("Checklist", new JSONObject());
        openRoute(1);
        device.tap("stop_list", 0);
        // A fix about 1.2 km away, then one at the door: the arrival takes the newer.
        device.location(40.1193, -83.1530);
        device.location(40.1085, -83.1530);
        device.menu("shipment_menu_arrive");
        assertScreen(ServicesActivity.class);
        device.tap("serviceNotDone", null);
        // executeSingle assumes one service status row; the first answer, not done, also sends the
        // arrival with the newer of the two fixes.
        StopServiceStatusTransaction status = new Select().from(StopServiceStatusTransaction.class).executeSingle();
        assertFalse(status.markedAsDone);
        // The first answer sends the arrival.
        JSONObject arrival = (JSONObject) ((JSONArray) received("stops/arrive").get(0)).get(0);
        assertEquals(6011L, ((Number) arrival.get("StopPKey")).longValue());
        assertEquals(40.1085, ((Number) arrival.get("Latitude")).doubleValue(), 1e-9);
        assertEquals("Arrived", backendStop(6011).get("Status"));

        // A second answer updates the same row: the count stays 1 and markedAsDone turns true.
        device.tap("serviceDone", null);
        assertEquals(1, new Select().from(StopServiceStatusTransaction.class).count());
        assertTrue(((StopServiceStatusTransaction) new Select().from(StopServiceStatusTransaction.class).executeSingle()).markedAsDone);

        device.back();
        // The completion dialog's boxes are all ticked before confirming, which leads to the
        // acceptance screen and its services summary.
        device.menu("shipment_menu_complete");
        // Both items are marked missing.
        checkAll(device.openDialog().getWindow().getDecorView());
        device.settle();
        device.button("pos");
        assertScreen(ShipmentAcceptanceActivity.class);
        device.tap("additionalServicesRow", null);
        String summary = device.screen();
        assertTrue(summary, summary.contains("Shipment SHP-7011"));
        assertTrue(summary, summary.contains("Assemble bed frame"));
        assertTrue(summary, summary.contains("Done"));
    }

    @Test
    public void accessorialsAreAddedAndRemoved() {
        openRoute(0);
        device.tap("stop_list", 0);
        device.menu("shipment_menu_arrive");
        device.back();
        device.menu("shipment_menu_accessorials");
        assertTrue(device.screen().contains("Stairs"));

        device.menu("add_menu");
        Spinner types = (Spinner) device.find("accessorial_spinner");
        // Steps the spinner through its entries until the screen shows Extra Helper. The screen is
        // checked before each setSelection, so the selection made on the last pass is never
        // checked inside the loop.
        for (int i = 0; i < types.getAdapter().getCount(); i++) {
            if (device.screen().contains("Extra Helper")) {
                break;
            }
            types.setSelection(i);
            device.settle();
        }
        // A quantity of 3 is refused with a dialog and 2 is accepted; the stored row for key 402
        // holds quantity 2 on stop 6001.
        device.type("accessorialQuantity", "3");
        device.tap("proceed_action_button", null);
        assertTrue(device.screen().contains("Please enter a valid quantity."));
        device.button("neg");
        device.type("accessorialQuantity", "2");
        device.tap("proceed_action_button", null);
        StopAccessorial added = new Select().from(StopAccessorial.class).where("AccessorialPKey = ?", 402L).executeSingle();
        assertEquals(2, added.Quantity);
        assertEquals(Long.valueOf(6001), added.stopPKey);
        assertTrue(device.screen().contains("Extra Helper"));

        // Deleting Extra Helper removes only its row; the row for key 401 stays.
        tapDeleteOf("Extra Helper", device.top().getWindow().getDecorView());
        device.button("pos");
        assertNull(new Select().from(StopAccessorial.class).where("AccessorialPKey = ?", 402L).executeSingle());
        assertNotNull(new Select().from(StopAccessorial.class).where("AccessorialPKey = ?", 401L).executeSingle());
        assertFalse(device.screen().contains("Extra Helper"));
    }

    /** Taps the delete button on the accessorial card that shows this name (the first card of a group is its own). */
    private boolean tapDeleteOf(String name, View view) {
        // findViewById also searches descendants, so a container holding several cards yields its
        // first card's views. For a list of Stairs then Extra Helper, the names differ at the list
        // level, and recursion reaches the Extra Helper card itself.
        if (!(view instanceof ViewGroup)) {
            return false;
        }
        View delete = view.findViewById(device.app.getResources().getIdentifier("deleteButton", "id", device.app.getPackageName()));
        TextView nameView = view.findViewById(device.app.getResources().getIdentifier("accessorialName", "id", device.app.getPackageName()));
        if (delete != null && nameView != null && name.equals(nameView.getText().toString())) {
            delete.performClick();
            device.settle();
            return true;
        }
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            if (tapDeleteOf(name, ((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void routeMapHasAMarkerForEachStopWithALocation() throws Exception {
        JSONObject location = (JSONObject) ((JSONObject) backendStop(6003).get("Address")).get("GeoLocation");
        // Stop 6003 is put at 0,0; three markers are then expected, with Stop 3 left out.
        location.put("Latitude", 0.0);
        location.put("Longitude", 0.0);
        // The map is reached from the route selection after logIn and the driver's signature, not
        // through openRoute.
        logIn();
        device.draw("signatureView");
        device.tap("Save", null);
        device.tap("showMapText", null);
        assertScreen(RouteMapView.class);

        Object fragment = device.top().getFragmentManager().findFragmentById(
                device.app.getResources().getIdentifier("routeMap", "id", device.app.getPackageName()));
        // Reads the fragment's private map field and that object's markers list by reflection;
        // newlines in titles are turned into spaces before comparing.
        List<?> markers = (List<?>) field(field(fragment, "map"), "markers");
        List<String> titles = new ArrayList<>();
        for (Object marker : markers) {
            titles.add(((Marker) marker).getTitle().replace('\n', ' '));
        }
        assertEquals(3, titles.size());
        assertTrue(titles.toString(), titles.contains("Stop 1 Delivery - SHP-7001"));
        assertTrue(titles.toString(), titles.contains("Stop 2 Delivery - SHP-7002"));
        assertTrue(titles.toString(), titles.contains("Stop 4 Delivery - SHP-7004"));
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the object's own runtime class, not its superclasses, so
        // each field must be declared on that exact class.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
