/*
 * Keeps the state of one resistance meter on a text command link and decides, reply by reply,
 * which command to send next. rxauswert acts once set_tx and set_rx have both supplied data. It
 * parses the reply, stores the decoded values and sets CMD_Next to continue one of four chains:
 * initial device readout, a single measurement, reading the 100-slot result history, or writing
 * changed configuration to EEPROM. After an EEPROM address command it also uses CMD_Next_2nd. Each
 * chain begins with a Start_ method and ends with a Stop_ method that clears CMD_Next and
 * b_StateMachineOn. Results reach the UI through the static momListener and the mwlist of
 * Messwerte, which can be exported as CSV, and the whole object round-trips through an Android
 * Parcel.
 */
package swiss.mostec.microohmmeterRemote;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * One instance owns the device state and the per-instance command buffers. momListener is static,
 * so every instance notifies the same listener, and it must be set before any notifying setter or
 * state-machine method runs.
 */
public class MOM implements Parcelable
{


    static final boolean LOG = false;


    public static final String cStr_mE = "m\u2126";
    public static final String cStr_uE = "\u00b5\u2126";
    /**
     * A history record whose assembled value equals this constant is treated as an empty slot and
     * left out of mwlist.
     */
    private static final long cEEDATA_NO_MEASUREMENT = 0;
    public static final String cStr_unit_SenseLineBroken = "--";
    public static final String cStr_unit_Overflow = "--";

    //Flags für iFlags (EEPROM Adresse 0x01)
    private static final int cif_cBuzzer = 0x08;
    /**
     * Bit masks for uI32_Flags as read from EEPROM address cAdr_iflags. Only cif_cBuzzer,
     * cif_cTcomp and cif_cDauerbetrieb are tested in this class.
     */
    private static final int cif_cDauerbetrieb = 0x01;
    private static final int cif_cTcomp = 0x100;
    private static final int cif_cShowUeut = 0x04;
    private static final int cif_cTypeMask = 0xF0;
    private static final int cif_cTypecGE200 = 0x00;
    private static final int cif_cTypecVA200 = 0x20;
    private static final int cif_cTypecGE600 = 0x10;
    private static final int cif_cTypecVA600 = 0x30;
    //Flags für iFlags Ende

    public static final byte[] cCMD_A0_START_MEASUREMENT = {0x41, 0x30};

    /**
     * Fixed commands without arguments, shared by all instances and sent unchanged.
     */
    public static final byte[] cCMD_T2_READ_16BIT_EEPROM = {0x54, 0x32};
    public static final byte[] cCMD_T4_READ_32BIT_EEPROM = {0x54, 0x34};

    /**
     * Sent first when a configuration write starts in Start_WriteSM_ConfigDevice. The write chain
     * ends with cCMD_T7_INIT_AND_LOCK_EEPROM.
     */
    private static final byte[] cCMD_T8_UNLOCK_EEPROM = {0x54, 0x38, 0x35, 0x37, 0x35, 0x32};
    private static final byte[] cCMD_T7_INIT_AND_LOCK_EEPROM = {0x54, 0x37};

    /**
     * Data replies are routed by comparing the whole sent text with the case labels in rxauswert.
     * A command is therefore handled only if its bytes spell one of those labels exactly, with no
     * line terminator.
     */
    public static final byte[] cCMD_T9_0_GET_SOFTCODE_STATE = {0x54, 0x39, 0x30, 0x30, 0x30, 0x30};
    public static final byte[] cCMD_T9_1_GET_FW_VERSION     = {0x54, 0x39, 0x30, 0x30, 0x30, 0x31};

    public static final byte[] cCMD_T9_3_GET_Text           = {0x54, 0x39, 0x30, 0x30, 0x30, 0x33};
    public static final byte[] cCMD_T9_4_GET_Tint           = {0x54, 0x39, 0x30, 0x30, 0x30, 0x34};
    public static final byte[] cCMD_T9_7_GET_RESULT_READY   = {0x54, 0x39, 0x30, 0x30, 0x30, 0x37};
    public static final byte[] cCMD_T9_8_GET_MAX_CURRENT    = {0x54, 0x39, 0x30, 0x30, 0x30, 0x38};

    public static final byte[] cCMD_TA_GET_I_MEASURING      = {0x54, 0x41};
    public static final byte[] cCMD_TB_GET_LED_STATUS       = {0x54, 0x42};
    public static final byte[] cCMD_TC_GET_R_LSB            = {0x54, 0x43};
    public static final byte[] cCMD_TD_GET_R_MSB            = {0x54, 0x44};

    public static final byte[] cCMD_B4_GET_UCLAMP_LOWER     = {0x42, 0x34};
    public static final byte[] cCMD_B5_GET_UCLAMP_HIGHER    = {0x42, 0x35};

    /**
     * Unlike the static commands, these four arrays are per-instance buffers. getCMD_IsetCurrent,
     * getCMD_ilintab and the two EEPROM write builders overwrite their digits in place and return
     * the same array, so each call changes what an earlier returned reference sends. They are also
     * parceled.
     */
    public byte[] cCMD_A1_SEND_CURRENT = {0x41, 0x31, 0x30, 0x30, 0x30, 0x35};

    public byte[] cCMD_T0_SET_ILINTAB_EEADR = {0x54, 0x30, 0x30, 0x30, 0x30, 0x30};
    public byte[] cCMD_T1_WRITE_16BIT_EEPROM = {0x54, 0x31, 0x30, 0x30, 0x30, 0x30};

    public byte[] cCMD_T3_WRITE_32BIT_EEPROM = {0x54, 0x33, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30};

    /**
     * Measurements in arrival order: live results are appended by UpdateMWList and history records
     * during device-history readout. get_lastMeasurement reads the end, and the CSV export walks
     * the list backwards.
     */
    public ArrayList<Messwerte> mwlist = new ArrayList<Messwerte>();

    /**
     * Last sent command and last reply, each paired with a flag set by set_tx or set_rx. rxauswert
     * processes a pair only when both flags are non-zero and clears both afterwards.
     */
    private byte[] rx_data;
    private byte new_rx_data = 0;
    private byte[] tx_data;
    private byte new_tx_data = 0;

    /**
     * Command to send next, or null when no chain is running. When a T0 address command is
     * acknowledged, it is replaced by CMD_Next_2nd, the read or write that uses that address.
     */
    private byte[] CMD_Next;
    private byte[] CMD_Next_2nd;

    /**
     * Reply handlers queue a follow-up command only while this is true, and every Stop_ method
     * clears it.
     */
    public boolean b_StateMachineOn;

    /**
     * Set only during history readout. It gates the handling of the result-pointer read and the
     * advance to the next record.
     */
    public boolean b_StateMachineReadAllResultOn;

    /**
     * EEPROM word addresses sent with T0 through getCMD_ilintab. The initial readout visits idone,
     * iflags, isernummer, iclampflag, iclampsens, ialpha and ishunt in that order.
     */
    private static final int cAdr_idone = 0;
    private static final int cAdr_iflags = 1;
    private static final int cAdr_ishunt = 24;
    private static final int cAdr_iclampflag = 29;
    private static final int cAdr_iclampsens = 30;
    private static final int cAdr_iresultpointer = 31;
    private static final int cAdr_isernummer = 34;
    private static final int cAdr_ialpha = 40;
    /**
     * Base of the result ring. Record n occupies four 16-bit words from base + 4n when b_M3250 is
     * clear, or two 32-bit words from base + 2n when it is set; for n = 5 that is addresses
     * 130..133 or 120..121.
     */
    private static final int cAdr_ResultPtrStart = 0x6E; //110
    private static final int cAdr_M2350ResultPtr16b_1 = cAdr_ResultPtrStart;
    private static final int cAdr_M2350ResultPtr16b_2 = cAdr_ResultPtrStart + 1;
    private static final int cAdr_M2350ResultPtr16b_3 = cAdr_ResultPtrStart + 2;
    private static final int cAdr_M2350ResultPtr16b_4 = cAdr_ResultPtrStart + 3;
    private static final int cAdr_M3250ResultPtr32b_1 = cAdr_ResultPtrStart;
    private static final int cAdr_M3250ResultPtr32b_2 = cAdr_ResultPtrStart + 1;

    /**
     * Index of the history record being read, wrapped to 0..99.
     */
    private int uI32_Resultptr;
    /**
     * Address last encoded by getCMD_ilintab. rxauswert uses it to tell which value a T1, T2, T3
     * or T4 reply belongs to, so it must match the address most recently sent to the device.
     */
    private int uI32_ilintab_EEADR;
    /**
     * Value last encoded by a write builder, masked to 16 or 32 bits.
     */
    private long uI64_ilintab_EEWRDATA;

