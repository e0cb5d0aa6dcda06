/*
 * Runs an external analyzer as one `java -jar` process per module listed in a setup properties
 * file, then reports how each run ended. The constructor reads the command-line options and works
 * out the per-process heap size. When a capture mode is given, it also asks a remote API for the
 * product's existing project names. `runAllModules` turns each numbered
 * ProjectFolderPath/AppPath/altName key group into a `ModuleDetails` and a command line. It then
 * runs the resulting `ExecuteFSA` tasks in a pool or one after another, and afterwards prints
 * non-[EUA000] codes and unfinished modules to the console and to a timestamped log file. The
 * tasks share `modules`, `consoleOutput` and `executorConsoleManager`, so all three must exist
 * before any task starts.
 */
import com.google.common.base.Strings;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.whitesource.config.FSAConfiguration;
import org.whitesource.config.utils.FSAConfigProperties;
import org.whitesource.utils.HttpApiQuery;
import org.whitesource.utils.HttpApiQueryType;
import org.whitesource.utils.Pair;
import org.whitesource.utils.WssProxy;

public class ViaMultiModule {
    private static final String LOGS = "Logs";
    private static final String JAVA = "java";
    private static final String JAR = "-jar";
    private static final String MINIMUM_MEMORY = "-Xms256m";
    /**
     * Static and not final: `setMaximumMemory` fills it with the `-Xmx` flag before any command
     * list is built, and every instance shares the value.
     */
    private static String MAXIMUM_MEMORY ;
    private static final String PROJECT = "-project";
    private static final String G1_GARBAGE_COLLECTOR = "-XX:+UseG1GC";
    private static final String C_PARAMETER = "-c";
    private static final String TXT = ".txt";
    private static final String DASH = "-";
    private static final String SPACE=" ";
    private static final String EMPTY_STRING = "";
    /**
     * Refresh delay in seconds handed to `ExecutorConsoleManager`; threshold logging refreshes
     * every 60 seconds instead of every 10.
     */
    private static final int DELAY_SECONDS_DYNAMIC_MODE = 10;
    private static final int DELAY_SECONDS_THRESHOLD_MODE = 60;
    private static final String ALT_NAME = "altName";
    private static final String USER_KEY = "userKey";
    private static final String API_KEY = "apiKey";
    private static final String GET_ALL_PRODUCTS = "getAllProducts";
    private static final String MESSAGE = "message";
    private static final String SUCCESS = "success";
    private static final String DATA = "data";
    private static final String PRODUCT_NAME = "productName";
    private static final String PRODUCT_TOKEN = "productToken";
    private static final String GET_ALL_PROJECTS = "getAllProjects";
    private static final String PRODUCTS = "products";
    private static final String PROJECTS = "projects";
    private static final String PROJECT_NAME = "projectName";
    private static final String NEW_PREFIX = "new_";
    private static final String VIA_DEBUG_PARAMETER = "-viaDebug";
    private static final String VIA_MODE_PARAMETER = "-euaMode";
    private static final String VIA_PRODUCT_NAME_PARAMETER = "-product";
    private static final String USER_KEY_PARAMETER = "-userKey";
    private static final String API_KEY_PARAMETER = "-apiKey";
    private static final String MEM_ALLOC_DEFAULT = "DEFAULT";
    private static final String MEM_ALLOC_MAXIMIZE = "MAXIMIZE";
    private static final String IGNORE_EUA_NOTICES = "-ignoreEuaNotices";
    private static final String EUA_NOTICE_ALL = "ALL";
    private static final String EUA_NOTICE_INFO = "INFORMATIONAL";
    private static final String EUA_NOTICE_NONE = "NONE";
    private static final String EUA_LOG_FILE_NAME_PREFIX = "xModuleAnalyzerLog_";
    private static final String TXT_EXTENSION = ".txt";
    private static final String EUA_SUCCESS_CODE = "[EUA000]";
    private static final String DATE_PATTERN = "ddMMyyyy_hhmmss";
    private static final String COLON = ":";
    private static final String SEMI_COLON = ";";
    private static final String EXIT_CODE_SUCCESS ="SUCCESS";




    /**
     * Modules in the order they were accepted; duplicate names are removed while loading, and the
     * console table and the failed-module summary both read this collection.
     */
    private Collection<ModuleDetails> modules = new LinkedList<>();
    private String fsaJarPath;
    private String fsaConfigFilePath;
    private Properties propertiesSetupFile;
    private String logsFolder;
    private ConsoleOutput consoleOutput;
    private ExecutorConsoleManager executorConsoleManager;
    private boolean thresholdLogs;
    private final Logger logger = LoggerFactory.getLogger(ViaMultiModule.class);
    private String viaDebug;
    private String viaMode;
    private String productName;
    private String userKey;
    private String apiKey;

