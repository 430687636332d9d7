/*
 * Sends one client chat call through the ordered attempts of a routing plan until one provider's
 * response has been delivered, or all attempts have failed. For each attempt that Router.post
 * keeps, run logs the target, waits for a concurrency slot and calls once. Once sends the request
 * and either finishes the call itself or returns a Failure for the next attempt. Successful
 * responses go through whole (buffered) or stream (forwarded chunk by chunk). Both end in finish,
 * which writes usage and cost, and in details, which stores payloads. A cancel hook registered on
 * GatewayState.Running closes the upstream body, turning a pending read into an IOException.
 */
package de.dn.llmgateway;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;
import io.undertow.util.HttpString;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reicht einen Aufruf durch die Kette der Ziele: ist ein Provider nicht erreichbar oder antwortet
 * mit 5xx/429/401/403, geht es beim nächsten Ziel weiter. Der Provider-Slot wird nur während
 * eines Versuchs gehalten.
 */
final class Relay {
    private final GatewayApp app;

    Relay(GatewayApp app) {
        this.app = app;
    }

    /**
     * Codes worth retrying elsewhere: any 5xx, 429, and the provider rejecting its own credentials
     * (401/403).
     */
    static boolean failover(int code) {
        return code >= 500 || code == 429 || code == 401 || code == 403;
    }

    void run(ChatHandler.Exchange call, Router.Plan plan, Map<String, Object> facts,
             ConfigStore.Snapshot config, GatewayState.Running running) {
        List<Router.Attempt> attempts = plan.attempts();
        // Reported only when no attempt ever reached once, that is, when Router.post discarded
        // every target.
        Failure last = new Failure(403, "permission_denied", "blocked_by_rule",
                "Alle Ziele wurden durch Regeln abgewiesen.", null, null);
        // Queue waiting time summed over all attempts, so a later attempt reports the total wait
        // including earlier providers.
        long queueMs = 0;
        int tried = 0;
        for (int i = 0; i < attempts.size(); i++) {
            // Tells once whether a later attempt exists; on the last one, every error goes
            // straight to the client.
            boolean more = i < attempts.size() - 1;
            if (running.canceled()) {
                call.refuse(499, "request_canceled", "request_canceled",
                        "Vom Administrator abgebrochen.", "canceled");
                return;
            }
            // Applies the post-routing rules for this target; null means the target is skipped,
            // and tried counts only the attempts that are kept.
            Router.Attempt attempt = Router.post(config, attempts.get(i), facts, app::hit);
            if (attempt == null) continue;   // Ziel verworfen, nächstes versuchen
            tried++;
            Entities.Provider provider = attempt.provider();
            Map<String, Object> waiting = new LinkedHashMap<>();
            waiting.put("status", "waiting");
            waiting.put("provider", provider.name);
            waiting.put("provider_id", provider.id);
            waiting.put("gateway", plan.gateway());
            waiting.put("effective_model", attempt.sendModel());
            waiting.put("attempts", tried);
            waiting.put("currency", provider.currency);
            app.logChange(call.id, waiting);
            long waitingFrom = System.currentTimeMillis();
            boolean acquired;
            try {
                acquired = app.state.acquire(provider.id, provider.maxConcurrency,
                        ChatHandler.queueTimeout(app));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                call.refuse(499, "request_canceled", "request_canceled", "Abgebrochen.", "canceled");
                return;
            }
            queueMs += System.currentTimeMillis() - waitingFrom;
            // A queue timeout ends the whole call with 503; the remaining attempts are not tried.
            if (!acquired) {
                call.refuse(503, "server_error", "server_busy", "Der Provider „"
                        + provider.name + "“ ist ausgelastet – Wartezeit überschritten.", "error");
                return;
            }
            // Ab hier ist der Slot belegt; freigegeben wird er im finally nach dem Versuch.
            app.state.begin(provider.id, attempt.modelId());
            try {
                Failure error = once(call, attempt, queueMs, running, more);
                if (error == null) return;   // erledigt
                last = error;
            } finally {
                app.state.end(provider.id, attempt.modelId());
                app.state.release(provider.id, provider.maxConcurrency);
            }
        }
        // A leftover Failure with a body comes from a provider error answer. It is reached when
        // every later target was discarded by Router.post, because on the last attempt once
        // answers the client itself.
        if (last.body != null) {
            passError(call, last);             // Fehler mit Body – nach außen reichen
        } else {
            call.refuse(last.status, last.type, last.code, last.message,
                    last.status == 499 ? "canceled" : "error");
        }
    }

    /** Fehlschlag eines Versuchs; {@code body != null} bedeutet: den Fehler nach außen reichen. */
    record Failure(int status, String type, String code, String message,
                   byte[] body, String contentType) {}

