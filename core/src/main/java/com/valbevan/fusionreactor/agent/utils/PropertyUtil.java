package com.valbevan.fusionreactor.agent.utils;

import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.Map;

/**
 * Helpers that gather transaction properties.
 */
public class PropertyUtil {

	public static void addPropIfNotNull(Map<String, Object> props, String key, Object value) {
		if (value != null) {
			props.put(key, value);
		}
	}

	/**
	 * Sets each entry as a property of the transaction, in the map's order.
	 */
	public static void addTxnExtras(BaseTransaction transaction, Map<String, Object> props) {
		if (transaction == null || props == null) {
			return;
		}
		for (Map.Entry<String, Object> entry : props.entrySet()) {
			transaction.setPropertyUnsafe(entry.getKey(), entry.getValue());
		}
	}
}
