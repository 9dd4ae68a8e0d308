/*
 * Records mono 16-bit PCM from the microphone and decodes it in software into framed bytes that
 * are sent to a Handler. run picks a supported sample rate, starts recording and reads until
 * requestStop clears running, passing each read to processBuffer. Bits come from the number of
 * samples between zero crossings, and a lead-in of ones must come first. Bytes follow as a start
 * bit, eight data bits least significant first, and a stop bit. Frames are a header, a length, a
 * payload and an XOR check. The decoder fields are static, so all instances share them and they
 * persist between runs.
 */
package com.melritra.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

final class AudioRecordThread extends Thread {
	
	private static final String tag = null;
	
	private AudioRecord recorder;
	
	private short[] buffer = null;
	
	/**
	 * Volatile, so a requestStop call from another thread is seen by the read loop.
	 */
	private volatile boolean running = true;
	
	private Handler handler;
	
	private int bufferSize;
	
	private byte[] header = new byte[4], frame = new byte[0x200];
	
	private static int sampleRate = 22050, frameIndex = 0, frameLength = 0, frameCount = 0, 
			bitIndex = 0, leadCount = 0, synced = 0, bit = 0;
	
	private static short sample = 0, prevSample = 0, prevSample1 = 0, prevSample2 = 0;
	
	private static boolean receiving = false, inverted = false, edge = false;
	
	private static byte currentByte = 0;
	
	private static int pulseWidth = 0;
	
	public AudioRecordThread(Handler handler){
		this.handler = handler;
	}
	
	public static void setInverted(boolean b) {
		inverted = b;
	}
	
	public final void requestStop() {
		running = false;
	}
	
