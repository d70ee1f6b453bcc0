package net.pelvevik.androidcolocator.connector;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.Base64;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.neovisionaries.ws.client.HostnameUnverifiedException;
import com.neovisionaries.ws.client.OpeningHandshakeException;
import com.neovisionaries.ws.client.StatusLine;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.squareup.wire.Wire;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.SSLContext;

import net.pelvevik.androidcolocator.CoLocator;
import net.pelvevik.androidcolocator.lib.BuildConfig;
import net.pelvevik.androidcolocator.messaging.AliasMessage;
import net.pelvevik.androidcolocator.messaging.Battery;
import net.pelvevik.androidcolocator.messaging.Bluetooth;
import net.pelvevik.androidcolocator.messaging.Capability;
import net.pelvevik.androidcolocator.messaging.ClientMessage;
import net.pelvevik.androidcolocator.messaging.EddystoneBeacon;
import net.pelvevik.androidcolocator.messaging.IBeacon;
import net.pelvevik.androidcolocator.messaging.LocationMessage;
import net.pelvevik.androidcolocator.messaging.ServerMessage;
import net.pelvevik.androidcolocator.messaging.UserInputLocationMessage;
import net.pelvevik.androidcolocator.messaging.WifiMessage;
import net.pelvevik.androidcolocator.messaging.WifiRTTMessage;
import net.pelvevik.androidcolocator.observer.SettingsReceiver;
import net.pelvevik.androidcolocator.observer.bluetooth.BluetoothObserver;
import net.pelvevik.androidcolocator.observer.gps.GeoObserver;
import net.pelvevik.androidcolocator.observer.radius.BluetoothAdvertiser;
import net.pelvevik.androidcolocator.observer.wifi.WifiObserver;
import net.pelvevik.androidcolocator.service.ServiceManager;
import net.pelvevik.androidcolocator.utils.ColoLogger;
import net.pelvevik.androidcolocator.utils.FieldNumber;
import net.pelvevik.androidcolocator.utils.LogLevel;
import net.pelvevik.androidcolocator.utils.PackageStrings;
import net.pelvevik.androidcolocator.utils.TagStrings;
import net.pelvevik.androidcolocator.utils.TimeHelper;

import org.altbeacon.beacon.BeaconTransmitter;

import static android.os.Message.obtain;
import static net.pelvevik.androidcolocator.utils.FieldNumber.CLIENT;
import static net.pelvevik.androidcolocator.utils.InternalCommunicationCode.BT_SETTINGS_MESSAGE;
import static net.pelvevik.androidcolocator.utils.InternalCommunicationCode.GEO_SETTINGS_MESSAGE;
import static net.pelvevik.androidcolocator.utils.InternalCommunicationCode.OFFLINE_MESSAGE;
import static net.pelvevik.androidcolocator.utils.InternalCommunicationCode.ONLINE_MESSAGE;
import static net.pelvevik.androidcolocator.utils.InternalCommunicationCode.STOP_ALL;
import static net.pelvevik.androidcolocator.utils.InternalCommunicationCode.STOP_BT;
import static net.pelvevik.androidcolocator.utils.InternalCommunicationCode.STOP_GEO;
import static net.pelvevik.androidcolocator.utils.InternalCommunicationCode.STOP_WIFI;
import static net.pelvevik.androidcolocator.utils.InternalCommunicationCode.WIFI_SETTINGS_MESSAGE;
import static net.pelvevik.androidcolocator.utils.TagStrings.COLOCATOR_ID;
import static net.pelvevik.androidcolocator.utils.TagStrings.CONN_TAG;
import static net.pelvevik.androidcolocator.utils.TagStrings.NOTIFICATION_CHANNEL_ID;
import static net.pelvevik.androidcolocator.utils.TagStrings.NOTIFICATION_ICON;
import static net.pelvevik.androidcolocator.utils.TagStrings.NOTIFICATION_TEXT;
import static net.pelvevik.androidcolocator.utils.TagStrings.PREFERENCE_FILE;
import static net.pelvevik.androidcolocator.utils.TagStrings.SOCKET_TAG;
import static net.pelvevik.androidcolocator.utils.TagStrings.STORED_SETTINGS;

/**
 *  Manages the connection to the server. Forwards messages received from the server to observers
 */
public class ServerConnector extends HandlerThread {

	/**
	 * This is a set, so adding the same receiver twice has no effect.
	 */
	private final Set<SettingsReceiver> listeners = new HashSet<>();

	private final Context applicationContext;

	private GeoObserver geoObserver;
	private WifiObserver wifiObserver;
	private BluetoothObserver bluetoothObserver;
	private BluetoothAdvertiser bluetoothAdvertiser;

	private ServiceManager serviceManager;

	// Connectivity & Authentication
	private Uri uri;
	private WebSocket webSocket;

	private Handler handler;

	private boolean connected = false;
	private Reconnector reconnector;

