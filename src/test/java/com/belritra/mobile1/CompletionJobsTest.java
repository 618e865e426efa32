/*
 * Robolectric tests that drive the app through the inherited `device` against the fake `backend`,
 * covering the jobs at a stop's end: exceptions and attempts, checklists, completing a stop, and
 * the upload queue. Each test edits the JSON in `backend.data` where it needs a setup, then taps,
 * types, scans and picks menus by view id or shown text. It then checks the app's screens and what
 * the backend got. The helpers at the end read that traffic: `received` filters `backend.received`
 * by path, `uploads` turns each body into an array, and `first` and `answer` pick entries from
 * those arrays. `stopData` and `routes` return the backend's live JSON, so a test can change it
 * between steps and the app later sees the change.
 */
package com.belritra.mobile1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.belritra.mobile1.activities.ChecklistItemResponseActivity;
import com.belritra.mobile1.activities.ChecklistItemsActivity;
import com.belritra.mobile1.activities.CustomerChecklistItemResponseActivity;
import com.belritra.mobile1.activities.CustomerSignatureActivity;
import com.belritra.mobile1.activities.ImageViewerActivity;
import com.belritra.mobile1.activities.LoadInOutActivity;
import com.belritra.mobile1.activities.ServicesActivity;
import com.belritra.mobile1.activities.ShipmentAcceptanceActivity;
import com.belritra.mobile1.activities.ShipmentItemsActivity;
import com.belritra.mobile1.activities.StopItemConditionsActivity;
import com.belritra.mobile1.activities.StopsActivity;
import com.belritra.mobile1.activities.TransactionSummaryActivity;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.transactions.StopExceptionTransaction;
import com.belritra.mobile1.model.data.transactions.UploadRequest;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Jobs of a stop's end: exceptions, attempts, checklists, completing a stop, and the upload queue. */
public class CompletionJobsTest extends AppTest {

    /**
     * Time passed with `device.passTime` before checking uploads the app sends later rather than
     * at once, such as an exception's photo, a queued signature and a retried exception; after it
     * the tests expect `UploadRequest` to be empty.
     */
    private static final Duration ALARM = Duration.ofSeconds(61);

    @Test
    public void stopExceptionWithPhotoReachesTheBackend() {
        // Route A's first stop, whose backend record is stop 6001, opened before arrival.
        openStop(0, 0);
        device.menu("shipment_menu_exceptions");

        // The types come grouped by category; before arrival only the attempt allowed then is offered.
        device.menu("add_menu");
        device.tap("exception_type_list", 0);
        assertTrue(device.screen().contains("Customer Not Home"));
        assertFalse(device.screen().contains("Customer Refused"));
        // Rows 2 then 3 lead to 'Access Problem' in another category; the negative button
        // dismisses the confirmation, so the list stays empty.
        device.tap("exception_type_list", 2);
        device.tap("exception_type_list", 3);
        assertTrue(device.screen().contains("Add exception 'Access Problem'?"));
        device.button("negative");
        assertTrue(device.screen().contains("No exceptions"));

        device.menu("add_menu");
        device.tap("exception_type_list", 1);
        device.tap("exception_type_list", 2);
        device.button("positive");
        assertTrue(device.screen().contains("Stop - Access Problem"));
        // Sent at once.
        assertEquals(16L, first("exceptions").get("ExceptionTypePKey"));
        // Besides the upload itself, the backend's own record of stop 6001 holds the exception, so
        // the fake backend applied what it received.
        assertEquals(16L, ((JSONObject) ((JSONArray) stopData(6001).get("Exceptions")).get(0)).get("ExceptionTypePKey"));

        // Tapping `image` attaches a photo; the photo upload is checked only after ALARM has
        // passed, and it carries a one-key `ExceptionPKeys` list.
        device.tap("image", null);
        device.passTime(ALARM);
        JSONObject image = first("exceptions/images");
        assertEquals(1, ((JSONArray) image.get("ExceptionPKeys")).size());
        assertNotNull(image.get("ImageFile"));
        assertEquals(0, UploadRequest.getCount());

        // A second tap on the exception's image opens the viewer with the saved photo loaded and
        // no delete button.
        device.tap("image", null);
        assertScreen(ImageViewerActivity.class);
        assertNotNull(((ImageView) device.find("image_viewer_image")).getDrawable());
        assertEquals(View.GONE, device.find("image_viewer_delete").getVisibility());
    }

