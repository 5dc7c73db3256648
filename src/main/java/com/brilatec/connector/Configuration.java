package com.brilatec.connector;

import com.brilatec.connector.util.ConnectorConfiguration;

import java.io.File;

/**
 *
 * Leverage a reference properties file in order to populate runtime connector properties, to be
 * referenced in a root document of test environment
 */
public class Configuration {

    /**
     * Retreives a bound connector instance based on configuration identified by system property :
     * txtr.connector.configuration.
     * 
     * @return a connect instance of connector
     * @throws Exception
     */
    public static Connector configure() throws Exception {
        Connector connector;

        // The system property overrides the default file whenever it is set.
        String f = System.getProperty("txtr.connector.configuration");
        if (f != null) {
            final File file = new File(f);
            // Printing the absolute path shows which file was used when the working directory is
            // wrong.
            System.out.println("Loading connector configuration from " + file.getAbsolutePath());
            connector = ConnectorConfiguration.configure(file);
        } else {
            // Relative path, resolved against the working directory, so the fallback only finds
            // the file when run from the project root.
            final File file = new File("src/test/resources/connector-configurations/connector-live.json");

            System.out.println("Loading connector configuration from " + file.getAbsolutePath());
            connector = ConnectorConfiguration.configure(file);
        }

        return connector;
    }
}
