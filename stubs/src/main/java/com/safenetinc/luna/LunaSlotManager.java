package com.safenetinc.luna;

/**
 * Stand-in for the Luna JCE provider's slot manager and the HSM behind it. The stand-in HSM has one
 * partition password, the system property stub.hsm.password; a login with any other is refused.
 */
public class LunaSlotManager {

	private static final LunaSlotManager INSTANCE = new LunaSlotManager();

	private boolean secretKeysExtractable;

	public static LunaSlotManager getInstance() {
		return INSTANCE;
	}

	public void login(String password) {
		if (!password.equals(System.getProperty("stub.hsm.password"))) {
			throw new IllegalStateException("Luna login refused: incorrect partition password");
		}
	}

	public void setSecretKeysExtractable(boolean extractable) {
		secretKeysExtractable = extractable;
	}
}
