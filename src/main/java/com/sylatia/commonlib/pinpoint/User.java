package com.sylatia.commonlib.pinpoint;

/**
 * The endpoint's user; the SDK sends it empty, its ids go with each event's attributes.
 */
public class User {
}
