/*
 * Runs the card reader's command protocol on a Looper thread. It turns instruction messages into
 * frames played by AudioToneThread, and turns replies arriving as message 65281 into result
 * messages for the AudioHandler. START launches the tone and record threads; initialized becomes
 * true once both 65283 and 65282 have arrived. CONFIG then starts a RetryThread that probes until
 * the reader answers, which sets connected. Each request stores its reply channel in tempChannel
 * and arms an OvertimeTimer whose TimeoutTask reports failure; a reply counts only when its
 * channel matches tempChannel. STOP, or 65285 after failed probing, stops both threads and quits
 * this thread's looper.
 */
package com.melritra.audio;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

class CardReaderHandler extends Handler {
    private static final String TAG = CardReaderHandler.class.getSimpleName();
    /**
     * Three zero bytes appended after short command frames, after their checksum.
     */
    private static final byte[] blankFrame = new byte[3];
    /**
     * Fixed bytes appended after the SET_KEY_KSN frame and its checksum.
     */
    private static final byte[] retryFrame;
    private AudioHandler audioHandler;
    private boolean connected = false;
    private boolean initialized = false;
    /**
     * Checksum byte taken from arg2 of the latest accepted reply and copied into CardData.
     */
    private byte lastChecksum = 0;
    private RetryThread retry;
    /**
     * True from RetryThread construction until cancel or final failure, so a repeated CONFIG does
     * not start a second prober.
     */
    private boolean retrying = false;
    private AudioRecordThread recordThread;
    /**
     * Readiness flags: index 0 is set by the tone thread's 65283 and index 1 by 65282; checkReady
     * needs both.
     */
    private boolean[] subInit;
    /**
     * Channel code of the request awaiting a reply, or -1 for none; RetryThread and TimeoutTask
     * also write it.
     */
    private byte tempChannel = -1;
    /**
     * Replaced by each sendCommand or scheduleTimeout, and released when the matching reply
     * arrives.
     */
    private OvertimeTimer timer;
    private AudioToneThread toneThread;

    static {
        byte[] frame = new byte[25];
        frame[0] = -22;
        frame[1] = 81;
        frame[2] = -22;
        frame[3] = 81;
        frame[4] = 1;
        frame[5] = -127;
        frame[6] = -79;
        frame[7] = 97;
        frame[8] = 86;
        frame[9] = 1;
        frame[10] = -117;
        frame[11] = -71;
        frame[12] = 97;
        frame[13] = 86;
        frame[14] = 1;
        frame[15] = -117;
        frame[16] = -71;
        frame[17] = 97;
        frame[18] = 86;
        frame[19] = 1;
        frame[20] = -117;
        frame[21] = -71;
        retryFrame = frame;
    }

    public CardReaderHandler(AudioHandler audioHandler) {
        this.audioHandler = audioHandler;
        this.subInit = new boolean[2];
        this.subInit[0] = false;
        this.subInit[1] = false;
    }

