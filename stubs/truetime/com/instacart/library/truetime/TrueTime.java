/*
 * Stand-in for the TrueTime library, which no registry here serves. It has only the members that
 * TimeHelper calls: an SNTP query (commons-net) to the host it is given, whose clock offset then
 * corrects now() and is kept in the SharedPreferences of the context it is handed.
 */
package com.instacart.library.truetime;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Date;

public class TrueTime {
    private static final TrueTime INSTANCE = new TrueTime();
    private static volatile Long offset;

    private String ntpHost;
    private SharedPreferences sharedPreferences;

    public static TrueTime build() {
        return INSTANCE;
    }

    public TrueTime withNtpHost(String ntpHost) {
        this.ntpHost = ntpHost;
        return this;
    }

    public TrueTime withSharedPreferences(Context context) {
        sharedPreferences = context.getSharedPreferences("truetime", Context.MODE_PRIVATE);
        return this;
    }

    /**
     * Asks the NTP host for the time and keeps the offset of this machine's clock from it.
     */
    public void freshInitialize() throws IOException {
        NTPUDPClient client = new NTPUDPClient();
        client.setDefaultTimeout(Duration.ofSeconds(5));
        try {
            TimeInfo timeInfo = client.getTime(InetAddress.getByName(ntpHost));
            timeInfo.computeDetails();
            if (timeInfo.getOffset() == null) {
                throw new IOException("NTP answer from " + ntpHost + " gives no offset");
            }
            offset = timeInfo.getOffset();
        } finally {
            client.close();
        }
        if (sharedPreferences != null) {
            sharedPreferences.edit().putLong("offset", offset).apply();
        }
    }

    public static boolean isInitialized() {
        return offset != null;
    }

    public static Date now() {
        if (offset == null) {
            throw new IllegalStateException("TrueTime is not initialized");
        }
        return new Date(System.currentTimeMillis() + offset);
    }
}
