package com.bbpos.wisepad;

import com.bbpos.device.e;
import com.bbpos.wisepad.WisePadController.BatteryStatus;
import com.bbpos.wisepad.WisePadController.CheckCardMode;
import com.bbpos.wisepad.WisePadController.CheckCardResult;
import com.bbpos.wisepad.WisePadController.ConnectionMode;
import com.bbpos.wisepad.WisePadController.DisplayText;
import com.bbpos.wisepad.WisePadController.Error;
import com.bbpos.wisepad.WisePadController.PhoneEntryResult;
import com.bbpos.wisepad.WisePadController.PinEntryResult;
import com.bbpos.wisepad.WisePadController.PinEntrySource;
import com.bbpos.wisepad.WisePadController.PrintResult;
import com.bbpos.wisepad.WisePadController.TransactionResult;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Adapter that receives every device-level callback from e.a and forwards it to the
 * WisePadController, converting the device enums into the controller's public enums. Empty
 * overrides are callbacks the controller does not need to see. The class holds no state except the
 * controller reference and the lazily built lookup tables below.
 */
final class ep implements e.a {
    private WisePadController a;
    private static int[] checkCardModeOrdinals;
    private static int[] displayTextOrdinals;
    private static int[] pinEntrySourceOrdinals;
    private static int[] checkCardResultOrdinals;
    private static int[] phoneEntryResultOrdinals;
    private static int[] pinEntryResultOrdinals;
    private static int[] printResultOrdinals;
    private static int[] transactionResultOrdinals;
    private static int[] batteryStatusOrdinals;
    private static int[] errorOrdinals;

    protected ep(WisePadController wisePadController) {
        this.a = wisePadController;
    }

    @Override
    public final void a() {
    }

    @Override
    public final void b() {
        this.a.a(BluetoothManager.g);
    }

    @Override
    public final void c() {
        this.a.i();
    }

    @Override
    public final void d() {
        this.a.b(BluetoothManager.g);
    }

    @Override
    public final void e() {
    }

    @Override
    public final void f() {
        this.a.m();
    }

    @Override
    public final void g() {
        this.a.n();
    }

    @Override
    public final void h() {
        this.a.o();
    }

    /**
     * Runs on disconnect. It clears the static connection flag and the held object, sets the
     * connection mode to NONE and calls the static b() before notifying the controller through
     * p(). The USB error cases in a(e.m, String) repeat this same sequence, so keep the two places
     * matching.
     */
    @Override
    public final void i() {
        WisePadController.k = false;
        WisePadController.j = null;
        WisePadController.a(ConnectionMode.NONE);
        WisePadController.b();
        this.a.p();
    }

    /**
     * Forwards the requested card-check mode. An unlisted device mode maps to 0 and is ignored.
     */
    @Override
    public final void a(e.c checkCardModeType) {
        switch (getCheckCardModeOrdinals()[checkCardModeType.ordinal()]) {
            case 1:
                this.a.a(CheckCardMode.SWIPE);
                break;
            case 2:
                this.a.a(CheckCardMode.INSERT);
                break;
            case 3:
                this.a.a(CheckCardMode.TAP);
                break;
            case 4:
                this.a.a(CheckCardMode.SWIPE_OR_INSERT);
                break;
            case 5:
                this.a.a(CheckCardMode.SWIPE_OR_TAP);
                break;
            case 6:
                this.a.a(CheckCardMode.INSERT_OR_TAP);
                break;
            case 7:
                this.a.a(CheckCardMode.SWIPE_OR_INSERT_OR_TAP);
                break;
        }
    }

    @Override
    public final void j() {
        this.a.y();
    }

    @Override
    public final void k() {
    }

    @Override
    public final void l() {
    }

    @Override
    public final void m() {
    }

    @Override
    public final void n() {
        this.a.w();
    }

    @Override
    public final void a(int i) {
        this.a.a(i);
    }

