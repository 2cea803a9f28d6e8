package com.cavium.key.store;

/**
 * Stand-in for the key store of the AWS CloudHSM 3.x client library. Its presence marks the library
 * as 3.x or newer.
 */
public class CloudHsmKeyStore {
}
