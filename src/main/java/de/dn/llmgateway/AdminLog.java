package de.dn.llmgateway;

import com.fasterxml.jackson.databind.node.ObjectNode;

import io.undertow.server.HttpServerExchange;

import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Everything around the recorded requests: search, details, interventions, statistics.
 */
final class AdminLog {
    private final GatewayApp app;

    AdminLog(GatewayApp app) {
        this.app = app;
    }

    // --- searching ------------------------------------------------------

    private static String query(HttpServerExchange exchange, String name) {
        Deque<String> values = exchange.getQueryParameters().get(name);
        // Only the first value counts. An absent or empty parameter gives null.
        return values == null || values.isEmpty() ? null : values.getFirst();
    }

    private static Long number(HttpServerExchange exchange, String name) {
        String value = query(exchange, name);
        try {
            // Blank gives null. Other values are trimmed and must parse as a long, or the request
            // fails with 400 naming the parameter.
            return value == null || value.isBlank() ? null : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            throw new AdminConfig.Problem(name + " ist keine Zahl.");
        }
    }

    /**
     * Builds the log filter from the query. Without {@code since} and without {@code all=1},
     * a given {@code defaultHours} limits it to the last hours.
     */
    static LogStore.Filter filter(HttpServerExchange exchange, Integer defaultHours) {
        Long since = number(exchange, "since");
        if (since == null && defaultHours != null && !"1".equals(query(exchange, "all")))
            since = System.currentTimeMillis() - defaultHours * 3_600_000L;
        // Defaults to 100. intValue keeps only the low 32 bits, so 4,294,967,396 becomes 100.
        Long limit = number(exchange, "limit");
        return new LogStore.Filter(
            query(exchange, "status"), number(exchange, "key_id"), query(exchange, "app"),
            query(exchange, "provider"), query(exchange, "model"), query(exchange, "q"),
            query(exchange, "content"), since, number(exchange, "until"),
            query(exchange, "sort"), "asc".equals(query(exchange, "dir")),
            limit == null ? 100 : limit.intValue());
    }

    List<Map<String, Object>> list(HttpServerExchange exchange) {
        // Unlike stats, the list has no default time window.
        return app.log.list(filter(exchange, null));
    }

    Map<String, Object> stats(HttpServerExchange exchange) {
        // The statistics default to the last six hours; "all=1" lifts that.
        return app.log.stats(filter(exchange, 6));
    }

    Map<String, Object> detail(long id) {
        Map<String, Object> row = app.log.row(id);
        if (row == null) throw AdminConfig.notFound("Anfrage");
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("request", row);
        String details = app.log.details(id);
        if (details != null) result.put("details", Json.object(details));
        return result;
    }

    // --- interventions --------------------------------------------------

    Map<String, Object> recalc(long id) {
        Map<String, Object> row = app.log.row(id);
        if (row == null) throw AdminConfig.notFound("Anfrage");
        Double cost = cost(row);
        // Costs entered by hand are not overwritten.
        if (cost != null && !isManual(row))
            app.log.update(id, Map.of("cost_micros", cost));
        return app.log.row(id);
    }

    /** Recalculates the priced requests among the latest 500 by id; returns how many were updated. */
    int recalcAll() {
        int count = 0;
        // Sorted by id in descending order with a limit of 500, so older rows are not touched.
        Iterator<Map<String, Object>> rows = app.log.list(new LogStore.Filter(null, null, null, null, null,
            null, null, null, null, "id", false, 500)).iterator();
        while (rows.hasNext()) {
            Map<String, Object> row = rows.next();
            Double cost = cost(row);
            // Each row is priced against the configuration snapshot at that moment.
            if (cost != null && !isManual(row)) {
                app.log.update(((Number) row.get("id")).longValue(), Map.of("cost_micros", cost));
                count++;
            }
        }
        return count;
    }

    /** Sets the cost by hand, or recalculates it ({"cost_micros": null}). */
    Map<String, Object> setCost(long id, String body) {
        ObjectNode value = Json.object(body);
        if (value == null || !value.has("cost_micros"))
            throw new AdminConfig.Problem("Erwartet: {\"cost_micros\": Zahl} (null = wieder berechnen).");
        // The manual flag must be cleared first, or recalc would skip the row as manual.
        if (value.get("cost_micros").isNull()) {
            app.log.update(id, Map.of("cost_manual", 0));
            return recalc(id);
        }
        // cost_manual=1 protects this value from recalc and recalcAll.
        app.log.update(id, Map.of(
            "cost_micros", value.get("cost_micros").asDouble(),
            "cost_manual", 1));
        return app.log.row(id);
    }

    private static boolean isManual(Map<String, Object> row) {
        Object manual = row.get("cost_manual");
        // Only a numeric 1 counts as manual. Null or any other value does not.
        return manual instanceof Number number && number.intValue() == 1;
    }

    /** Price of the number of tokens under the effective model, or null without provider or model. */
    private Double cost(Map<String, Object> row) {
        Object provider = row.get("provider_id"), model = row.get("effective_model");
        if (!(provider instanceof Number id) || model == null) return null;
        // A missing token count counts as 0.
        long prompt = row.get("prompt_tokens") instanceof Number p ? p.longValue() : 0;
        long completion = row.get("completion_tokens") instanceof Number c ? c.longValue() : 0;
        ConfigStore.Snapshot config = app.config.snapshot();
        // The price lookup uses the provider id together with the effective model name, and priced
        // stays null when no such model is configured.
        Entities.Model priced = config.model(id.longValue(), String.valueOf(model)).orElse(null);
        return Costs.of(priced, prompt, completion);
    }
}
