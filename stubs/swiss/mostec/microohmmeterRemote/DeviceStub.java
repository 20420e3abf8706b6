package swiss.mostec.microohmmeterRemote;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the micro-ohmmeter at the far end of the Bluetooth LE link, not the device itself:
 * it answers MOM's ASCII commands over the Nordic UART service through Robolectric's Bluetooth
 * shadows. Its state is the public fields below, set by whoever starts it.
 */
public class DeviceStub
{
    public static final String cADDRESS = "00:11:22:33:44:55";
    private static final UUID cUUID_UART_SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID cUUID_UART_TX      = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID cUUID_UART_RX      = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID cUUID_CCCD         = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final String cUNLOCK_CODE = "5752";

    /** EEPROM words by address (16 or 32 bit), history records from 0x6E */
    public int[] uI32_EEPROM = new int[512];
    public int uI32_Softcode = 1;          // 1: unlocked
    public int uI32_FWVer = 0x0101;
    public int uI32_MaxCurrent = 200;
    public int uI32_Text = 235;            // 1/10 °C
    public int uI32_Tint = 251;            // 1/10 °C
    public int uI32_Resistance = 12345;    // bit 31 set: mOhm x 1000, clear: µOhm x 10
    public int uI32_UClamp = 0;            // 1/100 mV
    public long uI64_MeasuringTime_ms = 2000;
    public int uI32_DropReplies;           // so many commands go unanswered
    public boolean b_EEPROMUnlocked;
    public int uI32_Iset;
    /** every command received, without CR LF */
    public final List<String> commands = new ArrayList<>();

    private int uI32_Address;
    private long uI64_MeasuringEnd_ms;
    private boolean b_Result;

    /**
     * Unless set otherwise: model word not 9040 (32-bit layout), flags buzzer and temperature
     * compensation, a clamp of 2.50 mV/A, serial, alpha and shunt.
     */
    {
        uI32_EEPROM[0] = 3250;
        uI32_EEPROM[1] = 0x108;
        uI32_EEPROM[29] = 1;
        uI32_EEPROM[30] = 250;
        uI32_EEPROM[34] = 4711;
        uI32_EEPROM[40] = 393;
        uI32_EEPROM[24] = 1500;
    }

