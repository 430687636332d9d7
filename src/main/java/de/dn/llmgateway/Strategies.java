package de.dn.llmgateway;

import de.dn.llmgateway.Entities.Gateway;
import de.dn.llmgateway.Entities.Target;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Routing-Strategien: reine Funktionen über einem {@link GatewayState Verlaufs-Zustand}.
 *
 * <p>Alle Strategien liefern eine geordnete Ziel-Liste; die Aufrufstufe probiert dann in dieser
 * Reihenfolge durch. Gekühlte Ziele (aktive Abklingzeit) kommen hier nicht an; der Aufrufer hängt
 * sie hinten an.
 */
public final class Strategies {

    /** Alle erlaubten Werte. */
    public static final Set<String> NAMES = Set.of(
            "weighted", "round_robin", "least_busy", "least_loaded",
            "lowest_latency", "cheapest", "priority", "sticky");

    private Strategies() {}

    /** Ordnet die Ziele nach der Strategie des Gateways. */
    public static List<Target> order(Gateway gateway, List<Target> targets, GatewayState state,
                                     ConfigStore.Snapshot config, String stickyKey) {
        List<Target> ordered = new ArrayList<>(targets);
        // With fewer than two targets no strategy runs, so round-robin balances are not advanced.
        if (ordered.size() < 2) return ordered;

        switch (gateway.strategy) {
            case "round_robin" -> roundRobin(gateway, ordered, state);
            // Ties fall back to the configured sort rank.
            case "least_busy" -> ordered.sort(Comparator
                    .comparingInt((Target t) -> state.inflight(GatewayState.target(t.providerId, t.modelId)))
                    .thenComparingInt(t -> t.sort));
            case "least_loaded" -> ordered.sort(Comparator
                    .comparingDouble((Target t) -> load(t, state, config))
                    .thenComparingInt(t -> t.sort));
            case "lowest_latency" -> ordered.sort(Comparator
                    .comparingLong((Target t) -> state.latency(GatewayState.target(t.providerId, t.modelId)))
                    .thenComparingInt(t -> t.sort));
            case "cheapest" -> ordered.sort(Comparator
                    .comparingLong((Target t) -> price(t, config))
                    .thenComparingInt(t -> t.sort));
            case "priority" -> ordered.sort(Comparator.comparingInt(t -> t.sort));
            // The highest score comes first. Scores are never negative, so negating them cannot
            // overflow. Ties have no secondary order.
            case "sticky" -> ordered.sort(Comparator
                    .comparingLong(t -> -score(stickyKey, t)));
            default -> weighted(ordered);   // unbekannter Wert: lieber verteilen als alles aufs erste Ziel kippen
        }
        return ordered;
    }

    /**
     * Gewichtete Zufallsreihenfolge: zieht die Ziele nacheinander ohne Zurücklegen, jeweils im
     * Verhältnis zum Gewicht. Ohne positives Gewicht bleibt die bisherige Reihenfolge.
     */
    static void weighted(List<Target> targets) {
        List<Target> pool = new ArrayList<>(targets);
        targets.clear();
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        while (!pool.isEmpty()) {
            // Negative weights count as 0. For example, weights 3 and 1 give total 4: a roll of 0
            // to 2 picks the first target, and a roll of 3 picks the second.
            long total = pool.stream().mapToLong(t -> Math.max(0, t.weight)).sum();
            // When no weight is positive, the front element is taken, which keeps the current
            // order.
            int picked = 0;
            if (total > 0) {
                long roll = rnd.nextLong(total);
                for (int i = 0; i < pool.size(); ++i) {
                    roll -= Math.max(0, pool.get(i).weight);
                    if (roll < 0) { picked = i; break; }
                }
            }
            targets.add(pool.remove(picked));
        }
    }

    /**
     * Nginx-smooth-weighted-round-robin: jedes Ziel sammelt sein Gewicht an, das höchste Ergebnis
     * geht nach vorn, der Zähler fällt um die Gesamtsumme der Gewichte ab. So verteilen sich die
     * Treffer gleichmäßig statt in Blöcken. Die übrigen Ziele folgen nach Rang.
     */
    static void roundRobin(Gateway gateway, List<Target> targets, GatewayState state) {
        Map<String, Long> balance = state.roundRobin(gateway.name);
        Target winner = null;
        long best = Long.MIN_VALUE;
        long total = 0;
        // The balance map comes from state for this gateway name, so updates are made under its
        // lock.
        synchronized (balance) {
            for (Target t : targets) {
                String key = GatewayState.target(t.providerId, t.modelId);
                long weight = Math.max(1, t.weight);   // 0 hieße "nie" statt nachrangig
                long value = balance.getOrDefault(key, 0L) + weight;
                balance.put(key, value);
                total += weight;
                // The strict comparison gives ties to the earlier target in the list.
                if (value > best) { best = value; winner = t; }
            }
            String key = GatewayState.target(winner.providerId, winner.modelId);
            // With weights A=2 and B=1 the picks run A, B, A. Balances go (2,1)→A, giving -1; then
            // (1,0)→B, giving -1; then (1,0)→A. Targets absent from this call keep their balance
            // unchanged.
            balance.put(key, balance.get(key) - total);
        }
        targets.remove(winner);
        targets.sort(Comparator.comparingInt(t -> t.sort));
        targets.add(0, winner);
    }

    private static double load(Target t, GatewayState state, ConfigStore.Snapshot config) {
        int cap = config.provider(t.providerId).map(p -> p.maxConcurrency).orElse(0);
        // For example, 3 requests in flight with maxConcurrency 6 give 0.5. Without a cap, weight
        // 2 gives 1.5.
        double capacity = cap > 0 ? cap : Math.max(1, t.weight);
        return state.inflightOfProvider(t.providerId) / capacity;
    }

    private static long price(Target t, ConfigStore.Snapshot config) {
        // Price is input plus output micros per million tokens, so targets without a price sort
        // after all priced ones below that fallback.
        return config.model(t.providerId, t.modelId)
                .map(m -> m.inputMicrosPerMtok + m.outputMicrosPerMtok)
                // ohne hinterlegten Preis ans Ende
                .orElse(Long.MAX_VALUE / 4);
    }

    /**
     * Rendezvous (Highest Random Weight): dasselbe Sitzungs-Kennzeichen trifft immer
     * dasselbe wählbare Ziel, ohne dass dafür etwas gespeichert werden muss. Fällt das gewählte Ziel
     * aus, scheidet es aus den Kandidaten aus und der Rest verteilt sich neu – Sitzungen anderer
     * Ziele bleiben davon unberührt.
     */
    static long score(String key, Target t) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest((key + "|" + t.providerId + "/" + t.modelId).getBytes(StandardCharsets.UTF_8));
            long score = 0;
            // The first 8 digest bytes are read big-endian into a long. The unsigned shift clears
            // the sign bit, so the score lies between 0 and Long.MAX_VALUE.
            for (int i = 0; i < 8; ++i) score = (score << 8) | (d[i] & 0xffL);
            return score >>> 1;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
