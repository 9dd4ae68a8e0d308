/*
 * Public entry point for controlling the reader. It owns a ControllerThread, and each method posts
 * an Instruction code to the handler that the thread creates on its own Looper. startDevice must
 * come first: every other method checks isAlive and does nothing until the thread is running, so
 * earlier calls are dropped.
 */
package com.melritra.audio;

/**
 * 对设备操作的实例化类。
 *
 */
public class AudioMessager {

    private CardReaderHandler handler;
    private ControllerThread thread;

    /**
     * 实例化设备控制对象。
     * @param audioHandler - 自行派生的结果处理器。
     */
    public AudioMessager(AudioHandler audioHandler) {
        thread = new ControllerThread(audioHandler);
    }
    
    /**
     * 启动设备，即自动检测设备。
     */
    public void startDevice() {
        // After thread.start, getController blocks until the thread has built its handler, so
        // handler is set before START is sent. A second call while the thread is alive does
        // nothing.
        if(!thread.isAlive()) {
            thread.start();
            handler = thread.getController();
            sendCommand(Messages.Instruction.START);
        }
    }
    
    /**
     * 使用默认的config配置。
     */
    public void executeConfig() {
    	if (thread.isAlive()) {
        	sendCommand(Messages.Instruction.CONFIG);
        }
    }
    
    /**
     * 停止设备。
     */
    public void stopDevice() {
        if(thread.isAlive()) {
            sendCommand(Messages.Instruction.STOP);
        }
    }
    
    /**
     * 获取设备的固件版本信息。
     */
    public void getVersion() {
    	if(thread.isAlive()) {
    		sendCommand(Messages.Instruction.GET_VERSION);
    	}
    }
    
    /**
     * 获取Key和Ksn的Random。
     */
    public void getKsn() {
    	if(thread.isAlive()) {
    		sendCommand(Messages.Instruction.GET_KSN);
    	}
    }
    
    /**
     * 设置KEY和KSN。
     */
    public void setKsn(KeyKsn keyKsn) {
    	if (thread.isAlive()) {
    		sendCommandWithData(Messages.Instruction.SET_KEY_KSN, keyKsn);
    	}
    }
    
    /**
     * 开始刷卡，需要设置刷卡超时。
     * @param timeOut - 单位为秒。
     */
    public void waitForSwipe(int timeOut) {
    	if(thread.isAlive()) {
    		// The timeout in seconds travels in arg1, and arg2 is fixed at -1.
    		handler.obtainMessage(Messages.Instruction.GET_CARD_DATA, timeOut, -1).sendToTarget();
    	}
    }
    
    /**
     * 设备供电。
     * @param isV5 - true为5.0V输出。
     */
    public void powerOn(boolean isV5) {
    	if(thread.isAlive()) {
    		// Power-on goes out as the SET_VOLUME instruction, with the 5.0V choice boxed as a
    		// Boolean in obj.
    		sendCommandWithData(Messages.Instruction.SET_VOLUME, Boolean.valueOf(isV5));
    	}
    }
    
    private void sendCommand(int _what) {
        handler.sendEmptyMessage(_what);
    }
    
    private void sendCommandWithData(int _what, Object _obj) {
        handler.obtainMessage(_what, _obj).sendToTarget();
    }

}
