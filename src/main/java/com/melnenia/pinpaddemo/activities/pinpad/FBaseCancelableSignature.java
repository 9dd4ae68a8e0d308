/*
 * Signature fragment that adds continue and cancel buttons to the shared signature view and
 * reports both through the listener interface. That interface also supplies the amount,
 * description and amount title shown above the drawing area. setIntf must come before any button
 * click, because both handlers call the listener without a null check.
 */
package com.melnenia.pinpaddemo.activities.pinpad;

import com.melnenia.lib.utils.ConvertUtils;
import com.melnenia.pinpaddemo.R;
import com.melnenia.pinpaddemo.activities.base.FBaseSignature;
import com.melnenia.pinpaddemo.utils.UIUtilsHelper;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;

@EFragment
public class FBaseCancelableSignature extends FBaseSignature {

	private FBaseCancelableSignatureIntf intf;

	public void setIntf(FBaseCancelableSignatureIntf intf) {
		this.intf = intf;
		// updateTexts writes to the injected text views, so setIntf must be called after the views
		// exist.
		updateTexts();
	}

	@Click(R.id.btnContinue)
	public void onContinueClick() {
		// Continue proceeds only once something has been drawn; otherwise an alert asks the user
		// to sign.
		if (isDrawBitmap()) {
			// The drawn bitmap is turned into a byte array before it is handed to the listener.
			intf.signature(ConvertUtils.bitmapToArray(mv.getBitmap()));
		} else  
			UIUtilsHelper.showAlert(context, "Поставьте подпись.");
	}

	@Click(R.id.btnCancel)
	public void onCancelClick() {
		intf.cancel();
	}

	@Override
	protected void initPaint() {
		// The drawing view is created here and added inside the lSignature container.
		mv = new MyView(context);
		lSignature.addView(mv);
	}

	protected void updateTexts() {
		tvPrice.setText(intf.getAmount());
		tvDesc.setText(intf.getDescription());
		tvPriceHeader.setText(intf.getAmountTitle());
	}

	public interface FBaseCancelableSignatureIntf {

		public void signature(byte[] sign);

		public void cancel();

		public String getDescription();

		public String getAmount();

		public String getAmountTitle();

	}

}
