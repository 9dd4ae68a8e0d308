/*
 * Runs one card-payment session on a Bluetooth pinpad through the unified reader API: it checks
 * pairing, configures the device, loads the session key, reads the card by EMV chip or magnetic
 * stripe, and requests online authorization, reporting each stage to the listener in intf. start()
 * gets a device manager and connects. The status handler's onConnected disables contactless, that
 * response reads device capabilities, and the serial number it returns drives startTransaction().
 * startTransaction() picks full configuration, a key-loading request or the card wait from
 * per-serial stored state; the configuration handler works through a command stack and then calls
 * startTransaction() again. Card responses reach the EMV handler, which routes them to application
 * selection, transaction data, online request, advice or stop, while the handlers, stack and
 * session fields stay on one shared instance.
 */
package com.melnenia.lib.reader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.melnenia.lib.beans.TerminalType;
import com.melnenia.lib.reader.utils.PinpadBluetoothDevice;
import com.melnenia.lib.reader.utils.rp750x.ConfiguredDevices;
import com.melnenia.lib.reader.utils.rp750x.KCVDevices;
import com.melnenia.lib.reader.utils.rp750x.RP750xHelper;
import com.melnenia.lib.utils.StringUtils;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.constants.ResponseType;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.utils.EMVTagHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Pattern;

/**
 * ридер для терминала RP750x
 */
@SuppressWarnings("FieldCanBeLocal")
public class RP750xReader extends BasePinpadReader {

	/**
	 * The single shared reader. Every session uses its fields, so the serial, KCV, AID list and
	 * handlers from one session stay in place until a later session overwrites them.
	 */
	private static final RP750xReader instance = new RP750xReader();
	protected String TAG = RP750xReader.class.getSimpleName();
	/**
	 * The same list is sent when a transaction starts and again when it completes, so both
	 * requests carry identical values.
	 */
	private static final String AUTHORIZATION_RESPONSE_CODE_LIST = "59315A3159325A3259335A333030303530313034";
	/**
	 * Created lazily once and passed to every initialize call, so every connection reports to the
	 * same callbacks.
	 */
	private DeviceStatusHandler statusHandler;
	private PinpadBluetoothDevice currentDevice;
	/**
	 * Trimmed serial from the ReadCapabilities response. It keys the ConfiguredDevices and
	 * KCVDevices lookups and is passed with every online request and completion callback.
	 */
	private String currentDeviceSerialNumber;
	private DeviceManager deviceManager;
	/**
	 * Volatile so that start() on another thread reads the most recently started stop thread.
	 */
	private volatile Thread stopThread;
	/**
	 * Set by applicationSelectionAction from the start response. getReturnedApplications and
	 * selectApplication index into it, so they need that response first.
	 */
	private List<ApplicationIdentifier> currentListOfAids;
	private DeviceResponseHandler keyLoadingResponseHandler;
	private DeviceResponseHandler contactlessResponseHandler;
	private DeviceResponseHandler configResponseHandler;
	private DeviceResponseHandler emvResponseHandler;
	/**
	 * Index of the next public key to submit. executeCommand post-increments it on each
	 * SubmitPublicKey, and the config handler compares it with the key list size to decide whether
	 * to submit again.
	 */
	private int currPublicKeyIndex = 0;
	/**
	 * Pending configuration commands, with the command being executed on top. A command is popped
	 * only after its successful response; SubmitPublicKey is popped only after its last key.
	 */
	private Stack<Command> configCommandStack = new Stack<>();
	/**
	 * Magnetic stripe data kept while the PIN is prompted, so goMSROnline can merge it with the
	 * keypad response.
	 */
	private Map<Parameter, Object> currentMSRData;
	/**
	 * Allows one DOL reconfiguration per start() call; a second DOL problem fails the session.
	 */
	private boolean triedReconfigDOL = false;
	/**
	 * KCV of the key most recently passed to loadSessionKey. It is stored for the serial only
	 * after the device accepts the key.
	 */
	private String currentKCV;

	public static RP750xReader getInstance() {
		return instance;
	}

	@Override
	public boolean needPairing() {
		// The device must appear among bonded Bluetooth devices, otherwise checkDevice asks the
		// listener for a selection.
		return true;
	}

	@Override
	public void start() {
		// A stop with transaction stop still running releases the shared manager on its own thread,
		// so it is waited for first: this session must not start on the manager it then releases.
		Thread pendingStop = stopThread;
		// The current-thread check stops start() from joining its own thread, for example when
		// called from onStop on the stop thread, which would block forever.
		if (pendingStop != null && pendingStop != Thread.currentThread()) {
			try {
				pendingStop.join();
			} catch (InterruptedException e) {
				// Restores the interrupt flag and continues starting without waiting further.
				Thread.currentThread().interrupt();
			}
		}
		// An existing manager is reused; a new one is obtained only after a stop has cleared the
		// field.
		if (deviceManager == null) {
			deviceManager = RoamReaderUnifiedAPI.getDeviceManager(DeviceType.RP750x);
		}
		// Reset so that each start gets exactly one DOL reconfiguration attempt.
		triedReconfigDOL = false;
		enableBluetooth();
		// Uses the saved device for this terminal type; if it is not among the bonded devices,
		// checkDevice clears it and requests selection.
		checkDevice(PinpadBluetoothDevice.getDevice(context, TerminalType.INGENICO_RP750X));
	}