    /**
     * Most instructions do nothing until initialized, and device requests also need connected.
     * SET_VOLUME and SET_KEY_KSN throw on a null obj before either check.
     */
    @Override
    public void handleMessage(Message msg) {
        byte[] header;
        switch (msg.what) {
            case Messages.Instruction.START:
                // The threads are created only once, before initialization; a repeated start
                // request does nothing.
                if (!this.initialized && this.toneThread == null) {
                    this.toneThread = new AudioToneThread(this);
                    this.recordThread = new AudioRecordThread(this);
                    this.toneThread.start();
                    this.recordThread.start();
                }
                break;
            case Messages.Instruction.STOP:
                // A STOP before initialization is ignored. Quitting this thread's looper ends
                // message handling, so the handler processes no later messages.
                if (this.initialized) {
                    if (this.toneThread != null && this.toneThread.isAlive()) {
                        this.toneThread.stopPlayback();
                    }
                    if (this.recordThread != null && this.recordThread.isAlive()) {
                        this.recordThread.requestStop();
                    }
                    this.audioHandler.obtainMessage(Messages.Result.RESULT_STOP).sendToTarget();
                    Looper.myLooper().quit();
                }
                break;
            case Messages.Instruction.CONFIG:
                // RetryThread starts itself in its constructor and sets retrying, so this guard
                // lets only one prober run at a time.
                if (this.initialized && !this.connected && !this.retrying) {
                    this.toneThread.setVolumeEnabled(true);
                    this.retry = new RetryThread();
                }
                break;
            case Messages.Instruction.GET_VERSION:
                if (this.initialized && this.connected) {
                    // GET_VERSION and GET_KSN build the same header and differ only in the channel
                    // byte at index 4, which is also stored in tempChannel. Index 0 stays zero and
                    // is left out of the checksum.
                    this.tempChannel = -117;
                    header = new byte[5];
                    header[1] = 101;
                    header[2] = 86;
                    header[3] = 1;
                    header[4] = -117;
                    // sendCommand also arms the timer that this request's reply releases.
                    sendCommand(ByteUtils.append(ByteUtils.append(header, checksum(header)), blankFrame));
                }
                break;
            case Messages.Instruction.SET_VOLUME:
                if (msg.obj == null) {
                    throw new IllegalArgumentException("volume == null");
                }
                if (this.initialized) {
                    this.toneThread.setVolumeEnabled(((Boolean) msg.obj).booleanValue());
                    // Turning the volume off clears connected, so device requests wait for a new
                    // CONFIG probe.
                    if (!((Boolean) msg.obj).booleanValue()) {
                        this.connected = false;
                    }
                }
                break;
            case Messages.Instruction.GET_KSN:
                if (this.initialized && this.connected) {
                    this.tempChannel = -100;
                    header = new byte[5];
                    header[1] = 101;
                    header[2] = 86;
                    header[3] = 1;
                    header[4] = -100;
                    sendCommand(ByteUtils.append(ByteUtils.append(header, checksum(header)), blankFrame));
                }
                break;
            case Messages.Instruction.SET_KEY_KSN: {
                if (msg.obj == null) {
                    throw new IllegalArgumentException("(KeyKsn) keyKsn == null");
                }
                KeyKsn keyKsn = (KeyKsn) msg.obj;
                if (this.initialized && this.connected) {
                    this.tempChannel = -66;
                    header = new byte[5];
                    header[1] = 101;
                    header[2] = 86;
                    header[3] = 45;
                    header[4] = -66;
                    // The frame holds the header, old key, new key, KSN and two 0xFF bytes; its
                    // checksum covers all of it except byte 0.
                    byte[] keyFrame = ByteUtils.append(ByteUtils.append(ByteUtils.append(ByteUtils.append(ByteUtils.append(header,
                            keyKsn.getOldKey()), keyKsn.getNewKey()), keyKsn.getKsn()), (byte) -1), (byte) -1);
                    sendCommand(ByteUtils.append(ByteUtils.append(keyFrame, checksum(keyFrame)), retryFrame));
                }
                break;
            }
            case Messages.Instruction.GET_CARD_DATA: {
                int timeoutSeconds = msg.arg1;
                if (this.initialized && this.connected) {
                    this.tempChannel = -90;
                    // No frame is sent here; this only arms a timeout of timeoutSeconds for the reply
                    // expected on this channel.
                    scheduleTimeout(timeoutSeconds);
                }
                break;
            }
            case 65281:
                // Replies count only with arg1 15 and after initialization. result[0] is the
                // channel and result[1] the status, which is passed on as an arg1 from 0 to 255.
                if (msg.arg1 == 15 && this.initialized) {
                    this.lastChecksum = (byte) msg.arg2;
                    byte[] result = (byte[]) msg.obj;
                    byte ch = result[0];
                    byte state = result[1];
                    int dataLength = result.length - 2;
                    // Each case forwards a reply only if tempChannel still names its channel, so
                    // replies that arrive after a timeout has reset it to -1 are dropped.
                    switch (ch) {
                        case -117:
                            if (this.tempChannel == -117) {
                                this.audioHandler.obtainMessage(Messages.Result.RESULT_GET_VERSION, state & 255, -1, ByteUtils.slice(result, 2, dataLength)).sendToTarget();
                            }
                            break;
                        case -100:
                            if (this.tempChannel == -100) {
                                this.audioHandler.obtainMessage(Messages.Result.RESULT_GET_KSN, state & 255, -1, ByteUtils.slice(result, 2, dataLength)).sendToTarget();
                            }
                            break;
                        case -90:
                            if (this.tempChannel == -90) {
                                // Any status other than these three is reported with no CardData.
                                // The break leaves only the switch, so the timer check below still
                                // runs.
                                if (state != -86 && state != -95 && state != -94) {
                                    this.audioHandler.obtainMessage(Messages.Result.RESULT_GET_CARD_DATA, state & 255, -1, null).sendToTarget();
                                    break;
                                }
                                // The card body starts at index 3, one byte past the status, so it
                                // is one byte shorter than dataLength.
                                dataLength--;
                                byte[] body = ByteUtils.slice(result, 3, dataLength);
                                CardData cardData = new CardData();
                                // Layout: encrypted data, then 53 bytes of plain card fields and KSN
                                byte[] field = ByteUtils.slice(body, 0, body.length - 53);
                                // Example: with a 120-byte result the body is 117 bytes, so the
                                // encrypted data fills 0 to 63. The 6-, 4-, 26-, 4- and 3-byte
                                // text fields and the 10-byte KSN that follow make up the 53.
                                int startIndex = body.length - 53;
                                cardData.setEncryptData(field);
                                field = ByteUtils.slice(body, startIndex, 6);
                                startIndex += 6;
                                // new String decodes these bytes with the platform default
                                // charset.
                                cardData.setfCardnumber(new String(field));
                                field = ByteUtils.slice(body, startIndex, 4);
                                startIndex += 4;
                                cardData.setL4pan(new String(field));
                                field = ByteUtils.slice(body, startIndex, 26);
                                startIndex += 26;
                                cardData.setName(new String(field));
                                field = ByteUtils.slice(body, startIndex, 4);
                                startIndex += 4;
                                cardData.setExpiryDate(new String(field));
                                field = ByteUtils.slice(body, startIndex, 3);
                                cardData.setServiceCode(new String(field));
                                cardData.setKsn(ByteUtils.slice(body, startIndex + 3, 10));
                                cardData.setCheckSum(new byte[]{this.lastChecksum});
                                this.audioHandler.obtainMessage(Messages.Result.RESULT_GET_CARD_DATA, state & 255, -1, cardData).sendToTarget();
                            }
                            break;
                        case -68:
                        case -67:
                            if (this.tempChannel != -68 && this.tempChannel != -67) {
                                break;
                            }
                            // Status -86 accepts the connection only while the probe thread is
                            // alive. tempChannel becomes -1 before the check below, so the probes,
                            // which are sent without a timer, release none.
                            if (state == -86) {
                                if (this.retry != null && this.retry.isAlive()) {
                                    this.retry.cancel();
                                    this.connected = true;
                                    this.tempChannel = -1;
                                    this.audioHandler.obtainMessage(Messages.Result.RESULT_START, 0, -1).sendToTarget();
                                }
                                break;
                            }
                            DebugUtil.logError(TAG, "CODE_SET_FREQUENCY : state = " + Integer.toHexString(state & 255));
                            break;
                        case -66:
                            if (this.tempChannel == -66) {
                                this.audioHandler.obtainMessage(Messages.Result.RESULT_SET_KEY_KSN, state & 255, -1).sendToTarget();
                            }
                            break;
                        default:
                            Log.d(TAG, "code = " + Integer.toHexString(ch & 255));
                            break;
                    }
                    // Closes the request: the timer armed for it is released and tempChannel
                    // cleared, so a repeated reply is ignored.
                    if (ch == this.tempChannel && this.connected) {
                        this.timer.release();
                        this.tempChannel = -1;
                    }
                }
                break;
            case 65282:
                // The two readiness messages may arrive in either order; checkReady acts on the
                // second one.
                if (msg.arg1 == 47 && !this.initialized) {
                    this.subInit[1] = true;
                    checkReady();
                }
                break;
            case 65283:
                if (msg.arg1 == 31 && !this.initialized) {
                    this.subInit[0] = true;
                    checkReady();
                }
                break;
            case 65285:
                // RetryThread sends this after both probe rounds fail. Unlike STOP, it runs even
                // before initialization and reports RESULT_START with arg1 1 instead of
                // RESULT_STOP.
                if (this.toneThread != null && this.toneThread.isAlive()) {
                    this.toneThread.stopPlayback();
                }
                if (this.recordThread != null && this.recordThread.isAlive()) {
                    this.recordThread.requestStop();
                }
                this.connected = false;
                Looper.myLooper().quit();
                this.audioHandler.obtainMessage(Messages.Result.RESULT_START, 1, -1).sendToTarget();
                break;
            default:
                DebugUtil.logDebug(TAG, "case : " + msg.what);
                break;
        }
        super.handleMessage(msg);
    }