    private boolean b_SoftcodeUnlocked;
    private int uI32_FWVer = 0;
    private int uI32_MaxCurrent;
    private int uI32_LedStatus;
    private boolean b_Error_SenseLineBroken;
    private boolean b_Error_Overflow;
    /**
     * Resistance word pair: TC supplies the low 16 bits and TD the high 16 bits. Bit 31 selects
     * the unit, and the low 31 bits hold the magnitude or an error code.
     */
    private long uI64_Resistance_Raw;
    private float f32_Resistance;
    private int uI32_Imeasuring;
    /**
     * True when the last resistance came in µΩ (bit 31 clear), false for mΩ. It picks the unit
     * string for the display and for the list entry.
     */
    private boolean b_uE; //µR oder mR?
    public int uI32_IsetCurrent;
    private int uI32_Ipr1;
    private int uI32_Ipr2;
    private int uI32_Ipr3;
    public int uI32_Serial;
    /**
     * Set from the idone word during the initial readout. It makes the flags word and the history
     * records use 32-bit access (T4/T3) instead of 16-bit.
     */
    public boolean b_M3250; //1: M3250, 0: M2350
    public int uI32_Flags;
    private boolean b_ClampFlag;
    /**
     * Held in mV/A. EEPROM stores it times 100 (see uI32_getClampSense), so a raw 250 becomes
     * 2.50.
     */
    private float f32_ClampSense_mV_A;
    /**
     * Built from B4 (low word) and B5 (high word), then divided by 100 into f32_UClamp. f32_UClamp
     * is NaN when the clamp reading is skipped.
     */
    public long uI64_UClampRaw;
    public float f32_UClamp;
    public float f32_Ishunt;
    private float f32_Tint;
    private float f32_alpha;
    private float f32_Text;

    public String str_Operator;
    public String str_Object;
    public String str_SendFileComment;

    /**
     * Counts LED polls with any bit of mask 0xB1 set while the softcode is locked. More than 4
     * such polls must be seen before a clear status leads on to reading the result.
     */
    private int I32_MeasuringInProgress_Ctr;

    //StartMeasuringStopwatch dient zur Entscheidung, ob nochmals eine Messung gemacht werden soll.
    // Wenn innerhalb von 1.5sec ein Temperaturwert gelesen wird, wird gleich nochmal eine Messung gemacht
    private Stopwatch StartMeasuringStopwatch = new Stopwatch();
    /**
     * Set when result-ready arrives less than 1.5 s after the start. The chain then polls
     * result-ready again after reading the resistance, instead of stopping.
     */
    private boolean b_ReadMeasurementTwice;
    /**
     * False during the initial readout. The A1 acknowledgement uses it to choose between
     * continuing the initial readout and starting a measurement.
     */
    private boolean b_InitDone = false;
    /**
     * Accumulator for one history record, filled word by word and shifted left as each word
     * arrives.
     */
    private long uI64_ResultData;
    /**
     * Number of history records read in this pass. The pass ends at 100, and
     * getDeviceHistoryReadOutProgress reports this value.
     */
    private int uI32_ResultReadOutCtr;

    private static final int cif_c12h = 0x02;

    //Flags für Befehlauswahl
    private boolean b_WriteClampFlag;
    /**
     * Pending EEPROM writes, set by the setters below. b_setNextConfigureCMD serves them in the
     * order iFlags, clamp flag, clamp sense, and then locks the EEPROM while b_EE_UNLOCKEDFlag is
     * set.
     */
    private boolean b_WriteiFlagsFlag;
    private boolean b_WriteClampSensFlag;
    private boolean b_EE_UNLOCKEDFlag;
    //Flags für Befehlauswahl Ende

    public static MOMListener momListener;



    /**
     * Presets start at 10, 100 and 200, and the CSV text fields at "x". All other state keeps Java
     * defaults until the initial readout fills it.
     */
    public MOM()
    {
        uI32_Ipr1 = 10;
        uI32_Ipr2 = 100;
        uI32_Ipr3 = 200;
        str_Operator = "x";
        str_Object = "x";
        str_SendFileComment = "x";
    }

    /**
     * Reflects the last softcode-state reply; only a value of exactly 1 sets it.
     */
    public boolean isB_SoftcodeUnlocked()
    {
        return b_SoftcodeUnlocked;
    }

    /**
     * A stored zero (never read, or a zero reply) is replaced by 200 and kept, so later calls also
     * see 200.
     */
    public int get_uI32_MaxCurrent()
    {
        if(uI32_MaxCurrent == 0)
            uI32_MaxCurrent = 200;

        return uI32_MaxCurrent;
    }

    public void set_uI32_MaxCurrent(int uI32_MaxCurrent)
    {
        this.uI32_MaxCurrent = uI32_MaxCurrent;
    }

    public int get_uI32_LedStatus()
    {
        return uI32_LedStatus;
    }

    /**
     * Notifying setters like this one also run from inside rxauswert while a reply is parsed.
     */
    public void set_uI32_LedStatus(int uI32_LedStatus)
    {
        this.uI32_LedStatus = uI32_LedStatus;
        momListener.LEDStatusChanged();
    }

    public int get_uI32_IsetCurrent()
    {
        return uI32_IsetCurrent;
    }

    public void set_uI32_IsetCurrent(int uI32_IsetCurrent)
    {
        this.uI32_IsetCurrent = uI32_IsetCurrent;
    }

    public int get_uI32_Ipr1()
    {
        return uI32_Ipr1;
    }

    public void set_uI32_Ipr1(int uI32_Ipr1)
    {
        this.uI32_Ipr1 = uI32_Ipr1;
        momListener.Ipreset1Changed();
    }

    public int get_uI32_Ipr2()
    {
        return uI32_Ipr2;
    }

    public void set_uI32_Ipr2(int uI32_Ipr2)
    {
        this.uI32_Ipr2 = uI32_Ipr2;
        momListener.Ipreset2Changed();
    }

    public int get_uI32_Ipr3()
    {
        return uI32_Ipr3;
    }

    public void set_uI32_Ipr3(int uI32_Ipr3)
    {
        this.uI32_Ipr3 = uI32_Ipr3;
        momListener.Ipreset3Changed();
    }

    public float get_f32_Resistance()
    {
        return f32_Resistance;
    }

    public void set_f32_Resistance(float f32_Resistance)
    {
        this.f32_Resistance = f32_Resistance;
        momListener.RmeasChanged();
    }

    public int get_uI32_Imeasuring()
    {
        return uI32_Imeasuring;
    }

    public void set_uI32_Imeasuring(int uI32_Imeasuring)
    {
        this.uI32_Imeasuring = uI32_Imeasuring;
        momListener.ImeasChanged();
    }

    public int get_uI32_FWVer()
    {
        return uI32_FWVer;
    }


    /**
     * Null when no chain is running or after any Stop_ method.
     */
    public byte[] get_CMD_Next()
    {
        return CMD_Next;
    }



    public byte getNew_rx_data()
    {
        return new_rx_data;
    }

    /**
     * Discards a half-received pair, so the next rxauswert call waits for fresh tx and rx data.
     */
    public void resetCOMBuffer()
    {
        new_rx_data = 0;
        new_tx_data = 0;
    }


    /**
     * Encodes the low 16 bits of the current as four uppercase hex digits into bytes 2..5 of the
     * shared A1 buffer and records it as the set current. For example, 200 = 0x00C8 gives the
     * digits 0, 0, C, 8. Higher bits are dropped, and the returned array is the buffer that
     * Start_ReadoutSM_Measuring sends.
     */
    public byte[] getCMD_IsetCurrent(final int uI16_current)
    {
        byte[] b = new byte[4];

        set_uI32_IsetCurrent(uI16_current);

        b[3] = NibbleToASCII((byte) (uI16_current & 0x000F));
        b[2] = NibbleToASCII((byte) (uI16_current >> 4 & 0x000F));
        b[1] = NibbleToASCII((byte) (uI16_current >> 8 & 0x000F));
        b[0] = NibbleToASCII((byte) (uI16_current >> 12 & 0x000F));

        System.arraycopy( b, 0, cCMD_A1_SEND_CURRENT, 2 , 4);

        return cCMD_A1_SEND_CURRENT;

    }

    /**
     * Overflow takes precedence over a broken sense line. Otherwise the value goes through
     * get_Rformatted in the unit chosen by the last TD reply.
     */
    public String get_Rmeas_Formatted()
    {
        String str_result;

        if(b_Error_Overflow)
        {
            str_result = "+9999";
        }
        else
        {
            if(b_Error_SenseLineBroken)
            {
                str_result = "NaN";
            }
            else
            {
                if(b_uE)
                {
                    str_result = String.format("%s %s", get_Rformatted(get_f32_Resistance(), cStr_uE), cStr_uE);
                }
                else
                {
                    str_result = String.format("%s %s", get_Rformatted(get_f32_Resistance(), cStr_mE), cStr_mE);
                }
            }
        }

        return str_result;
    }