    @Test
    public void attemptClearsTheStopAndSendsItsImageWithTheNewKey() {
        // Route B's first stop (6011), arrived at so services can be answered, then left with
        // back.
        openStop(1, 0);
        device.menu("shipment_menu_arrive");
        // A device offers no exception once a service has its answer: the attempt comes before.
        device.back();

        device.menu("shipment_menu_exceptions");
        device.menu("add_menu");
        // After arrival, category 0 offers 'Customer Refused', which the first test shows is
        // absent before arrival.
        device.tap("exception_type_list", 0);
        assertTrue(device.screen().contains("Customer Refused"));
        device.tap("exception_type_list", 1);
        device.button("positive");

        // Confirming an attempt leaves the stop screens for the stop list with an 'Attempt
        // triggered' text. The backend then gets a `stops/attempt` with type 14 and marks 6011
        // 'Attempted'.
        assertScreen(StopsActivity.class);
        assertTrue(device.screen().contains("Attempt triggered"));
        JSONObject attempt = first("stops/attempt");
        assertEquals(14L, attempt.get("ExceptionTypePKey"));
        assertEquals("Attempted", stopData(6011).get("Status"));
        // The image upload has already arrived here without any time being passed.
        assertEquals(1, ((JSONArray) first("exceptions/images").get("ExceptionPKeys")).size());
        // The backend takes images only for keys it gave out: nothing is left to retry.
        assertEquals(0, UploadRequest.getCount());
    }

    @Test
    public void pickupNotCompleteBringsBackTheStopsWithTheRouteDownloadedAgain() {
        // Moves 'Access Problem' into the 'Pickup not Complete' category in the backend's lookup
        // data before login, so the app downloads it that way.
        for (Object type : (JSONArray) ((JSONObject) backend.data.get("Lookup")).get("ExceptionTypes")) {
            if (((JSONObject) type).get("Description").equals("Access Problem")) {
                ((JSONObject) type).put("Category", "Pickup not Complete");
            }
        }
        // Route A's third stop; rows are then picked by their text, not their position.
        openStop(0, 2);
        device.menu("shipment_menu_exceptions");
        device.menu("add_menu");
        device.tap("Pickup not Complete", null);
        device.tap("Access Problem", null);
        // The dispatcher changes the route meanwhile.
        ((JSONObject) ((JSONObject) stopData(6001).get("Address")).get("ContactInfo")).put("Name", "Maria Benton-Cruz");
        device.button("positive");
        assertScreen(StopsActivity.class);
        // The locally stored stop carries the new name, so confirming this category fetched the
        // route again.
        assertEquals("Maria Benton-Cruz", Stop.getByPKey(6001L).getContactName());
    }