    /**
     * Power-on is reported once, because both messages that call this are ignored after
     * initialized is set.
     */
    private void checkReady() {
        if (this.subInit[0] && this.subInit[1]) {
            this.audioHandler.obtainMessage(Messages.Result.RESULT_POWER_ON).sendToTarget();
            this.initialized = true;
        }
    }

    /**
     * Queues the frame for playback and replaces timer with a new OvertimeTimer; it is
     * synchronized with scheduleTimeout, which also replaces timer.
     */
    private synchronized void sendCommand(byte[] data) {
        this.toneThread.encodeAndQueue(data);
        this.timer = new OvertimeTimer(new TimeoutTask(), 0);
    }

    private synchronized void scheduleTimeout(int timeoutSeconds) {
        this.timer = new OvertimeTimer(new TimeoutTask(), timeoutSeconds);
    }

    /**
     * XOR of every byte after index 0; an array of length 0 or 1 gives 0. Example: for 0, 101, 86,
     * 1, -117 the result is 0x65 ^ 0x56 ^ 0x01 ^ 0x8B = 0xB9, the byte -71.
     */
    private static byte checksum(byte[] data) {
        byte sum = 0;
        for (int i = 0; i < data.length - 1; i++) {
            sum = (byte) ((data[i + 1] & 255) ^ sum);
        }
        return sum;
    }

