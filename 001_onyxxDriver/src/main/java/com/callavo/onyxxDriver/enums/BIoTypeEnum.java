/*
 * Defines three fixed IO kinds for points, one universal input and two outputs, each with a
 * constant ordinal and a shared instance. The make methods look an instance up by ordinal or tag
 * through the enum's range. getPathPart maps each kind to a fixed path fragment, which
 * BPointTypeEnum reuses.
 */
package com.callavo.onyxxDriver.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

  /**
  * <code>BIoTypeEnum</code> defines the set of valid IO types of points.
  *
  */
public final class BIoTypeEnum extends BFrozenEnum {

public static final int UNIVERSAL_INPUT  = 0;
public static final int BOOLEAN_OUTPUT   = 1;
public static final int ANALOG_OUTPUT    = 2;

public static final BIoTypeEnum universalInput = new BIoTypeEnum(UNIVERSAL_INPUT);
public static final BIoTypeEnum booleanOutput  = new BIoTypeEnum(BOOLEAN_OUTPUT);
public static final BIoTypeEnum analogOutput   = new BIoTypeEnum(ANALOG_OUTPUT);

////////////////////////////////////////////////////////////////
// Definition
////////////////////////////////////////////////////////////////

private BIoTypeEnum(int ordinal) { super(ordinal); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

public static final Type TYPE;
static { TYPE = Sys.loadType(BIoTypeEnum.class); }
/**
 * Declared after the instances, so it is not null when make runs.
 */
public static final BIoTypeEnum DEFAULT = universalInput;

public Type getType() { return TYPE; }

public static final BIoTypeEnum make(int ordinal) { return (BIoTypeEnum)DEFAULT.getRange().get(ordinal, false); }

public static final BIoTypeEnum make(String tag) { return (BIoTypeEnum)DEFAULT.getRange().get(tag); }

/**
 * Returns the path part of the associate point type
 */
public String getPathPart() {
	// Example: booleanOutput has ordinal 1 and gives "d0/d."; an ordinal outside the three
	// constants throws.
	switch (getOrdinal()) {
		case UNIVERSAL_INPUT   : return "ui/u.";
		case BOOLEAN_OUTPUT   : return "d0/d.";
		case ANALOG_OUTPUT : return "a0/a.";
		default       : throw new BajaRuntimeException("Invalid Point Type Ordinal discovered : " + getOrdinal());
	}
}

}
