/**
 * The capture modes a run can be set to, in declaration order.
 */
public enum CaptureMode {
    NEW,
    REPLACE
}
