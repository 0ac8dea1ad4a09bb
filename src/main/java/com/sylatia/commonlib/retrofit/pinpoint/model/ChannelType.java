/*
 * Channel types an endpoint batch item can carry; only GCM.
 */
package com.sylatia.commonlib.retrofit.pinpoint.model;

public enum ChannelType {
    GCM
}
