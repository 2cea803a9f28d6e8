package com.teltatec.crypto.luna.type;

/**
 * How the program sees the Luna slot manager.
 */
public interface LunaManagerType {

	void login(String password);

	void setSecretKeysExtractable(boolean extractable);
}
