/*
 * Serves chat-completion requests. handle turns requests away while the gateway is draining, then
 * checks the bearer key, reads and validates the JSON body, and writes a request log row. After
 * that it enforces the key's rate, token and monthly budget limits, caps output tokens, plans a
 * route with Router and hands the call to Relay. Every refusal after the log row exists goes
 * through Exchange.refuse, which writes the error and closes that row. Order matters here: the log
 * row must exist before any limit check. The running entry in GatewayState is opened only once a
 * route is found, and a finally block closes it.
 */
package de.dn.llmgateway;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.undertow.server.HttpServerExchange;

import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Der Eingang für /v1/chat/completions. Erst prüfen, dann weiterreichen. */
public final class ChatHandler {
  /**
   * Body limit handed to Http.body: 64 * 1024 * 1024 = 67108864.
   */
  static final int MAX_BODY = 64 * 1024 * 1024;

  private final GatewayApp app;
  /**
   * One Relay per handler, built from the same app, carries out every routed call.
   */
  private final Relay relay;

  public ChatHandler(GatewayApp app) {
    this.app = app;
    this.relay = new Relay(app);
  }

  /** Prüft den Zugangsschlüssel. null heißt: ungültig, die Antwort steht schon im Exchange. */
  static Entities.ApiKey authenticate(GatewayApp app, HttpServerExchange exchange) {
    // The presented secret is hashed with Secrets.hash and matched against stored key hashes; a
    // missing bearer skips the lookup entirely.
    String presented = Http.bearer(exchange);
    Entities.ApiKey key =
        presented == null ? null : app.config.snapshot().keyByHash(Secrets.hash(presented)).orElse(null);
    // A key is valid only when enabled and not past expiresAt in epoch milliseconds; expiresAt
    // equal to the current time still passes, and a null expiry never expires.
    boolean valid = key != null && key.enabled
        && (key.expiresAt == null || key.expiresAt >= System.currentTimeMillis());
    if (valid) return key;
    // The 401 is already written here, so callers only need to return on null.
    Http.error(exchange, 401, "invalid_request_error", "invalid_api_key",
        "Ungültiger oder fehlender API-Schlüssel.", null);
    return null;
  }

  /** Zu welcher App die Anfrage gehört. */
  static String appOf(HttpServerExchange exchange) {
    // Headers are tried in this order and the first non-blank one wins; values over 120 characters
    // are cut to the first 120, and with none present the app name is empty.
    for (String header : List.of("x-bf-dim-app", "x-bf-lh-app", "User-Agent")) {
      String value = exchange.getRequestHeaders().getFirst(header);
      if (value != null && !value.isBlank()) return value.length() > 120 ? value.substring(0, 120) : value;
    }
    return "";
  }

  public void handle(HttpServerExchange exchange) throws IOException {
    long received = System.currentTimeMillis();
    // Checked before authentication, so a draining instance answers 503 with Retry-After 5 even to
    // requests with bad keys.
    if (app.state.draining()) {
      Http.error(exchange, 503, "server_error", "server_restarting",
          "Das Gateway wird gerade aktualisiert – bitte gleich noch einmal.",
          Map.of("Retry-After", "5", "X-LLM-Gateway", "restarting"));
      return;
    }
    Entities.ApiKey key = authenticate(app, exchange);
    if (key == null) return;

    String raw;
    try {
      raw = Http.body(exchange, MAX_BODY);
    } catch (IOException too) {
      Http.error(exchange, 413, "invalid_request_error", "request_too_large", too.getMessage(), null);
      return;
    }
    ObjectNode body = Json.object(raw);
    // model must be a non-blank JSON string; an unparsable body, a number or an empty string all
    // get 400.
    if (body == null || !body.hasNonNull("model") || !body.get("model").isTextual()
        || body.get("model").asText().isBlank()) {
      Http.error(exchange, 400, "invalid_request_error", "missing_model",
          "Die Anfrage braucht ein JSON-Objekt mit \"model\".", null);
      return;
    }
    String requested = body.get("model").asText();
    boolean stream = body.path("stream").asBoolean(false);
    Set<String> content = Content.detect(body);
    String appName = appOf(exchange);
    String ip = Http.clientIp(exchange);

    // Die Anfrage wird zuerst notiert, mit leerem Ergebnis.
    Map<String, Object> start = new LinkedHashMap<>();
    start.put("received_at", received);
    start.put("key_id", key.id);
    start.put("key_name", key.name);
    start.put("app", appName);
    start.put("client_ip", ip);
    start.put("endpoint", "/v1/chat/completions");
    start.put("requested_model", requested);
    start.put("stream", stream);
    start.put("content_types", String.join(",", content));
    start.put("preview", Content.lastUserText(body, app.settings.number("log_preview_chars")));
    // The log row is created before any limit check so that every later refusal has an id to close
    // through Exchange.refuse.
    long id = app.logStart(start);
    Exchange call = new Exchange(exchange, id, received, key, body, raw, stream);

    // Grenzen des Zugangsschlüssels.
    if (key.ratePerMin != null && key.ratePerMin > 0 && app.state.countRequest(key.id) > key.ratePerMin) {
      call.refuse(429, "rate_limit_exceeded", "rate_limit_exceeded",
          "Zu viele Anfragen: höchstens " + key.ratePerMin + " je Minute.", "rate_limited");
      return;
    }
    if (key.tokensPerMin != null && key.tokensPerMin > 0
        && app.state.tokensThisMinute(key.id) >= key.tokensPerMin) {
      call.refuse(429, "rate_limit_exceeded", "tokens_per_minute",
          "Token-Grenze erreicht: höchstens " + key.tokensPerMin + " je Minute.", "rate_limited");
      return;
    }
    // Reaching the budget exactly already refuses: 5000000 micros allowed and 5000000 spent gives
    // 402.
    if (key.monthlyBudgetMicros != null && key.monthlyBudgetMicros > 0
        && app.log.spentThisMonth(key.id) >= key.monthlyBudgetMicros) {
      call.refuse(402, "insufficient_quota", "insufficient_quota",
          "Das Monatsbudget dieses Schlüssels ist aufgebraucht.", "error");
      return;
    }

    // Schutz vor wegschwimmenden Antworten.
    capTokens(body, key);
    if (stream) {
      JsonNode options = body.path("stream_options");
      if (!options.has("include_usage")) {
        // Damit der Verbrauch auch bei einer Antwort aus dem Strom ankommt.
        var section = options.isObject() ? (ObjectNode) options : body.putObject("stream_options");
        section.put("include_usage", true);
      }
    }

    // Was die Regeln zu sehen bekommen.
    Map<String, Object> facts = new HashMap<>();
    facts.put("model", requested);
    facts.put("app", appName);
    facts.put("key", key.name);
    facts.put("ip", ip);
    facts.put("content", content);
    String user = body.path("user").asText("");
    // Sticky key for Router: the request's user field, else key id and app name joined by a bar,
    // e.g. 7|my-app.
    String sticky = user.isEmpty() ? key.id + "|" + appName : user;

    ConfigStore.Snapshot config = app.config.snapshot();
    Router.Plan plan = Router.plan(config, key, requested, facts, content, app.state, sticky, app::hit);
    // The status becomes postrouting before the failure check, so a routing refusal then
    // overwrites it with error.
    app.logChange(id, Map.of("status", "postrouting"));
    if (plan.failure() != null) {
      call.refuse(plan.failure().status(), plan.failure().type(), plan.failure().code(), plan.failure().message(),
          "error");
      return;
    }
    // lastUsedAt is only updated for requests that found a route.
    touch(key);

    GatewayState.Running running = app.state.started(id);
    // finished runs even when relay.run throws, so the running entry never outlives the request.
    try {
      relay.run(call, plan, facts, config, running);
    } finally {
      app.state.finished(id);
    }
  }

