/*
 * Turns admin request bodies into validated configuration changes written through app.config. Each
 * save method starts from a new entity or a copy of the stored one, lets Jackson overlay the body,
 * pins the id from the path, checks its rules and throws Problem with an HTTP status when one
 * fails; AdminApi.run turns that into the error reply. The view methods clear secrets before
 * anything is returned, and the provider test and model fetch call the upstream client and record
 * what they find.
 */
package de.dn.llmgateway;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Creating and changing configuration: providers, models, gateways, keys, settings, rules.
 *
 * <p>The update rule is always the same: take the stored entity, apply the request body on
 * top, validate the result, save it. The request body may omit anything - including the
 * encrypted API key that we never send out.
 */
final class AdminConfig {

    private final GatewayApp app;

    AdminConfig(GatewayApp app) {
        this.app = app;
    }

    static final class Problem extends RuntimeException {
        /**
         * HTTP status sent for this problem; the one-argument constructor uses 400, notFound uses
         * 404.
         */
        final int status;

        Problem(int status, String message) {
            super(message);
            this.status = status;
        }

        Problem(String message) {
            this(400, message);
        }
    }

    // --- providers ------------------------------------------------------

    static Entities.Provider view(Entities.Provider provider) {
        // Works on a copy written and read back as JSON, so clearing the secret fields leaves the
        // stored entity alone. hasApiKey is true only for a non-null, non-empty encrypted key.
        Entities.Provider copy = Json.read(Json.write(provider), Entities.Provider.class);
        copy.hasApiKey = copy.apiKeyEncrypted != null && !copy.apiKeyEncrypted.isEmpty();
        copy.apiKeyEncrypted = null;
        copy.apiKey = null;
        return copy;
    }

    static Entities.ApiKey view(Entities.ApiKey key) {
        Entities.ApiKey copy = Json.read(Json.write(key), Entities.ApiKey.class);
        // The hash is dropped from every returned key; the plaintext token appears only in the
        // saveKey and rotateKey replies.
        copy.keyHash = null;
        return copy;
    }

    List<Object> providers() {
        List<Object> list = new ArrayList<>();
        for (Entities.Provider provider : app.config.snapshot().providers()) {
            ObjectNode node = (ObjectNode) Json.tree(view(provider));
            // Adds live counts to each provider view: requests running against it and requests
            // waiting for it.
            node.put("running", app.state.inflightOfProvider(provider.id));
            node.put("waiting", app.state.waiting(provider.id));
            list.add(node);
        }
        return list;
    }

    List<Entities.ApiKey> keys() {
        return app.config.snapshot().keys().stream().map(AdminConfig::view).toList();
    }

    Entities.Provider saveProvider(Long id, String body) throws IOException {
        Entities.Provider provider = id == null
            ? new Entities.Provider()
            : copy(app.config.snapshot().provider(id).orElseThrow(() -> notFound("Provider")),
            Entities.Provider.class);
        // Kept before the body is applied because the body may carry an apiKeyEncrypted value; the
        // else branch below puts the stored one back, so only apiKey can change the secret.
        String oldKey = provider.apiKeyEncrypted;
        // The body overwrites what is in it; everything we never send out (above all the key)
        // is missing and therefore stays.
        Json.MAPPER.readerForUpdating(provider).readValue(body);
        // The path id wins over any id in the body, so a PUT cannot retarget another row.
        if (id != null) provider.id = id;
        if (provider.apiKey != null) {
            // A given key replaces the stored secret; an empty one removes it.
            provider.apiKeyEncrypted = provider.apiKey.isEmpty() ? null : app.secrets.encrypt(provider.apiKey);
        } else {
            provider.apiKeyEncrypted = oldKey;
        }
        // Neither the plaintext nor the computed flag is saved; view sets hasApiKey again on the
        // way out.
        provider.apiKey = null;
        provider.hasApiKey = null;
        if (provider.name == null || provider.name.isBlank()) throw new Problem("Der Provider braucht einen Namen.");
        if (provider.baseUrl == null || !provider.baseUrl.matches("(?i)https?://.+")) {
            throw new Problem("Die Adresse muss mit http:// oder https:// beginnen.");
        }
        // Clamps the timeout to 5..3600 seconds, e.g. 2 becomes 5 and 7200 becomes 3600; a
        // negative concurrency becomes 0.
        provider.timeoutSeconds = Math.max(5, Math.min(3600, provider.timeoutSeconds));
        provider.maxConcurrency = Math.max(0, provider.maxConcurrency);
        return view(app.config.save(provider));
    }