    /**
     * Reports RESULT_FAILURE and clears tempChannel, so a late reply to that request is dropped.
     */
    final class TimeoutTask implements Runnable {
        @Override
        public final void run() {
            audioHandler.obtainMessage(Messages.Result.RESULT_FAILURE, -1, -1).sendToTarget();
            tempChannel = -1;
        }
    }

    /**
     * Probes the reader from its own thread, first on channel -68 and then on -67, with up to six
     * attempts each, 500 ms apart. A matching -86 reply handled on the handler thread calls
     * cancel.
     */
    private final class RetryThread extends Thread {
        private CardReaderHandler owner;
        private boolean active = true;
        private byte[] frame;

        public RetryThread() {
            super();
            this.owner = CardReaderHandler.this;
            // Set before start, so a CONFIG that arrives while the thread runs sees it.
            CardReaderHandler.this.retrying = true;
            byte[] probe = new byte[6];
            probe[1] = 101;
            probe[2] = 86;
            probe[3] = 2;
            probe[4] = -68;
            // The probe frame is these six bytes, then their checksum, then blankFrame.
            probe[5] = 106;
            this.frame = probe;
            this.frame = ByteUtils.append(this.frame, CardReaderHandler.checksum(this.frame));
            this.frame = ByteUtils.append(this.frame, CardReaderHandler.blankFrame);
            start();
        }

        public final void cancel() {
            this.active = false;
            this.owner.retrying = false;
        }

        @Override
        public final void run() {
            super.run();
            // The second round runs only if the first ends without a cancel. Its frame is queued
            // here and again by the first attempt in sendWithRetries; encodeAndQueue replaces a
            // frame the playback loop has not yet taken.
            if (!sendWithRetries()) {
                byte[] data = new byte[6];
                data[1] = 101;
                data[2] = 86;
                data[3] = 2;
                data[4] = -67;
                data[5] = 85;
                data = ByteUtils.append(ByteUtils.append(data, CardReaderHandler.checksum(data)), CardReaderHandler.blankFrame);
                this.frame = data;
                this.owner.tempChannel = -67;
                this.owner.toneThread.encodeAndQueue(data);
                if (this.active && !sendWithRetries()) {
                    // Both rounds failed, so 65285 makes the handler stop the threads, quit its
                    // looper and report RESULT_START with arg1 1.
                    this.owner.obtainMessage(65285).sendToTarget();
                    this.owner.retrying = false;
                }
            }
        }

        // Returns true once cancelled (reader answered), false when all attempts ran out
        private boolean sendWithRetries() {
            // Each round starts non-inverted, and attempts 4 to 6 (i from 3 to 5) set
            // AudioRecordThread inverted; a full round takes about 3 s.
            AudioRecordThread.setInverted(false);
            for (int i = 0; i < 6; i++) {
                if (!this.active) {
                    return true;
                }
                if (i > 2) {
                    AudioRecordThread.setInverted(true);
                }
                // tempChannel follows the frame's channel byte at index 4 (-68 or -67), so the
                // reply case can match it.
                this.owner.tempChannel = this.frame[4];
                this.owner.toneThread.encodeAndQueue(this.frame);
                try {
                    // An interrupt only cuts the wait short; active is checked both before and
                    // after the wait.
                    sleep(500L);
                } catch (InterruptedException e) {
                }
                if (!this.active) {
                    return true;
                }
            }
            return false;
        }
    }
}
