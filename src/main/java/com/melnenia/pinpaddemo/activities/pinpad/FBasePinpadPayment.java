/*
 * Drives one pinpad card payment from the screen. show() starts a transaction through the
 * MelneNiaApi pinpad, using parameters from getPaymentParams() and a callback from
 * getPaymentModelCallback(). The SDK then reports each stage through that callback, which either
 * updates the title text or hands control to the host through PinpadPaymentIntf for device choice,
 * signature, stop, success or error. On success the result is stored in TestData fields before
 * next() reports it, and every error path shows a dialog whose dismissal calls exit(). The host
 * must call setIntf before show(), since several callbacks use the listener without a null check.
 */
package com.melnenia.pinpaddemo.activities.pinpad;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import com.melnenia.lib.MelneNiaApi;
import com.melnenia.lib.MelneNiaException;
import com.melnenia.lib.TransactionResult;
import com.melnenia.lib.models.PinpadPaymentModelIntf;
import com.melnenia.lib.reader.utils.PinpadBluetoothDevice;
import com.melnenia.lib.reader.utils.drd50.UiHelper;
import com.melnenia.lib.rest.params.PaymentParams;
import com.melnenia.pinpaddemo.R;
import com.melnenia.pinpaddemo.TestData;
import com.melnenia.pinpaddemo.activities.base.BaseFragment;
import com.melnenia.pinpaddemo.utils.UIUtilsHelper;

import java.util.List;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment
public abstract class FBasePinpadPayment extends BaseFragment
{
    /**
     * Listener the host supplies through setIntf; onSuccess is reached only via next() and onError
     * only via exit(), while the others come straight from callback stages.
     */
    public interface PinpadPaymentIntf
    {
        void onShowBluetoothSelect(boolean needPairing);

        void onShowSignature();

        void onStop();

        void onSuccess();

        void onError();
    }

    private PinpadPaymentIntf intf;

    protected String TAG = FBasePinpadPayment.class.getSimpleName();

    @ViewById
    protected TextView tvTitle;

    /**
     * Read once when the fragment object is created, so a later change to TestData's amount does
     * not reach a fragment that already exists.
     */
    private double amount_ = TestData.AMOUNT();
    /**
     * Set by getPaymentParams() and read in transactionSuccess to decide whether the result is
     * kept as payment info or refund info.
     */
    protected MelneNiaApi.OperationType currentOperation;

    @Override
    public void hide()
    {
        super.hide();
    }

    @Override
    public void show()
    {
        super.show();

        // Each show() begins a new transaction, so showing the fragment again starts another one.
        startMelneNia();
    }

    /**
     * Only a MelneNiaException thrown while starting is caught here; later failures arrive through
     * transactionError or authError.
     */
    private void startMelneNia()
    {
        try
        {
            MelneNiaApi.getInstance().pinPad().startTransaction(context,
                                                               getPaymentParams(),
                                                               getPaymentModelCallback());

        }
        catch (MelneNiaException e)
        {
            showError(e.getMessage());
        }
    }

    /**
     * The annotation runs the body on the UI thread, so callback code can call this from any
     * thread.
     */
    @UiThread
    protected void setInstruction(String instr)
    {
        tvTitle.setText(instr);
    }

