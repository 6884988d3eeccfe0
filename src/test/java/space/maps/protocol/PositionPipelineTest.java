/*
 * Checks how PositionPipeline picks the current fix among sources by accuracy and age, keeps a
 * last known fix, drops disabled sources, and converts a Sample to a wire fix.
 */
package space.maps.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class PositionPipelineTest {
    private static PositionPipeline.Sample sample(long elapsed, int source, double accuracy) {
        return new PositionPipeline.Sample(elapsed, 1_700_000_000_000L + elapsed, source, 55.7, 37.6, accuracy,
                Double.NaN, Double.NaN, Double.NaN, 0);
    }

    @Test public void choosesTheMostAccurateFreshSourceAndForgetsDisabledOnes() {
        PositionPipeline pipeline = new PositionPipeline();
        PositionPipeline.Sample gps = sample(10_000, 1, 8), network = sample(10_500, 2, 30), fused = sample(9_000, 3, 5);
        pipeline.offer(gps, 11_000);
        pipeline.offer(network, 11_000);
        pipeline.offer(fused, 11_000);
        pipeline.offer(sample(12_000, 1, 3), 11_000);
        assertSame("a fix dated in the future is not taken", fused, pipeline.current(11_000));
        assertSame(network, pipeline.lastKnown());

        // Fused is 14,001 − 9,000 = 5,001 ms old, so the GNSS fix at 4,001 ms wins.
        assertSame("fused is 5.001 s old", gps, pipeline.current(14_001));
        assertSame("GNSS is stale, network lasts 30 s", network, pipeline.current(15_001));
        // Network is 40,501 − 10,500 = 30,001 ms old, past its 30 s.
        assertNull(pipeline.current(40_501));
        pipeline.disabled(2);
        assertNull(pipeline.current(15_001));
        assertSame(network, pipeline.lastKnown());

        // Age is 12,500 − 10,000 elapsed = 2,500.
        LocationWire.Fix wire = gps.wire(7, 12_500);
        assertEquals(7, wire.sequence);
        assertEquals(2_500, wire.age);
    }
}
