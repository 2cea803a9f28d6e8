package com.teltatec.crypto.luna;

import com.teltatec.crypto.luna.type.LunaManagerType;

/**
 * Creates the objects that drive the Luna HSM library.
 */
public abstract class AbstractLunaFactory {

	/**
	 * @return the slot manager, or null when none can be had.
	 */
	public abstract LunaManagerType createLunaSlotManager();
}
