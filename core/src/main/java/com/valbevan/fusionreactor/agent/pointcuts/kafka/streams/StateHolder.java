/*
 * Holds one transaction reference per thread through the static ThreadLocal; callers store it with
 * set and read it with getTransaction.
 */
package com.valbevan.fusionreactor.agent.pointcuts.kafka.streams;

import java.management.fusionreactor.ITransaction;

public class StateHolder {
	public static final ThreadLocal<StateHolder> HOLDER = new ThreadLocal<>();

	private ITransaction transaction;

	public ITransaction getTransaction() {
		return transaction;
	}

	public void set(ITransaction transaction) {
		this.transaction = transaction;
	}
}
