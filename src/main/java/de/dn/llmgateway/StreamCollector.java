package de.dn.llmgateway;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Liest den SSE-Strom eines Providers mit: setzt die Antwort aus den Deltas zusammen und merkt
 * sich die Usage. Ereignisse und UTF-8-Zeichen dürfen über Stücke hinweg geteilt sein.
 */
final class StreamCollector {
  /** Bytes of the line not yet complete; a line is decoded only whole. */
  private final ByteArrayOutputStream line = new ByteArrayOutputStream();
  /** The data lines of the current event. */
  private final StringBuilder data = new StringBuilder();
  private final Map<Integer, StringBuilder> content = new TreeMap<>();
  private final Map<Integer, String> finish = new TreeMap<>();
  private JsonNode usage;
  private String model;

  void feed(byte[] chunk, int off, int len) {
    for (int i = off; i < off + len; i++) {
      if (chunk[i] != '\n') {
        line.write(chunk[i]);
        continue;
      }
      String text = line.toString(StandardCharsets.UTF_8);
      line.reset();
      if (text.endsWith("\r")) text = text.substring(0, text.length() - 1);
      if (text.isEmpty()) {
        event();
      } else if (text.startsWith("data:")) {
        if (data.length() > 0) data.append('\n');
        data.append(text.substring(5).stripLeading());
      }
    }
  }

  /** A blank line ends the event: its data is one JSON chunk, or [DONE]. */
  private void event() {
    String payload = data.toString().trim();
    data.setLength(0);
    if (payload.isEmpty() || payload.equals("[DONE]")) return;
    ObjectNode chunk = Json.object(payload);
    if (chunk == null) return;
    if (chunk.hasNonNull("model")) model = chunk.get("model").asText();
    if (chunk.path("usage").isObject()) usage = chunk.get("usage");
    for (JsonNode choice : chunk.path("choices")) {
      int index = choice.path("index").asInt(0);
      JsonNode delta = choice.path("delta").path("content");
      if (delta.isTextual()) content.computeIfAbsent(index, k -> new StringBuilder()).append(delta.asText());
      if (choice.hasNonNull("finish_reason")) finish.put(index, choice.get("finish_reason").asText());
    }
  }

  /** The usage the stream reported, or null. */
  JsonNode usage() {
    return usage;
  }

  /** Die zusammengesetzte Antwort: Inhalt und finish_reason je Wahl. */
  Object assembled() {
    ObjectNode answer = Json.object();
    answer.put("model", model);
    ArrayNode choices = answer.putArray("choices");
    Set<Integer> indexes = new TreeSet<>(content.keySet());
    indexes.addAll(finish.keySet());
    for (Integer index : indexes) {
      ObjectNode choice = choices.addObject();
      choice.put("index", index);
      StringBuilder text = content.get(index);
      choice.put("content", text == null ? "" : text.toString());
      choice.put("finish_reason", finish.get(index));
    }
    if (usage != null) answer.set("usage", usage);
    return answer;
  }

  /** Rough completion tokens from the assembled text: one per four characters, 0 for none. */
  long estimatedTokens() {
    long chars = content.values().stream().mapToLong(StringBuilder::length).sum();
    return (chars + 3) / 4;
  }
}
