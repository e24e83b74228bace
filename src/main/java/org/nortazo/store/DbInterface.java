package org.nortazo.store;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.nortazo.Config;
import org.nortazo.rules.RuleException;

/**
 * This class offers an abstraction to abstract the connection details from anyone using the triplestore.
 * Rather than offering the ability to load and save triples in a particular format, chose to offer a means of providing a Connection
 * object. That way other Jena methods for example the SPARQL querying can be used.
 */
public abstract class DbInterface
{
	/**
	 * Connection and config are static, so every store subclass shares one connection and the
	 * config set by any instance.
	 */
	private static Connection connection = null;
	private static Config config = null;
    
    public Connection getConnection()
    {
        // A null connection is created lazily; config must have been set through setConfig before,
        // or createConnection fails.
        if (connection == null)
        {
            createConnection();
        }

        try
        {
            // If isClosed throws, the possibly broken connection is still returned.
            if (connection.isClosed())
            {
                // create a new connection
                createConnection();
            }

            // otherwise we have an open connection
        }
        catch (SQLException ex)
        {
            // ignored, the existing connection is returned
        }

        return connection;
    }
    
    /**
     * Does nothing; the shared connection is kept open.
     */
    public void closeConnection()
    {
    }

    /**
     * Creates the shared static connection from the configured driver, url and credentials.
     * The connection is created when it is null or closed and is never closed here.
     */
    private void createConnection()
    {
        String url = config.getDbUrl();
        String username = config.getDbUser();
        String password = config.getDbPass();
        String driverClass = config.getDbDriver();

        try
        {
            // Loading the driver class registers it with DriverManager for older JDBC drivers.
            Class.forName(driverClass);
        }
        catch (ClassNotFoundException ex)
        {
            String err = "Could not find SQL connector " + driverClass;
            throw new RuleException(err, ex);
        }

        try
        {
            connection = DriverManager.getConnection(url, username, password);
        }
        catch (SQLException ex)
        {
            String err = "Could not create SQL connection to " + url;
            throw new RuleException(err, ex);
        }
    }
    
    public void setConfig(Config config) {
        // This writes the static field, so it changes the config for all instances.
        DbInterface.config = config;
    }

    public Config getConfig() {
        return config;
    }
}
