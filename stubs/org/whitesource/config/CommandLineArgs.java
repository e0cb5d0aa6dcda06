/*
 * Stand-in for the scanner library's command-line base class (outside code that can't be had
 * here): only the options that the multi-module CommandLineArgs reads, and the parse call.
 */
package org.whitesource.config;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;

public class CommandLineArgs {

    @Parameter(names = "-c", description = "path to the scanner's configuration file")
    protected String configFilePath = null;
    @Parameter(names = "-xModulePath", description = "path to the multi-module setup file")
    protected String xModulePath = null;
    @Parameter(names = "-viaDebug", description = "any value turns on the scans' debug output")
    protected String viaDebug = null;
    @Parameter(names = "-userKey", description = "user key handed to each scan")
    protected String userKey = null;
    @Parameter(names = "-apiKey", description = "organisation API key handed to each scan")
    protected String apiKey = null;

    /**
     * Parses the arguments into this object, with the options of its subclass.
     */
    public void parseCommandLine(String[] args) {
        JCommander.newBuilder().addObject(this).build().parse(args);
    }
}