    /**
     * Maps device display prompts to controller prompts. ENTER_PIN (label 9) is reported as a PIN
     * entry request from the KEYPAD rather than as display text. AMOUNT (1) and ENTER_AMOUNT (8)
     * have no case, so those prompts are dropped by the default branch.
     */
    @Override
    public final void a(e.g modeEvent) {
        switch (getDisplayTextOrdinals()[modeEvent.ordinal()]) {
            case 2:
                this.a.a(DisplayText.AMOUNT_OK_OR_NOT);
                return;
            case 3:
                this.a.a(DisplayText.APPROVED);
                return;
            case 4:
                this.a.a(DisplayText.CALL_YOUR_BANK);
                return;
            case 5:
                this.a.a(DisplayText.CANCEL_OR_ENTER);
                return;
            case 6:
                this.a.a(DisplayText.CARD_ERROR);
                return;
            case 7:
                this.a.a(DisplayText.DECLINED);
                return;
            case 9:
                this.a.a(PinEntrySource.KEYPAD);
                return;
            case 10:
                this.a.a(DisplayText.INCORRECT_PIN);
                return;
            case 11:
                this.a.a(DisplayText.INSERT_CARD);
                return;
            case 12:
                this.a.a(DisplayText.NOT_ACCEPTED);
                return;
            case 13:
                this.a.a(DisplayText.PIN_OK);
                return;
            case 14:
                this.a.a(DisplayText.PLEASE_WAIT);
                return;
            case 15:
                this.a.a(DisplayText.PROCESSING_ERROR);
                return;
            case 16:
                this.a.a(DisplayText.REMOVE_CARD);
                return;
            case 17:
                this.a.a(DisplayText.USE_CHIP_READER);
                return;
            case 18:
                this.a.a(DisplayText.USE_MAG_STRIPE);
                return;
            case 19:
                this.a.a(DisplayText.TRY_AGAIN);
                return;
            case 20:
                this.a.a(DisplayText.REFER_TO_YOUR_PAYMENT_DEVICE);
                return;
            case 21:
                this.a.a(DisplayText.TRANSACTION_TERMINATED);
                return;
            case 22:
                this.a.a(DisplayText.TRY_ANOTHER_INTERFACE);
                return;
            case 23:
                this.a.a(DisplayText.ONLINE_REQUIRED);
                return;
            case 24:
                this.a.a(DisplayText.PROCESSING);
                return;
            case 25:
                this.a.a(DisplayText.WELCOME);
                return;
            case 26:
                this.a.a(DisplayText.PRESENT_ONLY_ONE_CARD);
                return;
            case 27:
                this.a.a(DisplayText.CAPK_LOADING_FAILED);
                return;
            case 28:
                this.a.a(DisplayText.LAST_PIN_TRY);
                return;
            case 29:
                this.a.a(DisplayText.INSERT_OR_TAP_CARD);
                return;
            case 30:
                this.a.a(DisplayText.SELECT_ACCOUNT);
                return;
            case 31:
                this.a.a(DisplayText.APPROVED_PLEASE_SIGN);
                return;
            case 32:
                this.a.a(DisplayText.TAP_CARD_AGAIN);
                return;
            case 33:
                this.a.a(DisplayText.AUTHORISING);
                return;
            case 34:
                this.a.a(DisplayText.INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD);
                return;
            case 35:
                this.a.a(DisplayText.INSERT_OR_SWIPE_CARD);
                return;
            case 36:
                this.a.a(DisplayText.MULTIPLE_CARDS_DETECTED);
                return;
            default:
                return;
        }
    }

    @Override
    public final void o() {
        this.a.x();
    }

    @Override
    public final void a(String str) {
        this.a.h(str);
    }

    /**
     * Label 1 is PHONE and label 2 is KEYPAD. Any other source is ignored.
     */
    @Override
    public final void a(e.q statusType) {
        switch (getPinEntrySourceOrdinals()[statusType.ordinal()]) {
            case 1:
                this.a.a(PinEntrySource.PHONE);
                return;
            case 2:
                this.a.a(PinEntrySource.KEYPAD);
                return;
            default:
                return;
        }
    }

    @Override
    public final void a(int i, boolean z) {
        this.a.a(i, z);
    }

    /**
     * The controller takes an ArrayList. Passing any other List implementation fails here with a
     * ClassCastException.
     */
    @Override
    public final void a(List list) {
        this.a.a((ArrayList) list);
    }

    @Override
    public final void q() {
        this.a.t();
    }

    @Override
    public final void r() {
        this.a.v();
    }

    @Override
    public final void b(String str) {
        this.a.k(str);
    }

    @Override
    public final void a(Hashtable hashtable) {
        this.a.d(hashtable);
    }

    @Override
    public final void a(boolean z) {
        this.a.b(z);
    }

    /**
     * Pulls the APDU string and its length out of the reply table. A null table gives "" and 0,
     * and a missing "apdu" key gives "". If "apduLength" is missing or not numeric, parseInt
     * throws and the length falls back to the string length. For example, an apdu of "9000" with
     * no length entry yields 4.
     */
    @Override
    public final void a(boolean z, Hashtable hashtable) {
        String str;
        int parseInt;
        if (hashtable == null) {
            str = "";
            parseInt = 0;
        } else {
            str = (String) hashtable.get("apdu");
            str = str == null ? "" : str;
            // This call's result is discarded, so the line has no effect.
            str.length();
            try {
                parseInt = Integer.parseInt((String) hashtable.get("apduLength"));
            } catch (Exception e) {
                parseInt = str.length();
            }
        }
        this.a.a(z, str, parseInt);
    }

    @Override
    public final void c(String str) {
        this.a.b(str);
    }

    @Override
    public final void b(boolean z) {
        this.a.a(z);
    }

    @Override
    public final void a(com.bbpos.a.h deviceEvent) {
        this.a.a(ex.a(deviceEvent));
    }

    /**
     * Converts each element to the controller's type through ex.a, keeping the original order.
     * Every element must be a com.bbpos.a.h, or the cast throws. An empty list produces an empty
     * list.
     */
    @Override
    public final void b(List list) {
        List arrayList = new ArrayList();
        for (int i = 0; i < list.size(); i++) {
            arrayList.add(ex.a((com.bbpos.a.h) list.get(i)));
        }
        this.a.c(arrayList);
    }

    @Override
    public final void d(String str) {
        this.a.e(str);
    }

    /**
     * Maps the card-check outcome. The device's NO_CARD (label 1) becomes CheckCardResult.NONE.
     * Any value without a label returns early, so the controller is not called.
     */
    @Override
    public final void a(e.d dataType, Hashtable hashtable) {
        CheckCardResult checkCardResult;
        switch (getCheckCardResultOrdinals()[dataType.ordinal()]) {
            case 1:
                checkCardResult = CheckCardResult.NONE;
                break;
            case 2:
                checkCardResult = CheckCardResult.ICC;
                break;
            case 3:
                checkCardResult = CheckCardResult.NOT_ICC;
                break;
            case 4:
                checkCardResult = CheckCardResult.BAD_SWIPE;
                break;
            case 5:
                checkCardResult = CheckCardResult.MCR;
                break;
            case 6:
                checkCardResult = CheckCardResult.MAG_HEAD_FAIL;
                break;
            case 7:
                checkCardResult = CheckCardResult.TAP_CARD_DETECTED;
                break;
            case 8:
                checkCardResult = CheckCardResult.USE_ICC_CARD;
                break;
            case 9:
                checkCardResult = CheckCardResult.KEY_ERROR;
                break;
            default:
                return;
        }
        this.a.a(checkCardResult, hashtable);
    }

