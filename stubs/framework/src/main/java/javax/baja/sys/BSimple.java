// Stand-in for the host framework's javax.baja.sys.BSimple.
package javax.baja.sys;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** An immutable value, encoded as text. */
public abstract class BSimple extends BValue {
  public void encode(DataOutput out) throws IOException { out.writeUTF(encodeToString()); }

  public BObject decode(DataInput in) throws IOException { return decodeFromString(in.readUTF()); }

  public String encodeToString() { return toString(); }

  /**
   * Ignores the text and returns this; the framework's simples parse it.
   */
  public BObject decodeFromString(String s) throws IOException { return this; }
}
