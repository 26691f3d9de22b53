/*
 * Two-method callback: showConfirmDialog receives a position and setCondition receives an int
 * value.
 */
package com.alnotra.alnotra.Interface;

public interface SearchOptionInterface {

	void showConfirmDialog(int position);

	void setCondition(int value);

}