	private final PowerManager powerManager;
	private BroadcastReceiver dozeReceiver;
	private boolean inIdleMode = false;
	private UUID deviceId;

	private Wire wire;

	private final Map<String, String> aliases = new HashMap<>();
	private final String ALIAS_PREFS = "net.pelvevik.androidcolocator";

	// Message Storage
	private MessageCache messageCache;
	private List<Integer> pendingIDs = new ArrayList<>();
	/**
	 * Marks the periodic flush on the handler, so that it can be cleared without the observers'
	 * queued messages and posted connects.
	 */
	private final Object sendCacheToken = new Object();

	// Debugging
	private int messagesSent = 0;
	private final Intent statsIntent = new Intent(PackageStrings.BROADCAST_ACTION_STATS.toString());

	// User Controllable Settings
	private Long radioSilence = (long) (1000 * 60 * 2); // Default value 2 minutes in millis
	private boolean surveyMode = false;

	// Battery
	private int batteryLevel = -1;

	// Capability
	private Long expiryTime;
	// Capability Tracking
	private Long lastSentExpiryTime;
	/**
	 * Null means the value has never been sent, which forces the first capability report.
	 */
	private Boolean hasBLE;
	private Boolean canAdvertise;
	private Boolean hasLocationPermission;
	private Boolean isBTOn;
	private Boolean isGPSOn;
	private Boolean hasForegroundService;
	private Boolean rtt;

	public ServerConnector(Context context, Service service) {
		super("Server_Connector");

		applicationContext = context;
		powerManager = (PowerManager) applicationContext.getSystemService(Context.POWER_SERVICE);
		serviceManager = new ServiceManager(service, applicationContext, getNotificationText(),
											getSmallIcon(), getChannelID());

		try {
			// Add alias file from storage
			SharedPreferences sharedPreferences = context.getSharedPreferences(ALIAS_PREFS,
					Context.MODE_PRIVATE);
			Map<String, ?> aliasValues = sharedPreferences.getAll();
			if (aliasValues != null) {
				for (Map.Entry<String, ?> entry : aliasValues.entrySet()) {
					// Stored values of any type are kept as their string form.
					aliases.put(entry.getKey(), entry.getValue().toString());
				}
			}
		} catch (Exception e) {
			ColoLogger.logIfDebugging(LogLevel.WARN, CONN_TAG.toString(), "Failed to load aliases");
		}
	}

	/**
	 * Clears the pending flush on the handler, so only one periodic flush chain exists at a time.
	 * Each run reposts itself, so with the default radioSilence of 120000 ms the
	 * cache is flushed every two minutes. When radioSilence is 0 nothing is posted, and
	 * processMessage sends each message immediately instead.
	 */
	private void setSendCacheAlarm() {
		handler.removeCallbacksAndMessages(sendCacheToken);
		if (radioSilence != 0) {
			handler.postAtTime(new Runnable() {
				@Override
				public void run() {
					sendFromCache();
					setSendCacheAlarm();
				}
			}, sendCacheToken, SystemClock.uptimeMillis() + radioSilence);
		}
	}

	@Override
	protected void onLooperPrepared() {
		ColoLogger.logIfDebugging(LogLevel.INFO, CONN_TAG.toString(), "Connector thread run");
		geoObserver = new GeoObserver(applicationContext, this);
		bluetoothAdvertiser = new BluetoothAdvertiser(applicationContext, this);
		bluetoothObserver = new BluetoothObserver(applicationContext, this);
		wifiObserver = new WifiObserver(applicationContext, this);
		// The WiFi observer runs on its own thread, not on the connector's looper.
		Thread wifiThread = new Thread(wifiObserver);
		wifiThread.setName("Colocator_WIFI");
		wifiThread.start();

		handler = new Handler(this.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				processMessage(msg);
			}
		};

		// Read the existing device Id and data uri
		SharedPreferences settings = applicationContext.getSharedPreferences(PREFERENCE_FILE.toString(), Context.MODE_PRIVATE);
		String idString = settings.getString(COLOCATOR_ID.toString(), "");
		String encodedSettings = settings.getString(STORED_SETTINGS.toString(), null);

		wire = new Wire();
		// Apply stored settings before a new server message arrives
		if (encodedSettings != null) {
			try {
				byte[] settingsArray = Base64.decode(encodedSettings, Base64.DEFAULT);
				ServerMessage settingsMessage = wire.parseFrom(settingsArray, ServerMessage.class);
				processServerMessages(settingsMessage);
			} catch (Exception e) {
				ColoLogger.logIfDebugging(LogLevel.ERROR, CONN_TAG.toString(), "Settings load failed", e);
			}
		}

		// need to register a listener if on M and above due to doze mode
		setUpDozeListener();

