/*
 * Stand-in, on this machine, for the three remote hosts that gce talks to:
 *  - Amazon S3: S3Proxy (org.gaul:s3proxy) on a jclouds filesystem blob store whose base directory is given
 *    (a bucket is a folder), at https://127.0.0.1:9443, with AWS v2/v4 signature checks for one key pair;
 *  - AWS STS: GetSessionToken at https://127.0.0.1:8443/, for that access key only;
 *  - the GCE service: its REST API v3 at https://127.0.0.1:8443/api/v3, with HTTP Basic auth for one user
 *    and token, and jobs and batches kept in memory. It runs no workflow: a job is QUEUED, RUNNING two seconds
 *    later and finishes by itself eight seconds after submission, COMPLETED when its workflow object (s3://bucket/key
 *    or a presigned URL of the S3 stand-in) exists, else FAILED. Its log, an output file (what was read) and
 *    result.json are written under <destinationUrl><jobId>/ through the blob store that S3Proxy serves.
 * Started by stubs/start:
 *   java -cp s3proxy-2.6.0-jar-with-dependencies.jar stubs/GceStandIn.java --blobstore DIR --keystore P12
 *     --password PW --user USER --token TOKEN --access-key KEY --secret-key SECRET [--signing-required]
 */

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.domain.Blob;
import org.jclouds.filesystem.reference.FilesystemConstants;

public class GceStandIn {
    static final ObjectMapper JSON = new ObjectMapper();
    static final Set<String> FINISHED = Set.of("COMPLETED", "FAILED", "CANCELLED");
    static final Set<String> PRIORITIES = Set.of("LOW", "MEDIUM", "HIGH", "ASAP");
    static final Pattern S3_URL = Pattern.compile("s3://([^/]+)/?(.*)");
    static final Pattern CREDENTIAL = Pattern.compile("Credential=([^/,\\s]+)/");
    static final SecureRandom RANDOM = new SecureRandom();