    private CaptureMode captureMode;
    /**
     * Created only when a capture mode is given and filled by `getProjectsList`; `runAllModules`
     * reads it only when `captureMode` is NEW, which implies it was created.
     */
    private List<String> projectsList;
    private boolean runInParallel;
    private int numberOfProcesses;
    /**
     * Heap size per process in gigabytes, as `setMaximumMemory` shows: whole values become a `G`
     * flag and fractions are converted to megabytes.
     */
    private float processMemoryAllocation;
    /**
     * Total heap budget across all processes; -1 marks the DEFAULT keyword.
     */
    private float EuaMaxTotalMemAlloc;
    /**
     * When false, commands get no `-Xms`/`-Xmx` flags and `setMaximumMemory` does nothing.
     */
    private boolean isMemoryAllocated;
    private String ignoreEuaNotices;
    /**
     * Path of the summary log file, set by `printxModuleAnalyzerLog` and later appended to by
     * `printFailedModulesToConsole`.
     */
    private String logFileStr;


    /**
     * Capture-mode lookups, which make remote calls, happen here during construction. Note that
     * `numberOfProcesses` is set before `setEuaMaxTotalMemAlloc` reads it. For example, MAXIMIZE
     * with the default 8 processes gives a total of 24, and with no per-process value given that
     * becomes 24/8 = 3 GB each.
     */
    public ViaMultiModule(CommandLineArgs commandLineArgs, boolean thresholdLogs, Properties propertiesSetupFile,
                          String logsFolder) {
        this.fsaJarPath = commandLineArgs.fsaJarPath;
        this.fsaConfigFilePath = commandLineArgs.getConfigFilePath();
        this.propertiesSetupFile = propertiesSetupFile;
        this.logsFolder = logsFolder;
        this.thresholdLogs = thresholdLogs;
        // Any non-empty debug value, whatever its text, is passed on to child processes as "true".
        this.viaDebug = commandLineArgs.getViaDebug() != null && !commandLineArgs.getViaDebug().isEmpty() ? "true" : "false";
        this.viaMode = commandLineArgs.mode;
        this.productName = commandLineArgs.productName;
        this.userKey = commandLineArgs.getUserKey();
        this.apiKey = commandLineArgs.getApiKey();
        if (commandLineArgs.captureMode != null ) {
            this.projectsList = new LinkedList<>();
            getCaptureModeData(commandLineArgs);
        }
        // Defaults are parallel runs and 8 processes. `Boolean.valueOf` treats any text other than
        // "true" (ignoring case) as false, and `parseInt` throws on non-numeric input.
        this.runInParallel = commandLineArgs.getRunInParallel() == null? true : Boolean.valueOf(commandLineArgs.getRunInParallel());
        this.numberOfProcesses = commandLineArgs.getNumberOfProcesses() == null? 8 : Integer.parseInt(commandLineArgs.getNumberOfProcesses());

        if (commandLineArgs.getEuaMaxTotalMemAlloc() != null){
            setEuaMaxTotalMemAlloc(commandLineArgs.getEuaMaxTotalMemAlloc() );
        }
        // When both a per-process value and a total are given, they must match exactly. For
        // example, 2 × 8 = 16 passes with a total of 16 but exits with -200 for a total of 15. A
        // DEFAULT total always fails this check, because -1 is excluded.
        if (commandLineArgs.getProcessMemoryAllocation() != null){
            this.isMemoryAllocated = true;
            this.processMemoryAllocation =  Float.parseFloat(commandLineArgs.getProcessMemoryAllocation() );
            if (commandLineArgs.getEuaMaxTotalMemAlloc() != null){
                this.processMemoryAllocation = extractProcessMemoryAllocation();
                if (processMemoryAllocation == -200){
                    logger.error("-processMemoryAllocation and -EuaTotalMaxAlloc are not correspond to each other. please try again..");
                    logger.error("Process finished with exit code 0 {}" , -200 );
                    System.exit(-200);
                }
            }
        }else{
            // Without a per-process value, a numeric or MAXIMIZE total is split evenly; for
            // example, a total of 20 over 8 processes gives 2.5 each.
            if (commandLineArgs.getEuaMaxTotalMemAlloc() != null && !commandLineArgs.getEuaMaxTotalMemAlloc().toUpperCase().equals(MEM_ALLOC_DEFAULT) ){
                this.processMemoryAllocation = EuaMaxTotalMemAlloc / numberOfProcesses;
                this.isMemoryAllocated = true;
            }
        }
        // The value is lowercased here while the default stays uppercase;
        // `printxModuleAnalyzerLog` compares it uppercased, so the case the user types does not
        // matter.
        if (commandLineArgs.getIgnoreEuaNotices() != null){
            ignoreEuaNotices = commandLineArgs.getIgnoreEuaNotices().toLowerCase();
        }else {
            ignoreEuaNotices = EUA_NOTICE_ALL;
        }
    }

    /**
     * Keywords match case-insensitively: DEFAULT maps to -1 and MAXIMIZE to 3 per process. Any
     * other text must parse as a float, or `parseFloat` throws.
     */
    private void setEuaMaxTotalMemAlloc(String inputValue) {
        if (inputValue.toUpperCase().equals(MEM_ALLOC_DEFAULT) ){
            EuaMaxTotalMemAlloc = -1;
        }else if (inputValue.toUpperCase().equals(MEM_ALLOC_MAXIMIZE) ){
            EuaMaxTotalMemAlloc = numberOfProcesses *3;
        }
        else{
            EuaMaxTotalMemAlloc = Float.parseFloat(inputValue);
        }
    }

