/*
 * Converts readings between a device side in ohms and a proxy side in Celsius for a thermistor,
 * using two parallel 20-entry tables and linear interpolation between neighbouring entries. The
 * static initializer loads the type, looks up the ohm and celsius units and fills both tables.
 * Each direction reads the "units" facets from the proxy ext, converts the input into ohms or
 * Celsius, interpolates, then converts the result into the target's units. Non-numeric values,
 * unconvertible units or an unset table end in a UnitException after a value copy. Instances hold
 * no state, so all compare equal and encode to nothing.
 */
package com.callavo.onyxxDriver.conv;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.driver.point.BProxyConversion;
import javax.baja.driver.point.BProxyExt;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;
import javax.baja.units.UnitException;

public final class BThermistorType3Conversion extends BProxyConversion {
   public static final Type TYPE;
   /**
    * Set once by the static initializer; both conversion methods convert through these units
    * rather than converting directly between facet units.
    */
   private static BUnit OHMS_UNIT = null;
   private static BUnit CELSIUS_UNIT = null;
   
   /**
    * Shared instance returned by both decode methods.
    */
   public static final BThermistorType3Conversion DEFAULT = new BThermistorType3Conversion();
   
   /**
    * Parallel to celsiusArray: entry i in ohms matches entry i in Celsius, so the two arrays must
    * keep equal length and order.
    */
   private static double[] ohmsArray = null;
   private static double[] celsiusArray = null;
   
   public Type getType() {
      return TYPE;
   }

   public void convertDeviceToProxy(BProxyExt proxyExt, BStatusValue deviceValue, BStatusValue proxyValue) throws Exception {
      if (deviceValue instanceof BStatusNumeric) {
         BUnit proxyUnits = (BUnit)proxyExt.getPointFacets().get("units", BUnit.NULL);
         BUnit deviceUnits = (BUnit)proxyExt.getDeviceFacets().get("units", BUnit.NULL);
         // A device with no units facet is treated as reporting ohms.
         boolean fromOhms = deviceUnits.isConvertible(OHMS_UNIT) || deviceUnits.isNull();
         boolean toCelsius = proxyUnits.isConvertible(CELSIUS_UNIT);
         
         if (ohmsArray != null) {
            if (fromOhms && toCelsius ) {               
               double value = ((BStatusNumeric) deviceValue).getValue();
               value = deviceUnits.convertTo(OHMS_UNIT, value);
               // Example: 9000 ohms lands between 8197 and 10000, giving about 27.77 degrees.
               double newValue = convertTo(value, ohmsArray, celsiusArray);        
               // The device status is carried over, so a faulty reading stays flagged after
               // conversion.
               proxyValue.setStatus(deviceValue.getStatus());
               ((BStatusNumeric)proxyValue).setValue(CELSIUS_UNIT.convertTo(proxyUnits, newValue));
            } else {
               proxyValue.copyFrom(deviceValue);
               throw new UnitException("Not convertible: " + deviceUnits + " -> " + proxyUnits);
            }
         } else {
            deviceValue.copyFrom(proxyValue);
            throw new UnitException("Not convertible: invalid points table");
         }
      } else {
         proxyValue.copyFrom(deviceValue);
         throw new UnitException("Not convertible: invalid point type");
      }
   }

   /**
    * Mirror of convertDeviceToProxy: the same unit checks apply, but the Celsius table is searched
    * and ohms are produced.
    */
   public void convertProxyToDevice(BProxyExt proxyExt, BStatusValue proxyValue, BStatusValue deviceValue) throws Exception {
      if (proxyValue instanceof BStatusNumeric) {
         BUnit proxyUnits = (BUnit) proxyExt.getPointFacets().get("units", BUnit.NULL);
         BUnit deviceUnits = (BUnit) proxyExt.getDeviceFacets().get("units", BUnit.NULL);
         boolean fromOhms = deviceUnits.isConvertible(OHMS_UNIT) || deviceUnits.isNull();
         boolean toCelsius = proxyUnits.isConvertible(CELSIUS_UNIT);
         if (ohmsArray != null) {
            if (fromOhms && toCelsius) {
               double value = ((BStatusNumeric) proxyValue).getValue();
               value = proxyUnits.convertTo(CELSIUS_UNIT, value);
               // The Celsius table falls with the index, so convertTo searches it as its negation.
               double newValue = convertTo(value, celsiusArray, ohmsArray);           
               deviceValue.setStatus(proxyValue.getStatus());
               ((BStatusNumeric)deviceValue).setValue(OHMS_UNIT.convertTo(deviceUnits, newValue));
            } else {
               deviceValue.copyFrom(proxyValue);
               throw new UnitException("Not convertible: " + proxyUnits + " -> " + deviceUnits);
            }
         } else {
            deviceValue.copyFrom(proxyValue);
            throw new UnitException("Not convertible: invalid points table");
         }
      } else {
         deviceValue.copyFrom(proxyValue);
         throw new UnitException("Not convertible: invalid point type");
      }
   }

