/*
 * Every single-value conversion goes through byName, and the array conversions apply it to each
 * element. Most methods come in pairs with the same BBDeviceController target: one overload takes
 * WisePadController's enum and the other takes EmvSwipeController's. A few conversions run the
 * other way, from BBDeviceController's enums to WisePadController's. The only mappings that differ
 * from a plain name match are for card detection and errors.
 */
package com.bbpos.device;

import com.bbpos.callback.EmvSwipeController;
import com.bbpos.device.BBDeviceController.AudioStateType;
import com.bbpos.device.BBDeviceController.CardDataType;
import com.bbpos.device.BBDeviceController.CheckCardModeType;
import com.bbpos.device.BBDeviceController.ConfirmType;
import com.bbpos.device.BBDeviceController.CurrencyCharacterType;
import com.bbpos.device.BBDeviceController.DataType;
import com.bbpos.device.BBDeviceController.EmvOptionType;
import com.bbpos.device.BBDeviceController.ErrorType;
import com.bbpos.device.BBDeviceController.ModeEvent;
import com.bbpos.device.BBDeviceController.ParamType;
import com.bbpos.device.BBDeviceController.ReaderStatusType;
import com.bbpos.device.BBDeviceController.ResponseType;
import com.bbpos.device.BBDeviceController.ResultType;
import com.bbpos.device.BBDeviceController.StatusType;
import com.bbpos.device.BBDeviceController.TransactionTypeEnum;
import com.bbpos.wisepad.WisePadController;

/**
 * Converts between BBDeviceController's enums and those of WisePadController and
 * EmvSwipeController. Constants are matched by name; the few that are named differently on the
 * two sides are mapped explicitly. A null value, or a constant the other side does not have,
 * gives null, except for errors, which fall back to UNKNOWN.
 */
public final class EnumMapper {

	/**
	 * Not instantiable; all members are static.
	 */
	private EnumMapper() {
	}

