/*
 * Stand-in host: the one in-memory H2 database behind DB and the DBRoutes, created from the
 * platform's tables (stubs/schema.sql on the class path) and every schema.sql (the product's).
 */
package kd.bos.runner;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;

public final class H2 {
    private static Connection connection;
    private static int generation;

    private H2() {
    }

    public static synchronized Connection connection() {
        if (connection == null) {
            try {
                connection = DriverManager.getConnection("jdbc:h2:mem:host" + (++generation) + ";MODE=MySQL;DB_CLOSE_DELAY=-1");
                List<URL> schemas = Collections.list(H2.class.getClassLoader().getResources("stubs/schema.sql"));
                schemas.addAll(Collections.list(H2.class.getClassLoader().getResources("schema.sql")));
                for (URL schema : schemas) {
                    try (InputStream in = schema.openStream(); Statement st = connection.createStatement()) {
                        for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";\\s*\\n")) {
                            if (!sql.isBlank()) {
                                st.execute(sql);
                            }
                        }
                    }
                }
            } catch (SQLException | IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return connection;
    }

    public static synchronized void reset() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                // a closed database is what is wanted
            }
            connection = null;
        }
    }
}
