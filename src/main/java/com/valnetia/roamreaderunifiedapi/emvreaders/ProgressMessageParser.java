/*
 * Turns a progress code reported by the reader, given as four hex digits, into a ProgressMessage.
 * LandiCommand inherits it and calls it for each progress notification.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

class ProgressMessageParser
{
    /**
     * Compares the whole string, ignoring case, against the codes c000 to c010 in hex order, so
     * "C00A" gives ICCErrorSwipeCard. Anything else, including a longer string carrying extra
     * bytes, gives Unknown, and a null message throws NullPointerException at the first
     * comparison.
     */
    protected ProgressMessage parseProgressMessage(String message) {

        // Stays Unknown unless one of the branches below matches.
        ProgressMessage returnMessage = ProgressMessage.Unknown;

        // Codes c000 to c002 cover card insertion and application selection, c003 to c008 cover
        // PIN entry, and later ones cover card removal, fallback and read-error prompts.
        if(message.equalsIgnoreCase("c000"))
        {
            returnMessage = ProgressMessage.CardInserted;
        }
        else if(message.equalsIgnoreCase("c001"))
        {
            returnMessage = ProgressMessage.ApplicationSelectionStarted;
        }
        else if(message.equalsIgnoreCase("c002"))
        {
            returnMessage = ProgressMessage.ApplicationSelectionCompleted;
        }
        else if(message.equalsIgnoreCase("c003"))
        {
            returnMessage = ProgressMessage.FirstPinEntryPrompt;
        }
        else if(message.equalsIgnoreCase("c004"))
        {
            returnMessage = ProgressMessage.RetrytPinEntryPrompt;
        }
        else if(message.equalsIgnoreCase("c005"))
        {
            returnMessage = ProgressMessage.LasttPinEntryPrompt;
        }
        else if(message.equalsIgnoreCase("c006"))
        {
            returnMessage = ProgressMessage.PinEntryInProgress;
        }
        else if(message.equalsIgnoreCase("c007"))
        {
            returnMessage = ProgressMessage.PinEntrySuccessful;
        }
        else if(message.equalsIgnoreCase("c008"))
        {
            returnMessage = ProgressMessage.PinEntryFailed;
        }
        else if(message.equalsIgnoreCase("c009"))
        {
            returnMessage = ProgressMessage.PleaseRemoveCard;
        }
        else if(message.equalsIgnoreCase("c00a"))
        {
            returnMessage = ProgressMessage.ICCErrorSwipeCard;
        }
        else if(message.equalsIgnoreCase("c00b"))
        {
            returnMessage = ProgressMessage.SwipeErrorReswipeMagStripe;
        }
        else if(message.equalsIgnoreCase("c00c"))
        {
            returnMessage = ProgressMessage.PleaseInsertCard;
        }
        else if(message.equalsIgnoreCase("c00d"))
        {
            returnMessage = ProgressMessage.ContactlessTransactionRevertedToContact;
        }
        else if(message.equalsIgnoreCase("c00e"))
        {
            returnMessage = ProgressMessage.MultipleContactlessCardsDetected;
        }
        else if(message.equalsIgnoreCase("c00f"))
        {
            returnMessage = ProgressMessage.CardHolderPressedCancelKey;
        }
        else if(message.equalsIgnoreCase("c010"))
        {
            returnMessage = ProgressMessage.ErrorReadingContactlessCard;
        }

        // Each lookup is logged with its input and result, whether or not it matched.
        LogUtils.write("getEnum", "getEnum::message::" + message + "::returnMessage::" + returnMessage.toString());
        return returnMessage;
    }
}
