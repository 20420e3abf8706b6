package swiss.mostec.microohmmeterRemote;

import android.os.SystemClock;

/**
 * Misst die Zeit seit start() auf SystemClock.elapsedRealtime(): laufend bis jetzt, nach stop()
 * bis zum Stopp.
 */
public class Stopwatch
{
    private long uI64_Start_ms;
    private long uI64_Stop_ms;
    private boolean b_Running;

    public void start()
    {
        uI64_Start_ms = SystemClock.elapsedRealtime();
        b_Running = true;
    }

    public void stop()
    {
        uI64_Stop_ms = SystemClock.elapsedRealtime();
        b_Running = false;
    }

    public long getElapsedTimeMili()
    {
        return (b_Running ? SystemClock.elapsedRealtime() : uI64_Stop_ms) - uI64_Start_ms;
    }

    public long getElapsedTimeSecs()
    {
        return getElapsedTimeMili() / 1000;
    }
}
