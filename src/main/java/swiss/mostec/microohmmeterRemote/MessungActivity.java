/*
 * Runs the meter's remote screen: it finds the first device advertising the UART service, connects
 * over GATT, switches on notifications for replies and then lets MOM drive a command-and-reply
 * loop. GATT callbacks post whatever touches MOM or the connection flags to a main-thread handler,
 * so that state is only changed on one thread. Each 20 ms tick hands received bytes to MOM and
 * sends its next command, or sends the command again after a timeout. MOM reports back through the
 * MOMListener methods, which refresh the views.
 */
package swiss.mostec.microohmmeterRemote;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

/**
 * Hauptansicht: verbindet MOM über Bluetooth LE (Nordic UART) mit dem Gerät, treibt seine
 * Befehlsschleife und zeigt, was MOM meldet.
 */
public class MessungActivity extends Activity implements MOMListener
{
    /**
     * Commands go out on the TX characteristic and replies come back as notifications on RX; the
     * CCCD descriptor of RX is written to turn those notifications on in the device.
     */
    private static final UUID cUUID_UART_SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID cUUID_UART_TX      = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID cUUID_UART_RX      = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID cUUID_CCCD         = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * At a 20 ms tick, pending reply bytes are looked at up to 50 times per second.
     */
    private static final int cTick_ms = 20;
    /**
     * Timed by COMMRequest_tmr from the last send, so a silent device gets the command again on
     * the first tick past 1000 ms, about 1.00 to 1.02 s after sending.
     */
    private static final int cCOMTimeout_ms = 1000;
    private static final int cREQUEST_PERMISSIONS = 1;
    private static final int cREQUEST_ENABLE_BT = 2;
    /**
     * Key of the whole MOM parcel, which carries readings and history across recreation.
     */
    private static final String cKey_MOM = "MOM";

    /**
     * Main-looper handler: runs the tick and the GATT results that touch MOM or the flags, keeping
     * them on one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private MOM mom;
    private BluetoothAdapter adapter;
    /**
     * Set from the first scan result and closed in onDestroy; send() writes through it and
     * txCharacteristic, which onServicesDiscovered fills before b_Connected can become true.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic txCharacteristic;
    /**
     * True from startScan until the first result; keeps later results from opening a second
     * connection and tells onDestroy whether a scan is still running.
     */
    private boolean b_Scanning;
    /**
     * Changed only on the main thread: true once notifications are enabled, false on any other
     * connection state; it gates the tick and the command buttons.
     */
    private boolean b_Connected;

