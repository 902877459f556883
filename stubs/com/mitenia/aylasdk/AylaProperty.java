// Stand-in for the vendor SDK: one property of a device, as the thermostat stand-in last reported it.
package com.mitenia.aylasdk;

import com.android.volley.Response;
import com.mitenia.aylasdk.cloud.AylaCloud;
import com.mitenia.aylasdk.cloud.Thermostat;
import com.mitenia.aylasdk.error.AylaError;
import com.mitenia.aylasdk.error.ErrorListener;

import java.util.Date;
import java.util.Map;

public class AylaProperty<T> {
    private final Thermostat thermostat;
    private final String name;

    public AylaProperty(Thermostat thermostat, String name) {
        this.thermostat = thermostat;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @SuppressWarnings("unchecked")
    public T getValue() {
        return (T) thermostat.value(name);
    }

    public Date getDataUpdatedAt() {
        return thermostat.updatedAt(name);
    }

    public String getLastUpdateSource() {
        return "cloud";
    }

    /**
     * Writes value to the device through the cloud; the device answers as a thermostat does. A
     * device registered to no account is refused.
     */
    public AylaAPIRequest createDatapointCloud(T value, Map<String, String> metadata,
                                               Response.Listener<AylaDatapoint<T>> listener, ErrorListener errorListener) {
        AylaCloud.answer(() -> {
            if (thermostat.ownerEmail == null) {
                throw new AylaError(AylaError.ErrorType.ServerError, "{\"error\":\"device not found\"}");
            }
            AylaDatapoint<T> datapoint = new AylaDatapoint<>(value, new Date());
            thermostat.write(name, value, datapoint.getCreatedAt());
            return datapoint;
        }, listener, errorListener);
        return new AylaAPIRequest();
    }
}
