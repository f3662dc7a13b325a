/*
 * A subsystem tied to the core whose isEnabled always reports false.
 */
package app.measure;

public final class DisabledSubsystem extends BaseSubsystem {
    public DisabledSubsystem(MeasurementCore core) {
        super(core);
    }

    @Override
    public final boolean isEnabled() {
        return false;
    }
}
