/*
 * Drives MessungActivity end to end under Robolectric against DeviceStub, whose fields the tests
 * preset and whose commands list they inspect. Each test shapes the device before connect(), then
 * advances the main looper's clock so that the 20 ms tick and the 1 s resend timeout really run.
 * It then checks views, the commands sent, device words, or MOM as read back from the saved state.
 */
package swiss.mostec.microohmmeterRemote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * What the app does, each through MessungActivity and the device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MessungActivityTest
{
    /**
     * A fresh device per test; fields set before connect() shape what the activity finds.
     */
    private final DeviceStub device = new DeviceStub();
    private ActivityController<MessungActivity> controller;

    /**
     * attach() comes before building the activity because onCreate starts the scan at once;
     * setup() runs the activity to resumed, and two seconds of looper time cover scan, GATT setup
     * and the initial readout.
     */
    private MessungActivity connect()
    {
        device.attach();
        controller = Robolectric.buildActivity(MessungActivity.class).setup();
        idle(2);
        return controller.get();
    }

    private static void idle(int seconds)
    {
        // Runs every handler task due within that time, including each tick, and advances the
        // clock the resend timeout reads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private String text(int id)
    {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    private void click(int id)
    {
        controller.get().findViewById(id).performClick();
    }

    /**
     * One string per row, with trimmed cells joined by " | ", top row first and therefore newest
     * first.
     */
    private List<String> rows()
    {
        TableLayout table = controller.get().findViewById(R.id.tableHistorySmall);
        List<String> rows = new ArrayList<>();

        for (int i = 0; i < table.getChildCount(); i++)
        {
            ViewGroup row = (ViewGroup) table.getChildAt(i);
            StringBuilder str_Row = new StringBuilder();

            for (int c = 0; c < row.getChildCount(); c++)
                str_Row.append(c > 0 ? " | " : "").append(((TextView) row.getChildAt(c)).getText().toString().trim());

            rows.add(str_Row.toString());
        }

        return rows;
    }

    /**
     * MOM as the activity keeps it in its saved state.
     */
    private MOM mom()
    {
        // The activity's MOM field is private, so it is reached by saving state into a Bundle and
        // reading the parcel back.
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        return state.getParcelable("MOM");
    }

    @Test
    public void initialReadoutOfAnUnlockedDeviceShowsItsSettings()
    {
        MessungActivity activity = connect();

        assertEquals(activity.getString(R.string.connected), text(R.id.connection_state));
        assertEquals("10 A", text(R.id.txt_Iset));
        assertEquals(10, device.uI32_Iset);
        assertTrue(((CheckBox) activity.findViewById(R.id.cb_Buzzer)).isChecked());
        assertTrue(((CheckBox) activity.findViewById(R.id.cb_TempKomp)).isChecked());
        assertTrue(((CheckBox) activity.findViewById(R.id.cb_CT)).isChecked());
        assertTrue(activity.findViewById(R.id.cb_CT).isEnabled());
        assertEquals("2.5", text(R.id.txt_CTsens));
        // The indexOf check fixes the order of these two readout commands without depending on the
        // commands that come before them.
        assertEquals("T4", device.commands.get(device.commands.indexOf("T00001") + 1));
        assertTrue(activity.findViewById(R.id.but_StartMessung).isEnabled());
    }

    @Test
    public void initialReadoutOfALockedDeviceEndsAfterTheSetCurrent()
    {
        // Softcode 0 leaves the device locked: the readout ends with the set current, the settings
        // show but stay disabled, and measuring still works.
        device.uI32_Softcode = 0;
        MessungActivity activity = connect();

        assertEquals("A1000A", device.commands.get(device.commands.size() - 1));
        assertEquals("10 A", text(R.id.txt_Iset));
        assertFalse(((CheckBox) activity.findViewById(R.id.cb_Buzzer)).isChecked());
        assertFalse(activity.findViewById(R.id.cb_Buzzer).isEnabled());
        assertFalse(activity.findViewById(R.id.but_setting).isEnabled());
        assertTrue(activity.findViewById(R.id.but_StartMessung).isEnabled());
    }

    @Test
    public void presetButtonSetsItsCurrent()
    {
        connect();
        // Preset 3 is expected at 200 A here; one second lets the command and its reply pass.
        click(R.id.but_Ipr3);
        idle(1);

        assertEquals(200, device.uI32_Iset);
        assertEquals("200 A", text(R.id.txt_Iset));
    }

    @Test
    public void measurementOfAnUnlockedDeviceReadsTemperatureAndClamp()
    {
        device.uI32_UClamp = 0x12345;    // 745.65 mV
        connect();
        click(R.id.but_Ipr2);
        idle(1);
        click(R.id.but_StartMessung);
        // Right after the click the sequence is running, so the button must be disabled; four
        // seconds let the sequence finish.
        assertFalse(controller.get().findViewById(R.id.but_StartMessung).isEnabled());
        idle(4);

        assertEquals("1234 " + MOM.cStr_uE, text(R.id.txt_Rmeas));
        assertEquals("100 A", text(R.id.txt_Imeas));
        assertTrue(rows().get(0).endsWith(" | 1234 " + MOM.cStr_uE + " | 100 A"));
        Messwerte mw = mom().get_lastMeasurement();
        // The clamp current is 745.65 mV / 2.50 = 298.26, shown as 298.3.
        assertEquals("23.50", mw.T_ext);
        assertEquals("2.50", mw.CTsens);
        assertEquals("298.3", mw.I_CT);
        assertTrue(controller.get().findViewById(R.id.but_StartMessung).isEnabled());
    }

    @Test
    public void measurementOfALockedDevicePollsTheLed()
    {
        // On a locked device the measurement polls TB instead of sending T90007 and still adds one
        // row; 0x80000000 | 5123 gives 5.123 mΩ.
        device.uI32_Softcode = 0;
        device.uI32_Resistance = 0x80000000 | 5123;
        connect();
        click(R.id.but_StartMessung);
        idle(4);

        assertEquals("5.123 " + MOM.cStr_mE, text(R.id.txt_Rmeas));
        assertEquals("10 A", text(R.id.txt_Imeas));
        assertTrue(device.commands.contains("TB"));
        assertFalse(device.commands.contains("T90007"));
        assertEquals(1, rows().size());
    }

    @Test
    public void errorResultsShowOverflowAndBrokenSenseLine()
    {
        // The display shows +9999 for the overflow code, while the history row keeps the decoded
        // float as Infinity; 1000001 shows NaN in both places.
        device.uI32_Resistance = 1000000;
        connect();
        click(R.id.but_StartMessung);
        idle(4);
        assertEquals("+9999", text(R.id.txt_Rmeas));
        assertTrue(rows().get(0).contains(" | Infinity | "));

        device.uI32_Resistance = 1000001;
        click(R.id.but_StartMessung);
        idle(4);
        assertEquals("NaN", text(R.id.txt_Rmeas));
        assertTrue(rows().get(0).contains(" | NaN | "));
    }

    @Test
    public void droppedReplyIsAskedForAgain()
    {
        // With one reply dropped, the first command appears twice, the second copy sent by the
        // tick after the 1 s timeout, and the readout still ends within one more second.
        device.uI32_DropReplies = 1;
        connect();

        assertEquals("T90000", device.commands.get(0));
        assertEquals("T90000", device.commands.get(1));
        idle(1);
        assertEquals("10 A", text(R.id.txt_Iset));
        assertTrue(controller.get().findViewById(R.id.but_StartMessung).isEnabled());
    }

    @Test
    public void leavingStopsTheCommandsAndClosesTheLink()
    {
        connect();
        click(R.id.but_StartMessung);
        idle(1);
        // The count is taken after destroy; three more seconds must add nothing, so neither the
        // tick nor a resend outlives the activity, and the one GATT object must be closed.
        controller.pause().stop().destroy();
        int uI32_Sent = device.commands.size();
        idle(3);

        assertEquals(uI32_Sent, device.commands.size());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertTrue(shadowOf(shadowOf(adapter.getRemoteDevice(DeviceStub.cADDRESS)).getBluetoothGatts().get(0)).isClosed());
    }

    /**
     * Three records around the result pointer 98, with empty slots between them: the readout
     * runs 98, 99, 0, ... 97, so the record in slot 2 is the newest.
     */
    private void storeHistory(boolean b_16bit)
    {
        // Slots 98, 0 and 2 are read in that order, and each row is inserted on top, so 03-17 in
        // slot 2 ends up first.
        long[] uI64_Records = {MOMTest.record(19, 3, 15, 10, 42, 12345, false, 100),
                MOMTest.record(19, 3, 16, 8, 5, 654321, true, 200), MOMTest.record(19, 3, 17, 9, 0, 5123, true, 10)};
        int[] uI32_Slots = {98, 0, 2};
        device.uI32_EEPROM[31] = 98;

        for (int i = 0; i < uI32_Slots.length; i++)
        {
            for (int w = 0; w < (b_16bit ? 4 : 2); w++)
            {
                int uI32_Bits = b_16bit ? 16 : 32;
                // The address is 0x6E + slot × words per record + w, and w = 0 takes the highest
                // word: slot 2 in the 16-bit layout spans 0x76 to 0x79, with bits 48-63 at 0x76.
                int uI32_Adr = 0x6E + uI32_Slots[i] * (b_16bit ? 4 : 2) + w;
                device.uI32_EEPROM[uI32_Adr] = (int) (uI64_Records[i] >>> (64 - uI32_Bits * (w + 1)));
                device.uI32_EEPROM[uI32_Adr] &= b_16bit ? 0xFFFF : 0xFFFFFFFF;
            }
        }
    }

    /**
     * Integer halves: 20 s gives two 10 s idles. Halfway, the bar must sit strictly between 10 and
     * 90. Afterwards, only the commands sent since the click are searched for the read command.
     */
    private void readHistory(int uI32_Seconds, int uI32_Reads, String str_Read)
    {
        click(R.id.but_ReadDevHist);
        int uI32_Sent = device.commands.size();
        idle(uI32_Seconds / 2);
        int uI32_Progress = ((ProgressBar) controller.get().findViewById(R.id.progressBar_ReadHistory)).getProgress();
        assertTrue(uI32_Progress > 10 && uI32_Progress < 90);
        idle(uI32_Seconds / 2);

        List<String> sent = device.commands.subList(uI32_Sent, device.commands.size());
        assertEquals(uI32_Reads, sent.stream().filter(str_Read::equals).count());
        assertTrue(controller.get().findViewById(R.id.but_ReadDevHist).isEnabled());
    }

    @Test
    public void historyReadoutWith16BitRecords()
    {
        // With 9040 in word 0 the readout uses 401 T2 reads, and the same records decode with year
        // 19 as 2024 and raw 12345 as 1234 µΩ.
        device.uI32_EEPROM[0] = 9040;
        storeHistory(true);
        connect();
        readHistory(20, 401, "T2");

        assertEquals(List.of("2024-03-17 09:00 | 5.123 m\u2126 | 10 A", "2024-03-16 08:05 | 654.3 m\u2126 | 200 A",
                "2024-03-15 10:42 | 1234 \u00b5\u2126 | 100 A"), rows());
    }

    @Test
    public void historyReadoutWith32BitRecords()
    {
        // Without 9040 in word 0 there are 200 T4 reads, and the same records read as 2032 and
        // 123.4 µΩ.
        storeHistory(false);
        connect();
        readHistory(12, 200, "T4");

        assertEquals(List.of("2032-03-17 09:00 | 5.123 m\u2126 | 10 A", "2032-03-16 08:05 | 654.3 m\u2126 | 200 A",
                "2032-03-15 10:42 | 123.4 \u00b5\u2126 | 100 A"), rows());
    }

    @Test
    public void sendHistoryAsCsv()
    {
        // Two measurements, 1234 µΩ and then 5.123 mΩ; in the CSV the later one must come first.
        connect();
        click(R.id.but_StartMessung);
        idle(4);
        device.uI32_Resistance = 0x80000000 | 5123;
        click(R.id.but_StartMessung);
        idle(4);

        click(R.id.but_sendHistory);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup fields = (ViewGroup) shadowOf(dialog).getView();
        ((EditText) fields.getChildAt(0)).setText("Alice");
        ((EditText) fields.getChildAt(1)).setText("Relay K1");
        ((EditText) fields.getChildAt(2)).setText("after service");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // createChooser wraps the send intent, which is taken back out of EXTRA_INTENT.
        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(controller.get().getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
        String str_Csv = send.getStringExtra(Intent.EXTRA_TEXT);
        // The header has the serial and shunt values, then the three dialog fields, with lines
        // ending in CR LF and fields split by semicolons.
        assertTrue(str_Csv.startsWith("Ser.#:;4711\r\nShunt:;150.0\r\nOperator Name:;Alice\r\n"
                + "Test Object:;Relay K1\r\nComment:;after service\r\nDate - Time;"));
        assertTrue(str_Csv.indexOf(";5.123;m\u2126;10;") < str_Csv.indexOf(";1234;\u00b5\u2126;10;"));
    }

    /**
     * Shared by both word sizes: unchecking the buzzer and entering 3.75 must leave 375 (3.75 ×
     * 100) in word 30, 0x100 in word 1 and 1 in word 29, the EEPROM locked again, and T7 as the
     * last command.
     */
    private void writeSettings()
    {
        connect();
        ((CheckBox) controller.get().findViewById(R.id.cb_Buzzer)).setChecked(false);
        ((EditText) controller.get().findViewById(R.id.txt_CTsens)).setText("3.75");
        click(R.id.but_setting);
        idle(1);

        assertEquals(0x100, device.uI32_EEPROM[1]);
        assertEquals(375, device.uI32_EEPROM[30]);
        assertEquals(1, device.uI32_EEPROM[29]);
        assertFalse(device.b_EEPROMUnlocked);
        assertEquals("T7", device.commands.get(device.commands.size() - 1));
    }

    @Test
    public void settingsWriteFlagsAs32BitWord()
    {
        writeSettings();
        // With 32-bit words the flag write carries eight hex digits; with 16-bit words it carries
        // four.
        assertTrue(device.commands.contains("T300000100"));
    }

    @Test
    public void settingsWriteFlagsAs16BitWord()
    {
        device.uI32_EEPROM[0] = 9040;
        writeSettings();
        assertTrue(device.commands.contains("T10100"));
    }

    @Test
    public void settingsUnchangedSendNothing()
    {
        // Nothing changed since the initial readout, so no command is sent and only the toast
        // appears.
        connect();
        int uI32_Sent = device.commands.size();
        click(R.id.but_setting);
        idle(1);

        assertEquals(uI32_Sent, device.commands.size());
        assertEquals("No setting changed", ShadowToast.getTextOfLatestToast());
    }

    private void enterPreset(int id, String str_Value)
    {
        // The long click opens the dialog, whose view is the EditText itself; the final idle lets
        // the OK handler's effects settle.
        controller.get().findViewById(id).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(str_Value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void presetCurrentChangedWithinTheMaximumOnly()
    {
        // Maximum 180: 150 is taken and used by the next click; 181 shows the range toast, and 0
        // is rejected too, so the label stays 150 A.
        device.uI32_MaxCurrent = 180;
        connect();
        enterPreset(R.id.but_Ipr1, "150");
        assertEquals("150 A", text(R.id.but_Ipr1));
        click(R.id.but_Ipr1);
        idle(1);
        assertEquals(150, device.uI32_Iset);

        enterPreset(R.id.but_Ipr1, "181");
        assertEquals("Preset current: 1 - 180 A", ShadowToast.getTextOfLatestToast());
        enterPreset(R.id.but_Ipr1, "0");
        assertEquals("150 A", text(R.id.but_Ipr1));
    }

    @Test
    public void recreationKeepsHistoryAndValues()
    {
        connect();
        click(R.id.but_Ipr2);
        idle(1);
        click(R.id.but_StartMessung);
        idle(4);
        List<String> rows = rows();
        // recreate() saves MOM into the Bundle and builds a new activity; rows and values must
        // come back at once, and the connection within two seconds.
        controller.recreate();

        assertEquals(1, rows.size());
        assertEquals(rows, rows());
        assertEquals("1234 " + MOM.cStr_uE, text(R.id.txt_Rmeas));
        assertEquals("100 A", text(R.id.txt_Iset));
        assertEquals("100 A", text(R.id.txt_Imeas));
        idle(2);
        assertEquals(controller.get().getString(R.string.connected), text(R.id.connection_state));
    }
}
