package swiss.mostec.microohmmeterRemote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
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

/**
 * The jobs, each through MessungActivity and the device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MessungActivityTest
{
    private final DeviceStub device = new DeviceStub();
    private ActivityController<MessungActivity> controller;

    /**
     * An unlocked device with 32-bit flags (model word not 9040): buzzer and temperature
     * compensation set, a clamp of 2.50 mV/A.
     */
    private MessungActivity connect()
    {
        device.uI32_EEPROM[0] = 3250;
        device.uI32_EEPROM[1] = 0x108;
        device.uI32_EEPROM[29] = 1;
        device.uI32_EEPROM[30] = 250;
        device.attach();
        controller = Robolectric.buildActivity(MessungActivity.class).setup();
        idle(2);
        return controller.get();
    }

    private static void idle(int seconds)
    {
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
        assertEquals("T4", device.commands.get(device.commands.indexOf("T00001") + 1));
        assertTrue(activity.findViewById(R.id.but_StartMessung).isEnabled());
    }

    @Test
    public void initialReadoutOfALockedDeviceEndsAfterTheSetCurrent()
    {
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
        assertFalse(controller.get().findViewById(R.id.but_StartMessung).isEnabled());
        idle(4);

        assertEquals("1234 " + MOM.cStr_uE, text(R.id.txt_Rmeas));
        assertEquals("100 A", text(R.id.txt_Imeas));
        assertTrue(rows().get(0).endsWith(" | 1234 " + MOM.cStr_uE + " | 100 A"));
        Messwerte mw = mom().get_lastMeasurement();
        assertEquals("23.50", mw.T_ext);
        assertEquals("2.50", mw.CTsens);
        assertEquals("298.3", mw.I_CT);
        assertTrue(controller.get().findViewById(R.id.but_StartMessung).isEnabled());
    }

    @Test
    public void measurementOfALockedDevicePollsTheLed()
    {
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
        controller.pause().stop().destroy();
        int uI32_Sent = device.commands.size();
        idle(3);

        assertEquals(uI32_Sent, device.commands.size());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertTrue(shadowOf(shadowOf(adapter.getRemoteDevice(DeviceStub.cADDRESS)).getBluetoothGatts().get(0)).isClosed());
    }
}
