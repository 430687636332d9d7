/*
 * Exposes the admin HTTP routes. Each route added through route is moved to a worker thread and
 * checked against the admin bearer token before its Action runs. The Action gets the exchange and
 * the raw body, and run sends its return value as JSON with 200 or maps its exception to a JSON
 * error. Configuration work goes to AdminConfig and request-log work to one shared AdminLog.
 * Status, drain, export and the gateway view with live counters are built here from app state.
 */
package de.dn.llmgateway;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.undertow.Handlers;
import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.server.RoutingHandler;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The admin API under /admin. Every route needs the admin token as bearer token.
 *
 * <p>The individual routes live in {@code AdminConfig} (configuration), {@code AdminLog}
 * (log + operations) and here in this class (housekeeping).
 */
final class AdminApi {
    private final GatewayApp app;
    private final AdminConfig config;
    private final String token;
    /**
     * All routes are added in the constructor; handler returns this same instance.
     */
    private final RoutingHandler routes = Handlers.routing();

    AdminApi(GatewayApp app, String token) {
        this.app = app;
        this.config = new AdminConfig(app);
        this.token = token;

        route("GET", "/admin/providers", (e, b) -> config.providers());
        // A null id makes saveProvider create a new provider; the PUT route passes the path id to
        // update one.
        route("POST", "/admin/providers", (e, b) -> config.saveProvider(null, b));
        route("PUT", "/admin/providers/{id}", (e, b) -> config.saveProvider(id(e), b));
        // Provider deletion goes through AdminConfig because it also removes the provider's models
        // and gateway targets; the other deletes below use deleted().
        route("DELETE", "/admin/providers/{id}", (e, b) -> {
            config.deleteProvider(id(e));
            return Map.of("deleted", true);
        });
        route("POST", "/admin/providers/{id}/test", (e, b) -> config.testProvider(id(e)));
        route("POST", "/admin/providers/{id}/fetch-models", (e, b) -> config.fetchModels(id(e)));

        route("GET", "/admin/providers/{id}/models", (e, b) -> config.models(id(e)));
        route("POST", "/admin/providers/{id}/models", (e, b) -> config.saveModel(null, id(e), b));
        route("GET", "/admin/models", (e, b) -> app.config.snapshot().models());
        // A null providerId leaves the provider as stored or as the body sets it; the POST route
        // above fixes it to the path id instead.
        route("PUT", "/admin/models/{id}", (e, b) -> config.saveModel(id(e), null, b));
        route("DELETE", "/admin/models/{id}", (e, b) -> deleted(Entities.Model.class, id(e), "Modell"));

        route("GET", "/admin/gateways", (e, b) -> gateways());
        route("POST", "/admin/gateways", (e, b) -> config.saveGateway(null, b));
        route("PUT", "/admin/gateways/{id}", (e, b) -> config.saveGateway(id(e), b));
        route("DELETE", "/admin/gateways/{id}", (e, b) -> deleted(Entities.Gateway.class, id(e), "Gateway"));

        route("GET", "/admin/keys", (e, b) -> config.keys());
        route("POST", "/admin/keys", (e, b) -> config.saveKey(null, b));
        route("PUT", "/admin/keys/{id}", (e, b) -> config.saveKey(id(e), b));
        route("DELETE", "/admin/keys/{id}", (e, b) -> deleted(Entities.ApiKey.class, id(e), "Schlüssel"));
        route("POST", "/admin/keys/{id}/rotate", (e, b) -> config.rotateKey(id(e)));

        route("GET", "/admin/rules", (e, b) -> app.config.snapshot().rules());
        route("POST", "/admin/rules", (e, b) -> config.saveRule(null, b));
        route("PUT", "/admin/rules/{id}", (e, b) -> config.saveRule(id(e), b));
        route("DELETE", "/admin/rules/{id}", (e, b) -> deleted(Entities.Rule.class, id(e), "Regel"));

        AdminLog log = new AdminLog(app);
        route("GET", "/admin/requests", (e, b) -> log.list(e));
        route("GET", "/admin/requests/{id}", (e, b) -> log.detail(id(e)));
        route("POST", "/admin/requests/{id}/cancel",
            (e, b) -> Map.of("canceled", app.state.cancel(id(e))));
        route("POST", "/admin/requests/cancel-running",
            (e, b) -> Map.of("canceled", app.state.cancelAll()));
        route("POST", "/admin/requests/{id}/recalc", (e, b) -> log.recalc(id(e)));
        route("POST", "/admin/requests/recalc-all",
            (e, b) -> Map.of("recalculated", log.recalcAll()));
        route("PUT", "/admin/requests/{id}/cost", (e, b) -> log.setCost(id(e), b));
        route("GET", "/admin/stats", (e, b) -> log.stats(e));
        route("POST", "/admin/prune",
            (e, b) -> Map.of("deleted", app.log.prune(app.settings.number("retention_days"))));

        route("GET", "/admin/settings", (e, b) -> app.settings.all());
        route("PUT", "/admin/settings", (e, b) -> config.saveSettings(b));
        route("GET", "/admin/status", (e, b) -> status());
        route("POST", "/admin/drain", (e, b) -> {
            ObjectNode body = Json.object(b);
            // A missing body object or a missing "on" field counts as true, so an empty POST turns
            // draining on and only on:false turns it off; the reply is the fresh status.
            app.state.drain(body == null || body.path("on").asBoolean(true));
            return status();
        });
        route("GET", "/admin/export", (e, b) -> export());

        // Registered directly rather than through route: the token check runs on the I/O thread,
        // and a valid request goes straight to the events handler with no JSON wrapping. A
        // rejected one is dispatched to a worker, where allowed checks again, fails and writes the
        // 401.
        routes.get("/admin/stream", exchange -> {
            String given = Http.bearer(exchange);
            boolean ok = given != null
                && MessageDigest.isEqual(given.getBytes(StandardCharsets.UTF_8), token.getBytes(StandardCharsets.UTF_8));
            if (ok) {
                app.events.handler().handleRequest(exchange);
            } else {
                exchange.dispatch(() -> allowed(exchange));
            }
        });
    }

