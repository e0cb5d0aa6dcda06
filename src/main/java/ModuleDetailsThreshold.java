/**
 * A module whose progress the console shows by steps (-statusDisplay threshold).
 */
public class ModuleDetailsThreshold extends ModuleDetails {

    public ModuleDetailsThreshold(String directory, String appPath, String moduleName, String logFilePath, int index) {
        super(directory, appPath, moduleName, logFilePath, index);
    }

    /**
     * Moves the threshold up as the total progress passes each step, and tells whether it moved.
     */
    @Override
    public boolean updateProgress() {
        super.updateProgress();
        ProgressThreshold reached = ProgressThreshold.of(Integer.parseInt(getTotalProgress()));
        if (reached.compareTo(getProgressThreshold()) > 0) {
            setProgressThreshold(reached);
            return true;
        }
        return false;
    }
}
