/*
 * Plays a continuous stereo square-wave carrier through an AudioTrack on its own thread and, when
 * handed bytes, plays a two-tone waveform of those bytes in its place. Once the track is playing,
 * the thread sends the handler message 65283 with arg1 31. encodeAndQueue runs on the caller's
 * thread and builds the whole waveform at once, leaving it in tempData with continuous set under
 * the object lock. The playback loop takes the waveform under the same lock on its next pass,
 * writes it out, and then goes back to the carrier. stopPlayback ends the loop, after which the
 * track is stopped and released.
 */
package com.melritra.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.util.Log;

final class AudioToneThread extends Thread {
    /**
     * One bits are a 11025 Hz sine at 44100 samples per second, which is four samples per cycle,
     * so the 32 samples of a bit hold eight cycles.
     */
    private static int bitOneFrequency = 11025;
    /**
     * Every bit (start, data or stop) lasts this many stereo frames; encodeAndQueue builds one
     * 32-entry waveform per bit and reuses it for all of that bit's frames.
     */
    private static int samplesPerBit = 32;
    /**
     * This is computed once when the class loads: 11025 / 2 by integer division gives 5512 Hz for
     * zero bits, about four cycles per bit.
     */
    private static int bitZeroFrequency = bitOneFrequency / 2;
    private AudioTrack audioTrack;
    /**
     * Set in run from AudioTrack.getMinBufferSize; it is used as the short count of every write,
     * both for the carrier and for each chunk in continuousWrite.
     */
    private int bufferSize;
    private short[] toneBuffer;
    /**
     * Set by encodeAndQueue and cleared by continuousWrite; while it is true, the loop plays the
     * queued frame instead of the carrier.
     */
    private boolean continuous = false;
    /**
     * Volatile because stopPlayback sets it from another thread while run polls it between writes.
     */
    private volatile boolean running = true;
    /**
     * Latest encoded frame waiting to be played; a second encodeAndQueue call before the loop
     * takes it replaces the first.
     */
    private short[] tempData = null;
    private Handler handler;

    public AudioToneThread(Handler handler) {
        this.handler = handler;
    }

