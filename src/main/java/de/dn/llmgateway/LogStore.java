/*
 * Records gateway calls in the requests table and their optional payloads in request_details, and
 * reads them back for listing, statistics and budget checks. insert creates a row stamped with
 * this instance's name, and update later overwrites single columns of it. list and stats share the
 * WHERE clause that where builds from a Filter, along with its bind list. Every column name that
 * reaches the SQL text comes either from COLUMNS via column, from SORTABLE, or from fixed strings.
 * Values always travel as bound parameters through bind, except the cutoff in prune.
 */
package de.dn.llmgateway;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

/**
 * Zugriff auf requests und request_details; Spaltennamen werden gegen ein Whitelist-Set
 * geprüft, bevor sie ins SQL wandern.
 */
public final class LogStore {

    /**
     * Whitelist checked by column(); insert and update reject any map key outside this set with an
     * IllegalArgumentException before a statement is prepared.
     */
    public static final Set<String> COLUMNS = Set.of(
            "received_at", "finished_at", "key_id", "key_name", "app", "client_ip", "endpoint",
            "requested_model", "gateway", "provider", "provider_id", "effective_model",
            "status", "http_status", "error", "attempts", "stream", "content_types", "preview",
            "prompt_tokens", "completion_tokens", "total_tokens", "cost_micros", "cost_manual",
            "currency", "queue_ms", "llm_ms", "total_ms", "first_byte_ms", "instance");

    /** Status eines noch laufenden Aufrufs. */
    public static final Set<String> OPEN = Set.of(
            "prerouting", "postrouting", "waiting", "sent", "responding", "sending");

    /**
     * Only these names may be spliced into ORDER BY by list; any other sort value falls back to
     * id.
     */
    private static final Set<String> SORTABLE = Set.of(
            "id", "received_at", "total_ms", "llm_ms", "total_tokens", "cost_micros",
            "status", "provider", "effective_model", "app", "key_name");

    private final Db db;
    /**
     * Written into every inserted row, so that recover touches only rows this process started.
     */
    private final String instance;

    public LogStore(Db db, String instance) {
        this.db = db;
        this.instance = instance;
    }

