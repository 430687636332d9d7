package de.dn.llmgateway;

import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.UndertowOptions;
import io.undertow.server.HttpHandler;
import io.undertow.server.handlers.BlockingHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Der Start: liest die Einstellungen aus der Umgebung, öffnet die Datenbank, baut alle Teile
 * zusammen und bedient /v1/chat/completions und /admin mit Undertow.
 *
 * <p>Umgebung: LLMGW_PORT (8080), LLMGW_HOST (0.0.0.0), LLMGW_DB (llm-gateway.db),
 * LLMGW_ADMIN_TOKEN (Pflicht), LLMGW_INSTANCE (beim ersten Start erzeugt und in der Datenbank
 * gemerkt), LLMGW_SECRET_KEY (sonst die Datei &lt;LLMGW_DB&gt;.key, beim ersten Start angelegt).
 */
public final class GatewayApp {
  final ConfigStore config;
  final GatewayState state;
  final Events events;
  final LogStore log;
  final Settings settings;
  final Secrets secrets;
  final Upstream upstream;
  final String version;
  final String instance;

  /** Ids of requests that are not logged: negative, and unique within this run. */
  private final AtomicLong unlogged = new AtomicLong();
  private long lastHealthCheck;

  GatewayApp(Map<String, String> env) throws IOException, SQLException {
    String token = env.get("LLMGW_ADMIN_TOKEN");
    if (token == null || token.isBlank()) {
      throw new IllegalStateException("LLMGW_ADMIN_TOKEN fehlt: ohne Admin-Token startet das Gateway nicht.");
    }
    Path file = Path.of(env.getOrDefault("LLMGW_DB", "llm-gateway.db"));
    Db db = new Db(file);
    instance = instance(db, env.get("LLMGW_INSTANCE"));
    version = version();
    config = new ConfigStore(db);
    state = new GatewayState();
    events = new Events();
    log = new LogStore(db, instance);
    settings = new Settings(db);
    secrets = new Secrets(env.get("LLMGW_SECRET_KEY"), Path.of(file + ".key"));
    upstream = new Upstream(secrets);

    int recovered = log.recover();
    System.out.println("Instanz " + instance + ": " + recovered
        + " offene Anfragen eines früheren Laufs als abgebrochen markiert.");

    // Chats read their body and may stream for a long time, so each runs blocking on a thread of
    // its own pool instead of taking one of the worker pool's threads.
    ExecutorService chats = Executors.newCachedThreadPool();
    HttpHandler chat = new BlockingHandler(new ChatHandler(this)::handle);
    HttpHandler root = Handlers.routing()
        .post("/v1/chat/completions", exchange -> exchange.dispatch(chats, chat))
        .setFallbackHandler(new AdminApi(this, token).handler());
    String host = env.getOrDefault("LLMGW_HOST", "0.0.0.0");
    int port = Integer.parseInt(env.getOrDefault("LLMGW_PORT", "8080"));
    // No limit in the server (Undertow's default is 2 MiB): Http.body checks each caller's own.
    Undertow.builder().addHttpListener(port, host).setServerOption(UndertowOptions.MAX_ENTITY_SIZE, 0L)
        .setHandler(root).build().start();
    System.out.println("LLM-Gateway " + version + " hört auf " + host + ":" + port);

    ScheduledExecutorService health = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread thread = new Thread(r, "health-check");
      thread.setDaemon(true);
      return thread;
    });
    health.scheduleWithFixedDelay(this::healthCheck, 1, 1, TimeUnit.SECONDS);
  }

  public static void main(String[] args) throws Exception {
    try {
      new GatewayApp(System.getenv());
    } catch (IllegalStateException e) {
      System.err.println(e.getMessage());
      System.exit(1);
    }
  }

  /** The given name, else the one stored at the first start, so recover finds its own rows. */
  private static String instance(Db db, String given) {
    if (given != null && !given.isBlank()) return given;
    String stored = db.setting("instance", null);
    if (stored != null) return stored;
    byte[] random = new byte[4];
    new SecureRandom().nextBytes(random);
    String fresh = "gw-" + HexFormat.of().formatHex(random);
    db.put("instance", fresh);
    return fresh;
  }

  private static String version() throws IOException {
    Properties properties = new Properties();
    try (InputStream in = GatewayApp.class.getResourceAsStream("/version.properties")) {
      if (in != null) properties.load(in);
    }
    return properties.getProperty("version", "dev");
  }

  /** Legt die Anfrage an; ohne log_enabled nur eine negative, eindeutige Id. */
  long logStart(Map<String, Object> values) {
    if (!settings.flag("log_enabled")) return unlogged.decrementAndGet();
    long id = log.insert(values);
    events.log(id, values);
    return id;
  }

  void logChange(long id, Map<String, Object> changes) {
    if (id <= 0) return;
    log.update(id, changes);
    events.log(id, changes);
  }

  /** Zählt den Treffer an der gespeicherten Regel. */
  synchronized void hit(Entities.Rule rule) {
    config.snapshot().rules().stream().filter(r -> r.id == rule.id).findFirst().ifPresent(stored -> {
      Entities.Rule copy = AdminConfig.copy(stored, Entities.Rule.class);
      copy.hitCount++;
      copy.lastUsedAt = System.currentTimeMillis();
      config.save(copy);
    });
  }

  /**
   * Stores the outcome of a check on the provider. Every save reloads the whole configuration, so
   * an unchanged outcome is written at most once a minute, like ChatHandler.touch.
   */
  synchronized void markProvider(long id, boolean ok, String error) {
    Entities.Provider stored = config.snapshot().provider(id).orElse(null);
    if (stored == null) return;
    long now = System.currentTimeMillis();
    if (stored.available == ok && Objects.equals(stored.lastCheckError, error)
        && stored.lastCheckAt != null && now - stored.lastCheckAt <= 60_000) {
      return;
    }
    Entities.Provider copy = AdminConfig.copy(stored, Entities.Provider.class);
    copy.available = ok;
    copy.lastCheckAt = now;
    copy.lastCheckError = error;
    config.save(copy);
  }

  /**
   * Runs every second and checks each enabled provider once health_interval_seconds have passed,
   * read anew each time; 0 turns the check off.
   */
  private void healthCheck() {
    try {
      int seconds = settings.number("health_interval_seconds");
      long now = System.currentTimeMillis();
      if (seconds <= 0 || now - lastHealthCheck < seconds * 1000L) return;
      lastHealthCheck = now;
      for (Entities.Provider provider : config.snapshot().providers()) {
        if (!provider.enabled) continue;
        String problem = upstream.check(provider);
        markProvider(provider.id, problem == null, problem);
      }
    } catch (RuntimeException e) {
      System.err.println("Health-Check: " + e.getMessage());
    }
  }
}
