/*
 * Builds driver notes for the stops handled at one check-in and queues them as a single
 * low-priority upload. enqueueNotes collects the notes already pending for those stops plus new
 * ones from createNotesForStop. It marks each note Queued, stamps it with the check-in time, saves
 * it, and serializes it with getJsonObjectForNote into one JSON array posted to "stops/notes". New
 * notes come from three checks per stop: exception or item-condition images missing while no
 * camera is present, checklist responses missing images, and membership in a group of more than
 * one stop. getJsonArray reuses the same per-note serialization without saving or changing status.
 */
package com.belritra.mobile1.services;

import android.text.TextUtils;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.belritra.mobile1.R;
import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.RequestType;
import com.belritra.mobile1.model.TransactionStatus;
import com.belritra.mobile1.model.data.Stop;
import com.belritra.mobile1.model.data.transactions.NoteTransaction;
import com.belritra.mobile1.model.data.transactions.UploadRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoteService
{
    public void enqueueNotes(List<Stop> stopsCombined, Date checkinTime)
    {
        // Pending notes are fetched by key before createNotesForStop runs, and that method saves
        // some of its new notes as it builds them.
        List<Long> stopPKeys = getStopPKeys(stopsCombined);
        // Keys 12 and 15 give "12,15"; the same string feeds the pending-note query and the log
        // line.
        String stopPKeysCSV = TextUtils.join(",", stopPKeys);
        List<NoteTransaction> notes = new ArrayList<>();
        notes.addAll(NoteTransaction.getPendingNotesForStops(stopPKeysCSV));
        notes.addAll(createNotesForStop(stopsCombined, checkinTime));

        int notesCount = notes.size();
        // With no notes, no upload request is built and nothing is logged.
        if (notesCount == 0) { return; }

        JSONArray notesJson = new JSONArray();
        for (NoteTransaction note : notes)
        {
            // Every note, old or new, is re-saved as Queued with modelId set to the check-in Date,
            // whose milliseconds also key the UploadRequest below. Grouped-stop notes are saved
            // for the first time here.
            note.transactionStatus = TransactionStatus.Queued;
            note.modelId = checkinTime;
            note.save();
            // Serializing after save() means the Token field comes from getId() of the saved note.
            notesJson.put(getJsonObjectForNote(note));
        }

        // One request carries all notes as a JSON array body.
        UploadRequest.buildFor(checkinTime.getTime(), RequestType.Note)
            .post().toUrl("stops/notes").withData(notesJson.toString()).andPriorityLow().enqueue();
        Utility.logInfo("ETrack_StopNote", String.format("Queued notes for stop(s): '%s'", stopPKeysCSV));
    }

    /**
     * Runs the three checks for each stop in a fixed order and concatenates the results. For
     * example, two stops that both have checklist images missing yield two checklist notes and two
     * grouped-stop notes.
     */
    private List<NoteTransaction> createNotesForStop(List<Stop> stops, Date checkinTime)
    {
        List<NoteTransaction> notes = new ArrayList<>();

        for (Stop stop : stops)
        {
            notes.addAll(createNotesForExceptionMissingImages(stop, checkinTime));
            notes.addAll(createNotesForChecklistMissingImages(stop, checkinTime));
            notes.addAll(createNotesForCombinedStop(stop, checkinTime, stops));
        }

        return notes;
    }

    private List<NoteTransaction> createNotesForExceptionMissingImages(Stop stop, Date checkinTime)
    {
        List<NoteTransaction> result = new ArrayList<>();

        // A note is made only when an item condition or stop exception lacks an image and no
        // camera is present; with a camera, the list stays empty.
        if ((stop.hasItemConditionsWithMissingImage() || stop.hasStopExceptionsWithMissingImage()))
        {
            // Any exception from the camera check, text building or save is logged and swallowed.
            // Because add follows save, a failure returns an empty list.
            try
            {
                if (!Utility.isCameraPresent())
                {
                    NoteTransaction note = new NoteTransaction(stop.pKey, getNoteTextForException(stop), checkinTime);
                    note.save();
                    result.add(note);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Utility.logError("ETrack_Service", e.toString());
            }
        }

        return result;
    }

    /**
     * Unlike the exception check, this check ignores whether a camera exists and makes one note
     * per stop.
     */
    public List<NoteTransaction> createNotesForChecklistMissingImages(Stop stop, Date checkinTime)
    {
        List<NoteTransaction> result = new ArrayList<>();

        if (stop.hasChecklistResponseWithMissingImages())
        {
            try
            {
                NoteTransaction note = new NoteTransaction(stop.pKey, getNoteTextForChecklistItems(stop), checkinTime);
                note.save();
                result.add(note);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Utility.logError("ETrack_Service", e.toString());
            }
        }

        return result;
    }

    private List<NoteTransaction> createNotesForCombinedStop(Stop stop, Date checkinTime, List<Stop> stops)
    {
        List<NoteTransaction> result = new ArrayList<>();

        // Single-stop check-ins get no grouped note, so this list is empty for them.
        if (stops.size() > 1)
        {
            try
            {
                String groupStops = getStopPKeysForGroupStops(stops, stop);
                // The format arguments are the stop type, this stop's key and the other keys. For
                // stops 12, 15 and 20, the note for stop 15 lists "12,20".
                String note = String.format(Utility.getResourceString(R.string.stop_is_grouped_message), stop.getStopType(), stop.pKey.toString(), groupStops);
                // This note is not saved here; enqueueNotes saves it in its loop.
                NoteTransaction noteTransaction = new NoteTransaction(stop.pKey, note, checkinTime);
                result.add(noteTransaction);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Utility.logError("ETrack_Service", e.toString());
            }
        }
        return result;
    }

    /**
     * Item conditions come first, then stop exceptions. Joining with "', '" turns
     * ["Damaged","Wet"] into "Damaged', 'Wet", so any quotes around the first and last items must
     * come from the format string, whose first argument is the driver id.
     */
    private String getNoteTextForException(Stop stop)
    {
        List<String> exceptions = new ArrayList<>();
        Collections.addAll(exceptions, stop.getUniqueItemConditionsWithMissingImage());
        Collections.addAll(exceptions, stop.getUniqueStopsExceptionsWithMissingImage());
        return String.format(Utility.getResourceString(R.string.camera_not_functional_message),
                                        Settings.getInstance().getDriverId(), TextUtils.join("', '", exceptions));
    }

    private String getNoteTextForChecklistItems(Stop stop)
    {
        List<String> exceptions = new ArrayList<>();
        Collections.addAll(exceptions, stop.getUniqueChecklistResponsesWithMissingImage());
        return String.format(Utility.getResourceString(R.string.checklist_missing_image_note), TextUtils.join("', '", exceptions));
    }


    /**
     * Excludes every stop whose key equals the given stop's key and joins the rest with commas; an
     * empty result gives "".
     */
    private String getStopPKeysForGroupStops(List<Stop> groupStops, Stop stop)
    {
        List<Long> stopPKeys = Stream
            .of(groupStops)
            .filter(s -> !s.pKey.equals(stop.pKey))
            .map(s -> s.pKey)
            .collect(Collectors.<Long>toList());
        return TextUtils.join(",", stopPKeys);
    }

    private List<Long> getStopPKeys(List<Stop> stops)
    {
        return Stream.of(stops).map(s -> s.pKey).collect(Collectors.<Long>toList());
    }

    /**
     * If a put throws, the object is returned with only the fields set before the failure.
     */
    private JSONObject getJsonObjectForNote(NoteTransaction note)
    {
        JSONObject noteObj = new JSONObject();
        try
        {
            noteObj.put("Note", note.message);
            noteObj.put("DriverId", Settings.getInstance().getDriverId());
            noteObj.put("AddedOn", Utility.getTimestampFrom(note.addedOn));
            noteObj.put("StopPKey", note.stopPKey);
            noteObj.put("Token", note.getId());
            noteObj.put("NoteTypePKey", note.noteTypePKey);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return noteObj;
    }

    /**
     * Serializes without saving or altering the notes, unlike enqueueNotes.
     */
    public JSONArray getJsonArray(List<NoteTransaction> notes)
    {
        JSONArray notesJson = new JSONArray();
        for (NoteTransaction note : notes)
        {
            notesJson.put(getJsonObjectForNote(note));
        }
        return notesJson;
    }
}
