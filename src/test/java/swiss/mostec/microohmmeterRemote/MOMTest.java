/*
 * Checks MOM and Messwerte without a device, under Robolectric. History records are assembled bit
 * by bit and decoded under both values of Messwerte's second argument. Resistances are formatted
 * by unit and model. Measured resistance is fed in through the same set_tx, set_rx and rxauswert
 * path the activity uses, with a listener that answers every call with null.
 */
package swiss.mostec.microohmmeterRemote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Decoding a history record and formatting a resistance.
 */
@RunWith(RobolectricTestRunner.class)
public class MOMTest
{
    /**
     * A 64-bit history record as documented in Messwerte: time in bits 8-32, resistance bits
     * 14-19 in 33-38 and 0-13 in 50-63, current in 39-48, milliohm flag in bit 49.
     */
    static long record(int year, int month, int day, int hour, int minute, int r, boolean b_mE, int current)
    {
        // Fields are ORed in at their shifts without masking, so each must fit its width.
        // Resistance is split: 654321 puts 654321 >> 14 = 39 into bits 33-38 and 654321 & 0x3FFF =
        // 15345 into bits 50-63.
        return ((long) year << 8) | ((long) month << 13) | ((long) day << 17) | ((long) hour << 22)
                | ((long) minute << 27) | ((long) (r >> 14) << 33) | ((long) current << 39)
                | ((b_mE ? 1L : 0L) << 49) | ((long) (r & 0x3FFF) << 50);
    }

    @Test
    public void historyRecordDecodesTimeResistanceAndCurrentOnBothLayouts()
    {
        // The same fields decode differently by the second argument: year 11 gives 2024 with true
        // while 19 gives 2024 with false, and raw 12345 is 123.45 with true but 1234.5 with false.
        Messwerte mw = new Messwerte(record(11, 3, 15, 10, 42, 12345, false, 200), true);
        assertEquals("2024-03-15 10:42", mw.TimeStamp);
        assertEquals(123.45f, mw.R, 1e-4f);
        assertEquals(MOM.cStr_uE, mw.R_Unit);
        assertEquals(200, mw.I);

        mw = new Messwerte(record(19, 12, 31, 23, 59, 12345, false, 1023), false);
        assertEquals("2024-12-31 23:59", mw.TimeStamp);
        assertEquals(1234.5f, mw.R, 1e-3f);
        assertEquals(1023, mw.I);

        // With the milliohm flag, raw 654321 becomes 654.321 in milliohm.
        mw = new Messwerte(record(0, 1, 1, 0, 0, 654321, true, 5), true);
        assertEquals(654.321f, mw.R, 1e-3f);
        assertEquals(MOM.cStr_mE, mw.R_Unit);
        assertEquals(5, mw.I);
    }

    @Test
    public void historyRecordErrorCodes()
    {
        // Raw resistances 1000000 and 1000001 are error codes, decoded as infinity and NaN with
        // the unit --.
        Messwerte mw = new Messwerte(record(11, 1, 1, 0, 0, 1000000, true, 10), true);
        assertTrue(Float.isInfinite(mw.R));
        assertEquals("--", mw.R_Unit);

        mw = new Messwerte(record(11, 1, 1, 0, 0, 1000001, true, 10), true);
        assertTrue(Float.isNaN(mw.R));
        assertEquals("--", mw.R_Unit);
    }

    @Test
    public void rFormattedByUnitModelAndRange()
    {
        // The default model keeps one decimal for 99.46 µΩ; with b_M3250 the same value keeps two,
        // and milliohm values keep about four significant digits, e.g. 12.346 becomes 12.35.
        MOM mom = new MOM();
        assertEquals("99.5", mom.get_Rformatted(99.46f, MOM.cStr_uE));
        assertEquals("1234", mom.get_Rformatted(1234.5f, MOM.cStr_uE));

        mom.b_M3250 = true;
        assertEquals("99.46", mom.get_Rformatted(99.46f, MOM.cStr_uE));
        assertEquals("123.5", mom.get_Rformatted(123.46f, MOM.cStr_uE));
        assertEquals("1234", mom.get_Rformatted(1234.5f, MOM.cStr_uE));

        assertEquals("0.50", mom.get_Rformatted(0.5f, MOM.cStr_mE));
        assertEquals("5.123", mom.get_Rformatted(5.1234f, MOM.cStr_mE));
        assertEquals("12.35", mom.get_Rformatted(12.346f, MOM.cStr_mE));
        assertEquals("123.5", mom.get_Rformatted(123.46f, MOM.cStr_mE));
        assertEquals("1234", mom.get_Rformatted(1234.5f, MOM.cStr_mE));

        assertEquals("NaN", mom.get_Rformatted(Float.NaN, " "));
        assertEquals("Infinity", mom.get_Rformatted(Float.POSITIVE_INFINITY, " "));
    }

    @Test
    public void rMeasFormattedFromTheResistanceWords()
    {
        // A listener answering every call with null is installed before any reply is evaluated, so
        // no activity is needed.
        MOM.momListener = (MOMListener) Proxy.newProxyInstance(MOMListener.class.getClassLoader(),
                new Class<?>[]{MOMListener.class}, (proxy, method, args) -> null);
        MOM mom = new MOM();

        // Raw 12345 shows as 1234 µΩ (1234.5); the top bit selects milliohm, so 0x80000000 | 5123
        // is 5.123 mΩ; 1000000 in either unit is +9999 and 1000001 is NaN. The final 12345 checks
        // that a normal value displays again after the error codes.
        assertEquals("1234 " + MOM.cStr_uE, measured(mom, 12345));
        assertEquals("5.123 " + MOM.cStr_mE, measured(mom, 0x80000000 | 5123));
        assertEquals("+9999", measured(mom, 1000000));
        assertEquals("+9999", measured(mom, 0x80000000 | 1000000));
        assertEquals("NaN", measured(mom, 1000001));
        assertEquals("1234 " + MOM.cStr_uE, measured(mom, 12345));
    }

    /**
     * The replies to TC and TD: low, then high 16 bits of the resistance word.
     */
    private static String measured(MOM mom, int uI32_Raw)
    {
        // The unsigned shift keeps the high word positive when the milliohm bit is set: 0x80000000
        // | 5123 sends 5123 for TC and 0x8000 for TD.
        reply(mom, "TC", uI32_Raw & 0xFFFF);
        reply(mom, "TD", uI32_Raw >>> 16);
        return mom.get_Rmeas_Formatted();
    }

    private static void reply(MOM mom, String cmd, int value)
    {
        // tx is set first because MOM compares the reply with the sent command; the reply is "!ACK
        // " followed by the value as two bytes, high first, so 0x8000 becomes 0x80, 0x00.
        mom.set_tx(cmd.getBytes());
        mom.set_rx(new byte[]{'!', 'A', 'C', 'K', ' ', (byte) (value >> 8), (byte) value});
        mom.rxauswert();
    }
}
