/*
 * Iterates from start to an inclusive end in fixed steps and returns boxed Integers; next() stops
 * only when the current value equals end.
 */
package app.range;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IntRangeIterator implements Iterator {
    public final int step;
    public final int end;
    public boolean hasMore;
    public int nextValue;

    public IntRangeIterator(int start, int end, int step) {
        this.step = step;
        this.end = end;
        boolean hasElements = true;
        // The iterator is empty when the step points away from end; for example start 5, end 1,
        // step 1 leaves nextValue at 1 with hasMore false, so next() throws.
        if (step <= 0 ? start < end : start > end) {
            hasElements = false;
        }
        this.hasMore = hasElements;
        this.nextValue = hasElements ? start : end;
    }

    @Override
    public final boolean hasNext() {
        return this.hasMore;
    }

    @Override
    public final Object next() {
        int value = this.nextValue;
        // End is returned once and then clears hasMore. For example, 1 to 3 with step 2 yields 1,
        // then 3.
        if (value == this.end) {
            if (!this.hasMore) {
                throw new NoSuchElementException();
            }
            this.hasMore = false;
        } else {
            this.nextValue = this.step + value;
        }
        return Integer.valueOf(value);
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
