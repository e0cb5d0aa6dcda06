/**
 * The steps that threshold mode shows a scan's total progress by.
 */
public enum ProgressThreshold {
    ZERO(0),
    TWENTY_FIVE(25),
    FIFTY(50),
    SEVENTY_FIVE(75),
    ONE_HUNDRED(100),
    FAILED(-1);

    private final int percent;

    ProgressThreshold(int percent) {
        this.percent = percent;
    }

    /**
     * The highest step that the given total progress has reached.
     */
    public static ProgressThreshold of(int totalProgress) {
        ProgressThreshold reached = ZERO;
        for (ProgressThreshold threshold : values()) {
            if (threshold.percent >= 0 && totalProgress >= threshold.percent) {
                reached = threshold;
            }
        }
        return reached;
    }

    @Override
    public String toString() {
        return this == FAILED ? "FAILED" : percent + "%";
    }
}