    /**
     * Returns the current per-process value when it times the process count equals the total, and
     * otherwise the -200 sentinel that the constructor exits on. The comparison is exact float
     * equality.
     */
    private float extractProcessMemoryAllocation() {
        if (EuaMaxTotalMemAlloc != -1 && (processMemoryAllocation* numberOfProcesses) == EuaMaxTotalMemAlloc ){
            return processMemoryAllocation ;
        }else{
            System.out.println("Process finished with exit code " + -200);
            return -200;
        }
    }

    /**
     * Returns the exit code from `printxModuleAnalyzerLog`, which is 0 or -100. It blocks until
     * every module task has finished.
     */
    public int runAllModules() {
        String  projectFolderPathProperty = "ProjectFolderPath"  ;
        String appPathProperty = "AppPath";
        // The pool is created even when runs are sequential; in that case it is never used.
        ExecutorService executorService = Executors.newWorkStealingPool(numberOfProcesses);
        Collection<ExecuteFSA> threadsCollection = new LinkedList<>();
        int maxModuleNameLength = -1;
        int counter = 1;
        String error =EMPTY_STRING;
        int exitCode = 0 ;
        // Must run before the loop, because the memory-flag command lists read `MAXIMUM_MEMORY`.
        setMaximumMemory();
        Collection<String> duplicatedNames = new LinkedList<>();
        // Keys come from the `Properties` key set, which has no guaranteed order, so modules are
        // not necessarily visited in their numeric order.
        List<Object> keysList = propertiesSetupFile.keySet().stream().filter(o -> ((String) o).startsWith(projectFolderPathProperty)).collect(Collectors.toList());
        LinkedList<String> paramsList = null;
        for (Object keyObject : keysList) {
            String key = (String) keyObject;
            // The suffix ties the key group together; for example, "ProjectFolderPath3" yields
            // "3", so the loop reads "AppPath3" and "altName3".
            String suffixNum = key.substring(projectFolderPathProperty.length());
            String appPathWithNum = appPathProperty + suffixNum;
            //validate appPath !!
            if (!propertiesSetupFile.containsKey(appPathWithNum)){
                error = "NOTE: detected invalid or missing entries will not be processed."  + System.lineSeparator();
                continue;
            }
            String directory = propertiesSetupFile.getProperty(key);
            String appPath = propertiesSetupFile.getProperty(appPathWithNum);
            if (StringUtils.isNotEmpty(directory)) {
                // fix new column in capture new mode
                String origName = propertiesSetupFile.getProperty(ALT_NAME + suffixNum);
                // In NEW capture mode, a name that already exists remotely gets the "new_" prefix;
                // for example, altName "core" becomes "new_core".
                String prefix = captureMode==CaptureMode.NEW && projectsList.contains(origName) ?  NEW_PREFIX : EMPTY_STRING ;
                String moduleName =  prefix + origName;
                // The longest name is tracked so that `fixModulesNameAndIndex` can pad every name
                // to the same width for the table.
                if (moduleName.length() > maxModuleNameLength){
                    maxModuleNameLength = moduleName.length();
                }
                DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
                Date date = new Date();
                // Per-module log path in the form
                // `<logsFolder>/<yyyyMMdd-HHmmss>-<moduleName>Logs.txt`.
                String logFileName = logsFolder + File.separator + dateFormat.format(date) + DASH + moduleName + LOGS + TXT;
                ModuleDetails moduleDetails;
                if (thresholdLogs) {
                    moduleDetails = new ModuleDetailsThreshold(directory, appPath, moduleName, logFileName, counter);
                } else {
                    moduleDetails = new ModuleDetails(directory, appPath, moduleName, logFileName, counter);
                }

                boolean duplicates = modules.removeIf(m -> m.getModuleName().equals(moduleName));
                if (!duplicates && !duplicatedNames.contains(moduleName)) {
                    modules.add(moduleDetails);
                    // An empty AppPath value still adds the module to the table, but it is marked
                    // failed at once, with its logs and finish lines written and no task created.
                    if (StringUtils.isNotEmpty(appPath)) {
                        if(isMemoryAllocated){
                            // The two command lists differ only in the `-Xms256m` and `-Xmx`
                            // flags.
                            paramsList = new LinkedList<>(Arrays.asList(JAVA, G1_GARBAGE_COLLECTOR, MINIMUM_MEMORY, MAXIMUM_MEMORY, JAR, fsaJarPath, PROJECT, moduleName, C_PARAMETER, fsaConfigFilePath,"-appPath",appPath, "-d", directory ,IGNORE_EUA_NOTICES ,ignoreEuaNotices,VIA_DEBUG_PARAMETER,viaDebug));
                        } else{
                            paramsList = new LinkedList<>(Arrays.asList(JAVA, G1_GARBAGE_COLLECTOR, JAR, fsaJarPath, PROJECT, moduleName, C_PARAMETER, fsaConfigFilePath,"-appPath",appPath, "-d", directory ,IGNORE_EUA_NOTICES ,ignoreEuaNotices,VIA_DEBUG_PARAMETER,viaDebug));
                        }
                        // Mode, product name and keys are appended only when set; the keys are
                        // also skipped when blank.
                        if(viaMode != null){
                            paramsList.add(VIA_MODE_PARAMETER);
                            paramsList.add(viaMode);
                        }

                        if(productName != null){
                            paramsList.add(VIA_PRODUCT_NAME_PARAMETER);
                            paramsList.add(productName);

                        }
                        if(StringUtils.isNotBlank(userKey)){
                            paramsList.add(USER_KEY_PARAMETER);
                            paramsList.add(userKey);

                        }
                        if(StringUtils.isNotBlank(apiKey)){
                            paramsList.add(API_KEY_PARAMETER);
                            paramsList.add(apiKey);
                        }

                        // The task gets its own copy of the arguments as an array, so the next
                        // loop pass creating a new list cannot affect it.
                        threadsCollection.add(new ExecuteFSA(directory, paramsList, moduleDetails));
                    }else{
                        error = "NOTE: detected invalid or missing entries will not be processed." + System.lineSeparator();
                        moduleDetails.setScanStatus(ScanStatus.FAILURE);
                        moduleDetails.setProgressThreshold(ProgressThreshold.FAILED);

                        moduleDetails.getEuaLogs().add("Effective Usage Analysis could not run for the following directory: " + directory + ". Please fill the field " + appPathWithNum);
                        moduleDetails.getFsaLogs().add("FSA didn't run.");
                        moduleDetails.writeLogs(moduleDetails.getEuaLogs());
                        moduleDetails.setDurationTime("00:00:00");
                        moduleDetails.writeFinishLines();
                    }
                } else {
                    duplicatedNames.add(moduleName);
                    logger.warn("{} is duplicated; removing entries using this alternative-name",moduleName);
                    threadsCollection.removeIf(executeFSA -> executeFSA.moduleDetails.getModuleName().equals(moduleName));
                }
            }else if (StringUtils.isEmpty(directory)) {
                logger.warn("Please fill the field {}. Skip this directory",key);
            }
            // Incremented for each key that has a matching AppPath key, including empty
            // directories and duplicates, so counters can skip numbers; `fixModulesNameAndIndex`
            // later renumbers the kept modules 1..n.
            counter++;
        }

        // Padding must happen before the console output is built, because the table prints these
        // names.
        fixModulesNameAndIndex(maxModuleNameLength);
        if(thresholdLogs){
            consoleOutput = new ConsoleOutputThreshold(modules,error);
            executorConsoleManager = new ExecutorConsoleManager(consoleOutput, DELAY_SECONDS_THRESHOLD_MODE);
        }else {
            consoleOutput = new ConsoleOutput(modules,error);
            executorConsoleManager = new ExecutorConsoleManager(consoleOutput, DELAY_SECONDS_DYNAMIC_MODE);
        }
        // The first table is printed and the periodic refresh started before any task runs, so the
        // tasks' progress updates appear live.
        consoleOutput.firstTablePrint();
        executorConsoleManager.execute();

        runThreadCollection(executorService, threadsCollection);
        // Order matters here. This call sets `logFileStr` and writes the code summary first, and
        // `printFailedModulesToConsole` then appends to that same file.
        exitCode = printxModuleAnalyzerLog(threadsCollection);

        printFailedModulesToConsole(threadsCollection);
        return exitCode;
    }