    @Override
    public final void run() {
        int sign = 1;
        this.toneBuffer = new short[20000];
        this.bufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, this.bufferSize, AudioTrack.MODE_STREAM);
        int pairCount = 0;
        // Idle carrier: square wave that flips sign every 10 sample pairs, inverted on the second channel
        for (int index = 0; index < this.bufferSize; index += 2) {
            pairCount++;
            // The count is raised before the test, so pairs 1 to 9 are positive on the left, pairs
            // 10 to 19 negative, and the sign then alternates every 10 pairs.
            if (pairCount % 10 == 0) {
                sign = -sign;
            }
            this.toneBuffer[index] = (short) (sign * 32767);
            this.toneBuffer[index + 1] = (short) (-sign * 32767);
        }
        Log.e("AudioTrackThread", "init");
        float maxVolume = AudioTrack.getMaxVolume();
        this.audioTrack.setStereoVolume(maxVolume, maxVolume);
        // In MODE_STREAM each write below blocks until its samples are queued, which paces the
        // loop to the playback rate.
        this.audioTrack.play();
        // The handler is told only after the track exists and is playing, so later
        // setVolumeEnabled calls from the handler find audioTrack set.
        this.handler.obtainMessage(65283, 31, -1).sendToTarget();
        Log.e("AudioTrackThread", "run() AudioTrackThread");
        while (this.running) {
            if (this.continuous) {
                continuousWrite();
                continue;
            }
            // With nothing queued, the carrier is written again so the stream stays continuous
            // between frames.
            this.audioTrack.write(this.toneBuffer, 0, this.bufferSize);
        }
        this.audioTrack.stop();
        this.audioTrack.release();
        super.run();
    }

    private void continuousWrite() {
        Log.e("AudioTrackThread", "continuousWrite");
        short[] tempData;
        // Taken and cleared at once, so a frame queued while this one plays is kept for the next round.
        synchronized (this) {
            tempData = this.tempData;
            this.tempData = null;
            this.continuous = false;
        }
        // padded starts as a full copy of the carrier, so the last write carries the frame's tail
        // followed by carrier.
        short[] padded = new short[this.bufferSize];
        System.arraycopy(this.toneBuffer, 0, padded, 0, this.bufferSize);
        // A null or empty frame writes nothing here, and the loop falls back to the carrier on its
        // next pass.
        if (tempData != null && tempData.length != 0) {
            int length = tempData.length;
            int chunks = length / this.bufferSize;
            // The incomplete tail is placed in front of the carrier so the last write is a full buffer
            if (length % this.bufferSize > 0) {
                System.arraycopy(tempData, length - length % this.bufferSize, padded, 0, length % this.bufferSize);
            }
            if (length % this.bufferSize > 0) {
                chunks++;
            }
            int remaining = length;
            // Example: with bufferSize 4000 and 9600 queued shorts, chunks is 2 plus 1 for the
            // 1600-short tail; the first two writes come from tempData at offsets 0 and 4000, then
            // padded supplies the tail and 2400 carrier shorts.
            for (int chunk = 0; chunk < chunks; chunk++) {
                if (remaining >= this.bufferSize) {
                    this.audioTrack.write(tempData, length - remaining, this.bufferSize);
                    remaining -= this.bufferSize;
                } else {
                    this.audioTrack.write(padded, 0, this.bufferSize);
                }
            }
        }
    }

    /**
     * continuousWrite reads and clears both handoff fields under this same lock. Each byte becomes
     * 15 bits: a start bit, eight data bits lowest first, and six stop bits. A null buffer queues
     * nothing; an empty one queues an empty frame.
     */
    public final synchronized void encodeAndQueue(byte[] buffer) {
        if (buffer != null) {
            Log.e("AudioTrackThread", "progress");
            int bufferLength = buffer.length;
            int bitLength = samplesPerBit;
            BitState state = BitState.STARTBIT;
            byte lastBit = 1;
            int byteIndex = 0;
            float[] audioBuffer = new float[samplesPerBit];
            // The output is 480 stereo frames per input byte (15 bits of 32 frames), for example
            // 10 bytes give 9600 shorts.
            int totalSamples = buffer.length * 480 << 1;
            short[] audioData = new short[totalSamples];
            int bitIndex = 0;
            byte currentByte = 0;
            int dataIndex = 0;
            int finalIndex = 0;
            // Each pass writes one stereo frame. When dataIndex reaches 32 a new bit begins; after
            // bit 14 bitIndex is 15, so the next bit is the start bit of the following byte.
            while (finalIndex < totalSamples) {
                if (dataIndex >= bitLength) {
                    if (bitIndex >= 15) {
                        state = BitState.STARTBIT;
                    } else {
                        state = BitState.NEXTBIT;
                    }
                }
                byte bit;
                int nextByteIndex;
                // The labeled block runs only for STARTBIT and NEXTBIT; SAMEBIT takes the default
                // branch, which repeats lastBit and keeps audioBuffer for the rest of the bit.
                encodeBit: {
                    switch (state) {
                        case STARTBIT:
                            nextByteIndex = byteIndex + 1;
                            currentByte = buffer[byteIndex];
                            // Byte selection wraps to 0 after the last byte, where the output
                            // ends.
                            if (nextByteIndex >= bufferLength) {
                                nextByteIndex = 0;
                            }
                            bitIndex = 0;
                            break;
                        case NEXTBIT:
                            nextByteIndex = byteIndex;
                            break;
                        default:
                            bit = lastBit;
                            nextByteIndex = byteIndex;
                            break encodeBit;
                    }
                    // Bit 0 is the start bit, bits 1..8 carry the data byte, the rest are stop bits
                    if (bitIndex == 0) {
                        bit = 0;
                    } else if (bitIndex >= 9) {
                        bit = 1;
                    } else {
                        // Example: for byte 0x05, bits 1 to 8 are 1, 0, 1, 0, 0, 0, 0, 0. On a
                        // negative byte the shift copies sign bits in from above, but & 1 keeps
                        // only the wanted bit.
                        bit = (byte) (currentByte >> bitIndex - 1 & 1);
                    }
                    // 0.000142... is 2 * PI / 44100, the phase step per sample
                    if (bit == lastBit) {
                        if (bit == 0) {
                            for (int sample = 0; sample < samplesPerBit; sample++) {
                                audioBuffer[sample] = (float) Math.sin(0.00014247585730565955 * bitZeroFrequency * (sample + 1));
                            }
                        } else {
                            for (int sample = 0; sample < samplesPerBit; sample++) {
                                audioBuffer[sample] = (float) Math.sin(0.00014247585730565955 * bitOneFrequency * (sample + 1));
                            }
                        }
                    } else if (bit == 0) {
                        for (int sample = 0; sample < samplesPerBit; sample++) {
                            audioBuffer[sample] = (float) Math.sin(0.00014247585730565955 * bitZeroFrequency * (sample + 1));
                        }
                    } else {
                        for (int sample = 0; sample < samplesPerBit; sample++) {
                            audioBuffer[sample] = (float) Math.sin(0.00014247585730565955 * bitOneFrequency * (sample + 1));
                        }
                    }
                    // With the state now SAMEBIT and dataIndex at 0, the next 31 passes reuse this
                    // waveform.
                    bitIndex++;
                    state = BitState.SAMEBIT;
                    dataIndex = 0;
                    bitLength = samplesPerBit;
                }
                // The left channel gets the sample at full scale and the right channel its
                // inverse, matching the carrier's opposed channels.
                audioData[finalIndex] = (short) (audioBuffer[dataIndex % samplesPerBit] * 32767.0F);
                audioData[finalIndex + 1] = (short) (audioBuffer[dataIndex % samplesPerBit] * -32767.0F);
                finalIndex += 2;
                dataIndex++;
                // byteIndex moves only at a start bit; the byte it now points to is loaded at the
                // next start bit.
                byteIndex = nextByteIndex;
                lastBit = bit;
            }
            // These two fields hand the samples to the playback loop, which takes them under this
            // lock.
            this.tempData = audioData;
            this.continuous = true;
        }
    }

    /**
     * The loop ends after the current write returns, and then the track is stopped and released.
     */
    public final void stopPlayback() {
        this.running = false;
    }

    /**
     * Switches both channels between the AudioTrack maximum and minimum gain. audioTrack is
     * created in run, so calls must come after the thread has sent its readiness message.
     */
    public final void setVolumeEnabled(boolean enabled) {
        float maxVolume = AudioTrack.getMaxVolume();
        float minVolume = AudioTrack.getMinVolume();
        if (enabled) {
            this.audioTrack.setStereoVolume(maxVolume, maxVolume);
        } else {
            this.audioTrack.setStereoVolume(minVolume, minVolume);
        }
    }

    /**
     * encodeAndQueue moves through STARTBIT, NEXTBIT and SAMEBIT; any other value would take its
     * default branch the same way SAMEBIT does.
     */
    enum BitState {
        STARTBIT,
        SAMEBIT,
        NEXTBIT,
        STOPBIT,
        STARTBIT_FALL,
        DECODE,
        DECODENEW
    }
}
