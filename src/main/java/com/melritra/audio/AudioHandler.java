/*
 * Turns result messages from the card reader into calls on abstract callbacks that a subclass
 * implements. handleMessage switches on msg.what against the Messages.Result codes and unpacks
 * arg1 or obj for each one. Because it is a Handler, the callbacks run on the thread whose Looper
 * the instance was bound to when it was created. A code that no case matches only reaches
 * super.handleMessage.
 */
package com.melritra.audio;

import android.os.Handler;
import android.os.Message;

/**
 * 通讯结果回调基类。
 *
 */
public abstract class AudioHandler extends Handler {
    
    protected abstract void onPowerOn();
    
    protected abstract void onStartSuccess();
    
    protected abstract void onStartFailure();
    
    /**
     * 设备不响应时的处理。
     */
    protected abstract void handleOvertime();
    
    protected abstract void handleStopResult();
    
    /**
     * 获取固件版本信息的结果回调。
     */
    protected abstract void handleGetVersionResult(String version);
    
    /**
     * 获取Key和Ksn的结果回调。
     */
    protected abstract void handleGetKsnResult(byte[] random);
    
    /**
     * 设置Key和Ksn的结果回调。
     */
    protected abstract void handleSetKSN(int status);
    
    /**
     * 刷卡成功时回调。
     */
    protected abstract void onSwipeCompleted(CardData cardData);
    
    /**
     * 刷卡发生错误时回调。
     */
    protected abstract void onSwipeError(int errorCode);
    
	@Override
    public void handleMessage(Message msg) {
        switch(msg.what) {
            case Messages.Result.RESULT_FAILURE: //Overtime
                handleOvertime();
                break;
            case Messages.Result.RESULT_START:
                // An arg1 of 0 counts as a successful start. Any other value is a failure.
                if (msg.arg1 == 0) {
                    onStartSuccess();
                } else {
                    onStartFailure();
                }
                break;
            case Messages.Result.RESULT_STOP:
                handleStopResult();
                break;
            case Messages.Result.RESULT_POWER_ON:
                onPowerOn();
                break;
            case Messages.Result.RESULT_GET_VERSION:
            	// The version bytes in obj are decoded with the platform default charset. obj must
            	// be a byte array, or the cast throws.
            	handleGetVersionResult(new String((byte[])msg.obj));
            	break;
            case Messages.Result.RESULT_GET_KSN:
            	handleGetKsnResult((byte[])msg.obj);
            	break;
            case Messages.Result.RESULT_SET_KEY_KSN:
            	handleSetKSN(msg.arg1);
            	break;
            case Messages.Result.RESULT_GET_CARD_DATA:
            	// A non-null obj carries the CardData of a finished swipe. A null obj means an
            	// error, and its code comes in arg1.
            	if (msg.obj != null) {
            		onSwipeCompleted((CardData)msg.obj);
            	} else {
            		onSwipeError(msg.arg1);
            	}
            	break;
        }
        super.handleMessage(msg);
    }
}
