/*
 * Names the four modes a universal input channel can run in: current, resistance, voltage and
 * contact pulse. BPointTypeEnum.getUniversalMode chooses one of these from a point type's ordinal.
 * The make methods return the shared instance for an ordinal or a tag.
 */
package com.callavo.onyxxDriver.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

 /**
 * <code>BUniversalModeEnum</code> defines the set of valid modes of
 * universal inputs.
 *
 */
public final class BUniversalModeEnum extends BFrozenEnum {

/**
 * These ordinals differ from BPointTypeEnum's, so a mode is derived through getUniversalMode
 * rather than by sharing a number.
 */
public static final int CURRENT     = 0;
public static final int RESISTANCE = 1;
public static final int VOLTAGE = 2;
public static final int CONTACT_PULSE = 3;

public static final BUniversalModeEnum current    = new BUniversalModeEnum(CURRENT);
public static final BUniversalModeEnum resistance = new BUniversalModeEnum(RESISTANCE);
public static final BUniversalModeEnum voltage    = new BUniversalModeEnum(VOLTAGE);
public static final BUniversalModeEnum contact_pulse = new BUniversalModeEnum(CONTACT_PULSE);



////////////////////////////////////////////////////////////////
// Definition
////////////////////////////////////////////////////////////////

private BUniversalModeEnum(int ordinal) { super(ordinal); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

public static final Type TYPE;
static { TYPE = Sys.loadType(BUniversalModeEnum.class); }
/**
 * Declared after the instances so that current is already built; make looks up the range through
 * it.
 */
public static final BUniversalModeEnum DEFAULT = current;

public Type getType() { return TYPE; }

public static final BUniversalModeEnum make(int ordinal) { return (BUniversalModeEnum)DEFAULT.getRange().get(ordinal, false); }

public static final BUniversalModeEnum make(String tag) { return (BUniversalModeEnum)DEFAULT.getRange().get(tag); }


}
