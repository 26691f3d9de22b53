/*
 * One-method callback: implementers receive a single no-argument onClose call.
 */
package com.alnotra.alnotra.Interface;

public interface CloseInterface {

	void onClose();

}