    @Override
    public final void b(Hashtable hashtable) {
        this.a.a(hashtable);
    }

    @Override
    public final void c(boolean z) {
        this.a.f(z);
    }

    @Override
    public final void a(boolean z, String str) {
        this.a.a(z, str);
    }

    @Override
    public final void b(boolean z, String str) {
        this.a.b(z, str);
    }

    @Override
    public final void e(String str) {
        this.a.d(str);
    }

    @Override
    public final void a(String[] strArr) {
        this.a.b(strArr);
    }

    @Override
    public final void f(String str) {
        this.a.f(str);
    }

    @Override
    public final void c(Hashtable hashtable) {
        this.a.b(hashtable);
    }

    @Override
    public final void b(String[] strArr) {
        this.a.a(strArr);
    }

    @Override
    public final void s() {
    }

    @Override
    public final void d(boolean z) {
        this.a.e(z);
    }

    @Override
    public final void b(boolean z, Hashtable hashtable) {
        this.a.a(z, hashtable);
    }

    @Override
    public final void d(Hashtable hashtable) {
        this.a.onReturnEncryptPinResult(hashtable);
    }

    @Override
    public final void c(boolean z, Hashtable hashtable) {
        this.a.h(z, hashtable);
    }

    @Override
    public final void e(Hashtable hashtable) {
    }

    /**
     * This String variant covers only labels 1 to 6. TAP_CARD_DETECTED, USE_ICC_CARD and KEY_ERROR
     * are silently dropped here, whereas the Hashtable variant above forwards them.
     */
    @Override
    public final void a(e.d dataType, String str) {
        CheckCardResult checkCardResult;
        switch (getCheckCardResultOrdinals()[dataType.ordinal()]) {
            case 1:
                checkCardResult = CheckCardResult.NONE;
                break;
            case 2:
                checkCardResult = CheckCardResult.ICC;
                break;
            case 3:
                checkCardResult = CheckCardResult.NOT_ICC;
                break;
            case 4:
                checkCardResult = CheckCardResult.BAD_SWIPE;
                break;
            case 5:
                checkCardResult = CheckCardResult.MCR;
                break;
            case 6:
                checkCardResult = CheckCardResult.MAG_HEAD_FAIL;
                break;
            default:
                return;
        }
        this.a.a(checkCardResult, str);
    }

    /**
     * Maps phone-entry outcomes. Unmapped values are dropped without notifying the controller.
     */
    @Override
    public final void a(e.o responseType, String str) {
        PhoneEntryResult phoneEntryResult;
        switch (getPhoneEntryResultOrdinals()[responseType.ordinal()]) {
            case 1:
                phoneEntryResult = PhoneEntryResult.ENTERED;
                break;
            case 2:
                phoneEntryResult = PhoneEntryResult.TIMEOUT;
                break;
            case 3:
                phoneEntryResult = PhoneEntryResult.CANCEL;
                break;
            case 4:
                phoneEntryResult = PhoneEntryResult.WRONG_LENGTH;
                break;
            case 5:
                phoneEntryResult = PhoneEntryResult.BYPASS;
                break;
            default:
                return;
        }
        this.a.a(phoneEntryResult, str);
    }

    /**
     * Maps PIN-entry outcomes. The hashtable is passed through unchanged, and unmapped values are
     * dropped.
     */
    @Override
    public final void a(e.p resultType, Hashtable hashtable) {
        PinEntryResult pinEntryResult;
        switch (getPinEntryResultOrdinals()[resultType.ordinal()]) {
            case 1:
                pinEntryResult = PinEntryResult.ENTERED;
                break;
            case 2:
                pinEntryResult = PinEntryResult.BYPASS;
                break;
            case 3:
                pinEntryResult = PinEntryResult.CANCEL;
                break;
            case 4:
                pinEntryResult = PinEntryResult.TIMEOUT;
                break;
            case 5:
                pinEntryResult = PinEntryResult.KEY_ERROR;
                break;
            case 6:
                pinEntryResult = PinEntryResult.WRONG_PIN_LENGTH;
                break;
            case 7:
                pinEntryResult = PinEntryResult.INCORRECT_PIN;
                break;
            default:
                return;
        }
        this.a.a(pinEntryResult, hashtable);
    }

    @Override
    public final void h(boolean z) {
        this.a.d(z);
    }

    /**
     * The table must be non-null and must carry a numeric "atrLength". Otherwise this method
     * throws a NullPointerException or a NumberFormatException, because, unlike the APDU handler
     * above, it has no fallback. The ksn is passed before the atr.
     */
    @Override
    public final void f(boolean z, Hashtable hashtable) {
        String str = (String) hashtable.get("atr");
        this.a.a(z, (String) hashtable.get("ksn"), str, Integer.parseInt((String) hashtable.get("atrLength")));
    }

