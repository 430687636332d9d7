package de.dn.llmgateway;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Auswertung der Weichen: prüft die Voraussetzungen einer Regel gegen die Fakten eines Auftrags
 * und validiert Regeln vor dem Speichern. Ohne Datenbank; nur kompilierte Muster werden
 * zwischengespeichert.
 */
public final class Rules {

    /** Was ausgelesen werden darf. Fester Vertrag statt freier Blick ins Angebot. */
    public static final Set<String> FIELDS = Set.of(
            "model",            // Modell-Feld der Anfrage
            "app",              // Anwendung
            "key",              // Schlüsselname
            "ip",               // Absender
            "content",          // vorhandene Inhaltsarten, etwa Bild
            "provider",         // gewählter Provider -- erst nach dem Auswählen bekannt
            "effective_model"   // zugeteiltes Modell -- erst nach dem Auswählen bekannt
    );

    public static final Set<String> OPERATORS = Set.of(
            "eq", "neq", "contains", "not_contains", "starts_with", "ends_with",
            "in", "not_in", "regex", "exists", "not_exists");

    public static final Set<String> ACTIONS = Set.of("gateway", "provider", "rewrite", "block");

    private static final Map<String, Pattern> PATTERNS = new ConcurrentHashMap<>();

    private Rules() {}

    /** Alle Voraussetzungen gelten (UND). Eine Weiche ohne Voraussetzung trifft immer. */
    public static boolean matches(Entities.Rule rule, Map<String, Object> facts) {
        // A rule with an empty match list always matches. The first failing condition ends the
        // check.
        for (Entities.Condition c : rule.match) {
            if (!holds(c, facts.get(c.field))) return false;
        }
        return true;
    }

    static boolean holds(Entities.Condition c, Object rawFact) {
        // A missing comparison value is treated as the empty string.
        String value = c.value == null ? "" : c.value;

        // Mehrwertige Fakten (etwa content): es reicht, wenn einer der Werte passt; bei den
        // verneinten Vergleichen darf keiner passen, not_exists verlangt eine leere Menge.
        if (rawFact instanceof Collection<?> many) {
            List<String> all = many.stream().map(String::valueOf).toList();
            return switch (c.op) {
                case "exists" -> !all.isEmpty();
                case "not_exists" -> all.isEmpty();
                // For collections, eq and contains both mean the value is one of the elements, not
                // a substring match.
                case "eq", "contains" -> all.contains(value);
                case "neq", "not_contains" -> !all.contains(value);
                case "in" -> list(value).stream().anyMatch(all::contains);
                case "not_in" -> list(value).stream().noneMatch(all::contains);
                case "regex" -> all.stream().anyMatch(x -> pattern(value).matcher(x).find());
                default -> all.stream().anyMatch(x -> text(c.op, x, value));
            };
        }

        // A missing fact compares as "". So neq "x" holds when the fact is absent, and so does eq
        // "".
        String fact = rawFact == null ? null : String.valueOf(rawFact);
        return switch (c.op) {
            case "exists" -> fact != null && !fact.isEmpty();
            case "not_exists" -> fact == null || fact.isEmpty();
            default -> text(c.op, fact == null ? "" : fact, value);
        };
    }

    private static boolean text(String op, String fact, String value) {
        String factL = fact.toLowerCase(Locale.ROOT);
        String valueL = value.toLowerCase(Locale.ROOT);
        return switch (op) {
            case "eq" -> factL.equals(valueL);
            case "neq" -> !factL.equals(valueL);
            case "contains" -> factL.contains(valueL);
            case "not_contains" -> !factL.contains(valueL);
            case "starts_with" -> factL.startsWith(valueL);
            case "ends_with" -> factL.endsWith(valueL);
            // The fact must equal one list entry as a whole, ignoring case. For example, the value
            // "gpt-4, claude" matches the fact "GPT-4".
            case "in" -> list(value).stream().anyMatch(v -> v.equalsIgnoreCase(fact));
            case "not_in" -> list(value).stream().noneMatch(v -> v.equalsIgnoreCase(fact));
            // Muster werden ohne Beachtung der Groß-/Kleinschreibung kompiliert.
            case "regex" -> pattern(value).matcher(fact).find();
            // An unknown operator never matches.
            default -> false;
        };
    }

    /** Kommagetrennte Werte; leere Einträge fallen weg. */
    private static List<String> list(String value) {
        // "a, ,b," gives [a, b]. An empty value gives an empty list, so "in" is false and "not_in"
        // is true.
        return Arrays.stream(value.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .toList();
    }

    private static Pattern pattern(String v) {
        // The cache is keyed by the raw pattern text. A bad pattern is cached as never-matching,
        // so it is compiled only once.
        return PATTERNS.computeIfAbsent(v, s -> {
            try {
                return Pattern.compile(s, Pattern.CASE_INSENSITIVE);
            } catch (PatternSyntaxException e) {
                // Ungültiges Muster passt nie — Weiche verfällt, statt den Auftrag zu sprengen.
                return Pattern.compile("(?!)");
            }
        });
    }

    /** Prüft eine Weiche, damit die Verwaltung keine Regel speichert, die nie greifen kann. */
    public static String problem(Entities.Rule rule) {
        // Returns null when the rule is usable, otherwise a message naming the first problem
        // found.
        if (!rule.phase.equals("pre") && !rule.phase.equals("post")) {
            return "Phase muss pre oder post sein";
        }
        if (!ACTIONS.contains(rule.action)) {
            return "Unbekannte Aktion: " + rule.action;
        }
        if (rule.phase.equals("post") && !rule.action.equals("rewrite") && !rule.action.equals("block")) {
            return "Nach der Auswahl geht nur rewrite oder block";
        }
        for (Entities.Condition c : rule.match) {
            // Verstoß statt stillem Nicht-Greifen: sonst fiele ein Tippfehler im Feldnamen nie auf.
            if (!FIELDS.contains(c.field)) return "Unbekanntes Feld: " + c.field;
            if (!OPERATORS.contains(c.op)) return "Unbekannter Vergleich: " + c.op;
            if (rule.phase.equals("pre") && (c.field.equals("provider") || c.field.equals("effective_model"))) {
                return "Feld " + c.field + " ist erst nach der Auswahl bekannt";
            }
            // Das Muster einmal kompilieren lassen, damit ein Tippfehler hier knallt und nicht
            // mitten in einem Auftrag.
            if (c.op.equals("regex")) {
                try {
                    // The result is discarded; this only checks that the pattern compiles. A missing
                    // value is the empty pattern, as in holds().
                    Pattern.compile(c.value == null ? "" : c.value);
                } catch (PatternSyntaxException e) {
                    return "Ungültiger regulärer Ausdruck: " + e.getDescription();
                }
            }
        }
        return switch (rule.action) {
            case "gateway" -> rule.targetGatewayId == null ? "Gateway fehlt" : null;
            case "provider" -> rule.targetProviderId == null ? "Provider fehlt" : null;
            case "rewrite" -> rule.rewriteModel == null || rule.rewriteModel.isBlank() ? "Modell fehlt" : null;
            // Block needs no target.
            default -> null;
        };
    }
}
