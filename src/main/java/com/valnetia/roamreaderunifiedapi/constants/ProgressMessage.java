package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Progress reported while a command runs. The names from CardInserted to
 * ErrorReadingContactlessCard match reader progress codes C000 to C010.
 */
public enum ProgressMessage {
    Unknown,
    CommandSent,
    DeviceBusy,
    PleaseInsertCard,
    CardInserted,
    ApplicationSelectionStarted,
    ApplicationSelectionCompleted,
    FirstPinEntryPrompt,
    RetrytPinEntryPrompt,
    LasttPinEntryPrompt,
    PinEntryInProgress,
    PinEntrySuccessful,
    PinEntryFailed,
    PleaseRemoveCard,
    ICCErrorSwipeCard,
    SwipeErrorReswipeMagStripe,
    ContactlessTransactionRevertedToContact,
    MultipleContactlessCardsDetected,
    CardHolderPressedCancelKey,
    ErrorReadingContactlessCard,
    /**
     * These three, like the four before CardInserted, fall outside the run that matches reader
     * progress codes.
     */
    WaitingforCardSwipe,
    SwipeDetected,
    UpdatingFirmware
}
