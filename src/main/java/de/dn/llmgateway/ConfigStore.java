/*
 * Keeps providers, models, gateways, API keys and rules from the documents table in one Snapshot
 * that is swapped whole on reload. Readers call snapshot(), which compares the config_version
 * setting with the version last loaded. It does this at most every 500 ms and reloads only on a
 * change. save and delete write through Db, store a new version and reload at once. This instance
 * therefore sees its own writes immediately, and other instances pick them up on their next check.
 * Ids are read and assigned through each entity's public id field.
 */
package de.dn.llmgateway;

import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Die Konfiguration im Speicher.
 *
 * <p>Gelesen wird aus einem {@link Snapshot}, der beim Neuladen komplett ersetzt wird. Höchstens
 * alle halbe Sekunde wird geschaut, ob sich die Versionsnummer der Datenbank geändert hat — nur
 * dann wird neu geladen.
 */
public final class ConfigStore {

  /**
   * Maps each entity class to its kind column value; save refuses any class not listed.
   */
  private static final Map<Class<?>, String> KINDS = Map.of(
      Entities.Provider.class, "provider",
      Entities.Model.class, "model",
      Entities.Gateway.class, "gateway",
      Entities.ApiKey.class, "key",
      Entities.Rule.class, "rule");

  private final Db db;
  /**
   * volatile so readers see a replaced snapshot and version without taking the lock.
   */
  private volatile Snapshot snapshot;
  private volatile String version = "";
  /**
   * Time of the last version check in epoch milliseconds; it starts at 0, so the first call
   * checks.
   */
  private volatile long checkedAt;

  public ConfigStore(Db db) {
    this.db = db;
    // Loads once up front so snapshot never returns null.
    reload();
  }

  /** Die aktuelle Konfiguration, bei Bedarf neu geladen. */
  public Snapshot snapshot() {
    long now = System.currentTimeMillis();
    // With checkedAt 1000, a call at 1400 returns the cached snapshot without touching the
    // database; one at 1501 reads config_version.
    if (now - checkedAt > 500) {
      checkedAt = now;
      String current = db.setting("config_version", "");
      if (!current.equals(version)) reload();
    }
    return snapshot;
  }

  private synchronized void reload() {
    // The version is read before the data, so a change written during loading leaves the versions
    // different and triggers another reload on a later check.
    version = db.setting("config_version", "");
    snapshot = new Snapshot(
        load(Entities.Provider.class),
        load(Entities.Model.class),
        load(Entities.Gateway.class),
        load(Entities.ApiKey.class),
        sorted(load(Entities.Rule.class)));
  }

  private static List<Entities.Rule> sorted(List<Entities.Rule> rules) {
    // Rules order by sort, then by id: sort 1 id 7 comes before sort 2 id 3, and two rules with
    // sort 1 come in id order.
    rules.sort(Comparator.comparingInt((Entities.Rule r) -> r.sort).thenComparingLong(r -> r.id));
    return rules;
  }

  private <T> List<T> load(Class<T> type) {
    return db.with(c -> {
      List<T> result = new ArrayList<>();
      try (PreparedStatement statement =
          c.prepareStatement("SELECT json FROM documents WHERE kind = ? ORDER BY id")) {
        statement.setString(1, KINDS.get(type));
        ResultSet rows = statement.executeQuery();
        while (rows.next()) result.add(Json.read(rows.getString(1), type));
      }
      return result;
    });
  }

  /** Speichert eine Zeile und meldet die Änderung nach außen. */
  public synchronized <T> T save(T entity) {
    String kind = KINDS.get(entity.getClass());
    if (kind == null) throw new IllegalArgumentException("Unbekannte Art: " + entity.getClass());
    db.with(c -> {
      long id = id(entity);
      // id 0 marks a new entity. It gets the highest id of its kind plus one, which is 1 for an
      // empty kind. The id is written back into the entity before the upsert, so the caller's
      // object carries it.
      if (id == 0) {
        try (PreparedStatement statement =
            c.prepareStatement("SELECT COALESCE(MAX(id), 0) + 1 FROM documents WHERE kind = ?")) {
          statement.setString(1, kind);
          ResultSet rows = statement.executeQuery();
          rows.next();
          id = rows.getLong(1);
        }
        id(entity, id);
      }
      // Insert or replace by kind and id, storing the entity as JSON.
      try (PreparedStatement statement = c.prepareStatement(
          "INSERT INTO documents (kind, id, json) VALUES (?, ?, ?) "
              + "ON CONFLICT(kind, id) DO UPDATE SET json = excluded.json")) {
        statement.setString(1, kind);
        statement.setLong(2, id);
        statement.setString(3, Json.write(entity));
        statement.executeUpdate();
      }
      return null;
    });
    changed();
    return entity;
  }

  public synchronized boolean delete(Class<?> type, long id) {
    int count = db.with(c -> {
      try (PreparedStatement statement =
          c.prepareStatement("DELETE FROM documents WHERE kind = ? AND id = ?")) {
        statement.setString(1, KINDS.get(type));
        statement.setLong(2, id);
        return statement.executeUpdate();
      }
    });
    // The version changes even when no row was deleted.
    changed();
    return count > 0;
  }

  private void changed() {
    db.put("config_version", Long.toString(System.nanoTime()) + "-" + ProcessHandle.current().pid());
    reload(); // Diese Instanz sieht Änderungen sofort, die anderen beim nächsten Nachsehen.
  }

  /**
   * Reads the public long field id by reflection; a missing field becomes IllegalStateException.
   */
  static long id(Object entity) {
    try {
      return field(entity).getLong(entity);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }

  private static void id(Object entity, long id) {
    try {
      field(entity).setLong(entity, id);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }

  private static Field field(Object entity) {
    try {
      // getField only finds public fields, which every class in KINDS declares.
      return entity.getClass().getField("id");
    } catch (NoSuchFieldException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Die ganze Konfiguration zum Exportieren. */
  public Map<String, List<?>> export() {
    // Everything comes from one snapshot, so all lists belong to the same version.
    Snapshot now = snapshot();
    Map<String, List<?>> all = new LinkedHashMap<>();
    all.put("providers", now.providers());
    all.put("models", now.models());
    all.put("gateways", now.gateways());
    all.put("keys", now.keys());
    all.put("rules", now.rules());
    return all;
  }

  /** Ein Stand der Konfiguration. */
  public record Snapshot(
      List<Entities.Provider> providers,
      List<Entities.Model> models,
      List<Entities.Gateway> gateways,
      List<Entities.ApiKey> keys,
      List<Entities.Rule> rules) {

    public Optional<Entities.Provider> provider(long id) {
      return providers.stream().filter(p -> p.id == id).findFirst();
    }

    public Optional<Entities.Gateway> gateway(long id) {
      return gateways.stream().filter(g -> g.id == id).findFirst();
    }

    public Optional<Entities.Gateway> gateway(String name) {
      return gateways.stream().filter(g -> g.name.equals(name)).findFirst();
    }

    /**
     * Both provider id and model name must match; the first match wins.
     */
    public Optional<Entities.Model> model(long providerId, String modelId) {
      return models.stream().filter(m -> m.providerId == providerId && m.modelId.equals(modelId)).findFirst();
    }

    /**
     * Linear scan; the first key with an equal hash wins, and keys with a null keyHash never
     * match.
     */
    public Optional<Entities.ApiKey> keyByHash(String hash) {
      return keys.stream().filter(k -> hash.equals(k.keyHash)).findFirst();
    }
  }
}