    void deleteProvider(long id) {
        // First the models, then the gateway targets.
        for (Entities.Model model : app.config.snapshot().models()) {
            if (model.providerId == id) app.config.delete(Entities.Model.class, model.id);
        }
        for (Entities.Gateway gateway : app.config.snapshot().gateways()) {
            // removeIf reports whether a target was dropped, so only gateways that named this
            // provider are saved again.
            if (gateway.targets.removeIf(t -> t.providerId == id)) app.config.save(gateway);
        }
        if (!app.config.delete(Entities.Provider.class, id)) throw notFound("Provider");
    }

    /** Probe + model list, for the button in the provider form. */
    Map<String, Object> testProvider(long id) {
        Entities.Provider provider = app.config.snapshot().provider(id).orElseThrow(() -> notFound("Provider"));
        Map<String, Object> result = new LinkedHashMap<>();
        // check returns null when the provider answers, otherwise a description of the problem.
        String problem = app.upstream.check(provider);
        result.put("reachable", problem == null);
        if (problem != null) result.put("error", problem);
        else {
            try {
                // The model list is asked for only after a passing check; its IOException becomes
                // modelsError while reachable stays true, and on interrupt the flag is restored
                // and the result has no model count.
                result.put("models", app.upstream.models(provider).size());
            } catch (IOException e) {
                result.put("modelsError", e.getMessage());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Records the outcome of the check, not of the model list, on the provider in both cases.
        app.markProvider(id, problem == null, problem);
        return result;
    }

    Map<String, Object> fetchModels(long id) throws IOException, InterruptedException {
        Entities.Provider provider = app.config.snapshot().provider(id).orElseThrow(() -> notFound("Provider"));
        // Upstream errors go out to the caller instead of giving a silently empty result.
        List<String> ids = app.upstream.models(provider);
        int added = 0;
        long now = System.currentTimeMillis();
        // Every listed id is saved in each call: a stored model is copied and gets a new
        // lastSeenAt, an unknown one is created with the id as label and source "fetched".
        // Example: upstream lists a, b, c and only a is stored, giving found 3, added 2.
        for (String modelId : ids) {
            Entities.Model model = app.config.snapshot().model(id, modelId)
                .map(m -> copy(m, Entities.Model.class)).orElse(null);
            if (model == null) {
                model = new Entities.Model();
                model.providerId = id;
                model.modelId = modelId;
                model.label = modelId;
                model.source = "fetched";
                added++;
            }
            model.lastSeenAt = now;
            app.config.save(model);
        }
        return Map.of("found", ids.size(), "added", added);
    }

    // --- models ---------------------------------------------------------

    List<Entities.Model> models(long providerId) {
        return app.config.snapshot().models().stream().filter(m -> m.providerId == providerId).toList();
    }

    Entities.Model saveModel(Long id, Long providerId, String body) throws IOException {
        // A PUT copies the stored model; a POST builds a new one whose provider comes from the
        // path.
        Entities.Model model = id == null
            ? new Entities.Model()
            : copy(app.config.snapshot().models().stream().filter(m -> m.id == id).findFirst()
            .orElseThrow(() -> notFound("Modell")), Entities.Model.class);
        Json.MAPPER.readerForUpdating(model).readValue(body);
        if (id != null) model.id = id;
        if (providerId != null) model.providerId = providerId;
        // The provider must exist whether it came from the path, the body or the stored model.
        if (app.config.snapshot().provider(model.providerId).isEmpty())
            throw new Problem("Den Provider gibt es nicht.");
        if (model.modelId == null || model.modelId.isBlank()) throw new Problem("Die Modell-Id fehlt.");
        // Counts other models of the same provider with the same model id; excluding model.id lets
        // an update keep its own model id.
        long same = app.config.snapshot().models().stream()
            .filter(m -> m.providerId == model.providerId && m.modelId.equals(model.modelId) && m.id != model.id)
            .count();
        if (same > 0) throw new Problem("Dieses Modell hat der Provider schon.");
        return app.config.save(model);
    }

    // --- gateways -------------------------------------------------------

    Entities.Gateway saveGateway(Long id, String body) throws IOException {
        Entities.Gateway gateway = id == null
            ? new Entities.Gateway()
            : copy(app.config.snapshot().gateway(id).orElseThrow(() -> notFound("Gateway")), Entities.Gateway.class);
        Json.MAPPER.readerForUpdating(gateway).readValue(body);
        if (id != null) gateway.id = id;
        if (gateway.name == null || gateway.name.isBlank())
            throw new Problem("Das Gateway braucht einen Namen (unter ihm fragen Clients an).");
        // Gateway names must be unique among all gateways except this one.
        if (app.config.snapshot().gateways().stream().anyMatch(g -> g.name.equals(gateway.name) && g.id != gateway.id))
            throw new Problem("Ein Gateway mit diesem Namen gibt es schon.");
        if (!Strategies.NAMES.contains(gateway.strategy)) throw new Problem("Unbekannte Strategie: " + gateway.strategy);
        if (!gateway.modelMode.equals("request") && !gateway.modelMode.equals("override"))
            throw new Problem("model_mode ist request oder override.");
        for (Entities.Target target : gateway.targets) {
            if (app.config.snapshot().provider(target.providerId).isEmpty())
                throw new Problem("Ein Ziel nennt einen Provider, den es nicht gibt.");
        }
        // The self-reference check applies only when gateway.id is nonzero.
        if (gateway.fallbackGatewayId != null && gateway.fallbackGatewayId == gateway.id && gateway.id != 0)
            throw new Problem("Ein Gateway kann nicht sein eigenes Ausweich-Gateway sein.");
        // maxAttempts is clamped to 1..10, e.g. 0 becomes 1 and 25 becomes 10.
        gateway.maxAttempts = Math.max(1, Math.min(10, gateway.maxAttempts));
        return app.config.save(gateway);
    }

    // --- keys -----------------------------------------------------------

    Map<String, Object> saveKey(Long id, String body) throws IOException {
        Entities.ApiKey key = id == null
            ? new Entities.ApiKey()
            : copy(app.config.snapshot().keys().stream().filter(k -> k.id == id).findFirst()
            .orElseThrow(() -> notFound("Schlüssel")), Entities.ApiKey.class);
        String hash = key.keyHash, prefix = key.keyPrefix;
        Json.MAPPER.readerForUpdating(key).readValue(body);
        // Hash and prefix stay the stored ones, even if someone slips a value in the body.
        key.keyHash = hash;
        key.keyPrefix = prefix;
        if (id != null) key.id = id;
        if (key.name == null || key.name.isBlank()) throw new Problem("Der Schlüssel braucht einen Namen.");
        Map<String, Object> result = new LinkedHashMap<>();
        // A key without a stored hash gets a generated secret and createdAt; a key that already
        // has one is only updated, and the result then holds just "key".
        if (key.keyHash == null) {
            // The plaintext key is returned once, with the response that creates it.
            Secrets.NewKey fresh = Secrets.newClientKey();
            key.keyHash = fresh.hash();
            key.keyPrefix = fresh.prefix();
            key.createdAt = System.currentTimeMillis();
            result.put("token", fresh.token());
        }
        result.put("key", view(app.config.save(key)));
        return result;
    }

    Map<String, Object> rotateKey(long id) {
        Entities.ApiKey key = copy(app.config.snapshot().keys().stream()
            .filter(k -> k.id == id).findFirst().orElseThrow(() -> notFound("Schlüssel")), Entities.ApiKey.class);
        // Rotation replaces hash and prefix but keeps createdAt, name and every other field of the
        // stored key.
        Secrets.NewKey fresh = Secrets.newClientKey();
        key.keyHash = fresh.hash();
        key.keyPrefix = fresh.prefix();
        return Map.of("token", fresh.token(), "key", view(app.config.save(key)));
    }

    // --- rules & settings -----------------------------------------------

    Entities.Rule saveRule(Long id, String body) throws IOException {
        Entities.Rule rule = id == null
            ? new Entities.Rule()
            : copy(app.config.snapshot().rules().stream().filter(r -> r.id == id).findFirst()
            .orElseThrow(() -> notFound("Regel")), Entities.Rule.class);
        Json.MAPPER.readerForUpdating(rule).readValue(body);
        if (id != null) rule.id = id;
        // Rules.problem returns null for a valid rule, otherwise the message sent with the 400.
        String problem = Rules.problem(rule);
        if (problem != null) throw new Problem(problem);
        return app.config.save(rule);
    }

    /** Saves several settings in turn; stops at the first one that fails validation. */
    Map<String, String> saveSettings(String body) {
        ObjectNode values = Json.object(body);
        if (values == null) throw new Problem("Erwartet: ein JSON-Objekt mit Einstellungen.");
        Iterator<String> names = values.fieldNames();
        while (names.hasNext()) {
            String name = names.next();
            JsonNode value = values.get(name);
            // Text values are passed as their text and all others as JSON text, so 30 becomes "30"
            // and true becomes "true"; settings set before a failing one stay changed.
            String problem = app.settings.set(name, value.isTextual() ? value.asText() : value.toString());
            if (problem != null) throw new Problem(problem);
        }
        return app.settings.all();
    }

    static <T> T copy(T entity, Class<T> type) {
        // A JSON round trip gives a separate object, so the save methods can apply the body
        // without changing the snapshot's entity before validation passes.
        return Json.read(Json.write(entity), type);
    }

    static Problem notFound(String what) {
        // Builds a 404 Problem, e.g. notFound("Provider") gives "Provider nicht gefunden.".
        return new Problem(404, what + " nicht gefunden.");
    }
}
