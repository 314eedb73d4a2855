/*
 * Holds the whole editable state of one bird survey while it is being recorded. That state covers
 * the core fields, program fields that are swapped in whenever the program changes, extension
 * fields, the survey location, sightings, route data and an activity timer. Values are linked
 * through bind-library Obs and Computed objects. afterBind must run after ctx is set: it loads the
 * tracked route, starts the timer, installs subscriptions that react to location, tab, program and
 * survey-type changes, and begins a five-second autosave. Program and Extension hooks decide
 * visibility, validation and field configuration, and they receive editing events. toJSON and the
 * JSON constructor round-trip the draft through local storage, and toSurvey builds the model that
 * submit uploads.
 */
package au.org.lorlalor.birdata.view.survey;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.Spannable;
import android.util.SparseIntArray;

import androidx.core.util.Consumer;

import au.org.lorlalor.birdata.BirdataAPI;
import au.org.lorlalor.birdata.TrackSurveyRouteService;
import au.org.lorlalor.birdata.extensions.Extension;
import au.org.lorlalor.birdata.extensions.Program;
import au.org.lorlalor.birdata.extensions.powl.PowlProgram;
import au.org.lorlalor.birdata.extensions.wapest.WAPestSpecies;
import au.org.lorlalor.birdata.model.Coord;
import au.org.lorlalor.birdata.model.Lookup;
import au.org.lorlalor.birdata.model.SharedSite;
import au.org.lorlalor.birdata.model.Sighting;
import au.org.lorlalor.birdata.model.Species;
import au.org.lorlalor.birdata.model.Survey;
import au.org.lorlalor.birdata.model.SurveyPoint;
import au.org.lorlalor.birdata.model.TrackedRoute;
import au.org.lorlalor.birdata.model.field.BooleanField;
import au.org.lorlalor.birdata.model.field.CompoundField;
import au.org.lorlalor.birdata.model.field.DurationField;
import au.org.lorlalor.birdata.model.field.Field;
import au.org.lorlalor.birdata.model.field.IntegerField;
import au.org.lorlalor.birdata.model.field.LocalDateField;
import au.org.lorlalor.birdata.model.field.LocalTimeField;
import au.org.lorlalor.birdata.model.field.OptionField;
import au.org.lorlalor.birdata.model.field.TextField;
import au.org.lorlalor.birdata.model.field.custom.SurveyPointAccuracyField;
import au.org.lorlalor.birdata.spatial.SharedSiteDatabase;
import au.org.lorlalor.birdata.spatial.SpeciesRangeMaps;
import au.org.lorlalor.birdata.util.FileStore;
import au.org.lorlalor.birdata.util.JSONUtil;
import au.org.lorlalor.birdata.util.L;
import au.org.lorlalor.birdata.util.LocalDate;
import au.org.lorlalor.birdata.util.LocalTime;
import au.org.lorlalor.birdata.util.StyledTextBuilder;
import au.org.lorlalor.birdata.util.Util;
import au.org.lorlalor.birdata.util.ValidationMessage;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.renlevan.bind.Computed;
import com.renlevan.bind.Evt;
import com.renlevan.bind.Obs;
import com.renlevan.bind.Observable;
import com.renlevan.bind.Subscriber;
import com.renlevan.promise.Promise;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

import io.sentry.Breadcrumb;
import io.sentry.Sentry;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Java-serializable, so each non-transient field must itself be serializable; ctx, caches,
 * handlers and the route track are transient and are rebuilt by readObject or afterBind.
 */
public class RecordSurveyViewModel implements Serializable {

    /**
     * Set from WAPestSpecies.withinWA each time a non-null survey point arrives; its subscriber in
     * afterBind refreshes each sighting's pest flag through updateSightingModel.
     */
    final Obs<Boolean> withinWA = new Obs<>(false);

    /**
     * Ranges over TAB_LOCATION to TAB_REVIEW; goToNextTab clamps at TAB_REVIEW, and the afterBind
     * subscriber uses tab changes to lock the point and to start or pause survey activity.
     */
    final Obs<Integer> selectedTabIndex = new Obs<>(TAB_LOCATION);

    /**
     * Set to true only by finish, which save(true) and delete reach.
     */
    final Obs<Boolean> isFinished = Obs.of(false);

    /**
     * Must be assigned before afterBind, save, delete, siteDatabase, routeSites or the program
     * subscriber runs, because each of them passes it on or builds a Handler from it.
     */
    public transient Context ctx;

    public final LocalDateField startDate = new LocalDateField("startDate", 100);
    public final LocalTimeField startTime = new LocalTimeField("startTime", 200);
    public final OptionField program = new OptionField("program", Lookup.PROGRAM.items(), 300);
    public final OptionField surveyType = new OptionField("surveyType", Lookup.SURVEY_TYPE.items(), 400);
    public final DurationField durationInMinutes = new DurationField("durationInMinutes", 500);
    /**
     * Named "siteName", which isVisible matches in order to hide this field once an existing
     * survey point is chosen.
     */
    public final TextField locationName = new TextField("siteName", 600);

    private final IntegerField observerCount = new IntegerField("observerCount", 700);

    private final BooleanField allSpeciesRecorded = new BooleanField("allSpeciesRecorded", 800);

    private final OptionField waterLevel = new OptionField("waterLevel", Lookup.WATER_LEVEL.items(), 900);

    /**
     * Named "siteAccuracy" and hidden by isVisible in the same way as locationName;
     * clearSurveyPoint and setupFields reset it to 0 rather than null.
     */
    public final SurveyPointAccuracyField surveyPointAccuracy = new SurveyPointAccuracyField("siteAccuracy", 1000);

    private final BooleanField privateSurvey = new BooleanField("isPrivate", 1100);
    private final TextField notes = new TextField("notes", 10000);

    /**
     * Fixed-size list whose order is also the start of allFields, so field(name) finds a core
     * field before any program or extension field with the same name.
     */
    public final List<Field<?>> coreFields = Arrays.asList(
        startDate, startTime, program, surveyType, durationInMinutes, locationName, observerCount,
        allSpeciesRecorded, waterLevel, surveyPointAccuracy, privateSurvey, notes);

    {
        // Core fields are configured before any of the observables below are created
        setupFields();
    }

    /**
     * Null means no location has been chosen yet; SurveyPointInfo is immutable, so every change
     * replaces the object and notifies both surveyPointInfo subscribers installed in afterBind.
     */
    public final Obs<SurveyPointInfo> surveyPointInfo = new Obs<>(null);

    /**
     * While true, isAccuracyRequired and canLockSurveyPoint return false; unlockSurveyPoint clears
     * it together with the point.
     */
    final Obs<Boolean> surveyPointLocked = new Obs<>(false);
    final Obs<Coord> myLocation = new Obs<>(null);
    /**
     * The JSON constructor restores this with a default of true when the key is missing.
     */
    final Obs<Boolean> hasInteractedWithMap = new Obs<>(false);
    final Evt<LatLngBounds> mapBoundsEvent = new Evt<>();
    final Obs<MapType> mapType = new Obs<>(MapType.TERRAIN);
    final Obs<String> selectedProject = new Obs<>(null);

    /**
     * True only when the program asks for a project selector and the site database for its layer
     * lists more than one project; projectOptions opens a new SharedSiteDatabase every time this
     * computes.
     */
    final Computed<Boolean> showProjectMenu = new Computed<Boolean>() {
        @Override protected Boolean compute() {
            Program prog = program();
            return prog != null && prog.showSiteProjectSelector() && projectOptions().size() > 1;
        }
    };

    /**
     * Track points appended by handleTrackChanged; useRouteTrack and handleTrackChanged
     * synchronize on this list object, so it must not be replaced while in use, and readObject
     * gives a deserialized model a fresh list.
     */
    private transient List<Coord> routeTrack = new ArrayList<>();

    /**
     * Cached result of SpeciesRangeMaps for speciesRangeCoord; empty until the first lookup and
     * again after a failed one.
     */
    private transient Set<Integer> inRangeSpeciesIDs = Collections.emptySet();
    // The coordinate used to generate the most recent set of IDs
    private transient Coord speciesRangeCoord;

    /**
     * Replaced asynchronously with the API response for each non-null survey point, so it stays
     * empty until the first reply arrives.
     */
    List<Integer> locallyCommonSpeciesIds = Collections.emptyList();

    /**
     * Layer name used to filter shared sites: "birdata" when no program is selected, otherwise
     * whatever the program returns for this model.
     */
    final Computed<String> sharedSitesLayer = new Computed<String>() {
        @Override protected String compute() {
            Program prog = program();
            if (prog == null) { 
                return "birdata";
            } else {
                return prog.sharedSiteLayer(RecordSurveyViewModel.this);
            }
        }
    };

    final Computed<Boolean> showSopSurveyTypeDialog = new Computed<Boolean>() {
        @Override protected Boolean compute() {
            // True only for program "sop" while its sopSurveyType field exists and still has no
            // value.
            return program.is("sop") && (field("sopSurveyType") != null && field("sopSurveyType").value.is(null));
        }
    };

    final Computed<Boolean> showRghSurveyTypeDialog = new Computed<Boolean>() {
        @Override protected Boolean compute() {
            return rghSurveyType() != null && rghSurveyType().value.is(null);
        }
    };

    /**
     * Returns the "rghSurveyType" field only when the program is "rgh" and that field is an
     * OptionField; otherwise it returns null, which makes showRghSurveyTypeDialog false.
     */
    public OptionField rghSurveyType() {
        return program.is("rgh") && field("rghSurveyType") instanceof OptionField ? (OptionField)field("rghSurveyType") : null;
    }

    /**
     * Per-extension storage keyed by string; values must be Serializable because this map is
     * serialized with the model.
     */
    public Map<String, Serializable> extensionData = new HashMap<>();

    /**
     * Saved program field values, one JSON string per program code, so switching away from a
     * program and back restores its answers; the Survey constructor seeds it from
     * survey.programFieldsJSON.
     */
    private final Map<String, String> programFieldJSON = new HashMap<>();

    /**
     * Cache for getFreshProgramFields: the field list built for currentProgramCode, reused until
     * the program code changes.
     */
    private transient List<Field<?>> currentFields = null;
    private transient String currentProgramCode = null;

    final Obs<List<Field<?>>> programFields = new Obs<>(Collections.<Field<?>>emptyList());

    {
        // Every program value change swaps in the field list for the new program, stashing and
        // restoring values through programFieldJSON.
        program.value.subscribe(it -> programFields.set(getFreshProgramFields()));
    }

