/*
 * Opens one SQLite connection for the process with WAL journaling, a 10-second busy timeout and
 * NORMAL sync. It creates the tables it needs if they are absent: documents for configuration
 * JSON, settings for key-value pairs, and requests with its indexes plus request_details for the
 * request log. All access runs through with, which holds the Db lock for the whole unit of work
 * and turns SQLException into IllegalStateException; setting and put are built on it.
 */
package de.dn.llmgateway;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** Der Zugriff auf SQLite. Nur eine Verbindung, geschützt durch eine Sperre. */
public final class Db implements AutoCloseable {

  private final Connection connection;

  public Db(Path file) throws SQLException {
    try {
      // The parent folder is created first because SQLite does not create missing directories; a
      // failure is rethrown as SQLException.
      Files.createDirectories(file.toAbsolutePath().getParent());
    } catch (IOException e) {
      throw new SQLException("Ordner für " + file + " nicht anlegbar: " + e.getMessage(), e);
    }
    connection = DriverManager.getConnection("jdbc:sqlite:" + file.toAbsolutePath());
    try (Statement statement = connection.createStatement()) {
      // WAL lets readers work while a write is in progress; busy_timeout makes a locked database
      // wait up to 10000 ms before failing.
      statement.execute("PRAGMA journal_mode=WAL");
      statement.execute("PRAGMA busy_timeout=10000");
      statement.execute("PRAGMA synchronous=NORMAL");
      statement.execute(
          """
          CREATE TABLE IF NOT EXISTS documents (
            kind TEXT NOT NULL, id INTEGER NOT NULL, json TEXT NOT NULL,
            PRIMARY KEY (kind, id))""");
      statement.execute("CREATE TABLE IF NOT EXISTS settings (key TEXT PRIMARY KEY, value TEXT NOT NULL)");
      // AUTOINCREMENT keeps request ids from being reused after rows are deleted; apart from the
      // key, only received_at and status are required.
      statement.execute(
          """
          CREATE TABLE IF NOT EXISTS requests (
            id INTEGER PRIMARY KEY AUTOINCREMENT,
            received_at INTEGER NOT NULL, finished_at INTEGER,
            key_id INTEGER, key_name TEXT, app TEXT, client_ip TEXT, endpoint TEXT,
            requested_model TEXT, gateway TEXT, provider TEXT, provider_id INTEGER, effective_model TEXT,
            status TEXT NOT NULL, http_status INTEGER, error TEXT, attempts INTEGER DEFAULT 0,
            stream INTEGER DEFAULT 0, content_types TEXT, preview TEXT,
            prompt_tokens INTEGER, completion_tokens INTEGER, total_tokens INTEGER,
            cost_micros REAL, cost_manual INTEGER DEFAULT 0, currency TEXT,
            queue_ms INTEGER, llm_ms INTEGER, total_ms INTEGER, first_byte_ms INTEGER,
            instance TEXT)""");
      // Indexes for lookups by time, by key over time, and by status.
      statement.execute("CREATE INDEX IF NOT EXISTS requests_received ON requests (received_at)");
      statement.execute("CREATE INDEX IF NOT EXISTS requests_key ON requests (key_id, received_at)");
      statement.execute("CREATE INDEX IF NOT EXISTS requests_status ON requests (status)");
      statement.execute(
          "CREATE TABLE IF NOT EXISTS request_details (\n"
              + "  request_id INTEGER PRIMARY KEY, data TEXT NOT NULL)");
    } catch (SQLException e) {
      // A failed setup leaves no open connection behind.
      connection.close();
      throw e;
    }
  }

  /**
   * synchronized, so units of work run one at a time on the single connection and a lambda's
   * statements are never interleaved with another thread's.
   */
  public synchronized <T> T with(Work<T> work) {
    try {
      return work.run(connection);
    } catch (SQLException e) {
      throw new IllegalStateException("Datenbank: " + e.getMessage(), e);
    }
  }

  public interface Work<T> {
    T run(Connection c) throws SQLException;
  }

  /**
   * Returns fallback when the key has no row.
   */
  public String setting(String key, String fallback) {
    return with(
        c -> {
          try (PreparedStatement statement =
              c.prepareStatement("SELECT value FROM settings WHERE key = ?")) {
            statement.setString(1, key);
            ResultSet result = statement.executeQuery();
            return result.next() ? result.getString(1) : fallback;
          }
        });
  }

  /**
   * Upsert: a second put with the same key replaces the value.
   */
  public void put(String key, String value) {
    with(
        c -> {
          try (PreparedStatement statement =
              c.prepareStatement(
                  "INSERT INTO settings (key, value) VALUES (?, ?) "
                      + "ON CONFLICT(key) DO UPDATE SET value = excluded.value")) {
            statement.setString(1, key);
            statement.setString(2, value);
            return statement.executeUpdate();
          }
        });
  }

  /**
   * Errors while closing are swallowed.
   */
  @Override
  public synchronized void close() {
    try {
      connection.close();
    } catch (SQLException ignored) {
    }
  }
}