    /**
     * Maps printer status to PrintResult. Any other status is ignored.
     */
    @Override
    public final void a(e.r readerStatusType) {
        switch (getPrintResultOrdinals()[readerStatusType.ordinal()]) {
            case 1:
                this.a.a(PrintResult.SUCCESS);
                return;
            case 2:
                this.a.a(PrintResult.NO_PAPER);
                return;
            case 3:
                this.a.a(PrintResult.WRONG_CMD);
                return;
            case 4:
                this.a.a(PrintResult.OVERHEAT);
                return;
            case 5:
                this.a.a(PrintResult.PRINTER_ERROR);
                return;
            default:
                return;
        }
    }

    @Override
    public final void a(e.v cardDataType, String str) {
        this.a.a(ex.a(cardDataType), str);
    }

    @Override
    public final void g(String str) {
        this.a.c(str);
    }

    /**
     * Converts a device transaction result into a TransactionResult and delivers it with a fresh
     * empty Hashtable, never null. NOT_ACCEPTED (label 16) assigns DECLINED and then returns
     * without delivering it. SELECT_APP_FAIL (label 17) has no case and falls to default. Neither
     * of these two results reaches the controller.
     */
    @Override
    public final void a(e.w confirmType) {
        TransactionResult declinedResult;
        switch (getTransactionResultOrdinals()[confirmType.ordinal()]) {
            case 1:
                declinedResult = TransactionResult.APPROVED;
                break;
            case 2:
                declinedResult = TransactionResult.TERMINATED;
                break;
            case 3:
                declinedResult = TransactionResult.DECLINED;
                break;
            case 4:
                declinedResult = TransactionResult.CANCEL;
                break;
            case 5:
                declinedResult = TransactionResult.CAPK_FAIL;
                break;
            case 6:
                declinedResult = TransactionResult.NOT_ICC;
                break;
            case 7:
                declinedResult = TransactionResult.CARD_BLOCKED;
                break;
            case 8:
                declinedResult = TransactionResult.DEVICE_ERROR;
                break;
            case 9:
                declinedResult = TransactionResult.CARD_NOT_SUPPORTED;
                break;
            case 10:
                declinedResult = TransactionResult.MISSING_MANDATORY_DATA;
                break;
            case 11:
                declinedResult = TransactionResult.NO_EMV_APPS;
                break;
            case 12:
                declinedResult = TransactionResult.INVALID_ICC_DATA;
                break;
            case 13:
                declinedResult = TransactionResult.CONDITION_NOT_SATISFIED;
                break;
            case 14:
                declinedResult = TransactionResult.APPLICATION_BLOCKED;
                break;
            case 15:
                declinedResult = TransactionResult.ICC_CARD_REMOVED;
                break;
            case 16:
                declinedResult = TransactionResult.DECLINED;
                // not forwarded to the controller
                return;
            default:
                return;
        }
        this.a.a(declinedResult, new Hashtable());

    }

    @Override
    public final void i(boolean z) {
        this.a.c(z);
    }

    @Override
    public final void a(e.v cardDataType) {
        this.a.a(ex.a(cardDataType));
    }

    @Override
    public final void f(Hashtable hashtable) {
        this.a.c(hashtable);
    }

    @Override
    public final void h(String str) {
        this.a.g(str);
    }

    @Override
    public final void t() {
        this.a.q();
    }

    @Override
    public final void u() {
        this.a.r();
    }

    /**
     * Only LOW and CRITICALLY_LOW are reported. Every other device battery state is ignored.
     */
    @Override
    public final void a(e.b audioStateType) {
        switch (getBatteryStatusOrdinals()[audioStateType.ordinal()]) {
            case 1:
                this.a.a(BatteryStatus.LOW);
                return;
            case 2:
                this.a.a(BatteryStatus.CRITICALLY_LOW);
                return;
            default:
                return;
        }
    }

    @Override
    public final void v() {
    }

    @Override
    public final void w() {
    }

    @Override
    public final void x() {
    }