  /** Ein Anfrageanfang: die Antwort schreiben und das Ergebnis festhalten. */
  final class Exchange {
    final HttpServerExchange exchange;
    final long id;
    final long received;
    final Entities.ApiKey key;
    final ObjectNode body;
    /**
     * raw keeps the body text as received; capTokens and the stream_options step change body after
     * this object is built, but not raw.
     */
    final String raw;
    final boolean stream;

    Exchange(HttpServerExchange exchange, long id, long received, Entities.ApiKey key, ObjectNode body,
        String raw, boolean stream) {
      this.exchange = exchange;
      this.id = id;
      this.received = received;
      this.key = key;
      this.body = body;
      this.raw = raw;
      this.stream = stream;
    }

    /**
     * Writes the error response, then closes the log row with logStatus, the HTTP status, the
     * message and total_ms counted from received.
     */
    void refuse(int status, String type, String code, String message, String logStatus) {
      Http.error(exchange, status, type, code, message, null);
      Map<String, Object> end = new LinkedHashMap<>();
      end.put("status", logStatus);
      end.put("http_status", status);
      end.put("error", message);
      end.put("finished_at", System.currentTimeMillis());
      end.put("total_ms", System.currentTimeMillis() - received);
      app.logChange(id, end);
    }
  }

  /** Hält die Größe der Antwort im Rahmen. */
  static void capTokens(ObjectNode body, Entities.ApiKey key) {
    // Without a positive per-request cap the body is untouched. Otherwise max_completion_tokens is
    // capped when the client sent it, else max_tokens: with cap 4096, max_tokens 8000 becomes
    // 4096, 2000 stays, and 0, a non-numeric value or a missing field becomes 4096.
    if (key.maxTokensPerRequest == null || key.maxTokensPerRequest <= 0) return;
    int cap = key.maxTokensPerRequest;
    boolean completion = body.has("max_completion_tokens");
    String field = completion ? "max_completion_tokens" : "max_tokens";
    JsonNode current = body.get(field);
    if (current == null || !current.canConvertToInt() || current.asInt() > cap || current.asInt() <= 0) {
      body.put(field, cap);
    }
  }

  private void touch(Entities.ApiKey key) {
    long now = System.currentTimeMillis();
    // Saves at most about once a minute per key: with lastUsedAt 10000 and now 65000 the gap is
    // 55000, so nothing is written. A save goes through ConfigStore.save, which bumps the config
    // version and reloads.
    if (key.lastUsedAt == null || now - key.lastUsedAt > 60000) {
      // The new time is set on the object read back from JSON, not on key itself.
      Entities.ApiKey copy = Json.read(Json.write(key), Entities.ApiKey.class);
      copy.lastUsedAt = now;
      app.config.save(copy);
    }
  }

  static Duration queueTimeout(GatewayApp app) {
    // queue_timeout_seconds is read as whole seconds.
    return Duration.ofSeconds(app.settings.number("queue_timeout_seconds"));
  }
}