    final Map<String, Job> jobs = new ConcurrentHashMap<>();
    final Map<String, Batch> batches = new ConcurrentHashMap<>();
    final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);
    final BlobStore store;
    final HttpClient http;
    final String user;
    final String token;
    final String accessKey;
    final boolean signingRequired;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Job {
        public String jobId, name, tag, priority;
        public volatile String status;
        public String user, batchId, submitted, finished, resultUrl;
        public List<String> messages = new CopyOnWriteArrayList<>();
        @JsonIgnore public String workflowUrl, destinationUrl;
        @JsonIgnore public JsonNode parameters;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Batch {
        public String id, name, user, status, submitted, destinationUrl;
        public Map<String, String> jobs = new LinkedHashMap<>();
    }

    static class HttpError extends RuntimeException {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    GceStandIn(BlobStore store, SSLContext ssl, String user, String token, String accessKey, boolean signingRequired) {
        this.store = store;
        this.http = HttpClient.newBuilder().sslContext(ssl).build();
        this.user = user;
        this.token = token;
        this.accessKey = accessKey;
        this.signingRequired = signingRequired;
    }

    public static void main(String[] args) throws Exception {
        List<String> options = Arrays.asList(args);
        char[] password = option(options, "password").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(option(options, "keystore")))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

        Properties properties = new Properties();
        properties.setProperty(FilesystemConstants.PROPERTY_BASEDIR, option(options, "blobstore"));
        BlobStore store = ContextBuilder.newBuilder("filesystem").overrides(properties)
            .build(BlobStoreContext.class).getBlobStore();
        S3Proxy s3Proxy = S3Proxy.builder()
            .blobStore(store)
            .secureEndpoint(URI.create("https://127.0.0.1:9443"))
            .keyStore(option(options, "keystore"), new String(password))
            .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, option(options, "access-key"), option(options, "secret-key"))
            .build();
        s3Proxy.start();

        GceStandIn standIn = new GceStandIn(store, ssl, option(options, "user"), option(options, "token"),
            option(options, "access-key"), options.contains("--signing-required"));
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", standIn::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        log("S3 stand-in on https://127.0.0.1:9443, STS and GCE service stand-ins on https://127.0.0.1:8443"
            + " (signing required: " + standIn.signingRequired + ")");
    }

    static String option(List<String> options, String name) {
        return options.get(options.indexOf("--" + name) + 1);
    }

    static void log(String line) {
        System.out.println(Instant.now() + " " + line);
    }

    static String now() {
        return Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
    }

    static String text(JsonNode node, String field) {
        JsonNode value = node.path(field);
        return value.isTextual() && !value.asText().isBlank() ? value.asText() : null;
    }

    String newId() {
        String id;
        do {
            id = UUID.randomUUID().toString().substring(0, 8);
        } while (jobs.containsKey(id) || batches.containsKey(id));
        return id;
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (!path.startsWith("/api/v3/")) {
                if (exchange.getRequestMethod().equals("GET")) {
                    // the service's web pages, e.g. the one handing out authentication tokens
                    send(exchange, 200, "text/plain", "GCE service stand-in\n".getBytes(StandardCharsets.UTF_8));
                } else {
                    sts(exchange);
                }
                return;
            }
            String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + token).getBytes(StandardCharsets.UTF_8));
            if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"GCE\"");
                throw new HttpError(401, "Invalid user or authentication token");
            }
            byte[] input = exchange.getRequestBody().readAllBytes();
            JsonNode body = input.length == 0 ? MissingNode.getInstance() : JSON.readTree(input);
            String[] p = path.substring("/api/v3/".length()).split("/");
            String route = exchange.getRequestMethod() + " " + p[0]
                + (p.length > 1 ? (p[1].equals("validate") || p[0].equals("s3") ? "/" + p[1] : "/{id}") : "")
                + (p.length > 2 ? "/" + p[2] : "");
            Object answer = switch (route) {
                case "GET info" -> Map.of("releaseVersion", "1.0.0-stand-in", "jobManagerApiVersion", "v3",
                    "buildId", "stand-in", "scmVersion", "stand-in", "region", "us-east-1");
                case "GET signing-policy" -> Map.of("signingRequired", signingRequired);
                case "POST s3/accessible" -> Map.of("accessible", exists(text(body, "bucket"), text(body, "key")));
                case "POST jobs" -> createJob(body);
                case "GET jobs/{id}" -> job(p[1]);
                case "PUT jobs/{id}" -> modifyJob(job(p[1]), text(body, "priority"));
                case "POST jobs/{id}/cancel" -> cancel(job(p[1]));
                case "POST batches" -> createBatch(body);
                case "POST batches/validate" -> validation(invalid(body));
                case "GET batches/{id}" -> withStatus(batch(p[1]));
                case "POST batches/{id}/cancel" -> cancelBatch(batch(p[1]));
                default -> throw new HttpError(404, "No such resource: " + exchange.getRequestMethod() + " " + path);
            };
            send(exchange, 200, "application/json", JSON.writeValueAsBytes(answer));
        } catch (HttpError e) {
            send(exchange, e.code, "application/json", JSON.writeValueAsBytes(Map.of("message", e.getMessage())));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "application/json", JSON.writeValueAsBytes(Map.of("message", String.valueOf(e))));
        }
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** AWS STS: GetSessionToken, for the stand-in's access key only. */
    void sts(HttpExchange exchange) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Matcher credential = CREDENTIAL.matcher(authorization == null ? "" : authorization);
        String requestId = UUID.randomUUID().toString();
        String ns = "https://sts.amazonaws.com/doc/2011-06-15/";
        if (!form.contains("Action=GetSessionToken")) {
            send(exchange, 400, "text/xml", stsError(ns, "InvalidAction", "Only GetSessionToken is supported", requestId));
        } else if (!credential.find() || !credential.group(1).equals(accessKey)) {
            log("STS GetSessionToken refused");
            send(exchange, 403, "text/xml",
                stsError(ns, "InvalidClientTokenId", "The security token included in the request is invalid.", requestId));
        } else {
            log("STS GetSessionToken for " + accessKey);
            // The credentials always expire twelve hours ahead, and any DurationSeconds in the
            // form is ignored. AWS STS honours DurationSeconds for GetSessionToken and uses twelve
            // hours only as its default.
            String xml = "<GetSessionTokenResponse xmlns=\"" + ns + "\"><GetSessionTokenResult><Credentials>"
                + "<AccessKeyId>ASIA" + random(12).toUpperCase() + "</AccessKeyId>"
                + "<SecretAccessKey>" + random(20) + "</SecretAccessKey>"
                + "<SessionToken>" + random(48) + "</SessionToken>"
                + "<Expiration>" + Instant.now().plus(12, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS) + "</Expiration>"
                + "</Credentials></GetSessionTokenResult>"
                + "<ResponseMetadata><RequestId>" + requestId + "</RequestId></ResponseMetadata></GetSessionTokenResponse>";
            send(exchange, 200, "text/xml", xml.getBytes(StandardCharsets.UTF_8));
        }
    }

    static byte[] stsError(String ns, String code, String message, String requestId) {
        return ("<ErrorResponse xmlns=\"" + ns + "\"><Error><Type>Sender</Type><Code>" + code + "</Code><Message>" + message
            + "</Message></Error><RequestId>" + requestId + "</RequestId></ErrorResponse>").getBytes(StandardCharsets.UTF_8);
    }

    static String random(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return HexFormat.of().formatHex(value);
    }

    boolean exists(String bucket, String key) {
        return bucket != null && key != null && store.containerExists(bucket) && store.blobExists(bucket, key);
    }

    Job job(String id) {
        Job job = jobs.get(id);
        if (job == null) {
            throw new HttpError(404, "No job with id " + id);
        }
        return job;
    }

    Batch batch(String id) {
        Batch batch = batches.get(id);
        if (batch == null) {
            throw new HttpError(404, "No batch with id " + id);
        }
        return batch;
    }

    Job createJob(JsonNode request) {
        JsonNode definition = request.path("jobDefinition");
        if (text(definition, "workflowUrl") == null || text(definition, "destinationUrl") == null) {
            throw new HttpError(400, "The job definition needs a workflowUrl and a destinationUrl");
        }
        return submit(text(request, "name"), request, text(definition, "destinationUrl"), null);
    }

    Job submit(String name, JsonNode request, String destinationUrl, String batchId) {
        String priority = text(request, "priority");
        if (priority != null && !PRIORITIES.contains(priority)) {
            throw new HttpError(400, "Unknown priority " + priority);
        }
        Job job = new Job();
        job.jobId = newId();
        job.name = name;
        job.tag = text(request, "tag");
        job.priority = priority == null ? "MEDIUM" : priority;
        job.status = "QUEUED";
        job.user = user;
        job.batchId = batchId;
        job.submitted = now();
        job.workflowUrl = text(request.path("jobDefinition"), "workflowUrl");
        job.destinationUrl = destinationUrl;
        job.parameters = request.path("jobDefinition").path("parameters");
        jobs.put(job.jobId, job);
        log("Job " + job.jobId + " QUEUED: " + job.workflowUrl.replaceAll("\\?.*", "") + " -> " + destinationUrl);
        scheduler.schedule(() -> start(job), 2, TimeUnit.SECONDS);
        scheduler.schedule(() -> finish(job), 8, TimeUnit.SECONDS);
        return job;
    }

    void start(Job job) {
        synchronized (job) {
            if (job.status.equals("QUEUED")) {
                job.status = "RUNNING";
                log("Job " + job.jobId + " RUNNING");
            }
        }
    }

    Job modifyJob(Job job, String priority) {
        if (priority == null || !PRIORITIES.contains(priority)) {
            throw new HttpError(400, "Unknown priority " + priority);
        }
        synchronized (job) {
            if (FINISHED.contains(job.status)) {
                throw new HttpError(409, "Job " + job.jobId + " has already finished (" + job.status + ")");
            }
            job.priority = priority;
        }
        return job;
    }

    Job cancel(Job job) {
        synchronized (job) {
            if (FINISHED.contains(job.status)) {
                throw new HttpError(409, "Job " + job.jobId + " has already finished (" + job.status + ")");
            }
            job.status = "CANCELLED";
            job.finished = now();
            job.messages.add("Cancelled by " + user);
            log("Job " + job.jobId + " CANCELLED");
        }
        return job;
    }

    /** Runs the job's one step: reads its workflow object and writes output, log and result.json. */
    void finish(Job job) {
        synchronized (job) {
            if (!job.status.equals("RUNNING")) {
                return;
            }
            StringBuilder log = new StringBuilder();
            logLine(log, "Job " + job.jobId + " (" + job.name + ") of " + job.user + " started");
            String workflow = job.workflowUrl.replaceAll("\\?.*", "");
            logLine(log, "Reading workflow " + workflow);
            String status = "FAILED";
            String output = null;
            try {
                byte[] content = fetch(job.workflowUrl);
                if (content == null) {
                    job.messages.add("Workflow not found: " + workflow);
                } else {
                    status = "COMPLETED";
                    output = "Workflow: " + workflow + "\nSize: " + content.length + " bytes\nMD5: "
                        + HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(content))
                        + "\nParameters: " + job.parameters + "\n";
                }
            } catch (Exception e) {
                job.messages.add("Could not read workflow " + workflow + ": " + e.getMessage());
            }
            job.messages.forEach(message -> logLine(log, message));
            logLine(log, "Job " + job.jobId + " " + status);
            try {
                Matcher destination = S3_URL.matcher(job.destinationUrl);
                if (!destination.matches()) {
                    throw new IllegalArgumentException("not an s3:// URL");
                }
                String bucket = destination.group(1);
                String prefix = destination.group(2) + (destination.group(2).isEmpty() || destination.group(2).endsWith("/") ? "" : "/")
                    + job.jobId + "/";
                List<Map<String, String>> outputFiles = new ArrayList<>();
                if (output != null) {
                    outputFiles.add(Map.of("url", "s3://" + bucket + "/" + prefix + "output.txt",
                        "etag", put(bucket, prefix + "output.txt", output, "text/plain")));
                }
                put(bucket, prefix + "log.txt", log.toString(), "text/plain");
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("status", status);
                result.put("outputFiles", outputFiles);
                result.put("logUrl", "s3://" + bucket + "/" + prefix + "log.txt");
                put(bucket, prefix + "result.json", JSON.writeValueAsString(result), "application/json");
                job.resultUrl = "s3://" + bucket + "/" + prefix + "result.json";
            } catch (Exception e) {
                status = "FAILED";
                job.messages.add("Could not write the results to " + job.destinationUrl + ": " + e.getMessage());
            }
            job.status = status;
            job.finished = now();
            log("Job " + job.jobId + " " + status + " " + job.messages);
        }
    }

    static void logLine(StringBuilder log, String line) {
        log.append(now()).append(' ').append(line).append('\n');
    }

    /** The workflow object's content, or null when it does not exist. */
    byte[] fetch(String url) throws Exception {
        Matcher s3 = S3_URL.matcher(url);
        if (s3.matches()) {
            if (!store.containerExists(s3.group(1))) {
                return null;
            }
            Blob blob = store.getBlob(s3.group(1), s3.group(2));
            if (blob == null) {
                return null;
            }
            try (InputStream in = blob.getPayload().openStream()) {
                return in.readAllBytes();
            }
        }
        HttpResponse<byte[]> response = http.send(HttpRequest.newBuilder(URI.create(url)).build(),
            HttpResponse.BodyHandlers.ofByteArray());
        if (response.statusCode() == 404) {
            return null;
        }
        if (response.statusCode() != 200) {
            throw new IOException("GET answered HTTP " + response.statusCode());
        }
        return response.body();
    }

    /** Writes an object through the blob store and returns its ETag. */
    String put(String bucket, String key, String content, String contentType) {
        Blob blob = store.blobBuilder(key).payload(content.getBytes(StandardCharsets.UTF_8)).contentType(contentType).build();
        return store.putBlob(bucket, blob);
    }

    static String invalid(JsonNode specification) {
        JsonNode jobs = specification.path("jobs");
        if (!jobs.isObject() || jobs.isEmpty()) {
            return "The batch specification has no jobs";
        }
        if (text(specification, "destinationUrl") == null) {
            return "The batch specification has no destinationUrl";
        }
        for (Iterator<Map.Entry<String, JsonNode>> it = jobs.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> job = it.next();
            if (text(job.getValue().path("jobDefinition"), "workflowUrl") == null) {
                return "Job '" + job.getKey() + "' has no workflowUrl";
            }
        }
        return null;
    }

    static Map<String, Object> validation(String problem) {
        return Map.of("valid", problem == null, "errorCode", problem == null ? "NONE" : "INVALID_SPECIFICATION",
            "message", problem == null ? "The batch specification is valid" : problem);
    }

    Batch createBatch(JsonNode specification) {
        String problem = invalid(specification);
        if (problem != null) {
            throw new HttpError(400, problem);
        }
        Batch batch = new Batch();
        batch.id = newId();
        batch.name = text(specification, "name");
        batch.user = user;
        batch.submitted = now();
        batch.destinationUrl = text(specification, "destinationUrl");
        specification.path("jobs").fields().forEachRemaining(entry -> batch.jobs.put(entry.getKey(),
            submit(entry.getKey(), entry.getValue(), batch.destinationUrl, batch.id).jobId));
        batches.put(batch.id, batch);
        log("Batch " + batch.id + " with jobs " + batch.jobs);
        return withStatus(batch);
    }

    Batch withStatus(Batch batch) {
        List<String> states = batch.jobs.values().stream().map(id -> jobs.get(id).status).toList();
        batch.status = states.stream().anyMatch(state -> !FINISHED.contains(state)) ? "RUNNING"
            : states.contains("CANCELLED") ? "CANCELLED" : states.contains("FAILED") ? "FAILED" : "COMPLETED";
        return batch;
    }

    Batch cancelBatch(Batch batch) {
        for (String id : batch.jobs.values()) {
            Job job = jobs.get(id);
            synchronized (job) {
                if (!FINISHED.contains(job.status)) {
                    cancel(job);
                }
            }
        }
        return withStatus(batch);
    }
}