    @Test
    public void checklistsWithNotesImagesAndSignaturesReachTheBackend() {
        // One stop through all three checklists: the service checklist, the contractor checklist
        // after completing items, and the customer checklist at signing.
        openStop(0, 0);
        device.menu("shipment_menu_arrive");
        // Service checklist: "Yes" asks for a photo.
        device.tap("serviceDone", null);
        assertScreen(ChecklistItemsActivity.class);
        device.tap("checklist_radio_button2", null);
        device.tap("ok_btn", null);
        assertScreen(ChecklistItemResponseActivity.class);
        device.tap("checklist_image", null);
        device.menu("checklist_response_added");
        assertScreen(ServicesActivity.class);
        device.back();

        // Opens the items from the details row at position 7; each barcode ends in a carriage
        // return so it is taken as a scan.
        device.tap("shipmentDetails", 7);
        device.type("barcode_edit_text", "BC-7101\r");
        device.type("barcode_edit_text", "BC-7102\r");
        device.menu("item_menu_complete");
        device.button("positive");
        // Contractor checklist: the line items of the scanned items too; packaging "Yes" needs the
        // customer's initials, path "No" a note.
        assertScreen(ChecklistItemsActivity.class);
        assertTrue(device.screen().contains("Sofa inspected with the customer?"));
        // The checklist rows look alike, so the radio button is found in the row holding this
        // question rather than by position.
        tapBeside("Furniture: packaging removed from the home?", "checklist_radio_button2");
        device.tap("ok_btn", null);
        assertScreen(ChecklistItemResponseActivity.class);
        // Submitting before the note is typed shows the required-comment error, which the negative
        // button dismisses; the note field is the view found by '8501'.
        device.menu("checklist_response_added");
        assertTrue(device.screen().contains("What was in the way?: A comment is required."));
        device.button("negative");
        device.type("8501", "A bike on the stairs");
        device.menu("checklist_response_added");
        assertScreen(CustomerChecklistItemResponseActivity.class);
        assertTrue(device.screen().contains("I confirm the packaging was taken away."));
        // The screen as the system recreates it (a turned device) shows its card again.
        ActivityController<CustomerChecklistItemResponseActivity> turned = Robolectric.buildActivity(
                CustomerChecklistItemResponseActivity.class, device.top().getIntent()).setup().recreate();
        device.settle();
        assertEquals("1/1", ((TextView) turned.get().findViewById(R.id.pagenumber)).getText().toString());
        turned.pause().stop().destroy();
        // Submitting without a drawn signature gives the `signature_unacceptable` toast; only
        // after drawing does it go on.
        device.menu("checklist_response_added");
        assertEquals(device.app.getString(R.string.signature_unacceptable), ShadowToast.getTextOfLatestToast());
        device.draw("signatureView");
        device.menu("checklist_response_added");

        // Customer checklist: items shown to the customer; a note is optional.
        assertScreen(ShipmentAcceptanceActivity.class);
        // Tapping to sign opens the customer checklist first; its answers are accepted as shown
        // and a note is added to the field found by '8502'.
        device.tap("tapToSign", null);
        assertTrue(device.screen().contains("Customer checklist"));
        device.tap("ok_btn", null);
        device.type("8502", "Assembled the next day");
        device.menu("checklist_response_added");
        assertScreen(CustomerSignatureActivity.class);
        device.draw("signatureView");
        device.type("signedByEditView", "Maria Benton");
        device.tap("Save", null);

        // Items 8002 and 8003 were answered 'Yes' and 8004 'No'. Item 8001 carries the typed note
        // with its note id 8501.
        assertEquals("Yes", answer("checklists/contractor", 8002).get("SelectedValue"));
        assertEquals("Yes", answer("checklists/contractor", 8003).get("SelectedValue"));
        assertEquals("No", answer("checklists/contractor", 8004).get("SelectedValue"));
        JSONObject note = (JSONObject) ((JSONArray) answer("checklists/contractor", 8001).get("Notes")).get(0);
        assertEquals("A bike on the stairs", note.get("Note"));
        assertEquals(8501L, note.get("Id"));
        assertEquals("Assembled the next day",
                ((JSONObject) ((JSONArray) answer("checklists/customer", 8002).get("Notes")).get(0)).get("Note"));
        // The photo is filed under contractor item 8002, the initials under customer item 8003.
        assertEquals(8002L, first("checklists/contractor/image").get("ChecklistItemPKey"));
        assertEquals(8003L, first("checklists/customer/signature").get("ChecklistItemPKey"));
    }

