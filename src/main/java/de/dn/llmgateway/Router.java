package de.dn.llmgateway;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Entscheidet, welches Ziel einen Auftrag bekommt.
 *
 * <p>{@link #plan} arbeitet ohne Datenbank- und Netz-Zugriff: Es nimmt eine eingefrorene
 * {@link ConfigStore.Snapshot Momentaufnahme} der Konfiguration, den Verlaufszustand und ein
 * Sitzungskennzeichen und liefert einen {@link Plan}.
 */
public final class Router {

    /** Ein einzelner Versuch gegen ein Ziel. */
    public record Attempt(Entities.Provider provider, String modelId, String sendModel,
                          Entities.Gateway gateway) {}

    /** Ein fertiger Auftragsplan, mit Wiederholversuchen in der Reihenfolge. */
    public record Plan(List<Attempt> attempts, String gateway,
                       /* gesetzt, wenn der Auftrag schon vor dem ersten Versuch scheiterte */
                       Failure failure) {
        /**
         * A failed plan has no attempts and no gateway name, so callers must check failure before
         * reading attempts.
         */
        static Plan failed(int status, String type, String code, String message) {
            return new Plan(List.of(), null, new Failure(status, type, code, message));
        }
    }

    public record Failure(int status, String type, String code, String message) {}

    private Router() {}

    /**
     * Wertet die post-Regeln aus, nachdem der Versuch feststeht.
     *
     * <p>Legt {@code provider} und {@code effective_model} in die Fakten. Eine Regel kann das
     * gesendete Modell umschreiben oder den Auftrag blockieren; dann ist das Ergebnis {@code null}.
     */
    public static Attempt post(ConfigStore.Snapshot config, Attempt attempt,
                               Map<String, Object> facts, Consumer<Entities.Rule> hit) {
        // These two facts are written into the caller's map, so they are still there after this
        // call and post rules can match on them.
        facts.put("provider", attempt.provider().name);
        facts.put("effective_model", attempt.sendModel());

        Attempt current = attempt;
        // Post rules run in snapshot order. A rewrite also updates effective_model, so later post
        // rules match on the rewritten name.
        for (Entities.Rule rule : config.rules()) {
            if (!rule.enabled || !rule.phase.equals("post") || !Rules.matches(rule, facts)) continue;
            // Every matching rule is reported, including one that blocks.
            hit.accept(rule);
            // Block ends evaluation at once and yields null; no later rule is looked at.
            if (rule.action.equals("block")) return null;
            if (rule.action.equals("rewrite")) {
                current = new Attempt(current.provider(), current.modelId(), rule.rewriteModel,
                        current.gateway());
                facts.put("effective_model", rule.rewriteModel);
            }
            if (rule.stop) break;
        }
        return current;
    }

    /**
     * Prüft die Schlüsselgrenzen, biegt per Regel und fasst die Ziele erst dann zum Plan zusammen,
     * wenn klar ist, welches Gateway treffen wird.
     */
    public static Plan plan(ConfigStore.Snapshot config, Entities.ApiKey key, String requestedModel,
                            Map<String, Object> facts, Set<String> content,
                            GatewayState state, String sticky,
                            Consumer<Entities.Rule> hit) {
        // Schlüsselgrenzen zuerst: was verboten ist, kann keine Regel erlauben.
        if (!key.allow.models.isEmpty() && !key.allow.models.contains(requestedModel)) {
            // The allow list is checked against the model the client asked for, before any
            // rewrite.
            return Plan.failed(403, "permission_denied", "model_not_allowed",
                    "Dieser Schlüssel darf das Modell „" + requestedModel + "“ nicht verwenden.");
        }

        String model = requestedModel;
        // Spätere Treffer überschreiben frühere, bis eine Regel mit stop die Auswertung beendet.
        Long overrideGateway = null;
        Long overrideProvider = null;
        String overrideModel = null;

        // Pre rules run in snapshot order. A rewrite updates the "model" fact, so later rules
        // match on the new name. An action not listed in the switch is only reported as a hit.
        for (Entities.Rule rule : config.rules()) {
            if (!rule.enabled || !rule.phase.equals("pre") || !Rules.matches(rule, facts)) continue;
            hit.accept(rule);
            switch (rule.action) {
                case "block" -> {
                    return Plan.failed(403, "permission_denied", "blocked_by_rule",
                            "Durch die Regel „" + rule.name + "“ abgewiesen.");
                }
                case "rewrite" -> {
                    model = rule.rewriteModel;
                    facts.put("model", model);
                }
                case "gateway" -> overrideGateway = rule.targetGatewayId;
                case "provider" -> {
                    overrideProvider = rule.targetProviderId;
                    overrideModel = rule.targetModelId;
                }
            }
            if (rule.stop) break;
        }

        // A gateway override wins if a provider override also matched. The rule's gateway is
        // looked up whatever its enabled flag; a disabled head yields no attempts itself, so only
        // its fallbacks can supply targets.
        if (overrideGateway != null) {
            String target = model;
            return config.gateway(overrideGateway)
                    .map(g -> viaGateway(config, key, g, target, content, state, sticky))
                    .orElse(Plan.failed(404, "invalid_request_error", "model_not_found",
                            "Gateway der Regel gibt es nicht."));
        }
        if (overrideProvider != null) {
            // A blank or missing target model falls back to the current, possibly rewritten,
            // model.
            return viaProvider(config, key, overrideProvider,
                    overrideModel != null && !overrideModel.isBlank() ? overrideModel : model,
                    model);
        }

        // "default" geht an das Standardziel des Schlüssels; ohne eines bleibt ein klarer Fehler.
        if (model.equals("default")) {
            return viaDefault(config, key, model, content, state, sticky);
        }

        // Benannte Gateways gehen vor: ein Gateway namens "openai" soll treffen, nicht ein
        // beliebiges Modell, das zufällig auch so heißt.
        Optional<Entities.Gateway> gateway = config.gateway(model).filter(g -> g.enabled);
        if (gateway.isPresent()) return viaGateway(config, key, gateway.get(), model, content, state, sticky);

        List<Attempt> attempts = new ArrayList<>();
        List<Attempt> unavailable = new ArrayList<>();
        // Every enabled, allowed provider offering exactly this model id gets one attempt.
        // Available providers come first and unavailable ones after, each group in snapshot order.
        for (Entities.Model m : config.models()) {
            if (!m.enabled || !m.modelId.equals(model)) continue;
            config.provider(m.providerId)
                    .filter(p -> p.enabled && allowedProvider(key, p.id))
                    .ifPresent(p -> (p.available ? attempts : unavailable)
                            .add(new Attempt(p, m.modelId, m.modelId, null)));
        }
        // Unavailable providers are tried last rather than dropped.
        attempts.addAll(unavailable);
        if (!attempts.isEmpty()) return new Plan(attempts, null, null);

        // Unbekannte Modelle laufen nur in die Standardbelegung, wenn sie ausdruecklich beim
        // Schluessel eingetragen ist. Ohne diese bleibt es bei einer klaren Ablehnung.
        if (key.defaultTarget != null) {
            return viaDefault(config, key, model, content, state, sticky);
        }
        return Plan.failed(404, "invalid_request_error", "model_not_found",
                "Das Modell „" + model + "“ gibt es nicht.");
    }

    /** Standardziel des Schluessels, sonst eine klare Ablehnung. */
    private static Plan viaDefault(ConfigStore.Snapshot config, Entities.ApiKey key, String model,
                                   Set<String> content, GatewayState state, String sticky) {
        Entities.DefaultTarget target = key.defaultTarget;
        if (target == null) {
            return Plan.failed(404, "invalid_request_error", "model_not_found",
                    "Für diesen Schlüssel ist kein Standardziel eingestellt.");
        }
        // The provider path needs type "provider" and a provider id. Otherwise any gateway id is
        // used, whatever the type.
        if ("provider".equals(target.type) && target.providerId != null) {
            // Vorgabe-Modell des Ziels; mit passModel oder ohne Vorgabe das angefragte.
            String send = !target.passModel && target.modelId != null && !target.modelId.isBlank()
                    ? target.modelId : model;
            return viaProvider(config, key, target.providerId, send, model);
        }
        if (target.gatewayId != null) {
            return config.gateway(target.gatewayId).filter(g -> g.enabled)
                    .map(g -> viaGateway(config, key, g, model, content, state, sticky))
                    .orElse(Plan.failed(404, "invalid_request_error", "model_not_found",
                            "Das Standard-Gateway gibt es nicht."));
        }
        return Plan.failed(404, "invalid_request_error", "model_not_found",
                "Das Standardziel ist unvollständig.");
    }

    /** Direkter Provider-Weg einer Regel: ein Versuch, keine Umschaltung. */
    private static Plan viaProvider(ConfigStore.Snapshot config, Entities.ApiKey key, long providerId,
                                    String modelId, String requested) {
        Optional<Entities.Provider> provider = config.provider(providerId).filter(p -> p.enabled);
        if (provider.isEmpty()) {
            return Plan.failed(404, "invalid_request_error", "model_not_found",
                    "Der Provider ist nicht vorhanden oder ausgeschaltet.");
        }
        if (!allowedProvider(key, providerId)) {
            return Plan.failed(403, "permission_denied", "provider_not_allowed",
                    "Dieser Schlüssel darf den Provider nicht verwenden.");
        }
        // "default" ist nur ein Hinweis: es wird mit dem vom Client angefragten Modell gespeist.
        String send = modelId.equals("default") ? requested : modelId;
        return new Plan(List.of(new Attempt(provider.get(), send, send, null)), null, null);
    }

    static Plan viaGateway(ConfigStore.Snapshot config, Entities.ApiKey key, Entities.Gateway head,
                           String requested, Set<String> content, GatewayState state, String sticky) {
        if (!key.allow.gateways.isEmpty() && !key.allow.gateways.contains(head.id)) {
            return Plan.failed(403, "permission_denied", "gateway_not_allowed",
                    "Dieser Schlüssel darf das Gateway „" + head.name + "“ nicht verwenden.");
        }

        List<Attempt> attempts = new ArrayList<>();
        Set<Long> visited = new HashSet<>();
        // Holds the first enabled gateway in the chain that refused the content. Disabled gateways
        // never count as refusing.
        String refused = null;
        Entities.Gateway current = head;
        while (current != null && visited.add(current.id)) {
            if (current.enabled && accepts(current, content)) {
                attempts.addAll(expand(config, key, current, requested, state, sticky));
            } else if (current.enabled && refused == null) {
                refused = current.name;
            }
            // Fallback-Ketten dürfen zirkulär sein; visited bricht sie ab.
            current = current.fallbackGatewayId == null ? null
                    : config.gateway(current.fallbackGatewayId).orElse(null);
        }

        // A content refusal is reported as 400 in preference to 503, but only when no gateway in
        // the chain produced attempts.
        if (attempts.isEmpty()) {
            if (refused != null) {
                return Plan.failed(400, "invalid_request_error", "content_not_accepted",
                        "Das Gateway „" + refused + "“ nimmt diese Inhalte nicht an: "
                                + String.join(", ", content));
            }
            return Plan.failed(503, "service_unavailable", "no_available_target",
                    "Das Gateway „" + head.name + "“ hat kein erreichbares Ziel.");
        }
        return new Plan(attempts, head.name, null);
    }

    static boolean accepts(Entities.Gateway gateway, Set<String> content) {
        // "text" is always accepted. An empty accepts set therefore allows text only.
        if (gateway.accepts == null) return true;   // ohne Angabe = alles
        return content.stream().allMatch(c -> c.equals("text") || gateway.accepts.contains(c));
    }

    private static List<Attempt> expand(ConfigStore.Snapshot config, Entities.ApiKey key,
                                        Entities.Gateway gateway, String requested,
                                        GatewayState state, String sticky) {
        List<Entities.Target> live = new ArrayList<>();
        List<Entities.Target> cooling = new ArrayList<>();
        for (Entities.Target t : gateway.targets) {
            Entities.Provider p = config.provider(t.providerId).orElse(null);
            if (!t.enabled || p == null || !p.enabled || !allowedProvider(key, p.id)) continue;
            // Gekühlte Ziele nicht streichen, sondern ans Ende schieben: wenn alle abkühlen,
            // ist ein frühzeitiger Versuch besser als gar keiner.
            (p.available ? live : cooling).add(t);
        }
        // Only live targets are ordered by the strategy. Cooling targets keep gateway order and
        // are appended after them.
        List<Entities.Target> ordered = Strategies.order(gateway, live, state, config, sticky);
        ordered.addAll(cooling);

        // With failover, maxAttempts is clamped to between 1 and the number of targets. For
        // example, maxAttempts 0 with 3 targets gives 1, and maxAttempts 5 with 3 targets gives 3.
        // Without failover there is one attempt, or none if no targets exist.
        int attemptCount = gateway.failover
                ? Math.min(Math.max(1, gateway.maxAttempts), ordered.size())
                : Math.min(1, ordered.size());

        List<Attempt> attempts = new ArrayList<>();
        for (Entities.Target t : ordered.subList(0, attemptCount)) {
            // Asking by gateway name or "default" sends the pinned model even in "request" mode.
            // For example, gateway "fast" with a target pinned to "m1": the request "fast" sends
            // "m1", while the request "x" sends "x".
            boolean explicit = requested.equals(gateway.name) || requested.equals("default");
            // Ein Ziel ohne Modell-Pin nimmt das angefragte Modell unabhängig vom Gateway-Modus.
            boolean anyModel = t.modelId == null || t.modelId.isBlank();
            String sendModel = anyModel ? requested
                    : gateway.modelMode.equals("request") && !explicit ? requested : t.modelId;
            Entities.Provider p = config.provider(t.providerId).orElseThrow();
            // modelId keeps the target's pin even when the requested model is sent.
            attempts.add(new Attempt(p, anyModel ? sendModel : t.modelId, sendModel, gateway));
        }
        return attempts;
    }

    private static boolean allowedProvider(Entities.ApiKey key, long providerId) {
        // An empty provider allow list permits every provider.
        return key.allow.providers.isEmpty() || key.allow.providers.contains(providerId);
    }
}