    HttpHandler handler() {
        return routes;
    }

    private void route(String method, String path, Action action) {
        // dispatch moves the work off Undertow's I/O thread, so the token check, body read and
        // store access run on a worker; a failed check has already written the 401, so run is
        // skipped.
        routes.add(method, path, exchange -> exchange.dispatch(() -> {
            if (allowed(exchange)) run(exchange, action);
        }));
    }

    private void run(HttpServerExchange exchange, Action action) {
        try {
            // GET actions always get an empty body; other methods read at most 8 * 1024 * 1024 =
            // 8,388,608 bytes.
            String body = exchange.getRequestMethod().toString().equals("GET") ? ""
                : Http.body(exchange, 8 * 1024 * 1024);
            Http.json(exchange, 200, action.run(exchange, body));
        } catch (AdminConfig.Problem problem) {
            Http.error(exchange, problem.status, "invalid_request_error",
                null, problem.getMessage(), null);
        } catch (IllegalArgumentException | JsonProcessingException e) {
            Http.error(exchange, 400, "invalid_request_error", null, e.getMessage(), null);
        } catch (Exception e) {
            Http.error(exchange, 500, "server_error",
                null, e.getClass().getSimpleName() + ": " + e.getMessage(), null);
        }
    }

    private boolean allowed(HttpServerExchange exchange) {
        String given = Http.bearer(exchange);
        // MessageDigest.isEqual compares the whole arrays instead of returning at the first
        // differing byte; arrays of different length are unequal.
        if (given != null && MessageDigest.isEqual(
            given.getBytes(StandardCharsets.UTF_8), token.getBytes(StandardCharsets.UTF_8))) {
            return true;
        }
        Http.error(exchange, 401, "invalid_request_error", "invalid_admin_token",
            "Admin-Token fehlt oder ist falsch.", null);
        return false;
    }

    /**
     * RoutingHandler puts path template values such as {id} into the query parameters. A missing
     * or non-numeric id, e.g. /admin/keys/abc, ends as a 400 Problem rather than a
     * NumberFormatException.
     */
    static long id(HttpServerExchange exchange) {
        Deque<String> value = exchange.getQueryParameters().get("id");
        try {
            return Long.parseLong(value == null ? "" : value.getFirst());
        } catch (NumberFormatException e) {
            throw new AdminConfig.Problem("Ungültige Id.");
        }
    }

    private Object deleted(Class<?> type, long id, String what) {
        // false from delete means no row had that id, reported as 404, e.g. "Regel nicht
        // gefunden.".
        if (!app.config.delete(type, id)) throw AdminConfig.notFound(what);
        return Map.of("deleted", true);
    }

    private List<ObjectNode> gateways() {
        return app.config.snapshot().gateways().stream().map(gateway -> {
            ObjectNode view = (ObjectNode) Json.tree(gateway);
            // The tree's targets array is indexed in step with gateway.targets, so element i of
            // the view gets the running count and latency of target i, keyed by its provider and
            // model id.
            ArrayNode targets = (ArrayNode) view.get("targets");
            for (int i = 0; i < targets.size(); i++) {
                Entities.Target target = gateway.targets.get(i);
                String key = GatewayState.target(target.providerId, target.modelId);
                ((ObjectNode) targets.get(i)).put("running", app.state.inflight(key))
                    .put("latencyMs", app.state.latency(key));
            }
            return view;
        }).toList();
    }

    Map<String, Object> status() {
        // LinkedHashMap keeps the keys in this order in the JSON; the drain route returns the same
        // map.
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("version", app.version);
        status.put("instance", app.instance);
        status.put("active", app.state.active());
        status.put("draining", app.state.draining());
        status.put("listeners", app.events.listeners());
        return status;
    }

    private Map<String, Object> export() {
        Map<String, Object> all = new LinkedHashMap<>();
        // Providers go through AdminConfig.view and keys through config.keys, so the export
        // carries neither encrypted provider keys nor key hashes; the other collections go out as
        // the snapshot holds them.
        all.put("providers", app.config.snapshot().providers().stream().map(AdminConfig::view).toList());
        all.put("models", app.config.snapshot().models());
        all.put("gateways", app.config.snapshot().gateways());
        all.put("keys", config.keys());
        all.put("rules", app.config.snapshot().rules());
        all.put("settings", app.settings.all());
        return all;
    }

    /**
     * One route's handler: gets the exchange and the body text (empty for GET) and returns the
     * object sent as JSON with 200; run maps anything it throws to an error response.
     */
    interface Action {
        Object run(HttpServerExchange exchange, String body) throws Exception;
    }
}