    /**
     * Sets `logFileStr` before any early return, because `printFailedModulesToConsole` always uses
     * it. With notices ignored as ALL, it returns 0 and writes nothing. A single task is reported
     * to the console only. Otherwise it collects, per module, each non-[EUA000] code from the
     * module's EUA logs.
     */
    private int printxModuleAnalyzerLog(Collection<ExecuteFSA> threadsCollection) {
        logFileStr = Paths.get(logsFolder,EUA_LOG_FILE_NAME_PREFIX +
                new SimpleDateFormat(DATE_PATTERN).format(new Date())+TXT_EXTENSION).toAbsolutePath().toString();
        if (ignoreEuaNotices.toUpperCase().equals(EUA_NOTICE_ALL) ){
           return 0;
        }
        if (threadsCollection.size() == 1){
            return extractOneThreadExitCode(threadsCollection);
        }
        HashMap<String,List<String>> euaExitCodeMap = new HashMap<>();
        HashMap<String,String> codeRelatedTextMap = new HashMap<>();
        boolean isEuaNotice = false;
        StringBuilder stringBuilder = new StringBuilder();
        for (ExecuteFSA thread : threadsCollection) {
           if (isEuaNotice(thread)) {
               if(!isEuaNotice){
                   isEuaNotice = true;
               }
               String moduleName = thread.moduleDetails.getModuleName().trim();
               int moduleNumber = thread.moduleDetails.index;
               List<String> euaExitCodes = new LinkedList<>();
               for (String euaLogLine : thread.moduleDetails.getEuaLogs()) {
                  // The code is the last bracketed part of the line. For example, "x [EUA012] disk
                  // low" gives "[EUA012]", with " disk low" as its text.
                  if (euaLogLine.contains("[EUA")){
                     int startIndex = euaLogLine.lastIndexOf("[");
                     int endIndex = euaLogLine.lastIndexOf("]")+1;
                     String exitCode = euaLogLine.substring(startIndex,endIndex);
                     String codeRelatedText = euaLogLine.substring(endIndex);
                     if(!exitCode.equals(EUA_SUCCESS_CODE) ){
                        euaExitCodes.add(exitCode);
                        // Keyed by code alone, so when several modules report the same code, the
                        // text last seen is printed for all of them.
                        codeRelatedTextMap.put(exitCode,codeRelatedText);
                     }
                  }
               }
               if(!euaExitCodes.isEmpty()){
                  // The key is "trimmedName:index"; it is split back at the first colon when the
                  // file is written.
                  euaExitCodeMap.put(moduleName+COLON+moduleNumber,euaExitCodes);
               }
           }
        }
        // When every module logged the success line, the result is 0 and no file is created.
        if (!isEuaNotice){
            return 0;
        }

        FileWriter fileWriter = null;
        BufferedWriter bufferWriter = null;
        try  {
             fileWriter = new FileWriter(logFileStr);
             bufferWriter = new BufferedWriter(fileWriter);

           // `HashMap` iteration means module lines need not appear in index order.
           for (String moduleNameAndIndex : euaExitCodeMap.keySet()) {
              String moduleName = moduleNameAndIndex.substring(0,moduleNameAndIndex.indexOf(":"));
              String moduleIndex = moduleNameAndIndex.substring(moduleNameAndIndex.indexOf(":")+1);
              if(euaExitCodeMap.get(moduleNameAndIndex) != null ){
                 stringBuilder.append("MODULE(" + moduleIndex+ "): " + moduleName);
                 for (String moduleEuaLog : euaExitCodeMap.get(moduleNameAndIndex)) {
                    String codeRelatedText = codeRelatedTextMap.get(moduleEuaLog);
                    stringBuilder.append(", " + moduleEuaLog+ " " +codeRelatedText);
                 }
                 stringBuilder.append(SEMI_COLON + "\n");
              }
           }
           if (stringBuilder.length() != 0) {
              bufferWriter.write("All non [EUA000] return code:");
              bufferWriter.newLine();
              bufferWriter.write("=============================");
              bufferWriter.newLine();
              System.out.println("\n"+"All non [EUA000] return code:");
              System.out.println("=============================");
              bufferWriter.write(stringBuilder.toString());
              System.out.println(stringBuilder.toString());
              bufferWriter.write("\n\n");
              System.out.println();
           }
           fileWriter.flush();
           bufferWriter.flush();
           fileWriter.close();
           bufferWriter.close();
        } catch (IOException e) {
            logger.error("Couldn't create euaLogFile.");
            e.printStackTrace();
        }
        // Removes the file when no code lines were written.
        deleteFileIfEmpty(logFileStr);
        // Reaching this point means at least one module lacked the success line, so this returns
        // -100 even if no non-[EUA000] codes were collected.
        return isEuaNotice ? -100 : 0;
    }

