// Stand-in for the AWS endpoints the program calls through the AWS SDKs (reached through the SDKs'
// endpoint settings, e.g. -Daws.endpointUrlCognitoIdentity=...): Cognito Identity GetId and
// GetCredentialsForIdentity (CognitoHelper), S3 PutObject of the error and log archives (path-style
// PUT /{bucket}/{key}), and CloudWatch Logs DescribeLogGroups, CreateLogGroup, DescribeLogStreams,
// CreateLogStream, PutLogEvents (the logback CloudWatch appenders). What is uploaded and logged is
// stored under <work>/s3 and <work>/logs. Signatures are not checked.
package org.nortador.stubs.hosts

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.call
import io.ktor.server.request.header
import io.ktor.server.request.receive
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.routing
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import mu.KotlinLogging

class AwsHost(private val workDir: File) {
    private val logger = KotlinLogging.logger {}
    private val amzJson = ContentType("application", "x-amz-json-1.1")

    private class LogStream(val name: String, val creationTime: Long, var sequence: Long = 0)

    // log group -> log streams
    private val logGroups = ConcurrentHashMap<String, ConcurrentHashMap<String, LogStream>>()

    fun module(app: Application) {
        app.routing {
            post("/") {
                val target = call.request.header("X-Amz-Target").orEmpty()
                val body = runCatching { Json.parseToJsonElement(call.receiveText()).jsonObject }.getOrElse { JsonObject(emptyMap()) }
                val (service, operation) = target.substringBefore('.') to target.substringAfter('.')
                when (service) {
                    "AWSCognitoIdentityService" -> cognito(operation, body)
                    "Logs_20140328" -> logs(operation, body)
                    else -> awsError("UnknownOperationException", "Unknown target $target")
                }.let { (status, answer) -> call.respondJson(answer, status, amzJson) }
            }

            put("/{bucket}/{key...}") {
                val bucket = call.parameters["bucket"]!!
                val key = call.parameters.getAll("key").orEmpty().joinToString("/")
                val raw = call.receive<ByteArray>()
                val chunked = call.request.header("x-amz-content-sha256")?.startsWith("STREAMING-") == true ||
                    call.request.header("Content-Encoding")?.contains("aws-chunked") == true
                val content = if (chunked) decodeAwsChunked(raw) else raw
                // Any bucket is accepted and its folder made; S3 answers NoSuchBucket for a bucket
                // that does not exist.
                val file = File(workDir, "s3/$bucket/$key").apply { parentFile.mkdirs(); writeBytes(content) }
                Received.add("uploads", jsonOf("bucket" to bucket, "key" to key, "bytes" to content.size, "file" to file.path))
                logger.info { "S3 PutObject $bucket/$key, ${content.size} bytes" }
                // A Content-MD5 header is never compared with the body; S3 answers BadDigest when
                // they differ.
                val md5 = MessageDigest.getInstance("MD5").digest(content).joinToString("") { "%02x".format(it) }
                call.response.header("ETag", "\"$md5\"")
                call.respond(HttpStatusCode.OK, "")
            }
        }
    }

    private fun cognito(operation: String, body: JsonObject): Pair<HttpStatusCode, JsonObject> {
        val identityId = when (operation) {
            "GetId" -> {
                val region = body["IdentityPoolId"]?.jsonPrimitive?.contentOrNull?.substringBefore(':') ?: "us-east-1"
                // The same login gets the same identity; each unauthenticated call a new one.
                val login = body["Logins"]?.jsonObject?.values?.firstOrNull()?.jsonPrimitive?.contentOrNull
                val id = login?.let { UUID.nameUUIDFromBytes(subjectOf(it).toByteArray()) } ?: UUID.randomUUID()
                "$region:$id"
            }
            "GetCredentialsForIdentity" -> body["IdentityId"]?.jsonPrimitive?.contentOrNull
            else -> return awsError("UnknownOperationException", "Unknown Cognito Identity operation $operation")
        }
        Received.add("cognito", jsonOf("operation" to operation, "identityId" to identityId, "authenticated" to (body["Logins"] != null)))
        return HttpStatusCode.OK to when (operation) {
            "GetId" -> jsonOf("IdentityId" to identityId)
            else -> jsonOf(
                "IdentityId" to identityId,
                "Credentials" to jsonOf(
                    "AccessKeyId" to "ASIASTUBHOSTS" + (1000..9999).random(),
                    "SecretKey" to UUID.randomUUID().toString(),
                    "SessionToken" to UUID.randomUUID().toString(),
                    "Expiration" to Instant.now().plusSeconds(3600).epochSecond,
                ),
            )
        }
    }

