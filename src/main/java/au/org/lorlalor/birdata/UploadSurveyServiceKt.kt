/*
 * Job id that UploadSurveyManager.schedule gives the survey upload job.
 */
@file:JvmName("UploadSurveyServiceKt")

package au.org.lorlalor.birdata

val JOB_ID = 1
