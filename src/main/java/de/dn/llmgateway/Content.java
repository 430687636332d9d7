package de.dn.llmgateway;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** Was in den Nachrichten einer Anfrage steckt. */
public final class Content {
  private Content() {}

  /** Part types of the OpenAI chat API and the kind each one counts as. */
  private static final Map<String, String> KINDS = Map.of(
      "text", "text", "image_url", "image", "input_audio", "audio", "file", "file");

  /**
   * The kinds of content in "messages": text, image, audio, file. Sorted, so the joined
   * content_types column and the rules see a stable order.
   */
  public static Set<String> detect(ObjectNode body) {
    Set<String> kinds = new TreeSet<>();
    for (JsonNode message : body.path("messages")) {
      JsonNode content = message.path("content");
      if (content.isTextual()) kinds.add("text");
      for (JsonNode part : content) {
        String kind = KINDS.get(part.path("type").asText());
        if (kind != null) kinds.add(kind);
      }
    }
    return kinds;
  }

  /** Der Text der letzten Nachricht mit role "user", auf max Zeichen gekürzt; null ohne eine. */
  public static String lastUserText(ObjectNode body, int max) {
    String text = null;
    for (JsonNode message : body.path("messages")) {
      if (!"user".equals(message.path("role").asText())) continue;
      JsonNode content = message.path("content");
      if (content.isTextual()) {
        text = content.asText();
        continue;
      }
      List<String> parts = new ArrayList<>();
      for (JsonNode part : content) {
        if ("text".equals(part.path("type").asText())) parts.add(part.path("text").asText());
      }
      text = String.join(" ", parts);
    }
    if (text == null) return null;
    return text.length() > Math.max(0, max) ? text.substring(0, Math.max(0, max)) : text;
  }
}