    /**
     * Ein Versuch: null = erledigt (Antwort oder Fehler an den Client gesendet),
     * sonst der Fehlschlag für den nächsten Versuch.
     */
    private Failure once(ChatHandler.Exchange call, Router.Attempt attempt, long queueMs,
                         GatewayState.Running running, boolean moreAttempts) {
        Entities.Provider provider = attempt.provider();
        // The shared request body is rewritten with this attempt's model before serialising, so
        // each attempt sends its own model name.
        call.body.put("model", attempt.sendModel());
        String upstreamBody = Json.write(call.body);

        Map<String, Object> sent = new LinkedHashMap<>();
        sent.put("status", "sent");
        sent.put("queue_ms", queueMs);
        app.logChange(call.id, sent);

        String client = ChatHandler.appOf(call.exchange);
        // Forwards the calling app's name in two headers, and sends none when it is empty.
        Map<String, String> headers = client.isEmpty()
                ? Map.of() : Map.of("x-bf-dim-app", client, "x-bf-lh-app", client);
        long llmStart = System.currentTimeMillis();
        HttpResponse<InputStream> response;
        try {
            response = app.upstream.chat(provider, upstreamBody, headers, call.stream);
        } catch (IOException e) {
            String message = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            // Other I/O errors still fail this attempt with 502, but leave the provider's
            // reachability flag unchanged.
            if (e instanceof ConnectException
                    || e instanceof HttpConnectTimeoutException) {
                // Nur ein gescheiterter Verbindungsaufbau markiert den Provider als nicht erreichbar.
                app.markProvider(provider.id, false, message);
            }
            return new Failure(502, "server_error", "upstream_unreachable",
                    "Provider „" + provider.name + "“ nicht erreichbar: " + message, null, null);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new Failure(499, "request_canceled", "request_canceled", "Abgebrochen.", null, null);
        }
        String target = GatewayState.target(provider.id, attempt.modelId());

        int status = response.statusCode();
        if (status >= 400) {
            // Reads at most 1 MiB (1 << 20 = 1,048,576 bytes) of the error body, and gets an empty
            // array if reading fails.
            byte[] errorBody = readQuietly(response.body(), 1 << 20);
            String contentType = response.headers().firstValue("Content-Type").orElse("application/json");
            // Credential errors are reported as 502 with no body, so the provider's own 401/403
            // text never reaches the client.
            if (status == 401 || status == 403) {
                // Der Provider lehnt seinen eigenen Schlüssel ab.
                Failure auth = new Failure(502, "server_error", "upstream_auth_error",
                        "Der Provider „" + provider.name + "“ hat seinen eigenen Schlüssel abgelehnt "
                        + "(HTTP " + status + ").", null, null);
                if (moreAttempts) return auth;            // Folgeversuch übernimmt
                call.refuse(auth.status, auth.type, auth.code, auth.message, "error");
                return null;
            }
            // Keeps the raw body and content type so that passError can hand the provider's answer
            // through unchanged.
            Failure failure = new Failure(status, "upstream_error", "upstream_" + status,
                    "Provider „" + provider.name + "“: HTTP " + status + " "
                    + Upstream.shorten(new String(errorBody, StandardCharsets.UTF_8)),
                    errorBody, contentType);
            // For example, a 404 or a 400 is never retried and is passed straight through, while a
            // 503 moves on when another attempt exists.
            if (moreAttempts && failover(status)) return failure;  // Folgeversuch probieren
            passError(call, failure);
            return null;
        }

        app.markProvider(provider.id, true, null);  // Status unter 400

        if (call.stream) {
            stream(call, attempt, response, llmStart, running, upstreamBody);
        } else {
            whole(call, attempt, response, llmStart, running, upstreamBody);
        }
        // Latency is recorded for every response below 400, including streams that were aborted
        // part-way.
        app.state.latency(target, System.currentTimeMillis() - llmStart);
        return null;
    }