    /**
     * When the code is unchanged, the cached list is returned as is. Otherwise, for example moving
     * from program A to B: A's current values are saved under "A", B's fields come from
     * surveyFields, each program field and each core field is passed to B's configure, and any
     * JSON saved earlier under "B" is loaded into the new fields.
     */
    private List<Field<?>> getFreshProgramFields() {
        if (currentFields != null && Util.equals(currentProgramCode, program.code())) {
            return currentFields;
        } else {
            // If we're leaving a program, stash the current value for that program,
            // so we can restore it later.
            if (currentFields != null && currentProgramCode != null) {
                // Stored as a string, matching the entries the Survey constructor puts into this
                // map.
                programFieldJSON.put(currentProgramCode, Field.saveFieldValues(currentFields).toString());
            }

            currentProgramCode = program.code();

            Program prog = Program.Companion.get(currentProgramCode);
            if (prog == null) {
                // An unknown or empty program code yields no program fields, and the configure
                // steps below are skipped.
                currentFields = Collections.emptyList();
            } else {
                currentFields = prog.surveyFields();
            }

            // Give each program field a reference to this view model and let the program configure it.
            for (Field<?> field : currentFields) {
                // The editing context lets a field reach this view model, for example through
                // FieldChangedEvent, which reads it back.
                field.setEditingContext(this);
                if (prog != null) {
                    prog.configure(field);
                }
            }
            // Let the program configure the core fields too.
            for (Field<?> field : coreFields) {
                if (prog != null) {
                    prog.configure(field);
                }
            }
            // If we have previously saved field values for this program, load those values now
            String json = programFieldJSON.get(currentProgramCode);
            if (json != null) {
                try {
                    // Malformed saved JSON is rethrown unchecked, so the program switch fails
                    // rather than silently dropping the values.
                    Field.loadFieldValues(currentFields, new JSONObject(json));
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
            return currentFields;
        }
    }

    /**
     * Gathers the fields of each extension in Extension.Companion.getAll order, each extension
     * building them against this model.
     */
    final Observable<List<Field<?>>> extensionFields =
        new Computed<List<Field<?>>>() {
            @Override
            protected List<Field<?>> compute() {
                List<Field<?>> fields = new ArrayList<>();
                for (Extension ext : Extension.Companion.getAll()) {
                    fields.addAll(ext.surveyFields(RecordSurveyViewModel.this));
                }
                return fields;
            }
        };

    /**
     * Core fields first, then program fields, then extension fields; field(name) and rghSurveyType
     * search this combined list.
     */
    final Observable<List<Field<?>>> allFields =
        new Computed<List<Field<?>>>() {
            @Override
            protected List<Field<?>> compute() {
                return Util.concat(coreFields, programFields.get(), extensionFields.get());
            }
        };

    /**
     * Each AlertInfo sent here comes from showAlert.
     */
    final Evt<AlertInfo> alertsToShow = new Evt<>();

    /**
     * Keys of alerts already shown; persisted as "alerts_shown" so once-only alerts stay
     * suppressed after the survey is reloaded.
     */
    final Set<String> alertsShown = new HashSet<>();

    /**
     * Lazily created by sharedSites() and surveyPoints(), then reused for the life of this object
     * whatever their outcome; being transient, they are recreated after deserialization.
     */
    private transient Promise<JSONArray> sharedSitesPromise;
    private transient Promise<List<SurveyPoint>> surveyPointsPromise;

    /**
     * A non-null program answer wins. Otherwise duration is required when its field is visible and
     * the survey type is neither "incidental_search" nor "bird_list"; for example, with no program
     * and type "bird_list" the result is false. afterBind copies this value into
     * durationInMinutes.required.
     */
    final Computed<Boolean> isDurationRequired = new Computed<Boolean>() {
        @Override protected Boolean compute() {
            Program prog = program();
            if (prog != null) {
                Boolean promptForDuration = prog.isDurationRequired();
                if (promptForDuration != null) {
                    return promptForDuration;
                }
            }
            return isVisible(durationInMinutes) &&
                !(Util.oneOf(surveyType.code(), "incidental_search", "bird_list"));
        }
    };

    /**
     * Always replaced with a new list rather than mutated in place (see updateFromSightingModel
     * and deleteSighting), so subscribers are notified on each change.
     */
    public final Obs<List<SightingModel>> sightings = new Obs<>(Collections.<SightingModel>emptyList());

    /**
     * Keeps entry order when a species may have several sightings; otherwise the list is sorted by
     * title, which the duplicate-species check in errors iterates.
     */
    final Computed<List<SightingModel>> sortedSightings = new Computed<List<SightingModel>>() {
        @Override
        protected List<SightingModel> compute() {
            if (isMultipleSightingsPerSpeciesEnabled()) {
                return sightings.get();
            } else {
                return sightingsSortedByName(sightings.get());
            }
        }
    };

    /**
     * errors(false) returns this once it is set; errors(true) recomputes it.
     */
    transient List<ValidationMessage> cachedErrors = null;

    /**
     * Route classification used by isRouteValid, toSurvey and toJSON; changed by updateRouteType
     * and the setRoute methods.
     */
    private RouteType routeType = RouteType.UNKNOWN;
    /**
     * Site count from the previous updateRouteType run; a change in count is what lets that method
     * reclassify the route.
     */
    int numberOfRoutes = 0;

    public final Obs<SharedSite> selectedSite = Obs.of(null);

    //======== Timer ========
    private long timerMillis;
    /**
     * Wall-clock time of the last timer update, or 0 while the timer is stopped, so paused time is
     * not added to timerMillis.
     */
    private long lastTimerUpdate;
    private transient Handler timerHandler;
    private transient Runnable timerRunnable;

    /**
     * Whole seconds, truncated from timerMillis; persisted as "timer_seconds" and used to derive a
     * duration when none is entered.
     */
    final Obs<Integer> timerSeconds = new Obs<>(0);

    /**
     * While true, updateTimer keeps rescheduling itself each second.
     */
    boolean timerRunning = false;

    transient boolean hasWarnedAboutNoLocation = false;

    /**
     * Non-null only between startAutosave and stopAutosave, which keeps a second scheduler from
     * being created.
     */
    transient ScheduledExecutorService autosaveExecutor;

    /**
     * Start path: UNSTARTED moves to STARTING, then to ACTIVE or START_FAILED. Resume path: PAUSED
     * moves to RESUMING, then to ACTIVE or RESUME_FAILED. The pending states are resolved by
     * transitionActivityState.
     */
    final Obs<SurveyActivityState> surveyActivityState = new Obs<>(SurveyActivityState.UNSTARTED);

    public final Evt<Void> locationEntryStyleChanged = new Evt<>();
    public final Evt<Void> fieldVisibilityChanged = new Evt<>();

    /**
     * Sends a null payload; listeners only need the signal to re-check isVisible.
     */
    public void updateFieldVisibility() {
        fieldVisibilityChanged.send(null);
    }

    /**
     * A new survey gets a random UUID, which keys its files in the file stores and its saved route
     * track.
     */
    public RecordSurveyViewModel() {
        uuid = UUID.randomUUID();
    }

    final UUID uuid;

    boolean hasShownTimeExpiredWarning = false;

    Coord finishLocation;

    /**
     * Builds a model from a stored Survey. programFieldJSON is filled before program is set,
     * because setting the program fires the subscription that builds the program fields and loads
     * their saved values from that map.
     */
    private RecordSurveyViewModel(Survey survey) {
        uuid = survey.uuid;

        try {
            if (survey.programFieldsJSON != null) {
                JSONObject programFieldsObj = new JSONObject(survey.programFieldsJSON);
                for (Iterator<String> iter = programFieldsObj.keys(); iter.hasNext();) {
                    String programCode = iter.next();
                    // Each top-level key is a program code; its object is kept as a string under
                    // that code.
                    programFieldJSON.put(programCode, programFieldsObj.getJSONObject(programCode).toString());
                }
            }
        } catch (JSONException e) {
            // Malformed program field JSON aborts loading with an unchecked exception.
            throw new RuntimeException(e);
        }

        startDate.value.set(survey.startDate);
        startTime.value.set(survey.startTime);
        durationInMinutes.value.set(survey.durationInMinutes);
        observerCount.value.set(survey.observerCount);
        allSpeciesRecorded.value.set(survey.allSpeciesRecorded);
        // Option-like fields are restored from their JSON codes, while plain fields take the
        // stored value directly.
        waterLevel.jsonValue(survey.waterLevelCode);
        program.jsonValue(survey.programCode);
        privateSurvey.jsonValue(survey.isPrivate);
        surveyType.jsonValue(survey.surveyTypeCode);
        notes.value.set(survey.notes);

        List<SightingModel> loadedSightings = new ArrayList<>();
        for (Sighting sighting : survey.sightings) {
            loadedSightings.add(new SightingModel(sighting, this));
        }
        this.sightings.set(loadedSightings);
        // Sequence numbers are not stored, so they are recomputed from the loaded order.
        updateSightingSequenceNumbers();

        SurveyPoint surveyPoint = survey.surveyPoint;
        if (surveyPoint != null) {
            // A positive id is treated as an existing survey point and kept whole; otherwise only
            // its coordinates are restored, and its name goes into locationName.
            if (surveyPoint.id > 0) {
                surveyPointInfo.set(new SurveyPointInfo(surveyPoint));
            } else {
                LatLng location = new LatLng(surveyPoint.lat, surveyPoint.lon);
                surveyPointInfo.set(new SurveyPointInfo(location));
                locationName.value.set(surveyPoint.name);
            }
            surveyPointAccuracy.value.set(surveyPoint.accuracyInMetres);
        }

        // Extensions load last, after the core fields, program and sightings are in place.
        for (Extension ext : Extension.Companion.getAll()) {
            ext.load(survey, this);
        }
    }

    public void goToNextTab() {
        // For example, from TAB_REVIEW (3) the result is min(3, 4) = 3, so the index stays on the
        // last tab.
        selectedTabIndex.set(Math.min(TAB_REVIEW, selectedTabIndex.get() + 1));
    }

    /**
     * Runs from the instance initializer, before the observables declared later exist, so it must
     * only touch the core fields. It sets defaults that the Survey constructor may overwrite:
     * today's date, the current time, one observer, all species recorded, and 0 for both duration
     * and accuracy.
     */
    private void setupFields() {
        for (Field<?> field : coreFields) {
            field.setEditingContext(this);
        }

        startDate.value.set(LocalDate.today());
        startTime.value.set(LocalTime.now());
        durationInMinutes.label = "Survey duration";

        locationName.label = "Location name";

        observerCount.value.set(1);
        observerCount.setInputStyle(IntegerField.InputStyle.PICKER);
        observerCount.label = "Number of observers";

        notes.label = "Comments";
        notes.style = TextField.Style.LONG;

        locationName.required = true;
        locationName.placeholder = "(Required)";

        durationInMinutes.required = true;
        durationInMinutes.placeholder = "(Required)";
        // 0 stands for "not entered"; warnings and toSurvey then fall back to the survey timer.
        durationInMinutes.value.set(0);

        allSpeciesRecorded.value.set(true);

        surveyType.required = true;
        surveyType.placeholder = "(Required)";

        surveyPointAccuracy.label = "Location accuracy";
        surveyPointAccuracy.value.set(0);

        privateSurvey.label = "Private survey";
    }


    /**
     * The consumer gets the live list, not a copy, and runs while holding its lock, so it excludes
     * concurrent appends from handleTrackChanged.
     */
    void useRouteTrack(Consumer<List<Coord>> consumer) {
        synchronized (routeTrack) {
            consumer.accept(routeTrack);
        }
    }

    //==================  Methods related to Program ====================
    public Program program() {
        // Looks up the Program for the current option code on each call; callers treat null as no
        // program.
        return Program.Companion.get(program.code());
    }

    // Shows an alert; if 'once' is set, an alert with the same key is shown only once.
    public void showAlert(String title, String message, String alertKey, URL actionURL, boolean once) {

        // The key is recorded even when once is false, so a later call with once set and the same
        // key is suppressed.
        if (once && alertsShown.contains(alertKey)) {
            // Alert has already been shown
            return;
        }
        alertsShown.add(alertKey);

        AlertInfo info = new AlertInfo();
        info.title = title;
        info.message = message;
        info.actionURL = actionURL;
        alertsToShow.send(info);
    }

    /**
     * Linear search of allFields in core, program, extension order; returns null when no field has
     * the name.
     */
    public final Field<?> field(String name) {
        for (Field<?> field : allFields.get()) {
            if (field.name.equals(name)) {
                return field;
            }
        }
        return null;
    }

    /**
     * Accuracy is asked for only when none is stored, the point is unlocked, a point exists that
     * was placed from coordinates rather than picked as an existing survey point, and no shared
     * site on the current layer contains it. Before the site lookup returns, sharedSites yields an
     * empty array, so the result is true.
     */
    boolean isAccuracyRequired() {
        if (surveyPointAccuracy.value.get() != null) {
            // No need to specify accuracy again
            return false;
        } else if (surveyPointLocked.get()) {
            return false;
        } else {
            SurveyPointInfo spi = surveyPointInfo.get();
            if (spi == null) {
                return false;
            } else if (spi.surveyPoint != null) {
                return false;
            } else if (spi.sharedSites(sharedSitesLayer.get()).length() != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Numbers each sighting by how many earlier sightings share its species; for example, species
     * 5, 7, 5 get 0, 0 and 1.
     */
    private void updateSightingSequenceNumbers() {
        SparseIntArray speciesCounts = new SparseIntArray();

        for (SightingModel sighting : sightings.get()) {
            // Increment the speciesCount for this SightingModel's species, and
            // record that value for this sighting.
            int speciesID = sighting.getSpeciesID();
            // A species seen for the first time reads the -1 default, so its first sighting gets
            // 0.
            int sequence = speciesCounts.get(speciesID, -1) + 1;
            speciesCounts.put(speciesID, sequence);

            sighting.setSpeciesSequenceNumber(sequence);
        }
    }

    /**
     * A tracked route uses its most recent point; other styles use the survey point. With no
     * location the set is empty.
     */
    public Set<Integer> inRangeSpeciesIDs() {
        switch (locationEntryStyle()) {
            case TRACKED_ROUTE:
                if (routeTrack.isEmpty()) {
                    return Collections.emptySet();
                } else {
                    return inRangeSpeciesIDs(routeTrack.get(routeTrack.size() - 1));
                }
            default:
                if (surveyPointInfo.get() == null) {
                    return Collections.emptySet();
                } else {
                    return inRangeSpeciesIDs(surveyPointInfo.get().coord());
                }
        }
    }

    /**
     * Cells are 0.01 degree wide: latitudes -37.8150 and -37.8199 both floor to -3782 and reuse
     * the cache, while -37.8201 floors to -3783 and triggers a new lookup.
     */
    private Set<Integer> inRangeSpeciesIDs(Coord coord) {
        // Reuse the cached IDs unless the coordinate has moved to a different cell
        if (speciesRangeCoord == null ||
                Math.floor(speciesRangeCoord.getLat() * 100.0) != Math.floor(coord.getLat() * 100.0) ||
                Math.floor(speciesRangeCoord.getLon() * 100.0) != Math.floor(coord.getLon() * 100.0)) {

            try {
                inRangeSpeciesIDs = SpeciesRangeMaps.idsAtCoordinate(ctx, coord.getLat(), coord.getLon());
                speciesRangeCoord = coord;
            } catch (Exception e) {
                // On failure the coordinate is still cached with an empty set, so the lookup is
                // not retried until the position moves to another cell.
                L.error(e);
                inRangeSpeciesIDs = Collections.emptySet();
                speciesRangeCoord = coord;
            }
        }
        return inRangeSpeciesIDs;
    }

    /**
     * Builds validation errors in a fixed order: location or route, survey type, program fields,
     * the program's survey and sighting checks, extension fields, the SOP area, duplicate species,
     * then per-sighting errors. The result is cached in cachedErrors.
     */
    public List<ValidationMessage> errors(boolean forceLoad) {
        List<ValidationMessage> errors;

        if (cachedErrors != null && !forceLoad) {
            return cachedErrors;
        } else {
            errors = new ArrayList<>();
        }

        // Validate the location or route
        switch (locationEntryStyle()) {
            // A tracked route needs at least one recorded point and a non-blank location name.
            case TRACKED_ROUTE:
                if (routeTrack.isEmpty()) {
                    errors.add(new ValidationMessage("No route has been recorded", null));
                }
                if (StringUtils.isBlank(locationName.value.get())) {
                    errors.add(new ValidationMessage("Location name has not been specified", null));
                }
                break;
            default:
                if (surveyPointInfo.get() == null) {
                    errors.add(new ValidationMessage("A survey location has not been specified.", null));
                } else if (surveyPointInfo.get().surveyPoint == null &&
                    (locationName.value.get() == null || locationName.value.get().isEmpty()) &&
                        !program.is("cockywatch")) {
                    errors.add(new ValidationMessage("Location name has not been specified.", null));
                }
                break;
        }

        if (surveyType.value.get() == null && !program.is("sop")) {   // SOP uses sopSurveyType instead
            errors.add(new ValidationMessage("Survey type has not been specified.", null));
        }

        Program prog = program();

        // Errors for custom program fields
        for (Field<?> field : programFields.get()) {
            // When a program is selected, its validate replaces the field's own check rather than
            // adding to it.
            errors.addAll((prog == null) ? field.validate() : prog.validate(field));
        }

        if (prog != null) {
            // Errors related to the survey overall
            errors.addAll(prog.validate(this));
            // Errors for each sighting
            for (SightingModel sighting: sightings.get()) {
                errors.addAll(prog.validate(sighting));
            }
        }

        for (Field<?> field : extensionFields.get()) {
            // Extension fields are checked only through their owner; a field without one adds no
            // errors here.
            if (field.getOwner() != null) {
                errors.addAll(field.getOwner().validate(field));
            }
        }

        // SOP-specific validation
        if (program.is("sop")) {
            // Survey point must lie within an SOP area or site
            SurveyPointInfo info = surveyPointInfo.get();
            // The && binds tighter than ||, so the error appears when there is no point, or when
            // the point lies in neither an "sop" area nor an "sop" shared site.
            if (info == null || info.areas("sop").length() == 0 && info.sharedSites("sop").length() == 0) {
                errors.add(new ValidationMessage("Survey point must lie within Sydney Olympic Park precinct or site", null));
            }
        }

        // Only one sighting per species, unless the program allows multiple
        if (!isMultipleSightingsPerSpeciesEnabled()) {
            // For example, three sightings of species 42 yield one message saying there are 3
            // sightings; speciesIDsReported stops the other two from repeating it. Both
            // collections come from the same sightings, so each lookup finds a count.
            Map<Integer, Integer> speciesSightingCounts = speciesSightingCounts();
            Set<Integer> speciesIDsReported = new HashSet<>();
            for (SightingModel sighting : sortedSightings.get()) {
                int speciesID = sighting.getSpeciesID();
                int sightingCount = speciesSightingCounts.get(speciesID);
                if (sightingCount > 1 && !speciesIDsReported.contains(speciesID)) {
                    Species species = Species.withID(speciesID);
                    errors.add(new ValidationMessage(
                            "There are " + sightingCount + " " + species.commonName + " " +
                            "sightings. Please delete all except for one before submitting this survey.", null));
                    speciesIDsReported.add(speciesID);
                }
            }
        }

        // Errors related specifically to each sighting
        boolean hasSightingErrors = false;
        for (SightingModel sighting : sightings.get()) {
            Species.withID(sighting.getSpeciesID());

            for (ValidationMessage error : sighting.errors()) {
                // Each sighting error is prefixed with the sighting's title so the user can tell
                // which entry it belongs to.
                errors.add(error.prefixed(sighting.title() + ": "));
                hasSightingErrors = true;
            }
        }

        // For program "bnb" with sighting errors, every message collected so far, not only the
        // sighting ones, is sent to Sentry as a breadcrumb followed by a captured message; this
        // repeats each time errors are recomputed.
        if (hasSightingErrors && program.is("bnb")) {
            StringBuilder errorTypes = new StringBuilder();

            for(ValidationMessage vm : errors){
                errorTypes.append(vm.getMessage()).append("\n");
            }

            Breadcrumb breadcrumb = new Breadcrumb("BNB Program Errors");
            breadcrumb.setData("errors", errorTypes.toString());
            Sentry.addBreadcrumb(breadcrumb);
            Sentry.captureMessage("BNB Program Errors");
        }

        // Stored so that canSubmit and errors(false) can reuse this list without recomputing.
        cachedErrors = errors;
        return cachedErrors;
    }

    // True if one or more sighting is outside species' current estimated range.
    // If 'skipNoted' is true, ignore sightings with non-empty notes.
    public boolean containsOutOfRangeSightings(boolean skipNoted) {
        // Only avian species known to Species are checked. With no location the in-range set is
        // empty, so every avian sighting counts as out of range.
        for (SightingModel sighting : sightings.get()) {
            if (skipNoted && sighting.getNotes().value.get() != null &&
                    !sighting.getNotes().value.get().trim().isEmpty()) {
                continue;
            }
            Species sp = Species.withID(sighting.getSpeciesID());
            if (sp != null && sp.isAvian() && !inRangeSpeciesIDs().contains(sighting.getSpeciesID())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when no point is chosen yet, or when the point was placed from coordinates; either way
     * a name and accuracy must be entered by hand.
     */
    private boolean showNewLocationFields() {
        SurveyPointInfo info = surveyPointInfo.get();
        return info == null || info.surveyPoint == null;
    }

    /**
     * The program may veto first, then any extension may veto; only after both pass are siteName
     * and siteAccuracy hidden for an existing survey point. Any other field is then shown.
     */
    public boolean isVisible(Field field) {
        Program prog = program();
        if (prog != null) {
            if (!prog.isVisible(field)) {
                return false;
            }
        }
        for (Extension ext : Extension.Companion.getAll()) {
            if (!ext.isVisible(field)) {
                return false;
            }
        }
        switch (field.name) {
            case "siteName":
                return showNewLocationFields();
            case "siteAccuracy":
                return showNewLocationFields();
            default:
                return true;
        }
    }

    /**
     * Uses the owning program's or extension's validation when the field has an owner, otherwise
     * the field's own validation.
     */
    public List<ValidationMessage> validate(Field<?> field) {
        if (field.getOwner() != null) {
            return field.getOwner().validate(field);
        } else {
            return field.validate();
        }
    }

    /**
     * Unlike errors, warnings are always recomputed and never block submission through canSubmit.
     */
    public List<ValidationMessage> warnings() {
        List<ValidationMessage> warnings = new ArrayList<>();
        if (sightings.get().size() == 0) {
            warnings.add(new ValidationMessage("You have not entered any sightings.", null));
        }

        if (containsOutOfRangeSightings(false)) {
            warnings.add(new ValidationMessage(
                "Your sighting list includes species that are outside of their current estimated range based on the survey location.", null));
        }

        // Calendar rolls back six calendar months from now; startDate defaults to today in
        // setupFields, so the date read below has a value unless a loaded survey cleared it.
        Calendar sixMonthsAgo = Calendar.getInstance();
        sixMonthsAgo.add(Calendar.MONTH, -6);
        Date sixMoDate = sixMonthsAgo.getTime();
        LocalDate surveyDate = startDate.value.get();
        if (surveyDate.date().before(sixMoDate)) {
            warnings.add(new ValidationMessage("Survey date is more than 6 months in the past.", null));
        }

        // For example, with 89 seconds on the timer the message quotes round(1.48) = 1 minute, the
        // same figure toSurvey will record.
        if (durationInMinutes.value.get() == 0 && isDurationRequired.get()) {
            int durationSuggestion = durationInMinutesFromTimer();
            String durationText = Util.formatDurationInMinutes(durationSuggestion);
            warnings.add(new ValidationMessage("Survey duration has not been specified, so a duration of " + durationText + " will be recorded based on the survey timer.", null));
        }
        return warnings;
    }

    /**
     * Info messages come entirely from the program; without a program there are none.
     */
    public List<ValidationMessage> infoMessages() {
        Program program = program();

        if (program != null) {
            return program.infoMessages(this);
        } else {
            return Collections.emptyList();
        }
    }


    /**
     * Builds the review-tab text: the location (or, for "cockywatch", the start and finish
     * points), time, duration, type, water level, observers, all-species flag, privacy and
     * comments, followed by program and extension field summaries.
     */
    public Spannable surveyDetailsSummary() {
        Program program = program();
        StyledTextBuilder buffer = new StyledTextBuilder();
        SurveyPointInfo info = surveyPointInfo.get();

        if (program != null && program.getCode().equals("cockywatch")) {
            // Cockywatch shows start and finish location explicitly, rather than showing a single 'location'
            if (info != null) {
                buffer.appendBold("Start point: ");
                buffer.append(info.coord().toFormattedString());
                buffer.append("\n");
            }
            if (finishLocation != null) {
                buffer.appendBold("Finish point: ");
                buffer.append(finishLocation.toFormattedString());
                buffer.append("\n");
            }
        } else {
            if (info != null) {
                buffer.appendBold("Location: ");
                // The name of an existing survey point comes first, then the typed location name,
                // then the formatted coordinates.
                if (info.surveyPoint != null && info.surveyPoint.name != null) {
                    buffer.append(info.surveyPoint.name);
                } else if (StringUtils.isNotEmpty(locationName.value.get())) {
                    buffer.append(locationName.value.get());
                } else {
                    // Fall back to the coordinates
                    buffer.append(info.coord().toFormattedString());
                }
                buffer.append("\n");
            }
        }

        // Time
        buffer.appendBold("Time: ");
        buffer.append(startDate.value.get().formattedWithTime(startTime.value.get()));
        buffer.append("\n");

        // Survey duration
        if ((program == null || program.isVisible(durationInMinutes)) && durationInMinutes.value.get() > 0) {
            buffer.appendBold("Survey duration: ");
            buffer.append(durationInMinutes.formattedValue());
            buffer.append("\n");
        } else if (durationFromTimerOnly()) {
            buffer.appendBold("Survey duration: ");
            buffer.append(Util.formatDurationInMinutes(durationInMinutesFromTimer()));
            buffer.append("\n");
        }

        // Program "rgh" hides the core survey type, since it uses rghSurveyType instead.
        boolean showSurveyType = program == null || !program.getCode().equals("rgh");

        if (surveyType.code() != null && showSurveyType) {
            buffer.appendBold("Survey type: ");
            buffer.append(surveyType.formattedValue());
            buffer.append("\n");
        }

        if (waterLevel.value.get() != null) {
            buffer.appendBold("Water level: ");
            buffer.append(waterLevel.formattedValue());
            buffer.append("\n");
        }

        buffer.appendBold("Observers: ");
        buffer.append(String.valueOf(observerCount.value.get()));
        buffer.append("\n");

        buffer.appendBold("All species recorded: ");
        buffer.append(allSpeciesRecorded.value.get() ? "Yes" : "No");
        buffer.append("\n");

        if (program == null || program.isVisible(privateSurvey)) {
            buffer.appendBold("Private survey: ");
            buffer.append(privateSurvey.value.get() ? "Yes" : "No");
            buffer.append("\n");
        }

        if (notes.value.get() != null && !notes.value.get().isEmpty()) {
            buffer.appendBold("Comments: ");
            buffer.append(notes.value.get());
            buffer.append("\n");
        }

        if (program != null) {
            List<Field<?>> programFields = this.programFields.get();
            if (!programFields.isEmpty()) {
                outputFieldSummary(buffer, programFields);
            }
        }
        outputFieldSummary(buffer, extensionFields.get());

        return buffer.toSpannable();
    }

    /**
     * Writes one line per visible field and recurses into compound fields. A compound field with a
     * maximum count of 1 shows its label and then its single item's subfields indented, or a dash
     * when empty. Other compound fields show "None" when empty, or one labelled, indented block
     * per item. A plain field with no formatted value shows a dash.
     */
    void outputFieldSummary(StyledTextBuilder buffer, List<? extends Field<?>> fields) {
        for (Field<?> field : fields) {    
            if (isVisible(field)) {
                if (field instanceof CompoundField) {
                    CompoundField compoundField = (CompoundField) field;
                    int count = compoundField.itemCount();
                    if (compoundField.getMaxCount() != null && compoundField.getMaxCount() == 1) {
                        buffer.appendBold(compoundField.shortLabel + ": ");
                        if (count == 0) {
                            buffer.append("\u2013");
                            buffer.append("\n");
                        } else {
                            buffer.append("\n");
                            buffer.indent();
                            // Each compound item is its own list of fields, so the summary
                            // recurses with that list.
                            outputFieldSummary(buffer, compoundField.value.get().get(0));
                            buffer.unindent();
                        }
                    } else {
                        if (count == 0) {
                            buffer.appendBold(compoundField.shortLabel + ": ");
                            buffer.append("None");
                            buffer.append("\n");
                        } else {
                            for (int i = 0; i < count; i++) {
                                buffer.appendBold(compoundField.labelForItem(i) + ":\n");
                                buffer.indent();
                                outputFieldSummary(buffer, compoundField.value.get().get(i));
                                buffer.unindent();
                            }
                        }
                    }
                } else {
                    buffer.appendBold(field.shortLabel + ": ");
                    String value = field.formattedValue();
                    if (value == null) {
                        value = "\u2013";
                    }

                    buffer.append(value);
                    buffer.append("\n");
                }
            }
        }
    }

    /**
     * Lists sightings in stored order, not in sortedSightings order, each sighting writing its own
     * summary.
     */
    public Spannable sightingsSummary() {
        StyledTextBuilder buffer = new StyledTextBuilder();
        if (sightings.get().isEmpty()) {
            buffer.append("You have not entered any sightings.");
        } else {
            for (SightingModel sm : sightings.get()) {
                sm.summary(buffer);
            }
        }
        return buffer.toSpannable();
    }

    public boolean canSubmit() {
        // Uses cached errors when present, so it reflects the last errors computation rather than
        // forcing a new one.
        return (errors(false).isEmpty() && isRouteValid());
    }

    public Promise<Void> submit() {
        Program prog = program();
        if (prog != null) {
            // The program's willSubmit runs before toSurvey so that any changes it makes are
            // included in the upload.
            prog.willSubmit(this);
        }
        return BirdataAPI.INSTANCE.uploadSurvey(toSurvey());
    }

    public boolean mediaIsUploading() {
        // Builds a complete Survey on each call just to ask about media upload status.
        return this.toSurvey().isWaitingForMediaUpload();
    }

    /**
     * Refuses to lock when no point exists and only logs a warning, so surveyPointLocked never
     * becomes true without a point.
     */
    public void lockSurveyPoint() {
        if (surveyPointInfo.get() == null) {
            L.warn("Attempt to lock survey point when survey point info is null");
        } else {
            surveyPointLocked.set(true);
        }
    }

    /**
     * A point can be locked only once it exists, is unlocked, and no longer needs an accuracy
     * value.
     */
    public boolean canLockSurveyPoint() {
        if (surveyPointLocked.get()) {
            return false;
        } else if (surveyPointInfo.get() == null) {
            return false;
        }
        return (!isAccuracyRequired());
    }

    public void unlockSurveyPoint() {
        surveyPointLocked.set(false);
        // Unlocking also discards the point, so the user must choose a location again.
        clearSurveyPoint();
    }

    public void clearSurveyPoint() {
        // The site is cleared first; in SITE_BASED mode its subscriber also nulls surveyPointInfo
        // before the direct reset below.
        selectedSite.set(null);

        surveyPointInfo.set(null);
        surveyPointAccuracy.value.set(0);
    }

    /**
     * In SITE_BASED mode the tap is accepted without changing the location. Otherwise the device
     * fix becomes a new point, with its accuracy truncated to whole metres (12.9 becomes 12), and
     * false means there is no fix yet.
     */
    public boolean tappedMyLocationMarker() {
        if (locationEntryStyle() == LocationEntryStyle.SITE_BASED) {
            return true;
        } else  {
            Coord coord = myLocation.get();
            if (coord != null) {
                surveyPointInfo.set(new SurveyPointInfo(coord.toLatLng()));
                surveyPointAccuracy.value.set((int) coord.getHorizontalAccuracy());
                return true;
            } else {
                return false;
            }
        }
    }

    public SightingModel getSightingModel(int speciesID) {

        // When only one sighting per species is allowed, an existing sighting of the species is
        // returned as a copy, so edits stay apart from the list until updateFromSightingModel
        // stores them.
        if (!isMultipleSightingsPerSpeciesEnabled()) {
            for (SightingModel sm : sightings.get()) {
                if (sm.getSpeciesID() == speciesID) {
                    // Make a copy and return that
                    return new SightingModel(sm);
                }
            }
        }

        // Otherwise, return a new sightings model object; it needs to be added to the list before it renders on screen
        SightingModel newModel = new SightingModel(speciesID, this);
        // Zero-based like updateSightingSequenceNumbers: with two existing sightings of the
        // species, the new one gets 2.
        int speciesSequenceNumber = Util.count(sightings.get(), it -> it.getSpeciesID() == speciesID);
        newModel.setSpeciesSequenceNumber(speciesSequenceNumber);

        Coord location = myLocation.get();
        // The device location is attached only when the program allows per-sighting locations and
        // the model accepts this fix.
        if (isSightingLocationsEnabled() && newModel.isLocationUsable(location)) {
            newModel.getLocation().set(location);
        }

        // The new model gets its pest flag and program code before it is returned, because
        // sightings do not observe those values themselves.
        updateSightingModel(newModel);

        return newModel;
    }

    private List<SightingModel> sightingsSortedByName(List<SightingModel> list) {
        List<SightingModel> newList = new ArrayList<>(list);
        Collections.sort(newList, new Comparator<SightingModel>() {
            @Override
            public int compare(SightingModel o1, SightingModel o2) {
                // Plain String.compareTo, so ordering is case-sensitive.
                return o1.title().compareTo(o2.title());
            }
        });
        return newList;
    }

    /**
     * A sighting with a matching UUID is replaced in place, keeping its position; an unmatched one
     * is appended. A new list is then set and the sequence numbers are renumbered.
     */
    public void updateFromSightingModel(SightingModel sm) {
        boolean replaced = false;

        List<SightingModel> newList = new ArrayList<>();

        for (SightingModel fromList : sightings.get()) {
            if (fromList.getUuid().equals(sm.getUuid())) {
                newList.add(sm);
                replaced = true;
            } else {
                newList.add(fromList);
            }
        }
        if (!replaced) {
            newList.add(sm);
        }
        sightings.set(newList);
        updateSightingSequenceNumbers();
    }

    public void deleteSighting(SightingModel toDelete) {
        // Removes by UUID rather than by reference, so a copy returned by getSightingModel still
        // deletes the stored entry.
        List<SightingModel> list = new ArrayList<>();
        for (SightingModel sm : sightings.get()) {
            if (!sm.getUuid().equals(toDelete.getUuid())) {
                list.add(sm);
            }
        }
        sightings.set(list);
        updateSightingSequenceNumbers();
    }

    private static List<SightingModel> sightingsWithoutSpeciesID(List<SightingModel> list, int speciesID) {
        List<SightingModel> result = new ArrayList<>();
        for (SightingModel sm : list) {
            if (sm.getSpeciesID() != speciesID) {
                result.add(sm);
            }
        }
        return result;
    }

    private void updateSightingModel(SightingModel model) {
        // A sighting counts as a WA pest only when the point lies within WA and the species is in
        // the pest ID set.
        model.isWAPestSpecies().set(withinWA.get() && WAPestSpecies.PEST_SPECIES_IDS.contains(model.getSpeciesID()));
        model.getProgramCode().set(program.code());

    }

    /**
     * Wires the model to the UI and services; ctx must already be set. Each call adds another full
     * set of subscriptions and schedules the timer and autosave.
     */
    public void afterBind() {
        // Restores the track already recorded for this survey UUID before any service updates are
        // appended.
        routeTrack.addAll(TrackSurveyRouteService.Companion.loadTrack(ctx, uuid.toString()));
        this.initTimer();

        surveyPointInfo.subscribe(new Subscriber<SurveyPointInfo>() {
            @Override
            public void changed(SurveyPointInfo info) {
                // Fetch shared site and area info for a new point
                if (info != null && info.sharedSitesJSON == null) {
                    final BirdataAPI api = BirdataAPI.INSTANCE;

                    Promise.all(
                            api.sharedSitesAtPoint(info.lat, info.lon),
                            api.areasAtPoint(info.lat, info.lon)
                    ).success((jsonArrays) -> {
                        JSONArray sharedSites = jsonArrays.get(0);
                        JSONArray areas = jsonArrays.get(1);

                        SurveyPointInfo updated = info.withSharedSitesAndAreaJSON(sharedSites.toString(), areas.toString());
                        surveyPointInfo.set(updated);
                        // For a coordinate-only point, the first shared site on the active layer
                        // names the location, overwriting any typed name.
                        if (info.surveyPoint == null) {
                            JSONArray layerSites = updated.sharedSites(sharedSitesLayer.get());
                            if (layerSites.length() > 0) {
                                locationName.value.set(layerSites.getJSONObject(0).optString("name", ""));
                            }
                        }
                    });
                }
                if (info != null) {
                    withinWA.set(WAPestSpecies.withinWA(info.lat, info.lon));
                    if (info != null) {
                        BirdataAPI.INSTANCE.locallyCommonSpeciesIds(info.lat, info.lon).success(new Promise.Consumer<List<Integer>>() {
                            @Override
                            public void call(List<Integer> ids) {
                                locallyCommonSpeciesIds = ids;
                            }
                        });
                    }
                }
            }
        });
        // Leaving the map tab locks a lockable point; reaching the sightings tab with a locked
        // point starts an unstarted survey, and the review tab pauses an active one. Tracked
        // routes skip all of this.
        selectedTabIndex.subscribe(new Subscriber<Integer>() {
            boolean firstTime = true;
            @Override
            public void changed(Integer value) {
                // Ignore the initial value
                if (firstTime) { firstTime = false; return; }

                if (locationEntryStyle() != LocationEntryStyle.TRACKED_ROUTE) {
                    // Any non-map tab locks the survey point
                    if (value != TAB_LOCATION && canLockSurveyPoint()) {
                        lockSurveyPoint();
                    }

                    if (value == TAB_SIGHTINGS && surveyPointLocked.get() && surveyActivityState.get() == SurveyActivityState.UNSTARTED) {
                        startOrResumeSurveyActivity();
                    } else if (value == TAB_REVIEW) {
                        pauseSurveyActivity();
                    }
                }
            }
        });
        // On each program change: survey type options are reloaded, sightings are refreshed, an
        // invalid site selection is cleared, and a ProgramChangedEvent is queued.
        program.value.subscribe(item -> {
            Program prog = program();
            List<Lookup.Item> options;
            if (prog == null) {
                options = Lookup.SURVEY_TYPE.items();
            } else {
                options = prog.surveyTypeOptions();
            }
            surveyType.setOptions(options);
            // A single option is chosen automatically. Otherwise the previous choice is looked up
            // again by code among the new options, since its item came from the old option list.
            if (options.size() == 1) {
                surveyType.value.set(options.get(0));
            } else if (surveyType.value.get() != null) {
                // Keep the old survey type, if the new options contain it
                Lookup.Item oldSurveyType = surveyType.value.get();
                oldSurveyType = Lookup.lookup(options).itemByCode(oldSurveyType.code);
                surveyType.value.set(oldSurveyType);
            }

            // Sightings don't observe the program, so update them here
            for (SightingModel sm : sightings.get()) {
                updateSightingModel(sm);
            }

            // Clear site selection if it's not valid for the new program
            if (locationEntryStyle() == LocationEntryStyle.SITE_BASED) {
                SharedSite site = selectedSite.get();
                // In SITE_BASED mode the point is kept only when the selected site's name still
                // equals locationName.
                if (site == null || !site.getName().equals(locationName.value.get())) {
                    clearSurveyPoint();
                }
            }

            // The event is posted to run later on the main thread, after this subscriber and the
            // current change have returned; ctx must be non-null here.
            Handler handler = new Handler(ctx.getMainLooper());
            handler.post(() -> {
                handleEditingEvent(new ProgramChangedEvent(this));
            });
        });

        // A survey type with an enforced duration sets it on every notification. After this
        // subscriber's first notification, the listed types also set allSpeciesRecorded: true for
        // the area and point searches, false for the count, incidental and breeding types. Other
        // types leave it alone.
        surveyType.value.subscribe(new Subscriber<Lookup.Item>() {
            boolean firstTime = true;
            @Override
            public void changed(Lookup.Item item) {
                String code = (item == null ? null : item.code);
                Integer enforcedDuration = Lookup.enforcedDurationInMinutes(code);
                if (enforcedDuration != null) {
                    durationInMinutes.value.set(enforcedDuration);
                }

                if (code != null && !firstTime) {
                    switch(code) {
                        case "area_search_within_500_m":
                        case "area_search_within_5_km":
                        case "5_min_point_search":
                        case "2_ha_search":
                            allSpeciesRecorded.value.set(true);
                            break;
                        case "s2020_count":
                        case "incidental_search":
                        case "breeding_territory_monitoring":
                            allSpeciesRecorded.value.set(false);
                    }
                }
                firstTime = false;
            }
        });

        // Force duration required updates into the relevant field
        isDurationRequired.subscribe(new Subscriber<Boolean>() {
            @Override
            public void changed(Boolean value) {
                durationInMinutes.required = value;
            }
        });

        // Reasserts the enforced duration for the current survey type whenever the duration
        // changes, so edits to a fixed-duration type do not stick.
        durationInMinutes.value.subscribe(new Subscriber<Integer>() {
            @Override
            public void changed(Integer value) {
                if (surveyType != null) {
                    Integer enforcedDuration = Lookup.enforcedDurationInMinutes(surveyType.code());
                    if (enforcedDuration != null) {
                        durationInMinutes.value.set(enforcedDuration);
                    }
                }
            }
        });

        // Leaving or entering WA changes each sighting's pest flag.
        withinWA.subscribe(new Subscriber<Boolean>() {
            @Override
            public void changed(Boolean nowInWA) {
                for (SightingModel sm : sightings.get()) {
                    updateSightingModel(sm);
                }
            }
        });

        // Reports a SurveyPointChangedEvent on every change after the first notification, except
        // when the new point is the same existing survey point as before. Coordinate-only points
        // always report, including when the site data fetched in the first subscriber is merged
        // in.
        surveyPointInfo.subscribe(new Subscriber<SurveyPointInfo>() {
            boolean first = true;
            Long surveyPointId = null;

            @Override
            public void changed(SurveyPointInfo current) {
                Long updatedID = null;
                if (current != null && current.surveyPoint != null) {
                    updatedID = current.surveyPoint.id;
                }

                if (!first) {
                    if (updatedID == null || !Util.equals(updatedID, surveyPointId)) {
                        // Report survey point change to field editing context
                        handleEditingEvent(new SurveyPointChangedEvent(RecordSurveyViewModel.this));
                    }
                }
                first = false;
                surveyPointId = updatedID;
            }
        });

        // Only ACTIVE and PAUSED act: ACTIVE starts the timer and attaches to a running tracking
        // service, and PAUSED commits the elapsed time. Other states leave the timer as it is.
        surveyActivityState.subscribe(state -> {
            if (state == SurveyActivityState.ACTIVE) {
                startTimer();
                attemptBindToRouteTrackService();
            } else if (state == SurveyActivityState.PAUSED) {
                stopTimer();
            }
        });

        // The compute body is what calls updateTerritories with the current point for each
        // TerritoryField; the empty subscriber exists only so that this computed value is
        // subscribed.
        new Computed<Void>() {
            @Override
            protected Void compute() {
                SurveyPointInfo info = surveyPointInfo.get();
                if (info !=  null) {
                    for (Field<?> field : programFields.get()) {
                        if (field instanceof PowlProgram.TerritoryField) {
                            ((PowlProgram.TerritoryField) field).updateTerritories(info.lat, info.lon);
                        }
                    }
                }
                return null;
            }
        }.subscribe(new Subscriber<Void>() {
            @Override
            public void changed(Void value) {

            }
        });

        startAutosave();

        setupSiteBasedEntry();
    }

    /**
     * Kept so the next bind can release the previous one first.
     */
    private transient ServiceConnection routeTrackConnection;

    void attemptBindToRouteTrackService() {
        Intent intent = new Intent(ctx, TrackSurveyRouteService.class);
        // With flags 0 the service is not created by this bind. The listener is attached only if
        // the tracking service is already running. An earlier bind is released first.
        if (routeTrackConnection != null) ctx.unbindService(routeTrackConnection);
        ctx.bindService(intent, routeTrackConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                TrackSurveyRouteService trackService = ((TrackSurveyRouteService.LocalBinder) service).getService();
                // The service reports its whole track; handleTrackChanged copies only the points
                // not already held.
                trackService.setTrackChangedListener((coords) -> handleTrackChanged(coords));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        }, 0);
    }

    /**
     * Treats the service list as growing only by appending: with 10 local points and 12 reported,
     * indices 10 and 11 are added. A list that is shorter or equal changes nothing.
     */
    void handleTrackChanged(List<Coord> updated) {
        synchronized (routeTrack) {
            if (updated.size() > routeTrack.size()) {
                routeTrack.addAll(updated.subList(routeTrack.size(), updated.size()));
            }
        }
    }

    /**
     * Resolves to the name of a quiz the user still has to pass, or null when none is needed; only
     * "powl" has one, and a failed check is treated as passed.
     */
    public Promise<String> requiredQuizName() {
        if (program.is("powl")) {
            return BirdataAPI.INSTANCE.passedQuiz("powl").recover(new Promise.Function<Exception, Boolean>() {
                @Override public Promise<Boolean> call(Exception x) {
                    L.warn("Couldn't get quiz results (" + x.getMessage() + "), will assume that user passed");
                    return Promise.with(Boolean.TRUE);
                }
            }).then(new Promise.Function<Boolean, String>() {
                @Override
                public Promise<String> call(Boolean passedQuiz) {
                    return Promise.with(passedQuiz ? null : "powl");
                }
            });
        }
        return Promise.with(null);
    }

    public Promise<List<SurveyPoint>> surveyPoints() {
        if (surveyPointsPromise == null) {
            surveyPointsPromise = BirdataAPI.INSTANCE.userSurveyPoints();
        }
        return surveyPointsPromise;
    }

    public Promise<JSONArray> sharedSites() {
        if (sharedSitesPromise == null) {
            sharedSitesPromise = BirdataAPI.INSTANCE.sharedSites();
        }
        return sharedSitesPromise;
    }

    /** Can multiple sightings be added for the same species? */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    boolean isMultipleSightingsPerSpeciesEnabled() {
        Program program = program();
        return program != null && program.isMultipleSightingsPerSpeciesEnabled();
    }

    /** Can individual sightings be allocated to locations? */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    boolean isSightingLocationsEnabled() {
        Program program = program();
        return program != null && program.isSightingLocationsEnabled();
    }

    /** Should this sighting be allocated its own location? */
    boolean isSightingLocationRequired(SightingModel model) {
        Program program = program();
        return program != null && program.isSightingLocationRequired(model);
    }

    /**
     * Counts sightings per species ID; for example, species 5, 7, 5 give {5=2, 7=1}.
     */
    Map<Integer, Integer> speciesSightingCounts() {
        // How many sightings have been recorded for each species?
        Map<Integer, Integer> speciesSightingCounts = new HashMap<>();
        for (SightingModel sightingModel : sightings.get()) {
            Integer currentCount = speciesSightingCounts.get(sightingModel.getSpeciesID());
            int updatedCount = (currentCount == null ? 1 : 1 + currentCount);
            speciesSightingCounts.put(sightingModel.getSpeciesID(), updatedCount);
        }
        return speciesSightingCounts;
    }

    LocationEntryStyle locationEntryStyle() {
        final Program program = program();
        // Without a program the style is DEFAULT; otherwise the program decides, and may use this
        // model's state to do so.
        return (program == null ? LocationEntryStyle.DEFAULT : program.locationEntryStyle(this));
    }

    /**
     * Gathers the survey point, each sighting location and, for route-based entry, the finish
     * point. JTS Coordinate compares x and y, so equal positions appear once, and x holds the
     * longitude.
     */
    Set<Coordinate> allCoordinates() {
        Set<Coordinate> coords = new HashSet<>();

        SurveyPointInfo surveyPoint = surveyPointInfo.get();
        if (surveyPoint != null) {
            coords.add(surveyPoint.coordinate());
        }

        for (SightingModel sightingModel : sightings.get()) {
            Coord location = sightingModel.getLocation().get();
            if (location != null) {
                coords.add(location.toCoordinate());
            }
        }

        if (finishLocation != null) {
            if (locationEntryStyle() == LocationEntryStyle.ROUTE_BASED) {
                coords.add(finishLocation.toCoordinate());
            }
        }

        return coords;
    }

    /**
     * Looks up each coordinate in the "bnb" site layer with zero tolerance; a coordinate outside
     * every site adds null, so the set holds at most one null.
     */
    Set<SharedSite> routeSites() {
        SharedSiteDatabase database = new SharedSiteDatabase(ctx, "bnb");
        Set<Coordinate> coords = allCoordinates();
        Set<SharedSite> sites = new HashSet<>();

        for (Coordinate coord : coords) {
            List<SharedSite> siteResults = database.sharedSites(coord, 0.0);
            if (siteResults.isEmpty()) {
                sites.add(null);
            } else {
                sites.addAll(siteResults);
            }
        }

        return sites;
    }

    RouteType getRouteType() {
        return routeType;
    }

    RouteCompleteness getRouteCompleteness() {
        return routeCompleteness;
    }

    int getRouteId() {
        return routeId;
    }

    /**
     * Clears the route choice; the id 0 and UNKNOWN completeness are what toJSON skips.
     */
    void setRouteUnknown() {
        routeType = RouteType.UNKNOWN;
        routeId = 0;
        routeCompleteness = RouteCompleteness.UNKNOWN;
    }

    void setRouteAdhoc() {
        routeType = RouteType.AD_HOC;
        routeId = 0;
        routeCompleteness = RouteCompleteness.UNKNOWN;
    }

    void setRouteExisting(int id, RouteCompleteness completeness) {
        routeType = RouteType.EXISTING;
        routeId = id;
        routeCompleteness = completeness;
    }

    private int routeId;
    private RouteCompleteness routeCompleteness;

    /**
     * One site with no null makes the route EXISTING with that id, but only when the count differs
     * from the previous run, so a completeness chosen by the user survives. Two entries including
     * null reset the type to UNKNOWN on a count change, and any other multi-site set is AD_HOC.
     * With no coordinates only numberOfRoutes changes, to 0.
     */
    void updateRouteType() {
        Set<SharedSite> sites = routeSites();
        int count = sites.size();

        if (count == 1) {
            // Can only be null or a single route
            if (sites.contains(null)) {
                routeType = RouteType.AD_HOC;
            } else if (count != numberOfRoutes) {
                routeType = RouteType.EXISTING;
                routeId = sites.iterator().next().getId();
                routeCompleteness = RouteCompleteness.UNKNOWN;
            }
        } else if (count == 2 && sites.contains(null)) {
            // One route plus points outside any route
            if (count != numberOfRoutes) {
                routeType = RouteType.UNKNOWN;
            }
        } else if (count > 1) {
            // Multiple routes sampled in one survey
            routeType = RouteType.AD_HOC;
        }

        numberOfRoutes = count;
    }

    /**
     * Only route-based entry is checked. With shared-site routes, an ad hoc route needs a finish
     * point, a complete existing route is valid, and a partial one needs a finish point; without
     * them, only a finish point is needed.
     */
    boolean isRouteValid() {
        if (locationEntryStyle() == LocationEntryStyle.ROUTE_BASED) {
            if (program().existingRoutesDefinedBySharedSites()) {
                return (routeType == RouteType.AD_HOC && finishLocation != null) ||
                        (routeType == RouteType.EXISTING && routeCompleteness == RouteCompleteness.COMPLETE) ||
                        (routeType == RouteType.EXISTING && routeCompleteness == RouteCompleteness.PARTIAL && finishLocation != null);
            } else {
                return finishLocation != null;
            }
        } else {
            return true;
        }
    }

    // ========  Shared Site / Area Handling ==============
    SharedSiteDatabase siteDatabase() {
        // Opens a new database for the program's layer on each call; returns null when there is no
        // program or layer, or when opening fails, and callers treat null as no sites.
        Program program = program();
        if (program == null) {
            return null;
        }

        String layer = program.sharedSiteLayer(this);
        if (layer == null) {
            return null;
        } else {
            try {
                return new SharedSiteDatabase(ctx, layer);
            } catch (Exception e) {
                L.error("Unable to load shared site database", e);
                return null;
            }
        }
    }

    /**
     * The site before the latest change, passed as oldSite in SharedSiteChangedEvent.
     */
    private SharedSite lastSelectedSite;

    /**
     * Fields are told about each site change before the location is updated. In SITE_BASED mode,
     * choosing a site moves the point to the site's centroid and copies its name into
     * locationName, while clearing the site clears the point.
     */
    private void setupSiteBasedEntry() {
        lastSelectedSite = selectedSite.get();

        selectedSite.subscribe(newSite -> {
            // Notify any fields about the change of site
            handleEditingEvent(new SharedSiteChangedEvent(RecordSurveyViewModel.this, lastSelectedSite, newSite));
            lastSelectedSite = newSite;

            if (locationEntryStyle() == LocationEntryStyle.SITE_BASED) {
                if (newSite == null) {
                    surveyPointInfo.set(null);
                } else {
                    SurveyPointInfo currentInfo = surveyPointInfo.get();
                    SharedSiteDatabase db = siteDatabase();
                    if (db != null) {
                        Geometry geometry = db.siteGeometry(newSite.getId());
                        if (geometry != null) {
                            Coord centroid = new Coord(geometry.getCentroid());

                            // Doubles are compared exactly, so only a moved centroid replaces the
                            // point; the new info already carries the site as its only shared site
                            // and empty areas, so afterBind does not fetch them again.
                            if (currentInfo == null || currentInfo.lat != centroid.getLat() || currentInfo.lon != centroid.getLon()) {
                                try {
                                    JSONArray sharedSites = new JSONArray().put(new JSONObject().put("name", newSite.getName()));
                                    surveyPointInfo.set(new SurveyPointInfo(null, centroid.getLat(), centroid.getLon(), sharedSites.toString(), "[]"));
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }
                            }

                            locationName.value.set(newSite.getName());
                        }
                    }
                }
            }
        });
    }

    public List<SharedSite> sitesAtPoint(double lat, double lon) {
        SharedSiteDatabase db = siteDatabase();
        if (db == null) {
            return Collections.emptyList();
        } else {
            // JTS Coordinate takes longitude first; the small tolerance lets a point on a boundary
            // still match.
            return db.sharedSites(new Coordinate(lon, lat), 0.0001);
        }
    }

    List<String> projectOptions() {
        SharedSiteDatabase db = siteDatabase();
        if (db == null) {
            return Collections.emptyList();
        } else {
            return db.projects();
        }
    }

    /**
     * A result without a string "name" or integer "id" is logged and ignored, leaving the
     * selection unchanged.
     */
    public void sharedSiteSearchResultSelected(JSONObject searchResult) {
        try {
            SharedSite site = new SharedSite(searchResult.getString("name"), searchResult.getInt("id"));
            selectedSite.set(site);
        } catch (JSONException e) {
            L.error(e);
        }
    }

    public boolean showLocallyCommonSpecies() {
        return true;
    }

    /**
     * Restores a draft written by toJSON; missing keys fall back to defaults. A draft that had
     * started returns PAUSED rather than ACTIVE, so the timer stays stopped until resumed.
     */
    public RecordSurveyViewModel(JSONObject json) throws JSONException, ParseException {
        this(new Survey(json.getJSONObject("survey")));

        surveyPointLocked.set(json.optBoolean("survey_point_locked", false));
        hasInteractedWithMap.set(json.optBoolean("has_interacted_with_map", true));
        timerSeconds.set(json.optInt("timer_seconds", 0));
        hasShownTimeExpiredWarning = json.optBoolean("has_shown_time_expired_warning", false);
        alertsShown.addAll(JSONUtil.optListOfStrings(json, "alerts_shown"));
        if (json.optBoolean("survey_started")) {
            surveyActivityState.set(SurveyActivityState.PAUSED);
        }
        boolean durationInputManually = json.optBoolean("duration_manually_specified", true);
        // A duration that was derived rather than typed is reset to 0, so it keeps following the
        // timer; for example, saved minutes with duration_manually_specified false become 0 here.
        if (!durationInputManually) {
            durationInMinutes.value.set(0);
        }
        if (json.has("finishLat") && json.has("finishLon")) {
            finishLocation = new Coord(json.getDouble("finishLat"), json.getDouble("finishLon"));
        }

        // A missing or unrecognised routeType matches no case and leaves the route UNKNOWN.
        switch (json.optString("routeType")) {
            case "adHoc":
                routeType = RouteType.AD_HOC;
                break;
            case "existing":
                routeType = RouteType.EXISTING;
                routeId = json.getInt("routeId");
                routeCompleteness = RouteCompleteness.valueOf(json.getString("routeCompleteness"));
                break;
        }
        numberOfRoutes = json.optInt("numberOfRoutes");

        int siteId = json.optInt("selectedSiteId");
        String siteName = json.optString("selectedSiteName");
        // optInt yields 0 when the key is absent, so only a positive id restores the selected
        // site.
        if (siteId > 0) {
            selectedSite.set(new SharedSite(siteName, siteId));
        }
    }

    static final int TAB_LOCATION = 0;
    static final int TAB_DETAILS = 1;
    static final int TAB_SIGHTINGS = 2;
    static final int TAB_REVIEW = 3;

    /**
     * Converts the editor state into the Survey model used for upload, media checks and the
     * "survey" entry of toJSON.
     */
    Survey toSurvey() {
        Survey s = new Survey(uuid);

        s.startDate = startDate.value.get();
        s.startTime = startTime.value.get();

        int specifiedDuration = durationInMinutes.value.get();

        // For example, with duration 0, duration required and 150 timer seconds, round(2.5) gives
        // 3 minutes; timer-only programs use the timer even when a duration was entered.
        if ((specifiedDuration == 0 && isDurationRequired.get()) || durationFromTimerOnly()) {
            s.durationInMinutes = durationInMinutesFromTimer();
        } else {
            s.durationInMinutes = specifiedDuration;
        }

        s.observerCount = observerCount.value.get();
        s.allSpeciesRecorded = allSpeciesRecorded.value.get();

        s.surveyTypeCode = surveyType.code();
        s.waterLevelCode = waterLevel.code();
        s.isPrivate = privateSurvey.value.get();

        s.programCode = program.code();

        s.notes = notes.value.get();

        if (program() != null && program().recordSiteID() && selectedSite.get() != null) {
            s.sharedSiteId = selectedSite.get().getId();
        }

        // Only the current program's values are written here, unlike the per-program stash;
        // route-based entry adds the finish point and, for an existing shared-site route, its id
        // and a partial flag.
        if (programFields.get() != null && programFields.get().size() > 0) {
            try {
                JSONObject programFieldsObject = Field.saveFieldValues(programFields.get());
                if (locationEntryStyle() == LocationEntryStyle.ROUTE_BASED) {
                    Program prog = program();
                    if (finishLocation != null) {
                        programFieldsObject.put("finish_lat", finishLocation.getLat());
                        programFieldsObject.put("finish_lon", finishLocation.getLon());
                    }
                    if (prog.existingRoutesDefinedBySharedSites() && routeType == RouteType.EXISTING) {
                        programFieldsObject.put("shared_site_id", routeId);
                        programFieldsObject.put("partial_route", routeCompleteness == RouteCompleteness.PARTIAL);
                    }
                }
                // Wrapped under the program code, the layout the Survey constructor parses back
                // into programFieldJSON.
                s.programFieldsJSON = new JSONObject().put(s.programCode, programFieldsObject).toString();
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        s.sightings = new ArrayList<>();
        for (SightingModel model : this.sightings.get()) {
            s.sightings.add(model.toSighting());
        }

        SurveyPointInfo info = surveyPointInfo.get();

        if (info != null) {
            SurveyPoint surveyPoint;
            // An existing survey point is sent as is; otherwise a new one is built from the typed
            // name, the coordinates and the accuracy.
            if (info.surveyPoint != null) {
                surveyPoint = info.surveyPoint;
            } else {
                surveyPoint = new SurveyPoint();
                surveyPoint.name = locationName.value.get();
                surveyPoint.lat = info.lat;
                surveyPoint.lon = info.lon;
                surveyPoint.accuracyInMetres = surveyPointAccuracy.value.get();
            }
            s.surveyPoint = surveyPoint;
        }

        // The tracked route is named by locationName and anchored at the first track point.
        if (locationEntryStyle() == LocationEntryStyle.TRACKED_ROUTE && !routeTrack.isEmpty() && locationName.value.get() != null) {
            s.trackedRoute = new TrackedRoute(locationName.value.get(), routeTrack.get(0).getLat(), routeTrack.get(0).getLon());
        }

        for (Extension ext : Extension.Companion.getAll()) {
            ext.save(s, this);
        }

        return s;
    }

    /**
     * Rounds timer seconds to minutes with a floor of 1: 0 seconds gives 1, 89 gives 1, and 90
     * gives 2.
     */
    private int durationInMinutesFromTimer() {
        return Math.max(1, (int) Math.round(timerSeconds.get() / 60.0));
    }

    private boolean durationFromTimerOnly() {
        Program program = program();
        return program != null && program.durationFromTimerOnly();
    }

    /**
     * Serializes the draft for the file stores; each key here is read back by the JSON
     * constructor.
     */
    JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("survey", toSurvey().toJSON(false));
        json.put("survey_point_locked", surveyPointLocked.get());
        json.put("has_interacted_with_map", hasInteractedWithMap.get());
        json.put("timer_seconds", timerSeconds.get());
        json.put("has_shown_time_expired_warning", hasShownTimeExpiredWarning);
        // A positive duration counts as typed by the user; 0 tells the loader to keep deriving it
        // from the timer.
        json.put("duration_manually_specified", durationInMinutes.value.get() != null && durationInMinutes.value.get() > 0);
        json.put("alerts_shown", JSONUtil.jsonArrayOfStrings(alertsShown));
        // STARTING, ACTIVE, PAUSED, RESUMING and RESUME_FAILED all count as started.
        json.put("survey_started", surveyActivityState.get() != SurveyActivityState.UNSTARTED
                && surveyActivityState.get() != SurveyActivityState.START_FAILED);
        if (finishLocation != null) {
            json.put("finishLat", finishLocation.getLat());
            json.put("finishLon", finishLocation.getLon());
        }

        switch (routeType) {
            case AD_HOC:
                json.put("routeType", "adHoc");
                break;
            case EXISTING:
                json.put("routeType", "existing");
                json.put("routeId", routeId);
                json.put("routeCompleteness", routeCompleteness.name());
                break;
        }
        json.put("numberOfRoutes", numberOfRoutes);

        if (selectedSite.get() != null) {
            json.put("selectedSiteId", selectedSite.get().getId());
            json.put("selectedSiteName", selectedSite.get().getName());
        }

        return json;
    }

    /**
     * Pauses an active survey; any other state is asked to start or resume.
     */
    void toggleSurveyActivity() {
        if (surveyActivityState.get() == SurveyActivityState.ACTIVE) {
            pauseSurveyActivity();
        } else {
            startOrResumeSurveyActivity();
        }
    }

    /**
     * Only tracked routes restrict adding sightings, and then only to an active survey.
     */
    boolean canAddSighting() {
        switch (locationEntryStyle()) {
            case TRACKED_ROUTE:
                // Sightings can only be added while a tracked route is being recorded
                return surveyActivityState.get() == SurveyActivityState.ACTIVE;
            default:
                return true;
        }
    }

    //==============  Survey Activity / Timer  ===============

    void initTimer() {
        // Timer callbacks run on the main looper, the same thread that autosave and
        // transitionActivityState post to.
        timerHandler = new Handler(Looper.getMainLooper());
        // Seconds to millis
        timerMillis = timerSeconds.get() * 1000;
        // Update the timer value; regular updates only happen while the timer is running
        updateTimer();
    }

    private void startTimer() {
        timerRunning = true;
        updateTimer();
    }

    private void stopTimer() {
        timerRunning = false;
        // Commit the elapsed time
        updateTimer();
    }

    /**
     * Only an ACTIVE survey can pause; other states are left unchanged.
     */
    void pauseSurveyActivity() {
        if (surveyActivityState.get() == SurveyActivityState.ACTIVE) {
            surveyActivityState.set(SurveyActivityState.PAUSED);
        }
    }

    /**
     * Only requests a transition; another component must report the result through
     * transitionActivityState. STARTING, ACTIVE and RESUMING are left as they are.
     */
    void startOrResumeSurveyActivity() {
        switch (surveyActivityState.get()) {
            case PAUSED: case RESUME_FAILED:
                surveyActivityState.set(SurveyActivityState.RESUMING);
                break;
            case UNSTARTED: case START_FAILED:
                surveyActivityState.set(SurveyActivityState.STARTING);
                break;
        }
    }

    /**
     * Posts to the main thread and acts only when a start or resume is pending; a result that
     * arrives in any other state is ignored.
     */
    public void transitionActivityState(boolean success) {
        new Handler(Looper.getMainLooper()).post(() -> {
            switch (surveyActivityState.get()) {
                case STARTING:
                    surveyActivityState.set(success ? SurveyActivityState.ACTIVE : SurveyActivityState.START_FAILED);
                    break;
                case RESUMING:
                    surveyActivityState.set(success ? SurveyActivityState.ACTIVE : SurveyActivityState.RESUME_FAILED);
                    break;
            }
        });
    }

    /**
     * For example, if timerMillis reaches 4300, timerSeconds becomes 4 and the next tick is
     * scheduled in 700 ms, landing on the 5-second boundary.
     */
    void updateTimer() {
        // Adds the time elapsed since the last update, and schedules the next update
        // on the next whole second while the timer is running.
        long now = System.currentTimeMillis();
        if (lastTimerUpdate > 0) {
            timerMillis += now - lastTimerUpdate;
        }
        timerSeconds.set((int) (timerMillis / 1000L));

        if (timerRunning) {
            lastTimerUpdate = now;
            // The runnable clears itself before updating, so at most one tick is pending; calls
            // made while one is pending just log.
            if (timerRunnable == null && timerHandler != null) {
                long nextTickInMillis = 1000L - (timerMillis % 1000L);

                timerRunnable = new Runnable() {
                    @Override
                    public void run() {
                        timerRunnable = null;
                        updateTimer();
                    }
                };
                timerHandler.postDelayed(timerRunnable, nextTickInMillis);
            } else {
                L.debug("Not scheduling timer");
            }
        } else {
            // Zeroing this stops the next start from counting the time spent paused.
            lastTimerUpdate = 0;
        }
    }

    /**
     * The scheduler thread only posts to the main thread, so save runs on the main thread
     * alongside the UI observables; repeated calls do nothing while an executor exists.
     */
    void startAutosave() {
        L.debug("start autosave");
        if (autosaveExecutor == null) {
            autosaveExecutor = Executors.newSingleThreadScheduledExecutor();

            // Saves on the main thread; exceptions are caught so that the scheduled task keeps running
            Runnable autosaveTask = new Runnable() {
                @Override
                public void run() {
                    L.debug("Autosave survey");

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                save(false);
                            } catch (Exception e) {
                                L.error(e);
                                Sentry.captureException(e);
                            }
                            L.debug("Auto save complete");
                        }
                    });
                }
            };

            // Run every 5 seconds, starting in 5 seconds
            autosaveExecutor.scheduleWithFixedDelay(autosaveTask, 5, 5, TimeUnit.SECONDS);
        }
    }

    /**
     * Waits up to two seconds for a running task and clears the executor so startAutosave can
     * create a new one.
     */
    void stopAutosave() {
        L.debug("Stop autosave");
        if (autosaveExecutor != null) {
            autosaveExecutor.shutdown();
            try{
                autosaveExecutor.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                autosaveExecutor.shutdownNow();
            } finally {
                autosaveExecutor = null;
            }
        }
    }

    /**
     * Autosave stops before the file is removed, so a pending save cannot recreate it; the survey
     * backup copy is kept.
     */
    void delete() {
        stopAutosave();
        FileStore.withName(ctx, "incomplete-surveys").remove(uuid.toString());
        finish();
    }

    void save(boolean andFinish) {
        try {
            // The same JSON goes to two stores; delete removes only the incomplete-surveys copy.
            // JSON failures are logged and reported rather than thrown.
            FileStore.withName(ctx, "incomplete-surveys").put(uuid.toString(), toJSON().toString(2));
            FileStore.withName(ctx, "survey-backup").put(uuid.toString(), toJSON().toString(2));
            if (andFinish) {
                finish();
            }
        } catch (JSONException e) {
            L.error("Critical save error", e);
            try {
                // Best-effort context for the error report; any failure while building the summary
                // is ignored.
                Sentry.setExtra("Summary", surveyDetailsSummary().toString());
            } catch (Exception e1) {
            }
            Sentry.captureException(e);
        }
    }

    /**
     * Pauses activity, commits the timer, stops autosave, then signals completion through
     * isFinished.
     */
    private void finish() {
        surveyActivityState.set(SurveyActivityState.PAUSED);
        stopTimer();
        stopAutosave();
        isFinished.set(true);
    }

    /**
     * Base type for events passed through handleEditingEvent to the program and extensions; each
     * event carries the view model it came from.
     */
    public static abstract class EditingEvent {
        public final RecordSurveyViewModel editingContext;

        public EditingEvent(RecordSurveyViewModel editingContext) {
            this.editingContext = editingContext;
        }
    }

    public static class SurveyPointChangedEvent extends EditingEvent {
        public SurveyPointChangedEvent(RecordSurveyViewModel editingContext) {
            super(editingContext);
        }
    }

    public static class FieldChangedEvent extends EditingEvent {
        public Field field;
        public FieldChangedEvent(Field field) {
            // The context comes from the field itself, so the field must already have an editing
            // context.
            super(field.getEditingContext());
            this.field = field;
        }
    }

    public static class ProgramChangedEvent extends EditingEvent {
        public ProgramChangedEvent(RecordSurveyViewModel editingContext) {
            super(editingContext);
        }
    }

    public static class SharedSiteChangedEvent extends EditingEvent {
        public SharedSite oldSite;
        public SharedSite newSite;
        public SharedSiteChangedEvent(RecordSurveyViewModel editingContext, SharedSite oldSite, SharedSite newSite) {
            super(editingContext);
            this.oldSite = oldSite;
            this.newSite = newSite;
        }
    }

    /**
     * The program handles each event first, then each extension in registration order.
     */
    public void handleEditingEvent(EditingEvent event) {
        Program program = program();
        if (program != null) {
            program.handleEditingEvent(event);
        }

        for (Extension ext : Extension.Companion.getAll()) {
            ext.handleEditingEvent(event);
        }
    }

    /**
     * Rebuilds the transient state Java serialization left unset and points each sighting back at
     * this model; ctx, the timer and the subscriptions still need afterBind.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        this.routeTrack = new ArrayList<>();
        inRangeSpeciesIDs = Collections.emptySet();

        for (SightingModel sm : sightings.get()) {
            sm.setSurveyViewModel(this);
        }
    }

    /**
     * Implemented by screens that display this model; bind receives it, and willShow has an empty
     * default.
     */
    public interface View {
        void bind(RecordSurveyViewModel model);
        default void willShow() {}
    }

    /**
     * Immutable snapshot of the survey location; sharedSitesJSON and areasJSON stay null until
     * fetched, and withSharedSitesAndAreaJSON returns an enriched copy.
     */
    public static class SurveyPointInfo implements Serializable {
        public final SurveyPoint surveyPoint;
        public final double lat;
        public final double lon;

        final String sharedSitesJSON;
        final String areasJSON;

        public SurveyPointInfo(LatLng location) {
            this(null, location.latitude, location.longitude, null, null);
        }

        public SurveyPointInfo(SurveyPoint surveyPoint) {
            this(surveyPoint, surveyPoint.lat, surveyPoint.lon, null, null);
        }

        /**
         * JTS order: x is longitude and y is latitude.
         */
        public Coordinate coordinate() {
            return new Coordinate(lon, lat);
        }

        Coord coord() {
            return new Coord(lat, lon);
        }

        private SurveyPointInfo(SurveyPoint surveyPoint, double lat, double lon, String sharedSitesJSON, String areasJSON) {
            this.surveyPoint = surveyPoint;
            this.lat = lat;
            this.lon = lon;
            this.sharedSitesJSON = sharedSitesJSON;
            this.areasJSON = areasJSON;
        }

        public SurveyPointInfo withSharedSitesAndAreaJSON(String sharedSitesJSON, String areasJSON) {
            return new SurveyPointInfo(this.surveyPoint, this.lat, this.lon, sharedSitesJSON, areasJSON);
        }

        /**
         * Keeps only entries whose "layer" equals the given layer; a null layer keeps nothing, and
         * a malformed entry yields an empty array.
         */
        private static JSONArray filterByLayer(JSONArray array, String layer) {
            try {
                JSONArray result = new JSONArray();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    if (layer != null && layer.equals(obj.optString("layer"))) {
                        result.put(obj);
                    }
                }
                return result;
            } catch (JSONException e) {
                L.error(e);
                return new JSONArray();
            }
        }

        /**
         * Returns the sites on one layer; unparsed or missing JSON gives an empty array, which
         * callers read as no sites.
         */
        public JSONArray sharedSites(String layer) {
            try {
                return filterByLayer(new JSONArray(sharedSitesJSON), layer);
            } catch (JSONException | NullPointerException e) {
                L.error(e);
                // Also reached when sharedSitesJSON is null
                return new JSONArray();
            }
        }

        public JSONArray areas(String layer) {
            try {
                return filterByLayer(new JSONArray(areasJSON), layer);
            } catch (JSONException | NullPointerException e) {
                L.error(e);
                // Also reached when areasJSON is null
                return new JSONArray();
            }
        }

        /**
         * For example, sites named A and B give "Within shared site: A, B"; returns null when none
         * match or any entry lacks a name.
         */
        String sharedSitesDescription(String layer) {
            if (sharedSitesJSON == null) {
                return null;
            }
            try {
                JSONArray sharedSiteJSONArray = sharedSites(layer);
                if (sharedSiteJSONArray.length() == 0) {
                    return null;
                }
                StringBuilder sb = new StringBuilder();
                sb.append("Within shared site: ");
                for (int i = 0; i < sharedSiteJSONArray.length(); i++) {
                    String name = sharedSiteJSONArray.getJSONObject(i).getString("name");
                    if (i > 0) {
                        sb.append(", ");
                    }
                    sb.append(name);
                }
                return sb.toString();
            } catch (Exception e) {
                // Intentionally do nothing
                return null;
            }
        }

        /**
         * True when any site on the layer has metadata with fire_status "Burnt"; missing data
         * gives false.
         */
        boolean sharedSitesFireAffected(String layer) {
            if (sharedSitesJSON == null) {
                return false;
            }

            try {
                JSONArray sharedSiteJSONArray = sharedSites(layer);
                for (int i = 0; i < sharedSiteJSONArray.length(); i++) {
                    JSONObject sharedSiteJSON = sharedSiteJSONArray.getJSONObject(i);
                    JSONObject metadata = sharedSiteJSON.optJSONObject("metadata");
                    if (metadata != null && metadata.optString("fire_status").equals("Burnt")) {
                        return true;
                    }
                }
            } catch (JSONException e) {
            }

            return false;
        }

    }

    /**
     * Payload sent through alertsToShow; only showAlert fills it.
     */
    public static class AlertInfo {
        String title;
        String message;
        URL actionURL;
    }

    public enum MapType {
        TERRAIN("Terrain", 3), SATELLITE("Satellite", 4), NORMAL("Normal", 1), OFFLINE("Offline", 0);

        String title;
        int mapType;

        MapType(String title, int mapType) {
            this.title = title;
            this.mapType = mapType;
        }
    }

    /**
     * Transitions are described at surveyActivityState; only ACTIVE runs the timer.
     */
    public enum SurveyActivityState {
        UNSTARTED, STARTING, ACTIVE, START_FAILED, PAUSED, RESUMING, RESUME_FAILED;
    }

    /**
     * DEFAULT is used whenever no program is selected.
     */
    public enum LocationEntryStyle {
        DEFAULT, ROUTE_BASED, SITE_BASED, TRACKED_ROUTE;
    }

    /**
     * Set by updateRouteType, the setRoute methods and the JSON constructor; EXISTING comes with
     * routeId and routeCompleteness.
     */
    enum RouteType {
        UNKNOWN, AD_HOC, EXISTING;
    }

    enum RouteCompleteness {
        UNKNOWN, COMPLETE, PARTIAL
    }
}
