package com.sylatia.sdk.model;

/**
 * The user signed in to the master app; access is true while the subscription is paid.
 */
public class User {
    public String userId;
    public String familyId;
    /**
     * Defaults to false, so a new User counts as unpaid until access is set.
     */
    public boolean access;
}
