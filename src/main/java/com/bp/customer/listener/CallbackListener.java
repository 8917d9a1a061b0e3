/*
 * Single-method callback that hands one untyped result object to its listener.
 */
package com.bp.customer.listener;

public interface CallbackListener {
	
	void callback(Object obj);
}
