package au.org.lorlalor.birdata.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import au.org.lorlalor.birdata.MainActivity
import au.org.lorlalor.birdata.R

object NotificationUtil {
    const val SURVEY_TRACKING_CHANNEL_ID = "survey_tracking"

    /**
     * Creating a channel that already exists only updates its name and description, so this is
     * safe to call on every start.
     */
    fun createNotificationChannel(context: Context) {
        val channel = NotificationChannel(
            SURVEY_TRACKING_CHANNEL_ID,
            context.getString(R.string.channel_name),
            NotificationManager.IMPORTANCE_LOW
        )
        channel.description = context.getString(R.string.channel_description)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
    }

    /**
     * The ongoing notification shown while the route of a survey is tracked. Tapping it brings the
     * app back to the front.
     */
    fun createSurveyTrackingNotification(context: Context): Notification {
        val intent = Intent(context, MainActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(context, SURVEY_TRACKING_CHANNEL_ID)
            .setSmallIcon(R.drawable.icon)
            .setContentTitle("Recording survey route")
            .setContentText("Your route is being tracked while the survey is open.")
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }
}
