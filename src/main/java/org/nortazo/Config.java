/*
 * Holds the program's settings, each read from a Properties object under a "nortazo." key and
 * falling back to a built-in default when the key is absent. The no-argument constructor calls
 * init with empty properties, so every setting starts at its default. The keystore and prefix-map
 * paths become absolute through addAbsolutePath, which looks in the config directory as a
 * fallback, so setConfigDir has to be called before init for that directory to be used. The prefix
 * mapping is read from the map file on first request and cached in this instance.
 */
package org.nortazo;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.hp.hpl.jena.util.FileManager;
import com.hp.hpl.jena.util.FileUtils;

import java.io.File;
import java.util.Properties;
import java.util.logging.Logger;

public class Config {
        
    private String dbUrl;
    private String dbUser;
    private String dbPass;
    private String dbDriver;
    private String keystoreLocation;
    private String keystorePass;
    private String serverCertName;
    private String serverCertPass;
    private String dereferencingPrefix;
    private String dereferencingEndpoint;
    private String prefixMapFile;
    
    /**
     * Used only by addAbsolutePath, so it affects paths resolved by later init calls and leaves
     * paths already resolved unchanged.
     */
    private String configDir; 
    
    /**
     * Null until getPrefixMap first runs, and never reset after that.
     */
    private PrefixMapping prefixMapping = null;
    
    private static String KEY_PREFIX = "nortazo.";
    
    private static Logger log = Logger.getLogger( "Config" );

    public Config() {
        configDir = ".";
        // At this point configDir is ".", so relative file defaults resolve against the working
        // directory.
        init(new Properties());
    }
    
    public void init(Properties properties) {
        
        dbUrl = properties.getProperty(KEY_PREFIX + "db.url", "jdbc:mysql://localhost/nortazo");
        dbUser = properties.getProperty(KEY_PREFIX + "db.user", "nortazo");
        dbPass = properties.getProperty(KEY_PREFIX + "db.pass", "nortazo");     
        dbDriver = properties.getProperty(KEY_PREFIX + "db.driver", "com.mysql.jdbc.Driver");
        
        keystoreLocation = addAbsolutePath(properties.getProperty(KEY_PREFIX + "cert.keystore.location", "peldskeystore.jks"));  
        keystorePass = properties.getProperty(KEY_PREFIX + "cert.keystore.pass", "nortazo");  
        serverCertName = properties.getProperty(KEY_PREFIX + "cert.server.name", "nortazo");
        serverCertPass = properties.getProperty(KEY_PREFIX + "cert.server.pass", "nortazo");
        
        // The default is an empty prefix.
        dereferencingPrefix = properties.getProperty(KEY_PREFIX + "dereferencing.prefix", "");
        dereferencingEndpoint = properties.getProperty(KEY_PREFIX + "dereferencing.endpoint", "https://localhost:8443/nortazo/query");     
        
        prefixMapFile = addAbsolutePath(properties.getProperty(KEY_PREFIX + "prefixes.map", "prefixes.n3"));
    }
    
    /**
     * Uses the path as given if it exists, otherwise joins it to the config directory; e.g.
     * "prefixes.n3" missing from the working directory with configDir "/etc/nortazo" gives
     * "/etc/nortazo/prefixes.n3". The joined path is returned whether or not that file exists.
     */
    private String addAbsolutePath(String file) {
        File f = new File(file);
        if (!f.exists()) {
            f = new File(getConfigDir() + File.separator + file);
        }       
        return f.getAbsolutePath();
    }

    public PrefixMapping getPrefixMap() {

        // A cached mapping is returned even if it was built from a failed read, so a later call
        // does not retry the file.
        if (prefixMapping != null) return prefixMapping;
        
        String mapFile = getPrefixMapFile();
        log.info("Using prefix map " + mapFile);

        Model model = ModelFactory.createDefaultModel();
        // The language comes from the file extension, with N3 used when the extension gives no
        // answer.
        String lang = FileUtils.guessLang(mapFile, "N3");
        try {
            FileManager.get().readModel(model, mapFile, lang) ;
        } catch (Exception e) {
            // A failed read leaves the model empty, so the mapping built below has no prefixes
            // instead of the call throwing.
            log.warning("Failed to use prefix map " + mapFile);
        } 
        
        PrefixMapping pm = PrefixMapping.Factory.create();
        // Only the namespace prefixes of the model are kept; its statements are discarded.
        pm.setNsPrefixes( model.getNsPrefixMap()  ) ;
        prefixMapping = pm;
        return pm;
    }
    
    public void setConfigDir(String dir) {
        configDir = dir;
    }

    public String getDbUrl() {
        return dbUrl;
    }

    public String getDbUser() {
        return dbUser;
    }

    public String getDbPass() {
        return dbPass;
    }
    
    public String getDbDriver() {
        return dbDriver;
    }

    public String getServerCertName() {
        return serverCertName;
    }

    public String getServerCertPass() {
        return serverCertPass;
    }
    
    public String getKeystoreLocation() {
        return keystoreLocation;
    }
    
    public String getKeystorePass() {
        return keystorePass;
    }

    public String getDereferencingPrefix() {
        return dereferencingPrefix;
    }
    
    public String getDereferencingEndpoint() {
        return dereferencingEndpoint;
    }

    public String getConfigDir() {
        return configDir;
    }

    public String getPrefixMapFile() {
        return prefixMapFile;
    }
    
}