    /**
     * Picks the number of decimal places by magnitude. In mΩ, 0.5 gives "0.50", 4.66 gives
     * "4.660", 42 gives "42.00", 420 gives "420.0" and 4200 gives "4200" (truncated).
     * String.format uses the default locale, so the decimal separator can be a comma.
     */
    public String get_Rformatted(final float r, final String r_unit)
    {
        String str_result;



        // NaN and infinities are printed by %f as text, so the CSV export shows them literally.
        if(Float.isNaN(r))
        {
            str_result = String.format("%f", r);
        }
        else
        {
            if(Float.isInfinite(r))
            {
                str_result = String.format("%f", r);
            }
            else
            {
                // For µΩ, the b_M3250 variant gets two decimals below 100 and one decimal below
                // 1000. The other variant gets one decimal up to 1000. Both switch to whole
                // numbers from 1000.
                if(r_unit.contentEquals(cStr_uE))
                {
                    if(b_M3250)
                    {
                        if(r < 100)
                        {
                            str_result = String.format("%.2f", r);
                        }
                        else //>=100
                        {
                            if(r < 1000)
                            {
                                str_result = String.format("%.1f", r);
                            }
                            else
                            {
                                if(r >= 1000)
                                {
                                    str_result = String.format("%d", (int)r);
                                }
                                else
                                {
                                    str_result = "FormatFehler";
                                }
                            }
                        }
                    }
                    else
                    {
                        if(r < 1000)
                        {
                            str_result = String.format("%.1f", r);
                        }
                        else
                        {
                            if(r >= 1000)
                            {
                                str_result = String.format("%d", (int)r);
                            }
                            else
                            {
                                str_result = "FormatFehler";
                            }
                        }
                    }
                }
                else
                {
                    //r in mOhm

                    if(r < 1)
                    {
                        str_result = String.format("%.2f", r);
                    }
                    else //>=1
                    {
                        if(r < 10)
                        {
                            str_result = String.format("%.3f", r);
                        }
                        else //>=10
                        {
                            if(r < 100)
                            {
                                str_result = String.format("%.2f", r);
                            }
                            else
                            {
                                if(r < 1000)
                                {
                                    str_result = String.format("%.1f", r);
                                }
                                else
                                {
                                    if(r >= 1000)
                                    {
                                        str_result = String.format("%d", (int)r);
                                    }
                                    else
                                    {
                                        str_result = "FormatFehler";
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return str_result;
    }


    /**
     * Starts a measurement by sending the A1 buffer as last built by getCMD_IsetCurrent. If
     * b_InitDone is set, the A1 acknowledgement continues with A0; otherwise it takes the
     * initial-readout path. Also resets the LED-poll counter and the read-twice flag, and restarts
     * the stopwatch used for the 1.5 s and 5 s checks.
     */
    public void Start_ReadoutSM_Measuring()
    {
        CMD_Next = cCMD_A1_SEND_CURRENT;
        b_StateMachineOn = true;
        I32_MeasuringInProgress_Ctr = 0;
        b_ReadMeasurementTwice = false;
        StartMeasuringStopwatch.start();
        momListener.COMStatusChanged();
    }


    private void Stop_readoutSM_Measuring()
    {
        CMD_Next = null;
        b_StateMachineOn = false;
        momListener.COMStatusChanged();
    }

    /**
     * Begins the initial readout with the softcode state. The chain runs through firmware version,
     * maximum current and an A1 with preset 1. Only when the softcode is unlocked does it go on
     * through the EEPROM words, ending in Stop_readoutSM_Initial.
     */
    public void Start_ReadoutSM_Initial()
    {
        CMD_Next = cCMD_T9_0_GET_SOFTCODE_STATE;
        b_StateMachineOn = true;
        b_InitDone = false;

        momListener.COMStatusChanged();
    }

    /**
     * Marks initialisation as done, which makes later A1 acknowledgements start measurements.
     * InitDone is notified after COMStatusChanged.
     */
    private void Stop_readoutSM_Initial()
    {
        CMD_Next = null;
        CMD_Next_2nd = null;
        b_StateMachineOn = false;
        b_InitDone = true;

        momListener.COMStatusChanged();
        momListener.InitDone();
    }

    /**
     * Starts history readout by reading the result-pointer word (T0, then T2). The counters
     * restart at 0, and records are appended to mwlist without clearing it first.
     */
    public void Start_ReadoutSM_ReadAllDeviceHistory()
    {
        CMD_Next = getCMD_ilintab(cAdr_iresultpointer);
        CMD_Next_2nd = cCMD_T2_READ_16BIT_EEPROM;
        b_StateMachineOn = true;
        b_StateMachineReadAllResultOn = true;
        uI32_Resultptr = 0;
        uI32_ResultReadOutCtr = 0;

        momListener.COMStatusChanged();
    }

    /**
     * Also resets the record index and counter, so progress reads 0 once a pass ends.
     */
    public void Stop_ReadoutSM_ReadAllDeviceHistory()
    {
        CMD_Next = null;
        CMD_Next_2nd = null;
        b_StateMachineOn = false;
        b_StateMachineReadAllResultOn = false;
        uI32_Resultptr = 0;
        uI32_ResultReadOutCtr = 0;

        momListener.COMStatusChanged();
    }

    /**
     * Returns false and starts nothing when no setter has marked a change. Otherwise it queues the
     * unlock command, whose acknowledgement leads into b_setNextConfigureCMD.
     */
    public boolean Start_WriteSM_ConfigDevice()
    {

        boolean b_result = false;

        if(b_WriteClampFlag || b_WriteiFlagsFlag || b_WriteClampSensFlag)
        {
            CMD_Next = cCMD_T8_UNLOCK_EEPROM;
            b_EE_UNLOCKEDFlag = true;
            b_StateMachineOn = true;

            b_result = true;
            momListener.COMStatusChanged();
        }


        return b_result;
    }

    private void Stop_WriteSM_ConfigDevice()
    {
        CMD_Next = null;
        CMD_Next_2nd = null;
        b_StateMachineOn = false;

        momListener.COMStatusChanged();
    }


    /**
     * Aborts whatever chain is running and stops COMMRequest_tmr. Pending write flags and history
     * counters are left as they are.
     */
    public void Stop_SM_AllComm()
    {
        CMD_Next = null;
        CMD_Next_2nd = null;
        b_StateMachineOn = false;
        b_StateMachineReadAllResultOn = false;
        COMMRequest_tmr.stop();

        momListener.COMStatusChanged();
    }

    /**
     * Queues the next configuration step and returns false only when nothing is left. Each write
     * is a T0 address command with the data command held in CMD_Next_2nd; the flags word is
     * written with 32 bits when b_M3250 is set. The write flags are cleared by the T1/T3
     * acknowledgement, not here, so a flag stays set until the device acknowledges its write.
     */
    private boolean b_setNextConfigureCMD()
    {
        boolean b_result = true;

        if(b_WriteiFlagsFlag)
        {
            CMD_Next = getCMD_ilintab(cAdr_iflags);

            if(b_M3250)
                CMD_Next_2nd = getCMD_Write32bitEEPROM(uI32_Flags);
            else
                CMD_Next_2nd = getCMD_Write16bitEEPROM(uI32_Flags);
        }
        else
        {
            if(b_WriteClampFlag)
            {
                CMD_Next = getCMD_ilintab(cAdr_iclampflag);
                CMD_Next_2nd = getCMD_Write16bitEEPROM((b_ClampFlag ? 1 : 0));
            }
            else
            {
                if(b_WriteClampSensFlag)
                {
                    CMD_Next = getCMD_ilintab(cAdr_iclampsens);
                    CMD_Next_2nd = getCMD_Write16bitEEPROM((uI32_getClampSense()));
                }
                else
                {
                    // With all writes done, lock once and clear the flag, so that the call made on
                    // the T7 acknowledgement returns false and ends the chain.
                    if(b_EE_UNLOCKEDFlag)
                    {
                        CMD_Next = cCMD_T7_INIT_AND_LOCK_EEPROM;
                        b_EE_UNLOCKEDFlag = false;
                    }
                    else
                        b_result = false;
                }
            }
        }

        return b_result;
    }


    /**
     * Selectors 1..3 pick a preset; any other value gives 0.
     */
    public int get_PresetCurrent(final int IpreSetSelector)
    {
        int result = 0;

        switch (IpreSetSelector)
        {
            case 1:
                result = get_uI32_Ipr1();
                break;

            case 2:
                result = get_uI32_Ipr2();
                break;

            case 3:
                result = get_uI32_Ipr3();
                break;

            default:
                break;
        }

        return result;
    }

    /**
     * Selectors other than 1..3 are ignored without notification.
     */
    public void set_PresetCurrent(final int value, final int IpreSetSelector)
    {
        switch (IpreSetSelector)
        {

            case 1:
                set_uI32_Ipr1(value);
                break;

            case 2:
                set_uI32_Ipr2(value);
                break;

            case 3:
                set_uI32_Ipr3(value);
                break;

            default:
                break;
        }
    }

    /**
     * Returns 0 both for an empty list and for a list with one entry.
     */
    public int get_lastMeasurementIdx()
    {
        int idx = 0;

        if(mwlist != null && !mwlist.isEmpty())
        {
            idx = mwlist.size() - 1;
        }

        return idx;
    }

    /**
     * On an empty list, returns a fresh Messwerte that is not added to mwlist.
     */
    public Messwerte get_lastMeasurement()
    {
        Messwerte mw;

        if(mwlist != null && !mwlist.isEmpty())
        {
            mw = mwlist.get(mwlist.size() - 1);
        }
        else
        {
            mw = new Messwerte();
        }

        return mw;
    }

    /**
     * An index at or past the end gives a fresh Messwerte that is not stored.
     */
    public Messwerte get_Measurement(final int idx)
    {
        Messwerte mw;

        if(mwlist != null && !mwlist.isEmpty() && mwlist.size() > idx)
        {
            mw = mwlist.get(idx);
        }
        else
        {
            mw = new Messwerte();
        }

        return mw;
    }

    /**
     * Maps 0..9 to '0'..'9' and 10..15 to 'A'..'F' (10 + 0x37 = 0x41). The result is capped at
     * 0x46, the code for 'F'.
     */
    private byte NibbleToASCII(byte b)
    {
        byte bresult;

        bresult = (byte) ((b > 9) ? (b + 0x37) :  (b + 0x30));

        if( bresult > 0x46 )
            bresult = (byte) 0x46;

        return bresult;
    }

    /**
     * Inverse of NibbleToASCII for '0'..'9' and uppercase 'A'..'F'. Values that land above 15,
     * such as lowercase letters, become 0.
     */
    private byte ASCIIToNibble(byte b)
    {
        byte bresult;

        if( (0x2F < b) && (b < 0x3A) )
        {
            bresult = (byte) ((b - 0x30));
        }
        else
        {
            bresult = (byte) ((b - 0x37));
        }

        if(bresult > 0x0F)
        {
            bresult = 0;
        }

        return bresult;
    }


    /**
     * Reads four hex characters, most significant first; '0','0','1','F' gives 31.
     */
    private int ASCIIToInt(byte[] b)
    {
        int iresult = 0;

        if( b.length <= 4 )
        {
            iresult = this.ASCIIToNibble(b[3]);
            iresult += this.ASCIIToNibble(b[2]) << 4;
            iresult += this.ASCIIToNibble(b[1]) << 8;
            iresult += this.ASCIIToNibble(b[0]) << 12;
        }

        return iresult;
    }

    /**
     * Stores the reference without copying; rxauswert reads it later.
     */
    public void set_tx(byte[] tx)
    {
        tx_data = tx;
        new_tx_data = 1;
    }

    public void set_rx(byte[] rx)
    {
        rx_data = rx;
        new_rx_data = 1;


    }


    public Stopwatch COMMRequest_tmr = new Stopwatch();

    /**
     * Handles one command/reply pair and returns true when the reply held a NAK or ACK marker,
     * meaning the next command may go out. ":NAK" leaves CMD_Next unchanged. ":ACK" confirms a
     * command without data and is routed by the first two sent characters. "!ACK" carries binary
     * data and is routed by the whole sent text. Without both set_tx and set_rx since the last
     * call, it does nothing and returns false.
     */
    public boolean rxauswert()
    {

        byte[] b = new byte[4];
        String tx_str = null;
        String rx_str = null;

        int uI32_rx_data;

        /*
         * A0 <CR><LF>              Messung starten
         * A1 Sollstw[4] <CR><LF>   Strom der I-Quelle setzen
         * T0 ADR[4] <CR><LF>       EEPROM-Adresse setzen
         * T1 DATA[4] <CR><LF>      16bit an Adresse schreiben
         * T2 <CR><LF>              16bit an Adresse lesen
         * T3 DATA[8] <CR><LF>      32bit an Adresse schreiben, Adresse muss vorher mittels T0 eingestellt werden
         * T4 <CR><LF>              32bit an Adresse lesen, Adresse muss vorher mittels T0 eingestellt werden
         * T7 <CR><LF>              EEPROM initialisieren und sperren
         * T8 ... <CR><LF>          EEPROM entsperren
         * T9 T9DATA[4] <CR><LF>    0000 Softcode Status, 0001 Firmware Version, 0003 Text,
         *                          0004 Tint, 0007 Resultat bereit, 0008 max. Strom
         * TA <CR><LF>              Ist-Strom lesen
         * TB <CR><LF>              LED-Status lesen
         * TC <CR><LF>              Widerstand LSW lesen
         * TD <CR><LF>              Widerstand MSW lesen
         * B4 / B5 <CR><LF>         UClamp lesen
         */

        boolean ReadyForNextCMD = false;

        for (int i = 0; i < b.length; i++)
        {
            b[i] = 0;
        }

        if(new_rx_data != 0 && new_tx_data != 0)
        {

            if(tx_data != null && rx_data != null)
            {

                try
                {
                    tx_str = new String(tx_data, "UTF-8");
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }

                try
                {
                    rx_str = new String(rx_data, "UTF-8");
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }


                // NAK is checked first, so a reply containing both markers counts as NAK.
                if(rx_str.contains(":NAK"))
                {
                    if(rx_str.contains(":NAK CSUM"))
                    {

                    }

                    ReadyForNextCMD = true;
                }
                else if(rx_str.contains(":ACK"))
                {
                    // Only the first two characters identify the acknowledged command, so its
                    // argument digits (address, data, current) do not affect routing.
                    ReadyForNextCMD = true;

                    switch (tx_str.substring(0,2))
                    {
                        case "A0":
                            // After the measurement starts, unlocked devices are asked whether the
                            // result is ready, while locked devices go to LED polling.
                            if(b_StateMachineOn)
                            {
                                if(b_SoftcodeUnlocked)
                                {
                                    CMD_Next = cCMD_T9_7_GET_RESULT_READY;
                                }
                                else
                                {
                                    CMD_Next = cCMD_TB_GET_LED_STATUS;
                                }
                            }
                            break;

                        case "A1":

                            // IsetChanged fires on every A1 acknowledgement, also when no chain is
                            // running.
                            momListener.IsetChanged();

                            if(b_StateMachineOn)
                            {
                                if(!b_InitDone)
                                {
                                    if(isB_SoftcodeUnlocked())
                                    {
                                        // Unlocked devices continue by reading the idone word.
                                        // Locked devices end initialisation here without any
                                        // EEPROM data.
                                        CMD_Next = getCMD_ilintab(cAdr_idone);
                                        CMD_Next_2nd = cCMD_T2_READ_16BIT_EEPROM;
                                    }
                                    else
                                    {
                                        Stop_readoutSM_Initial();
                                    }
                                }
                                else
                                {
                                    CMD_Next = cCMD_A0_START_MEASUREMENT;
                                }
                            }

                            break;


                        case "T0":
                            // The device now holds the address, so send the read or write prepared
                            // for it.
                            CMD_Next = CMD_Next_2nd;
                            break;

                        case "T1": //Fall-Through
                        case "T3":
                            if(b_StateMachineOn)
                            {
                                // uI32_ilintab_EEADR still holds the address of the preceding T0,
                                // which tells which pending write just finished.
                                switch (uI32_ilintab_EEADR)
                                {
                                    case cAdr_iflags:
                                        b_WriteiFlagsFlag = false;
                                        b_setNextConfigureCMD();
                                        break;

                                    case cAdr_iclampflag:
                                        b_WriteClampFlag = false;
                                        b_setNextConfigureCMD();
                                        break;

                                    case cAdr_iclampsens:
                                        b_WriteClampSensFlag = false;
                                        b_setNextConfigureCMD();
                                        break;

                                    default:
                                        break;
                                }
                            }
                            break;

                        case "T7":

                            if(b_StateMachineOn)
                            {
                                //Prüfe, ob noch andere Befehle gesendet werden müssen: setze solange die Befehle ab bis nicht mehr benötigt...
                                boolean b_MoreWriteCMDs = b_setNextConfigureCMD();
                                // Repeats writes for any flag set since the last pass. Once
                                // nothing is pending, the chain ends.
                                if(!b_MoreWriteCMDs)
                                {
                                    Stop_WriteSM_ConfigDevice();
                                }
                            }

                            break;

                        case "T8":

                            // After unlocking, start with the first pending write.
                            if(b_StateMachineOn)
                                b_setNextConfigureCMD();

                            break;

                        default:

                            break;
                    }
                }
                else if(rx_str.contains("!ACK"))
                {

                    ReadyForNextCMD = true;

                    //Nutzdaten beginnen bei Byte 5 der Antwort
                    if( rx_data.length == 9 )
                    {
                        // Nine-byte replies carry four payload bytes; other lengths carry two. The
                        // bytes are raw and big-endian, so 0x01 0x2C gives 300.
                        System.arraycopy( rx_data, 5, b, 0 , 4);

                        uI32_rx_data = (b[0] & 0xFF) << 24;
                        uI32_rx_data |= (b[1] & 0xFF) << 16;
                        uI32_rx_data |= (b[2] & 0xFF) << 8;
                        uI32_rx_data |= (b[3] & 0xFF);
                    }
                    else
                    {
                        System.arraycopy( rx_data, 5, b, 0 , 2);

                        uI32_rx_data = (b[0] & 0xFF) << 8;
                        uI32_rx_data |= (b[1] & 0xFF);
                    }


                    switch (tx_str)
                    {
                        case "T90008":
                            set_uI32_MaxCurrent(uI32_rx_data);

                            // The initial current is preset 1, and its A1 acknowledgement
                            // continues initialisation.
                            if(b_StateMachineOn)
                                CMD_Next = getCMD_IsetCurrent(get_uI32_Ipr1());

                            break;

                        case "T90000":
                            // Only exactly 1 counts as unlocked; both outcomes continue with the
                            // firmware version.
                            if(uI32_rx_data == 1)
                            {
                                b_SoftcodeUnlocked = true;

                                if(b_StateMachineOn)
                                    CMD_Next = cCMD_T9_1_GET_FW_VERSION;
                            }
                            else
                            {
                                b_SoftcodeUnlocked = false;

                                if(b_StateMachineOn)
                                    CMD_Next = cCMD_T9_1_GET_FW_VERSION;
                            }
                            break;


                        case "T90001":
                            uI32_FWVer = uI32_rx_data;

                            if(b_StateMachineOn)
                                CMD_Next = cCMD_T9_8_GET_MAX_CURRENT;

                            break;




                        case "TA":

                            // The current is read before the resistance words, so the list entry
                            // gets this measurement's current.
                            set_uI32_Imeasuring(uI32_rx_data);
                            if(b_StateMachineOn)
                                CMD_Next = cCMD_TC_GET_R_LSB;
                            break;



                        case "TC":

                            // TC must come before TD: it replaces the raw value and clears both
                            // error flags, and TD then ORs in the high word.
                            uI64_Resistance_Raw = uI32_rx_data;
                            b_Error_SenseLineBroken = false;
                            b_Error_Overflow = false;

                            if(b_StateMachineOn)
                                CMD_Next = cCMD_TD_GET_R_MSB;
                            break;


                        case "TD":
                            // The int shift can turn negative, so the mask drops the
                            // sign-extension bits when widened to long. Example: LSW 0x1234 and
                            // MSW 0x8000 give 0x80001234. Bit 31 is set, so the value is 4660 /
                            // 1000 = 4.66 mΩ; with bit 31 clear it would be 4660 / 10 = 466.0 µΩ.
                            uI64_Resistance_Raw |= ((uI32_rx_data << 16) & 0xFFFFFFFFL);

                            // Both error codes are compared on the low 31 bits, so they apply
                            // whatever the unit bit is.
                            if((uI64_Resistance_Raw & 0x7FFFFFFF) == 1000001) //Sense-Leitung unterbrochen
                            {
                                b_Error_SenseLineBroken = true;
                                set_f32_Resistance(Float.NaN);
                            }
                            else
                            {
                                if((uI64_Resistance_Raw & 0x7FFFFFFF) == 1000000) //Overflow
                                {
                                    b_Error_Overflow = true;
                                    set_f32_Resistance(Float.NaN);
                                }
                                else
                                {
                                    if(((uI64_Resistance_Raw >> 31) & 0x00000001L) == 1) //Wert in mOhm
                                    {
                                        b_uE = false;
                                        set_f32_Resistance(((uI64_Resistance_Raw & 0x7FFFFFFF) / 1000.0f)); //Annahme Genauigkeit: 3 Nachkommastellen
                                    }
                                    else
                                    {
                                        //der Rohwert ist in µR
                                        b_uE = true;
                                        set_f32_Resistance(((uI64_Resistance_Raw & 0x7FFFFFFF) / 10.0f)); //Annahme Genauigkeit: 1 Nachkommastellen
                                    }
                                }
                            }

                            // The list entry and NewMeasurement come after the resistance setter,
                            // so listeners see the updated value.
                            UpdateMWList();

                            momListener.NewMeasurement();

                            // A read-twice measurement goes back to polling result-ready instead
                            // of stopping.
                            if(!b_ReadMeasurementTwice)
                            {
                                Stop_readoutSM_Measuring();
                            }
                            else
                            {
                                CMD_Next = cCMD_T9_7_GET_RESULT_READY;
                            }
                            break;




                        case "TB":
                            set_uI32_LedStatus(uI32_rx_data);


                            if(b_StateMachineOn)
                            {
                                if(b_SoftcodeUnlocked)
                                {
                                    CMD_Next = cCMD_T9_7_GET_RESULT_READY;
                                }
                                else
                                {
                                    CMD_Next = cCMD_TB_GET_LED_STATUS;

                                    // With the softcode locked there is no result-ready query. LED
                                    // status is polled until bits of mask 0xB1 have been set on
                                    // more than four polls and then read clear, and only then is
                                    // the current read.
                                    if((get_uI32_LedStatus() & 0x000000B1) != 0x00000000)
                                        I32_MeasuringInProgress_Ctr++;
                                    else
                                    {
                                        if (I32_MeasuringInProgress_Ctr > 4)
                                            CMD_Next = cCMD_TA_GET_I_MEASURING;
                                    }
                                }
                            }
                            break;

                        case "T90007":
                            if(uI32_rx_data == 1)
                            {
                                if(b_StateMachineOn)
                                {
                                    // Recomputed each time the result reports ready, from the time
                                    // elapsed since Start_ReadoutSM_Measuring.
                                    b_ReadMeasurementTwice = (StartMeasuringStopwatch.getElapsedTimeMili() < 1500);

                                    // External temperature is read only with the cif_cTcomp bit
                                    // set; otherwise it is recorded as NaN.
                                    if((uI32_Flags & cif_cTcomp) == cif_cTcomp)
                                    {
                                        CMD_Next = cCMD_T9_3_GET_Text;
                                    }
                                    else
                                    {
                                        this.f32_Text = Float.NaN;

                                        //Fahre fort mit Auslesen der Kenndaten
                                        CMD_Next = cCMD_T9_4_GET_Tint;
                                    }

                                }
                            }
                            else //Resultat noch nicht bereit
                            {
                                if(b_StateMachineOn)
                                {
                                    // Not ready yet, so poll the LED status; while unlocked, its
                                    // handler comes back here. On this path the chain stops only
                                    // for a read-twice measurement after 5 s with the masked LED
                                    // bits clear, and otherwise polling continues.
                                    CMD_Next = cCMD_TB_GET_LED_STATUS;


                                    if((get_uI32_LedStatus() & 0x000000B1) == 0x00000000)
                                    {
                                        if(StartMeasuringStopwatch.getElapsedTimeSecs() > 5)
                                        {
                                            if(b_ReadMeasurementTwice)
                                            {
                                                Stop_readoutSM_Measuring();
                                            }
                                            else
                                            {
                                                //Einzelmessung ist fertig
                                                //noch nichts machen
                                            }
                                        }
                                    }
                                }
                            }

                            break;

                        case "T90003":
                            // Raw value in tenths: 235 becomes 23.5.
                            this.f32_Text = uI32_rx_data / 10.0f; //Annahme Genauigkeit: 1 Nachkommastellen
                            if(b_StateMachineOn)
                                CMD_Next = cCMD_T9_4_GET_Tint;
                            break;

                        case "T90004":

                            f32_Tint = uI32_rx_data / 10.0f; //Annahme Genauigkeit: 1 Nachkommastellen

                            if(b_StateMachineOn)
                            {
                                // UClamp is read only when the clamp flag is set and the
                                // cif_cDauerbetrieb bit is clear; otherwise it is recorded as NaN.
                                if(b_ClampFlag && ((uI32_Flags & cif_cDauerbetrieb) != cif_cDauerbetrieb))
                                {
                                    CMD_Next = cCMD_B4_GET_UCLAMP_LOWER;
                                }
                                else
                                {
                                    f32_UClamp = Float.NaN;
                                    CMD_Next = cCMD_TA_GET_I_MEASURING;
                                }
                            }

                            break;

                        /** readback UClamp ******************/
                        case "B4":
                            // Low word only; B5 must follow before the value is complete.
                            uI64_UClampRaw = uI32_rx_data;

                            if(b_StateMachineOn)
                                CMD_Next = cCMD_B5_GET_UCLAMP_HIGHER;

                            break;

                        case "B5":

                            // B5 carries the upper 16 bits, as TD does for the resistance.
                            uI64_UClampRaw |= ((uI32_rx_data << 16) & 0xFFFFFFFFL);

                            // Hundredths: a combined raw value of 500 becomes 5.00.
                            f32_UClamp = uI64_UClampRaw / 100.0f;



                            if(b_StateMachineOn)
                                CMD_Next = cCMD_TA_GET_I_MEASURING;

                            break;
                        /** readback UClamp ENDE ******************/

                        case "T2":

                            // Routed by the address of the preceding T0.
                            switch (uI32_ilintab_EEADR)
                            {
                                case cAdr_idone:

                                    // Any idone value other than 9040 sets b_M3250. For that
                                    // variant the flags word is read with T4, whose handler
                                    // switches back to T2 for the words that follow.
                                    b_M3250 = (uI32_rx_data != 9040);

                                    if(b_StateMachineOn)
                                    {
                                        if(b_M3250)
                                            CMD_Next_2nd = cCMD_T4_READ_32BIT_EEPROM;

                                        // CMD_Next_2nd still holds T2 unless it was just switched
                                        // to T4.
                                        CMD_Next = getCMD_ilintab(cAdr_iflags);
                                    }

                                    break;

                                case cAdr_isernummer:
                                    uI32_Serial = uI32_rx_data;

                                    if(b_StateMachineOn)
                                        CMD_Next = getCMD_ilintab(cAdr_iclampflag);

                                    break;

                                case cAdr_iflags:

                                    uI32_Flags = uI32_rx_data;



                                    if(b_StateMachineOn)
                                        CMD_Next = getCMD_ilintab(cAdr_isernummer);

                                    break;

                                case cAdr_ishunt:

                                    // Last word of the initial readout, in tenths: 125 becomes
                                    // 12.5.
                                    f32_Ishunt = uI32_rx_data / 10.0f; //Annahme Genauigkeit: 1 Nachkommastellen

                                    if(b_StateMachineOn)
                                        Stop_readoutSM_Initial();

                                    break;

                                case cAdr_iclampflag:

                                    // Any non-zero word sets the clamp flag.
                                    b_ClampFlag = (uI32_rx_data != 0);

                                    if(b_StateMachineOn)
                                        CMD_Next = getCMD_ilintab(cAdr_iclampsens);


                                    break;


                                case cAdr_iclampsens:

                                    // Raw hundredths: 250 becomes 2.50 mV/A.
                                    f32_ClampSense_mV_A = uI32_rx_data / 100.0f;

                                    if(b_StateMachineOn)
                                        CMD_Next = getCMD_ilintab(cAdr_ialpha);

                                    break;


                                case cAdr_ialpha:

                                    // Divided by 100000: a raw 393 becomes 0.00393.
                                    f32_alpha = uI32_rx_data / 100000.0f;

                                    if(b_StateMachineOn)
                                        CMD_Next = getCMD_ilintab(cAdr_ishunt);


                                    break;

                                case cAdr_iresultpointer:

                                    // The pointer is used only during history readout. Reading
                                    // starts at the record it points to and then walks 100 records
                                    // with wrap-around.
                                    if(b_StateMachineReadAllResultOn)
                                    {
                                        uI32_Resultptr = uI32_rx_data;
                                        uI32_ResultReadOutCtr = 0;

                                        if(b_M3250)
                                        {
                                            //M3250: 2 x 32bit pro Resultat

                                            CMD_Next = getCMD_ilintab(cAdr_M3250ResultPtr32b_1 + (uI32_Resultptr << 1));
                                            // Record n starts at base + 2n and is read as two
                                            // 32-bit words.
                                            CMD_Next_2nd = cCMD_T4_READ_32BIT_EEPROM;
                                        }
                                        else
                                        {
                                            //M2350: 4 x 16bit pro Resultat

                                            CMD_Next = getCMD_ilintab(cAdr_M2350ResultPtr16b_1 + (uI32_Resultptr << 2));
                                            // Record n starts at base + 4n and is read as four
                                            // 16-bit words.
                                            CMD_Next_2nd = cCMD_T2_READ_16BIT_EEPROM;
                                        }
                                    }
                                    break;


                                default:
                                    // Other addresses below the result area are ignored. Above it,
                                    // (address - base) % 4 gives the word position within a
                                    // four-word record.
                                    if(uI32_ilintab_EEADR < cAdr_ResultPtrStart)
                                        break;

                                    switch ((uI32_ilintab_EEADR - cAdr_ResultPtrStart) % 4)
                                    {
                                        case 0:

                                            // The shifts in cases 0..2 move earlier words up, so
                                            // the four words end at bits 48..63, 32..47, 16..31
                                            // and 0..15.
                                            uI64_ResultData = (uI32_rx_data & 0x0000FFFFL);
                                            uI64_ResultData <<= 16;

                                            if(b_StateMachineOn)
                                                CMD_Next = getCMD_ilintab(cAdr_M2350ResultPtr16b_2 + (uI32_Resultptr << 2));

                                            break;

                                        case 1:

                                            uI64_ResultData |= (uI32_rx_data & 0x0000FFFFL);
                                            uI64_ResultData <<= 16;

                                            if(b_StateMachineOn)
                                                CMD_Next = getCMD_ilintab(cAdr_M2350ResultPtr16b_3 + (uI32_Resultptr << 2));

                                            break;

                                        case 2:

                                            uI64_ResultData |= (uI32_rx_data & 0x0000FFFFL);
                                            uI64_ResultData <<= 16;

                                            if(b_StateMachineOn)
                                                CMD_Next = getCMD_ilintab(cAdr_M2350ResultPtr16b_4 + (uI32_Resultptr << 2));

                                            break;

                                        case 3:

                                            uI64_ResultData |= (uI32_rx_data & 0x0000FFFFL);

                                            //Filter leere Results raus, nur valide Results werden angezeigt
                                            if(uI64_ResultData != cEEDATA_NO_MEASUREMENT)
                                            {
                                                // Empty slots are skipped but still counted for
                                                // progress.
                                                mwlist.add(new Messwerte(uI64_ResultData, b_M3250));
                                                momListener.NewMeasurement();
                                            }

                                            momListener.UpdateHistoryReadOutProgress();

                                            if(b_StateMachineOn && b_StateMachineReadAllResultOn)
                                            {
                                                uI32_Resultptr++;

                                                // Wraps the index to 0..99. The counter, not the
                                                // index, ends the pass after 100 records, so a pass
                                                // starting at 37 reads 37..99 and then 0..36.
                                                if(uI32_Resultptr >= 100)
                                                {
                                                    uI32_Resultptr = 0;
                                                }

                                                uI32_ResultReadOutCtr++;

                                                if(uI32_ResultReadOutCtr < 100)
                                                {
                                                    CMD_Next = getCMD_ilintab(cAdr_M2350ResultPtr16b_1 + (uI32_Resultptr << 2));
                                                }
                                                else
                                                {
                                                    // Stopping resets the index and counter, and
                                                    // CMD_Next becomes null.
                                                    Stop_ReadoutSM_ReadAllDeviceHistory();
                                                }
                                            }
                                            break;

                                        default:
                                            break;
                                    }
                                    break;
                            }

                            break;

                        case "T4":
                            // Below the result area, T4 is used only for the flags word of the
                            // b_M3250 variant.
                            if(uI32_ilintab_EEADR < cAdr_ResultPtrStart)
                            {
                                switch (uI32_ilintab_EEADR)
                                {
                                    case cAdr_iflags:

                                        uI32_Flags = uI32_rx_data;

                                        //Gerät ist ein M3250

                                        if(b_StateMachineOn)
                                        {
                                            // The remaining initial words are 16 bits, so the
                                            // follow-up switches back to T2.
                                            CMD_Next = getCMD_ilintab(cAdr_isernummer);
                                            CMD_Next_2nd = cCMD_T2_READ_16BIT_EEPROM;
                                        }


                                        break;

                                    default:
                                        break;
                                }
                            }
                            else
                            {
                                // The base is even, so even addresses hold a record's high half,
                                // shifted to bits 32..63. Odd addresses hold the low half, which
                                // is masked so its sign does not spread.
                                switch (uI32_ilintab_EEADR % 2)
                                {
                                    case 0:

                                        uI64_ResultData = uI32_rx_data;
                                        uI64_ResultData <<= 32;

                                        if(b_StateMachineOn)
                                            CMD_Next = getCMD_ilintab(cAdr_M3250ResultPtr32b_2 + (uI32_Resultptr << 1));

                                        break;

                                    case 1:

                                        uI64_ResultData |= (uI32_rx_data & 0xFFFFFFFFL);

                                        //Filter leere Results raus, nur valide Results werden angezeigt
                                        if(uI64_ResultData != cEEDATA_NO_MEASUREMENT)
                                        {
                                            mwlist.add(new Messwerte(uI64_ResultData, b_M3250));
                                            momListener.NewMeasurement();
                                        }

                                        momListener.UpdateHistoryReadOutProgress();

                                        if(b_StateMachineOn && b_StateMachineReadAllResultOn)
                                        {
                                            uI32_Resultptr++;

                                            if(uI32_Resultptr >= 100)
                                                uI32_Resultptr = 0;

                                            uI32_ResultReadOutCtr++;

                                            // Same wrap and 100-record limit as the 16-bit path,
                                            // with two words per record.
                                            if(uI32_ResultReadOutCtr < 100)
                                                CMD_Next = getCMD_ilintab(cAdr_M3250ResultPtr32b_1 + (uI32_Resultptr << 1));
                                            else
                                                Stop_ReadoutSM_ReadAllDeviceHistory();
                                        }
                                        break;

                                    default:
                                        break;
                                }
                            }

                            break;

                        default:
                            break;
                    }
                }
            }

            // Both flags are cleared for every processed pair, including replies without a
            // recognised marker, so the same reply is never handled twice.
            new_rx_data = 0;
            new_tx_data = 0;
        }

        return ReadyForNextCMD;
    }

    /**
     * Encodes the low 16 bits as four hex digits into bytes 2..5 of the shared T1 buffer. For
     * example, clamp sense 2.5 mV/A goes out as 250 = 0x00FA, digits 0, 0, F, A.
     */
    private byte[] getCMD_Write16bitEEPROM(final int value)
    {
        uI64_ilintab_EEWRDATA = (value  & 0x0000FFFFL);

        byte[] b = new byte[4];

        b[3] = NibbleToASCII((byte) (value & 0x0000000F));
        b[2] = NibbleToASCII((byte) (value >> 4 & 0x0000000F));
        b[1] = NibbleToASCII((byte) (value >> 8 & 0x0000000F));
        b[0] = NibbleToASCII((byte) (value >> 12 & 0x0000000F));


        System.arraycopy( b, 0, cCMD_T1_WRITE_16BIT_EEPROM, 2 , 4);

        return cCMD_T1_WRITE_16BIT_EEPROM;
    }

    /**
     * Works like the 16-bit builder, but writes eight digits into bytes 2..9 of the T3 buffer,
     * most significant nibble first.
     */
    private byte[] getCMD_Write32bitEEPROM(final int value)
    {
        uI64_ilintab_EEWRDATA = (value & 0xFFFFFFFFL);

        byte[] b = new byte[8];

        b[7] = NibbleToASCII((byte) (value & 0x0000000F));
        b[6] = NibbleToASCII((byte) (value >> 4 & 0x0000000F));
        b[5] = NibbleToASCII((byte) (value >> 8 & 0x0000000F));
        b[4] = NibbleToASCII((byte) (value >> 12 & 0x0000000F));
        b[3] = NibbleToASCII((byte) (value >> 16 & 0x0000000F));
        b[2] = NibbleToASCII((byte) (value >> 20 & 0x0000000F));
        b[1] = NibbleToASCII((byte) (value >> 24 & 0x0000000F));
        b[0] = NibbleToASCII((byte) (value >> 28 & 0x0000000F));


        System.arraycopy( b, 0, cCMD_T3_WRITE_32BIT_EEPROM, 2 , 8);

        return cCMD_T3_WRITE_32BIT_EEPROM;
    }




    /**
     * Appends the measurement just read, with a timestamp. Overflow is stored as positive infinity
     * and a broken sense line as NaN, both with a blank unit, while the live display shows +9999
     * and NaN instead. UClamp and external temperature are NaN when this chain skipped them, and
     * clamp sense and alpha come from the initial readout.
     */
    private void UpdateMWList()
    {
        if(b_Error_Overflow)
        {
            mwlist.add(new Messwerte(getTimeStamp(), Float.POSITIVE_INFINITY, " ", get_uI32_Imeasuring(), "A", f32_ClampSense_mV_A, f32_UClamp, f32_alpha, f32_Text));
        }
        else
        {
            if(b_Error_SenseLineBroken)
            {
                mwlist.add(new Messwerte(getTimeStamp(), Float.NaN, " ", get_uI32_Imeasuring(), "A", f32_ClampSense_mV_A, f32_UClamp, f32_alpha, f32_Text));
            }
            else
            {
                if(b_uE)
                {
                    mwlist.add(new Messwerte(getTimeStamp(), get_f32_Resistance(), cStr_uE, get_uI32_Imeasuring(), "A", f32_ClampSense_mV_A, f32_UClamp, f32_alpha, f32_Text));
                }
                else
                {
                    mwlist.add(new Messwerte(getTimeStamp(), get_f32_Resistance(), cStr_mE, get_uI32_Imeasuring(), "A", f32_ClampSense_mV_A, f32_UClamp, f32_alpha, f32_Text));
                }
            }
        }
    }

    /**
     * Encodes an EEPROM address as four hex digits into the shared T0 buffer and remembers it in
     * uI32_ilintab_EEADR; cAdr_iresultpointer 31 = 0x001F gives 0, 0, 1, F. Because the buffer is
     * shared, CMD_Next must be sent before the next call rewrites it.
     */
    private byte[] getCMD_ilintab(final int ilintab)
    {
        uI32_ilintab_EEADR = ilintab;

        byte[] b = new byte[4];

        b[3] = NibbleToASCII((byte) (ilintab & 0x0000000F));
        b[2] = NibbleToASCII((byte) (ilintab >> 4 & 0x0000000F));
        b[1] = NibbleToASCII((byte) (ilintab >> 8 & 0x0000000F));
        b[0] = NibbleToASCII((byte) (ilintab >> 12 & 0x0000000F));

        System.arraycopy( b, 0, cCMD_T0_SET_ILINTAB_EEADR, 2 , 4);

        return cCMD_T0_SET_ILINTAB_EEADR;
    }

    /**
     * Minute resolution, taken from the current time in the default time zone and locale.
     */
    private String getTimeStamp()
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        Calendar cal = Calendar.getInstance();

        return dateFormat.format(cal.getTime());
    }

    /**
     * Builds a semicolon-separated export: serial and shunt, then operator, object and comment
     * lines, a header, and one row per measurement, newest first. Each row ends with a separator
     * before CRLF. Resistance goes through get_Rformatted and so follows the default locale, and
     * the bytes use the platform default charset.
     */
    public byte[] get_CSVMeasurementHistory()
    {

        final String cSep = ";";
        final String cNL = "\r\n";

        //Header excl. Gerätedaten
        String csvHeader = "Date - Time" + cSep + "Resistance" + cSep + "Unit" + cSep + "I [A]" + cSep + "I CTsens [mV/A]" + cSep + "I CT [A]" + cSep + "Alpha [1/K]" + cSep + "T [\u00b0C]" + cSep + cNL;

        //Gerätedaten
        StringBuilder strbuild = new StringBuilder();

        // Serial and shunt are printed only when unlocked, since only then does the initial
        // readout fetch them; otherwise they show NA.
        if(b_SoftcodeUnlocked)
        {
            strbuild.append(String.format("Ser.#:;%d%s", uI32_Serial, cNL));
            strbuild.append(String.format("Shunt:;%.1f%s", f32_Ishunt, cNL));
        }
        else
        {
            strbuild.append(String.format("Ser.#:;NA%s", cNL));
            strbuild.append(String.format("Shunt:;NA%s", cNL));
        }

        //TestCell-Infos
        strbuild.append(String.format("Operator Name:;%s%s", str_Operator, cNL));
        strbuild.append(String.format("Test Object:;%s%s", str_Object, cNL));
        strbuild.append(String.format("Comment:;%s%s", str_SendFileComment, cNL));

        //welche Daten werden mitgeliefert
        strbuild.append(csvHeader);

        //für alle Messungen
        for(int i = mwlist.size() - 1; i >= 0; i--)
        {
            strbuild.append(mwlist.get(i).TimeStamp);
            strbuild.append(cSep);
            strbuild.append(get_Rformatted(mwlist.get(i).R, mwlist.get(i).R_Unit));
            strbuild.append(cSep);
            strbuild.append(mwlist.get(i).R_Unit);
            strbuild.append(cSep);
            strbuild.append(String.format("%d", mwlist.get(i).I));
            strbuild.append(cSep);
            strbuild.append(mwlist.get(i).CTsens);
            strbuild.append(cSep);
            strbuild.append(mwlist.get(i).I_CT);
            strbuild.append(cSep);
            strbuild.append(mwlist.get(i).TK_Alpha);
            strbuild.append(cSep);
            strbuild.append(mwlist.get(i).T_ext);
            strbuild.append(cSep);
            strbuild.append(cNL);
        }

        return strbuild.toString().getBytes();
    }

    public boolean b_getBuzzerFlag()
    {
        return ((uI32_Flags & cif_cBuzzer) == cif_cBuzzer);
    }

    /**
     * Marks the flags word for writing only when the bit actually changes. Setting it back does
     * not clear a pending write.
     */
    public void setBuzzerFlag(boolean b)
    {
        //Test ob Flag bereits gesetzt ist. Nur wenn es verändert wurde, muss Flag geschrieben werden
        if(b != b_getBuzzerFlag())
        {
            if(b)
                this.uI32_Flags |= cif_cBuzzer;
            else
                this.uI32_Flags &= (~cif_cBuzzer);

            b_WriteiFlagsFlag = true;
        }
    }

    //TempKomp
    public boolean b_getTempKompFlag()
    {
        return ((uI32_Flags & cif_cTcomp) == cif_cTcomp);
    }

    public void setTempKompFlag(boolean b)
    {
        //Test ob Flag bereits gesetzt ist. Nur wenn es verändert wurde, muss Flag geschrieben werden
        if(b != b_getTempKompFlag())
        {
            if(b)
                this.uI32_Flags |= cif_cTcomp;
            else
                this.uI32_Flags &= (~cif_cTcomp);

            b_WriteiFlagsFlag = true;
        }
    }

    //Clamp Flag
    public boolean b_getClampFlag()
    {
        return this.b_ClampFlag;
    }

    /**
     * Unlike the flags-word setters, passing the current value clears a pending clamp-flag write.
     */
    public void setClampFlag(boolean b)
    {
        //Test ob Flag bereits gesetzt ist. Nur wenn es verändert wurde, muss Flag geschrieben werden
        if(b != b_ClampFlag)
        {
            this.b_ClampFlag = b;
            b_WriteClampFlag = true;
        }
        else
            b_WriteClampFlag = false;
    }

    //ClampSens
    public float f32_getClampSense()
    {
        return this.f32_ClampSense_mV_A;
    }

    /**
     * EEPROM form of the clamp sense in hundredths, truncated toward zero: 2.567 gives 256.
     */
    public int uI32_getClampSense()
    {
        return (int) (f32_ClampSense_mV_A * 100);
    }

    /**
     * Compared exactly as floats; passing an equal value clears a pending write.
     */
    public void setClampSense(float NewClampSens)
    {
        //Test ob Wert bereits gesetzt ist. Nur wenn es verändert wurde, muss Wert geschrieben werden
        if(NewClampSens != f32_getClampSense())
        {
            f32_ClampSense_mV_A = NewClampSens;
            b_WriteClampSensFlag = true;
        }
        else
            b_WriteClampSensFlag = false;
    }

    /**
     * Counts records read in the current pass (0..100); it returns to 0 when the pass stops.
     */
    public int getDeviceHistoryReadOutProgress()
    {
        return uI32_ResultReadOutCtr;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }



    /**
     * The field order here must match the Parcel constructor exactly. momListener, the two
     * Stopwatch fields and the constants are not written, so the stopwatches come back as new
     * instances from their initializers.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(this.cCMD_A1_SEND_CURRENT);
        dest.writeByteArray(this.cCMD_T0_SET_ILINTAB_EEADR);
        dest.writeByteArray(this.cCMD_T1_WRITE_16BIT_EEPROM);
        dest.writeByteArray(this.cCMD_T3_WRITE_32BIT_EEPROM);
        dest.writeTypedList(this.mwlist);
        dest.writeByteArray(this.rx_data);
        dest.writeByte(this.new_rx_data);
        dest.writeByteArray(this.tx_data);
        dest.writeByte(this.new_tx_data);
        dest.writeByteArray(this.CMD_Next);
        dest.writeByteArray(this.CMD_Next_2nd);
        dest.writeByte((byte) (this.b_StateMachineOn ? 1 : 0));
        dest.writeByte((byte) (this.b_StateMachineReadAllResultOn ? 1 : 0));
        dest.writeInt(this.uI32_Resultptr);
        dest.writeInt(this.uI32_ilintab_EEADR);
        dest.writeLong(this.uI64_ilintab_EEWRDATA);
        dest.writeByte((byte) (this.b_SoftcodeUnlocked ? 1 : 0));
        dest.writeInt(this.uI32_FWVer);
        dest.writeInt(this.uI32_MaxCurrent);
        dest.writeInt(this.uI32_LedStatus);
        dest.writeByte((byte) (this.b_Error_SenseLineBroken ? 1 : 0));
        dest.writeByte((byte) (this.b_Error_Overflow ? 1 : 0));
        dest.writeLong(this.uI64_Resistance_Raw);
        dest.writeFloat(this.f32_Resistance);
        dest.writeInt(this.uI32_Imeasuring);
        dest.writeByte((byte) (this.b_uE ? 1 : 0));
        dest.writeInt(this.uI32_IsetCurrent);
        dest.writeInt(this.uI32_Ipr1);
        dest.writeInt(this.uI32_Ipr2);
        dest.writeInt(this.uI32_Ipr3);
        dest.writeInt(this.uI32_Serial);
        dest.writeByte((byte) (this.b_M3250 ? 1 : 0));
        dest.writeInt(this.uI32_Flags);
        dest.writeByte((byte) (this.b_ClampFlag ? 1 : 0));
        dest.writeFloat(this.f32_ClampSense_mV_A);
        dest.writeLong(this.uI64_UClampRaw);
        dest.writeFloat(this.f32_UClamp);
        dest.writeFloat(this.f32_Ishunt);
        dest.writeFloat(this.f32_Tint);
        dest.writeFloat(this.f32_alpha);
        dest.writeFloat(this.f32_Text);
        dest.writeString(this.str_Operator);
        dest.writeString(this.str_Object);
        dest.writeInt(this.I32_MeasuringInProgress_Ctr);
        dest.writeByte((byte) (this.b_ReadMeasurementTwice ? 1 : 0));
        dest.writeByte((byte) (this.b_InitDone ? 1 : 0));
        dest.writeLong(this.uI64_ResultData);
        dest.writeInt(this.uI32_ResultReadOutCtr);
        dest.writeByte((byte) (this.b_WriteClampFlag ? 1 : 0));
        dest.writeByte((byte) (this.b_WriteiFlagsFlag ? 1 : 0));
        dest.writeByte((byte) (this.b_WriteClampSensFlag ? 1 : 0));
        dest.writeByte((byte) (this.b_EE_UNLOCKEDFlag ? 1 : 0));
        dest.writeString(this.str_SendFileComment);
    }

    /**
     * Reads fields in writeToParcel order. Field initializers run first, so the buffers and list
     * they create are replaced by the parceled ones.
     */
    protected MOM(Parcel in)
    {
        this.cCMD_A1_SEND_CURRENT = in.createByteArray();
        this.cCMD_T0_SET_ILINTAB_EEADR = in.createByteArray();
        this.cCMD_T1_WRITE_16BIT_EEPROM = in.createByteArray();
        this.cCMD_T3_WRITE_32BIT_EEPROM = in.createByteArray();
        this.mwlist = in.createTypedArrayList(Messwerte.CREATOR);
        this.rx_data = in.createByteArray();
        this.new_rx_data = in.readByte();
        this.tx_data = in.createByteArray();
        this.new_tx_data = in.readByte();
        this.CMD_Next = in.createByteArray();
        this.CMD_Next_2nd = in.createByteArray();
        this.b_StateMachineOn = in.readByte() != 0;
        this.b_StateMachineReadAllResultOn = in.readByte() != 0;
        this.uI32_Resultptr = in.readInt();
        this.uI32_ilintab_EEADR = in.readInt();
        this.uI64_ilintab_EEWRDATA = in.readLong();
        this.b_SoftcodeUnlocked = in.readByte() != 0;
        this.uI32_FWVer = in.readInt();
        this.uI32_MaxCurrent = in.readInt();
        this.uI32_LedStatus = in.readInt();
        this.b_Error_SenseLineBroken = in.readByte() != 0;
        this.b_Error_Overflow = in.readByte() != 0;
        this.uI64_Resistance_Raw = in.readLong();
        this.f32_Resistance = in.readFloat();
        this.uI32_Imeasuring = in.readInt();
        this.b_uE = in.readByte() != 0;
        this.uI32_IsetCurrent = in.readInt();
        this.uI32_Ipr1 = in.readInt();
        this.uI32_Ipr2 = in.readInt();
        this.uI32_Ipr3 = in.readInt();
        this.uI32_Serial = in.readInt();
        this.b_M3250 = in.readByte() != 0;
        this.uI32_Flags = in.readInt();
        this.b_ClampFlag = in.readByte() != 0;
        this.f32_ClampSense_mV_A = in.readFloat();
        this.uI64_UClampRaw = in.readLong();
        this.f32_UClamp = in.readFloat();
        this.f32_Ishunt = in.readFloat();
        this.f32_Tint = in.readFloat();
        this.f32_alpha = in.readFloat();
        this.f32_Text = in.readFloat();
        this.str_Operator = in.readString();
        this.str_Object = in.readString();
        this.I32_MeasuringInProgress_Ctr = in.readInt();
        this.b_ReadMeasurementTwice = in.readByte() != 0;
        this.b_InitDone = in.readByte() != 0;
        this.uI64_ResultData = in.readLong();
        this.uI32_ResultReadOutCtr = in.readInt();
        this.b_WriteClampFlag = in.readByte() != 0;
        this.b_WriteiFlagsFlag = in.readByte() != 0;
        this.b_WriteClampSensFlag = in.readByte() != 0;
        this.b_EE_UNLOCKEDFlag = in.readByte() != 0;
        this.str_SendFileComment = in.readString();
    }

    public static final Parcelable.Creator<MOM> CREATOR = new Parcelable.Creator<MOM>()
    {
        @Override
        public MOM createFromParcel(Parcel source)
        {
            return new MOM(source);
        }

        @Override
        public MOM[] newArray(int size)
        {
            return new MOM[size];
        }
    };

}
