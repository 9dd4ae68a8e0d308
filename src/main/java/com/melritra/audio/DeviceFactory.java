package com.melritra.audio;

/**
 * 设备的实例化工厂。
 *
 */
public class DeviceFactory {
    
    /**
     * 获得刷卡头设备的控制对象。
     * @param handler - 通讯结果处理器。
     * @return 设备控制对象。
     */
    public static final AudioMessager getController(AudioHandler handler){
        // Every call returns a new, unstarted controller with its own thread.
        return new AudioMessager(handler);
    }
}