	@Override
	public void stop(boolean withStopTransaction) {
		log("stop: " + withStopTransaction);
		if (withStopTransaction) {
			// The thread works on the manager captured at call time. The field and device are
			// cleared only after stop, cancel and release finish off the calling thread, and
			// onStop fires from that worker thread. start() waits for the thread.
			DeviceManager dm = deviceManager;
			stopThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// The stop command is sent with no handler, so its response is not awaited
					// before the cancel, initialize and release that follow.
					dm.getTransactionManager().sendCommand(getTransactionStopInputMap(), null);
					dm.getTransactionManager().cancelLastCommand();
					dm.initialize(context, null);
					dm.release();
					deviceManager = null;
					currentDevice = null;
					if (intf != null) intf.onStop();
				}
			});
			stopThread.start();

		} else {
			// If the manager was already released, release is skipped but the device is still
			// cleared and onStop still fires.
			if (deviceManager != null) {
				deviceManager.initialize(context, null);
				deviceManager.release();
				deviceManager = null;
			}
			currentDevice = null;
			if (intf != null) intf.onStop();
		}
	}

	@Override
	public void selectDevice(PinpadBluetoothDevice device) {
		checkDevice(device);
	}

	@Override
	public List<String> getReturnedApplications() {
		// Labels follow the order of currentListOfAids, so the position the user picks can be
		// passed straight to selectApplication.
		List<String> labels = new ArrayList<>();
		for (ApplicationIdentifier aid : currentListOfAids) {
			labels.add(aid.getApplicationLabel());
		}
		return labels;
	}

	@Override
	public void sendICCTransactionResult(boolean success, boolean refund, String tlv, String authCode, String authResponseCode, String issAuth, String script1, String script2) {
		// A failed or refund result sends no completion command; the listener immediately gets a
		// null tag map.
		if (!success || refund) {
			if (intf != null) intf.onICCCompleted(null, currentDeviceSerialNumber);
		} else {
			// The response comes back to the EMV handler as EMVCompleteTransaction and becomes the
			// advice map in goEMVAdvice.
			deviceManager.getTransactionManager().sendCommand(getCompleteTransactionInputMap(authCode, authResponseCode, issAuth, script1, script2), getEMVResponseHandler());
		}
	}

	@Override
	public void sendTransactionSuccessedComplete() {
		// The EMV handler answers EMVTransactionStop with stop(false) followed by
		// onTransactionSuccessful.
		executeCommand(Command.EMVTransactionStop, getEMVResponseHandler());
	}

	@Override
	public void selectApplication(int position) {
		// The position indexes the same list the labels came from; the
		// EMVFinalApplicationSelection response then leads to sendEMVTransactionDataCommand.
		deviceManager.getTransactionManager().sendCommand(getFinalApplicationSelectionInputMap(currentListOfAids.get(position)), getEMVResponseHandler());
	}

	@Override
	public void cancelSelectApplication() {
		// Goes through fail, so the reader is released synchronously and the listener gets onStop
		// and then onFail without restart.
		fail("Транзакция отменена.");
	}

	@Override
	public void loadSessionKey(String encryptedKey, String kcv, boolean afterTransaction) {
		// Stored before the command is sent so that whichever handler receives the response can
		// save it under the current serial.
		currentKCV = kcv;
		// The KCV is passed with "00" appended. When afterTransaction is true, the key-loading
		// handler only reports onKeyLoaded; otherwise the config handler stores the KCV and calls
		// startTransaction to continue the session.
		deviceManager.getConfigurationManager().loadSessionKey(1, "00010101", "00010101", encryptedKey, kcv + "00", "00000000", afterTransaction ? getKeyLoadingResponseHandler() : getConfigResponseHandler());
	}

	/**
	 * Подключается к устройству, если оно сопряжено, иначе запрашивает выбор устройства
	 */
	private void checkDevice(PinpadBluetoothDevice device) {
		// For a bonded device, activation and initialize lead to onConnected in the status
		// handler. Otherwise the saved device is cleared so the next start does not try it again.
		currentDevice = device;
		if (searchInBondedDevices(currentDevice)) {
			activateDevice(device);
			if (intf != null) intf.onConnecting(currentDevice);
		} else {
			if (currentDevice != null) {
				currentDevice = null;
				PinpadBluetoothDevice.clear(context, TerminalType.INGENICO_RP750X);
			}
			if (intf != null) intf.onDeviceSelection();
		}
	}

	/**
	 * Проверить удалось ли обнаружить устройство в списке сопряженных блютуз устройств
	 */
	private boolean searchInBondedDevices(PinpadBluetoothDevice device) {
		// Matches on MAC address, ignoring case; a null device returns false without touching the
		// adapter.
		boolean found = false;
		if (device != null) {
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
			for (BluetoothDevice bondedDevice : pairedDevices) {
				if (bondedDevice.getAddress() != null && bondedDevice.getAddress().equalsIgnoreCase(device.mac)) {
					found = true;
					break;
				}
			}
		}
		return found;

	}

	private void activateDevice(PinpadBluetoothDevice device) {
		// The device is activated before initialize, which registers the status handler whose
		// onConnected continues the session.
		deviceManager.getConfigurationManager().activateDevice(convertDevice(device));
		deviceManager.initialize(context, getStatusHandler());
	}

	private void fail(String message) {
		fail(message, false);
	}

	private void fail(String message, boolean restart) {
		// stop(false) runs synchronously, so the listener receives onStop before onFail.
		stop(false);
		if (intf != null) intf.onFail(message, restart);
	}

	private void tryConfigureDol() {
		// The flag is set before dolConfigure runs, so a DOL error during or after that
		// reconfiguration ends the session instead of looping.
		if (triedReconfigDOL) {
			fail("Не удалось настроить терминал. Попробуйте еще раз, либо обновите приложение.");
		} else {
			triedReconfigDOL = true;
			dolConfigure();
		}
	}

	/**
	 * A response without an application identifier is treated as a DOL problem and starts the
	 * one-time reconfiguration.
	 */
	private void sendEMVTransactionDataCommand(Map<Parameter, Object> data) {
		if (deviceManager != null) {
			String aid = (String) data.get(Parameter.ApplicationIdentifier);
			if (aid == null) {
				tryConfigureDol();
			} else {

				// Prefixes are tested from top to bottom and the first match wins; for example,
				// "A0000000031010" selects VISA. Anything unmatched becomes OTHER.
				PaymentSystem paymentSystem = aid.startsWith("A000000003") ? PaymentSystem.VISA :
						aid.startsWith("A000000004") ? PaymentSystem.MASTERCARD :
								aid.startsWith("A0000006501010") || aid.startsWith("FF204346540200") ? PaymentSystem.GOLD_CROWN :
										aid.startsWith("A0000006502010") ? PaymentSystem.GOLD_CROWN_BASE :
												aid.startsWith("A000000333") ? PaymentSystem.UNION_PAY :
														aid.startsWith("A000000658") ? PaymentSystem.MIR :
																PaymentSystem.OTHER;
				deviceManager.getTransactionManager().sendCommand(getTransactionDataInputMap(paymentSystem), getEMVResponseHandler());
			}
		}
	}

	private void goEMVOnline(Map<Parameter, Object> data) {
		String cvm = (String) data.get(Parameter.CVMOUTresult);
		// Reads the first byte of the CVM result as hex. For example, "1E0300" gives 0x1E: bit
		// 0x02 is set, so sign is true, and bits 0x04 and 0x08 are set, so pin is true.
		int cvm1 = (int) Long.parseLong(cvm.substring(0, 2), 16);
		boolean sign = (cvm1 & 0x02) == 0x02;
		boolean pin = ((cvm1 & 0x04) == 0x04) || ((cvm1 & 0x08) == 0x08);
		Map<String, String> map = new HashMap<>();
		for (Map.Entry<Parameter, Object> se : data.entrySet()) {
			// !sign is passed to the helper, so the tag mapping depends on whether a signature is
			// required; parameters the helper maps to null are dropped.
			String key = RP750xHelper.tlvNameToTag(se.getKey(), !sign);
			if (key != null) {
				map.put(key, (String) se.getValue());
			}
		}
		// The stored KCV for the current serial goes with the request so the listener knows which
		// session key was used.
		if (intf != null)
			intf.onOnlineRequest(map, currentDeviceSerialNumber, KCVDevices.get(context, currentDeviceSerialNumber), TransactionMethod.ICC, sign, pin);
	}

	private void goEMVAdvice(Map<Parameter, Object> data) {
		Map<String, String> map = new HashMap<>();
		for (Map.Entry<Parameter, Object> se : data.entrySet()) {
			// Uses the helper's separate advice mapping; unmapped parameters are left out.
			String key = RP750xHelper.tlvNameToTagAdvice(se.getKey());
			if (key != null) {
				map.put(key, (String) se.getValue());
			}
		}
		if (intf != null) intf.onICCCompleted(map, currentDeviceSerialNumber);
	}

	private void goMSROnline(Map<Parameter, Object> data) {
		// The keypad response is converted first, and putAll with the stored stripe data then
		// overwrites any tag that both contain.
		Map<String, String> map = convertMagneticDataMap(data);
		map.putAll(convertMagneticDataMap(currentMSRData));
		// Set to "1" because this path is reached only through the PIN prompt started in
		// magneticStripeAction.
		map.put("PinEntered", "1");
		if (intf != null)
			intf.onOnlineRequest(map, currentDeviceSerialNumber, KCVDevices.get(context, currentDeviceSerialNumber), TransactionMethod.MCR, false, true);
	}

	private Map<String, String> convertMagneticDataMap(Map<Parameter, Object> data) {
		Map<String, String> map = new HashMap<>();
		for (Map.Entry<Parameter, Object> se : data.entrySet()) {
			log("magnetic data parameter: " + se.getKey());
			// Parameters without a magnetic tag mapping are dropped; each key is logged before
			// mapping.
			String key = RP750xHelper.tlvNameToTagMagnetic(se.getKey(), false);
			if (key != null) {
				map.put(key, (String) se.getValue());
			}
		}
		return map;
	}

	private String hexToAscii(String hexStr) {
		StringBuilder output = new StringBuilder();
		// Two hex digits make one char, so the input must have even length; for example, "4142"
		// becomes "AB".
		for (int i = 0; i < hexStr.length(); i += 2) {
			String str = hexStr.substring(i, i + 2);
			output.append((char) Integer.parseInt(str, 16));
		}
		return output.toString();
	}

	private void magneticStripeAction(Map<Parameter, Object> data) {
		// Track 2 arrives hex-encoded and is converted so the regex can see the separator and
		// digits. The regex skips to the first '=', passes four digits and tests the next digit,
		// so "…=2512201…" matches on 2.
		String trackData = hexToAscii((String) data.get(Parameter.Track2Data));
		// сервисный код 2xx/6xx означает, что требуется ввод PIN
		boolean needPin = Pattern.compile("[^=]+=\\d{4}[26]").matcher(trackData).find();
		if (needPin) {
			// Kept so goMSROnline can add the stripe data to the keypad response.
			currentMSRData = data;
			String last4NumberPan = (String) data.get(Parameter.Last4PANDigits);
			// The prompt's response goes to the EMV handler field, which already exists because
			// the start response arrived through it; it comes back as KeyPadControl.
			deviceManager.getConfigurationManager().getKeypadControl().promptPinMasterSessionKeyWithEncryptedPAN(LanguageCode.ENGLISH, "00", "00010001", last4NumberPan, false, 12800, emvResponseHandler);
		} else {
			Map<String, String> map = convertMagneticDataMap(data);
			// Without a PIN the request carries PinEntered "0" with sign true and pin false.
			map.put("PinEntered", "0");
			if (intf != null)
				intf.onOnlineRequest(map, currentDeviceSerialNumber, KCVDevices.get(context, currentDeviceSerialNumber), TransactionMethod.MCR, true, false);
		}
	}

	private void applicationSelectionAction(Map<Parameter, Object> data) {
		// With several AIDs the listener chooses through getReturnedApplications and
		// selectApplication, a single AID is selected automatically, and an empty list fails the
		// transaction.
		currentListOfAids = (List<ApplicationIdentifier>) data.get(Parameter.ListOfApplicationIdentifiers);
		if (currentListOfAids.size() > 1) {
			if (intf != null) intf.onApplicationSelection();
		} else if (currentListOfAids.size() == 1) {
			selectApplication(0);
		} else {
			fail("Транзакция отклонена. На карте отсутствуют приложения.");
		}
	}

	private void startTransaction() {
		if (deviceManager != null) {
			// The timeout is set before any configuration, key or card command that the following
			// branches send.
			deviceManager.getConfigurationManager().setCommandTimeout(10);
			// Called before the configured set is read, so the lookup below sees whatever this
			// call changes.
			ConfiguredDevices.checkForceClear(context);
			// An unconfigured serial goes through full configuration, whose last step calls
			// startTransaction again, and that call reaches the key check.
			if (!ConfiguredDevices.get(context).contains(currentDeviceSerialNumber)) {
				fullConfigure();
			} else {
				// Without a stored KCV the listener is asked for a key; loadSessionKey with
				// afterTransaction false resumes here through the config handler.
				if (KCVDevices.get(context, currentDeviceSerialNumber) == null) {
					if (intf != null) intf.onSessionKeyLoadingRequest(currentDeviceSerialNumber);
				} else {
					// Настраиваем протокол эмв транзакции
					deviceManager.getConfigurationManager().setExpectedAmountDOL(RP750xHelper.getAmountDOLList());
					deviceManager.getConfigurationManager().setExpectedOnlineDOL(RP750xHelper.getOnlineDOLList());
					deviceManager.getConfigurationManager().setExpectedResponseDOL(RP750xHelper.getResponseDOLList());
					// The listener is told to wait for a card before the start command is sent;
					// the response arrives in the EMV handler.
					if (intf != null) intf.onWaitCard();
					executeCommand(Command.EMVStartTransaction, getEMVResponseHandler());
				}
			}
		}
	}

	private void fullConfigure() {
		if (intf != null) intf.onConfiguring();
		// The stack is rebuilt and only its top is executed here; the config handler pops it and
		// runs each following command.
		initConfigCommandStack();
		executeCommand(configCommandStack.peek(), getConfigResponseHandler());
	}

	private void dolConfigure() {
		if (intf != null) intf.onConfiguring();
		// Only the three DOL commands are pushed; the amount DOL runs first.
		initConfigDOLCommandStack();
		executeCommand(configCommandStack.peek(), getConfigResponseHandler());
	}

	private DeviceStatusHandler getStatusHandler() {
		if (statusHandler == null) {
			statusHandler = new DeviceStatusHandler() {

				@Override
				public void onConnected() {
					log("onConnected");
					// The device is saved as the selected terminal only after the connection
					// succeeds.
					currentDevice.save(context, TerminalType.INGENICO_RP750X);
					// First link of the chain: the contactless response asks for capabilities, and
					// the capabilities response provides the serial.
					deviceManager.getConfigurationManager().disableContactless(getContactlessResponseHandler());
				}

				@Override
				public void onDisconnected() {
					log("onDisconnected");
				}

				@Override
				public void onError(String s) {
					log("onError: " + s);
					// Any status error fails the session with the restart flag set.
					fail("Требуется перезапуск приложения. Нажмите ОК для продолжения.", true);
				}
			};
		}
		return statusHandler;
	}

	private DeviceResponseHandler getKeyLoadingResponseHandler() {
		if (keyLoadingResponseHandler == null) {
			keyLoadingResponseHandler = new DeviceResponseHandler() {
				@Override
				public void onResponse(Map<Parameter, Object> input) {
					log("getKeyLoadingResponseHandler onResponse: " + RP750xHelper.parametersMapToString(input));
					// Any response code other than Error, including a missing one, counts as
					// success and stores the KCV.
					ResponseCode responseCode = (ResponseCode) input.get(Parameter.ResponseCode);
					if (responseCode == ResponseCode.Error) {
						if (intf != null) intf.onKeyLoaded(false);
					} else {
						KCVDevices.put(context, currentDeviceSerialNumber, currentKCV);
						if (intf != null) intf.onKeyLoaded(true);
					}
				}

				@Override
				public void onProgress(ProgressMessage progressMessage, String s) {
					log("getConfigResponseHandler onProgress: " + progressMessage + " // " + s);
				}
			};
		}
		return keyLoadingResponseHandler;
	}

	private DeviceResponseHandler getContactlessResponseHandler() {
		if (contactlessResponseHandler == null) {
			contactlessResponseHandler = new DeviceResponseHandler() {
				@Override
				public void onResponse(Map<Parameter, Object> input) {
					log("getContactlessResponseHandler onResponse: " + RP750xHelper.parametersMapToString(input));
					// The manager may have been released by a stop before this response arrived,
					// so the capabilities request is skipped then.
					if (deviceManager != null) {
						deviceManager.getConfigurationManager().getDeviceCapabilities(getConfigResponseHandler());
					}
				}

				@Override
				public void onProgress(ProgressMessage progressMessage, String s) {
					log("getContactlessResponseHandler onProgress: " + progressMessage + " // " + s);
				}
			};
		}
		return contactlessResponseHandler;
	}

	private DeviceResponseHandler getConfigResponseHandler() {
		if (configResponseHandler == null) {
			configResponseHandler = new DeviceResponseHandler() {
				@Override
				public void onResponse(Map<Parameter, Object> input) {
					log("getConfigResponseHandler onResponse: " + RP750xHelper.parametersMapToString(input));
					// Each response names the command it answers, which selects the branch below.
					Command command = (Command) input.get(Parameter.Command);
					ResponseCode responseCode = (ResponseCode) input.get(Parameter.ResponseCode);
					// An error on any step fails the session and leaves the rest of the stack
					// unexecuted.
					if (responseCode == ResponseCode.Error) {
						fail("Ошибка обработки команды.");
					} else {
						switch (command) {
							case LoadSessionKey:
								KCVDevices.put(context, currentDeviceSerialNumber, currentKCV);
								startTransaction();
								break;
							case SubmitPublicKey:
								// The index was already advanced by executeCommand. With three
								// keys, submits leave it at 1, 2 and 3, and at 3 the command is
								// popped.
								if (currPublicKeyIndex < RP750xHelper.getPublicKeyList().size()) {
									executeCommand(configCommandStack.peek(), this);
								} else {
									configCommandStack.pop();
									// The serial is marked configured after the last key, before
									// the remaining interface and DOL commands run.
									Set<String> devices = ConfiguredDevices.get(context);
									devices.add(currentDeviceSerialNumber);
									ConfiguredDevices.put(context, devices);
									if (!configCommandStack.isEmpty()) {
										executeCommand(configCommandStack.peek(), this);
									} else {
										startTransaction();
									}
								}
								break;
							case ReadCapabilities:
								String serial = (String) input.get(Parameter.InterfaceDeviceSerialNumber);
								if (serial != null) {
									// Trimmed before it is used as the storage key, so surrounding
									// spaces from the device do not create separate entries.
									currentDeviceSerialNumber = serial.trim();
									startTransaction();
								} else {
									fail("Не удалось получить серийный номер терминала. Попробуйте еще раз.");
								}
								break;
							default:
								// The other commands need one response each; when the stack
								// empties, startTransaction resumes, which after a DOL-only
								// reconfiguration starts the card wait again.
								configCommandStack.pop();
								if (!configCommandStack.isEmpty()) {
									executeCommand(configCommandStack.peek(), this);
								} else {
									startTransaction();
								}
								break;
						}
					}
				}

				@Override
				public void onProgress(ProgressMessage progressMessage, String s) {
					log("getConfigResponseHandler onProgress: " + progressMessage + " // " + s);
				}
			};
		}
		return configResponseHandler;
	}

	private DeviceResponseHandler getEMVResponseHandler() {
		if (emvResponseHandler == null) {
			emvResponseHandler = new DeviceResponseHandler() {
				@Override
				public void onResponse(Map<Parameter, Object> input) {
					log("getEMVResponseHandler onResponse: /n" + RP750xHelper.parametersMapToString(input));
					Command command = (Command) input.get(Parameter.Command);
					ResponseCode responseCode = (ResponseCode) input.get(Parameter.ResponseCode);
					ResponseType responseType = (ResponseType) input.get(Parameter.ResponseType);
					ErrorCode errorCode = (ErrorCode) input.get(Parameter.ErrorCode);
					// InvalidCommandResponse on start or data triggers the one-time DOL
					// reconfiguration and skips the rest. On completion it clears the configured
					// mark so the next start reconfigures fully, and handling then continues
					// below.
					if (errorCode == ErrorCode.InvalidCommandResponse) {
						if (command == Command.EMVStartTransaction || command == Command.EMVTransactionData) {
							tryConfigureDol();
							return;
						} else if (command == Command.EMVCompleteTransaction) {
							ConfiguredDevices.clearDevice(context, currentDeviceSerialNumber);
						}
					}
					// A start response with no error code is not treated as a failure below, even
					// when its response code is Error.
					boolean start = command == Command.EMVStartTransaction && errorCode == null;
					if (responseCode == ResponseCode.Error && (command == Command.EMVTransactionData || command == Command.EMVStartTransaction) && errorCode != null && errorCode == ErrorCode.CommandCancelledUponReceiptOfACancelWaitCommand) {
						fail("Транзакция отменена пользователем.");
					} else if (responseCode == ResponseCode.Error && command != Command.EMVTransactionData && command != Command.EMVTransactionStop && !start) {
						// On TimeoutExpired the start command is sent again, so the card wait
						// repeats until a card is read or another error occurs.
						if (command == Command.EMVStartTransaction && errorCode != null && errorCode == ErrorCode.TimeoutExpired) {
							executeCommand(Command.EMVStartTransaction, this);
						} else {
							fail("Не удалось обработать команду.");
						}
					} else {
						switch (command) {
							case EMVStartTransaction:
								// The start response type picks the path: stripe data, chip amount
								// DOL, or an AID list for selection.
								if (responseType == ResponseType.MAGNETIC_CARD_DATA) {
									if (intf != null) intf.onCardDetected();
									magneticStripeAction(input);
								} else if (responseType == ResponseType.CONTACT_AMOUNT_DOL) {
									if (intf != null) intf.onCardDetected();
									sendEMVTransactionDataCommand(input);
								} else if (responseType == ResponseType.LIST_OF_AIDS) {
									applicationSelectionAction(input);
								} else {
									fail("Транзакция отклонена.");
								}
								break;
							case EMVFinalApplicationSelection:
								sendEMVTransactionDataCommand(input);
								break;
							case EMVTransactionData:
								// Only an online DOL response whose CID is ARQC goes online; the
								// listed other CIDs decline, and any unlisted value does nothing.
								if (responseType != null && responseType.equals(ResponseType.CONTACT_ONLINE_DOL)) {
									String cryptogramInformationData = (String) input.get(Parameter.CryptogramInformationData);
									if (cryptogramInformationData != null) {
										EMVTagHelper.CryptogramInformationData masterCID = EMVTagHelper.getCryptogramInformationDataEnum(cryptogramInformationData);
										switch (masterCID) {
											case ARQC:
												goEMVOnline(input);
												break;
											case TC:
											case AAC:
											case RFU:
											case INVALID:
												fail("Транзакция отклонена.");
												break;
											default:
												break;
										}
									} else {
										fail("Транзакция отклонена.");
									}
								} else {
									fail("Транзакция отклонена.");
								}
								break;
							case EMVCompleteTransaction:
								goEMVAdvice(input);
								break;
							case EMVTransactionStop:
								// The reader is stopped before success is reported, so onStop
								// reaches the listener first.
								stop(false);
								if (intf != null) intf.onTransactionSuccessful();
								break;
							case KeyPadControl:
								// KeyPadControl comes only from the PIN prompt in
								// magneticStripeAction.
								goMSROnline(input);
								break;
							default:
								break;
						}
					}
				}

				@Override
				public void onProgress(ProgressMessage progressMessage, String s) {
					log("getEMVResponseHandler onProgress: " + progressMessage + " // " + s);
				}
			};
		}
		return emvResponseHandler;
	}

	private void executeCommand(Command command, DeviceResponseHandler responseHandler) {
		// Commands not listed here do nothing, so the configuration stack may hold only the listed
		// ones.
		switch (command) {
			case ClearAIDsList:
				deviceManager.getConfigurationManager().clearAIDSList(responseHandler);
				break;
			case SubmitAIDsList:
				deviceManager.getConfigurationManager().submitAIDList(RP750xHelper.getAidsSet(), responseHandler);
				break;
			case ClearPublicKeys:
				deviceManager.getConfigurationManager().clearPublicKeys(responseHandler);
				break;
			case SubmitPublicKey:
				// The post-increment means the next SubmitPublicKey sends the following key.
				deviceManager.getConfigurationManager().submitPublicKey(RP750xHelper.getPublicKeyList().get(currPublicKeyIndex++), responseHandler);
				break;
			case ConfigureAmountDOLData:
				deviceManager.getConfigurationManager().setAmountDOL(RP750xHelper.getAmountDOLList(), responseHandler);
				break;
			case ConfigureOnlineDOLData:
				deviceManager.getConfigurationManager().setOnlineDOL(RP750xHelper.getOnlineDOLList(), responseHandler);
				break;
			case ConfigureResponseDOLData:
				deviceManager.getConfigurationManager().setResponseDOL(RP750xHelper.getResponseDOLList(), responseHandler);
				break;
			case ConfigureUserInterfaceOptions:
				deviceManager.getConfigurationManager().setUserInterfaceOptions(30, LanguageCode.ENGLISH, (byte) 0x01, (byte) 0x01, responseHandler);
				break;
			case EMVStartTransaction:
				deviceManager.getTransactionManager().sendCommand(getStartTransactionInputMap(), responseHandler);
				break;
			case EMVTransactionStop:
				deviceManager.getTransactionManager().sendCommand(getTransactionStopInputMap(), responseHandler);
				break;
			case GenerateBeep:
				deviceManager.getConfigurationManager().generateBeep(responseHandler);
				break;
			default:
				break;
		}
	}

	private void initConfigCommandStack() {
		// Clearing drops leftovers from a failed run, and resetting the index starts submission
		// from the first key.
		configCommandStack.clear();
		currPublicKeyIndex = 0;
		configCommandStack.push(Command.ConfigureResponseDOLData);
		configCommandStack.push(Command.ConfigureOnlineDOLData);
		configCommandStack.push(Command.ConfigureAmountDOLData);
		configCommandStack.push(Command.ConfigureUserInterfaceOptions);
		configCommandStack.push(Command.SubmitPublicKey);
		configCommandStack.push(Command.SubmitAIDsList);
		configCommandStack.push(Command.ClearPublicKeys);
		configCommandStack.push(Command.ClearAIDsList);
	}

	private void initConfigDOLCommandStack() {
		// currPublicKeyIndex is left as it is because no SubmitPublicKey is pushed.
		configCommandStack.clear();
		configCommandStack.push(Command.ConfigureResponseDOLData);
		configCommandStack.push(Command.ConfigureOnlineDOLData);
		configCommandStack.push(Command.ConfigureAmountDOLData);
	}

	private Map<Parameter, Object> getStartTransactionInputMap() {
		// New formatters are made on each call, so date and time are taken from the current moment
		// in the default time zone.
		SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd");
		EnumMap<Parameter, Object> inputMap = new EnumMap<>(Parameter.class);
		inputMap.put(Parameter.Command, Command.EMVStartTransaction);
		inputMap.put(Parameter.TransactionCurrencyCode, "0643");
		inputMap.put(Parameter.TransactionType, "00");
		// The listener's amount is converted by the helper; intf is dereferenced here without a
		// null check.
		inputMap.put(Parameter.AmountAuthorizedNumeric, RP750xHelper.convertAmount(intf.getAmount()));
		inputMap.put(Parameter.AmountOtherNumeric, "000000000000");
		inputMap.put(Parameter.TerminalCountryCode, "0643");
		inputMap.put(Parameter.DefaultValueForDDOL, "9F3704");
		inputMap.put(Parameter.AuthorizationResponseCodeList, AUTHORIZATION_RESPONSE_CODE_LIST);
		inputMap.put(Parameter.TransactionTime, timeFormat.format(new Date()));
		inputMap.put(Parameter.POSEntryMode, "05");
		inputMap.put(Parameter.MerchantCategoryCode, "0000");
		inputMap.put(Parameter.TerminalIdentification, "0000000000000008");
		// The transaction number is passed to StringUtils.fromInt with a width of 8.
		inputMap.put(Parameter.TransactionSequenceCounter, StringUtils.fromInt(getTransactionNumber(), 8));
		inputMap.put(Parameter.TransactionDate, dateFormat.format(new Date()));
		inputMap.put(Parameter.TerminalCapabilities, RP750xHelper.getTerminalCapabilities(context));
		inputMap.put(Parameter.TerminalType, "22");
		inputMap.put(Parameter.AdditionalTerminalCapabilities, "6000A0A001");
		return inputMap;
	}

	private Map<Parameter, Object> getTransactionDataInputMap(PaymentSystem ps) {
		EnumMap<Parameter, Object> inputMap = new EnumMap<>(Parameter.class);
		inputMap.put(Parameter.Command, Command.EMVTransactionData);
		inputMap.put(Parameter.TerminalFloorLimit, "00000000");
		inputMap.put(Parameter.ThresholdValue, "00000000");
		inputMap.put(Parameter.TargetPercentage, ps == PaymentSystem.UNION_PAY ? "99" : "00"); // 99 for unionpay
		inputMap.put(Parameter.Maximumtargetpercentage, ps == PaymentSystem.UNION_PAY ? "99" : "00"); // 99 for unionpay
		inputMap.put(Parameter.OnlinePINBlockFormat, "00");
		inputMap.put(Parameter.OnlinePINBlockKeyLocator, "00010101");
		// The chosen payment system is logged before its terminal action codes are added.
		log("ps: " + ps.name());
		switch (ps) {
			case VISA: {
				inputMap.put(Parameter.TerminalActionCodeDefault, "DC4000A800");
				inputMap.put(Parameter.TerminalActionCodeDenial, "0010000000");
				inputMap.put(Parameter.TerminalActionCodeOnline, "DC4004F800");
				break;
			}
			case MASTERCARD: {
				inputMap.put(Parameter.TerminalActionCodeDefault, "F85080A000");
				inputMap.put(Parameter.TerminalActionCodeDenial, "0000000000");
				inputMap.put(Parameter.TerminalActionCodeOnline, "F85080F800 ");
				break;
			}
			case GOLD_CROWN: {
				inputMap.put(Parameter.TerminalActionCodeDefault, "D84000A800");
				inputMap.put(Parameter.TerminalActionCodeDenial, "0010000000");
				inputMap.put(Parameter.TerminalActionCodeOnline, "D84000F800");
				break;
			}
			case GOLD_CROWN_BASE: {
				inputMap.put(Parameter.TerminalActionCodeDefault, "BC70BCA000");
				inputMap.put(Parameter.TerminalActionCodeDenial, "0400180000");
				inputMap.put(Parameter.TerminalActionCodeOnline, "BC70A4F800");
				break;
			}
			case UNION_PAY: {
				inputMap.put(Parameter.TerminalActionCodeDefault, "D84000A800");
				inputMap.put(Parameter.TerminalActionCodeDenial, "0010000000");
				inputMap.put(Parameter.TerminalActionCodeOnline, "D84004F800");
				break;
			}
			case MIR: {
				inputMap.put(Parameter.TerminalActionCodeDefault, "BC40ACF800");
				inputMap.put(Parameter.TerminalActionCodeDenial, "0010000000");
				inputMap.put(Parameter.TerminalActionCodeOnline, "BC40ACF800");
				break;
			}
			case OTHER: {
				inputMap.put(Parameter.TerminalActionCodeDefault, "0000000000");
				inputMap.put(Parameter.TerminalActionCodeDenial, "0000000000");
				inputMap.put(Parameter.TerminalActionCodeOnline, "0000000000");
				break;
			}
		}
		return inputMap;
	}

	private Map<Parameter, Object> getCompleteTransactionInputMap(String authCode, String authResponseCode, String issAuth, String script1, String script2) {
		EnumMap<Parameter, Object> inputMap = new EnumMap<>(Parameter.class);
		inputMap.put(Parameter.Command, Command.EMVCompleteTransaction);
		// Completion is always sent with this fixed online result, because it is reached only from
		// a successful non-refund result.
		inputMap.put(Parameter.ResultofOnlineProcess, "01");
		// authCode and authResponseCode must be non-null here, while the script and issuer data fields are
		// optional.
		inputMap.put(Parameter.AuthorizationCode, authCode.toUpperCase(Locale.ENGLISH));
		inputMap.put(Parameter.AuthorizationResponseCode, authResponseCode.toUpperCase(Locale.ENGLISH));
		inputMap.put(Parameter.AuthorizationResponseCodeList, AUTHORIZATION_RESPONSE_CODE_LIST);
		// Optional issuer fields are added only when present, upper-cased with the English locale
		// so the device locale does not change their case.
		if (script1 != null) {
			inputMap.put(Parameter.IssuerScript1, script1.toUpperCase(Locale.ENGLISH));
		}
		if (script2 != null) {
			inputMap.put(Parameter.IssuerScript2, script2.toUpperCase(Locale.ENGLISH));
		}
		if (issAuth != null) {
			inputMap.put(Parameter.IssuerAuthenticationData, issAuth.toUpperCase(Locale.ENGLISH));
		}
		log("getCompleteTransactionInputMap request: /n" + RP750xHelper.parametersMapToString(inputMap));
		return inputMap;
	}

	private Map<Parameter, Object> getTransactionStopInputMap() {
		EnumMap<Parameter, Object> inputMap = new EnumMap<>(Parameter.class);
		inputMap.put(Parameter.Command, Command.EMVTransactionStop);
		return inputMap;
	}

	private Map<Parameter, Object> getFinalApplicationSelectionInputMap(ApplicationIdentifier applicationIdentifier) {
		EnumMap<Parameter, Object> inputMap = new EnumMap<>(Parameter.class);
		inputMap.put(Parameter.Command, Command.EMVFinalApplicationSelection);
		// Only the chosen identifier's AID is sent; the device continues with that application.
		inputMap.put(Parameter.ApplicationIdentifier, applicationIdentifier.getAID());
		return inputMap;
	}

	private Device convertDevice(PinpadBluetoothDevice device) {
		// The API device is built from the saved name and MAC, always as a Bluetooth RP750x.
		return new Device(DeviceType.RP750x, CommunicationType.Bluetooth, device.name, device.mac);
	}

	/**
	 * Chosen from the AID prefix; it sets the target percentages and terminal action codes sent
	 * with the transaction data.
	 */
	private enum PaymentSystem {
		VISA,
		MASTERCARD,
		GOLD_CROWN,
		GOLD_CROWN_BASE,
		UNION_PAY,
		OTHER, MIR
	}
}
