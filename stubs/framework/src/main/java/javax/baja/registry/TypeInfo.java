// Stand-in for the host framework's javax.baja.registry.TypeInfo.
package javax.baja.registry;

import javax.baja.sys.BObject;
import javax.baja.sys.Type;

/** What the registry knows of a type. */
public final class TypeInfo {
  private final Type type;

  public TypeInfo(Type type) { this.type = type; }

  public Type getType() { return type; }

  public String getTypeName() { return type.getTypeName(); }

  public boolean is(Type t) { return type.is(t); }

  public BObject getInstance() { return type.getInstance(); }

  public String toString() { return type.toString(); }
}
