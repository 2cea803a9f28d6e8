package com.teltatec.crypto.luna;

import com.safenetinc.luna.LunaSlotManager;
import com.teltatec.crypto.luna.type.LunaManagerType;

/**
 * The Luna factory of the program: hands each call to the Luna library's slot manager.
 */
public class LunaFactory extends AbstractLunaFactory {

	private static final String LUNA_SLOT_MANAGER_CLASS = "com.safenetinc.luna.LunaSlotManager";

	/**
	 * @return true when the Luna HSM library is on the class path.
	 */
	public static boolean isLuna() {
		try {
			Class.forName(LUNA_SLOT_MANAGER_CLASS);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * @return the factory, or null when Luna is not available.
	 */
	public static AbstractLunaFactory getInstance() {
		return isLuna() ? new LunaFactory() : null;
	}

	@Override
	public LunaManagerType createLunaSlotManager() {
		final LunaSlotManager slotManager = LunaSlotManager.getInstance();
		if (slotManager == null) {
			return null;
		}
		return new LunaManagerType() {
			@Override
			public void login(String password) {
				slotManager.login(password);
			}

			@Override
			public void setSecretKeysExtractable(boolean extractable) {
				slotManager.setSecretKeysExtractable(extractable);
			}
		};
	}
}
