/*
 * Reads and writes operator settings in the database under keys prefixed "s.", falling back to
 * DEFAULTS. flag and number parse what get returns, while set checks a value against the type its
 * default implies before storing it.
 */
package de.dn.llmgateway;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Laufende Einstellungen aus der Betriebsoberfläche, gespeichert unter "s."-Schlüsseln in der
 * Datenbank. Standards in {@link #DEFAULTS}.
 */
public final class Settings {

    /**
     * Bekannte Einstellungen mit Standardwert. Der Standard legt auch die Art fest:
     * true/false oder nicht negative Zahl.
     */
    public static final Map<String, String> DEFAULTS = Map.of(
            "log_enabled", "true",
            "log_bodies", "true",
            "log_body_max", "262144",
            "log_preview_chars", "40",
            "retention_days", "365",
            "queue_timeout_seconds", "900",
            "health_interval_seconds", "30"
    );

    private final Db db;

    public Settings(Db db) {
        this.db = db;
    }

    public String get(String name) {
        return db.setting("s." + name, DEFAULTS.getOrDefault(name, ""));
    }

    public boolean flag(String name) {
        // Only a case-insensitive "true" gives true; anything else gives false.
        return Boolean.parseBoolean(get(name));
    }

    /**
     * Meant for names in DEFAULTS: an unparsable stored value falls back to the default, so "abc"
     * for retention_days yields 365.
     */
    public int number(String name) {
        try {
            return Integer.parseInt(get(name).trim());
        } catch (NumberFormatException e) {
            return Integer.parseInt(DEFAULTS.get(name));
        }
    }

    /**
     * Returns an error message, or null once stored; null input counts as empty and is refused, "
     * 30 " is stored as "30".
     */
    public String set(String name, String value) {
        String kind = DEFAULTS.get(name);
        if (kind == null) return "Unbekannte Einstellung: " + name;
        String trimmed = value == null ? "" : value.trim();
        if (kind.equals("true") || kind.equals("false")) {
            if (!trimmed.equals("true") && !trimmed.equals("false")) return name + " ist true oder false";
        } else {
            try {
                if (Integer.parseInt(trimmed) < 0) return name + " darf nicht negativ sein";
            } catch (NumberFormatException e) {
                return name + " ist eine Zahl";
            }
        }
        db.put("s." + name, trimmed);
        return null;
    }

    public Map<String, String> all() {
        Map<String, String> out = new LinkedHashMap<>();
        // Sorting fixes an order Map.of lacks; the LinkedHashMap keeps it.
        DEFAULTS.keySet().stream().sorted().forEach(name -> out.put(name, get(name)));
        return out;
    }
}
