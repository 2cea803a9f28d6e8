package com.cavium.cfm2;

/**
 * Stand-in for the AWS CloudHSM client's login and the HSM behind it. The stand-in HSM has one
 * partition, crypto user and password: the system properties stub.hsm.partition, stub.hsm.user and
 * stub.hsm.password.
 */
public class LoginManager {

	private static final LoginManager INSTANCE = new LoginManager();

	public static LoginManager getInstance() {
		return INSTANCE;
	}

	public void login(String partition, String user, String password) throws CFM2Exception {
		if (!partition.equals(System.getProperty("stub.hsm.partition"))) {
			throw new CFM2Exception(CFM2Exception.PARTITION_NOT_FOUND, "Unknown partition " + partition);
		}
		if (!user.equals(System.getProperty("stub.hsm.user")) || !password.equals(System.getProperty("stub.hsm.password"))) {
			throw new CFM2Exception(CFM2Exception.AUTHENTICATION_FAILURE, "Login failed for " + user);
		}
	}
}