    /**
     * A module counts as having a notice unless its FSA logs contain the exact success line; an
     * empty log therefore counts as a notice.
     */
    private boolean isEuaNotice(ExecuteFSA thread) {
        for(String line: thread.moduleDetails.getFsaLogs()){
            if (line.contains("Process finished with exit code SUCCESS (0)")){
                return false;
            }
        }return true;
    }

    /**
     * Single-task variant: it prints the module and its non-[EUA000] codes to the console only,
     * and returns -100 when the task lacked the success line and 0 otherwise.
     */
    private int extractOneThreadExitCode(Collection<ExecuteFSA> threadsCollection) {
        boolean isEuaNotice = false;
        StringBuilder stringBuilder = new StringBuilder();
        String modulesNameLine = null;
        for (ExecuteFSA thread : threadsCollection) {
            isEuaNotice = isEuaNotice(thread);
            if (isEuaNotice) {
                modulesNameLine = "MODULE(" + thread.moduleDetails.index+ "), " + thread.moduleDetails.getModuleName();
                for (String line : thread.moduleDetails.getEuaLogs()) {
                    if (line.contains("[EUA") && !line.contains(EUA_SUCCESS_CODE)) {
                        int startIndex = line.lastIndexOf("[");
                        int endIndex = line.lastIndexOf("]") + 1;
                        String exitCode = line.substring(startIndex, endIndex);
                        stringBuilder.append(", " + exitCode );
                    }
                }
            }
        }
        if( modulesNameLine != null  && isEuaNotice ){
            System.out.println("\n"+"All non [EUA000] return code:");
            System.out.println("=============================");
            System.out.print(modulesNameLine);
            System.out.println(stringBuilder.toString());
        }
        return isEuaNotice ? -100 : 0;
    }

    /**
     * `File.length` returns 0 for a file that does not exist as well, so the method also runs on a
     * path that was never written.
     */
    private void deleteFileIfEmpty(String logFileStr) {
        File euaLogFile = new File(logFileStr);
        if(euaLogFile.length() == 0){
            euaLogFile.delete();
        }

    }

