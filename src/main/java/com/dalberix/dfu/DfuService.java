/*
 * onStartCommand starts one worker thread that runs upload, which connects, writes each step and
 * waits for the band's answer before the next. The GATT callbacks run on another thread. Under
 * mLock they set mConnected, mServicesDiscovered and mWriteDone or queue notifications, then call
 * notifyAll, and waitFor on the worker wakes to check them. onDestroy sets mAborted, which makes
 * the current wait throw. Whatever the outcome, upload closes the image and the GATT connection
 * and stops the service.
 */
package com.dalberix.dfu;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.dalberix.ble.FileSectionInputStream;
import com.dalberix.digicaremobile.R;
import com.dalberix.util.DebugInfo;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.UUID;

/**
 * Flashes a firmware image to a band in its update mode, over the legacy DFU service, and
 * broadcasts its progress from 0 to 100, or action_update_failed.
 *
 * The exchange, on the control point (written, notifying) and the packet characteristic
 * (written without response); numbers are little-endian:
 * <pre>
 * phone: OP_PACKET_RECEIPT_NOTIF_REQ, N (u16)       band: -
 * phone: OP_START_DFU, image size (u32)             band: OP_RESPONSE, OP_START_DFU, status
 * phone: OP_RECEIVE_FIRMWARE_IMAGE                  band: -
 * phone: the image, 20 bytes a packet               band: OP_PACKET_RECEIPT_NOTIF, bytes received (u32)
 *                                                         after every N packets, the last too
 *                                                   band: OP_RESPONSE, OP_RECEIVE_FIRMWARE_IMAGE, status
 * phone: OP_VALIDATE                                band: OP_RESPONSE, OP_VALIDATE, status, crc16 (u16)
 * phone: OP_ACTIVATE_AND_RESET                      band: restarts with the new image
 * </pre>
 * The crc16 the band computes over what it received must equal FileSectionInputStream.getcrc16
 * of the image.
 */
public class DfuService extends Service {
	public static final String EXTRA_DEVICE_ADDRESS = "no.nordicsemi.android.extra.dfu.EXTRA_DEVICE_ADDRESS";
	public static final String EXTRA_DEVICE_NAME = "no.nordicsemi.android.extra.dfu.EXTRA_DEVICE_NAME";
	public static final String EXTRA_FILE_PATH = "no.nordicsemi.android.extra.dfu.EXTRA_FILE_PATH";
	public static final String EXTRA_DATA = "no.nordicsemi.android.extra.dfu.EXTRA_DATA";
	public static final String BROADCAST_PROGRESS = "no.nordicsemi.android.broadcast.dfu.BROADCAST_PROGRESS";
	public static final String BROADCAST_UPDATE_FAILED = "com.dalberix.broadcast.action_update_failed";

	public static final UUID DFU_SERVICE_UUID = UUID.fromString("00001530-1212-efde-1523-785feabcd123");
	public static final UUID DFU_CONTROL_POINT_UUID = UUID.fromString("00001531-1212-efde-1523-785feabcd123");
	public static final UUID DFU_PACKET_UUID = UUID.fromString("00001532-1212-efde-1523-785feabcd123");
	public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public static final int OP_START_DFU = 0x01;
	public static final int OP_RECEIVE_FIRMWARE_IMAGE = 0x03;
	public static final int OP_VALIDATE = 0x04;
	public static final int OP_ACTIVATE_AND_RESET = 0x05;
	public static final int OP_PACKET_RECEIPT_NOTIF_REQ = 0x08;
	public static final int OP_RESPONSE = 0x10;
	public static final int OP_PACKET_RECEIPT_NOTIF = 0x11;
	public static final int STATUS_SUCCESS = 0x01;

	public static final int PACKET_SIZE = 20;
	/**
	 * Limit for each single wait, not for the whole upload.
	 */
	private static final long TIMEOUT = 10000;

