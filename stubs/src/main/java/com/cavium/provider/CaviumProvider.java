package com.cavium.provider;

import java.security.Provider;

/**
 * Stand-in for the AWS CloudHSM JCE provider. It registers under its name and offers no algorithms.
 */
public class CaviumProvider extends Provider {

	public CaviumProvider() {
		super("Cavium", 3.0, "AWS CloudHSM JCE provider (stand-in)");
	}
}
