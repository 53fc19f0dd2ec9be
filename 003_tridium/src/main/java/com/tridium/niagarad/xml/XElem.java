package com.tridium.niagarad.xml;

import java.util.ArrayList;

/**
 * An XML element: a name, attributes in the order they were added, and content made of child
 * elements and text.
 */
public class XElem
{
  public XElem(String name)
  {
    this.name = name;
  }

  public String name()
  {
    return name;
  }

  /**
   * Returns the attribute's value, or null when it is missing.
   */
  public String get(String attr)
  {
    return get(attr, null);
  }

  public String get(String attr, String def)
  {
    // Names and values alternate in attrs, so the loop steps by 2 and reads the value at i+1.
    for (int i = 0; i < attrs.size(); i += 2)
      if (attrs.get(i).equals(attr))
        return (String)attrs.get(i+1);
    return def;
  }

  /**
   * Sets the attribute, replacing its value when it is already there.
   */
  public XElem setAttr(String attr, String value)
  {
    for (int i = 0; i < attrs.size(); i += 2)
      if (attrs.get(i).equals(attr))
      {
        attrs.set(i+1, value);
        return this;
      }
    // If the name is not present, the pair is appended at the end, so existing attributes keep
    // their order.
    return addAttr(attr, value);
  }

  /**
   * Appends without checking for the name. If a name is added twice, get and setAttr only see its
   * first value, but write outputs both.
   */
  public XElem addAttr(String attr, String value)
  {
    attrs.add(attr);
    attrs.add(value);
    return this;
  }

  /**
   * Appends a child element or a text String.
   */
  public XElem addContent(Object content)
  {
    this.content.add(content);
    return this;
  }

  /**
   * Returns the child elements with the given name, in document order.
   */
  public XElem[] elems(String name)
  {
    ArrayList list = new ArrayList();
    for (int i = 0; i < content.size(); i++)
    {
      Object c = content.get(i);
      if (c instanceof XElem && ((XElem)c).name.equals(name))
        list.add(c);
    }
    return (XElem[])list.toArray(new XElem[list.size()]);
  }

  /**
   * Returns all child elements, in document order.
   */
  public XElem[] elems()
  {
    ArrayList list = new ArrayList();
    for (int i = 0; i < content.size(); i++)
      if (content.get(i) instanceof XElem)
        list.add(content.get(i));
    return (XElem[])list.toArray(new XElem[list.size()]);
  }

  /**
   * Returns the first child element with the given name, or null when there is none.
   */
  public XElem elem(String name)
  {
    XElem[] e = elems(name);
    return (e.length > 0) ? e[0] : null;
  }

  /**
   * Returns the child element at that index among the child elements.
   */
  public XElem elem(int index)
  {
    // Builds the element array on every call. An index outside it throws
    // ArrayIndexOutOfBoundsException.
    return elems()[index];
  }

  /**
   * Returns the attribute as an int; XException when it is missing or no int.
   */
  public int geti(String attr)
  {
    // A missing attribute reaches parseInt as null, which also throws NumberFormatException. So a
    // missing attribute and a malformed one both end in XException.
    try { return Integer.parseInt(get(attr)); }
    catch (NumberFormatException e) { throw new XException(name + "@" + attr + " is no int: " + get(attr)); }
  }

  /**
   * Returns the attribute as an int, or def when it is missing or no int.
   */
  public int geti(String attr, int def)
  {
    try { return Integer.parseInt(get(attr)); }
    catch (NumberFormatException e) { return def; }
  }

  /**
   * Returns the attribute as a long; XException when it is missing or no long.
   */
  public long getl(String attr)
  {
    try { return Long.parseLong(get(attr)); }
    catch (NumberFormatException e) { throw new XException(name + "@" + attr + " is no long: " + get(attr)); }
  }

  /**
   * Returns the attribute as a long, or def when it is missing or no long.
   */
  public long getl(String attr, long def)
  {
    try { return Long.parseLong(get(attr)); }
    catch (NumberFormatException e) { return def; }
  }

  /**
   * Returns the attribute "true" or "false", in any case; XException otherwise.
   */
  public boolean getb(String attr)
  {
    String v = get(attr);
    if ("true".equalsIgnoreCase(v))
      return true;
    if ("false".equalsIgnoreCase(v))
      return false;
    throw new XException(name + "@" + attr + " is no boolean: " + v);
  }

  /**
   * Returns the attribute "true" or "false", in any case, or def otherwise.
   */
  public boolean getb(String attr, boolean def)
  {
    // Any value other than true or false, including a missing one, falls back to def through the
    // XException.
    try { return getb(attr); }
    catch (XException e) { return def; }
  }

  /**
   * Writes this element and its content.
   */
  public void write(XWriter xw)
  {
    xw.w('<').w(name);
    for (int i = 0; i < attrs.size(); i += 2)
      xw.w(' ').w((String)attrs.get(i)).w("=\"").w(XWriter.safe((String)attrs.get(i+1))).w('"');
    // An element with no content is written self-closing, as <a x="1"/>.
    if (content.isEmpty())
    {
      xw.w("/>\n");
      return;
    }
    xw.w('>');
    // A newline follows the open tag only when the first content is an element. Text content stays
    // byte for byte, as <n>text</n>.
    if (content.get(0) instanceof XElem)
      xw.w('\n');
    for (int i = 0; i < content.size(); i++)
    {
      Object c = content.get(i);
      if (c instanceof XElem)
        ((XElem)c).write(xw);
      else
        xw.w(XWriter.safe((String)c));
    }
    // Every element ends with a newline, so each child element written above starts on its own
    // line.
    xw.w("</").w(name).w(">\n");
  }

  private String name;
  /**
   * Even indexes hold attribute names and the following odd index holds that name's value. The
   * size is always even.
   */
  private ArrayList attrs = new ArrayList();
  /**
   * Holds XElem children and String text, in document order.
   */
  private ArrayList content = new ArrayList();
}