    /** A combined stop's checklist asks a note per stop: a page does not take the note of the one before. */
    @Test
    public void eachStopOfACombinedStopGetsItsOwnChecklistNote() {
        // Both stops ask whether the path was clear, each its own item; "No" asks the same note (8501).
        JSONObject path = (JSONObject) ((JSONArray) ((JSONObject) stopData(6001).get("Checklist")).get("StopLevel")).get(0);
        for (long stop : new long[]{6011, 6012}) {
            // Parsing the item's JSON text gives each stop a separate object. Each copy then gets
            // its own key, stop + 2000: 8011 for 6011 and 8012 for 6012.
            JSONObject item = (JSONObject) JSONValue.parse(path.toJSONString());
            item.put("PKey", stop + 2000);
            JSONArray stopLevel = new JSONArray();
            stopLevel.add(item);
            ((JSONObject) stopData(stop).get("Checklist")).put("StopLevel", stopLevel);
        }
        completeTheCombinedStopWithItsItemsMissing();
        // The default answers lead to the note page. After the first stop's note is submitted the
        // second page (2/2) must open with note field 8501 empty.
        device.tap("ok_btn", null);
        assertScreen(ChecklistItemResponseActivity.class);
        device.type("8501", "A bike on the stairs");
        device.menu("checklist_response_added");
        assertTrue(device.screen().contains("#checklist_pagenumber 2/2"));
        assertEquals("", ((TextView) device.find("8501")).getText().toString());
    }

    @Test
    public void completingAStopWithTheLoadOutScanReachesTheBackend() {
        // Gives stop 6013 check-in and check-out barcodes and turns on load-in/out scanning and
        // survey calls, so the completion ends on the load-out screen.
        JSONObject seeded = stopData(6013);
        seeded.put("CheckinBarcode", "IN-6013");
        seeded.put("CheckoutBarcode", "OUT-6013");
        ((JSONObject) seeded.get("Settings")).put("IsLoadInOutScanEnabled", true);
        ((JSONObject) seeded.get("Settings")).put("CanCallForSurvey", true);
        // Route B's third stop (6013); its check-in barcode is scanned right after arrival, then
        // its single item BC-7114.
        openStop(1, 2);
        device.menu("shipment_menu_arrive");
        device.scan("IN-6013");
        device.menu("shipment_menu_items");
        device.type("barcode_edit_text", "BC-7114\r");
        device.menu("item_menu_complete");
        device.button("positive");

        assertScreen(ShipmentAcceptanceActivity.class);
        assertTrue(device.screen().contains("#acceptedItems 1 of 1"));
        // One stop has one disclaimer: no link to additional ones.
        assertEquals(View.GONE, device.find("additionalDisclaimers").getVisibility());
        // The email field comes prefilled with the stop's address followed by ';'.
        assertTrue(device.screen().contains("#email_text h.marsh@mail.example;"));
        // 'office@marsh' has no dot after the '@' and gets the valid-email toast; with '.example'
        // added the signature screen opens.
        device.type("email_text", "h.marsh@mail.example;office@marsh");
        device.tap("tapToSign", null);
        assertEquals(device.app.getString(R.string.please_provide_valid_email), ShadowToast.getTextOfLatestToast());
        device.type("email_text", "h.marsh@mail.example;office@marsh.example");
        device.tap("tapToSign", null);

        assertScreen(CustomerSignatureActivity.class);
        assertTrue(device.screen().contains("h.marsh@mail.example;office@marsh.example"));
        // The disclaimer text opens in a dialog, and the survey choice is made in another dialog.
        device.tap("tapToViewDisclaimerText", null);
        assertTrue(device.screen().contains("#message Received in good condition, except as noted."));
        device.button("positive");
        device.tap("serviceVerificationLayout", null);
        device.tap("Customer declines the survey", null);
        device.button("positive");
        device.draw("signatureView");
        // The signer name 'Al ' is refused with the proof-of-delivery toast; 'Helen Marsh' is
        // accepted.
        device.type("signedByEditView", "Al ");
        device.tap("Save", null);
        assertEquals(device.app.getString(R.string.pod_validation_message), ShadowToast.getTextOfLatestToast());
        device.type("signedByEditView", "Helen Marsh");
        device.tap("Save", null);
        // A barcode other than the stop's check-out one is refused with a toast; three seconds
        // pass before the right one is scanned.
        assertScreen(LoadInOutActivity.class);
        device.scan("OUT-9999");
        assertEquals(device.app.getString(R.string.barcode_not_expected), ShadowToast.getTextOfLatestToast());
        device.passTime(Duration.ofSeconds(3));
        device.scan("OUT-6013");

        assertScreen(StopsActivity.class);
        // The card for Stop 3 shows 'Completed'. The upload carries the check-out barcode, the
        // signer's name and survey type 3 for the declined survey.
        assertTrue(shows("#stop_status Completed\\s+#stopSequence Stop 3"));
        JSONObject completion = first("stops/complete");
        assertEquals("LSC", completion.get("CompletionMode"));
        assertEquals("OUT-6013", completion.get("CheckoutBarcode"));
        assertEquals("Helen Marsh", completion.get("ProofOfDelivery"));
        assertEquals(3L, completion.get("SurveyCallTypeId"));
        // The backend's record shows the stop completed with the two edited addresses; one
        // customer signature was sent.
        JSONObject stop = stopData(6013);
        assertEquals("Completed", stop.get("Status"));
        assertEquals("h.marsh@mail.example;office@marsh.example", stop.get("NotificationEmailIds"));
        assertEquals(1, uploads("stops/customer/signature").size());
    }

