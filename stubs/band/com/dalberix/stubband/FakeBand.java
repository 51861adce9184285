/*
 * Stand-in for a fitness band (ERI, AIR, MARIO or BB07), which cannot be had here. It lives in
 * Robolectric's Bluetooth shadows: it advertises to the LE scans the app starts, serves the UART
 * service and Device Information over GATT when the app connects, puts the app's 20-byte writes
 * back together into frames, acknowledges each and acts on it, keeping what each command sets.
 * On the data request it sends its motion records and the end frame; on the update request it
 * drops the link and shows up again under its update name (NAME_DFU, DC7_DFU for a BB07),
 * serving the DFU service DfuService speaks: it takes the image and answers validation with the
 * crc16 of what it got, and on activation comes back under its name holding that image. Its name,
 * records and settings come from the test or the start that creates it.
 */
package com.dalberix.stubband;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.dalberix.dfu.DfuService;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FakeBand {
	public static final UUID UART = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
	public static final UUID RX = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
	public static final UUID TX = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
	public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	public static final UUID DIS = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	public static final String[] DIS_CHARS = { "2a26", "2a28", "2a24", "2a27", "2a29", "2a25" };

	/** A command the app sent: its number and payload. */
	public static class Command {
		public final int cmd;
		public final byte[] payload;

		Command(int cmd, byte[] payload) {
			this.cmd = cmd;
			this.payload = payload;
		}
	}

	public final String baseName;
	public final String address;
	private String name;
	public volatile int rssi;
	/** Device Information: firmware, build date ("Mar 10 2015"), model, hardware, maker, serial. */
	public String firmware = "ERI_FW_V1.5.3";
	public String buildDate = "Mar 10 2015";
	public String hardware = "ERI_PCB_V5_IN";
	public String manufacturer = "Dalberix";
	public String serial = "SN0001";
	/** The 16 status bytes of the end frame. */
	public byte[] status = new byte[16];
	/** The name it shows up under in its update mode. */
	public String updateName;
	/** The last image an update wrote, and the crc16 it answers validation with (null: the real one). */
	public volatile byte[] image;
	public volatile Integer crcAnswer;
	public final List<byte[]> records = new CopyOnWriteArrayList<byte[]>();
	public final List<Command> commands = new CopyOnWriteArrayList<Command>();
	private final BluetoothDevice device;
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
	private volatile BluetoothGatt gatt;
	private volatile BluetoothGattCallback app;
	private BluetoothGattCharacteristic tx;
	private volatile boolean inRange = true;
	private volatile boolean updateMode;
	private BluetoothGattCharacteristic control;
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private int imageSize;
	private int receiptEvery = 10;
	private int packets;
	private Thread advertiser;

	private FakeBand(String name, String address, int rssi) {
		this.baseName = name;
		this.name = name;
		this.address = address;
		this.rssi = rssi;
		this.updateName = "BB07".equals(name) ? "DC7_DFU" : name + "_DFU";
		this.device = adapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
	}

	/** A band in range that advertises until it is connected or taken away. */
	public static FakeBand inRange(String name, String address, int rssi) {
		FakeBand band = new FakeBand(name, address, rssi);
		band.advertiser = new Thread(band::advertise, "FakeBand-advertiser-" + name);
		band.advertiser.setDaemon(true);
		band.advertiser.start();
		return band;
	}

	/** A band in range that is already in its update mode. */
	public static FakeBand inUpdateMode(String name, String updateName, String address, int rssi) {
		FakeBand band = inRange(name, address, rssi);
		band.updateName = updateName;
		band.updateMode = true;
		shadowOf(band.device).setName(updateName);
		band.name = updateName;
		return band;
	}

	private static BluetoothAdapter adapter() {
		return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	public String getName() {
		return name;
	}

	public boolean isConnected() {
		return gatt != null && shadowOf(gatt).isConnected();
	}

	/** The payload of the last command of that number, or null. */
	public byte[] last(int cmd) {
		for (int i = commands.size() - 1; i >= 0; i--) {
			if (commands.get(i).cmd == cmd) {
				return commands.get(i).payload;
			}
		}
		return null;
	}

	/** The signal strength the phone reads from now on. */
	public void setRssi(int value) {
		rssi = value;
		BluetoothGatt g = gatt;
		if (g != null) {
			shadowOf(g).setRssi(value);
		}
	}

	/** Adds a motion record, as the band stores it (30 bytes, little-endian). */
	public FakeBand addRecord(int type, long timestamp, long duration, int steps, int distance, int calories, int sleepLevel) {
		byte[] r = new byte[30];
		r[0] = (byte) type;
		le(r, 4, timestamp, 4);
		le(r, 8, duration, 4);
		le(r, 12, steps, 2);
		le(r, 14, distance, 2);
		le(r, 18, calories, 2);
		r[26] = (byte) sleepLevel;
		records.add(r);
		return this;
	}

	private static void le(byte[] b, int off, long v, int n) {
		for (int i = 0; i < n; i++) {
			b[off + i] = (byte) (v >> (8 * i));
		}
	}

	/** Takes the band out of range: it stops advertising and drops any link. */
	public void goAway() {
		inRange = false;
		dropLink();
	}

	private void advertise() {
		while (inRange) {
			if (!isConnected()) {
				try {
					for (BluetoothAdapter.LeScanCallback cb : new ArrayList<BluetoothAdapter.LeScanCallback>(shadowOf(adapter()).getLeScanCallbacks())) {
						// Passes an empty scan record, whereas a real advertiser's record carries
						// its advertising data, such as flags and name.
						cb.onLeScan(device, rssi, new byte[0]);
					}
				} catch (ConcurrentModificationException e) {
					// a scan started or stopped meanwhile: the next round sees it
				}
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void onNewGattConnection(BluetoothGatt newGatt) {
		if (!inRange) {
			return;
		}
		gatt = newGatt;
		app = shadowOf(newGatt).getGattCallback();
		// The phone reads this value until setRssi changes it; a real link's signal strength
		// varies from read to read.
		shadowOf(newGatt).setRssi(rssi);
		for (BluetoothGattService service : services()) {
			shadowOf(newGatt).addDiscoverableService(service);
		}
		shadowOf(newGatt).allowCharacteristicNotification(updateMode ? control : tx);
		shadowOf(newGatt).setGattCallback(new ForwardingCallback(app) {
			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				final byte[] value = c.getValue().clone();
				if (RX.equals(c.getUuid())) {
					onWrite(value);
				} else if (DfuService.DFU_CONTROL_POINT_UUID.equals(c.getUuid())) {
					worker.execute(() -> onControl(value));
				} else if (DfuService.DFU_PACKET_UUID.equals(c.getUuid())) {
					worker.execute(() -> onPacket(value));
				}
				super.onCharacteristicWrite(g, c, status);
			}
		});
		frame.reset();
		worker.execute(() -> {
			pause(20);
			shadowOf(newGatt).notifyConnection(address);
		});
	}

	protected List<BluetoothGattService> services() {
		if (updateMode) {
			BluetoothGattService dfu = new BluetoothGattService(DfuService.DFU_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
			control = new BluetoothGattCharacteristic(DfuService.DFU_CONTROL_POINT_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE
					| BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
			control.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
			dfu.addCharacteristic(control);
			dfu.addCharacteristic(new BluetoothGattCharacteristic(DfuService.DFU_PACKET_UUID,
					BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
			return Arrays.asList(dfu);
		}
		BluetoothGattService uart = new BluetoothGattService(UART, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		uart.addCharacteristic(new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_WRITE
				| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		tx = new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		tx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
		uart.addCharacteristic(tx);
		BluetoothGattService dis = new BluetoothGattService(DIS, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		String[] values = { firmware, buildDate, baseName, hardware, manufacturer, serial };
		for (int i = 0; i < DIS_CHARS.length; i++) {
			BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(
					UUID.fromString("0000" + DIS_CHARS[i] + "-0000-1000-8000-00805f9b34fb"),
					BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
			c.setValue(values[i]);
			dis.addCharacteristic(c);
		}
		return Arrays.asList(uart, dis);
	}

	/** Puts the phone's writes back together: a frame is 9 header bytes and its payload. */
	private synchronized void onWrite(byte[] piece) {
		frame.write(piece, 0, piece.length);
		byte[] bytes = frame.toByteArray();
		if (bytes.length < 9) {
			return;
		}
		int len = ((bytes[4] & 0xff) << 8) | (bytes[5] & 0xff);
		if (bytes.length < 9 + len) {
			return;
		}
		frame.reset();
		final int cmd = ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
		final int seq = ((bytes[6] & 0xff) << 8) | (bytes[7] & 0xff);
		final byte[] payload = Arrays.copyOfRange(bytes, 9, 9 + len);
		worker.execute(() -> onFrame(cmd, seq, payload));
	}

	private void onFrame(int cmd, int seq, byte[] payload) {
		commands.add(new Command(cmd, payload));
		notifyPhone(new byte[] { 0x13, (byte) (seq >> 8), (byte) seq, 0 });
		if (cmd == 3) {
			List<byte[]> sent = new ArrayList<byte[]>(records);
			for (byte[] r : sent) {
				notifyPhone(bandFrame(0x14, r));
			}
			records.removeAll(sent);
			notifyPhone(bandFrame(0x16, status));
		} else if (cmd == 1) {
			pause(100);
			enterUpdateMode();
		} else {
			onCommand(cmd, payload);
		}
	}

	/** What a command does beyond being kept; none by default. */
	protected void onCommand(int cmd, byte[] payload) {
	}

	/** Drops the link and shows up again under its update name. */
	protected void enterUpdateMode() {
		dropLink();
		updateMode = true;
		name = updateName;
		shadowOf(device).setName(name);
	}

	/** The update's control point, with the opcodes DfuService writes at its top. */
	private void onControl(byte[] op) {
		switch (op[0]) {
		case DfuService.OP_PACKET_RECEIPT_NOTIF_REQ:
			receiptEvery = (op[1] & 0xff) | (op[2] & 0xff) << 8;
			break;
		case DfuService.OP_START_DFU:
			imageSize = (int) le(op, 1);
			received.reset();
			packets = 0;
			notifyControl(new byte[] { DfuService.OP_RESPONSE, DfuService.OP_START_DFU, DfuService.STATUS_SUCCESS });
			break;
		case DfuService.OP_VALIDATE:
			int crc = 0;
			for (byte b : received.toByteArray()) {
				crc ^= b;
			}
			crc = crcAnswer != null ? crcAnswer : crc & 0xffff;
			notifyControl(new byte[] { DfuService.OP_RESPONSE, DfuService.OP_VALIDATE, DfuService.STATUS_SUCCESS, (byte) crc, (byte) (crc >> 8) });
			break;
		case DfuService.OP_ACTIVATE_AND_RESET:
			image = received.toByteArray();
			dropLink();
			updateMode = false;
			name = baseName;
			shadowOf(device).setName(name);
			break;
		default:
			break;
		}
	}

	private void onPacket(byte[] packet) {
		received.write(packet, 0, packet.length);
		packets++;
		int size = received.size();
		if (packets % receiptEvery == 0) {
			notifyControl(new byte[] { DfuService.OP_PACKET_RECEIPT_NOTIF, (byte) size, (byte) (size >> 8), (byte) (size >> 16), (byte) (size >> 24) });
		}
		if (size >= imageSize) {
			notifyControl(new byte[] { DfuService.OP_RESPONSE, DfuService.OP_RECEIVE_FIRMWARE_IMAGE, DfuService.STATUS_SUCCESS });
		}
	}

	private static long le(byte[] b, int off) {
		return (b[off] & 0xffL) | (b[off + 1] & 0xffL) << 8 | (b[off + 2] & 0xffL) << 16 | (b[off + 3] & 0xffL) << 24;
	}

	private void notifyControl(byte[] value) {
		if (isConnected()) {
			control.setValue(value);
			// Sent without waiting for the app to enable notifications on the control point's
			// CCCD, which a BLE peripheral needs before it may notify.
			app.onCharacteristicChanged(gatt, control);
		}
	}

	/** Sends a frame the band's own way, e.g. the camera's 0x17 frames. */
	public void sendFrame(int type, byte[] payload) {
		worker.execute(() -> notifyPhone(bandFrame(type, payload)));
	}

	private static byte[] bandFrame(int type, byte[] payload) {
		byte[] f = new byte[4 + payload.length];
		f[0] = (byte) type;
		f[1] = (byte) (payload.length >> 8);
		f[2] = (byte) payload.length;
		System.arraycopy(payload, 0, f, 4, payload.length);
		return f;
	}

	/** One frame, in notifications of at most 20 bytes, each in a fresh array. */
	private void notifyPhone(byte[] bytes) {
		for (int off = 0; off < bytes.length && isConnected(); off += 20) {
			tx.setValue(Arrays.copyOfRange(bytes, off, Math.min(bytes.length, off + 20)));
			// Notifies whether or not the app has enabled notifications through the CCCD, whereas
			// a BLE peripheral sends them only after that write.
			app.onCharacteristicChanged(gatt, tx);
			pause(5);
		}
	}

	/** The band ends the link. */
	public void dropLink() {
		BluetoothGatt g = gatt;
		if (g != null && shadowOf(g).isConnected()) {
			shadowOf(g).notifyDisconnection(address);
		}
	}

	protected static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
