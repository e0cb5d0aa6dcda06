/*
 * Entry point that validates the command line, loads a properties setup file and runs the
 * multi-module effective usage analysis, ending the JVM with the runner's result. Control runs in
 * a fixed order: parse, check options, read properties, pick a logs folder, then build and run
 * ViaMultiModule. Every failed check calls System.exit at once rather than returning.
 * checkCommandLineParameters also rewrites the three required paths to absolute form and sets the
 * shared thresholdLogs flag, so it must run before the runner is constructed.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {

    private static final Logger logger;
    private static final String FSA_JAR_PATH = "-fsaJarPath";
    private static final String C_PARAMETER = "-c";
    private static final String X_MODULE_PATH = "-xModulePath";
    private static final String WHITESOURCE_LOGS = "Whitesource-Logs";
    private static final String DEPENDENCY_MANAGER_FILE_PATH = "DependencyManagerFilePath";
    private static final String LOGBACK_EUA_MULTI_MODULE_XML = "logback-EuaMultiModule.xml";
    private static final String DYNAMIC = "dynamic";
    private static final String THRESHOLD = "threshold";
    /**
     * Set to false only when statusDisplay is dynamic, and read once when ViaMultiModule is
     * constructed.
     */
    private static boolean thresholdLogs = true;

    //Accepted -ignoreEuaNotices values
    private static final String EUA_NOTICE_ALL = "ALL";
    private static final String EUA_NOTICE_INFO = "INFORMATIONAL";
    private static final String EUA_NOTICE_NONE = "NONE";

    static {
        // The property is set before the first LoggerFactory call so that logback loads this
        // configuration file. This is why logger is assigned in this block instead of at its
        // declaration, which would run first.
        System.setProperty("logback.configurationFile", LOGBACK_EUA_MULTI_MODULE_XML);
        logger = LoggerFactory.getLogger(Main.class);
    }

    public static void main(String[] args) {

        //Parse the command line arguments
        CommandLineArgs commandLineArgs = new CommandLineArgs();
        commandLineArgs.parseCommandLine(args);
        // Exits the JVM on the first invalid option, so the code below can rely on the three
        // required paths existing and being absolute.
        checkCommandLineParameters(commandLineArgs);

        //Load the properties from the setup file
        Properties properties = new Properties();
        // False means the file could not be read and the error is already logged; true with no
        // entries means it was read but holds no keys.
        if (getPropertiesFromSetupFile(commandLineArgs.getSetupFileName(), properties)) {
            if (properties.isEmpty()) {
                logger.error("The specified multi-module analysis setup file is empty. Effective Usage Analysis did not run.");
                System.exit(1);
            }
            else { //the setup file is not empty
                //Check if the logs path has been specified
                String logsFolder = commandLineArgs.logPath;

                //if the logs path has not been specified, then determine logs path
                if (StringUtils.isBlank(logsFolder)) {
                    // Falls back to a Whitesource-Logs folder under the setup file's
                    // DependencyManagerFilePath; an empty result means that folder could not be
                    // made.
                    logsFolder = createLogsDirectory(properties);
                }

                if (StringUtils.isNotEmpty(logsFolder)) {
                    ViaMultiModule viaMultiModule = new ViaMultiModule(commandLineArgs, thresholdLogs, properties, logsFolder);
                    // The runner's return value becomes the process exit code unchanged; -100 also
                    // gets a console line first.
                    int exitCode = viaMultiModule.runAllModules();
                    EuaNoticePrint(exitCode);
                    System.exit(exitCode);
                }
                else {
                    logger.error("Failed to create folder for logs. Effective Usage Analysis did not run.");
                    System.exit(1);
                }
            }
        }
        else {
            System.exit(1);
        }
    }

    private static void EuaNoticePrint(int exitCode) {
        // Only -100 prints the notice; every other code passes through silently.
        if (exitCode == -100) {
            System.out.println("Process finished with exit code [-100] EUA NOTICE");
        }
    }

    private static void checkCommandLineParameters(CommandLineArgs commandLineArgs) {
        String error = "The {} parameter is missing or invalid. Please specify the required value.";
        if (StringUtils.isEmpty(commandLineArgs.fsaJarPath)) {
            logger.error(error, FSA_JAR_PATH);
            System.exit(1);
        }
        else {
            // getFullFilePath exits itself when the file is missing, so this branch only ever
            // stores an absolute path.
            commandLineArgs.fsaJarPath = getFullFilePath(commandLineArgs.fsaJarPath);
        }

        if (StringUtils.isEmpty(commandLineArgs.getConfigFilePath())) {
            logger.error(error, C_PARAMETER);
            System.exit(1);
        }
        else {
            commandLineArgs.setConfigFilePath(getFullFilePath(commandLineArgs.getConfigFilePath()));
        }

        if (StringUtils.isEmpty(commandLineArgs.getSetupFileName())) {
            logger.error(error, X_MODULE_PATH);
            System.exit(1);
        }
        else {
            commandLineArgs.setSetupFileName(getFullFilePath(commandLineArgs.getSetupFileName()));
        }

        // Validate statusDisplay values
        if (commandLineArgs.statusDisplay.equals(DYNAMIC)) {
            thresholdLogs = false;
        }
        else if (!commandLineArgs.statusDisplay.equals(THRESHOLD)) {
            logger.warn("{} is not valid statusDisplay. Please choose dynamic or threshold.", commandLineArgs.statusDisplay);
            System.exit(1);
        }

        //If logPath is specified, make sure that it is valid
        if (StringUtils.isNotBlank(commandLineArgs.logPath)) {
            File file = new File(commandLineArgs.logPath);

            // A missing logPath is rejected rather than created, unlike the default folder, which
            // createLogsDirectory makes on demand.
            if (!file.exists()) {
                logger.error("Multi-module analysis could not determine the specified logPath for projects. Please review the specified logPath parameter value.");
                System.exit(1);
            }

            //Check if write permissions are available for the specified path
            if (!file.canWrite()) {
                logger.error("Logs cannot be saved to the the specified logPath using the current write permissions. Please review the specified logPath and related access permissions.");
                System.exit(1);
            }
        }

        if (StringUtils.isNotBlank(commandLineArgs.numOfProcesses)){
            // A non-numeric value surfaces as a NumberFormatException from parseInt rather than as
            // the logged error.
            int numberOfProcesses = Integer.parseInt(commandLineArgs.numOfProcesses);
            if (numberOfProcesses < 2 || numberOfProcesses > 8) {
                logger.error("-numProcesses is not valid, valid values are between 2 to 8 inclusive.");
                System.exit(1);
            }
        }

        if (StringUtils.isNotBlank(commandLineArgs.processMemoryAllocation)) {
            float processMemoryAllocation = Float.parseFloat(commandLineArgs.processMemoryAllocation);
            if (processMemoryAllocation < 1 ) {
                logger.error("-processMemoryAllocation is not valid (Note: value is given in GigaBytes), minimum value is 1G (1).");
                System.exit(1);
            }
        }

        if (StringUtils.isNotBlank(commandLineArgs.ignoreEuaNotices) &&
                !isValidIgnoreEuaNotices(commandLineArgs.ignoreEuaNotices)) {
            logger.error("-ignoreEuaNotices is not valid, \"all\", \"none\" or \"inofrmational\".");
            System.out.println("Process finished with exit code -200");
            // This check exits with -200 instead of 1 and prints a matching console line.
            System.exit(-200);
        }
    }

    private static boolean isValidIgnoreEuaNotices(String ignoreEuaNotices) {
        // Upper-casing first lets inputs such as all, None or informational match the constants.
        ignoreEuaNotices = ignoreEuaNotices.toUpperCase();
        return  ignoreEuaNotices.equals(EUA_NOTICE_ALL) || ignoreEuaNotices.equals(EUA_NOTICE_INFO) || ignoreEuaNotices.equals(EUA_NOTICE_NONE);
    }

    private static boolean getPropertiesFromSetupFile(String setupFilePath, Properties properties) {
        // try-with-resources closes the stream whether load succeeds or throws; a missing file
        // reaches the catch as FileNotFoundException, a subclass of IOException.
        try (FileInputStream inputStream = new FileInputStream(setupFilePath)) {
            properties.load(inputStream);
            return true;
        }
        catch (IOException e) {
            logger.error("The file specified for storing multi-module analysis results is invalid. Please specify a valid filename");
            return false;
        }
    }

    private static String createLogsDirectory(Properties properties)
    {
        // With DependencyManagerFilePath=/work/app and a Unix separator this gives
        // /work/app/Whitesource-Logs; if the key is absent, string concatenation puts the text
        // null in place of the prefix.
        String logsFolder = properties.getProperty(DEPENDENCY_MANAGER_FILE_PATH) + File.separator + WHITESOURCE_LOGS;
        File folder = new File(logsFolder);
        if (!folder.exists()) {
            // mkdir creates only the last level, so a missing parent makes it fail and null is
            // returned; an already existing folder is reused as is.
            if (!folder.mkdir()) {
                logsFolder = null;
            }
        }
        return logsFolder;
    }

    private static String getFullFilePath(String path) {
        File file = new File(path);
        // Exits instead of returning, so every caller gets the absolute path of an existing file.
        if (!file.exists()) {
            logger.error("Effective usage analysis could not run, the file {} does not exists.", path);
            System.exit(1);
        }
        return file.getAbsolutePath();
    }
}
