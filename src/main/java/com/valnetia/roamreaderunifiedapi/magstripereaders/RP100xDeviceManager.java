/*
 * Adapts an audio-jack Landi reader to the unified configuration, device and transaction
 * interfaces, as a lazily created singleton. initialize stores the application context and status
 * handler, obtains the audio-jack communication manager, raises the volume and registers a
 * receiver for headset-plug and audio-becoming-noisy broadcasts. release closes the device and
 * undoes that registration. Most configuration and maintenance calls do not talk to the reader:
 * they answer at once through the handler with an Error / NOT_SUPPORTED_BY_READER map. The two
 * protected overrides supply the magstripe read command and turn its raw reply into card fields.
 */
package com.valnetia.roamreaderunifiedapi.magstripereaders;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.rp150x.comm.api.AudioJackManager;
import com.valnetia.roamreaderunifiedapi.ConfigurationManager;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.CardType;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;
import com.valnetia.roamreaderunifiedapi.emvreaders.LandiReader;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RP100xDeviceManager extends LandiReader  implements ConfigurationManager, DeviceManager, TransactionManager {

	 /**
	  * Shared by every caller of getInstance, so the context, handler and flags that initialize
	  * sets persist between lookups.
	  */
	 private static DeviceManager instance = null;
	
	 private RP100xDeviceManager() {
		 LogUtils.write("RP100xDeviceManager", "RP100x API version::" + CommunicationManagerBase.getLibVersion());
	 }

	    public static DeviceManager getInstance()
	    {
 	        // Only the first call constructs the object and logs the library version. Later calls
 	        // return the same instance, whatever state it holds.
 	        if ( instance == null ) {
 	            instance = new RP100xDeviceManager();
 	         }
 	        return instance;
	    }
	    
		@Override
		public boolean initialize(Context ctx, DeviceStatusHandler statusHandler) {
			
			// A repeated initialize first removes the registration from the previous call. This
			// runs on the old context, before it is replaced below, so the unregister targets the
			// context the receiver was actually registered on.
			if(this.context != null && isRegisteredForHeadsetPlugStateUpdates)
			{
				context.unregisterReceiver(mHeadsetPlugStateReceiver);
			}
			
			// The application context is kept rather than the caller's context, so the long-lived
			// singleton does not hold on to a short-lived component such as an Activity.
			this.context = ctx.getApplicationContext();
			this.currentDeviceStatusHandler = statusHandler;
			
			LogUtils.write("RP100xDeviceManager", "initialize");    	
			// This uses the AudioJackManager from the rp150x package through getInstance_2, which
			// is a different manager from the one RP170cDeviceManager uses.
			mCommManager = AudioJackManager.getInstance_2(this.context);
			
			this.raiseVolume();
			
			// The filter covers jack plug/unplug and audio-becoming-noisy events, so
			// mHeadsetPlugStateReceiver is told when the headset route changes.
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(Intent.ACTION_HEADSET_PLUG);
			iFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);	
			context.registerReceiver(mHeadsetPlugStateReceiver, iFilter);
			this.isRegisteredForHeadsetPlugStateUpdates = true;	
			isInitialized = true;
			
			// Always returns true. A failure in any earlier step surfaces as an exception, not as
			// false.
			return true;
		}

		@Override
		public DeviceType getType() {
			return DeviceType.RP100x;
		}

		@Override
		public boolean release() {
			LogUtils.write("RP100xDeviceManager", "release");   
			// startCloseDeviceTask gets no response handler. If it or the unregister throws, the
			// exception is only logged: both flags keep their old values and the method still
			// returns true.
			try {
				startCloseDeviceTask(null);
				if(isRegisteredForHeadsetPlugStateUpdates){
					context.unregisterReceiver(mHeadsetPlugStateReceiver);
				}

				isRegisteredForHeadsetPlugStateUpdates = false;
				this.isInitialized = false;
			} catch (Exception e) {
				LogUtils.write("RP100xDeviceManager", e.getMessage());
			}
			return true;
		}

		@Override
		public void searchDevices(Context ctx, SearchListener searchListener) {
			// No scan takes place and ctx is unused. The listener synchronously receives one fixed
			// audio-jack Device, then the completion callback.
			Device device = new Device(getType(), CommunicationType.AudioJack, "rp100x", "Audio Jack");
			searchListener.onDeviceDiscovered(device);
			searchListener.onDiscoveryComplete();
		}

		@Override
		public void getBatteryStatus(final DeviceResponseHandler handler) {
			// Every unsupported call here builds the same three-entry map (Command, Error response
			// code, NOT_SUPPORTED_BY_READER). It passes that map to handler.onResponse on the
			// caller's thread before returning, so the handler must not be null.
			EnumMap<Parameter, Object> response = new EnumMap<>(Parameter.class);
			response.put(Parameter.Command, Command.BatteryInfo);
			response.put(Parameter.ResponseCode, ResponseCode.Error);
			response.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
			handler.onResponse(response);
		}

		@Override
		public void generateBeep(final DeviceResponseHandler handler) {
			EnumMap<Parameter, Object> response = new EnumMap<>(Parameter.class);
			response.put(Parameter.Command, Command.GenerateBeep);
			response.put(Parameter.ResponseCode, ResponseCode.Error);
			response.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
			handler.onResponse(response);
		}

		@Override
		public void getDeviceCapabilities(final DeviceResponseHandler handler) {
			EnumMap<Parameter, Object> response = new EnumMap<>(Parameter.class);
			response.put(Parameter.Command, Command.ReadCapabilities);
			response.put(Parameter.ResponseCode, ResponseCode.Error);
			response.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
			handler.onResponse(response);
		}

		@Override
		public DisplayControl getDisplayControl() {
			// No display or keypad is exposed, so callers get null and must check for it.
			return null;
		}

		@Override
		public KeyPadControl getKeypadControl() {
			return null;
		}

		/**
		 * The AID and public-key calls below ignore their arguments and reach the reader with
		 * nothing. Each only reports its own Command value as unsupported.
		 */
		@Override
		public void clearAIDSList(final DeviceResponseHandler handler) {
			EnumMap<Parameter, Object> response = new EnumMap<>(Parameter.class);
			response.put(Parameter.Command, Command.ClearAIDsList);
			response.put(Parameter.ResponseCode, ResponseCode.Error);
			response.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
			handler.onResponse(response);
		}

		@Override
		public void clearPublicKeys(final DeviceResponseHandler handler) {
			EnumMap<Parameter, Object> response = new EnumMap<>(Parameter.class);
			response.put(Parameter.Command, Command.ClearPublicKeys);
			response.put(Parameter.ResponseCode, ResponseCode.Error);
			response.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
			handler.onResponse(response);
		}

		@Override
		public void resetDevice(final DeviceResponseHandler handler) {
			EnumMap<Parameter, Object> response = new EnumMap<>(Parameter.class);
			response.put(Parameter.Command, Command.ResetDevice);
			response.put(Parameter.ResponseCode, ResponseCode.Error);
			response.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
			handler.onResponse(response);
		}

		@Override
		public void revokePublicKey(final PublicKey publicKey, final DeviceResponseHandler handler) {
			EnumMap<Parameter, Object> response = new EnumMap<>(Parameter.class);
			response.put(Parameter.Command, Command.RevokePulicKey);
			response.put(Parameter.ResponseCode, ResponseCode.Error);
			response.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
			handler.onResponse(response);
		}

		@Override
		public void setAmountDOL(List<Parameter> parameters, final DeviceResponseHandler handler) {
			EnumMap<Parameter, Object> response = new EnumMap<>(Parameter.class);
			response.put(Parameter.Command, Command.ConfigureAmountDOLData);
			response.put(Parameter.ResponseCode, ResponseCode.Error);
			response.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
			handler.onResponse(response);
		}

		/**
		 * The setExpected*DOL methods accept the list and do nothing with it, and they have no
		 * handler to notify.
		 */
		@Override
		public void setExpectedAmountDOL(List<Parameter> parameters) {			
		}

		@Override
		public void setCommandTimeout(int commandTimeout) {
			// The value is stored unchanged in the inherited timeout field. No range check is
			// made, so zero or negative values pass through.
			mTimeout = commandTimeout;
		}

		@Override
		public void setOnlineDOL(List<Parameter> parameters, final DeviceResponseHandler handler) {
			EnumMap<Parameter, Object> response = new EnumMap<>(Parameter.class);
			response.put(Parameter.Command, Command.ConfigureOnlineDOLData);
			response.put(Parameter.ResponseCode, ResponseCode.Error);
			response.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
			handler.onResponse(response);
		}

		@Override
		public void setExpectedOnlineDOL(List<Parameter> parameters) {

		}

		@Override
		public void setResponseDOL(List<Parameter> parameters, final DeviceResponseHandler handler) {
			EnumMap<Parameter, Object> response = new EnumMap<>(Parameter.class);
			response.put(Parameter.Command, Command.ConfigureResponseDOLData);
			response.put(Parameter.ResponseCode, ResponseCode.Error);
			response.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
			handler.onResponse(response);
		}

		@Override
		public void setExpectedResponseDOL(List<Parameter> parameters) {
		}

		@Override
		public void setUserInterfaceOptions(final DeviceResponseHandler handler) {
			EnumMap<Parameter, Object> response = new EnumMap<>(Parameter.class);
			response.put(Parameter.Command, Command.ConfigureUserInterfaceOptions);
			response.put(Parameter.ResponseCode, ResponseCode.Error);
			response.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
			handler.onResponse(response);
		}

		@Override
		public void submitAIDList(Set<ApplicationIdentifier> aidList, final DeviceResponseHandler handler) {
			EnumMap<Parameter, Object> response = new EnumMap<>(Parameter.class);
			response.put(Parameter.Command, Command.SubmitAIDsList);
			response.put(Parameter.ResponseCode, ResponseCode.Error);
			response.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
			handler.onResponse(response);
		}

		@Override
		public void submitPublicKey(PublicKey publicKey, final DeviceResponseHandler handler) {
			EnumMap<Parameter, Object> response = new EnumMap<>(Parameter.class);
			response.put(Parameter.Command, Command.SubmitPublicKey);
			response.put(Parameter.ResponseCode, ResponseCode.Error);
			response.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
			handler.onResponse(response);
		}

		@Override
		public void registerDeviceStatusHandler(DeviceStatusHandler handler) {
			// Replaces the handler stored by initialize, so later status events go only to this
			// handler.
			currentDeviceStatusHandler = handler;
		}

		@Override
		public void loadSessionKey(int keyLength, String sessionKeyLocator, String masterKeyLocator, String encryptedKey,String checkValue, String id, final DeviceResponseHandler handler) {
			EnumMap<Parameter, Object> response = new EnumMap<>(Parameter.class);
			response.put(Parameter.Command, Command.LoadSessionKey);
			response.put(Parameter.ResponseCode, ResponseCode.Error);
			response.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
			handler.onResponse(response);
		}

		@Override
		protected String getReadMagStripeCommand() {
			return "FF03"+"0200"+"0300"+"00000000";
		}
		
		
		@Override
		protected EnumMap<Parameter, Object> parseReadMagneticCardDataCommandResponse(byte[] response) {
			EnumMap<Parameter, Object> responseData = new EnumMap<>(Parameter.class);
			// A reply that is too short, or a length byte that reads as negative, throws inside
			// this block. The caller then gets whatever fields were already added plus
			// ResponseCode Error, not a complete card record.
			try {
				byte track1Length = response[0];
				byte track2Length = response[1];
				byte track3Length = response[2];
				
				// response[3] is a signed byte, so a length of 0x80 or more becomes negative and
				// array creation throws.
				byte[] cardHolderName = new byte[response[3]];
				System.arraycopy(response, 4, cardHolderName, 0, cardHolderName.length);
				
				// Name, expiry and PAN parts are decoded with the platform default charset.
				String cardHolderNameStr = new String(cardHolderName);
				responseData.put(Parameter.CardHolderName, cardHolderNameStr);
				
				int offset = 4 + cardHolderName.length;
				
				byte[] cardExpDate = new byte[4];
				System.arraycopy(response, offset, cardExpDate, 0, cardExpDate.length); 
				
				offset += cardExpDate.length;
				
				String cardExpdateStr = new String(cardExpDate);
				responseData.put(Parameter.CardExpDate, cardExpdateStr);
				
				byte[] panPrefix = new byte[4];
				byte[] panSuffix = new byte[4];

				System.arraycopy(response, offset, panPrefix, 0, panPrefix.length);
				offset += panPrefix.length;
				System.arraycopy(response, offset, panSuffix, 0, panSuffix.length);
				offset += panSuffix.length;
				
				// The width specifiers %1s and %2s are only minimums, so 4-character parts are not
				// padded. A prefix of "1234" and a suffix of "5678" give "1234XXXXXXXX5678".
				responseData.put(Parameter.PAN, String.format("%1sXXXXXXXX%2s", new String(panPrefix), new String(panSuffix)));
				
				// Everything after the fixed fields is passed on. If the reply ends exactly at the
				// suffix, this is an empty array. If it ends earlier, the size is negative and the
				// catch block handles it.
				byte[] encryptedDataStatus = new byte[response.length - offset];
				System.arraycopy(response, offset, encryptedDataStatus, 0, encryptedDataStatus.length);
				
				// These entries are merged before the track, format and card-type values below.
				// Any of those keys that also appear here are overwritten by the later puts.
				responseData.putAll(parseEncryptedDataStatusCommandResponse(encryptedDataStatus));
				
				// The signed byte is widened to int, so a status byte of 0x80 or more is reported
				// as a negative number.
				responseData.put(Parameter.Track1Status, (int) track1Length);
				responseData.put(Parameter.Track2Status, (int) track2Length);
				responseData.put(Parameter.Track3Status, (int) track3Length);
				responseData.put(Parameter.FormatID, "99");
				responseData.put(Parameter.CardType, CardType.MagneticStripe);
			} catch (Exception e) {
				LogUtils.write("RP100xDeviceManager", e);
				responseData.put(Parameter.ResponseCode, ResponseCode.Error);
			}
			return responseData;
		}

		@Override
		public void sendCommand(Map<Parameter, Object> data, final DeviceResponseHandler handler) {
			EnumMap<Parameter, Object> response = new EnumMap<>(Parameter.class);
			// The caller's own Command value is echoed back, or null if data has none, so the
			// handler can match the rejection to its request.
			response.put(Parameter.Command, data.get(Parameter.Command));
			response.put(Parameter.ResponseCode, ResponseCode.Error);
			response.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
			handler.onResponse(response);
		}		
}
