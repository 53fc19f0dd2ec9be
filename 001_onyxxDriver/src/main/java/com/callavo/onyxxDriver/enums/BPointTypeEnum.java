/*
 * Lists the point types a channel can be configured as: three boolean inputs, four analog or pulse
 * inputs and two outputs. Each type derives its IO kind, its universal-input mode, whether it is a
 * pulse or boolean input, and its path fragment from its ordinal alone. getPathPart delegates to
 * getIoType, so points of the same IO kind share a path fragment.
 */
package com.callavo.onyxxDriver.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

 /**
 * <code>BPointTypeEnum</code> defines the set of valid point types.
 *
 */
public final class BPointTypeEnum extends BFrozenEnum {

/**
 * Ordinals 0 to 6 are inputs and 7 to 8 outputs; the switch statements below depend on these
 * values.
 */
public static final int BOOLEAN_RESISTIVE_INPUT     = 0;
public static final int BOOLEAN_VOLTAGE_INPUT       = 1;
public static final int BOOLEAN_CURRENT_INPUT       = 2;

public static final int RESISTIVE_INPUT     = 3;
public static final int CURRENT_INPUT		= 4;
public static final int VOLTAGE_INPUT		= 5;
public static final int RESISTIVE_PULSE_INPUT	= 6;

public static final int BOOLEAN_OUTPUT    = 7;
public static final int VOLTAGE_OUTPUT     = 8;

public static final BPointTypeEnum booleanResistiveInput     = new BPointTypeEnum(BOOLEAN_RESISTIVE_INPUT);
public static final BPointTypeEnum booleanVoltageInput       = new BPointTypeEnum(BOOLEAN_VOLTAGE_INPUT);
public static final BPointTypeEnum booleanCurrentInput       = new BPointTypeEnum(BOOLEAN_CURRENT_INPUT);
public static final BPointTypeEnum resistiveInput     = new BPointTypeEnum(RESISTIVE_INPUT);
public static final BPointTypeEnum currentInput		  = new BPointTypeEnum(CURRENT_INPUT);
public static final BPointTypeEnum voltageInput		  = new BPointTypeEnum(VOLTAGE_INPUT);
public static final BPointTypeEnum resistivePulseInput = new BPointTypeEnum(RESISTIVE_PULSE_INPUT);

public static final BPointTypeEnum booleanOutput    = new BPointTypeEnum(BOOLEAN_OUTPUT);
public static final BPointTypeEnum voltageOutput		  = new BPointTypeEnum(VOLTAGE_OUTPUT);



////////////////////////////////////////////////////////////////
// Definition
////////////////////////////////////////////////////////////////

private BPointTypeEnum(int ordinal) { super(ordinal); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

public static final Type TYPE;
static { TYPE = Sys.loadType(BPointTypeEnum.class); }
public static final BPointTypeEnum DEFAULT = booleanResistiveInput;

public Type getType() { return TYPE; }

public static final BPointTypeEnum make(int ordinal) { return (BPointTypeEnum)DEFAULT.getRange().get(ordinal, false); }

public static final BPointTypeEnum make(String tag) { return (BPointTypeEnum)DEFAULT.getRange().get(tag); }



/**
 * The two output ordinals map to their output kinds; every other ordinal, including any outside
 * the constants, falls through to universalInput.
 */
public BIoTypeEnum getIoType() {
	switch(this.getOrdinal()) {
		case BOOLEAN_OUTPUT: return BIoTypeEnum.booleanOutput;
		case VOLTAGE_OUTPUT: return BIoTypeEnum.analogOutput;
		default :
		case BOOLEAN_RESISTIVE_INPUT:
		case BOOLEAN_VOLTAGE_INPUT:
		case BOOLEAN_CURRENT_INPUT:
		case RESISTIVE_INPUT:
		case CURRENT_INPUT:
		case VOLTAGE_INPUT:
		case RESISTIVE_PULSE_INPUT: return BIoTypeEnum.universalInput;
		
	}
}

/**
 * Example: booleanCurrentInput and currentInput both give current. Voltage inputs and both output
 * types fall to the default voltage.
 */
public BUniversalModeEnum getUniversalMode() {
	switch(this.getOrdinal()) {
	case BOOLEAN_RESISTIVE_INPUT:
	case RESISTIVE_INPUT:
		return BUniversalModeEnum.resistance;
	case BOOLEAN_CURRENT_INPUT:
	case CURRENT_INPUT:
		return BUniversalModeEnum.current;
	case RESISTIVE_PULSE_INPUT:
		return BUniversalModeEnum.contact_pulse;
	default: return BUniversalModeEnum.voltage;
	}
}

/**
 * True only for resistivePulseInput, whose universal mode is contact_pulse.
 */
public boolean isPulse() {
	return this.getOrdinal() == RESISTIVE_PULSE_INPUT;
}

/**
 * True only for ordinals 0 to 2.
 */
public boolean isBooleanInput() {
	switch(this.getOrdinal()) {
	case BOOLEAN_RESISTIVE_INPUT:
	case BOOLEAN_VOLTAGE_INPUT:
	case BOOLEAN_CURRENT_INPUT: return true;
	default: return false;
	}
}

/**
 * Example: voltageOutput maps to analogOutput, giving "a0/a.".
 */
public String getPathPart() {
	return this.getIoType().getPathPart();
}




}
