/*
 * Archives the crash log and sends the archived copy to an S3 bucket. Logback's start rolls the
 * active file over once without uploading. Each later rollover checks whether the active file held
 * anything, then lets the fixed-window parent shift the archives and move the active file into the
 * minIndex slot. It then uploads that slot's file with temporary Cognito credentials. Koin must
 * already provide CognitoHelper, StageConfig and GetDeviceId when a non-empty rollover happens.
 */
package org.nortador.desktopapp.log

import ch.qos.logback.core.rolling.FixedWindowRollingPolicy
import ch.qos.logback.core.rolling.RolloverFailure
import ch.qos.logback.core.rolling.helper.FileNamePattern
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.koin.java.KoinJavaComponent.getKoin
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.device.GetDeviceId
import org.nortador.desktopapp.http.CognitoHelper

class DesktopAppCrashAppenderRollingPolicy : FixedWindowRollingPolicy() {
    /**
     * Appended to every object key after the timestamp.
     */
    val suffixForBucket = ".log.zip"

    override fun start() {
        super.start()
        // Calls the parent's rollover directly, so a file left from an earlier run is archived at
        // startup with no upload.
        super.rollover()
    }

    @Suppress("TooGenericExceptionCaught", "MagicNumber")
    override fun rollover() {
        // Only upload when the active file had any content before rolling over
        val uploadFileToS3 = File(activeFileName).length() > 0L
        // The size check has to come first: after this call the active file has been renamed away,
        // so its length would read as zero.
        super.rollover()

        if (uploadFileToS3) {
            // Any failure here, from Koin lookup, credentials or the S3 call, is rethrown as
            // RolloverFailure after the local rollover has already finished.
            runCatching {
                val cognitoHelper = getKoin().get<CognitoHelper>()
                val config = getKoin().get<StageConfig>()
                val deviceId = getDeviceId()
                val credentials = cognitoHelper.getSTSCredentialsNotLoggedAccess()
                // Key is errors-, the device id, a dash, the local time as 14 digits from year
                // down to second, then the suffix, so one device's uploads within one second share
                // a key.
                val fileNameInS3 = "errors-$deviceId-${
                    LocalDateTime
                        .now()
                        .format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
                }$suffixForBucket"
                // Index minIndex names the newest archive, the one the parent rollover just made
                // from the active file.
                val fileToStore = File(FileNamePattern(fileNamePatternStr, context).convertInt(minIndex))
                val s3 = software.amazon.awssdk.services.s3.S3Client.builder()
                    .region(software.amazon.awssdk.regions.Region.of(config.environmentConfig.region))
                    .credentialsProvider(
                        software.amazon.awssdk.auth.credentials.StaticCredentialsProvider.create(
                            software.amazon.awssdk.auth.credentials.AwsSessionCredentials.create(
                                credentials.accessKeyId,
                                credentials.secretAccessKey,
                                credentials.sessionToken,
                            ),
                        ),
                    )
                    .build()
                val putObjectRequest = software.amazon.awssdk.services.s3.model.PutObjectRequest.builder()
                    .bucket(config.environmentConfig.s3BucketForErrors)
                    .key(fileNameInS3)
                    .build()
                s3.putObject(
                    putObjectRequest,
                    software.amazon.awssdk.core.sync.RequestBody.fromFile(fileToStore),
                )
            }.onFailure { throwable ->
                throw RolloverFailure("Error trying to upload error file to AWS: ${throwable.message}", throwable)
            }
        }
    }

    private fun getDeviceId(): String {
        val getDeviceId = getKoin().get<GetDeviceId>()
        return getDeviceId.invoke()
    }
}
