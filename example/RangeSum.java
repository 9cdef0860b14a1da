/*
 * Sums the integers from the first argument to the second by halving the range until a part spans
 * fewer than 10,000 steps, then adding that part up in a loop. main builds two fresh trees, one
 * read with get() and one with a timeout in seconds.
 */
import nut.java.portable.lib.common.thread.task.CommonForkJoinTask;
import nut.java.portable.lib.common.time.NutTemporalUnit;

/**
 * Sums the numbers from..to with CommonForkJoinTask: get() in this thread, then get(timeout, SECONDS)
 * in the fork-join pool. Arguments: from to timeoutSeconds.
 */
public class RangeSum extends CommonForkJoinTask<Long> {
    private final long from;
    private final long to;

    RangeSum(long from, long to) {
        this.from = from;
        this.to = to;
    }

    @Override
    protected Long compute() {
        if (to - from < 10_000) {
            var sum = 0L;
            for (var i = from; i <= to; i++) {
                sum += i;
            }
            return sum;
        }
        // Subtracting first keeps the midpoint from overflowing near Long.MAX_VALUE; 1..30000
        // splits at 15000.
        var middle = from + (to - from) / 2;
        var left = new RangeSum(from, middle);
        var right = new RangeSum(middle + 1, to);
        left.fork(this);
        right.fork(this);
        return left.join() + right.join();
    }

    public static void main(String[] args) {
        var from = Long.parseLong(args[0]);
        var to = Long.parseLong(args[1]);
        var timeout = Long.parseLong(args[2]);
        System.out.println("get(): " + new RangeSum(from, to).get());
        System.out.println("get(" + timeout + ", SECONDS): " + new RangeSum(from, to).get(timeout, NutTemporalUnit.SECONDS));
    }
}
