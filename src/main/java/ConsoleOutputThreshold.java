import java.util.Collection;

/**
 * The status table of the run on the console (-statusDisplay threshold): progress shown by steps.
 */
public class ConsoleOutputThreshold extends ConsoleOutput {

    public ConsoleOutputThreshold(Collection<ModuleDetails> modules, String error) {
        super(modules, error);
    }

    @Override
    protected String getProgress(ModuleDetails module) {
        return module.getProgressThreshold().toString();
    }
}
