/*
 * One-method callback: proceedToWeb receives an int id and a boolean isRead flag.
 */
package com.alnotra.alnotra.Interface;

public interface ReadAndListenInterface {

	void proceedToWeb(int id, boolean isRead);

}
