package au.org.lorlalor.birdata

import android.content.Intent
import android.os.Bundle
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable

import au.org.lorlalor.birdata.databinding.ActivityQuizBinding

/**
 * Shows the quiz named by the "quizName" extra in a WebView, signed in to the site through the
 * authenticated redirect. The site records the result, so on leaving the activity asks
 * BirdataAPI.passedQuiz and returns the extra "passed".
 */
class QuizActivity : AppCompatActivity() {
    private lateinit var binding: ActivityQuizBinding
    private lateinit var quizName: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityQuizBinding.inflate(layoutInflater)
        setContentView(binding.root)

        quizName = intent.getStringExtra("quizName")!!

        binding.toolbar.title = "Quiz"
        // A drawer arrow at full progress is the back arrow.
        binding.toolbar.navigationIcon = DrawerArrowDrawable(binding.toolbar.context).apply { progress = 1f }
        binding.toolbar.setNavigationOnClickListener { finishWithResult() }

        binding.webview.settings.javaScriptEnabled = true
        // Links followed by the quiz stay inside this WebView.
        binding.webview.webViewClient = WebViewClient()

        val api = BirdataAPI.INSTANCE
        api.authenticatedRedirectURL(api.quizURL(quizName)).success { url ->
            binding.webview.loadUrl(url)
        }
    }

    override fun onBackPressed() {
        finishWithResult()
    }

    /**
     * If the pass cannot be checked, the activity finishes without a result.
     */
    private fun finishWithResult() {
        BirdataAPI.INSTANCE.passedQuiz(quizName).success { passed ->
            setResult(RESULT_OK, Intent().putExtra("passed", passed == true))
            finish()
        }.fail {
            finish()
        }
    }
}