	/**
	 * Guards mGatt, the three flags and mNotifications between the worker and the GATT callbacks.
	 */
	private final Object mLock = new Object();
	private BluetoothGatt mGatt;
	private boolean mConnected;
	private boolean mServicesDiscovered;
	private boolean mWriteDone;
	/**
	 * Control point notifications in arrival order; waitNotification takes each one once.
	 */
	private final ArrayDeque<byte[]> mNotifications = new ArrayDeque<byte[]>();
	/**
	 * Set from onDestroy on the main thread and read by the worker, hence volatile.
	 */
	private volatile boolean mAborted;
	private Thread mWorker;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// A second start while a worker exists is ignored, so at most one upload runs per service
		// instance; mWorker is never cleared.
		if (intent == null || mWorker != null) {
			return START_NOT_STICKY;
		}
		mWorker = new Thread(new Runnable() {
			@Override
			public void run() {
				upload(intent);
			}
		}, "DfuService");
		mWorker.start();
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		mAborted = true;
		// notifyAll wakes a worker in waitFor at once rather than after its 100 ms slice.
		synchronized (mLock) {
			mLock.notifyAll();
		}
		super.onDestroy();
	}

	private void upload(Intent intent) {
		FileSectionInputStream image = null;
		try {
			image = new FileSectionInputStream(openImage(intent), PACKET_SIZE);
			int size = image.getLenInBytes();
			// An empty or unreadable image fails before any connection is made.
			if (size == 0) {
				throw new IOException("empty firmware image");
			}
			connect(intent.getStringExtra(EXTRA_DEVICE_ADDRESS));
			BluetoothGattService dfu = mGatt.getService(DFU_SERVICE_UUID);
			if (dfu == null) {
				throw new IOException("no DFU service");
			}
			BluetoothGattCharacteristic control = dfu.getCharacteristic(DFU_CONTROL_POINT_UUID);
			BluetoothGattCharacteristic packet = dfu.getCharacteristic(DFU_PACKET_UUID);
			enableNotifications(control);
			sendProgress(0);

			// prn must not be 0, since packets % prn below would throw ArithmeticException.
			int prn = DFUConstant.SETTINGS_NUMBER_OF_PACKETS_DEFAULT;
			write(control, new byte[] { OP_PACKET_RECEIPT_NOTIF_REQ, (byte) prn, (byte) (prn >> 8) });
			// The size goes low byte first: 1010 (0x3F2) is sent as 01 F2 03 00 00.
			write(control, new byte[] { OP_START_DFU, (byte) size, (byte) (size >> 8), (byte) (size >> 16), (byte) (size >> 24) });
			checkResponse(waitNotification(), OP_START_DFU);
			// No answer is awaited here; the band replies to this op only after the whole image.
			write(control, new byte[] { OP_RECEIVE_FIRMWARE_IMAGE });

			// Packets still wait for onCharacteristicWrite in write(), which sends them one at a
			// time.
			packet.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			int sent = 0;
			int packets = 0;
			// content collects exactly the bytes sent, so the crc check below covers what went
			// out.
			byte[] content = new byte[size];
			while (sent < size) {
				byte[] section = image.getnextSectionByteArray();
				if (section == null || section.length == 0) {
					break;
				}
				System.arraycopy(section, 0, content, sent, section.length);
				write(packet, section);
				sent += section.length;
				packets++;
				// After every prn packets the band reports its byte count, which must match sent:
				// with prn 10 and 20-byte packets, 200 after packet 10.
				if (packets % prn == 0) {
					byte[] receipt = waitNotification();
					if ((receipt[0] & 0xff) != OP_PACKET_RECEIPT_NOTIF || readUint32(receipt, 1) != sent) {
						throw new IOException("packet receipt does not match " + sent);
					}
				}
				// Capped at 99 so that 100 is sent only after activation: 1000 of 1010 bytes gives
				// 99, and 1010 gives 100, held to 99.
				sendProgress(Math.min(99, sent * 100 / size));
			}
			checkResponse(waitNotification(), OP_RECEIVE_FIRMWARE_IMAGE);

			write(control, new byte[] { OP_VALIDATE });
			byte[] validation = waitNotification();
			checkResponse(validation, OP_VALIDATE);
			// The band's crc16 is little-endian in bytes 3 and 4; a shorter answer gives -1, which
			// never matches.
			int crc = validation.length >= 5 ? (validation[3] & 0xff) | ((validation[4] & 0xff) << 8) : -1;
			// getcrc16 returns a sign-extended byte value, so it is masked to 16 bits: -128
			// becomes 0xFF80 (65408).
			int expected = image.getcrc16(content) & 0xffff;
			if (crc != expected) {
				throw new IOException("crc16 " + crc + " should be " + expected);
			}
			write(control, new byte[] { OP_ACTIVATE_AND_RESET });
			sendProgress(100);
		} catch (UploadAbortedException e) {
			DebugInfo.PrintMessage("DFUSERVICE", "upload aborted");
		} catch (Exception e) {
			DebugInfo.PrintMessage("DFUSERVICE", "upload failed: " + e);
			// Other errors that arise during an abort are also kept quiet.
			if (!mAborted) {
				sendBroadcast(new Intent(BROADCAST_UPDATE_FAILED));
			}
		} finally {
			if (image != null) {
				image.close();
			}
			// closeGatt and stopSelf run on every path, success included.
			closeGatt();
			stopSelf();
		}
	}

	private InputStream openImage(Intent intent) throws IOException {
		// isnetfile selects a file path from the intent. Otherwise a bundled raw image is picked,
		// the first true flag in this order wins, and R.raw.erisw is the default.
		if (intent.getBooleanExtra("isnetfile", false)) {
			return new FileInputStream(intent.getStringExtra(EXTRA_FILE_PATH));
		}
		int res = R.raw.erisw;
		if (intent.getBooleanExtra("isairVersion", false)) {
			res = R.raw.airsw;
		} else if (intent.getBooleanExtra("iscameraversion", false)) {
			res = R.raw.eriswcamera;
		} else if (intent.getBooleanExtra("isdc7Version", false)) {
			res = R.raw.bb07;
		}
		return getResources().openRawResource(res);
	}

	private void connect(String address) throws Exception {
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter adapter = manager.getAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(address);
		// mLock is held across connectGatt, so callback updates land only while waitFor waits, and
		// the flags are read under the same lock.
		synchronized (mLock) {
			mGatt = device.connectGatt(this, false, mGattCallback);
			waitFor(new Condition() {
				public boolean done() {
					return mConnected;
				}
			});
			mGatt.discoverServices();
			waitFor(new Condition() {
				public boolean done() {
					return mServicesDiscovered;
				}
			});
		}
	}

	private void enableNotifications(BluetoothGattCharacteristic control) throws Exception {
		// This enables delivery on the phone; the descriptor write below tells the band to send.
		mGatt.setCharacteristicNotification(control, true);
		BluetoothGattDescriptor cccd = control.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
		synchronized (mLock) {
			mWriteDone = false;
			cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			if (!mGatt.writeDescriptor(cccd)) {
				throw new IOException("cannot enable notifications");
			}
			waitFor(new Condition() {
				public boolean done() {
					return mWriteDone;
				}
			});
		}
	}

	private void write(BluetoothGattCharacteristic characteristic, byte[] value) throws Exception {
		synchronized (mLock) {
			// Cleared first so that a completion from an earlier write is not taken as this one's;
			// any status counts as done.
			mWriteDone = false;
			characteristic.setValue(value);
			if (!mGatt.writeCharacteristic(characteristic)) {
				throw new IOException("write failed");
			}
			waitFor(new Condition() {
				public boolean done() {
					return mWriteDone;
				}
			});
		}
	}

	private byte[] waitNotification() throws Exception {
		synchronized (mLock) {
			waitFor(new Condition() {
				public boolean done() {
					return !mNotifications.isEmpty();
				}
			});
			// Removes the oldest notification, so answers are consumed in the order the band sent
			// them.
			return mNotifications.pollFirst();
		}
	}

	private interface Condition {
		boolean done();
	}

	/** Waits, holding mLock, until the condition holds; fails on abort, a lost link or time-out. */
	private void waitFor(Condition condition) throws Exception {
		// The deadline is set once, so spurious wake-ups do not extend it.
		long end = System.currentTimeMillis() + TIMEOUT;
		while (!condition.done()) {
			if (mAborted) {
				throw new UploadAbortedException();
			}
			// Before discovery, a false mConnected only means not yet connected; after it, false
			// means the link dropped. mGatt is null once closeGatt has run.
			if (mGatt == null || (!mConnected && mServicesDiscovered)) {
				throw new IOException("band disconnected");
			}
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				throw new IOException("band does not answer");
			}
			// Waiting at most 100 ms at a time bounds how late mAborted and the deadline are
			// noticed. Callers must hold mLock, as wait requires.
			mLock.wait(Math.min(left, 100));
		}
	}

	private static void checkResponse(byte[] response, int opCode) throws IOException {
		// The answer must be OP_RESPONSE, then the op it answers, then STATUS_SUCCESS, e.g. 10 01
		// 01 for OP_START_DFU.
		if (response.length < 3 || (response[0] & 0xff) != OP_RESPONSE || response[1] != opCode
				|| response[2] != STATUS_SUCCESS) {
			throw new IOException("band refused op " + opCode);
		}
	}

	private static long readUint32(byte[] b, int off) {
		if (b.length < off + 4) {
			return -1;
		}
		// Little-endian: 11 F2 03 00 00 read from offset 1 gives 1010. Too short an array gives
		// -1, which no sent count equals.
		return (b[off] & 0xffL) | ((b[off + 1] & 0xffL) << 8) | ((b[off + 2] & 0xffL) << 16) | ((b[off + 3] & 0xffL) << 24);
	}

	private void sendProgress(int progress) {
		Intent intent = new Intent(BROADCAST_PROGRESS);
		intent.putExtra(EXTRA_DATA, progress);
		sendBroadcast(intent);
	}

	private void closeGatt() {
		synchronized (mLock) {
			if (mGatt != null) {
				// disconnect then close releases the client; with mGatt null afterwards, any later
				// unmet wait fails at once.
				mGatt.disconnect();
				mGatt.close();
				mGatt = null;
			}
		}
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			synchronized (mLock) {
				// Any state other than a successful connect clears mConnected, which waitFor
				// treats as a drop once services are known.
				mConnected = status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED;
				mLock.notifyAll();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			synchronized (mLock) {
				mServicesDiscovered = status == BluetoothGatt.GATT_SUCCESS;
				mLock.notifyAll();
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			synchronized (mLock) {
				mWriteDone = true;
				mLock.notifyAll();
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			synchronized (mLock) {
				mWriteDone = true;
				mLock.notifyAll();
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			synchronized (mLock) {
				// A copy is queued so that later notifications on the same characteristic cannot
				// change it.
				mNotifications.addLast(characteristic.getValue().clone());
				mLock.notifyAll();
			}
		}
	};
}