    /** Legt einen neuen Request an und liefert seine ID. */
    public long insert(Map<String, Object> values) {
        // Copies the map so the caller's map is untouched. putIfAbsent keeps caller-supplied
        // timestamps and statuses, while instance is always overwritten.
        Map<String, Object> all = new LinkedHashMap<>(values);
        all.putIfAbsent("received_at", System.currentTimeMillis());
        all.putIfAbsent("status", "prerouting");
        all.put("instance", instance);
        return db.with(c -> {
            // Column list and placeholders grow in the same key order, and bind later walks
            // values() of the same LinkedHashMap, so each value lands on its column.
            StringJoiner cols = new StringJoiner(", "), qs = new StringJoiner(", ");
            all.keySet().forEach(k -> {
                cols.add(column(k));
                qs.add("?");
            });
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO requests (" + cols + ") VALUES (" + qs + ")",
                    Statement.RETURN_GENERATED_KEYS)) {
                bind(ps, all.values());
                ps.executeUpdate();
                // The generated id is read as the first column of the generated-keys result.
                ResultSet keys = ps.getGeneratedKeys();
                keys.next();
                return keys.getLong(1);
            }
        });
    }

    public void update(long id, Map<String, Object> values) {
        // An empty map would produce "SET  WHERE", which is invalid SQL, so the call returns
        // without touching the database.
        if (values.isEmpty()) return;
        db.with(c -> {
            StringJoiner sets = new StringJoiner(", ");
            values.keySet().forEach(k -> sets.add(column(k) + " = ?"));
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE requests SET " + sets + " WHERE id = ?")) {
                // The id is appended after the SET values because the WHERE placeholder comes last
                // in the statement.
                List<Object> bind = new ArrayList<>(values.values());
                bind.add(id);
                bind(ps, bind);
                return ps.executeUpdate();
            }
        });
    }

    public void details(long id, String json) {
        db.with(c -> {
            // Upsert keyed on request_id: a second call for the same request replaces the stored
            // JSON instead of adding a row.
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO request_details (request_id, data) VALUES (?, ?) "
                    + "ON CONFLICT(request_id) DO UPDATE SET data = excluded.data")) {
                ps.setLong(1, id);
                ps.setString(2, json);
                return ps.executeUpdate();
            }
        });
    }

    public String details(long id) {
        return db.with(c -> {
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT data FROM request_details WHERE request_id = ?")) {
                ps.setLong(1, id);
                ResultSet rs = ps.executeQuery();
                // Returns null when no payload was stored for the id.
                return rs.next() ? rs.getString(1) : null;
            }
        });
    }

    public Map<String, Object> row(long id) {
        // Reuses select, so the row arrives as a label-to-value map; an unknown id yields an empty
        // list and thus null.
        List<Map<String, Object>> rows = select(
                "SELECT * FROM requests WHERE id = ?", List.of(id));
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Filter für die Liste und die Statistik. Alle Felder optional (null = ungefiltert). */
    public record Filter(String status, Long keyId, String app, String provider, String model,
                         String query, String content, Long since, Long until,
                         String sort, boolean ascending, int limit) {}

    public List<Map<String, Object>> list(Filter f) {
        List<Object> args = new ArrayList<>();
        String where = where(f, args);
        String sort = f.sort() != null && SORTABLE.contains(f.sort()) ? f.sort() : "id";
        // Clamps the page size to 1..500; for example 0 becomes 1 and 1000 becomes 500.
        int limit = Math.max(1, Math.min(500, f.limit()));
        return select("SELECT * FROM requests" + where
                + " ORDER BY " + sort + (f.ascending() ? " ASC" : " DESC")
                + " LIMIT " + limit, args);
    }

    public Map<String, Object> stats(Filter f) {
        List<Object> args = new ArrayList<>();
        String where = where(f, args);
        // An aggregate without GROUP BY always returns exactly one row, so get(0) is valid even
        // when nothing matches. The SUM and AVG columns are then null rather than 0.
        Map<String, Object> stats = new LinkedHashMap<>(select(
                "SELECT COUNT(*) AS requests,"
                + " SUM(CASE WHEN status IN ('error','rate_limited') THEN 1 ELSE 0 END) AS errors,"
                + " SUM(CASE WHEN status = 'canceled' THEN 1 ELSE 0 END) AS canceled,"
                + " AVG(total_ms) AS avg_total_ms, AVG(llm_ms) AS avg_llm_ms,"
                + " AVG(queue_ms) AS avg_queue_ms, AVG(first_byte_ms) AS avg_first_byte_ms,"
                + " SUM(prompt_tokens) AS prompt_tokens, SUM(completion_tokens) AS completion_tokens,"
                + " SUM(total_tokens) AS total_tokens FROM requests" + where, args).get(0));
        // Costs are summed per currency rather than into one number. The extra condition is joined
        // with WHERE or AND, depending on whether the filter produced a clause. The same args list
        // is reused because this WHERE carries the same placeholders.
        stats.put("cost", select("SELECT currency, SUM(cost_micros) AS cost_micros FROM requests"
                + where + (where.isEmpty() ? " WHERE" : " AND")
                + " cost_micros IS NOT NULL GROUP BY currency", args));
        return stats;
    }

    private static String where(Filter f, List<Object> args) {
        List<String> conds = new ArrayList<>();
        if (f.status() != null && !f.status().isBlank()) {
            // The pseudo-status "running" expands to the same six open states as OPEN and needs no
            // bound value.
            if (f.status().equals("running")) {
                conds.add("status IN ('prerouting','postrouting','waiting'"
                        + ",'sent','responding','sending')");
            } else {
                conds.add("status = ?");
                args.add(f.status());
            }
        }
        add(conds, args, "key_id = ?", f.keyId());
        add(conds, args, "app = ?", blank(f.app()));
        add(conds, args, "provider = ?", blank(f.provider()));
        // Both placeholders receive the same model name, matching either the model actually used
        // or the requested one.
        add(conds, args, "(effective_model = ? OR requested_model = ?)",
                blank(f.model()), blank(f.model()));
        if (blank(f.query()) != null) {
            // Backslash is escaped first so the escapes added afterwards are not doubled; for
            // example "50%_off" becomes "%50\%\_off%", which matches those characters literally.
            String like = "%" + f.query().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
            conds.add("(preview LIKE ? ESCAPE '\\' OR error LIKE ? ESCAPE '\\'"
                    + " OR requested_model LIKE ? ESCAPE '\\')");
            args.add(like);
            args.add(like);
            args.add(like);
        }
        add(conds, args, "content_types LIKE ?",
                blank(f.content()) == null ? null : "%" + f.content() + "%");
        add(conds, args, "received_at >= ?", f.since());
        add(conds, args, "received_at <= ?", f.until());
        return conds.isEmpty() ? "" : " WHERE " + String.join(" AND ", conds);
    }

    /**
     * Adds the condition only when the first value is non-null, then binds all values in order;
     * blank() has already turned empty strings into null.
     */
    private static void add(List<String> conds, List<Object> args, String cond, Object... values) {
        if (values[0] != null) {
            conds.add(cond);
            args.addAll(List.of(values));
        }
    }

    private static String blank(String s) {
        return s == null || s.isBlank() ? null : s;
    }

    /** Verbrauch eines Schlüssels im laufenden Kalendermonat (für Budgetprüfungen). */
    public double spentThisMonth(long keyId) {
        // Midnight UTC on the first day of the current month, in epoch milliseconds.
        long start = ZonedDateTime.now(ZoneOffset.UTC).withDayOfMonth(1)
                .toLocalDate().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        return db.with(c -> {
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT COALESCE(SUM(cost_micros), 0) FROM requests"
                    + " WHERE key_id = ? AND received_at >= ?")) {
                ps.setLong(1, keyId);
                ps.setLong(2, start);
                ResultSet rs = ps.executeQuery();
                rs.next();
                return rs.getDouble(1);
            }
        });
    }

    /** Markiert nach einem Neustart alle offenen Aufrufe dieser Instanz als abgebrochen. */
    public int recover() {
        return db.with(c -> {
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE requests SET status = 'canceled', error = ?, finished_at = ?"
                    + " WHERE instance = ? AND status IN ('prerouting','postrouting','waiting'"
                    + ",'sent','responding','sending')")) {
                ps.setString(1, "Gateway neu gestartet");
                ps.setLong(2, System.currentTimeMillis());
                ps.setString(3, instance);
                return ps.executeUpdate();
            }
        });
    }

    /** Löscht Logzeilen (samt Payload-Zeilen), deren received_at älter als der Stichtag ist. */
    public int prune(int days) {
        // The cutoff counts back from now in whole days; days = 30 gives now − 2,592,000,000 ms.
        long limit = System.currentTimeMillis() - days * 86_400_000L;
        return db.with(c -> {
            try (Statement st = c.createStatement()) {
                // Payloads go first, because their subquery finds the affected ids through
                // requests rows that the next statement deletes. The returned count covers
                // requests rows only.
                st.executeUpdate("DELETE FROM request_details WHERE request_id IN"
                        + " (SELECT id FROM requests WHERE received_at < " + limit + ")");
                return st.executeUpdate("DELETE FROM requests WHERE received_at < " + limit);
            }
        });
    }

    private List<Map<String, Object>> select(String sql, List<Object> args) {
        return db.with(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, args);
                ResultSet rs = ps.executeQuery();
                ResultSetMetaData md = rs.getMetaData();
                List<Map<String, Object>> out = new ArrayList<>();
                while (rs.next()) {
                    // Keys are the column labels, so aliases such as "requests" or "errors" in
                    // stats become map keys, in select-list order.
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        row.put(md.getColumnLabel(i), rs.getObject(i));
                    }
                    out.add(row);
                }
                return out;
            }
        });
    }

    private static void bind(PreparedStatement ps, Iterable<?> values) throws SQLException {
        int i = 1;
        for (Object v : values) {
            // Booleans are stored as 1/0 integers; everything else is passed to setObject
            // unchanged, including null.
            if (v instanceof Boolean b) ps.setInt(i++, b ? 1 : 0);
            else ps.setObject(i++, v);
        }
    }

    private static String column(String name) {
        if (!COLUMNS.contains(name)) throw new IllegalArgumentException("Unbekannte Spalte: " + name);
        return name;
    }
}