    /**
     * Lists every module whose status is neither SUCCESS nor SUCCESS_WITH_ERRORS. This includes
     * modules that never got a task because their AppPath was empty. Names keep their table
     * padding.
     */
    private void printFailedModulesToConsole(Collection<ExecuteFSA> threadsCollection) {
        ScanStatus scanStatus = null;
        FileWriter fileWriter = null;
        BufferedWriter bufferWriter = null;

        StringBuilder stringBuilder = new StringBuilder();
        for (ModuleDetails module : modules) {
            scanStatus = module.getScanStatus();
            if (scanStatus != ScanStatus.SUCCESS && scanStatus != ScanStatus.SUCCESS_WITH_ERRORS) {
                String line = "MODULE("+module.index +"), "+ module.getModuleName();
                stringBuilder.append(line + "\n");
            }
        }
        try   {
            // With fewer than two tasks, the list goes to the console only and the file is left
            // untouched.
            if(oneModulePrint(threadsCollection, stringBuilder)) return;

            // Append mode keeps the code summary written earlier. Opening the writer creates the
            // file even when nothing follows, which is why `deleteFileIfEmpty` runs afterwards.
            fileWriter = new FileWriter(logFileStr, true);
            bufferWriter = new BufferedWriter(fileWriter);
            if (stringBuilder.length() != 0) {
                System.out.println("\nThe processing of the following modules did not complete:\n");
                System.out.println("===================");
                bufferWriter.write("The processing of the following modules did not complete:"+"\n");
                bufferWriter.newLine();
                bufferWriter.write("===================");
                bufferWriter.newLine();
                bufferWriter.write(stringBuilder.toString());
                System.out.println(stringBuilder.toString());
            }
            bufferWriter.flush();
            fileWriter.flush();
            bufferWriter.close();
            fileWriter.close();
        } catch ( IOException e) {
            e.printStackTrace();
        }
        deleteFileIfEmpty(logFileStr);
    }

    /**
     * Returns true to tell the caller to stop, after printing any unfinished modules for a run
     * with zero or one task.
     */
    private boolean oneModulePrint(Collection<ExecuteFSA> threadsCollection, StringBuilder stringBuilder) {
        if (threadsCollection.size() < 2) {
           if (stringBuilder.length() != 0) {
              System.out.println("\nThe processing of the following modules did not complete:\n");
              System.out.println("===================");
              System.out.println(stringBuilder.toString());
           }
           return true;
        }return false;
    }


    /**
     * Whole values become a gigabyte flag and fractions a megabyte flag. For example, 3 gives
     * "-Xmx3G" and 2.5 gives 2.5 × 1024 = "-Xmx2560m". Values below 1 log an error and exit with
     * -200.
     */
    private void setMaximumMemory() {
        if(isMemoryAllocated){
            if (processMemoryAllocation >=1){
                if (processMemoryAllocation < 1) {
                    MAXIMUM_MEMORY = "-Xmx" +convertMemoryAllocationToMegaBytes(processMemoryAllocation)+ "m";
                }else if ((int)processMemoryAllocation == processMemoryAllocation){
                    MAXIMUM_MEMORY = "-Xmx" +(int)processMemoryAllocation+ "G";
                }else MAXIMUM_MEMORY = "-Xmx" +convertMemoryAllocationToMegaBytes(processMemoryAllocation)+ "m";
            }
            else {
                logger.error("EuaMaxTotalMemAlloc is to low, please increase EuaMaxMemAlloc.");
                System.exit(-200);
            }
        }
    }

    /**
     * Multiplies by 1024 and truncates toward zero; for example, 1.3 gives 1331.
     */
    private int convertMemoryAllocationToMegaBytes(float processMemoryAllocation) {
        return (int) (processMemoryAllocation * Math.pow(2, 10));
    }

