package com.cavium.cfm2;

/**
 * Stand-in for the AWS CloudHSM client's error, carrying the status the stand-in HSM returned.
 */
public class CFM2Exception extends Exception {

	public static final int AUTHENTICATION_FAILURE = 1;
	public static final int PARTITION_NOT_FOUND = 2;

	private final int status;

	public CFM2Exception(int status, String message) {
		super(message);
		this.status = status;
	}

	public static boolean isAuthenticationFailure(CFM2Exception e) {
		return e.status == AUTHENTICATION_FAILURE;
	}
}
