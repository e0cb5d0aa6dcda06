/*
 * Stand-in for the scanner library's configuration properties (outside code that can't be had
 * here): the loaded key/value pairs of the -c file.
 */
package org.whitesource.config.utils;

import java.util.Properties;

public class FSAConfigProperties extends Properties {
}
