/*
 * Wraps one reader command, given as hex text, and runs it through the communication manager,
 * turning the manager's callbacks into CommandCallback calls. openAndSend checks the data and the
 * connection and optionally opens the device. sendHexCommand then strips spaces and converts the
 * text to bytes, and exchange hands them over with this object as the listener. Replies are split
 * by LandiResponse into data and status, and progress bytes are mapped by the inherited parser.
 * The callback field is set only in exchange, so the listener methods rely on a send having
 * started first.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.List;

class LandiCommand extends ProgressMessageParser implements CommunicationCallBack {
    private Command command;
    private String commandData;
    private CommandCallback callback;
    private int timeoutMillis = 20000;


    /**
     * timeout is in seconds: 30 becomes 30000 ms for exchangeData, replacing the 20000 default.
     */
    LandiCommand(Command command, String commandData, int timeout) {
        this.command = command;
        this.commandData = commandData;
        timeoutMillis = timeout * 1000;
    }


    /**
     * Reports InvalidParameters for null commandData, and CardReaderNotConnected when the manager
     * is missing or not connected or openDevice returns non-zero; nothing is sent in those cases.
     * With openDevice true, the device is opened with address and connectionCallBack first.
     */
    void openAndSend(boolean openDevice, CommunicationManagerBase communicationManager, String address, CommunicationCallBack connectionCallBack, CommandCallback callback)
    {
        if(commandData == null )
        {
            callback.onError(getCommand(), ErrorCode.InvalidParameters, "", null);
            return;
        }

        if(communicationManager==null || !communicationManager.isConnected())
        {
            callback.onError(getCommand(), ErrorCode.CardReaderNotConnected, "", null);
        }
        else
        {
            if(openDevice)
            {
                LogUtils.write("LandiCommand","openDevice::" + openDevice);
                int result = communicationManager.openDevice(address, connectionCallBack);
                if(result != 0)
                {
                    callback.onError(getCommand(), ErrorCode.CardReaderNotConnected, "", null);
                }
                else
                {
                    sendHexCommand(commandData, communicationManager, callback);
                }
            }
            else
            {
                sendHexCommand(commandData, communicationManager, callback);
            }
        }
    }

    public Command getCommand() {
        return command;
    }

    @Override
    public void onError(int errorCode, String msg) {
        LogUtils.write("LandiCommand","onError::msgInt::" + errorCode +"::msg::" + msg);
        // The manager's integer code is mapped through ErrorCode.getEnum.
        callback.onError(getCommand(), ErrorCode.getEnum(errorCode), msg, null);
    }

    @Override
    public void onReceive(byte[] data) {
        LogUtils.write("LandiCommand","onReceive::data::" + ByteUtil.bytesToHex(data));
        // A reply of fewer than two bytes makes LandiResponse throw. That and any other exception
        // here, including one from the callback, is reported as InvalidCommandResponse.
        try {
            LandiResponse landiResponse = new LandiResponse(data);
            // Only status 9000 counts as success; otherwise the status text and any data bytes
            // before it go to onError.
            if(landiResponse.isSuccess())
            {
                callback.onReceive(getCommand(), landiResponse.getData());
            }
            else
            {
                callback.onError(getCommand(), landiResponse.getErrorCode(), "Error Message: " + landiResponse.getStatus(), landiResponse.getData());
            }

        } catch (Exception e) {
            LogUtils.write("LandiCommand",e);
            callback.onError(getCommand(), ErrorCode.InvalidCommandResponse, "received empty response", null);
        }

    }

    @Override
    public void onSendOK() {
        LogUtils.write("LandiCommand", "Send OK");
    }


    @Override
    public void onTimeout() {
        callback.onTimeout(getCommand(), "Timeout exceeded");
    }

    private void exchange(List<Byte> commandBytes, CommunicationManagerBase commManager, CommandCallback callback) {

        if (commManager != null) {
            this.callback = callback;
            // This object becomes the listener, so the reply comes back through onReceive,
            // onError, onTimeout or onProgress.
            int exchangeResult = commManager.exchangeData(commandBytes, timeoutMillis, this);

            // A non-zero result from exchangeData is reported as a DeviceBusy progress message,
            // not as an error.
            if(exchangeResult != 0)
            {
                this.callback.onProgress(this.command, ProgressMessage.DeviceBusy, null);
            }
        }
    }


    private void sendHexCommand(String commandHex, CommunicationManagerBase commManager, CommandCallback callback) {

        // The callback sees the command text as given, spaces included.
        callback.onSend(getCommand(), commandHex);


        // Spaces are removed because hexToBytes rejects any non-hex character: "A0 01" becomes
        // "A001", then the bytes A0 01.
        final String cleanedCommand = commandHex.replaceAll(" ", "");

        exchange(ByteUtil.hexToBytes(cleanedCommand), commManager, callback);
    }


    @Override
    public String toString() {
        return command.toString();
    }

    /**
     * Two commands are equal when their Command matches; data and timeout are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        LandiCommand other = (LandiCommand) obj;
        if (getCommand() != other.getCommand())
            return false;
        return true;
    }

    @Override
    public void onProgress(byte[] data) {

        // Progress bytes become uppercase hex, so C0 03 gives "C003", which the parser maps to
        // FirstPinEntryPrompt.
        final String progress = ByteUtil.bytesToHex(data);

        LogUtils.write("LandiCommand","onProgress: " + progress);

        callback.onProgress(this.command, parseProgressMessage(progress),progress);
    }

}