    /**
     * Translates device error types into controller errors. Several device errors collapse onto
     * one controller error: CMD_NOT_AVAILABLE and CMD_NOT_SUPPORT both become CMD_NOT_AVAILABLE,
     * DEVICE_BUSY and WAITING_FOR_DEVICE both become DEVICE_BUSY, and ILLEGAL_STATE and
     * FAIL_TO_START_BTV2 both become FAIL_TO_START_BTV2. Labels 17, 18 and 19 (FAIL_TO_START_BTV4,
     * FAIL_TO_START_AUDIO, BTV4_NOT_SUPPORTED) have no case, so they fall to default and nothing
     * is reported.
     */
    @Override
    public final void a(e.m errorType, String str) {
        switch (getErrorOrdinals()[errorType.ordinal()]) {
            case 1:
                this.a.a(Error.CMD_NOT_AVAILABLE, str);
                return;
            case 2:
                this.a.a(Error.CMD_NOT_AVAILABLE, str);
                return;
            case 3:
                this.a.a(Error.COMM_ERROR, str);
                return;
            case 4:
                this.a.a(Error.COMM_LINK_UNINITIALIZED, str);
                return;
            case 5:
                this.a.a(Error.CRC_ERROR, str);
                return;
            case 6:
                this.a.a(Error.DEVICE_BUSY, str);
                return;
            // FIRMWARE_NOT_SUPPORTED (label 7) is consumed here and never reaches the controller.
            case 7:
                return;
            case 8:
                this.a.a(Error.INPUT_INVALID, str);
                return;
            case 9:
                this.a.a(Error.CASHBACK_NOT_SUPPORTED, str);
                return;
            case 10:
                this.a.a(Error.TIMEOUT, str);
                return;
            case 11:
                this.a.a(Error.UNKNOWN, str);
                return;
            // VOLUME_WARNING_NOT_ACCEPTED (label 12) is consumed here and never reaches the
            // controller.
            case 12:
                return;
            case 13:
                this.a.a(Error.DEVICE_BUSY, str);
                return;
            case 14:
                this.a.a(Error.INVALID_FUNCTION_IN_CURRENT_MODE, str);
                return;
            case 15:
                this.a.a(Error.FAIL_TO_START_BTV2, str);
                return;
            case 16:
                this.a.a(Error.FAIL_TO_START_BTV2, str);
                return;
            case 20:
                this.a.a(Error.FAIL_TO_START_SERIAL, str);
                return;
            // The three USB errors reset the same static connection state that i() resets on
            // disconnect, and they do it before reporting the error. As a result, a listener
            // reacting to the error already sees ConnectionMode.NONE. Keep these blocks in step
            // with i() if the reset sequence changes.
            case 21:
                WisePadController.k = false;
                WisePadController.j = null;
                WisePadController.a(ConnectionMode.NONE);
                WisePadController.b();
                this.a.a(Error.USB_DEVICE_NOT_FOUND, str);
                return;
            case 22:
                WisePadController.k = false;
                WisePadController.j = null;
                WisePadController.a(ConnectionMode.NONE);
                WisePadController.b();
                this.a.a(Error.USB_DEVICE_PERMISSION_DENIED, str);
                return;
            case 23:
                WisePadController.k = false;
                WisePadController.j = null;
                WisePadController.a(ConnectionMode.NONE);
                WisePadController.b();
                this.a.a(Error.USB_NOT_SUPPORTED, str);
                return;
            case 24:
                this.a.a(Error.CHANNEL_BUFFER_FULL, str);
                return;
            case 25:
                this.a.a(Error.BLUETOOTH_PERMISSION_DENIED, str);
                return;
            default:
                return;
        }
    }

    @Override
    public final void y() {
    }

    @Override
    public final void C() {
    }

    @Override
    public final void D() {
    }

    @Override
    public final void E() {
    }

    @Override
    public final void d(boolean z, Hashtable hashtable) {
        this.a.g(z, hashtable);
    }

    @Override
    public final void e(boolean z) {
        this.a.i(z);
    }

    @Override
    public final void e(boolean z, Hashtable hashtable) {
        this.a.b(z, hashtable);
    }

    @Override
    public final void p() {
        this.a.s();
    }

    @Override
    public final void g(boolean z) {
        this.a.g(z);
    }

    @Override
    public final void f(boolean z) {
        this.a.h(z);
    }

    @Override
    public final void A() {
    }

    @Override
    public final void z() {
    }

    @Override
    public final void B() {
    }

    @Override
    public final void g(boolean z, Hashtable hashtable) {
        this.a.e(z, hashtable);
    }

    @Override
    public final void h(boolean z, Hashtable hashtable) {
        this.a.f(z, hashtable);
    }

    @Override
    public final void i(boolean z, Hashtable hashtable) {
        this.a.c(z, ex.a(hashtable));
    }

    @Override
    public final void j(boolean z, Hashtable hashtable) {
        this.a.d(z, ex.a(hashtable));
    }

