/*
 * Closed integer range start..end on top of IntProgression. Any range whose start exceeds its end
 * is empty, and all empty ranges count as equal.
 */
package app.range;

public final class IntRange extends IntProgression {
    /**
     * 1..0 is empty because its start is above its end.
     */
    public static final IntRange EMPTY = new IntRange(1, 0, 1);

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof IntRange)) {
            return false;
        }
        if (isEmpty() && ((IntRange) other).isEmpty()) {
            return true;
        }
        IntRange otherRange = (IntRange) other;
        if (this.start == otherRange.start && this.end == otherRange.end) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        if (isEmpty()) {
            // Every empty range shares this hash, which matches equals treating them all as equal.
            return -1;
        }
        // For example, 2..5 hashes to 2*31+5 = 67.
        return (this.start * 31) + this.end;
    }

    @Override
    public final boolean isEmpty() {
        return this.start > this.end;
    }

    @Override
    public final String toString() {
        return this.start + ".." + this.end;
    }

    public IntRange(int start, int end, int step) {
        super(start, end, step);
    }
}
