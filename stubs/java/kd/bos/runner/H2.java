/*
 * Stand-in host: the one in-memory H2 database behind DB and the DBRoutes, created from every
 * schema.sql on the class path (the product's tables and the platform's).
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
import java.util.Enumeration;

public final class H2 {
    private static Connection connection;
    private static int generation;

    private H2() {
    }

    public static synchronized Connection connection() {
        if (connection == null) {
            try {
                connection = DriverManager.getConnection("jdbc:h2:mem:host" + (++generation) + ";MODE=MySQL;DB_CLOSE_DELAY=-1");
                Enumeration<URL> schemas = H2.class.getClassLoader().getResources("schema.sql");
                while (schemas.hasMoreElements()) {
                    try (InputStream in = schemas.nextElement().openStream(); Statement st = connection.createStatement()) {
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
