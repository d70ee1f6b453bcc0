/*
 * Runs Bluetooth LE scans in on/off cycles and turns what they report into iBeacon, Eddystone and
 * plain Bluetooth observations for a server connector. A settings message arrives at
 * handleMessage, which stores AndroidBeaconSettings and calls cycleOn. cycleOn starts the scans
 * and posts cycleOff after maxRunTime, and cycleOff stops them and posts cycleOn after minOffTime;
 * both timers sit on handler. Scan callbacks post each result to handler, where it is parsed and
 * either dispatched to the connector's handler at once or, while averaging is active, queued. A
 * separate timer on averagingHandler drains those queues once per window and sends the strongest
 * observations.
 */
package net.pelvevik.androidcolocator.observer.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.support.annotation.RequiresApi;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.pelvevik.androidcolocator.connector.ServerConnector;
import net.pelvevik.androidcolocator.messaging.AndroidBeaconSettings;
import net.pelvevik.androidcolocator.messaging.BeaconRegion;
import net.pelvevik.androidcolocator.messaging.Bluetooth;
import net.pelvevik.androidcolocator.messaging.EddystoneBeacon;
import net.pelvevik.androidcolocator.messaging.IBeacon;
import net.pelvevik.androidcolocator.observer.SettingsReceiver;
import net.pelvevik.androidcolocator.utils.ColoLogger;
import net.pelvevik.androidcolocator.utils.FieldNumber;
import net.pelvevik.androidcolocator.utils.InternalCommunicationCode;
import net.pelvevik.androidcolocator.utils.LogLevel;
import net.pelvevik.androidcolocator.utils.TagStrings;
import net.pelvevik.androidcolocator.utils.TimeHelper;

import okio.ByteString;

/**
 * Implements Handler.Callback so that handler, built with this as its callback, delivers settings
 * and stop messages to handleMessage.
 */
public class BluetoothObserver implements Handler.Callback, SettingsReceiver {
	/**
	 * Null when the device has no Bluetooth adapter; stop checks for that, and in cycleOn the
	 * resulting exception lands in its catch block.
	 */
	private final BluetoothAdapter bluetoothAdapter;
	/**
	 * Carries the cycle timers and every posted scan-result runnable. stop removes all of them at
	 * once, so results still waiting here when a cycle ends are dropped.
	 */
	private final Handler handler;
	/**
	 * The averaging window runs on a handler of its own, so that stop(), which clears handler at
	 * the end of every scan cycle, leaves it running.
	 */
	private final Handler averagingHandler;
	private final ServerConnector serverConnector;
	/**
	 * Set only by handleMessage, and scanning starts only after that, so the scan-processing
	 * methods read it without checking for null.
	 */
	private AndroidBeaconSettings beaconSettings;
	/**
	 * The callback instances are kept so that stop can pass the same objects to stopScan and
	 * stopLeScan; each cycleOn replaces the ones it starts.
	 */
	private ScanCallback scanCallback;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private ScanCallback nonBeaconScanCallback;
    private BluetoothAdapter.LeScanCallback nonBeaconLeScanCallback;
	/**
	 * The 16-bit Eddystone service UUID 0xFEAA in full Bluetooth base UUID form, used both as a
	 * scan filter and to look up service data.
	 */
	private final static ParcelUuid UID_SERVICE = ParcelUuid.fromString("0000feaa-0000-1000-8000-00805f9b34fb");
	
	/**
	 * Filled by the process methods only while averagingActive is true, and drained by
	 * sendToConnector at the end of each window.
	 */
	private final Queue<IBeacon> receivedBeacons = new ConcurrentLinkedQueue<IBeacon>();
    private final Queue<Bluetooth> receivedBluetooth = new ConcurrentLinkedQueue<Bluetooth>();
	private final Queue<EddystoneBeacon> receivedEddystoneBeacons = new ConcurrentLinkedQueue<EddystoneBeacon>();
	private final Context applicationContext;
	
