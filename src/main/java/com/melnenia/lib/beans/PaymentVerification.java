/*
 * Holds one payment verification as bound from JSON, plus helpers that turn its string flags into
 * booleans. Each yes/no flag is kept as a string, and its is-accessor returns true only for
 * exactly "1"; null, empty or any other value reads as false. getPaymentSystem both classifies the
 * card by the leading digits of pan and masks pan in place. It therefore changes what getPan
 * returns afterwards.
 */
package com.melnenia.lib.beans;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Jackson binds fields directly, never through getters or setters, and unknown keys are dropped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class PaymentVerification {

    /**
     * The only non-empty values getPaymentSystem returns; anything it cannot classify gives an
     * empty string.
     */
    public static final String PAYMENT_SYSTEM_VISA = "VISA";
    public static final String PAYMENT_SYSTEM_MAESTRO = "MAESTRO";
    public static final String PAYMENT_SYSTEM_MASTERCARD = "MASTERCARD";
    public static final String PAYMENT_SYSTEM_AMERICANEXPRESS = "AMERICANEXPRESS";

    private DolData dol;
    private String pan;
    private String iccRelatedData;
    private String number;
    private String approval;
    private String tid;
    /**
     * Starts as an empty string rather than null, so a response without this key leaves it empty.
     */
    private String termid = "";
    private String tc;
    private String inn;
    private String companyName;
    private String aid;
    private String tvr;
    private String code;
    private String interval;
    private String cardLabel;
    private String needAdvice;
    private String fw_sk;
    private String fw_kcv;
    private String tlv;
    private String rrn;
    /**
     * Has the same empty-string default as termid when the key is absent.
     */
    private String cardholder = "";
    private String cid;
    /**
     * Because fields bind by name, the JSON keys for these lists must match the underscored field
     * names exactly.
     */
    private List<String> aid_selection_commands;
    private List<String> aid_labels;
    private String message;
    private String created;

    private String needUpdate;
    private PayerInfo payerInfo;
    private String showCustomerDetails;
    private String showReceiptSendButton;

    /**
     * A primitive defaulting to false, so a missing key reads as false; the string flags stay null
     * in that case.
     */
    private boolean pinEntered = false;
    private String messageForSeller;

    private String needUpdateCatalogue;
    private String needUpdateOrders;

    /**
     * Kept as the raw string from the response; isRefund is the only method here that interprets
     * it.
     */
    private String operationType;

    private String fiscalReceiptPrinted;

    public String getTermid() {
        return termid;
    }

    public void setTermid(String termid) {
        this.termid = termid;
    }

    public String getCardholder() {
        return cardholder;
    }

    public void setCardholder(String cardholder) {
        this.cardholder = cardholder;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getTc() {
        return tc;
    }

    public void setTc(String tc) {
        this.tc = tc;
    }

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public String getTvr() {
        return tvr;
    }

    public void setTvr(String tvr) {
        this.tvr = tvr;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getInn() {
        return inn;
    }

    public void setInn(String inn) {
        this.inn = inn;
    }

    public String getCardLabel() {
        return cardLabel;
    }

    public void setCardLabel(String cardlabel) {
        this.cardLabel = cardlabel;
    }

    public boolean isNeedAdvice() {
        // "1" gives true, while null, "0" or "true" all give false.
        return needAdvice != null && needAdvice.equals("1");
    }

    public String getNeedAdvice() {
        return needAdvice;
    }

    public void setNeedAdvice(String needAdvice) {
        this.needAdvice = needAdvice;
    }

    public DolData getDol() {
        return dol;
    }

    public void setDol(DolData dol) {
        this.dol = dol;
    }

    public String getInterval() {
        return interval;
    }

    public void setInterval(String interval) {
        this.interval = interval;
    }

    public String getRrn() {
        return rrn;
    }

    public void setRrn(String rrn) {
        this.rrn = rrn;
    }

    public String getPan() {
        return pan;
    }

    public void setIccRelatedData(String iccRelatedData) {
        this.iccRelatedData = iccRelatedData;
    }

    public String getIccRelatedData() {
        return iccRelatedData;
    }

    public String getTlv() {
        return tlv;
    }

    public void setTlv(String tlv) {
        this.tlv = tlv;
    }

    public String getFw_sk() {
        return fw_sk;
    }

    public void setFw_sk(String fw_sk) {
        this.fw_sk = fw_sk;
    }

    public String getFw_kcv() {
        return fw_kcv;
    }

    public void setFw_kcv(String fw_kcv) {
        this.fw_kcv = fw_kcv;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public List<String> getAid_selection_commands() {
        return aid_selection_commands;
    }

    public void setAid_selection_commands(List<String> aid_selection_commands) {
        this.aid_selection_commands = aid_selection_commands;
    }

    public List<String> getAid_labels() {
        return aid_labels;
    }

    public void setAid_labels(List<String> aid_labels) {
        this.aid_labels = aid_labels;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getApproval() {
        return approval;
    }

    public void setApproval(String approval) {
        this.approval = approval;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public boolean isNeedUpdate() {
        // The empty check runs before equals, so a null flag returns false instead of throwing;
        // the other flag accessors below follow the same rule.
        return !TextUtils.isEmpty(needUpdate) && needUpdate.equals("1");
    }

    public void setNeedUpdate(String needUpdate) {
        this.needUpdate = needUpdate;
    }

    public PayerInfo getPayerInfo() {
        return payerInfo;
    }

    public void setPayerInfo(PayerInfo payerInfo) {
        this.payerInfo = payerInfo;
    }

    public boolean isShowCustomerDetails() {
        return !TextUtils.isEmpty(showCustomerDetails) && showCustomerDetails.equals("1");
    }

    public void setShowCustomerDetails(String showCustomerDetails) {
        this.showCustomerDetails = showCustomerDetails;
    }

    public boolean isShowReceiptSendButton() {
        return !TextUtils.isEmpty(showReceiptSendButton) && showReceiptSendButton.equals("1");
    }

    public void setShowReceiptSendButton(String showReceiptSendButton) {
        this.showReceiptSendButton = showReceiptSendButton;
    }

    public boolean isNeedUpdateCatalog() {
        return !TextUtils.isEmpty(this.needUpdateCatalogue) && this.needUpdateCatalogue.equals("1");
    }

    public boolean isNeedUpdateOrders() {
        return !TextUtils.isEmpty(this.needUpdateOrders) && this.needUpdateOrders.equals("1");
    }

    public String getNeedUpdateCatalogue() {
        return this.needUpdateCatalogue;
    }

    public void setNeedUpdateCatalogue(String needUpdateCatalogue) {
        this.needUpdateCatalogue = needUpdateCatalogue;
    }

    public String getNeedUpdateOrders() {
        return this.needUpdateOrders;
    }

    public void setNeedUpdateOrders(String needUpdateOrders) {
        this.needUpdateOrders = needUpdateOrders;
    }

    /**
     * Получить платежную систему (также маскирует pan)
     */
    public String getPaymentSystem() {
        // A pan that is null, empty or shorter than twelve characters returns an empty string and
        // is left unmasked.
        if (!TextUtils.isEmpty(pan))
            if (pan.length() >= 12) {
                // Masks the pan field itself: the six characters after the first six become
                // asterisks, so the length stays and a repeated call leaves it as it is.
                pan = pan.substring(0, 6) + "******" + pan.substring(12, pan.length());
                // Both stay 0 when a digit fails to parse, and 0 matches no rule below, so a pan
                // starting with a letter gives an empty string.
                int first = 0, second = 0;
                try {
                    // Reads from the already masked pan, which still works because masking leaves
                    // the first six characters unchanged.
                    first = Integer.parseInt(pan.substring(0, 1));
                    second = Integer.parseInt(pan.substring(1, 2));
                } catch (NumberFormatException exc) {
                }
                // "4111111111111111" becomes "411111******1111" and returns VISA. "5512..." gives
                // MASTERCARD because its second digit 5 lies in 1 to 5, while "5012..." gives an
                // empty string.
                if (first == 4) return PAYMENT_SYSTEM_VISA;
                if (first == 6) return PAYMENT_SYSTEM_MAESTRO;
                if (first == 5 && second > 0 && second < 6) return PAYMENT_SYSTEM_MASTERCARD;
                // The prefixes "34" and "37" give AMERICANEXPRESS, while "35" falls through to the
                // empty string.
                if (first == 3 && (second == 4 || second == 7)) return PAYMENT_SYSTEM_AMERICANEXPRESS;
            }
        return "";
    }

    public String getMessageForSeller() {
        return messageForSeller;
    }

    public void setMessageForSeller(String messageForSeller) {
        this.messageForSeller = messageForSeller;
    }

    public boolean isPinEntered() {
        return this.pinEntered;
    }

    public void setPinEntered(boolean pinEntered) {
        this.pinEntered = pinEntered;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public boolean isRefund() {
        // Any non-empty value other than exactly "payment" counts as a refund. For example,
        // "refund" gives true, while null or "" give false; the comparison is case-sensitive.
        return !TextUtils.isEmpty(operationType) && !operationType.equals("payment");
    }
    public String getFiscalReceiptPrinted() {
        return fiscalReceiptPrinted;
    }

    public void setFiscalReceiptPrinted(String fiscalReceiptPrinted) {
        this.fiscalReceiptPrinted = fiscalReceiptPrinted;
    }

    public boolean isFiscalReceiptPrinted() {
        return !TextUtils.isEmpty(fiscalReceiptPrinted) && fiscalReceiptPrinted.equals("1");
    }

    /**
     * Groups five optional string values bound by their field names; no accessor converts or
     * checks them.
     */
    public class DolData {
        private String _71;
        private String _72;
        private String _91;
        private String _89;
        private String _8A;

        public String get_71() {
            return _71;
        }

        public void set_71(String _71) {
            this._71 = _71;
        }

        public String get_72() {
            return _72;
        }

        public void set_72(String _72) {
            this._72 = _72;
        }

        public String get_91() {
            return _91;
        }

        public void set_91(String _91) {
            this._91 = _91;
        }

        public String get_89() {
            return _89;
        }

        public void set_89(String _89) {
            this._89 = _89;
        }

        public String get_8A() {
            return _8A;
        }

        public void set_8A(String _8A) {
            this._8A = _8A;
        }
    }
}
