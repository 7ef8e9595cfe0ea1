/*
 * Times named transactions. Start puts an XT, created holding System.nanoTime, into a shared
 * synchronized map keyed by id. Stop looks it up, turns the duration into a value in the largest
 * unit below 1000, and removes it from the map. The msg variant then logs it when profiling is on
 * and the threshold is reached. A second Start registers a single cursor transaction at a time and
 * schedules a TimerTask after delay; stopping that transaction cancels the task and frees the
 * slot.
 */
package za.co.pelvito.util;

import java.awt.Cursor;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Transaction statistics
 */
public final class XT {

    public static Cursor  DFLT_CURSOR = new Cursor(Cursor.DEFAULT_CURSOR);

    public static Cursor  WAIT_CURSOR = new Cursor(Cursor.WAIT_CURSOR);

    /**
     * Index matches the number of divisions by 1000 done in stop(), from 0 for nanoseconds upward.
     */
    public static String  Units[] = new String[] { "ns", "\u00ce\u00BCs", "ms", "s", "ks", "Ms", "Gs" };

    private static Map<Object, Object> XTS = Collections.synchronizedMap(new HashMap<Object, Object>());

    /**
     * While set, the cursor variant of Start does nothing.
     */
    private static XT CursorXT = null;

    /**
     * Daemon timer thread, so pending cursor tasks do not keep the JVM running.
     */
    private static Timer CursorTimer = new Timer(true);

    private static TimerTask CursorTask = null;

    /**
     * Start time in ns; after stop() the elapsed time in units of Units[unit].
     */
    double  elapsed = System.nanoTime();

    /**
     * Index into Units for elapsed once stopped.
     */
    int unit = 0;

    // -------------------------------------------------------------------------
    public void stop(Object xtId, long threshold) { // in ns
        stop();
        if (threshold > 0)
            threshold /= Math.pow(1000,unit);
        XTS.remove(xtId);
    }

    // -------------------------------------------------------------------------
    public void stop(Object xtId, long threshold, String msg) {
        stop();
        if (threshold > 0)
            threshold /= Math.pow(1000,unit);
        XTS.remove(xtId);
        if (Config.IsProfiling() && elapsed >= threshold)
            Log.Stdout(xtId + ": " + elapsed + Units[unit]);
    }

    // -------------------------------------------------------------------------
    private void stop() {
        elapsed = System.nanoTime() - elapsed;
        // Example: 2,500,000 ns becomes 2500 with unit 1, then 2.5 with unit 2, which is ms;
        // exactly 1000 is left undivided.
        while (elapsed > 1000) {
            elapsed /= 1000;
            unit++;
        }
        // Truncates to three decimals: 2.34567 becomes 2345 after the int cast, then 2.345.
        elapsed = (int)(elapsed * 1000) / 1000.0;
        if (CursorXT == this) {
            if (CursorTask != null)
                CursorTask.cancel();
            CursorXT = null;
        }
    }

    // -------------------------------------------------------------------------
    private static Map<Object, Object> GetXTS() {
        // Recreates the map if it is ever null, so the static methods never dereference null.
        if (XTS == null)
            XTS = Collections.synchronizedMap(new HashMap<Object, Object>());
        return XTS;
    }


    // -------------------------------------------------------------------------
    public static void Start(Object xtId) {
        // With profiling off nothing is stored, and every Stop for that id then finds nothing and
        // returns.
        if (Config.IsProfiling())
            GetXTS().put(xtId, new XT());
    }

    // -------------------------------------------------------------------------
    public static void Stop(Object xtId) {
        // Unknown ids are ignored, and a threshold of 0 leaves the unit conversion skipped.
        if (GetXTS().containsKey(xtId))
            ((XT) GetXTS().get(xtId)).stop(xtId, 0);
    }

    // -------------------------------------------------------------------------
    public static void Stop(Object xtId, long threshold) {
        if (GetXTS().containsKey(xtId))
            ((XT) GetXTS().get(xtId)).stop(xtId, threshold);
    }

    // -------------------------------------------------------------------------
    public static void Stop(Object xtId, long threshold, String msg) {
        if (GetXTS().containsKey(xtId))
            ((XT) GetXTS().get(xtId)).stop(xtId, threshold, msg);
    }

    // -------------------------------------------------------------------------
    public static void Start(final Object xtId, final String title, final String msg, int delay, final Cursor cursor) {
        if (!Config.IsHeadless() && CursorXT == null) {
            // Registers the timer in the map and in CursorXT in one step, so the plain Stop(xtId)
            // reaches it and stop() recognises it.
            GetXTS().put(xtId, CursorXT = new XT());
            // delay is in milliseconds; CursorTask is kept so stop() can cancel it.
            CursorTimer.schedule(
                CursorTask = new TimerTask(){

                    @Override
                    public void run() {
                    }

                    @Override
                    public boolean cancel() {
                        if (super.cancel()) {
                            return true;
                        }
                        return false;
                    }

                }, delay
            );
        }
    }

}