	/**
	 * Creates both handlers on the calling thread's looper, so it must run on a thread that has
	 * one. No scan starts here; cycling begins only when a settings message reaches handleMessage.
	 */
	public BluetoothObserver(Context context, ServerConnector connector) {
		applicationContext = context;
		serverConnector = connector;
		handler = new Handler(this);
		averagingHandler = new Handler();
		// BluetoothManager is available from API 18; older releases fall back to the default
		// adapter.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			final BluetoothManager bluetoothManager =
					(BluetoothManager) context.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
			bluetoothAdapter = bluetoothManager.getAdapter();
		} else {
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		connector.addListener(this);
	}
	
	private void cycleOn() {
        try {
            // If the settings are incomplete or Bluetooth is off, nothing is posted, and cycling
            // stays stopped until new settings arrive.
            if (validRangingSettings() && bluetoothAdapter.isEnabled()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    scanCallback = getScanCallback();
                    // When nonBeaconScan is on, getScanFilters returns an empty list and this scan
                    // runs unfiltered.
                    bluetoothAdapter.getBluetoothLeScanner().startScan(getScanFilters(), getScanSettings(), scanCallback);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    leScanCallback = getLeScanCallback();
                    // The legacy filter matches advertised service UUIDs, which an iBeacon does not
                    // carry, so every advertisement goes to the iBeacon parse instead.
                    bluetoothAdapter.startLeScan(leScanCallback);
                }

                // A second, unfiltered scan with its own callback feeds processNonBeaconMessage,
                // alongside the beacon scan; stop therefore stops both callbacks.
                if (beaconSettings.ranging.nonBeaconScan != null && beaconSettings.ranging.nonBeaconScan) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        nonBeaconScanCallback = getNonBeaconScanCallback();
                        bluetoothAdapter.getBluetoothLeScanner().startScan(null, getScanSettings(), nonBeaconScanCallback);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        nonBeaconLeScanCallback = getNonBeaconLeScanCallback();
                        bluetoothAdapter.startLeScan(null, nonBeaconLeScanCallback);
                    }
                }
                // The end of this run is posted on handler, so stop, or a new settings message,
                // cancels it along with everything else queued there.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cycleOff();
                    }
                }, beaconSettings.ranging.maxRunTime);
            }
        } catch (Exception ex) {
            // Examples of what ends up here are a malformed region UUID or a null scanner. Because
            // the cycleOff post is the last statement and is skipped, cycling does not resume
            // until settings arrive again.
            ColoLogger.logIfDebugging(LogLevel.WARN, TagStrings.BT_OBSERVER_TAG.toString(), "Bluetooth scan failed to start");
        }
	}
	
	/**
	 * Stops the scans first, which also clears handler, then schedules the next run. The
	 * validRangingSettings check guards the read of minOffTime.
	 */
	private void cycleOff() {
		stop();
		if (validRangingSettings()) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					cycleOn();
				}
			}, beaconSettings.ranging.minOffTime);
		}
	}
	
	/**
	 * Builds one manufacturer-data filter for company identifier 76 per region that has a UUID.
	 * The 23-byte payload is two prefix bytes 0x02 0x15, sixteen UUID bytes, major, minor, and a
	 * last byte that no mask bit covers.
	 */
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	private List<ScanFilter> getIbeaconFilters() {
		List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
		for (BeaconRegion region : beaconSettings.ranging.regions){
			if (region.UUID != null){
				ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder();
				ByteBuffer manufacturerData = ByteBuffer.allocate(23);
				ByteBuffer manufacturerDataMask = ByteBuffer.allocate(23);
				// UUID.fromString throws on a malformed region UUID; the exception reaches the
				// catch in cycleOn and no scan starts.
				byte[] uuid = getBytesFromUUID(UUID.fromString(region.UUID));
				
				manufacturerData.put(0, (byte)0x02);	//Beacon Identifier
				manufacturerData.put(1, (byte)0x15);	//Beacon Identifier
				// Data uses absolute puts at indexes 2 to 17, so uuid[0] lands at index 2.
				for (int i = 2; i <= 17; i++) {
					manufacturerData.put(i, uuid[i-2]); //Adding proximity UUID
				}
		        // The mask uses relative puts, so its position advances: 18 bytes here, then 2 for
		        // major and 2 for minor. It stops at index 21 at most, leaving the final byte
		        // unmasked.
		        for (int i = 0; i <= 17; i++) {         //Setting mask for identifier and UUID
		        	manufacturerDataMask.put((byte)0xFF);
		        }
		        if (region.major != null) {
		        	// Big-endian split of the major: 0x1234 gives 0x12 at index 18 and 0x34 at
		        	// index 19, and the byte casts drop any higher bits.
		        	manufacturerData.put(18, (byte) (region.major >>> 8));
		        	manufacturerData.put(19, (byte) (region.major.intValue()));
		        	manufacturerDataMask.put((byte)0xFF); manufacturerDataMask.put((byte)0xFF);
		        	// Minor is matched only when major is also set; a region with a minor but no
		        	// major matches on UUID alone.
		        	if (region.minor != null) {
		        		manufacturerData.put(20, (byte) (region.minor >>> 8));
		        		manufacturerData.put(21, (byte) (region.minor.intValue()));
		        		manufacturerDataMask.put((byte)0xFF); manufacturerDataMask.put((byte)0xFF);
		        	}
		        }
				// Identifier 76 is 0x004C, the value processBeaconMessage finds in the raw record
				// as the little-endian bytes 0x4C 0x00.
				scanFilterBuilder.setManufacturerData(76, manufacturerData.array(), manufacturerDataMask.array());
		        scanFilters.add(scanFilterBuilder.build());
			}
		}
		
		// The catch-all iBeacon filter is added only when no region produced a filter, so with
		// regions present, iBeacons outside them do not pass this scan's filters.
		if (beaconSettings.ranging.iBeaconScan != null
				&& scanFilters.size() == 0
				&& beaconSettings.ranging.iBeaconScan) {
			scanFilters.add(getGenericIbeaconFilter());
		}
		return scanFilters;
	}
	
	/**
	 * Returns an empty list, meaning no filtering, when nonBeaconScan is on, so the beacon
	 * callback sees every advertisement. Otherwise the list holds the iBeacon filters plus the
	 * Eddystone filter when eddystoneScan is on. If neither adds a filter, the list is also empty.
	 */
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	private List<ScanFilter> getScanFilters() {
		if (beaconSettings.ranging.nonBeaconScan != null && beaconSettings.ranging.nonBeaconScan.booleanValue()) {
			return new ArrayList<ScanFilter>();
		}
		
		List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
		scanFilters.addAll(getIbeaconFilters());
		if (beaconSettings.ranging.eddystoneScan != null && beaconSettings.ranging.eddystoneScan) {
			scanFilters.add(getEddystoneFilter());
		}
		return scanFilters;
	}
	
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	private ScanFilter getGenericIbeaconFilter() {
		ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder();
		ByteBuffer manufacturerData = ByteBuffer.allocate(23);
        ByteBuffer manufacturerDataMask = ByteBuffer.allocate(23);
        //As the length is always the same, only the first two manufacturer data matters
		
        manufacturerData.put(0, (byte)0x02);	//Beacon Identifier
		manufacturerData.put(1, (byte)0x15);	//Beacon Identifier
        // The two relative mask puts cover indexes 0 and 1 only, so every later byte, the UUID
        // included, is ignored.
        for (int i = 0; i <= 1; i++) {
        	manufacturerDataMask.put((byte)0xFF);
        }
        scanFilterBuilder.setManufacturerData(76, manufacturerData.array(), manufacturerDataMask.array());
        return scanFilterBuilder.build();
	}
	
	/**
	 * Matches on the service UUID alone, so every Eddystone frame type passes; processBeaconScan
	 * later keeps only UID and EID frames.
	 */
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	private ScanFilter getEddystoneFilter() {
		return new ScanFilter.Builder()
				.setServiceUuid(UID_SERVICE)
				.build();
	}
	
	/**
	 * Writes both halves big-endian, most significant first, which is the order of the proximity
	 * UUID on air. For example, 12345678-… yields 0x12, 0x34, 0x56, 0x78 first.
	 */
	private byte[] getBytesFromUUID(UUID uuid) {
		ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
		bb.putLong(uuid.getMostSignificantBits());
		bb.putLong(uuid.getLeastSignificantBits());
		return bb.array();
	} 
	
	/**
	 * Low-latency scanning with a 1000 ms report delay, so results may arrive in batches through
	 * onBatchScanResults. On API 23 and later, every matching advertisement is reported, with
	 * aggressive matching and as many matches as the hardware allows.
	 */
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	private ScanSettings getScanSettings() {
		ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
		scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(1000);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			scanSettingsBuilder
					.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
					.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
					.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);
		}
		return scanSettingsBuilder.build();
	}
	
	/**
	 * Each result is posted to handler, so parsing, queueing and dispatch run on that handler's
	 * thread, and stop can drop results that have not been processed yet.
	 */
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	private ScanCallback getScanCallback() {
		return new ScanCallback() {
			@Override
			public void onScanResult(int callbackType, final ScanResult result) {
				if (result == null || result.getScanRecord() == null) {
					return;
				}
                handler.post(new Runnable() {
					@Override
					public void run() {
						// Backdates the stamp to the moment of reception. The age in nanoseconds
						// divided by 1,000,000 gives milliseconds, so a result 2,500,000,000 ns
						// old takes 2,500 off the TimeHelper value. This matters with the report
						// delay, where a batch can arrive well after its first sighting.
						long timeStamp = TimeHelper.getTime(applicationContext) -
							(SystemClock.elapsedRealtimeNanos() - result.getTimestampNanos()) / 1000000;
						processBeaconScan(result.getRssi(), result, timeStamp);
					}
				});
			}
			
			@Override
			public void onScanFailed(int errorCode) {
				ColoLogger.logIfDebugging(LogLevel.WARN,
						TagStrings.BT_OBSERVER_TAG.toString(),
						"Bluetooth scan callback failed. Error Code: " + errorCode);
			}
			
			@Override
			public void onBatchScanResults(final List<ScanResult> results) {
				// The whole batch is handled in one runnable; a null entry, or one without a scan
				// record, is skipped instead of ending the batch.
				handler.post(new Runnable() {
					@Override
					public void run() {
						for (ScanResult result : results) {
							if (result == null || result.getScanRecord() == null) {
								continue;
							}
							long timeStamp = TimeHelper.getTime(applicationContext) -
									(SystemClock.elapsedRealtimeNanos() - result.getTimestampNanos()) / 1000000;
							processBeaconScan(result.getRssi(), result, timeStamp);
						}
					}
				});
			}
		};
	}
	
	/**
	 * The legacy callback gives only raw record bytes and no receive time, so the stamp is taken
	 * when the runnable runs, and only the iBeacon parse is applied.
	 */
	private BluetoothAdapter.LeScanCallback getLeScanCallback() {
		return new BluetoothAdapter.LeScanCallback() {
			@Override
			public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                handler.post(new Runnable() {
					@Override
					public void run() {
						long timeStamp = TimeHelper.getTime(applicationContext);
						processBeaconMessage(rssi, scanRecord, timeStamp);
					}
				});
			}
		};
	}

    /**
     * Passes the raw record bytes and the device address for each result of the unfiltered scan;
     * no beacon parsing is done on this path.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private ScanCallback getNonBeaconScanCallback() {
        return new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                if (result == null || result.getScanRecord() == null) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        long timeStamp = TimeHelper.getTime(applicationContext) -
                                (SystemClock.elapsedRealtimeNanos() - result.getTimestampNanos()) / 1000000;
                        processNonBeaconMessage(result.getRssi(), result.getScanRecord().getBytes(), result.getDevice().getAddress(), timeStamp);
                    }
                });
            }

            @Override
            public void onScanFailed(int errorCode) {
                ColoLogger.logIfDebugging(LogLevel.WARN,
                        TagStrings.BT_OBSERVER_TAG.toString(),
                        "Bluetooth scan callback failed. Error Code: " + errorCode);
            }
        };
    }

    /**
     * Legacy form of the non-beacon callback: the address comes from the reported device, and the
     * time from when the runnable runs.
     */
    private BluetoothAdapter.LeScanCallback getNonBeaconLeScanCallback() {
        return new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        long timeStamp = TimeHelper.getTime(applicationContext);
                        processNonBeaconMessage(rssi, scanRecord, device.getAddress(), timeStamp);
                    }
                });
            }
        };
    }
	
	/**
	 * Applies both parsers to one result: the raw record goes through the iBeacon search, then the
	 * service data for UID_SERVICE is checked for an Eddystone frame.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void processBeaconScan(int rssi, ScanResult result, long timestamp) {
		processBeaconMessage(result.getRssi(), result.getScanRecord().getBytes(), timestamp);
		
		//Eddystone Beacons
		ScanRecord scanRecord = result.getScanRecord();
		byte[] advertisement = scanRecord.getServiceData(UID_SERVICE);
		// The frame needs at least a type byte and a tx byte, and without the connector's handler
		// there is nowhere to send the beacon.
		if (advertisement != null && advertisement.length > 1 &&
				serverConnector.getHandler() != null) {
			int packetLengthUID = 16;
			int packetLengthEID = 8;
			byte[] id = null;
			int tx = 0;
			// Frame type: 0x00 is UID, 0x30 is EID
			switch (advertisement[0]) {
			case 0x00:
				// tx keeps the signed byte as sent, so 0xEE gives -18.
				tx = advertisement[1];
				// Arrays.copyOfRange pads with zeros when the frame is shorter, so a short UID
				// frame still yields 16 id bytes.
				id = Arrays.copyOfRange(advertisement, 2, packetLengthUID + 2);
				break;
			case 0x30:
				tx = advertisement[1];
				// An EID frame carries 8 id bytes at the same offset.
				id = Arrays.copyOfRange(advertisement, 2, packetLengthEID + 2);
				break;
			// Other frame types are dropped without a log entry.
			default:
				return;
			}

			// Both UID and EID ids go into the eid field. The address is stored as its UTF-8 text,
			// and sendToConnector groups Eddystone observations by that field.
			EddystoneBeacon eddystoneBeacon = (new EddystoneBeacon.Builder())
					.eid(ByteString.of(id))
					.mac(ByteString.encodeUtf8(result.getDevice().getAddress()))
					.rssi(result.getRssi())
					.timestamp(timestamp)
					.tx(tx)
					.build();
			
			// With averaging on, the beacon waits in the queue for the next window; otherwise it
			// goes synchronously to the connector's handler through dispatchMessage.
			if (averagingActive()) {
				receivedEddystoneBeacons.offer(eddystoneBeacon);
			} else {
				serverConnector.getHandler().dispatchMessage(
						Message.obtain(serverConnector.getHandler(), FieldNumber.EDDYSTONE.getValue(), eddystoneBeacon));
			}
		}
	}

    /**
     * Wraps one advertisement's raw bytes as a single-element scanData list, together with its
     * address and rssi; nothing is built when the connector has no handler.
     */
    private void processNonBeaconMessage(int rssi, byte[] scanData, String mac, long timestamp) {
        if (serverConnector.getHandler() != null) {
            Bluetooth bluetooth = (new Bluetooth.Builder())
                    .mac(ByteString.encodeUtf8(mac))
                    .rssi(rssi)
                    .timestamp(timestamp)
                    .scanData(new ArrayList<ByteString>(Collections.singletonList(ByteString.of(scanData))))
                    .build();

            if (averagingActive()) {
                receivedBluetooth.offer(bluetooth);
            } else {
                serverConnector.getHandler().dispatchMessage(
                        Message.obtain(serverConnector.getHandler(), FieldNumber.BLUETOOTH.getValue(), bluetooth));
            }
        }
    }
	
	// iBeacon
    private void processBeaconMessage(int rssi, byte[] scanData, long timeStamp) {
        // Nothing is parsed while the connector has no handler.
        if (serverConnector.getHandler() != null) {
            try {
                // Walks the record as length-prefixed AD structures, looking for type 0xFF
                // followed by 0x4C 0x00 0x02 0x15. Example: a record starting 02 01 06 1A FF 4C 00
                // 02 15 skips the 3-byte flags structure and matches at index 3. startByte then
                // becomes 9, so the UUID is bytes 9 to 24, major is 25 and 26, and minor is 27 and
                // 28.
                int startByte = 0;
                boolean patternFound = false;
                // The bound keeps indexes up to startByte + 5 inside the array for the pattern
                // test; the later major and minor reads are not covered by it.
                while (!patternFound && startByte + 6 < scanData.length) {
                    // This is found at the position 3 in a manufacturer packet
                    // iBeacon data starts after this and it's UUID
                    if (scanData[startByte + 1] == (byte) 0xFF &&
                            scanData[startByte + 2] == (byte) 0x4C &&
                            scanData[startByte + 3] == (byte) 0x00 &&
                            scanData[startByte + 4] == (byte) 0x02 &&
                            scanData[startByte + 5] == (byte) 0x15) {
                        startByte += 6; // Iterate begin by 6 bytes
                        patternFound = true;
                    } else {
                        // Jumps to the next structure: a length byte of 0x1A moves 27 bytes on.
                        // The mask keeps lengths above 127 positive, and a zero length still
                        // advances by one, so the walk always moves forward.
                        startByte += (scanData[startByte] & 0xff) + 1;
                    }
                }

                if (patternFound) {
                    // Big-endian, so the bytes 0x01 0x02 give 258.
                    int major = ((scanData[startByte + 16] & 0xff) * 0x100) + (scanData[startByte + 17] & 0xff);
                    int minor = ((scanData[startByte + 18] & 0xff) * 0x100) + (scanData[startByte + 19] & 0xff);

                    IBeacon iBeacon = (new IBeacon.Builder())
                            .rssi(rssi)
                            .uuid(ByteString.of(Arrays.copyOfRange(scanData, startByte, startByte + 16)))
                            .major(major)
                            .minor(minor)
                            .timestamp(timeStamp)
                            .build();

                    // Excluded beacons are dropped before queueing, so they never reach the
                    // averaging window either.
                    if (passesFilter(iBeacon)) {
                        if (averagingActive()) {
                            receivedBeacons.offer(iBeacon);
                        } else {
                            serverConnector.getHandler().dispatchMessage(
                                    Message.obtain(serverConnector.getHandler(), FieldNumber.IBEACON.getValue(), iBeacon));
                        }
                    }
                }
            } catch (ArrayIndexOutOfBoundsException ex) {
                // A record cut short after the pattern throws on the major or minor read and is
                // dropped, with only a warning logged.
                ColoLogger.logIfDebugging(LogLevel.WARN,
                        TagStrings.BT_OBSERVER_TAG.toString(),
                        "Failed to parse BT scan");
            }
        }
    }
	
	/**
	 * Rebuilds the UUID text from the 16 uuid bytes, read as two big-endian longs, and compares it
	 * case-insensitively with each excluded region. A null major or minor in a region acts as a
	 * wildcard, so a region with only a UUID excludes every beacon with that UUID. With no exclude
	 * list, every beacon passes.
	 */
	private boolean passesFilter(IBeacon beacon) {
		if(beaconSettings.ranging.filter != null && beaconSettings.ranging.filter.excludeRegions != null) {
			ByteBuffer uuid = ByteBuffer.wrap(beacon.uuid.toByteArray());
			String beaconUuid = new UUID(uuid.getLong(), uuid.getLong()).toString();
			for (BeaconRegion region : beaconSettings.ranging.filter.excludeRegions) {
				if (beaconUuid.equalsIgnoreCase(region.UUID)) {											
					if ((region.major == null || beacon.major.equals(region.major)) &&
						(region.minor == null || beacon.minor.equals(region.minor))) {
						return false;
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Drains the three queues once per window. Observations are keyed by uuid:major:minor for
	 * iBeacons and by MAC for the rest, so only the last one seen per key in a window is kept. The
	 * strongest maxObservations of each type are then sent.
	 */
	private void sendToConnector() {
		// Checked again because the settings may have changed since the alarm was set; with
		// averaging off, the queues are left as they are.
		if (averagingActive()) {
			Map<String, IBeacon> beacons = new HashMap<String, IBeacon>();
			IBeacon beacon;
			while ((beacon = receivedBeacons.poll()) != null) {
				beacons.put(beacon.uuid + ":" + beacon.major + ":" + beacon.minor, beacon);
			}
			List<IBeacon> beaconSet = new ArrayList<IBeacon>();
			beaconSet.addAll(beacons.values());
			// Strongest rssi first, so the limit below keeps the strongest. With maxObservations 2
			// and rssi values -60, -80 and -70, the beacons at -60 and -70 are sent.
			Collections.sort(beaconSet, new Comparator<IBeacon>() {
				@Override
				public int compare(IBeacon iBeacon1, IBeacon iBeacon2) {
					if (iBeacon1.rssi > iBeacon2.rssi) {
						return -1;
					} else if (iBeacon1.rssi < iBeacon2.rssi) {
						return 1;
					} else {
						return 0;
					}
				}
			});
			
			// maxObservations is non-null and non-zero here because averagingActive passed. The
			// limit applies to each of the three types separately, so up to three times that many
			// messages go out per window.
			int listLimit = (beaconSet.size() > beaconSettings.ranging.filter.maxObservations) ?
					beaconSettings.ranging.filter.maxObservations : beaconSet.size();
			for (int i = 0; i < listLimit; i++) {
				serverConnector.getHandler().dispatchMessage(
						Message.obtain(serverConnector.getHandler(),
								FieldNumber.IBEACON.getValue(),
								beaconSet.get(i)));
			}
			
            Map<String, Bluetooth> bluetoothObs = new HashMap<String, Bluetooth>();
            Bluetooth bluetooth;
            while ((bluetooth = receivedBluetooth.poll()) != null) {
                bluetoothObs.put(bluetooth.mac.toString(), bluetooth);
            }
            List<Bluetooth> bluetoothSet = new ArrayList<Bluetooth>();
            bluetoothSet.addAll(bluetoothObs.values());
            Collections.sort(bluetoothSet, new Comparator<Bluetooth>() {
                @Override
                public int compare(Bluetooth bluetooth1, Bluetooth bluetooth2) {
                    if (bluetooth1.rssi > bluetooth2.rssi) {
                        return -1;
                    } else if (bluetooth1.rssi < bluetooth2.rssi) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });

            listLimit = (bluetoothSet.size() > beaconSettings.ranging.filter.maxObservations) ?
                    beaconSettings.ranging.filter.maxObservations : bluetoothSet.size();
            for (int i = 0; i < listLimit; i++) {
                serverConnector.getHandler().dispatchMessage(
                        Message.obtain(serverConnector.getHandler(),
                                FieldNumber.BLUETOOTH.getValue(),
                                bluetoothSet.get(i)));
            }

			Map<String, EddystoneBeacon> eddystoneBeaconObs = new HashMap<String, EddystoneBeacon>();
			EddystoneBeacon eddystoneBeacon;
			while ((eddystoneBeacon = receivedEddystoneBeacons.poll()) != null) {
				eddystoneBeaconObs.put(eddystoneBeacon.mac.toString(), eddystoneBeacon);
			}
			List<EddystoneBeacon> eddystoneBeaconSet = new ArrayList<EddystoneBeacon>();
			eddystoneBeaconSet.addAll(eddystoneBeaconObs.values());
			Collections.sort(eddystoneBeaconSet, new Comparator<EddystoneBeacon>() {
				@Override
				public int compare(EddystoneBeacon eddystoneBeacon1, EddystoneBeacon eddystoneBeacon2) {
					if (eddystoneBeacon1.rssi > eddystoneBeacon2.rssi) {
						return -1;
					} else if (eddystoneBeacon1.rssi < eddystoneBeacon2.rssi) {
						return 1;
					} else {
						return 0;
					}
				}
			});

			listLimit = (eddystoneBeaconSet.size() > beaconSettings.ranging.filter.maxObservations) ?
					beaconSettings.ranging.filter.maxObservations : eddystoneBeaconSet.size();
			for (int i = 0; i < listLimit; i++) {
				serverConnector.getHandler().dispatchMessage(
						Message.obtain(serverConnector.getHandler(),
								FieldNumber.EDDYSTONE.getValue(),
								eddystoneBeaconSet.get(i)));
			}
		}
	}
	
	/**
	 * Averaging needs a non-zero maxObservations and a non-zero windowSize. A null or zero in
	 * either one, or missing settings, makes every observation go straight to the connector.
	 */
	private boolean averagingActive() {
		return (beaconSettings != null && beaconSettings.ranging != null && beaconSettings.ranging.filter != null
				&& beaconSettings.ranging.filter.maxObservations != null 
				&& beaconSettings.ranging.filter.maxObservations.intValue() != 0
				&& beaconSettings.ranging.filter.windowSize != null
				&& beaconSettings.ranging.filter.windowSize.longValue() != 0);
	}
	
	/**
	 * Settings messages replace beaconSettings and restart cycling at once; stop messages end
	 * scanning and the window timer. Other codes are ignored, and true is returned for every
	 * message.
	 */
	@Override
	public boolean handleMessage(Message message) {
		if (message.what == InternalCommunicationCode.BT_SETTINGS_MESSAGE.getValue()) {
			ColoLogger.logIfDebugging(LogLevel.INFO, TagStrings.BT_OBSERVER_TAG.toString(),
					"Bluetooth Observer found bt settings");
			// stop clears every pending callback on this handler, the cycle timers among them, before
			// scanning restarts with the new settings. setAveragingAlarm replaces the window timer.
			beaconSettings = (AndroidBeaconSettings) message.obj;
			stop();
			cycleOn();
			// If the new settings turn averaging off, an already pending window still runs once,
			// finds averagingActive false, and does not re-arm.
			if (averagingActive()) {
				setAveragingAlarm();
			}
		} else if (message.what == InternalCommunicationCode.STOP_BT.getValue() 
				|| message.what == InternalCommunicationCode.STOP_ALL.getValue()) {
			stop();
			// Clearing averagingHandler here, and not in stop, ends the window timer; the queues
			// keep whatever they hold until a later window drains them.
			averagingHandler.removeCallbacksAndMessages(null);
		}
		return true;
	}
	
	/**
	 * Removing every pending callback first leaves at most one window timer pending. Each run
	 * sends, then re-arms for another windowSize milliseconds while averaging stays on.
	 */
	private void setAveragingAlarm() {
		if (handler != null) {
			averagingHandler.removeCallbacksAndMessages(null);
			averagingHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					sendToConnector();
					if (averagingActive()) {
						setAveragingAlarm();
					}
				}
			}, beaconSettings.ranging.filter.windowSize);
		}
	}
	
	@Override
	public Handler getHandler() {
		return handler;
	}
	
	/**
	 * Clears handler first, removing the cycle timers and unprocessed scan results, then stops
	 * both scan callbacks for the running API level. Any exception after that is logged and
	 * swallowed.
	 */
	@Override
	public void stop() {
		try {
			handler.removeCallbacksAndMessages(null);
			if (bluetoothAdapter != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
					bluetoothAdapter.getBluetoothLeScanner().stopScan(nonBeaconScanCallback);
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					bluetoothAdapter.stopLeScan(leScanCallback);
					bluetoothAdapter.stopLeScan(nonBeaconLeScanCallback);
				}
			}
		} catch (Exception e) {
			ColoLogger.logIfDebugging(LogLevel.ERROR, TagStrings.BT_OBSERVER_TAG.toString(),
					"Failed to stop Bluetooth Observer");
		}
	}
	
	@Override
	public void destroy() {
		stop();
	}
	
	/**
	 * Checks presence only, so zero run and off times pass. Each missing value is logged at INFO
	 * level, and cycleOn then starts nothing.
	 */
	private boolean validRangingSettings() {
		if (beaconSettings == null) {
			ColoLogger.logIfDebugging(LogLevel.INFO, TagStrings.BT_OBSERVER_TAG.toString(),
					"Bluetooth Observer beaconSettings missing");
			return false;
		}
		if (beaconSettings.ranging == null) {
			ColoLogger.logIfDebugging(LogLevel.INFO, TagStrings.BT_OBSERVER_TAG.toString(),
					"Bluetooth Observer beaconSettings.ranging missing");
			return false;
		}
		if (beaconSettings.ranging.maxRunTime == null) {
			ColoLogger.logIfDebugging(LogLevel.INFO, TagStrings.BT_OBSERVER_TAG.toString(),
					"Bluetooth Observer beaconSettings.ranging.maxRunTime missing");
			return false;
		}
		if (beaconSettings.ranging.minOffTime == null) {
			ColoLogger.logIfDebugging(LogLevel.INFO, TagStrings.BT_OBSERVER_TAG.toString(),
					"Bluetooth Observer beaconSettings.ranging.minOffTime missing");
			return false;
		}
		return true;
	}
}
