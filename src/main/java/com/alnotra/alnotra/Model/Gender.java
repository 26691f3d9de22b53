/*
 * Gender values with API numbers 0 to 3. Each index is the API number minus one and selects a
 * label from R.array.common_gender.
 */
package com.alnotra.alnotra.Model;

import android.content.Context;

import androidx.annotation.NonNull;

import com.alnotra.alnotra.R;

public enum Gender {
		UNDEFINED(0),
		MALE(1), FEMALE(2), OTHER(3);

	// CommonArrayのインデックス
	private final int mIndex;
	
	// API用
	private final int mApiNumber;

	private Gender(int apiNumber) {
		mApiNumber = apiNumber;
		mIndex = mApiNumber - 1;
	}

	public int getApiNumber() {
		return mApiNumber;
	}
	
	public int getIndex() {
		return mIndex;
	}
	
	public String getName(@NonNull Context context) {
		// UNDEFINED has index -1, so it returns an empty string instead of indexing the array.
		if(this == UNDEFINED) {
			return "";
		} else {
			return context.getResources().getStringArray(R.array.common_gender)[mIndex];
		}
	}
	
	// インデックスは API 番号より1小さい
	@NonNull
	public static Gender fromIndex(int ordinal) {
		return Gender.values()[ordinal + 1];
	}
	
	@NonNull
	public static Gender fromApi(int number) {
		// Indexes values() directly, so API number 2 gives FEMALE, and a number outside 0 to 3
		// throws ArrayIndexOutOfBoundsException.
		return Gender.values()[number];
	}
}
