/*
 * Lazily created singleton that reports this reader's DeviceType to the unified API and logs the
 * swiper library's API version when it is built. All reader behaviour is inherited from
 * BaseMagstripeReader.
 */
package com.valnetia.roamreaderunifiedapi.magstripereaders;

import com.bbpos.swiper.SwiperController;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

public class G2XDeviceManager extends BaseMagstripeReader {
	private static DeviceManager instance = null;
	private G2XDeviceManager() {
		LogUtils.write("G2XDeviceManager", "BBPOS API version::" + SwiperController.getSwiperAPIVersion());
	}

    public static DeviceManager getInstance()
    {
        // The object is built only on the first call, so the version line is logged once per
        // loaded class.
        if ( instance == null ) {
            instance = new G2XDeviceManager();
        }
        return instance;
    }
    
    @Override
   	public DeviceType getType() {
   		return DeviceType.G2x;
   	}
}