    /**
     * Only "new" and "replace" set a mode, yet any other value still triggers the lookups below.
     * Command-line userKey and productName override the config file. The method stops with a
     * warning when the config has errors, or when the keys or the product are missing. It uses the
     * configured product token, or looks one up by product name, and then loads the project names.
     */
    private void getCaptureModeData(CommandLineArgs commandLineArgs) {
        if(commandLineArgs.captureMode.equals("new")){
            this.captureMode = CaptureMode.NEW;
        }else if(commandLineArgs.captureMode.equals("replace")){
            this.captureMode = CaptureMode.REPLACE;
        }

        new FSAConfiguration();
        // Parses the same config file the child processes receive through `-c`, returning the
        // properties together with a list of parse errors.
        Pair<FSAConfigProperties, List<String>> fsaConfigPropertiesListPair = FSAConfiguration.readWithError(fsaConfigFilePath, commandLineArgs);

        List<String> errors = fsaConfigPropertiesListPair.getValue();
        if (errors != null && !errors.isEmpty()) {
            logger.warn("capture-mode functionality cannot be forced due to the following errors:");
            errors.forEach(error -> logger.warn(error));
        }
        else{
            FSAConfigProperties properties = fsaConfigPropertiesListPair.getKey();
            if(properties != null) {
                String userKey = this.userKey == null ? properties.getProperty("userKey") : this.userKey;
                String orgToken = properties.getProperty("apiKey");
                String propertiesProductName = this.productName == null ? properties.getProperty("productName") : this.productName;
                String productToken = properties.getProperty("productToken");
                if (Strings.isNullOrEmpty(userKey) || Strings.isNullOrEmpty(orgToken)){
                    logger.warn("capture-mode functionality cannot be forced because 'userKey' and/or 'apiKey' are missing from the configuration file");
                    return;

                }
                if (Strings.isNullOrEmpty(propertiesProductName) && Strings.isNullOrEmpty(productToken)){
                    logger.warn("capture-mode functionality cannot be forced " +
                                    "because both 'productName' and 'productToken' are empty");
                    return;

                }

                String wssUrl = getWssUrl(properties);
                WssProxy wssProxy = getWssProxy(properties);
                if(Strings.isNullOrEmpty(productToken)) {
                    productToken = getProductToken(orgToken, userKey, wssUrl,propertiesProductName,wssProxy);
                }

                // A failed or unmatched product lookup leaves `projectsList` empty, so no module
                // gets the "new_" prefix.
                if (productToken != null){
                    getProjectsList(productToken,userKey,wssUrl,wssProxy);
                }
            }
        }
    }

    /**
     * POSTs a getAllProducts request and returns the token of the first product whose name matches
     * exactly, or null. A non-success message is logged together with any "data" text.
     */
    private String getProductToken(String orgToken , String userKey, String wssUrl,String productName , WssProxy wssProxy) {
        String productToken = null;
        Map<String,String> params = new HashMap<>();
        params.put("requestType", GET_ALL_PRODUCTS);
        params.put("orgToken", orgToken);
        params.put("userKey", userKey);
        JsonElement response = HttpApiQuery.getHttpResponse(wssUrl, params, HttpApiQueryType.POST,wssProxy);
        if (response != null) {
            JsonObject jsonObject = response.getAsJsonObject();
            JsonElement message = jsonObject.get(MESSAGE);
            if (message != null) {
                if ( message.getAsString().equalsIgnoreCase(SUCCESS)) {
                    JsonElement products = jsonObject.get(PRODUCTS);
                    if (products != null) {
                        JsonArray productsArray = products.getAsJsonArray();
                        for (JsonElement product : productsArray) {
                            // Assumes each product entry has a name and a token field; a missing
                            // field would make `getAsString` throw.
                            if (product.getAsJsonObject().get(PRODUCT_NAME).getAsString().equals(productName))
                            {
                                productToken = product.getAsJsonObject().get(PRODUCT_TOKEN).getAsString() ;
                                break;
                            }
                        }
                    }
                }else {
                    logger.warn("capture-mode functionality cannot be forced; 'getAllProducts' failed - {}",message);
                    if (jsonObject.get(DATA)!= null ){
                        logger.warn(jsonObject.get(DATA).getAsString());
                    }


                }
            }
        }return productToken;
    }

    /**
     * Falls back to a built-in service URL when "wss.url" is unset. A trailing "agent" is then
     * replaced, so ".../agent" becomes ".../api/v1.1".
     */
    private String getWssUrl(FSAConfigProperties properties) {
        String WssUrl = properties.getProperty("wss.url");
        if (Strings.isNullOrEmpty(WssUrl)){
            WssUrl = "https://saas.whitesourcesoftware.com/agent";
        }
        if (WssUrl.endsWith("agent")) {
            WssUrl = WssUrl.replaceFirst("agent$", "api/v1.1");
        }
        return WssUrl;
    }

    /**
     * A proxy is built only when both host and port are non-blank; user and password are passed as
     * they are, possibly null.
     */
    private WssProxy getWssProxy(FSAConfigProperties properties) {
        WssProxy proxy = null;
        String host = properties.getProperty("proxy.host");
        String port = properties.getProperty("proxy.port");
        String user = properties.getProperty("proxy.user");
        String password = properties.getProperty("proxy.pass");
        if (StringUtils.isNotBlank(host) && StringUtils.isNotBlank(port)) {
            proxy = new WssProxy(host, port, user, password);
        }
        return proxy;
    }

    /**
     * Appends every returned project name to `projectsList` using the same request and response
     * handling as `getProductToken`.
     */
    private void getProjectsList(String productToken, String userKey, String wssUrl,WssProxy wssProxy) {
        Map<String,String> params = new HashMap<>();
        params.put("requestType", GET_ALL_PROJECTS);
        params.put("productToken",productToken);
        params.put("userKey", userKey);
        JsonElement response = HttpApiQuery.getHttpResponse(wssUrl, params, HttpApiQueryType.POST, wssProxy);
        if (response != null) {
            JsonObject jsonObject = response.getAsJsonObject();
            JsonElement message = jsonObject.get(MESSAGE);
            if (message != null) {
                if ( message.getAsString().equalsIgnoreCase(SUCCESS)) {
                    JsonElement projects = jsonObject.get(PROJECTS);
                    if (projects != null) {
                        JsonArray projectsArray = projects.getAsJsonArray();
                        projectsArray.forEach(jsonElement -> projectsList.add(jsonElement.getAsJsonObject().get(PROJECT_NAME).getAsString()));
                    }
                }else {
                    logger.warn("capture-mode functionality cannot be forced; 'getAllProjects' failed - {}",message);
                    if (jsonObject.get(DATA)!= null ){
                        logger.warn(jsonObject.get(DATA).getAsString());
                    }
                }
            }
        }
    }