    /** Addresses typed after the prefilled one may follow a "; ", as people write lists. */
    @Test
    public void notificationEmailsSeparatedBySemicolonAndSpaceAreAccepted() {
        // Without the load-in/out settings of the test above, no check-in scan comes before the
        // item scan.
        openStop(1, 2);
        device.menu("shipment_menu_arrive");
        device.type("barcode_edit_text", "BC-7114\r");
        device.menu("item_menu_complete");
        device.button("positive");
        device.type("email_text", "h.marsh@mail.example; office@marsh.example");
        device.tap("tapToSign", null);
        assertScreen(CustomerSignatureActivity.class);
    }

    @Test
    public void completingWaitsForServicesItemsConditionsAndTheChecklist() {
        // Route B's first stop: completing first stops at unanswered services, then at items, then
        // at conditions, then at the checklist.
        openStop(1, 0);
        device.menu("shipment_menu_arrive");
        device.back();

        device.menu("shipment_menu_complete");
        assertTrue(device.screen().contains("Services pending"));
        device.button("positive");
        assertScreen(ServicesActivity.class);
        device.tap("serviceNotDone", null);
        device.back();

        // One item marked missing, the other neither scanned nor missing: back to the items.
        device.menu("shipment_menu_complete");
        // Tapping an item's row in the dialog marks it missing. The next dialog names the other
        // item, TRK-7112, which is neither scanned nor missing, and confirming it returns to the
        // item list.
        device.tap("TRK-7111 - MAT-Q-12 - Queen mattress", null);
        device.button("positive");
        assertTrue(device.screen().contains("#itemToBeScan TRK-7112 - BED-Q-OAK - Bed frame"));
        device.button("positive");
        assertScreen(ShipmentItemsActivity.class);
        assertTrue(device.screen().contains("#item_status Missing"));

        // With BC-7112 scanned, completing asks about item conditions, and the negative button
        // stays on the items.
        device.type("barcode_edit_text", "BC-7112\r");
        device.menu("item_menu_complete");
        assertTrue(device.screen().contains("Have all item conditions been added?"));
        device.button("negative");
        assertScreen(ShipmentItemsActivity.class);

        device.menu("item_menu_complete");
        device.button("positive");
        assertScreen(ChecklistItemsActivity.class);
        // Pressing OK with no answers shows the unanswered message and stays on the checklist.
        device.tap("ok_btn", null);
        assertTrue(device.screen().contains("Some of the items have not been answered."));
        assertScreen(ChecklistItemsActivity.class);
    }

    /** Conditions on both stops of a combined stop are listed, one shipment each. */
    @Test
    public void itemConditionsOfACombinedStopAreListedPerShipment() {
        completeTheCombinedStopWithItsItemsMissing();
        // Picks the spinner's second entry so the checklist leads to the item conditions row.
        device.pick("checklist_spinner", 1);
        device.tap("ok_btn", null);
        device.tap("itemConditionsRow", null);
        assertScreen(StopItemConditionsActivity.class);
        assertTrue(device.screen().contains("Shipment SHP-7011"));
        assertTrue(device.screen().contains("Shipment SHP-7012"));
    }

