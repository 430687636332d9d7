package de.dn.llmgateway;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/** JSON über Jackson. Entitäten sind Klassen mit öffentlichen Feldern. */
public final class Json {
  /**
   * Unknown properties are ignored on read: admin clients send back the views they got, with
   * running, waiting and latencyMs in them.
   */
  public static final ObjectMapper MAPPER =
      new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  private Json() {}

  /** Unchecked, since it runs inside Db.with lambdas. Bad JSON becomes IllegalArgumentException. */
  public static <T> T read(String json, Class<T> type) {
    try {
      return MAPPER.readValue(json, type);
    } catch (JsonProcessingException e) {
      throw new IllegalArgumentException("Ungültiges JSON: " + e.getOriginalMessage(), e);
    }
  }

  public static String write(Object value) {
    try {
      return MAPPER.writeValueAsString(value);
    } catch (JsonProcessingException e) {
      throw new IllegalArgumentException("Nicht als JSON darstellbar: " + e.getOriginalMessage(), e);
    }
  }

  public static JsonNode tree(Object value) {
    return MAPPER.valueToTree(value);
  }

  /** Das JSON-Objekt im Text; null, wenn der Text leer, kein JSON oder kein Objekt ist. */
  public static ObjectNode object(String text) {
    if (text == null || text.isBlank()) return null;
    try {
      return MAPPER.readTree(text) instanceof ObjectNode node ? node : null;
    } catch (JsonProcessingException e) {
      return null;
    }
  }

  public static ObjectNode object() {
    return MAPPER.createObjectNode();
  }
}
