/*
 * Gson writes the typed fields under their PascalCase keys and the attributes map as one nested
 * JSON object. Each setter for an SDK value, from setCustomEvent on, stores it in that map under a
 * fixed camelCase key instead of adding a field.
 */
package com.sylatia.commonlib.pinpoint;

import com.google.gson.annotations.SerializedName;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One Pinpoint event; the SDK's own values travel as its string attributes.
 */
public class EventId {

    @SerializedName("EventType")
    private String eventType;

    @SerializedName("Timestamp")
    private String timestamp;

    @SerializedName("ClientSdkVersion")
    private String clientSdkVersion;

    /**
     * LinkedHashMap keeps keys in the order their setters were first called, so the JSON follows
     * that order; calling a setter again overwrites its entry in place.
     */
    @SerializedName("Attributes")
    private Map<String, String> attributes = new LinkedHashMap<>();

    @SerializedName("Metrics")
    private Metrics metrics;

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    /**
     * A preformatted string; nothing here checks its format.
     */
    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setClientSdkVersion(String clientSdkVersion) {
        this.clientSdkVersion = clientSdkVersion;
    }

    public void setMetrics(Metrics metrics) {
        this.metrics = metrics;
    }

    public void setCustomEvent(String customEvent) {
        attributes.put("customEvent", customEvent);
    }

    public void setUserId(String userId) {
        attributes.put("userId", userId);
    }

    public void setAndroidId(String androidId) {
        attributes.put("androidId", androidId);
    }

    public void setFamilyId(String familyId) {
        attributes.put("familyId", familyId);
    }

    public void setSDKKey(String sdkKey) {
        attributes.put("sdkKey", sdkKey);
    }

    public void setTriggeringGame(String triggeringGame) {
        attributes.put("triggeringGame", triggeringGame);
    }

    /**
     * The map holds only strings, so booleans go as "true" or "false".
     */
    public void setInTrial(boolean inTrial) {
        attributes.put("inTrial", String.valueOf(inTrial));
    }

    public void setHasActiveSubscription(boolean hasActiveSubscription) {
        attributes.put("hasActiveSubscription", String.valueOf(hasActiveSubscription));
    }
}