   /**
    * Piecewise-linear lookup from fromTable into toTable, which must have equal length. fromTable
    * may rise (ohms) or fall (Celsius) with the index. Values before the first entry return
    * toTable[0], and values past the last entry return the last toTable entry, so the result is
    * clamped. Example with ohms to Celsius: 9000 lies between 8197 (30) and 10000 (25), so
    * 30 - ((8197-9000)*(30-25))/(8197-10000) = about 27.77.
    */
   private final double convertTo(double value, double[] fromTable, double[] toTable) {
      // A table of fewer than two entries is not handled; the Celsius and ohm tables here have 20.
      int len = fromTable.length;
      // a falling table is searched as its negation, which rises
      double sign = fromTable[len - 1] < fromTable[0] ? -1 : 1;
      // Example with the Celsius table, sign -1: 200 degrees gives -200 < -165, so it clamps to
      // ohms[0].
      if (sign * value < sign * fromTable[0]) {
         return toTable[0];
      } else if (sign * value > sign * fromTable[len - 1]) {
         return toTable[len - 1];
      } else if (value == fromTable[len - 1]) {
         // An exact match on the last entry is caught here because the segment search below uses a
         // strict upper bound and would find no segment for it.
         return toTable[len - 1];
      } else {
         int index = 0;

         // find the table segment holding the value, then interpolate linearly within it
         for (int i = 0; i < len - 1; i++) {
            // if no segment matches, index stays 0
            if (sign * value >= sign * fromTable[i] && sign * value < sign * fromTable[i + 1]) {
               index = i;
               break;
            }
         }
         double d0 = fromTable[index];
         double d1 = fromTable[index + 1];
         double r0 = toTable[index];
         double r1 = toTable[index + 1];
         // Example: 27.77 degrees falls in the segment from 30 down to 25, so it maps back to
         // about 9000 ohms.
         return (r0 - ((d0 - value) * (r0 - r1)) / (d0 - d1));
      }
   }

   public BThermistorType3Conversion() {}
   
   /**
    * Constant hash code, consistent with equals treating every instance as equal.
    */
   public int hashCode() { return 0xFACE; }

   public boolean equals(Object obj) {
      return (obj instanceof BThermistorType3Conversion);
   }

   public String toString(Context cx) {
      return this.getType().getDisplayName(cx);
   }
   
   /**
    * Nothing is written because the conversion has no configurable fields.
    */
   public void encode(DataOutput out) throws IOException {}

   public BObject decode(DataInput in) throws IOException {
      return DEFAULT;
   }

   public String encodeToString() {
      return "";
   }

   /**
    * Any string, including the empty one from encodeToString, decodes to DEFAULT.
    */
   public BObject decodeFromString(String s) throws IOException {
      return DEFAULT;
   }
   
   static {
      TYPE = Sys.loadType(BThermistorType3Conversion.class);
      
      OHMS_UNIT = BUnit.getUnit("ohm");
      CELSIUS_UNIT = BUnit.getUnit("celsius");
      
      // Entries not assigned below keep Java's default 0.0: ohms[0] and celsius[14].
      double[] ohms = new double[0x14];
      double[] celsius = new double[0x14];
      celsius[0] = 165;
      ohms[1] = 610;
      celsius[1] = 110;
      ohms[2] = 1060;
      celsius[2] = 90;
      ohms[3] = 1690;
      celsius[3] = 75;
      ohms[4] = 2320;
      celsius[4] = 65;
      ohms[5] = 3250;
      celsius[5] = 55;
      ohms[6] = 4620;
      celsius[6] = 45;
      ohms[7] = 6240;
      celsius[7] = 37;
      ohms[8] = 8197;
      celsius[8] = 30;
      ohms[9] = 10000;
      celsius[9] = 25;
      ohms[10] = 12268;
      celsius[10] = 20;
      ohms[11] = 15136;
      celsius[11] = 15;
      ohms[12] = 18787;
      celsius[12] = 10;
      ohms[13] = 23462;
      celsius[13] = 5;
      ohms[14] = 29490;      
      ohms[15] = 37316;
      celsius[15] = -5.0;
      ohms[16] = 47549;
      celsius[16] = -10.0;
      ohms[17] = 61030;
      celsius[17] = -15.0;
      ohms[18] = 78930;
      celsius[18] = -20.0;
      ohms[19] = 100000;
      celsius[19] = -25.0;
      // The tables are published only after both are fully filled.
      ohmsArray = ohms;
      celsiusArray = celsius;
   }
}
