/*
 * Callbacks SpeechManager uses for recording timeout and finished upload.
 */
package com.jalnezo.lib.speech;

public interface SpeechListner {
	
	public void recordingActionTimeOut();
	public void speakchatUploadSuccess(String fileURL);
	
}