    /**
     * Lets the app scan and find the device (permissions granted, adapter on) and answers its GATT
     * connection: services, notifications and the command replies.
     */
    public void attach()
    {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        adapter.enable();
        BluetoothDevice device = adapter.getRemoteDevice(cADDRESS);

        // advertising data: the complete list of 128-bit service UUIDs, little-endian
        ByteBuffer adv = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
        adv.put((byte) 17).put((byte) 0x07);
        adv.putLong(cUUID_UART_SERVICE.getLeastSignificantBits()).putLong(cUUID_UART_SERVICE.getMostSignificantBits());
        // Every scan reports this one advertisement with a fixed RSSI of -50 and a timestamp of 0,
        // whereas a real Bluetooth LE scan reports each advertisement with its own measured RSSI
        // and timestamp.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(adv.array()), -50, 0));

        BluetoothGattService service = new BluetoothGattService(cUUID_UART_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(cUUID_UART_RX,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        rx.addDescriptor(new BluetoothGattDescriptor(cUUID_CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(cUUID_UART_TX,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(rx);

        shadowOf(device).setGattConnectionInterceptor(gatt ->
        {
            ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
            BluetoothGattCallback app_cb = shadowGatt.getGattCallback();
            shadowGatt.addDiscoverableService(service);
            // The app's callback receives only connection state changes, service discovery,
            // descriptor writes and notifications. Every other callback is dropped, as this
            // wrapper leaves it with the empty default from BluetoothGattCallback, for example
            // onMtuChanged or onCharacteristicRead. On a real Android connection the stack reports
            // each of these to the app's callback.
            shadowGatt.setGattCallback(new BluetoothGattCallback()
            {
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int newState)
                {
                    app_cb.onConnectionStateChange(g, status, newState);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt g, int status)
                {
                    app_cb.onServicesDiscovered(g, status);
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status)
                {
                    app_cb.onDescriptorWrite(g, descriptor, status);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status)
                {
                    String cmd = new String(characteristic.getValue(), StandardCharsets.US_ASCII).trim();
                    commands.add(cmd);

                    if (uI32_DropReplies > 0)
                    {
                        uI32_DropReplies--;
                        return;
                    }

                    byte[] reply = answer(cmd);
                    rx.setValue(reply);
                    app_cb.onCharacteristicChanged(g, rx, reply);
                }
            });
            // connecting inside connectGatt would call back before it returns
            new Handler(Looper.getMainLooper()).post(() -> shadowGatt.notifyConnection(cADDRESS));
        });
    }

    /**
     * The reply to one command, as MOM reads it.
     */
    byte[] answer(String cmd)
    {
        long uI64_Now_ms = SystemClock.elapsedRealtime();
        boolean b_Measuring = uI64_Now_ms < uI64_MeasuringEnd_ms;
        String str_Arg = cmd.substring(2);

        try
        {
            switch (cmd.substring(0, 2))
            {
                case "A0":
                    uI64_MeasuringEnd_ms = uI64_Now_ms + uI64_MeasuringTime_ms;
                    b_Result = true;
                    return ack(true);
                case "A1":
                    uI32_Iset = Integer.parseInt(str_Arg, 16);
                    return ack(true);
                case "T0":
                    uI32_Address = Integer.parseInt(str_Arg, 16);
                    return ack(true);
                case "T1":
                case "T3":
                    if (b_EEPROMUnlocked)
                        uI32_EEPROM[uI32_Address] = Integer.parseUnsignedInt(str_Arg, 16);
                    return ack(b_EEPROMUnlocked);
                case "T2":
                    return data(uI32_EEPROM[uI32_Address] & 0xFFFF, 2);
                case "T4":
                    return data(uI32_EEPROM[uI32_Address], 4);
                case "T7":
                    b_EEPROMUnlocked = false;
                    return ack(true);
                case "T8":
                    b_EEPROMUnlocked |= str_Arg.equals(cUNLOCK_CODE);
                    return ack(str_Arg.equals(cUNLOCK_CODE));
                case "TA":
                    return data(uI32_Iset, 2);
                case "TB":
                    return data(b_Measuring ? 0x01 : 0, 2);
                case "TC":
                    return data(uI32_Resistance & 0xFFFF, 2);
                case "TD":
                    b_Result = false;
                    return data(uI32_Resistance >>> 16, 2);
                case "B4":
                    return data(uI32_UClamp & 0xFFFF, 2);
                case "B5":
                    return data(uI32_UClamp >>> 16, 2);
                case "T9":
                    switch (str_Arg)
                    {
                        case "0000": return data(uI32_Softcode, 2);
                        case "0001": return data(uI32_FWVer, 2);
                        case "0003": return data(uI32_Text, 2);
                        case "0004": return data(uI32_Tint, 2);
                        case "0007": return data((b_Result && !b_Measuring) ? 1 : 0, 2);
                        case "0008": return data(uI32_MaxCurrent, 2);
                        default: return ack(false);
                    }
                default:
                    return ack(false);
            }
        }
        catch (NumberFormatException e)
        {
            return ack(false);
        }
    }

    private static byte[] ack(boolean b_Ack)
    {
        return (b_Ack ? ":ACK" : ":NAK").getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * "!ACK", one separator byte, then the value big-endian in 2 or 4 bytes.
     */
    private static byte[] data(int value, int uI32_Bytes)
    {
        ByteBuffer b = ByteBuffer.allocate(5 + uI32_Bytes).put("!ACK ".getBytes(StandardCharsets.US_ASCII));

        if (uI32_Bytes == 4)
            b.putInt(value);
        else
            b.putShort((short) value);

        return b.array();
    }
}