    /**
     * Pads the static table header and each module name with spaces up to the longest name; for
     * example, with a maximum of 12, "core" gets 8 spaces. It then renumbers modules 1..n in
     * collection order. A negative repeat count gives no padding.
     */
    private void fixModulesNameAndIndex(int maxModuleNameLength) {
        ConsoleOutput.PROJECT = ConsoleOutput.PROJECT + StringUtils.repeat(" ",maxModuleNameLength- ConsoleOutput.PROJECT.length());
        int index = 1;
        for (ModuleDetails moduleDetails : modules) {
            moduleDetails.setModuleName(moduleDetails.getModuleName() + StringUtils.repeat(" ",maxModuleNameLength-moduleDetails.getModuleName().length()));
            moduleDetails.setIndex(index++);
        }
    }

    /**
     * `invokeAll` blocks until every task completes. On interrupt, the flag is restored and the
     * remaining results are not awaited. Sequential mode runs each task on the calling thread in
     * list order.
     */
    private void runThreadCollection(ExecutorService executorService, Collection<ExecuteFSA> threadsCollection) {

        if(runInParallel){
            try {
                executorService.invokeAll(threadsCollection);
                executorService.shutdown();
            } catch (InterruptedException e) {
                logger.error("One of the scans was interrupted, please try to scan again the project. Error: {}", e.getMessage());
                Thread.currentThread().interrupt();
            }
        }
        else{
            threadsCollection.forEach(ExecuteFSA::call);
        }
    }



    /**
     * Returns false when the process cannot be started (`IOException`) or reports an error; the
     * streaming of output and progress is left to `CommandLineProcess`.
     */
    private boolean runFSA(String directory, String[] args, File fileToSaveOutput, String appPath, ModuleDetails moduleDetails) {
        CommandLineProcess commandLineProcess = new CommandLineProcess(directory, args, fileToSaveOutput,moduleDetails,executorConsoleManager);
        try {
            commandLineProcess.executeProcess();
        } catch (IOException e) {
            logger.error("Effective Usage Analysis could not run for: {}",appPath);
            return false;
        }

        return !commandLineProcess.isErrorInProcess();
    }

    /**
     * One module's run as a pool task. It updates that module's status, progress and duration, and
     * the shared console state.
     */
    class ExecuteFSA implements Callable<Void> {

        private String directory;
        private String[] args;
        private ModuleDetails moduleDetails;

        public ExecuteFSA(String directory, List<String> args, ModuleDetails moduleDetails) {
            this.directory = directory;
            this.args = args.toArray(new String[0]);
            this.moduleDetails = moduleDetails;
        }

        /**
         * After recording the outcome and duration, whichever task finds that `consoleOutput`
         * reports all modules complete stops the refresh and prints the summary. A success with
         * logged errors becomes SUCCESS_WITH_ERRORS, and a failure with errors becomes
         * FAILURE_WITH_ERRORS; both set the console's error line.
         */
        @Override
        public Void call() {
            moduleDetails.setScanStatus(ScanStatus.IN_PROGRESS);
            if(runFSA(directory, args, new File(moduleDetails.getLogFilePath()),moduleDetails.getAppPath(), moduleDetails)) {
                moduleDetails.setTotalProgress("100");
                moduleDetails.setStepProgress("100");
                moduleDetails.updateProgress();
                // Only threshold modules track a progress threshold; resetting the timer refreshes
                // the threshold display.
                if(moduleDetails instanceof ModuleDetailsThreshold){
                    moduleDetails.setProgressThreshold(ProgressThreshold.ONE_HUNDRED);
                    executorConsoleManager.resetTimer();
                }
                if(moduleDetails.isErrors()){
                    moduleDetails.setScanStatus(ScanStatus.SUCCESS_WITH_ERRORS);
                    consoleOutput.setErrorLine(true);
                }else {
                    moduleDetails.setScanStatus(ScanStatus.SUCCESS);
                }

            } else {
                if(moduleDetails.isErrors()){
                    moduleDetails.setScanStatus(ScanStatus.FAILURE_WITH_ERRORS);
                    consoleOutput.setErrorLine(true);
                }else {
                    moduleDetails.setScanStatus(ScanStatus.FAILURE);
                }
                moduleDetails.setProgressThreshold(ProgressThreshold.FAILED);

            }

            moduleDetails.setDurationTime(consoleOutput.getElapsedRunningTime());

            moduleDetails.writeFinishLines();
            if(consoleOutput.isAllModulesComplete()) {
                executorConsoleManager.finish();
                consoleOutput.printSummary();
            }
            return null;
        }
    }
}