	/**
	 * Matching uses name(), not ordinal(), so reordering constants changes nothing, but renaming
	 * one on either side turns its mapping into null without any error.
	 */
	private static <T extends Enum<T>> T byName(Class<T> type, Enum<?> value) {
		if (value == null) {
			return null;
		}
		try {
			// Enum.valueOf throws IllegalArgumentException when the target has no constant of that
			// name; the catch below turns that into null.
			return Enum.valueOf(type, value.name());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public static WisePadController.CheckCardMode toCheckCardMode(CheckCardModeType checkCardMode) {
		return byName(WisePadController.CheckCardMode.class, checkCardMode);
	}

	/**
	 * The result has the same length as the input and no element is dropped; an element with no
	 * counterpart becomes null in its place, so a three-element array whose middle name is missing
	 * becomes first, null, third.
	 */
	public static WisePadController.CurrencyCharacter[] toCurrencyCharacters(CurrencyCharacterType[] currencyCharacters) {
		if (currencyCharacters == null) {
			return null;
		}
		WisePadController.CurrencyCharacter[] result = new WisePadController.CurrencyCharacter[currencyCharacters.length];
		for (int i = 0; i < currencyCharacters.length; i++) {
			result[i] = byName(WisePadController.CurrencyCharacter.class, currencyCharacters[i]);
		}
		return result;
	}

	public static WisePadController.TransactionType toTransactionType(TransactionTypeEnum transactionType) {
		return byName(WisePadController.TransactionType.class, transactionType);
	}

	public static WisePadController.EmvOption toEmvOption(EmvOptionType emvOption) {
		return byName(WisePadController.EmvOption.class, emvOption);
	}

	public static TransactionTypeEnum toTransactionTypeEnum(WisePadController.TransactionType transactionType) {
		return byName(TransactionTypeEnum.class, transactionType);
	}

	/**
	 * Same as toCurrencyCharacters in reverse: length kept, null in place of any unmatched
	 * element.
	 */
	public static CurrencyCharacterType[] toCurrencyCharacterTypes(WisePadController.CurrencyCharacter[] currencyCharacters) {
		if (currencyCharacters == null) {
			return null;
		}
		CurrencyCharacterType[] result = new CurrencyCharacterType[currencyCharacters.length];
		for (int i = 0; i < currencyCharacters.length; i++) {
			result[i] = byName(CurrencyCharacterType.class, currencyCharacters[i]);
		}
		return result;
	}

	public static CheckCardModeType toCheckCardModeType(WisePadController.CheckCardMode checkCardMode) {
		return byName(CheckCardModeType.class, checkCardMode);
	}

	public static CheckCardModeType toCheckCardModeType(EmvSwipeController.CardReaderType cardReaderType) {
		return byName(CheckCardModeType.class, cardReaderType);
	}

	/**
	 * NONE on the controllers' side is NO_CARD here.
	 */
	public static DataType toDataType(WisePadController.CheckCardResult checkCardResult) {
		// NONE is tested before byName, so it becomes NO_CARD whether or not DataType also has a
		// constant named NONE.
		if (checkCardResult == WisePadController.CheckCardResult.NONE) {
			return DataType.NO_CARD;
		}
		return byName(DataType.class, checkCardResult);
	}

	public static DataType toDataType(EmvSwipeController.CardDetection cardDetection) {
		// Same rule as the WisePadController overload above.
		if (cardDetection == EmvSwipeController.CardDetection.NONE) {
			return DataType.NO_CARD;
		}
		return byName(DataType.class, cardDetection);
	}

	public static ConfirmType toConfirmType(WisePadController.TransactionResult transactionResult) {
		return byName(ConfirmType.class, transactionResult);
	}

	public static ConfirmType toConfirmType(EmvSwipeController.TransactionResult transactionResult) {
		return byName(ConfirmType.class, transactionResult);
	}

	public static ResultType toResultType(WisePadController.PinEntryResult pinEntryResult) {
		return byName(ResultType.class, pinEntryResult);
	}

	public static ReaderStatusType toReaderStatusType(WisePadController.PrintResult printResult) {
		return byName(ReaderStatusType.class, printResult);
	}

	public static ParamType toParamType(WisePadController.TerminalSettingStatus terminalSettingStatus) {
		return byName(ParamType.class, terminalSettingStatus);
	}

	public static ParamType toParamType(EmvSwipeController.TerminalSettingStatus terminalSettingStatus) {
		return byName(ParamType.class, terminalSettingStatus);
	}

	public static ResponseType toResponseType(WisePadController.PhoneEntryResult phoneEntryResult) {
		return byName(ResponseType.class, phoneEntryResult);
	}

	public static ModeEvent toModeEvent(WisePadController.DisplayText displayText) {
		return byName(ModeEvent.class, displayText);
	}

	public static ModeEvent toModeEvent(EmvSwipeController.DisplayMessage displayMessage) {
		return byName(ModeEvent.class, displayMessage);
	}

	public static StatusType toStatusType(WisePadController.PinEntrySource pinEntrySource) {
		return byName(StatusType.class, pinEntrySource);
	}

	public static AudioStateType toAudioStateType(WisePadController.BatteryStatus batteryStatus) {
		return byName(AudioStateType.class, batteryStatus);
	}

	public static AudioStateType toAudioStateType(EmvSwipeController.BatteryLevel batteryLevel) {
		return byName(AudioStateType.class, batteryLevel);
	}

	public static CardDataType toCardDataType(EmvSwipeController.StartEmvResult startEmvResult) {
		return byName(CardDataType.class, startEmvResult);
	}

	public static CardDataType toCardDataType(WisePadController.StartEmvResult startEmvResult) {
		return byName(CardDataType.class, startEmvResult);
	}

	/**
	 * The finer input errors are INPUT_INVALID here; an error with no counterpart is UNKNOWN.
	 */
	public static ErrorType toErrorType(WisePadController.Error error) {
		// A null error gives null rather than UNKNOWN, so a null error reaches the caller as null.
		if (error == null) {
			return null;
		}
		// Both finer input errors collapse to INPUT_INVALID, so it is no longer possible to tell a
		// bad format from an out-of-range value.
		if (error == WisePadController.Error.INPUT_INVALID_FORMAT || error == WisePadController.Error.INPUT_OUT_OF_RANGE) {
			return ErrorType.INPUT_INVALID;
		}
		ErrorType errorType = byName(ErrorType.class, error);
		// Unlike every other method here, a non-null input never gives null: an error with no
		// ErrorType of the same name comes back as UNKNOWN.
		return errorType != null ? errorType : ErrorType.UNKNOWN;
	}

	public static ErrorType toErrorType(EmvSwipeController.ErrorCode errorCode) {
		if (errorCode == null) {
			return null;
		}
		// Same collapsing and fallback as the WisePadController overload, applied to
		// EmvSwipeController's error codes.
		if (errorCode == EmvSwipeController.ErrorCode.INPUT_INVALID_FORMAT || errorCode == EmvSwipeController.ErrorCode.INPUT_OUT_OF_RANGE) {
			return ErrorType.INPUT_INVALID;
		}
		ErrorType errorType = byName(ErrorType.class, errorCode);
		return errorType != null ? errorType : ErrorType.UNKNOWN;
	}
}