    @UiThread
    protected void showApplicationSelection(final List<String> appLabels)
    {
        // The selection dialog blocks until the user picks, so it runs off the UI thread
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Returns the picked position in appLabels; for labels ["A", "B"], a tap on B
                // gives 1, which is passed to selectApplication unchanged.
                int index = UiHelper.selectDialogItemOnThread((Activity) context,
                                                              R.string.select_application,
                                                              appLabels.toArray(new String[appLabels.size()]));
                // A negative index means nothing was picked, so the SDK is told to cancel the
                // selection instead.
                if (index >= 0)
                {
                    MelneNiaApi.getInstance().pinPad().selectApplication(index);
                }
                else
                {
                    MelneNiaApi.getInstance().pinPad().cancelSelectApplication();
                }
            }
        }).start();
    }

    /**
     * Maps each SDK stage either to a title text or to a host call; a subclass can override this
     * to change the handling.
     */
    protected PinpadPaymentModelIntf.PaymentModelCallback getPaymentModelCallback()
    {
        return new PinpadPaymentModelIntf.PaymentModelCallback()
        {
            @Override
            public void connecting(PinpadBluetoothDevice selectedDevice)
            {
                setInstruction("Подключение");
            }

            @Override
            public void selectDevice(boolean needPairing)
            {
                // The title is cleared before the host is asked to show the device list, so no
                // stale status text stays behind it.
                setInstruction("");
                intf.onShowBluetoothSelect(needPairing);
            }

            @Override
            public void configuring()
            {
                setInstruction("Настройка");
            }

            @Override
            public void applicationSelection(List<String> appLabels)
            {
                setInstruction("");
                showApplicationSelection(appLabels);
            }

            @Override
            public void signatureRequest()
            {
                setInstruction("");
                intf.onShowSignature();
            }

            @Override
            public void stopping()
            {
                setInstruction("Закрытие соединения с терминалом");
            }

            @Override
            public void stopped()
            {
                intf.onStop();
            }

            @Override
            public void transactionSuccess(TransactionResult result)
            {
                // currentOperation still holds the value set when the parameters were built, so
                // any type other than PAYMENT is treated as a refund.
                if (currentOperation == MelneNiaApi.OperationType.PAYMENT)
                {
                    // The amount comes from a freshly built PaymentParams, and building it also
                    // sets currentOperation to PAYMENT again.
                    TestData.LAST_TRANSACTION_AMOUNT = getPaymentParams().getAmount();
                    TestData.TRANSACTION_INFO = result.getTransactionInfo();
                }
                else
                {
                    // A refund clears the stored payment info and keeps the result as refund info
                    // instead.
                    TestData.TRANSACTION_INFO = null;
                    TestData.REFUND_INFO = result.getTransactionInfo();
                }
                next();
            }

            @Override
            public void transactionError(TransactionResult result)
            {
                showTransactionError(result);
            }

            @Override
            public void waitCard()
            {
                setInstruction("Терминал подключен, вставьте карту");
            }

            @Override
            public void terminalProcessing()
            {
                setInstruction("Следуйте инструкциям на экране терминала");
            }

            @Override
            public void transactionStart()
            {
                setInstruction("Обработка транзакции");
            }

            @Override
            public void authError(String msg)
            {
                // The SDK message is not shown; the dialog uses a fixed text about a wrong login
                // or password.
                showAuthError();
            }
        };
    }


    /**
     * Builds the transaction parameters from TestData credentials and amount_, with the operation
     * fixed to PAYMENT; it is called both when starting and again on success.
     */
    protected PaymentParams getPaymentParams()
    {
        currentOperation = MelneNiaApi.OperationType.PAYMENT;
        return new PaymentParams(TestData.LOGIN,
                                 TestData.PASSWORD,
                                 null,
                                 null,
                                 TestData.DESCRIPTION,
                                 amount_,
                                 0.0,
                                 null,
                                 currentOperation,
                                 TestData.TERMINAL_TYPE,
                                 null);
    }

    @UiThread
    protected void showTransactionError(final TransactionResult result)
    {
        setInstruction("");
        UIUtilsHelper.showErrorMessage(context,
                                       result.getError(),
                                       new DialogInterface.OnClickListener()
                                       {
                                           @Override
                                           public void onClick(DialogInterface dialog, int which)
                                           {
                                               // The error is marked as read before exit() reports
                                               // the failure to the host.
                                               result.errorReaded();
                                               exit();
                                           }
                                       });
    }

    @UiThread
    protected void showAuthError()
    {
        setInstruction("");
        UIUtilsHelper.showErrorMessage(context,
                                       "Неправильный логин или пароль",
                                       new DialogInterface.OnClickListener()
                                       {
                                           @Override
                                           public void onClick(DialogInterface dialog, int which)
                                           {
                                               exit();
                                           }
                                       });
    }

    /**
     * Does nothing when no listener is set, unlike the callbacks that call intf directly.
     */
    @UiThread
    protected void next()
    {
        if (intf != null)
        {
            intf.onSuccess();
        }
    }

    @UiThread
    protected void exit()
    {
        if (intf != null)
        {
            intf.onError();
        }
    }

    /**
     * Used for a MelneNiaException thrown by startTransaction; dismissing the alert ends the flow
     * through exit().
     */
    @UiThread
    protected void showError(String text)
    {
        setInstruction("");
        UIUtilsHelper.showAlert(context,
                                text,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        exit();
                                    }
                                });
    }

    public void setIntf(PinpadPaymentIntf intf)
    {
        this.intf = intf;
    }
}