    /** Puffert die ganze Antwort, schickt sie weiter und rechnet ab. */
    private void whole(ChatHandler.Exchange call, Router.Attempt attempt,
                       HttpResponse<InputStream> response, long llmStart,
                       GatewayState.Running running, String upstreamBody) {
        byte[] answer;
        try (InputStream in = response.body()) {
            // The body's read does not heed an interrupt: a cancel closes it, as for a stream.
            running.onCancel(() -> closeQuietly(in));
            answer = in.readAllBytes();
        } catch (IOException e) {
            // The canceled flag separates an administrator cancel (499) from a broken upstream
            // (502).
            if (running.canceled()) {
                call.refuse(499, "request_canceled", "request_canceled",
                        "Vom Administrator abgebrochen.", "canceled");
                return;
            }
            call.refuse(502, "server_error", "upstream_broken",
                    "Die Antwort des Providers brach ab: " + e.getMessage(), "error");
            return;
        }
        long llmMs = System.currentTimeMillis() - llmStart;
        HttpServerExchange exchange = call.exchange;
        exchange.setStatusCode(response.statusCode());
        exchange.getResponseHeaders().put(Headers.CONTENT_TYPE,
                response.headers().firstValue("Content-Type").orElse("application/json"));
        // The length is known because the body is fully buffered; the status and content type are
        // copied from the provider's response.
        exchange.getResponseHeaders().put(Headers.CONTENT_LENGTH, answer.length);
        boolean delivered = true;
        try (OutputStream out = exchange.getOutputStream()) {
            out.write(answer);
        } catch (IOException e) {
            // The outcome becomes "canceled", but usage and cost are still logged below, since the
            // provider already produced the answer.
            delivered = false;  // Der Client ist weg – die Kosten werden dennoch erfasst.
        }
        // A body that is not a JSON object leaves usage null, so finish records no tokens and no
        // cost.
        ObjectNode parsed = Json.object(new String(answer, StandardCharsets.UTF_8));
        JsonNode usage = parsed == null ? null : parsed.get("usage");
        finish(call, attempt, usage, llmMs, null, delivered ? "done" : "canceled",
                response.statusCode(), delivered ? null : "Verbindung zum Client getrennt");
        details(call, attempt, upstreamBody, response.statusCode(),
                new String(answer, StandardCharsets.UTF_8));
    }

    /** Reicht den Strom 1:1 durch, mitlesend für Antwort und Usage. */
    private void stream(ChatHandler.Exchange call, Router.Attempt attempt,
                        HttpResponse<InputStream> response, long llmStart,
                        GatewayState.Running running, String upstreamBody) {
        HttpServerExchange exchange = call.exchange;
        // The status is fixed at 200 because only responses below 400 reach this method;
        // X-Accel-Buffering: no asks intermediate proxies not to buffer the event stream.
        exchange.setStatusCode(200);
        exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "text/event-stream; charset=utf-8");
        exchange.getResponseHeaders().put(Headers.CACHE_CONTROL, "no-cache");
        exchange.getResponseHeaders().put(HttpString.tryFromString("X-Accel-Buffering"), "no");

        StreamCollector collector = new StreamCollector();
        InputStream in = response.body();
        // Ein Abbruch schließt den Upstream-Strom; das laufende read() scheitert dann.
        running.onCancel(() -> closeQuietly(in));
        Long firstByte = null;
        String outcome = "done";
        String abortReason = null;
        // HTTP status written to the log, as opposed to the one sent; it becomes 499 or 502 when
        // the stream ends early.
        int recorded = 200;
        OutputStream out = exchange.getOutputStream();
        byte[] chunk = new byte[8192];
        try {
            while (true) {
                int got;
                try {
                    got = in.read(chunk);
                } catch (IOException e) {
                    if (running.canceled()) {
                        outcome = "canceled";
                        recorded = 499;
                        abortReason = "Vom Administrator abgebrochen";
                        // Fehler-Frame anhängen, damit der Client den Abbruch erkennt.
                        String error = Http.errorBody(abortReason, "request_canceled", "request_canceled");
                        // Written as a server-sent event ("data: …" plus a blank line) so the
                        // client sees the cancel inside the stream it is already reading.
                        writeQuietly(out, ("data: " + error + "\n\n").getBytes(StandardCharsets.UTF_8));
                    } else {
                        outcome = "error";
                        recorded = 502;
                        abortReason = "Der Stream des Providers brach ab: " + e.getMessage();
                    }
                    break;
                }
                if (got < 0) break;
                // Set once, on the first non-empty read: the delay from sending the request to the
                // first upstream bytes, also logged as status "responding".
                if (firstByte == null) {
                    firstByte = System.currentTimeMillis() - llmStart;
                    app.logChange(call.id, Map.of("status", "responding", "first_byte_ms", firstByte));
                }
                try {
                    out.write(chunk, 0, got);
                    // Flushing after each chunk keeps tokens moving to the client instead of
                    // collecting in the output buffer.
                    out.flush();            // sofort weiterreichen
                } catch (IOException e) {
                    outcome = "canceled";
                    recorded = 499;
                    abortReason = "Verbindung zum Client getrennt";
                    closeQuietly(in);
                    break;
                }
                // Only chunks that reached the client are fed, so the assembled answer and usage
                // match what was delivered.
                collector.feed(chunk, 0, got);
            }
        } finally {
            // Runs on every exit; closing twice after the write-failure path is harmless because
            // close errors are swallowed.
            closeQuietly(in);
            closeQuietly(out);
        }
        long llmMs = System.currentTimeMillis() - llmStart;

