/*
 * Holds one string, refText, which is set in the constructor and only read afterwards.
 */
package com.alnotra.alnotra.Model;

public class AiSpeechData {

	private String refText;

	public AiSpeechData(String refText) {
		this.refText = refText;
	}

	public String getRefText() {
		return this.refText;
	}
}
