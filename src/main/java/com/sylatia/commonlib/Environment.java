package com.sylatia.commonlib;

/**
 * The backend the network broker talks to; CUSTOM is any stored name that is neither of the others.
 */
public enum Environment {
    PRODUCTION, TEST, CUSTOM
}