		// An empty stored id means none has been assigned yet, and the server is contacted without
		// one.
		deviceId = idString.isEmpty() ? null : UUID.fromString(idString);
		ColoLogger.logIfDebugging(LogLevel.INFO, CONN_TAG.toString(), "Connecting using existing device id " + deviceId);
		uri = Uri.parse(settings.getString(TagStrings.URI.toString(), ""));
		// The cache needs the handler, and connect() needs the reconnector, so these must stay in
		// this order.
		messageCache = new MessageCache(applicationContext, handler);
		reconnector = new Reconnector(this, applicationContext);
		// Connecting runs last, after everything it uses has been set up.
		connect();
	}

	/**
	 * Doze broadcasts exist only from API 23. Leaving idle posts connect() to the connector thread
	 * instead of running it on the broadcast thread.
	 */
	private void setUpDozeListener() {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			IntentFilter dozeFilter = new IntentFilter();
			dozeFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);

			dozeReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (!powerManager.isDeviceIdleMode()) {
							ColoLogger.logIfDebugging(LogLevel.ERROR, CONN_TAG.toString(), "Come out of Doze or got a maintenance window, trying to connect immediately");
							handler.post(new Runnable() {
								@Override
								public void run() {
									connect();
								}
							});
						}
					}
				}
			};

			applicationContext.registerReceiver(dozeReceiver, dozeFilter);
		}
	}

	/**
	 * All outgoing data passes through the cache. When radioSilence is 0 it is flushed at once
	 * instead of waiting for the timer.
	 */
	private void processMessage(Message msg) {
		if (messageCache != null) {
			messageCache.addMessage(msg);
		} else {
			ColoLogger.logIfDebugging(LogLevel.ERROR, CONN_TAG.toString(), "Message cache was null. " +
					"Should be an edge case...");
		}
		if (radioSilence == 0) {
			sendFromCache();
		}
	}

	/**
	 * The alias is kept in memory even when the key or value is null. It is persisted only when
	 * both are non-null, and sendAliasesToServer skips null entries.
	 */
	public void sendAlias(String key, String value) {
		aliases.put(key, value);

		try {
			if (key != null && value != null) {
				// Save alias file to storage
				SharedPreferences sharedPreferences = applicationContext.getSharedPreferences(ALIAS_PREFS,
						Context.MODE_PRIVATE);
				// Every alias is written back with a separate apply each time one changes.
				for (Map.Entry<String, String> entry : aliases.entrySet()) {
					sharedPreferences.edit().putString(entry.getKey(),
							entry.getValue()).apply();
				}
			}
		} catch (Exception e) {
			ColoLogger.logIfDebugging(LogLevel.WARN, CONN_TAG.toString(), "Failed to save aliases");
		}

		if (connected) {
			sendAliasesToServer(aliases);
		}
	}

	/**
	 * Pending reconnects are cancelled, and the reconnect and doze receivers unregistered, before the
	 * socket is closed and the looper is stopped.
	 */
	public void destroyConnector() {
		if (reconnector != null) {
			reconnector.destroy();
		}
		if (dozeReceiver != null) {
			applicationContext.unregisterReceiver(dozeReceiver);
		}

		if (webSocket != null) {
			webSocket.disconnect();
		}
		if (handler != null && handler.getLooper() != null) {
			handler.getLooper().quit();
		}
		if (geoObserver != null) {
			geoObserver.destroy();
		}
		if (bluetoothObserver != null) {
			bluetoothObserver.destroy();
		}
		if (wifiObserver != null) {
			wifiObserver.destroy();
		}
		if (bluetoothAdvertiser != null) {
			bluetoothAdvertiser.destroy();
		}
	}

	public Handler getHandler() {
		return handler;
	}

	public void addListener(SettingsReceiver handler) {
		listeners.add(handler);
	}

	public UUID getDeviceId() {
		return deviceId;
	}

	/**
	 * Sets whether outgoing messages are flagged as survey mode.
	 * @param surveyMode true for on or false for off
	 */
	public void setSurveyMode(boolean surveyMode) { this.surveyMode = surveyMode;
	}

	public void sendUserLocation(double lat, double lng, double alt, long timestamp) {
		UserInputLocationMessage.Builder builder = new UserInputLocationMessage.Builder();
		builder.latitude(lat).longitude(lng).altitude(alt).timestamp(timestamp);
		UserInputLocationMessage userInputLocationMessage = builder.build();

		processMessage(obtain(handler, FieldNumber.USER_LOCATION.getValue(), userInputLocationMessage));
	}

	public void setExpiryTime(long expiryTime) {
		this.expiryTime = expiryTime;
	}

	Set<SettingsReceiver> getListeners() {
		return listeners;
	}

	/**
	 * connect() blocks the calling thread until the handshake ends. On success the reconnector's
	 * backoff is reset. Handshake and socket failures schedule a delayed reconnect, while URI, SSL
	 * and IO setup failures here are only logged.
	 */
	void connect() {
		try {
			updateAndroidSecurityProvider();

			ColoLogger.logIfDebugging(LogLevel.INFO, CONN_TAG.toString(), "Connecting to " + getSocketUri(uri, deviceId));

			URI socketURI = getSocketUri(uri, deviceId);

			// Passing null to init uses the platform default key managers, trust managers and
			// random source.
			SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
			sslContext.init(null, null, null);

			WebSocketFactory factory = new WebSocketFactory();
			factory.setSSLContext(sslContext);
			factory.setVerifyHostname(true);

			if (webSocket != null) {
				// The previous socket is closed without its listener, so it reports nothing more.
				webSocket.clearListeners().disconnect();
			}
			webSocket = factory.createSocket(socketURI);
			webSocket.addListener(new SocketConnection());

			boolean connectionSuccess = true;
			try {
				webSocket.connect();
				reconnector.reset();
			} catch (OpeningHandshakeException e) {
				// A violation against the WebSocket protocol was detected
				// during the opening handshake.

				// Status line.
				StatusLine sl = e.getStatusLine();
				ColoLogger.logIfDebugging(LogLevel.ERROR, CONN_TAG.toString(), "HTTP Version: " + sl.getHttpVersion() +
						" Status Code: " + sl.getStatusCode() + " Reason Phrase: " + sl.getReasonPhrase(), e);
				connectionSuccess = false;
			} catch (HostnameUnverifiedException e) {
				// The certificate of the peer does not match the expected hostname.
				ColoLogger.logIfDebugging(LogLevel.ERROR, CONN_TAG.toString(), "The certificate of the peer does not match the expected hostname", e);
				connectionSuccess = false;
			} catch (WebSocketException e) {
				// Failed to establish a WebSocket connection.
				ColoLogger.logIfDebugging(LogLevel.ERROR, CONN_TAG.toString(), "Web Socket Exception", e);
				connectionSuccess = false;
			}
			if (!connectionSuccess) {
				reconnector.delayedReconnect();
			}
		} catch (URISyntaxException e) {
			// An application passed an URL with bad syntax to the WebSocket constructor.
			ColoLogger.logIfDebugging(LogLevel.ERROR, CONN_TAG.toString(), "Application passed a bad URL", e);
		} catch (NoSuchAlgorithmException | KeyManagementException e) {
			// SSL context setup failed
			ColoLogger.logIfDebugging(LogLevel.ERROR, CONN_TAG.toString(), "SSL Key manager failed", e);
		} catch (IOException e) {
			// Failed to create a socket.
			ColoLogger.logIfDebugging(LogLevel.ERROR, CONN_TAG.toString(), "Failed to create SSL socket", e);
		}
	}

	private void updateAndroidSecurityProvider() {
		try {
			ProviderInstaller.installIfNeeded(applicationContext);
		} catch (GooglePlayServicesRepairableException e) {
			ColoLogger.logIfDebugging(LogLevel.ERROR, "SecurityException", "Google Play Services not available");
		} catch (GooglePlayServicesNotAvailableException e) {
			ColoLogger.logIfDebugging(LogLevel.ERROR, "SecurityException", "Google Play Services not available");
		}
	}

	private void broadcastConnect(boolean connected) {
		// send out the stats update message
		statsIntent.putExtra("connected", connected ? "true" : "false");
		applicationContext.sendBroadcast(statsIntent);
	}

	/**
	 * The scheme is always wss. Host, port and path come from the stored uri, and a port of -1
	 * leaves the port out. The query looks like
	 * "model=Pixel-3&os=android&version=28&androidid=…&id=…&networkType=WIFI&libVersion=…". The id
	 * and networkType parts are left out when they are unknown.
	 */
	private URI getSocketUri(Uri uri, UUID id) throws URISyntaxException {
		String queryString = deviceDescription();
		queryString += id != null ? ("&id=" + id) : "";
		queryString += networkType();
		queryString += "&libVersion=" + safeString(BuildConfig.VERSION_NAME);
		// The string form of the multi-argument URI is parsed again, so its quoting of the query
		// is what ends up in the request.
		return URI.create(new URI("wss", null, uri.getHost(), uri.getPort(), uri.getPath(), queryString, null).toString());
	}

	/**
	 * Strips URL-unsafe characters and quotes, then URL-encodes the rest in UTF-8. For example "a
	 * b#c" becomes "abc", and "&" becomes "%26". Returns "" if the encoding fails.
	 */
	private String safeString(String unsafe) {
		char[] unsafeCharacters = new char[] { '"', '<', '>', '#', '%', '{', '}', '|', '^', '~', '[', ']', '`', ' '};
		for (char unsafeCharacter : unsafeCharacters) {
			unsafe = unsafe.replace(String.valueOf(unsafeCharacter), "");
		}
		unsafe = unsafe.replace("'", "");
		try {
			return URLEncoder.encode(unsafe, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			ColoLogger.logIfDebugging(LogLevel.ERROR, CONN_TAG.toString(), "Encode failed", e);
		}
		return "";
	}

	private String deviceDescription() {
		// Spaces become '-' first, because safeString would otherwise drop them: "Pixel 3 XL"
		// becomes "Pixel-3-XL".
		String deviceModel = Build.MODEL.replace(" ", "-");
		String deviceOs = "android";
		String deviceVersion = Integer.toString(android.os.Build.VERSION.SDK_INT);
		String androidId = Settings.Secure.getString(applicationContext.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		return "model=" + safeString(deviceModel) +
				"&os=" + safeString(deviceOs) +
				"&version=" + safeString(deviceVersion) +
				"&androidid=" + safeString(androidId);
	}

	private String networkType() {
		String networkType = "";
		ConnectivityManager connectivityManager
				= (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the parameter is omitted entirely.
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		if (activeNetwork != null) {
			String type = activeNetwork.getTypeName();
			networkType = "&networkType=" + safeString(type);
		}
		return networkType;
	}

	private void sendAliasesToServer(Map<String, String> aliases) {
		for (Map.Entry<String, String> entry : aliases.entrySet()) {
			if (entry.getKey() != null && entry.getValue() != null) {
				AliasMessage alias = new AliasMessage.Builder()
						.key(entry.getKey())
						.value(entry.getValue())
						.build();
				processMessage(obtain(handler, FieldNumber.ALIAS.getValue(), alias));
			}
		}
	}

	/**
	 * Runs only while connected. Each non-null cached entry's ID goes into pendingIDs and stays in
	 * the cache until the frame-sent callback releases it. Entries whose field number is unknown are
	 * logged and not marked pending.
	 */
	private synchronized void sendFromCache() {
		if (checkConnection()) {
			List<LocationMessage> locationList = new ArrayList<>();
			List<Bluetooth> bluetoothList = new ArrayList<>();
			List<IBeacon> iBeaconList = new ArrayList<>();
			List<WifiMessage> wifiList = new ArrayList<>();
			List<AliasMessage> aliasList = new ArrayList<>();
			List<UserInputLocationMessage> userLocationList = new ArrayList<>();
			List<WifiRTTMessage> wifiRTTMessageList = new ArrayList<>();
			List<EddystoneBeacon> eddystoneBeaconList = new ArrayList<>();

			Map<Integer, Message> nextBatch = messageCache.getNextBatch();
			if (!nextBatch.isEmpty()) {
				for (Map.Entry<Integer, Message> entry : nextBatch.entrySet()) {
					try {
						Message message = entry.getValue();
						// If the message is null, don't add it rather than crash
						if (message != null) {
							FieldNumber fieldNumber = FieldNumber.getFieldNumberFromInt(message.what);
							switch (fieldNumber) {
								case LOCATION:
									locationList.add((LocationMessage) message.obj);
									break;
								case BLUETOOTH:
									bluetoothList.add((Bluetooth) message.obj);
									break;
								case IBEACON:
									iBeaconList.add((IBeacon) message.obj);
									break;
								case WIFI:
									wifiList.add((WifiMessage) message.obj);
									break;
								case ALIAS:
									aliasList.add((AliasMessage) message.obj);
									break;
								case USER_LOCATION:
									userLocationList.add((UserInputLocationMessage) message.obj);
									break;
								case WIFI_RTT:
									wifiRTTMessageList.add((WifiRTTMessage) message.obj);
									break;
								case EDDYSTONE:
									eddystoneBeaconList.add((EddystoneBeacon) message.obj);
									break;
								case CLIENT:
									// A whole message whose send failed goes out again as it was.
									send((ClientMessage) message.obj);
									break;
							}
							pendingIDs.add(entry.getKey());
						}
					} catch (IllegalArgumentException e) {
						ColoLogger.logIfDebugging(LogLevel.ERROR, CONN_TAG.toString(), "Unknown field number", e);
					}
				}
				ClientMessage.Builder clientMessageBuild = new ClientMessage.Builder();
				int messageCount = 0;
				messageCount += locationList.size();
				messageCount += bluetoothList.size();
				messageCount += iBeaconList.size();
				messageCount += wifiList.size();
				messageCount += aliasList.size();
				messageCount += userLocationList.size();
				messageCount += wifiRTTMessageList.size();
				messageCount += eddystoneBeaconList.size();
				// Counts are summed only to decide whether to fill in the lists. A ClientMessage
				// is still sent for every non-empty batch, possibly carrying only battery or
				// capability data.
				if (messageCount > 0) {
					clientMessageBuild
							.locationMessage(locationList)
							.bluetoothMessage(bluetoothList)
							.ibeaconMessage(iBeaconList)
							.wifiMessage(wifiList)
							.userInputLocationMessage(userLocationList)
							.alias(aliasList)
							.wifiRttMessage(wifiRTTMessageList)
							.eddystonemessage(eddystoneBeaconList)
							.sentTime(TimeHelper.getTime(applicationContext))
							.surveryMode(surveyMode);
				}

				// Check battery level
				IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
				// Passing a null receiver returns the current sticky battery intent without
				// registering anything.
				Intent batteryStatus = applicationContext.registerReceiver(null, batteryFilter);
				if (batteryStatus != null) {
					int newBatteryLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
					// Battery is reported only when the level changes. The initial -1 makes the
					// first reading always differ, unless the extra is itself missing.
					if (newBatteryLevel != batteryLevel) {
						batteryLevel = newBatteryLevel;
						clientMessageBuild.battery(new Battery.Builder()
								.battery(batteryLevel)
								.build())
								.sentTime(TimeHelper.getTime(applicationContext));
					}
				}

				// Null when nothing has changed since the last capability sent, so the field is
				// left out.
				Capability capability = getCapabilityIfChanged();
				if (capability != null) {
					clientMessageBuild.capability(capability);
				}

				send(clientMessageBuild.build());
			}
		}
	}

	private void send(com.squareup.wire.Message message) {
		if (checkConnection() && message != null) {
			try {
				// Count the messages sent for debug UI
				if (CoLocator.isDebugging()) {
					messagesSent++;
					statsIntent.putExtra("messagesSent", messagesSent);
					applicationContext.sendBroadcast(statsIntent);
				}
				ColoLogger.logIfDebugging(LogLevel.INFO, CONN_TAG.toString(), "Send Binary Called");
				webSocket.sendBinary(message.toByteArray());
			} catch (Exception e) {
				ColoLogger.logIfDebugging(LogLevel.ERROR, CONN_TAG.toString(), "ERROR - Socket closed during method", e);
				// Connection dropped, add the failed message to cache
				messageCache.addMessage(obtain(handler, CLIENT.getValue(), message));
			}
		} else if (message != null) {
			ColoLogger.logIfDebugging(LogLevel.ERROR, CONN_TAG.toString(), "DROPPED DATA");
			messageCache.addMessage(obtain(handler, CLIENT.getValue(), message));
		}
	}

	/**
	 * Checks for doze transitions on each call. Entering idle marks the link down, and leaving
	 * idle calls connect() synchronously on this thread. A reconnect is scheduled only when none
	 * is already pending. The return value is the connected flag, which is set true only in
	 * onConnected.
	 */
	private boolean checkConnection() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean newInIdleMode = powerManager.isDeviceIdleMode();
			if (inIdleMode != newInIdleMode) {
				inIdleMode = newInIdleMode;
				if (inIdleMode) {
					// Into doze mode, set connected flag false and wait for maintenance window
					// to reconnect
					connected = false;
				} else {
					// Out of idle mode, so trigger immediate connect
					connect();
				}
			}
		}

		if (webSocket == null) {
			ColoLogger.logIfDebugging(LogLevel.ERROR, CONN_TAG.toString(), "Connection lost completely.");
			connected = false;
			connect();
		} else {
			if (!webSocket.isOpen()) {
				connected = false;
			}
		}
		if (!connected && !reconnector.isReconnecting()) {
			reconnector.delayedReconnect();
		}
		return connected;
	}

	// Called when message arrives from server
	private void processServerMessages(ServerMessage message) {
		if (message != null) {
			SharedPreferences sharedPrefs = applicationContext.getSharedPreferences(PREFERENCE_FILE.toString(), Context.MODE_PRIVATE);
			SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			String encodedSettings = Base64.encodeToString(message.toByteArray(), Base64.DEFAULT);
			sharedPrefsEditor.putString(STORED_SETTINGS.toString(), encodedSettings);
			sharedPrefsEditor.apply();

			ColoLogger.logIfDebugging(LogLevel.INFO, CONN_TAG.toString(), "Saved settings");

			if (message.globalSettings != null || message.androidSettings != null) {
				ColoLogger.logIfDebugging(LogLevel.INFO, CONN_TAG.toString(), message.toString());
			}

			if (message.globalSettings != null) {
				// A message carrying a device id returns here, so any radioSilence or
				// androidSettings in the same message are ignored.
				if (message.globalSettings.id != null) {
					setDeviceId(UUIDFromBytes(message.globalSettings.id.toByteArray()));
					return;
				} else if (message.globalSettings.radioSilence != null) {
					radioSilence = message.globalSettings.radioSilence;
					// Setting radioSilence to 0 posts no new timer, but an already scheduled tick
					// still fires once. That tick then stops the chain, because setSendCacheAlarm
					// reposts nothing when the value is 0.
					if (radioSilence != 0) {
						setSendCacheAlarm();
					}
				}
			}
			if (message.androidSettings != null) {
				// A sub-settings block that is missing sends the matching STOP code, so observers
				// switch off rather than keep their old settings.
				if (message.androidSettings.geoSettings != null) {
					informObservers(GEO_SETTINGS_MESSAGE.getValue(), message.androidSettings.geoSettings);
				} else {
					informObservers(STOP_GEO.getValue(), null);
				}
				if (message.androidSettings.beaconSettings != null) {
					informObservers(BT_SETTINGS_MESSAGE.getValue(), message.androidSettings.beaconSettings);
				} else {
					informObservers(STOP_BT.getValue(), null);
				}
				if (message.androidSettings.wifiSettings != null) {
					informObservers(WIFI_SETTINGS_MESSAGE.getValue(), message.androidSettings.wifiSettings);
				} else {
					informObservers(STOP_WIFI.getValue(), null);
				}
				// The service update is only attempted from API 21.
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					serviceManager.updateService(message);
				}
			}
			if (message.stop != null) {
				informObservers(STOP_ALL.getValue(), null);
			}
		}
	}

	/**
	 * The first 8 bytes become the most significant half and the next 8 the least significant. At
	 * least 16 bytes are required, and any extra bytes are ignored.
	 */
	private UUID UUIDFromBytes(byte[] bytes) {
		ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
		return new UUID(byteBuffer.getLong(), byteBuffer.getLong());
	}

	/**
	 * Skips observers whose handler thread is no longer alive, so the message is logged and
	 * dropped.
	 */
	private void safeSendMessage(Handler handler, Message message) {
		if (handler != null && handler.getLooper() != null && handler.getLooper().getThread().isAlive() && message != null) {
			handler.sendMessage(message);
		} else {
			ColoLogger.logIfDebugging(LogLevel.ERROR, CONN_TAG.toString(), "Failed to send message");
		}
	}

	private void setDeviceId(UUID id) {
		ColoLogger.logIfDebugging(LogLevel.INFO, CONN_TAG.toString(), "Received device id " + id);

		deviceId = id;
		persistDeviceId(id);
	}

	private void persistDeviceId(UUID deviceId) {
		ColoLogger.logIfDebugging(LogLevel.INFO, CONN_TAG.toString(), "Device Id persisted: " + deviceId);

		SharedPreferences settings = applicationContext.getSharedPreferences(PREFERENCE_FILE.toString(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(COLOCATOR_ID.toString(), deviceId.toString());
		editor.apply();
	}

	private void informObservers(int messageType, com.squareup.wire.Message message) {
		for (SettingsReceiver nextObserver : listeners) {
			safeSendMessage(nextObserver.getHandler(), obtain(nextObserver.getHandler(), messageType, message));
		}
	}

	private class SocketConnection extends WebSocketAdapter {
		@Override
		public void onConnected(WebSocket ws, Map<String, List<String>> headers) {
			ColoLogger.logIfDebugging(LogLevel.INFO, CONN_TAG.toString(), "Socket OnOpen");

			if (CoLocator.isDebugging()) {
				ColoLogger.logIfDebugging(LogLevel.INFO, SOCKET_TAG.toString(), "WebSocket Connected");
				broadcastConnect(true);
			}

			// if we have gone offline since the last message, send a connect message.
			if (!connected) {
				informObservers(ONLINE_MESSAGE.getValue(), null);
			}

			connected = true;

			// All stored aliases are sent again on every connect.
			if (!aliases.isEmpty()) {
				sendAliasesToServer(aliases);
			}

			sendFromCache();
			setSendCacheAlarm();
		}

		@Override
		public void onBinaryMessage(WebSocket ws, byte[] binary) {
			ServerMessage message;
			try {
				message = wire.parseFrom(binary, ServerMessage.class);
				processServerMessages(message);
			} catch (IOException e) {
				ColoLogger.logIfDebugging(LogLevel.ERROR, SOCKET_TAG.toString(), "Message parse failed", e);
			}
		}

		@Override
		public void onDisconnected(WebSocket ws, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) {
			ColoLogger.logIfDebugging(LogLevel.WARN, SOCKET_TAG.toString(), "Connection Closed");
			if (CoLocator.isDebugging()) {
				broadcastConnect(false);
			}

			// if we were online prior to this disconnect message, send an offline message.
			if (connected) {
				informObservers(OFFLINE_MESSAGE.getValue(), null);
			}

			connected = false;
			reconnector.delayedReconnect();
		}

		@Override
		public void onError(WebSocket ws, WebSocketException cause) {
			ColoLogger.logIfDebugging(LogLevel.ERROR, SOCKET_TAG.toString(), "Connection Error ", cause);
		}

		/**
		 * Treats every sent binary frame, which is how batches go, as confirmation of the batch in
		 * flight. It deletes those IDs from the cache, then sends the next batch, so batches go out
		 * one after another. Control frames, such as a close, confirm nothing.
		 */
		@Override
		public void onFrameSent(WebSocket ws, WebSocketFrame frame) {
			if (!frame.isBinaryFrame()) {
				return;
			}
			ColoLogger.logIfDebugging(LogLevel.INFO, SOCKET_TAG.toString(), "Frame sent");
			synchronized (ServerConnector.this) {
				messageCache.safeToDelete(pendingIDs);
				pendingIDs.clear();
				sendFromCache();
			}
		}

		/**
		 * pendingIDs is cleared without deleting anything, so those messages remain in the cache
		 * for a later batch.
		 */
		@Override
		public void onSendError(WebSocket ws, WebSocketException cause, WebSocketFrame frame) {
			ColoLogger.logIfDebugging(LogLevel.WARN, SOCKET_TAG.toString(), "Send Error", cause);
			// Message lost, need to retransmit
			synchronized (ServerConnector.this) {
				pendingIDs.clear();
				sendFromCache();
			}
		}
	}

	/**
	 * Method for getting current hardware and settings values
	 * @return Returns a capability object using the current values if any of them have changed.
	 */
	private Capability getCapabilityIfChanged() {
		// Shared settings values between capability and identity message
		boolean newHasBLE = applicationContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
		boolean newCanAdvertise = BeaconTransmitter.checkTransmissionSupported
				(applicationContext) == BeaconTransmitter.SUPPORTED;

		boolean newIsBTOn = false;
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		if (mBluetoothAdapter != null) {
			if (mBluetoothAdapter.isEnabled()) {
				newIsBTOn = true;
			}
		}

		// Both fine and coarse location must be granted for this to be true.
		boolean newHasLocationPermission = ContextCompat.checkSelfPermission (applicationContext,
				Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission (applicationContext,
						Manifest.permission.ACCESS_COARSE_LOCATION)
						== PackageManager.PERMISSION_GRANTED;

		LocationManager lm = (LocationManager) applicationContext.getSystemService(Context.LOCATION_SERVICE);
		boolean newIsGPSOn = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

		// A foreground service counts as available only when text, icon and channel are all
		// stored. An icon of -1 means no icon is set.
		boolean newForegroundService = getNotificationText() != null && getSmallIcon() != -1 && getChannelID() != null;

		boolean newRtt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
				&& applicationContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_RTT);

		if (hasBLE != null && hasBLE == newHasBLE && canAdvertise != null &&
				canAdvertise == newCanAdvertise && isBTOn != null && isBTOn == newIsBTOn &&
				hasLocationPermission != null && hasLocationPermission == newHasLocationPermission
				&& isGPSOn != null && isGPSOn == newIsGPSOn && hasForegroundService != null &&
				hasForegroundService == newForegroundService && rtt != null && rtt == newRtt && (expiryTime == null ||
				expiryTime.equals(lastSentExpiryTime))) {
			return null;
		}

		hasBLE = newHasBLE;
		canAdvertise = newCanAdvertise;
		isBTOn = newIsBTOn;
		hasLocationPermission = newHasLocationPermission;
		isGPSOn = newIsGPSOn;
		hasForegroundService = newForegroundService;
		rtt = newRtt;
		// The last sent values are recorded here so the next call can tell whether anything
		// changed.
		lastSentExpiryTime = expiryTime;

		return new Capability.Builder()
				.hasBle(hasBLE)
				.canAdvertise(canAdvertise)
				.isBTOn(isBTOn)
				.hasLocationPermission(hasLocationPermission)
				.isGPSOn(isGPSOn)
				.foregroundService(hasForegroundService)
				.expiryTime(expiryTime)
				.rtt(rtt)
				.build();
	}

	/**
	 * Get Android foreground service notification text from application settings instead of passing
	 * it to and from service every time foreground service is started.
	 *
	 * @return Returns a string containing text for android foreground service notification.
	 */
	private String getNotificationText() {
		SharedPreferences sharedPrefs = applicationContext.getSharedPreferences(PREFERENCE_FILE.toString(), Context.MODE_PRIVATE);
		return sharedPrefs.getString(NOTIFICATION_TEXT.toString(), null);
	}

	/**
	 * Get Android foreground service notification icon from application settings instead of passing
	 * it to and from service every time foreground service is started.
	 *
	 * @return Returns an integer value of icon for android foreground service notification.
	 */
	private int getSmallIcon() {
		SharedPreferences sharedPrefs = applicationContext.getSharedPreferences(PREFERENCE_FILE.toString(), Context.MODE_PRIVATE);
		return sharedPrefs.getInt(NOTIFICATION_ICON.toString(), -1);
	}

	/**
	 * Get Android foreground service notification channel id from application settings instead of
	 * passing it to and from service every time foreground service is started.
	 *
	 * @return Returns a string value of notification channel id for android foreground service notification.
	 */
	private String getChannelID() {
		SharedPreferences sharedPrefs = applicationContext.getSharedPreferences(PREFERENCE_FILE.toString(), Context.MODE_PRIVATE);
		return sharedPrefs.getString(NOTIFICATION_CHANNEL_ID.toString(), null);
	}
}