    @Test
    public void uploadQueueSendsByAlarmRetriesAndIsShownAndPurged() {
        // No push registration: the signature is the only upload queued at first.
        settings().put("ShowNotifications", false);
        logIn();
        device.draw("signatureView");
        device.tap("Save", null);
        // The login signature is not sent at once; the summary counts it as one pending request
        // until ALARM passes and it arrives.
        assertTrue(uploads("contractor/C1001/signature").isEmpty());
        openTransactionSummary();
        assertTrue(device.screen().contains("Total: 1 | Current: 1"));
        device.back();
        device.passTime(ALARM);
        assertEquals(1, uploads("contractor/C1001/signature").size());

        // The backend refuses the exception of a stop it no longer has; the request stays queued.
        waitForStops();
        device.tap("routeListView", 0);
        device.tap("stop_list", 0);
        device.menu("shipment_menu_exceptions");
        device.menu("add_menu");
        device.tap("exception_type_list", 1);
        device.tap("exception_type_list", 2);
        // Stop 6001 is removed from the backend's first route just before the exception is
        // confirmed, so the backend refuses it. The request then stays queued with one attempt.
        JSONArray stops = (JSONArray) ((JSONObject) routes().get(0)).get("Stops");
        Object stop = stops.remove(0);
        device.button("positive");
        assertEquals(1, uploads("exceptions").size());
        assertEquals(1, UploadRequest.getCount());
        assertEquals(1, ((UploadRequest) new Select().from(UploadRequest.class).executeSingle()).attempts);

        // Putting the stop back and passing ALARM sends it again, with `RetryCount` 1. The queue
        // empties and the backend's record ends up with one exception.
        stops.add(0, stop);
        device.passTime(ALARM);
        assertEquals(2, uploads("exceptions").size());
        assertEquals(1L, received("exceptions").get(1).get("RetryCount"));
        assertEquals(0, UploadRequest.getCount());
        assertEquals(1, ((JSONArray) stopData(6001).get("Exceptions")).size());

        // Three backs leave the stop screens so the drawer can open the summary.
        device.back();
        device.back();
        device.back();
        openTransactionSummary();
        // The StopException row counts the sent exception; tapping row 2 and confirming purges the
        // stored transactions, so both the table and the row drop to 0.
        assertTrue(shows("#entityName StopException\\s+#transactionCount 1 : 0 \\| 0 \\| 1"));
        device.tap("transaction_list", 2);
        device.button("positive");
        assertEquals(0, new Select().from(StopExceptionTransaction.class).count());
        assertTrue(shows("#entityName StopException\\s+#transactionCount 0 : 0 \\| 0 \\| 0"));
    }

    // ---- helpers

    /** Logs in, signs, and opens a stop of a route from the lists. */
    private void openStop(int route, int stop) {
        // Every login is followed by a drawn signature and Save before the route list is used.
        logIn();
        device.draw("signatureView");
        device.tap("Save", null);
        waitForStops();
        device.tap("routeListView", route);
        device.tap("stop_list", stop);
    }

    /** Combines route B's first stop with the next, arrives, and completes it with every item marked missing. */
    private void completeTheCombinedStopWithItsItemsMissing() {
        // Route B's first stop is combined with the first stop the list then offers, and the
        // combined stop is reopened. After arrival with the service not done, completing ticks all
        // three item boxes as missing.
        openStop(1, 0);
        device.menu("shipment_menu_combine_stop");
        device.tap("stop_list", 0);
        device.tap("combineStops", null);
        device.tap("stop_list", 0);
        device.menu("shipment_menu_arrive");
        device.tap("serviceNotDone", null);
        device.back();
        device.menu("shipment_menu_complete");
        for (int item = 0; item < 3; item++) {
            device.tap("issueTypeCheckbox", item);
        }
        device.button("positive");
    }

