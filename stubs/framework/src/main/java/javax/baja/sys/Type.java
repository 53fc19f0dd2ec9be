// Stand-in for the host framework's javax.baja.sys.Type.
package javax.baja.sys;

import java.lang.reflect.Constructor;

import javax.baja.registry.TypeInfo;
import javax.baja.util.Lexicon;

/** The registered type of a class: module name and type name (class name less the leading B). */
public final class Type {
  private final Class<?> cls;
  private final String typeName;
  private TypeInfo info;

  Type(Class<?> cls) {
    this.cls = cls;
    String s = cls.getSimpleName();
    this.typeName = s.startsWith("B") && s.length() > 1 && Character.isUpperCase(s.charAt(1)) ? s.substring(1) : s;
  }

  public String getTypeName() { return typeName; }

  public String getTypeSpec() { return Sys.getModuleForClass(cls).getModuleName() + ":" + typeName; }

  /** The module lexicon's "<TypeName>.displayName", else the type name made friendly. */
  public String getDisplayName(Context cx) {
    String key = typeName + ".displayName";
    String s = Lexicon.make(cls).getText(key);
    return s.equals(key) ? Lexicon.friendly(typeName) : s;
  }

  public boolean is(Type t) { return t.cls.isAssignableFrom(cls); }

  public boolean is(TypeInfo t) { return is(t.getType()); }

  public synchronized TypeInfo getTypeInfo() {
    if (info == null) info = new TypeInfo(this);
    return info;
  }

  /** A new instance made by the class's no-argument constructor. */
  public BObject getInstance() {
    try {
      Constructor<?> k = cls.getDeclaredConstructor();
      k.setAccessible(true);
      return (BObject)k.newInstance();
    } catch (Exception e) {
      throw new BajaRuntimeException("Cannot make " + typeName, e);
    }
  }

  public String toString() { return getTypeSpec(); }
}