    private fun logs(operation: String, body: JsonObject): Pair<HttpStatusCode, JsonObject> {
        val groupName = body["logGroupName"]?.jsonPrimitive?.contentOrNull
        val streamName = body["logStreamName"]?.jsonPrimitive?.contentOrNull
        return when (operation) {
            "DescribeLogGroups" -> {
                val prefix = body["logGroupNamePrefix"]?.jsonPrimitive?.contentOrNull.orEmpty()
                // Only names, every match in one page; CloudWatch Logs also gives fields such as
                // arn and creationTime, and pages with nextToken.
                HttpStatusCode.OK to jsonOf(
                    "logGroups" to JsonArray(logGroups.keys.filter { it.startsWith(prefix) }.map { jsonOf("logGroupName" to it) }),
                )
            }
            "CreateLogGroup" -> {
                if (groupName == null) return awsError("InvalidParameterException", "logGroupName is required")
                if (logGroups.putIfAbsent(groupName, ConcurrentHashMap()) != null) {
                    return awsError("ResourceAlreadyExistsException", "The specified log group already exists")
                }
                HttpStatusCode.OK to JsonObject(emptyMap())
            }
            "DescribeLogStreams" -> {
                val streams = groupName?.let { logGroups[it] }
                    ?: return awsError("ResourceNotFoundException", "The specified log group does not exist.")
                val prefix = body["logStreamNamePrefix"]?.jsonPrimitive?.contentOrNull.orEmpty()
                HttpStatusCode.OK to jsonOf(
                    "logStreams" to JsonArray(
                        streams.values.filter { it.name.startsWith(prefix) }.map {
                            jsonOf("logStreamName" to it.name, "creationTime" to it.creationTime, "uploadSequenceToken" to it.sequence.toString())
                        },
                    ),
                )
            }
            "CreateLogStream" -> {
                val streams = groupName?.let { logGroups[it] }
                    ?: return awsError("ResourceNotFoundException", "The specified log group does not exist.")
                if (streamName == null) return awsError("InvalidParameterException", "logStreamName is required")
                if (streams.putIfAbsent(streamName, LogStream(streamName, System.currentTimeMillis())) != null) {
                    return awsError("ResourceAlreadyExistsException", "The specified log stream already exists")
                }
                HttpStatusCode.OK to JsonObject(emptyMap())
            }
            "PutLogEvents" -> {
                val stream = streamName?.let { name -> groupName?.let { logGroups[it] }?.get(name) }
                    ?: return awsError("ResourceNotFoundException", "The specified log stream does not exist.")
                // An empty or missing logEvents is accepted; CloudWatch Logs requires at least one
                // event, in time order.
                val events = body["logEvents"]?.jsonArray.orEmpty().map { it.jsonObject }
                val file = File(workDir, "logs/${groupName!!.replace('/', '_')}/${streamName.replace('/', '_')}.log")
                file.parentFile.mkdirs()
                file.appendText(events.joinToString("") { it.toString() + "\n" })
                events.forEach {
                    Received.add(
                        "logEvents",
                        jsonOf(
                            "logGroupName" to groupName,
                            "logStreamName" to streamName,
                            "timestamp" to it["timestamp"]?.jsonPrimitive?.longOrNull,
                            "message" to it["message"]?.jsonPrimitive?.contentOrNull,
                        ),
                    )
                }
                val next = synchronized(stream) { ++stream.sequence }
                HttpStatusCode.OK to jsonOf("nextSequenceToken" to next.toString())
            }
            else -> awsError("UnknownOperationException", "Unknown CloudWatch Logs operation $operation")
        }
    }

    private fun awsError(type: String, message: String): Pair<HttpStatusCode, JsonObject> =
        HttpStatusCode.BadRequest to jsonOf("__type" to type, "message" to message)

    // The "sub" of a JWT, or the token itself when it is not one.
    private fun subjectOf(token: String): String = runCatching {
        val payload = java.util.Base64.getUrlDecoder().decode(token.split('.')[1])
        Json.parseToJsonElement(String(payload)).jsonObject["sub"]!!.jsonPrimitive.content
    }.getOrDefault(token)

    // aws-chunked body: "<hex size>[;chunk-signature=...]\r\n<data>\r\n" ... "0...\r\n" then trailers.
    private fun decodeAwsChunked(raw: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        var pos = 0
        while (pos < raw.size) {
            var lineEnd = pos
            while (lineEnd + 1 < raw.size && !(raw[lineEnd] == '\r'.code.toByte() && raw[lineEnd + 1] == '\n'.code.toByte())) lineEnd++
            val size = String(raw, pos, lineEnd - pos).substringBefore(';').trim().toInt(16)
            if (size == 0) break
            out.write(raw, lineEnd + 2, size)
            pos = lineEnd + 2 + size + 2
        }
        return out.toByteArray()
    }
}
