/*
 * Declares the extra JCommander options for the multi-module effective usage analysis on top of
 * the inherited argument set, and exposes these and some inherited values through getters and
 * setters. Every added option is read as a String; all default to null except statusDisplay. Main
 * validates and normalizes the values after parsing, then passes this object to the module runner.
 */
import com.beust.jcommander.Parameter;

public class CommandLineArgs extends org.whitesource.config.CommandLineArgs {

    @Parameter(names = "-fsaJarPath", description = "path to the jar of FSA")
    String fsaJarPath = null;
    @Parameter(names = "-statusDisplay", description = "status display options")
    String statusDisplay = "threshold";
    @Parameter(names ="-logPath", description = "path for storing logs created by the multi-module effective usage analysis")
    String logPath = null;
    @Parameter(names ="-mode", description = "Analysis level for EUA")
    String mode = null;
    @Parameter(names ="-productName", description = "Product name")
    String productName = null;
    @Parameter(names ="-captureMode", description = "valid values: replace - replace existing projects; new - add 'new_' suffix to the name of the project if already exist")
    String captureMode = null;
    @Parameter(names ="-runInParallel", description = "boolean - wheather to run all UA processes in parallel (true by default) or not")
    String runInParallel = null;
    @Parameter(names ="-numProcesses", description = "number of processes to be spawned during the scan/analysis")
    String numOfProcesses = null;
    @Parameter(names ="-processMemoryAllocation", description = "controls the maximum memory of each UA process")
    String processMemoryAllocation = null;
    @Parameter(names ="-EuaMaxTotalMemAlloc", description = "controls the maximum memory of xMultiModuleAnalyzer")
    String EuaMaxTotalMemAlloc = null;
    @Parameter(names ="-ignoreEuaNotices", description = "Setting preferences for multi-module analysis to ignore returned EUA codes")
    String ignoreEuaNotices = null;

    public String getConfigFilePath() {
        return this.configFilePath;
    }

    /**
     * Main calls this to replace the -c value with its absolute path once the file is confirmed to
     * exist.
     */
    public void setConfigFilePath(String value) {
        this.configFilePath = value;
    }

    public String getViaDebug() {
        return this.viaDebug;
    }
    /**
     * Reads the inherited xModulePath field, which Main loads as the properties setup file.
     */
    public String getSetupFileName() {
        return this.xModulePath;
    }

    public void setSetupFileName(String value) {
        this.xModulePath = value;
    }

    public String getUserKey() { return this.userKey; }

    public String getApiKey()
    {
        return this.apiKey;
    }

    public String getRunInParallel(){
        return this.runInParallel; }

    public String getNumberOfProcesses() {
        return this.numOfProcesses;
    }

    public String getProcessMemoryAllocation() {
        return this.processMemoryAllocation;
    }

    public String getEuaMaxTotalMemAlloc() { return this.EuaMaxTotalMemAlloc; }

    public String getIgnoreEuaNotices() { return this.ignoreEuaNotices; }
}