        JsonNode usage = collector.usage();
        // Without a usage frame from the provider, the collector's estimate is logged as
        // completion and total tokens, marked estimated; prompt_tokens is absent and finish
        // records it as 0.
        if (usage == null && collector.estimatedTokens() > 0) {
            ObjectNode estimate = Json.object();
            estimate.put("completion_tokens", collector.estimatedTokens());
            estimate.put("total_tokens", collector.estimatedTokens());
            estimate.put("estimated", true);
            usage = estimate;
        }
        finish(call, attempt, usage, llmMs, firstByte, outcome, recorded, abortReason);
        // The recorded upstream status is 200, and the answer is the collector's reassembly rather
        // than the raw event stream.
        details(call, attempt, upstreamBody, 200, Json.write(collector.assembled()));
    }

    /** Schreibt Laufzeit, Usage, Kosten und Endstatus. */
    private void finish(ChatHandler.Exchange call, Router.Attempt attempt, JsonNode usage,
                        long llmMs, Long firstByteMs, String outcome, int status, String error) {
        Map<String, Object> end = new LinkedHashMap<>();
        end.put("status", outcome);
        end.put("http_status", status);
        if (error != null) end.put("error", error);
        end.put("llm_ms", llmMs);
        if (firstByteMs != null) end.put("first_byte_ms", firstByteMs);
        long now = System.currentTimeMillis();
        end.put("finished_at", now);
        // Measured from call.received, so the total includes routing and queueing before this
        // attempt.
        end.put("total_ms", now - call.received);
        if (usage != null) {
            long prompt = usage.path("prompt_tokens").asLong(0);
            long completion = usage.path("completion_tokens").asLong(0);
            // A missing total falls back to prompt + completion; for example, 120 prompt and 30
            // completion tokens give 150.
            long total = usage.path("total_tokens").asLong(prompt + completion);
            end.put("prompt_tokens", prompt);
            end.put("completion_tokens", completion);
            end.put("total_tokens", total);
            app.state.addTokens(call.key.id, total);
            // Preis nur für das Ziel, das die Antwort wirklich geliefert hat.
            Double cost = Costs.of(app.config.snapshot().model(attempt.provider().id,
                    attempt.modelId()).orElse(null), prompt, completion);
            if (cost != null) end.put("cost_micros", cost);
        }
        app.logChange(call.id, end);
    }

    /** Reicht die Fehlerantwort des Providers an den Client durch. */
    private void passError(ChatHandler.Exchange call, Failure failure) {
        // Drops content-type parameters; for example "application/json; charset=utf-8" becomes
        // "application/json".
        Http.send(call.exchange, failure.status(),
                failure.contentType() == null ? "application/json" :
                        failure.contentType().replaceFirst(";.*$", ""),
                new String(failure.body(), StandardCharsets.UTF_8));
        Map<String, Object> end = new LinkedHashMap<>();
        end.put("status", "error");
        end.put("http_status", failure.status());
        end.put("error", failure.message());
        end.put("finished_at", System.currentTimeMillis());
        end.put("total_ms", System.currentTimeMillis() - call.received);
        app.logChange(call.id, end);
    }

    private void details(ChatHandler.Exchange call, Router.Attempt attempt, String upstreamBody,
                         int status, String answer) {
        // Skipped when the call has no log row (id ≤ 0) or body logging is off; each body is
        // capped at log_body_max.
        if (call.id <= 0 || !app.settings.flag("log_bodies")) return;
        int max = app.settings.number("log_body_max");
        Map<String, Object> legs = new LinkedHashMap<>();
        Map<String, String> in = new LinkedHashMap<>();
        // Header values pass through Costs.redacted before storage; only the first value of each
        // header is kept.
        call.exchange.getRequestHeaders().forEach(h -> in.put(h.getHeaderName().toString(),
                Costs.redacted(h.getHeaderName().toString(), h.getFirst())));
        legs.put("client_request", Map.of("headers", in, "body", Costs.cap(call.raw, max)));
        legs.put("upstream_request", Map.of("url",
                Upstream.v1(attempt.provider().baseUrl) + "/chat/completions",
                "body", Costs.cap(upstreamBody, max)));
        legs.put("upstream_response", Map.of("status", status,
                "body", Costs.cap(answer, max)));
        // Read from the exchange after the response was written, so it shows what the client
        // actually got.
        legs.put("client_response", Map.of("status", call.exchange.getStatusCode()));
        app.log.details(call.id, Json.write(legs));
    }

    private static byte[] readQuietly(InputStream in, int max) {
        // Try-with-resources closes the error stream, whether reading succeeds or not.
        try (in) {
            return in.readNBytes(max);
        } catch (IOException e) {
            return new byte[0];
        }
    }

    private static void writeQuietly(OutputStream out, byte[] data) {
        try {
            out.write(data);
            out.flush();
        } catch (IOException ignored) {
            // Client-Seite ist ohnehin schon aufgegeben.
        }
    }

    private static void closeQuietly(AutoCloseable closeable) {
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }
}