	@Override
	public final void run() {
		
		bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
		// The loop body runs once. It tries 22050 Hz, then 44100 Hz, then 32000 Hz, and run
		// returns without recording if none of them gives a valid minimum buffer.
		do {
			if ( bufferSize == AudioRecord.ERROR_BAD_VALUE ) {
				sampleRate = 44100;
				bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
		                AudioFormat.ENCODING_PCM_16BIT);
				if ( bufferSize == AudioRecord.ERROR_BAD_VALUE ) {
					sampleRate = 32000;
					bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
			                AudioFormat.ENCODING_PCM_16BIT);
					if ( bufferSize == AudioRecord.ERROR_BAD_VALUE ) {
						Log.e(tag, "not support the frequency!"+sampleRate);
						return;
					}
					
				}
			}
		} while ( false );
		// getMinBufferSize is in bytes, and buffer holds bufferSize shorts. Doubling the
		// recorder's buffer therefore makes it the same size in bytes as each read request.
		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
		        sampleRate,
		        AudioFormat.CHANNEL_CONFIGURATION_MONO,
		        AudioFormat.ENCODING_PCM_16BIT,
		        bufferSize<<1);
		buffer = new short[bufferSize];
		recorder.startRecording();
		handler.obtainMessage(0xFF02, 0x2F, -1).sendToTarget();
		
		Log.e("AudioRecordThread", "run() AudioRecordThread");
		while (running) {
			int count = recorder.read(buffer, 0, bufferSize);
			// Only positive read counts are decoded, and only the samples this read gave.
			if ( count > 0 ) {
				this.processBuffer(buffer, count);
			}
		}
		recorder.stop();
		recorder.release();
		super.run();
	}
	
	private void processBuffer(short[] buffer, int count) {
		for(int idx = 0; idx < count; idx++) {
			sample = buffer[idx];
			
			// When the two previous samples straddle zero, the current sample is dropped and the
			// value after the crossing is repeated in the history. The next step then sees no sign
			// change, so one crossing is not counted twice.
			if ((prevSample2 < 0 && prevSample1 >= 0) || (prevSample2 >= 0 && prevSample1 < 0)){
				sample = prevSample1;
				prevSample = prevSample1;
			}
			
			if (inverted)
				edge = (prevSample2 > 0 && prevSample1 <= 0);
			else
				edge = (prevSample2 < 0 && prevSample1 >= 0);
			if ( edge ){
				// Only one crossing direction counts as an edge, so pulseWidth spans one full
				// period in samples. For example, 6 gives bit 0, 12 gives bit 1, and 20 resets
				// sync. The count stops at 50, so a long silence cannot overflow it.
				if (pulseWidth >= 3 && pulseWidth <= 8)
					bit = 0;
				else if (pulseWidth > 8 && pulseWidth <= 15)
					bit = 1;
				else {// error pulse width
					synced = 0;
					leadCount = 0;
					bit = 0;
				}
				pulseWidth = 0;
				
				if ( synced == 0 ){// not synced
					if ( bit == 1 ){
						leadCount += 1;
						if (leadCount > 9){// lead sync : at least 10 '1's
							synced = 1;
							leadCount = 0;
							bitIndex = 0;
							pulseWidth = 0;
						}
					} else {// bit == 0
						leadCount = 0;
					}
				} else {// synced
					if(  bitIndex == 0 ) {// 1st bit is 0
						if ( bit == 0 ) {
							bitIndex = 1;
							currentByte = 0;
						}
					} else if( bitIndex < 9 ){// bit 2~9 is data bit.
						// Data arrives least significant bit first: each new bit enters at 0x80
						// and shifts right, so after eight bits the first one received sits in bit
						// 0.
						currentByte = (byte)((currentByte&0xFF)>>1);
						bitIndex += 1;
						if ( bit == 1 ) {
							currentByte |= 0x80;
						}
					} else {// stop bit 
						if ( bit == 1 ) {
							bitIndex += 1;
						} else {// error stop bit is '0'
							synced = 0;
							leadCount = 0;
						}
					}
				}
			} else {// not edge
				if (pulseWidth < 50){
					pulseWidth += 1;
				}
			}
			
			prevSample2 = prevSample1;
			prevSample1 = prevSample;
			prevSample = sample;
			
			// bitIndex reaches 10 only after a valid stop bit. synced stays set, so the next byte
			// waits for its own start bit.
			if ( bitIndex > 9 ) {
				bitIndex = 0;
				if ( receiving ) {
					frameCount += 1;
				}
				byte b = currentByte;
				
				if ( !receiving ) {
					// header keeps the last three bytes, with the newest at index 0.
					for (int i = 3; i > 0; i--)
						header[i] = header[i-1];
					header[0] = b;
					// The bytes 0x65 then 0x56 mark a frame header, and the byte that follows is
					// the payload length; a length below 2 (channel and status) is no frame.
					if (header[2] == 0x65 && header[1] == 0x56) {
						frameLength = header[0]&0xFF;
						frame[0] = (byte)(frameLength&0xFF);
						frameIndex = 0;
						receiving = frameLength >= 2;
					}
				}
				if ( receiving && frameLength >= 2 ) {
					// When the header is found, the length byte is written to frame[0] and
					// frameIndex becomes 1. The next frameLength bytes fill frame[1..frameLength],
					// and the byte after them is the check. For length 2 with payload 01 00, the
					// check is 02^33^01^00 = 30. The length is one byte, so the 512-byte frame
					// always fits.
					if ( frameIndex < frameLength + 1) {
						frame[frameIndex++] = b;
					} else if ( frameIndex == frameLength + 1 ) {
						byte xorresult = (byte)(frameLength^0x33);
						int i = 0;
						while (i < frameLength) {
							xorresult ^= frame[i+1]; 
							i++;
						}
						if (xorresult == b){
							b ^= 0x65^0x56^frameLength^0xA6^0xAA^0xFF;
							// Only a frame whose check matches is sent, with the payload copied
							// out of frame. A failed check still resets the frame state.
							handler.obtainMessage(0xFF01, 15, b, ByteUtils.subBytes(frame, 1, frameLength)).sendToTarget();
						}
						frameLength = 0;
						frameIndex = 0;
						receiving = false;
					}
				}
			}
		}
	}

}
