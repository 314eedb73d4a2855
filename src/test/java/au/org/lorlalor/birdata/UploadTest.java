/*
 * Checks the upload path against the stub server. A photo is written where MediaField looks for
 * it, and UploadMediaManager sends it and maps its local UUID to the server's. Queued surveys go
 * up only when the test runs the scheduled JobScheduler job itself, and the server's copy must
 * name the remote media UUID. Every queued uuid is recorded, so the teardown can take it off the
 * shared queue however the test ended.
 */
package au.org.lorlalor.birdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;

import au.org.lorlalor.birdata.model.Survey;
import au.org.lorlalor.birdata.model.field.MediaField;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** J9: photos go up in three steps; the upload job sends the queued surveys, and retries. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    /**
     * The uuids added by queue(); the teardown removes each one so later tests see the queue as it
     * was before.
     */
    private final List<UUID> queued = new ArrayList<>();

    @Before
    public void signIn() throws Exception {
        Stub.startSignedIn("alex");
    }

    @After
    public void emptyTheQueueAndSignOut() {
        for (UUID uuid : queued) UploadSurveyManager.INSTANCE.remove(uuid);
        BirdataAPI.INSTANCE.logout();
    }

    /** A survey as the app stores it in the queue; without a point the server refuses it. */
    private Survey queue(boolean withPoint, String... mediaUUIDs) throws Exception {
        // The given media UUIDs are local ones; the upload is expected to swap them for remote
        // UUIDs.
        JSONObject sighting = new JSONObject().put("species_id", 1).put("count", 2).put("media_uuids", new org.json.JSONArray(mediaUUIDs));
        JSONObject json = new JSONObject().put("uuid", UUID.randomUUID().toString()).put("start_date", LocalDate.now().toString())
                .put("program", "birdata").put("sightings", new org.json.JSONArray().put(sighting));
        if (withPoint) json.put("survey_point", new JSONObject().put("name", "Upload creek").put("lat", -33.9).put("lon", 151.2));
        // The survey is only queued here; it goes up when the job runs.
        Survey survey = new Survey(json);
        UploadSurveyManager.INSTANCE.add(survey);
        queued.add(survey.uuid);
        return survey;
    }

    /** Runs the scheduled job as the system does, and waits for it to finish. */
    private UploadSurveyService runTheJob() throws Exception {
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The job is found by the app's job id, so schedule() must have been called first or this
        // assertion fails.
        JobInfo job = scheduler.getPendingJob(UploadSurveyServiceKt.getJOB_ID());
        assertNotNull("the upload job is scheduled", job);
        assertEquals(UploadSurveyService.class.getName(), job.getService().getClassName());
        // create() only: a job service is driven through onStartJob, not a start command.
        UploadSurveyService service = Robolectric.buildService(UploadSurveyService.class).create().get();
        // Only the job id and extras carry values; every other argument is null, 0 or false.
        JobParameters params = new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null);
        // true means the work goes on in the background, so the test waits for the job to report
        // it has finished.
        assertTrue(service.onStartJob(params));
        // The shadow records the jobFinished call, including whether a reschedule was asked for.
        Stub.idleUntil(() -> shadowOf(service).getIsJobFinished());
        return service;
    }

    @Test
    public void aPhotoGoesUpAndTheScheduledJobSendsTheSurveyWithItsRemoteId() throws Exception {
        UUID local = UUID.randomUUID();
        byte[] photo = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9};
        // The photo bytes go to MediaField's "full" path and its MIME type to the "type" path
        // beside it.
        Files.write(MediaField.Companion.mediaPath(RuntimeEnvironment.getApplication(), local, "full").toPath(), photo);
        Files.writeString(MediaField.Companion.mediaPath(RuntimeEnvironment.getApplication(), local, "type").toPath(), "image/jpeg");
        UploadMediaManager.INSTANCE.addMedia(local);
        // addMedia uploads in the background; the local-to-remote mapping appears when it is done.
        Stub.idleUntil(() -> UploadMediaManager.INSTANCE.remoteUUID(local) != null);
        String remote = UploadMediaManager.INSTANCE.remoteUUID(local).toString();
        // The server assigns its own UUID, different from the local one.
        assertNotEquals(local.toString(), remote);

        Survey survey = queue(true, local.toString());
        UploadSurveyManager.INSTANCE.schedule();
        UploadSurveyService service = runTheJob();
        // No reschedule is asked for when the upload succeeds.
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
        assertEquals(UploadSurveyManager.Status.UPLOADED, UploadSurveyManager.INSTANCE.getStatus(survey.uuid));

        Object[] onServer = new Object[1];
        // On failure the exception is stored instead, so the wait still ends and the cast below
        // fails.
        BirdataAPI.INSTANCE.surveys().success(list -> {
            for (Survey s : list) if (survey.uuid.equals(s.uuid)) onServer[0] = s;
        }).fail(e -> onServer[0] = e);
        Stub.idleUntil(() -> onServer[0] != null);
        // The sighting on the server names the remote UUID in place of the local one.
        assertEquals(List.of(remote), ((Survey) onServer[0]).sightings.get(0).mediaUUIDs);
    }

    @Test
    public void aRefusedSurveyStaysQueuedMarkedFailedAndTheJobAsksForARetry() throws Exception {
        // Counted first, because the shared queue may already hold other surveys.
        int pending = UploadSurveyManager.INSTANCE.pendingSurveyCount();
        Survey refused = queue(false);
        Survey accepted = queue(true);
        assertEquals(pending + 2, UploadSurveyManager.INSTANCE.pendingSurveyCount());
        UploadSurveyManager.INSTANCE.schedule();

        UploadSurveyService service = runTheJob();
        // A refused survey makes the job ask to be rescheduled.
        assertTrue(shadowOf(service).getIsRescheduleNeeded());
        assertEquals(UploadSurveyManager.Status.FAILED, UploadSurveyManager.INSTANCE.getStatus(refused.uuid));
        // The refused survey is still in the queue, ready for the retry.
        assertNotNull(UploadSurveyManager.INSTANCE.getSurvey(refused.uuid));
        assertEquals(UploadSurveyManager.Status.UPLOADED, UploadSurveyManager.INSTANCE.getStatus(accepted.uuid));
        // Only the accepted survey left the pending count; the refused one still counts.
        assertEquals(pending + 1, UploadSurveyManager.INSTANCE.pendingSurveyCount());
    }
}
