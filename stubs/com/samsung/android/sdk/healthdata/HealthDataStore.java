/*
 * STAND-IN for the Samsung Health SDK, which no registry serves: only the members that
 * SamsungHealthAssistant calls. The on-device Samsung Health service is not on this host, so
 * this store connects without it and holds no step data.
 */
package com.samsung.android.sdk.healthdata;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public class HealthDataStore {

    private final Context context;
    private boolean connected;

    public HealthDataStore(Context context) {
        this.context = context;
    }

    public void connectService() {
        connected = true;
    }

    public void disconnectService() {
        connected = false;
    }

    public List<StepCount> readStepCounts(long from, long to) {
        if (!connected) {
            throw new IllegalStateException("HealthDataStore is not connected");
        }
        return Collections.emptyList();
    }

    public static final class StepCount {
        private final double count;
        private final long time;

        public StepCount(double count, long time) {
            this.count = count;
            this.time = time;
        }

        public double getCount() {
            return count;
        }

        public long getTime() {
            return time;
        }
    }
}