    /** The routes' stops come with the downloads that follow the login; their cards count them. */
    private void waitForStops() {
        // Passes one second at a time while the cards still count no deliveries, at most 30 times.
        // It does not fail when they stay at zero, so the taps that follow are what break.
        for (int i = 0; i < 30 && shows("Deliveries: 0 of 0"); i++) {
            device.passTime(Duration.ofSeconds(1));
        }
    }

    private void openTransactionSummary() {
        // Opens the summary from the navigation drawer and checks that it is on top.
        drawer("Transaction Summary");
        assertScreen(TransactionSummaryActivity.class);
    }

    /** Taps the view with the given id in the row that shows the text (a list of equal rows). */
    private void tapBeside(String text, String id) {
        // Turns the id name into a resource id, then climbs from the view showing the text until
        // an ancestor contains that id. That ancestor is the text's own row, so the click lands
        // beside the right question.
        int resId = device.app.getResources().getIdentifier(id, "id", device.app.getPackageName());
        View row = device.find(text);
        while (row.findViewById(resId) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(resId).performClick();
        device.settle();
    }

    /** Whether the screen shows something that matches the pattern. */
    private boolean shows(String pattern) {
        // `find` matches anywhere in the screen dump, whose views read as '#id text', so patterns
        // can span two views with `\\s+`.
        return java.util.regex.Pattern.compile(pattern).matcher(device.screen()).find();
    }

    /** What the backend received on a path, oldest first. */
    private List<JSONObject> received(String path) {
        // Compares with `path.equals`, so a request without a 'Path' is simply skipped.
        List<JSONObject> found = new ArrayList<>();
        for (Object upload : backend.received) {
            if (path.equals(((JSONObject) upload).get("Path"))) {
                found.add((JSONObject) upload);
            }
        }
        return found;
    }

    /**
     * A body that is not an array is wrapped in a one-element array, so callers index every upload
     * the same way; the list is in the order received.
     */
    private List<JSONArray> uploads(String path) {
        List<JSONArray> bodies = new ArrayList<>();
        for (JSONObject upload : received(path)) {
            Object body = upload.get("Body");
            if (body instanceof JSONArray) {
                bodies.add((JSONArray) body);
            } else {
                JSONArray single = new JSONArray();
                single.add(body);
                bodies.add(single);
            }
        }
        return bodies;
    }

    /** The first (or only) entry of the first upload on the path. */
    private JSONObject first(String path) {
        // Throws IndexOutOfBoundsException when nothing was received on the path.
        return (JSONObject) uploads(path).get(0).get(0);
    }

    /** The answer to a checklist item among the uploads of the path. */
    private JSONObject answer(String path, long checklistItemPKey) {
        // Scans every upload of the path in order and returns the first entry with the key. Keys
        // are compared through `Number.longValue` because json-simple parses integers as Long.
        for (JSONArray body : uploads(path)) {
            for (Object entry : body) {
                if (((Number) ((JSONObject) entry).get("ChecklistItemPKey")).longValue() == checklistItemPKey) {
                    return (JSONObject) entry;
                }
            }
        }
        throw new AssertionError("no answer to " + checklistItemPKey + " on " + path);
    }

    private JSONArray routes() {
        // The routes of the first contractor in the backend's data; the array is live, so removing
        // or adding a stop changes what the backend serves.
        return (JSONArray) ((JSONObject) ((JSONArray) backend.data.get("Contractors")).get(0)).get("Routes");
    }

    private JSONObject stopData(long stopPKey) {
        // Returns the backend's own object for the stop, not a copy, so `put` on it changes what
        // the app later downloads.
        for (Object route : routes()) {
            for (Object stop : (JSONArray) ((JSONObject) route).get("Stops")) {
                if (((Number) ((JSONObject) stop).get("PKey")).longValue() == stopPKey) {
                    return (JSONObject) stop;
                }
            }
        }
        throw new AssertionError("no stop " + stopPKey);
    }
}