    // Lazily built tables mapping device enum ordinals to the case labels used above
    private static int[] getCheckCardModeOrdinals() {
        int[] iArr = checkCardModeOrdinals;
        if (iArr != null) {
            return iArr;
        }
        // The array size follows the runtime enum, so a constant added later still gets a slot,
        // defaulting to 0.
        iArr = new int[e.c.values().length];
        try {
            iArr[e.c.INSERT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            iArr[e.c.INSERT_OR_TAP.ordinal()] = 6;
        } catch (NoSuchFieldError e2) {
        }
        try {
            iArr[e.c.SWIPE.ordinal()] = 1;
        } catch (NoSuchFieldError e3) {
        }
        try {
            iArr[e.c.SWIPE_OR_INSERT.ordinal()] = 4;
        } catch (NoSuchFieldError e4) {
        }
        try {
            iArr[e.c.SWIPE_OR_INSERT_OR_TAP.ordinal()] = 7;
        } catch (NoSuchFieldError e5) {
        }
        try {
            iArr[e.c.SWIPE_OR_TAP.ordinal()] = 5;
        } catch (NoSuchFieldError e6) {
        }
        try {
            iArr[e.c.TAP.ordinal()] = 3;
        } catch (NoSuchFieldError e7) {
        }
        checkCardModeOrdinals = iArr;
        return iArr;
    }

    private static int[] getDisplayTextOrdinals() {
        int[] iArr = displayTextOrdinals;
        if (iArr != null) {
            return iArr;
        }
        iArr = new int[e.g.values().length];
        try {
            iArr[e.g.AMOUNT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            iArr[e.g.AMOUNT_OK_OR_NOT.ordinal()] = 2;
        } catch (NoSuchFieldError e2) {
        }
        try {
            iArr[e.g.APPROVED.ordinal()] = 3;
        } catch (NoSuchFieldError e3) {
        }
        try {
            iArr[e.g.APPROVED_PLEASE_SIGN.ordinal()] = 31;
        } catch (NoSuchFieldError e4) {
        }
        try {
            iArr[e.g.AUTHORISING.ordinal()] = 33;
        } catch (NoSuchFieldError e5) {
        }
        try {
            iArr[e.g.CALL_YOUR_BANK.ordinal()] = 4;
        } catch (NoSuchFieldError e6) {
        }
        try {
            iArr[e.g.CANCEL_OR_ENTER.ordinal()] = 5;
        } catch (NoSuchFieldError e7) {
        }
        try {
            iArr[e.g.CAPK_LOADING_FAILED.ordinal()] = 27;
        } catch (NoSuchFieldError e8) {
        }
        try {
            iArr[e.g.CARD_ERROR.ordinal()] = 6;
        } catch (NoSuchFieldError e9) {
        }
        try {
            iArr[e.g.DECLINED.ordinal()] = 7;
        } catch (NoSuchFieldError e10) {
        }
        try {
            iArr[e.g.ENTER_AMOUNT.ordinal()] = 8;
        } catch (NoSuchFieldError e11) {
        }
        try {
            iArr[e.g.ENTER_PIN.ordinal()] = 9;
        } catch (NoSuchFieldError e12) {
        }
        try {
            iArr[e.g.INCORRECT_PIN.ordinal()] = 10;
        } catch (NoSuchFieldError e13) {
        }
        try {
            iArr[e.g.INSERT_CARD.ordinal()] = 11;
        } catch (NoSuchFieldError e14) {
        }
        try {
            iArr[e.g.INSERT_OR_SWIPE_CARD.ordinal()] = 35;
        } catch (NoSuchFieldError e15) {
        }
        try {
            iArr[e.g.INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD.ordinal()] = 34;
        } catch (NoSuchFieldError e16) {
        }
        try {
            iArr[e.g.INSERT_OR_TAP_CARD.ordinal()] = 29;
        } catch (NoSuchFieldError e17) {
        }
        try {
            iArr[e.g.LAST_PIN_TRY.ordinal()] = 28;
        } catch (NoSuchFieldError e18) {
        }
        try {
            iArr[e.g.MULTIPLE_CARDS_DETECTED.ordinal()] = 36;
        } catch (NoSuchFieldError e19) {
        }
        try {
            iArr[e.g.NOT_ACCEPTED.ordinal()] = 12;
        } catch (NoSuchFieldError e20) {
        }
        try {
            iArr[e.g.ONLINE_REQUIRED.ordinal()] = 23;
        } catch (NoSuchFieldError e21) {
        }
        try {
            iArr[e.g.PIN_OK.ordinal()] = 13;
        } catch (NoSuchFieldError e22) {
        }
        try {
            iArr[e.g.PLEASE_WAIT.ordinal()] = 14;
        } catch (NoSuchFieldError e23) {
        }
        try {
            iArr[e.g.PRESENT_ONLY_ONE_CARD.ordinal()] = 26;
        } catch (NoSuchFieldError e24) {
        }
        try {
            iArr[e.g.PROCESSING.ordinal()] = 24;
        } catch (NoSuchFieldError e25) {
        }
        try {
            iArr[e.g.PROCESSING_ERROR.ordinal()] = 15;
        } catch (NoSuchFieldError e26) {
        }
        try {
            iArr[e.g.REFER_TO_YOUR_PAYMENT_DEVICE.ordinal()] = 20;
        } catch (NoSuchFieldError e27) {
        }
        try {
            iArr[e.g.REMOVE_CARD.ordinal()] = 16;
        } catch (NoSuchFieldError e28) {
        }
        try {
            iArr[e.g.SELECT_ACCOUNT.ordinal()] = 30;
        } catch (NoSuchFieldError e29) {
        }
        try {
            iArr[e.g.TAP_CARD_AGAIN.ordinal()] = 32;
        } catch (NoSuchFieldError e30) {
        }
        try {
            iArr[e.g.TRANSACTION_TERMINATED.ordinal()] = 21;
        } catch (NoSuchFieldError e31) {
        }
        try {
            iArr[e.g.TRY_AGAIN.ordinal()] = 19;
        } catch (NoSuchFieldError e32) {
        }
        try {
            iArr[e.g.TRY_ANOTHER_INTERFACE.ordinal()] = 22;
        } catch (NoSuchFieldError e33) {
        }
        try {
            iArr[e.g.USE_CHIP_READER.ordinal()] = 17;
        } catch (NoSuchFieldError e34) {
        }
        try {
            iArr[e.g.USE_MAG_STRIPE.ordinal()] = 18;
        } catch (NoSuchFieldError e35) {
        }
        try {
            iArr[e.g.WELCOME.ordinal()] = 25;
        } catch (NoSuchFieldError e36) {
        }
        displayTextOrdinals = iArr;
        return iArr;
    }

    private static int[] getPinEntrySourceOrdinals() {
        int[] iArr = pinEntrySourceOrdinals;
        if (iArr != null) {
            return iArr;
        }
        iArr = new int[e.q.values().length];
        try {
            iArr[e.q.KEYPAD.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            iArr[e.q.PHONE.ordinal()] = 1;
        } catch (NoSuchFieldError e2) {
        }
        pinEntrySourceOrdinals = iArr;
        return iArr;
    }

    private static int[] getCheckCardResultOrdinals() {
        int[] iArr = checkCardResultOrdinals;
        if (iArr != null) {
            return iArr;
        }
        iArr = new int[e.d.values().length];
        try {
            iArr[e.d.BAD_SWIPE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            iArr[e.d.ICC.ordinal()] = 2;
        } catch (NoSuchFieldError e2) {
        }
        try {
            iArr[e.d.KEY_ERROR.ordinal()] = 9;
        } catch (NoSuchFieldError e3) {
        }
        try {
            iArr[e.d.MAG_HEAD_FAIL.ordinal()] = 6;
        } catch (NoSuchFieldError e4) {
        }
        try {
            iArr[e.d.MCR.ordinal()] = 5;
        } catch (NoSuchFieldError e5) {
        }
        try {
            iArr[e.d.NOT_ICC.ordinal()] = 3;
        } catch (NoSuchFieldError e6) {
        }
        try {
            iArr[e.d.NO_CARD.ordinal()] = 1;
        } catch (NoSuchFieldError e7) {
        }
        try {
            iArr[e.d.TAP_CARD_DETECTED.ordinal()] = 7;
        } catch (NoSuchFieldError e8) {
        }
        try {
            iArr[e.d.USE_ICC_CARD.ordinal()] = 8;
        } catch (NoSuchFieldError e9) {
        }
        checkCardResultOrdinals = iArr;
        return iArr;
    }

    private static int[] getPhoneEntryResultOrdinals() {
        int[] iArr = phoneEntryResultOrdinals;
        if (iArr != null) {
            return iArr;
        }
        iArr = new int[e.o.values().length];
        try {
            iArr[e.o.BYPASS.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            iArr[e.o.CANCEL.ordinal()] = 3;
        } catch (NoSuchFieldError e2) {
        }
        try {
            iArr[e.o.ENTERED.ordinal()] = 1;
        } catch (NoSuchFieldError e3) {
        }
        try {
            iArr[e.o.TIMEOUT.ordinal()] = 2;
        } catch (NoSuchFieldError e4) {
        }
        try {
            iArr[e.o.WRONG_LENGTH.ordinal()] = 4;
        } catch (NoSuchFieldError e5) {
        }
        phoneEntryResultOrdinals = iArr;
        return iArr;
    }

    private static int[] getPinEntryResultOrdinals() {
        int[] iArr = pinEntryResultOrdinals;
        if (iArr != null) {
            return iArr;
        }
        iArr = new int[e.p.values().length];
        try {
            iArr[e.p.BYPASS.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            iArr[e.p.CANCEL.ordinal()] = 3;
        } catch (NoSuchFieldError e2) {
        }
        try {
            iArr[e.p.ENTERED.ordinal()] = 1;
        } catch (NoSuchFieldError e3) {
        }
        try {
            iArr[e.p.INCORRECT_PIN.ordinal()] = 7;
        } catch (NoSuchFieldError e4) {
        }
        try {
            iArr[e.p.KEY_ERROR.ordinal()] = 5;
        } catch (NoSuchFieldError e5) {
        }
        try {
            iArr[e.p.TIMEOUT.ordinal()] = 4;
        } catch (NoSuchFieldError e6) {
        }
        try {
            iArr[e.p.WRONG_PIN_LENGTH.ordinal()] = 6;
        } catch (NoSuchFieldError e7) {
        }
        pinEntryResultOrdinals = iArr;
        return iArr;
    }

    private static int[] getPrintResultOrdinals() {
        int[] iArr = printResultOrdinals;
        if (iArr != null) {
            return iArr;
        }
        iArr = new int[e.r.values().length];
        try {
            iArr[e.r.NO_PAPER.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            iArr[e.r.OVERHEAT.ordinal()] = 4;
        } catch (NoSuchFieldError e2) {
        }
        try {
            iArr[e.r.PRINTER_ERROR.ordinal()] = 5;
        } catch (NoSuchFieldError e3) {
        }
        try {
            iArr[e.r.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e4) {
        }
        try {
            iArr[e.r.WRONG_CMD.ordinal()] = 3;
        } catch (NoSuchFieldError e5) {
        }
        printResultOrdinals = iArr;
        return iArr;
    }

    private static int[] getTransactionResultOrdinals() {
        int[] iArr = transactionResultOrdinals;
        if (iArr != null) {
            return iArr;
        }
        // Labels 16 (NOT_ACCEPTED) and 17 (SELECT_APP_FAIL) are assigned here, but the result
        // switch does not deliver either of them.
        iArr = new int[e.w.values().length];
        try {
            iArr[e.w.APPLICATION_BLOCKED.ordinal()] = 14;
        } catch (NoSuchFieldError e) {
        }
        try {
            iArr[e.w.APPROVED.ordinal()] = 1;
        } catch (NoSuchFieldError e2) {
        }
        try {
            iArr[e.w.CANCEL.ordinal()] = 4;
        } catch (NoSuchFieldError e3) {
        }
        try {
            iArr[e.w.CAPK_FAIL.ordinal()] = 5;
        } catch (NoSuchFieldError e4) {
        }
        try {
            iArr[e.w.CARD_BLOCKED.ordinal()] = 7;
        } catch (NoSuchFieldError e5) {
        }
        try {
            iArr[e.w.CARD_NOT_SUPPORTED.ordinal()] = 9;
        } catch (NoSuchFieldError e6) {
        }
        try {
            iArr[e.w.CONDITION_NOT_SATISFIED.ordinal()] = 13;
        } catch (NoSuchFieldError e7) {
        }
        try {
            iArr[e.w.DECLINED.ordinal()] = 3;
        } catch (NoSuchFieldError e8) {
        }
        try {
            iArr[e.w.DEVICE_ERROR.ordinal()] = 8;
        } catch (NoSuchFieldError e9) {
        }
        try {
            iArr[e.w.ICC_CARD_REMOVED.ordinal()] = 15;
        } catch (NoSuchFieldError e10) {
        }
        try {
            iArr[e.w.INVALID_ICC_DATA.ordinal()] = 12;
        } catch (NoSuchFieldError e11) {
        }
        try {
            iArr[e.w.MISSING_MANDATORY_DATA.ordinal()] = 10;
        } catch (NoSuchFieldError e12) {
        }
        try {
            iArr[e.w.NOT_ACCEPTED.ordinal()] = 16;
        } catch (NoSuchFieldError e13) {
        }
        try {
            iArr[e.w.NOT_ICC.ordinal()] = 6;
        } catch (NoSuchFieldError e14) {
        }
        try {
            iArr[e.w.NO_EMV_APPS.ordinal()] = 11;
        } catch (NoSuchFieldError e15) {
        }
        try {
            iArr[e.w.SELECT_APP_FAIL.ordinal()] = 17;
        } catch (NoSuchFieldError e16) {
        }
        try {
            iArr[e.w.TERMINATED.ordinal()] = 2;
        } catch (NoSuchFieldError e17) {
        }
        transactionResultOrdinals = iArr;
        return iArr;
    }

    private static int[] getBatteryStatusOrdinals() {
        int[] iArr = batteryStatusOrdinals;
        if (iArr != null) {
            return iArr;
        }
        iArr = new int[e.b.values().length];
        try {
            iArr[e.b.CRITICALLY_LOW.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            iArr[e.b.LOW.ordinal()] = 1;
        } catch (NoSuchFieldError e2) {
        }
        batteryStatusOrdinals = iArr;
        return iArr;
    }

    private static int[] getErrorOrdinals() {
        int[] iArr = errorOrdinals;
        if (iArr != null) {
            return iArr;
        }
        // Labels 17, 18 and 19 are assigned but have no case in the error switch, so those errors
        // are never reported.
        iArr = new int[e.m.values().length];
        try {
            iArr[e.m.BLUETOOTH_PERMISSION_DENIED.ordinal()] = 25;
        } catch (NoSuchFieldError e) {
        }
        try {
            iArr[e.m.BTV4_NOT_SUPPORTED.ordinal()] = 19;
        } catch (NoSuchFieldError e2) {
        }
        try {
            iArr[e.m.CASHBACK_NOT_SUPPORTED.ordinal()] = 9;
        } catch (NoSuchFieldError e3) {
        }
        try {
            iArr[e.m.CHANNEL_BUFFER_FULL.ordinal()] = 24;
        } catch (NoSuchFieldError e4) {
        }
        try {
            iArr[e.m.CMD_NOT_AVAILABLE.ordinal()] = 1;
        } catch (NoSuchFieldError e5) {
        }
        try {
            iArr[e.m.CMD_NOT_SUPPORT.ordinal()] = 2;
        } catch (NoSuchFieldError e6) {
        }
        try {
            iArr[e.m.COMM_ERROR.ordinal()] = 3;
        } catch (NoSuchFieldError e7) {
        }
        try {
            iArr[e.m.COMM_LINK_UNINITIALIZED.ordinal()] = 4;
        } catch (NoSuchFieldError e8) {
        }
        try {
            iArr[e.m.CRC_ERROR.ordinal()] = 5;
        } catch (NoSuchFieldError e9) {
        }
        try {
            iArr[e.m.DEVICE_BUSY.ordinal()] = 6;
        } catch (NoSuchFieldError e10) {
        }
        try {
            iArr[e.m.FAIL_TO_START_AUDIO.ordinal()] = 18;
        } catch (NoSuchFieldError e11) {
        }
        try {
            iArr[e.m.FAIL_TO_START_BTV2.ordinal()] = 16;
        } catch (NoSuchFieldError e12) {
        }
        try {
            iArr[e.m.FAIL_TO_START_BTV4.ordinal()] = 17;
        } catch (NoSuchFieldError e13) {
        }
        try {
            iArr[e.m.FAIL_TO_START_SERIAL.ordinal()] = 20;
        } catch (NoSuchFieldError e14) {
        }
        try {
            iArr[e.m.FIRMWARE_NOT_SUPPORTED.ordinal()] = 7;
        } catch (NoSuchFieldError e15) {
        }
        try {
            iArr[e.m.ILLEGAL_STATE.ordinal()] = 15;
        } catch (NoSuchFieldError e16) {
        }
        try {
            iArr[e.m.INPUT_INVALID.ordinal()] = 8;
        } catch (NoSuchFieldError e17) {
        }
        try {
            iArr[e.m.INVALID_FUNCTION_IN_CURRENT_MODE.ordinal()] = 14;
        } catch (NoSuchFieldError e18) {
        }
        try {
            iArr[e.m.TIMEOUT.ordinal()] = 10;
        } catch (NoSuchFieldError e19) {
        }
        try {
            iArr[e.m.UNKNOWN.ordinal()] = 11;
        } catch (NoSuchFieldError e20) {
        }
        try {
            iArr[e.m.USB_DEVICE_NOT_FOUND.ordinal()] = 21;
        } catch (NoSuchFieldError e21) {
        }
        try {
            iArr[e.m.USB_DEVICE_PERMISSION_DENIED.ordinal()] = 22;
        } catch (NoSuchFieldError e22) {
        }
        try {
            iArr[e.m.USB_NOT_SUPPORTED.ordinal()] = 23;
        } catch (NoSuchFieldError e23) {
        }
        try {
            iArr[e.m.VOLUME_WARNING_NOT_ACCEPTED.ordinal()] = 12;
        } catch (NoSuchFieldError e24) {
        }
        try {
            iArr[e.m.WAITING_FOR_DEVICE.ordinal()] = 13;
        } catch (NoSuchFieldError e25) {
        }
        errorOrdinals = iArr;
        return iArr;
    }
}
