// Stand-in for the host platform's SQL access: an in-memory H2 database; written for this build.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

/**
 * Runs SQL text and parameters unchanged on one in-memory H2 database (every route leads there).
 * Tables come from every classpath resource {@value #DDL} (the main code ships one), loaded on first
 * use and again after {@link #reset()}.
 */
public class DB {
    public static final String DDL = "db/ddl.sql";
    private static Connection conn;

    /** Drops all data and tables; the DDL is loaded again on next use. */
    public static synchronized void reset() {
        if (conn != null) {
            try (Statement st = conn.createStatement()) {
                st.execute("DROP ALL OBJECTS");
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            close();
        }
    }

    private static void close() {
        try {
            conn.close();
        } catch (SQLException ignored) {
            // nothing to do
        }
        conn = null;
    }

    public static synchronized Connection connection() {
        if (conn == null) {
            try {
                conn = DriverManager.getConnection("jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1;MODE=MSSQLServer", "sa", "");
                Enumeration<URL> ddls = DB.class.getClassLoader().getResources(DDL);
                while (ddls.hasMoreElements()) {
                    try (InputStream in = ddls.nextElement().openStream(); Statement st = conn.createStatement()) {
                        for (String stmt : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                            if (!stmt.replaceAll("--[^\\n]*", "").trim().isEmpty()) {
                                st.execute(stmt);
                            }
                        }
                    }
                }
            } catch (SQLException | IOException e) {
                if (conn != null) {
                    close();
                }
                throw new IllegalStateException("stand-in database: " + e.getMessage(), e);
            }
        }
        return conn;
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object p = params[i];
            if (p instanceof java.util.Date && !(p instanceof java.sql.Date) && !(p instanceof java.sql.Timestamp)) {
                p = new java.sql.Timestamp(((java.util.Date) p).getTime());
            }
            ps.setObject(i + 1, p);
        }
        return ps;
    }

    public static synchronized <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    /** The whole result read into a data set; column labels in lower case. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            String[] names = new String[md.getColumnCount()];
            for (int i = 0; i < names.length; i++) {
                names[i] = md.getColumnLabel(i + 1).toLowerCase();
            }
            List<Row> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (int i = 0; i < names.length; i++) {
                    values.put(names[i], rs.getObject(i + 1));
                }
                rows.add(new Row(values));
            }
            return new DataSet(names, rows);
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }

    /** Runs a statement; returns the number of rows changed. */
    public static synchronized int update(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
        }
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        update(route, sql, params);
        return true;
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }
}
