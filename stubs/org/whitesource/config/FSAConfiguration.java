/*
 * Stand-in for the scanner library's configuration reader (outside code that can't be had here):
 * it reads the -c properties file, or tells why it could not.
 */
package org.whitesource.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import org.whitesource.config.utils.FSAConfigProperties;
import org.whitesource.utils.Pair;

public class FSAConfiguration {

    public static Pair<FSAConfigProperties, List<String>> readWithError(String configFilePath, CommandLineArgs args) {
        FSAConfigProperties properties = new FSAConfigProperties();
        List<String> errors = new LinkedList<>();
        try (InputStream inputStream = new FileInputStream(configFilePath)) {
            properties.load(inputStream);
        } catch (IOException | RuntimeException e) {
            errors.add("Error reading the configuration file " + configFilePath + ": " + e.getMessage());
        }
        return new Pair<>(properties, errors);
    }
}