    private TextView txt_ConnectionState;
    private TextView txt_Iset;
    private TextView txt_Rmeas;
    private TextView txt_Imeas;
    /**
     * Index i holds preset i + 1.
     */
    private final Button[] but_Ipr = new Button[3];
    private Button but_StartMessung;
    private Button but_ReadDevHist;
    private Button but_setting;
    private CheckBox cb_Buzzer;
    private CheckBox cb_TempKomp;
    private CheckBox cb_CT;
    private EditText txt_CTsens;
    private ProgressBar progressBar_ReadHistory;
    private TableLayout tableHistorySmall;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messung_main);

        txt_ConnectionState = findViewById(R.id.connection_state);
        txt_Iset = findViewById(R.id.txt_Iset);
        txt_Rmeas = findViewById(R.id.txt_Rmeas);
        txt_Imeas = findViewById(R.id.txt_Imeas);
        but_Ipr[0] = findViewById(R.id.but_Ipr1);
        but_Ipr[1] = findViewById(R.id.but_Ipr2);
        but_Ipr[2] = findViewById(R.id.but_Ipr3);
        but_StartMessung = findViewById(R.id.but_StartMessung);
        but_ReadDevHist = findViewById(R.id.but_ReadDevHist);
        but_setting = findViewById(R.id.but_setting);
        cb_Buzzer = findViewById(R.id.cb_Buzzer);
        cb_TempKomp = findViewById(R.id.cb_TempKomp);
        cb_CT = findViewById(R.id.cb_CT);
        txt_CTsens = findViewById(R.id.txt_CTsens);
        progressBar_ReadHistory = findViewById(R.id.progressBar_ReadHistory);
        tableHistorySmall = findViewById(R.id.tableHistorySmall);

        // Buttons count from 0 and MOM's presets from 1, hence i + 1. A click sets that preset's
        // current on the device; a long click opens the edit dialog, and its true return consumes
        // the long press so that no click follows.
        for (int i = 0; i < but_Ipr.length; i++)
        {
            final int IpreSetSelector = i + 1;
            but_Ipr[i].setOnClickListener(v -> send(mom.getCMD_IsetCurrent(mom.get_PresetCurrent(IpreSetSelector))));
            but_Ipr[i].setOnLongClickListener(v -> askPresetCurrent(IpreSetSelector));
        }

        // Each sequence is armed in MOM and only its first command is sent here; the tick sends
        // the rest as replies arrive.
        but_StartMessung.setOnClickListener(v ->
        {
            mom.Start_ReadoutSM_Measuring();
            send(mom.get_CMD_Next());
        });

        but_ReadDevHist.setOnClickListener(v ->
        {
            mom.Start_ReadoutSM_ReadAllDeviceHistory();
            send(mom.get_CMD_Next());
        });

        but_setting.setOnClickListener(v -> writeSettings());
        findViewById(R.id.but_sendHistory).setOnClickListener(v -> askSendHistory());

        // MOM kommt nach einer Neuerstellung mit Verlauf und Werten aus dem gespeicherten Zustand
        mom = (savedInstanceState != null) ? savedInstanceState.getParcelable(cKey_MOM) : new MOM();
        // The listener field is static, so each onCreate points it at the newest activity before
        // any of the refreshes below.
        MOM.momListener = this;

        // On a fresh MOM these show its default presets, and the buttons start disabled because
        // b_Connected is still false.
        Ipreset1Changed();
        Ipreset2Changed();
        Ipreset3Changed();
        COMStatusChanged();

        // Only a restored MOM has readings, settings and history to show; each row goes to the
        // top, so the last entry of mwlist ends up first.
        if (savedInstanceState != null)
        {
            IsetChanged();
            RmeasChanged();
            ImeasChanged();
            InitDone();

            for (Messwerte mw : mom.mwlist)
                addHistoryRow(mw);
        }

        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        adapter = (manager != null) ? manager.getAdapter() : null;

        // Without an adapter or BLE support the activity finishes before the tick starts, so
        // onDestroy then has no scan or gatt to release.
        if (adapter == null)
        {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
        {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Started before connecting; until b_Connected is true each tick only reschedules itself.
        handler.post(tick);
        connect();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only MOM is saved; the Bluetooth link is rebuilt when onCreate calls connect() again.
        outState.putParcelable(cKey_MOM, mom);
    }

    @Override
    protected void onDestroy()
    {
        // The tick is removed first, so no further send reaches the GATT object closed below.
        handler.removeCallbacks(tick);
        mom.Stop_SM_AllComm();

        if (b_Scanning)
            adapter.getBluetoothLeScanner().stopScan(scanCallback);

        if (gatt != null)
            gatt.close();

        super.onDestroy();
    }

    /**
     * Fragt fehlende Berechtigungen und das Einschalten von Bluetooth an, dann wird gesucht.
     */
    private void connect()
    {
        // From API level S on, scanning and connecting need their own permissions; below it, BLE
        // scanning needs fine location.
        String[] str_Permissions = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};

        // One missing permission requests the whole set and returns; onRequestPermissionsResult
        // re-enters connect() when all come back granted.
        for (String str_Permission : str_Permissions)
        {
            if (checkSelfPermission(str_Permission) != PackageManager.PERMISSION_GRANTED)
            {
                requestPermissions(str_Permissions, cREQUEST_PERMISSIONS);
                return;
            }
        }

        // A disabled adapter asks the user and resumes in onActivityResult on RESULT_OK; a refusal
        // leaves the screen disconnected.
        if (!adapter.isEnabled())
        {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), cREQUEST_ENABLE_BT);
            return;
        }

        // Only devices advertising the UART service are reported; b_Scanning is set before
        // startScan so that the first result is accepted.
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(cUUID_UART_SERVICE)).build();
        b_Scanning = true;
        adapter.getBluetoothLeScanner().startScan(Collections.singletonList(filter), new ScanSettings.Builder().build(), scanCallback);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Any denial ends the attempt; an empty result, as after an interrupted request, does not
        // retry either.
        for (int result : grantResults)
        {
            if (result != PackageManager.PERMISSION_GRANTED)
                return;
        }

        if (grantResults.length > 0)
            connect();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == cREQUEST_ENABLE_BT && resultCode == RESULT_OK)
            connect();
    }

    private final ScanCallback scanCallback = new ScanCallback()
    {
        @Override
        public void onScanResult(int callbackType, ScanResult result)
        {
            // mit dem ersten gefundenen Gerät verbinden
            if (b_Scanning)
            {
                // Stopping the scan and clearing the flag first turns results already queued into
                // no-ops; autoConnect false asks for a direct connection.
                adapter.getBluetoothLeScanner().stopScan(this);
                b_Scanning = false;
                gatt = result.getDevice().connectGatt(MessungActivity.this, false, gattCallback);
            }
        }
    };

    /**
     * GATT-Rückrufe kommen nicht auf dem Hauptthread: alles, was MOM oder die Ansicht berührt,
     * geht über den Handler.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState)
        {
            // Setup continues in onServicesDiscovered and then onDescriptorWrite; the link is not
            // used for commands before the latter.
            if (newState == BluetoothProfile.STATE_CONNECTED)
            {
                g.discoverServices();
            }
            else
            {
                // Any state other than connected ends the session, with the flag and MOM's
                // sequence reset on the main thread.
                handler.post(() ->
                {
                    b_Connected = false;
                    mom.Stop_SM_AllComm();
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status)
        {
            // setCharacteristicNotification only enables delivery on this side; the CCCD write
            // tells the device to notify, and its completion in onDescriptorWrite marks the link
            // ready.
            BluetoothGattService service = g.getService(cUUID_UART_SERVICE);
            BluetoothGattCharacteristic rx = service.getCharacteristic(cUUID_UART_RX);
            BluetoothGattDescriptor cccd = rx.getDescriptor(cUUID_CCCD);

            txCharacteristic = service.getCharacteristic(cUUID_UART_TX);
            g.setCharacteristicNotification(rx, true);
            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(cccd);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status)
        {
            // Benachrichtigungen sind ein: Geräteeinstellungen lesen
            handler.post(() ->
            {
                // b_Connected is set before the first send so that the tick evaluates the reply to
                // it.
                b_Connected = true;
                mom.Start_ReadoutSM_Initial();
                send(mom.get_CMD_Next());
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic)
        {
            // The value is read here on the callback thread, and only that array is handed to MOM
            // on the main thread.
            final byte[] rx = characteristic.getValue();
            handler.post(() -> mom.set_rx(rx));
        }
    };

    /**
     * Befehlsschleife: wertet die Antwort aus und sendet den nächsten Befehl; bleibt die Antwort
     * aus, wird derselbe Befehl nochmals gesendet.
     */
    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            // Per tick: pending reply bytes are evaluated and, if rxauswert accepts them while a
            // sequence runs, the next command goes out; with no bytes, a running sequence and more
            // than 1000 ms since the send, the buffer is cleared before the resend; otherwise
            // nothing is sent.
            if (b_Connected)
            {
                if (mom.getNew_rx_data() != 0)
                {
                    if (mom.rxauswert() && mom.b_StateMachineOn)
                        send(mom.get_CMD_Next());
                }
                else if (mom.b_StateMachineOn && mom.COMMRequest_tmr.getElapsedTimeMili() > cCOMTimeout_ms)
                {
                    mom.resetCOMBuffer();
                    send(mom.get_CMD_Next());
                }
            }

            // Rescheduled on every pass, so the loop runs until onDestroy removes it.
            handler.postDelayed(this, cTick_ms);
        }
    };

    /**
     * MOM vergleicht den ganzen gesendeten Text: set_tx bekommt den Befehl ohne CR LF.
     */
    private void send(byte[] cmd)
    {
        // Two extra bytes for CR LF, so a 2-byte command such as TB goes out as 4 bytes. The timer
        // restarts after the write is issued, so each timeout counts from the latest send.
        byte[] b = Arrays.copyOf(cmd, cmd.length + 2);
        b[cmd.length] = '\r';
        b[cmd.length + 1] = '\n';

        mom.set_tx(cmd);
        txCharacteristic.setValue(b);
        gatt.writeCharacteristic(txCharacteristic);
        mom.COMMRequest_tmr.start();
    }

    private void writeSettings()
    {
        // MOM gets the checkbox states and the sensitivity first; Start_WriteSM_ConfigDevice then
        // returns false when none of them changed, and nothing is sent.
        mom.setBuzzerFlag(cb_Buzzer.isChecked());
        mom.setTempKompFlag(cb_TempKomp.isChecked());
        mom.setClampFlag(cb_CT.isChecked());

        // leere oder unlesbare Empfindlichkeit: bisheriger Wert bleibt
        try
        {
            mom.setClampSense(Float.parseFloat(txt_CTsens.getText().toString()));
        }
        catch (NumberFormatException e)
        {
        }

        if (mom.Start_WriteSM_ConfigDevice())
            send(mom.get_CMD_Next());
        else
            Toast.makeText(this, "No setting changed", Toast.LENGTH_SHORT).show();
    }

    private boolean askPresetCurrent(final int IpreSetSelector)
    {
        // Number-only keyboard, prefilled with the preset's current value.
        final EditText txt_Value = new EditText(this);
        txt_Value.setInputType(InputType.TYPE_CLASS_NUMBER);
        txt_Value.setText(String.valueOf(mom.get_PresetCurrent(IpreSetSelector)));

        new AlertDialog.Builder(this)
                .setTitle(String.format("Preset %d [A]", IpreSetSelector))
                .setView(txt_Value)
                .setPositiveButton(android.R.string.ok, (d, w) -> setPresetCurrent(txt_Value.getText().toString(), IpreSetSelector))
                .setNegativeButton(android.R.string.cancel, null)
                .show();

        return true;
    }

    private void setPresetCurrent(final String str_Value, final int IpreSetSelector)
    {
        // Empty or unparsable input becomes 0, which fails the range check like any value outside
        // 1 to the maximum; with a maximum of 180, both 181 and 0 show the toast and keep the old
        // preset.
        int uI32_Value;

        try
        {
            uI32_Value = Integer.parseInt(str_Value.trim());
        }
        catch (NumberFormatException e)
        {
            uI32_Value = 0;
        }

        if (uI32_Value >= 1 && uI32_Value <= mom.get_uI32_MaxCurrent())
            mom.set_PresetCurrent(uI32_Value, IpreSetSelector);
        else
            Toast.makeText(this, String.format("Preset current: 1 - %d A", mom.get_uI32_MaxCurrent()), Toast.LENGTH_SHORT).show();
    }

    private void askSendHistory()
    {
        // Fields start from MOM's stored strings; OK writes them back before the CSV is built, so
        // they go into it and are offered again next time.
        final EditText txt_Operator = new EditText(this);
        final EditText txt_Object = new EditText(this);
        final EditText txt_Comment = new EditText(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        txt_Operator.setHint("Operator");
        txt_Operator.setText(mom.str_Operator);
        txt_Object.setHint("Test object");
        txt_Object.setText(mom.str_Object);
        txt_Comment.setHint("Comment");
        txt_Comment.setText(mom.str_SendFileComment);
        layout.addView(txt_Operator);
        layout.addView(txt_Object);
        layout.addView(txt_Comment);

        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (d, w) ->
                {
                    mom.str_Operator = txt_Operator.getText().toString();
                    mom.str_Object = txt_Object.getText().toString();
                    mom.str_SendFileComment = txt_Comment.getText().toString();

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    // The CSV bytes are turned into text with the platform default charset and
                    // offered through the system chooser.
                    intent.putExtra(Intent.EXTRA_TEXT, new String(mom.get_CSVMeasurementHistory()));
                    startActivity(Intent.createChooser(intent, null));
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Neueste Messung zuoberst: Zeit, Widerstand mit Einheit, Strom.
     */
    private void addHistoryRow(Messwerte mw)
    {
        TableRow row = new TableRow(this);

        // Resistance is formatted by MOM for its unit, e.g. 1234.5 µΩ as 1234; the 24 px right
        // padding separates the columns.
        for (String str_Cell : new String[]{mw.TimeStamp, mom.get_Rformatted(mw.R, mw.R_Unit) + " " + mw.R_Unit, mw.I + " " + mw.I_Unit})
        {
            TextView cell = new TextView(this);
            cell.setText(str_Cell);
            cell.setPadding(0, 0, 24, 0);
            row.addView(cell);
        }

        // Inserting at index 0 puts the newest row on top.
        tableHistorySmall.addView(row, 0);
    }

    @Override
    public void InitDone()
    {
        // The checkboxes always show the device values but can be edited only with the softcode
        // unlocked; COMStatusChanged then rechecks the settings button against the same flag.
        boolean b_Unlocked = mom.isB_SoftcodeUnlocked();

        cb_Buzzer.setChecked(mom.b_getBuzzerFlag());
        cb_TempKomp.setChecked(mom.b_getTempKompFlag());
        cb_CT.setChecked(mom.b_getClampFlag());
        txt_CTsens.setText(String.valueOf(mom.f32_getClampSense()));

        cb_Buzzer.setEnabled(b_Unlocked);
        cb_TempKomp.setEnabled(b_Unlocked);
        cb_CT.setEnabled(b_Unlocked);
        txt_CTsens.setEnabled(b_Unlocked);
        COMStatusChanged();
    }

    @Override
    public void NewMeasurement()
    {
        addHistoryRow(mom.get_lastMeasurement());
    }

    @Override
    public void UpdateHistoryReadOutProgress()
    {
        // Called during the history readout; MOM's progress value goes to the bar unchanged.
        progressBar_ReadHistory.setProgress(mom.getDeviceHistoryReadOutProgress());
    }

    @Override
    public void LEDStatusChanged()
    {
    }

    /**
     * Befehlsknöpfe nur, solange verbunden und keine Sequenz läuft.
     */
    @Override
    public void COMStatusChanged()
    {
        // Connected with a readout running gives false, which disables every command button; the
        // settings button also needs the unlocked softcode.
        boolean b_Ready = b_Connected && !mom.b_StateMachineOn;

        txt_ConnectionState.setText(b_Connected ? R.string.connected : R.string.disconnected);

        for (Button but : but_Ipr)
            but.setEnabled(b_Ready);

        but_StartMessung.setEnabled(b_Ready);
        but_ReadDevHist.setEnabled(b_Ready);
        but_setting.setEnabled(b_Ready && mom.isB_SoftcodeUnlocked());
    }

    @Override
    public void IsetChanged()
    {
        txt_Iset.setText(String.format("%d A", mom.get_uI32_IsetCurrent()));
    }

    @Override
    public void Ipreset1Changed()
    {
        but_Ipr[0].setText(String.format("%d A", mom.get_uI32_Ipr1()));
    }

    @Override
    public void Ipreset2Changed()
    {
        but_Ipr[1].setText(String.format("%d A", mom.get_uI32_Ipr2()));
    }

    @Override
    public void Ipreset3Changed()
    {
        but_Ipr[2].setText(String.format("%d A", mom.get_uI32_Ipr3()));
    }

    @Override
    public void RmeasChanged()
    {
        // MOM formats value and unit together, including the error texts +9999 and NaN.
        txt_Rmeas.setText(mom.get_Rmeas_Formatted());
    }

    @Override
    public void ImeasChanged()
    {
        txt_Imeas.setText(String.format("%d A", mom.get_uI32_Imeasuring()));
    }
}
