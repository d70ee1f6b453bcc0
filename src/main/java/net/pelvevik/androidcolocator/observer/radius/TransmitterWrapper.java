/*
 * Bundles a BeaconTransmitter with the beacon it sends, its on and off periods, a start time and
 * the advertisement message, all fixed at construction. Callers track the transmitter's state
 * through the running flag and timeStarted, which are the only mutable fields.
 */
package net.pelvevik.androidcolocator.observer.radius;

import net.pelvevik.androidcolocator.messaging.BeaconAdvertisement;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconTransmitter;

public class TransmitterWrapper {
    private final BeaconTransmitter transmitter;
    private final Beacon beacon;
    private final Long onPeriod;
    private final Long offPeriod;
    private final Long startTime;

    private boolean running = false;

    /**
     * A primitive, so getTimeStarted returns 0 until setTimeStarted is called.
     */
    private long timeStarted;

    private final BeaconAdvertisement advertisement;

    public TransmitterWrapper(BeaconTransmitter transmitter,
                              Beacon beacon,
                              Long onPeriod,
                              Long offPeriod,
                              Long startTime,
                              BeaconAdvertisement advertisement) {
        this.transmitter = transmitter;
        this.beacon = beacon;
        this.onPeriod = onPeriod;
        this.offPeriod = offPeriod;
        this.startTime = startTime;
        this.advertisement = advertisement;
    }

    public BeaconTransmitter getTransmitter() {
        return transmitter;
    }

    public Beacon getBeacon() {
        return beacon;
    }

    /**
     * Unboxes the stored Long, so this throws NullPointerException if the wrapper was built with a
     * null onPeriod; getOffPeriod behaves the same.
     */
    public long getOnPeriod() {
        return onPeriod;
    }

    public long getOffPeriod() {
        return offPeriod;
    }

    public Long getStartTime() {
        return startTime;
    }

    public Long getTimeStarted() {
        return timeStarted;
    }

    public BeaconAdvertisement getAdvertisement() {
        return advertisement;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * Unboxed on assignment, so passing null throws NullPointerException.
     */
    public void setTimeStarted(Long timeStarted) {
        this.timeStarted = timeStarted;
    }
}
