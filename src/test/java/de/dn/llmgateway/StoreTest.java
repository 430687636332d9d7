package de.dn.llmgateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** LogStore, Settings, ConfigStore and Costs on a real SQLite file. */
class StoreTest {
  final Path file;
  final Db db;
  final LogStore log;

  StoreTest() throws Exception {
    file = Files.createTempDirectory("store").resolve("gw.db");
    db = new Db(file);
    log = new LogStore(db, "me");
  }

  long row(Object... pairs) {
    Map<String, Object> values = new HashMap<>();
    for (int i = 0; i < pairs.length; i += 2) values.put((String) pairs[i], pairs[i + 1]);
    return log.insert(values);
  }

  static LogStore.Filter filter(String status, String model, String query, Long since, String sort) {
    return new LogStore.Filter(status, null, null, null, model, query, null, since, null, sort, true, 100);
  }

  List<Long> ids(LogStore.Filter filter) {
    return log.list(filter).stream().map(r -> ((Number) r.get("id")).longValue()).toList();
  }

  @Test
  void listFilters() {
    long a = row("status", "sent", "requested_model", "alias", "effective_model", "real", "preview", "100% sure");
    long b = row("status", "done", "requested_model", "real", "total_tokens", 5, "received_at", 1000L);
    long c = row("status", "error", "requested_model", "other", "preview", "100 sure", "content_types", "image,text");
    assertEquals(List.of(a), ids(filter("running", null, null, null, null)));
    assertEquals(List.of(a, b), ids(filter(null, "real", null, null, null)));
    assertEquals(List.of(a), ids(filter(null, null, "0% s", null, null)));
    assertEquals(List.of(a, c), ids(filter(null, null, null, 2000L, null)));
    assertEquals(List.of(a, b, c), ids(filter(null, null, null, null, "id; DROP TABLE requests")));
    assertEquals(List.of(c), ids(new LogStore.Filter(null, null, null, null, null, null, "image", null, null, null, false, 0)));
    assertThrows(IllegalArgumentException.class, () -> log.update(a, Map.of("nope", 1)));
  }

  @Test
  void statsCountErrorsAndCostPerCurrency() {
    row("status", "error", "cost_micros", 10.0, "currency", "EUR");
    row("status", "rate_limited");
    row("status", "canceled", "cost_micros", 5.0, "currency", "EUR");
    row("status", "done", "cost_micros", 2.0, "currency", "USD", "total_tokens", 7);
    Map<String, Object> stats = log.stats(filter(null, null, null, null, null));
    assertEquals(4, ((Number) stats.get("requests")).intValue());
    assertEquals(2, ((Number) stats.get("errors")).intValue());
    assertEquals(1, ((Number) stats.get("canceled")).intValue());
    assertEquals(List.of(Map.of("currency", "EUR", "cost_micros", 15.0), Map.of("currency", "USD", "cost_micros", 2.0)),
        stats.get("cost"));
    Map<String, Object> none = log.stats(filter("done", "nothing", null, null, null));
    assertEquals(List.of(), none.get("cost"));
  }

  @Test
  void recoverSpendAndPrune() {
    long open = row("status", "waiting", "key_id", 1, "cost_micros", 3.0);
    long done = row("status", "done", "key_id", 1, "cost_micros", 4.0);
    long other = new LogStore(db, "other").insert(Map.of("status", "waiting"));
    long old = row("status", "done", "key_id", 1, "cost_micros", 100.0, "received_at", 1000L);
    log.details(old, "{}");
    assertEquals(1, log.recover());
    assertEquals("canceled", log.row(open).get("status"));
    assertEquals("waiting", log.row(other).get("status"));
    assertEquals(7.0, log.spentThisMonth(1));
    assertEquals(1, log.prune(1));
    assertNull(log.row(old));
    assertNull(log.details(old));
    assertEquals("done", log.row(done).get("status"));
  }

  @Test
  void settingsAreValidatedAndFallBack() {
    Settings settings = new Settings(db);
    assertEquals("log_enabled ist true oder false", settings.set("log_enabled", "yes"));
    assertEquals("retention_days darf nicht negativ sein", settings.set("retention_days", "-1"));
    assertEquals("retention_days ist eine Zahl", settings.set("retention_days", "1.5"));
    assertEquals("Unbekannte Einstellung: colour", settings.set("colour", "red"));
    assertEquals(365, settings.number("retention_days"));
    assertNull(settings.set("retention_days", " 30 "));
    assertEquals("30", settings.get("retention_days"));
    db.put("s.log_body_max", "lots");
    assertEquals(262144, settings.number("log_body_max"));
    assertTrue(settings.flag("log_bodies"));
  }

  @Test
  void configChangesOfAnotherInstanceAreSeen() throws Exception {
    ConfigStore mine = new ConfigStore(db);
    ConfigStore theirs = new ConfigStore(new Db(file));
    Entities.Gateway gateway = new Entities.Gateway();
    gateway.name = "shared";
    mine.save(gateway);
    assertEquals(1, gateway.id);
    Thread.sleep(600);
    assertEquals("shared", theirs.snapshot().gateway(1).get().name);
    assertTrue(theirs.delete(Entities.Gateway.class, 1));
    Thread.sleep(600);
    assertTrue(mine.snapshot().gateways().isEmpty());
  }

  @Test
  void costsAndLogTexts() {
    Entities.Model model = new Entities.Model();
    assertNull(Costs.of(null, 1, 1));
    assertNull(Costs.of(model, 1000, 500));
    model.outputMicrosPerMtok = 10_000_000;
    assertEquals(5000.0, Costs.of(model, 1000, 500));
    model.inputMicrosPerMtok = 2_500_000;
    assertEquals(7500.0, Costs.of(model, 1000, 500));
    assertEquals("***", Costs.redacted("Authorization", "Bearer short"));
    assertEquals("Bearer sk-…***", Costs.redacted("X-API-KEY", "Bearer sk-123456"));
    assertEquals("text/plain", Costs.redacted("Accept", "text/plain"));
    assertEquals("abc…[gekürzt, 5 Zeichen]", Costs.cap("abcde", 3));
    assertEquals("abcde", Costs.cap("abcde", 0));
  }
}
