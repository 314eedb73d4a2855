/*
 * Opens QuizActivity for the "powl" quiz while signed in and checks that its WebView loads the
 * quiz page through the authenticated redirect. The test then does by hand what the page would do:
 * it takes the session cookie from the redirect and posts the answers. After that, backing out of
 * the activity returns OK with "passed" set. Finally, once signed out, asking for a redirect URL
 * gives a rejected result.
 */
package au.org.lorlalor.birdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** J21: the Powerful Owl quiz page from the server, and the passed result handed back. */
@RunWith(RobolectricTestRunner.class)
public class QuizTest {
    @Before
    public void signIn() throws Exception {
        SurveyFlow.startSignedIn();
    }

    @After
    public void signOut() {
        SurveyFlow.signOut();
    }

    @Test
    public void theQuizPageIsShownAndPassingItIsReturned() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuizActivity.class).putExtra("quizName", "powl");
        QuizActivity quiz = Robolectric.buildActivity(QuizActivity.class, intent).setup().get();
        WebView web = quiz.findViewById(R.id.webview);
        // The URL is loaded some time after setup, so the test waits until the WebView has one.
        SurveyFlow.idle(() -> shadowOf(web).getLastLoadedUrl() != null);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.contains("/api/auth/redirect") && url.contains("quiz.html"));

        // What the page does in the WebView: sign in through the redirect, then send the answers.
        HttpURLConnection redirect = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the 302 status and its Set-Cookie header stay readable;
        // following the redirect would hide the cookie.
        redirect.setInstanceFollowRedirects(false);
        assertEquals(302, redirect.getResponseCode());
        // Only the name=value part before the first semicolon is sent back; the cookie's
        // attributes are dropped.
        String cookie = redirect.getHeaderField("Set-Cookie").split(";")[0];
        // Resolving an absolute path against the redirect URL keeps that URL's scheme, host and
        // port.
        HttpURLConnection answers = (HttpURLConnection) new URL(new URL(url), "/app/quiz").openConnection();
        answers.setDoOutput(true);
        answers.setRequestProperty("Cookie", cookie);
        answers.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = answers.getOutputStream()) {
            out.write("quiz=powl&q0=1&q1=0&q2=1".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, answers.getResponseCode());

        // Backing out is what finishes the activity and sets its result, so the wait on
        // isFinishing comes before the result is read.
        quiz.onBackPressed();
        SurveyFlow.idle(quiz::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(quiz).getResultCode());
        assertTrue(shadowOf(quiz).getResultIntent().getBooleanExtra("passed", false));

        // Without a cookieburra the redirect is refused, not thrown.
        SurveyFlow.signOut();
        // isRejected is read at once, with no idling, so the rejection has to be settled before
        // the call returns.
        assertTrue(BirdataAPI.INSTANCE.authenticatedRedirectURL(url).isRejected());
    }
}
