package de.dn.llmgateway;

import java.util.Locale;
import java.util.Set;

/** Der Kostenrechner. Preise in Mikros. */
public final class Costs {
  private Costs() {}

  /** Kosten in Mikros. Null, wenn keine Preise hinterlegt sind. */
  public static Double of(Entities.Model model, long promptTokens, long completionTokens) {
    if (model == null) return null;
    // Only both prices being zero means "no price"; if just one is zero, that side is free.
    if (model.inputMicrosPerMtok == 0 && model.outputMicrosPerMtok == 0) return null;
    // Example: 1,000 prompt tokens at 2,500,000 micros/Mtok give 2,500, and 500 completion tokens
    // at 10,000,000 give 5,000, so 7,500 micros.
    return (promptTokens * (double) model.inputMicrosPerMtok
            + completionTokens * (double) model.outputMicrosPerMtok)
        / 1_000_000d;
  }

  /** Köpfe, deren Werte im Protokoll geschwärzt werden. */
  private static final Set<String> SECRET_HEADERS = Set.of(
      "authorization", "x-api-key", "api-key", "cookie", "proxy-authorization", "set-cookie");

  /** Ein Kopf fürs Protokoll, mit geschwärzten Geheimnissen. */
  public static String redacted(String header, String value) {
    if (!SECRET_HEADERS.contains(header.toLowerCase(Locale.ROOT))) return value;
    if (value == null) return null;
    // Values up to 12 characters are fully hidden; longer ones keep their first 10.
    return value.length() <= 12 ? "***" : value.substring(0, 10) + "…***";
  }

  /** Schneidet einen sehr langen Text mit Hinweis. */
  public static String cap(String text, int max) {
    if (text == null || max <= 0 || text.length() <= max) return text;
    // The result is longer than max because of the appended note.
    return text.substring(0, max) + "…[gekürzt, " + text.length() + " Zeichen]";
  }
}
