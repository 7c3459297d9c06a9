/*
 * Uploads one file to the errors bucket under a given key, using temporary Cognito credentials and
 * the region from StageConfig, and returns the key on success or null on an upload failure.
 */
package org.nortador.desktopapp.log

import java.io.File
import org.koin.java.KoinJavaComponent.getKoin
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.http.CognitoHelper

internal class LogFileUploader {
    fun upload(file: File, fileNameInS3: String): String? {
        val cognitoHelper = getKoin().get<CognitoHelper>()
        val config = getKoin().get<StageConfig>()
        // Fetched outside runCatching, so a credential failure reaches the caller as an exception
        // rather than a null result.
        val credentials = cognitoHelper.getSTSCredentialsNotLoggedAccess()
        // Any failure while building the client or putting the object becomes a null result.
        return runCatching {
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
                software.amazon.awssdk.core.sync.RequestBody.fromFile(file),
            )
            // Returning the key lets callers tell a finished upload from a failed one.
            fileNameInS3
        }.getOrNull()
    }
}
