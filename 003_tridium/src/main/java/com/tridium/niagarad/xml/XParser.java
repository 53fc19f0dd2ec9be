package com.tridium.niagarad.xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

/**
 * Parses one XML document into an XElem tree, with the JDK's streaming parser.  Reading stops at
 * the end of the root element, so a document can be read from a socket that stays open.
 * Whitespace-only text between elements is dropped.
 */
public class XParser
{
  public static XParser make(File file)
    throws Exception
  {
    return new XParser(new FileInputStream(file));
  }

  /**
   * Makes a parser of the XML text itself (not of a file path).
   */
  public static XParser make(String xml)
    throws Exception
  {
    return new XParser(new ByteArrayInputStream(xml.getBytes("UTF-8")));
  }

  public static XParser make(InputStream in)
    throws Exception
  {
    return new XParser(in);
  }

  private XParser(InputStream in)
  {
    this.in = in;
  }

  public XElem parse()
    throws Exception
  {
    return parse(true);
  }

  /**
   * Parses the document and returns its root element.  The input is closed afterwards when
   * close is true.
   */
  public XElem parse(boolean close)
    throws Exception
  {
    XMLInputFactory f = XMLInputFactory.newInstance();
    // DTDs are not processed, so entity declarations or external entities in a DOCTYPE are not
    // read.
    f.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
    // Coalescing joins adjacent text, entity and CDATA pieces into one event, so each run of text
    // becomes one String.
    f.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
    XMLStreamReader r = f.createXMLStreamReader(in);
    try
    {
      ArrayList stack = new ArrayList();
      while (r.hasNext())
      {
        int ev = r.next();
        if (ev == XMLStreamConstants.START_ELEMENT)
        {
          // Only local names are kept, so namespace prefixes of elements and attributes are
          // dropped.
          XElem e = new XElem(r.getLocalName());
          for (int i = 0; i < r.getAttributeCount(); i++)
            e.addAttr(r.getAttributeLocalName(i), r.getAttributeValue(i));
          if (!stack.isEmpty())
            ((XElem)stack.get(stack.size()-1)).addContent(e);
          stack.add(e);
        }
        else if (ev == XMLStreamConstants.END_ELEMENT)
        {
          // root is set to each element as it closes. When the stack empties, the closed element
          // is the document root. It is returned without reading further from the stream.
          root = (XElem)stack.remove(stack.size()-1);
          if (stack.isEmpty())
            return root;
        }
        else if ((ev == XMLStreamConstants.CHARACTERS || ev == XMLStreamConstants.CDATA) &&
                 !stack.isEmpty() && r.getText().trim().length() > 0)
        {
          ((XElem)stack.get(stack.size()-1)).addContent(r.getText());
        }
      }
      // The input ended before any root element closed, including when it was empty.
      throw new Exception("xml: no root element");
    }
    finally
    {
      // Closing the stream reader does not close the stream beneath it, which is why in is closed
      // separately.
      r.close();
      if (close)
        in.close();
    }
  }

  /**
   * Writes the parsed document back out.
   */
  public void write(XWriter xw)
  {
    // Only valid after parse has returned, because root is null before that.
    xw.prolog();
    root.write(xw);
    xw.flush();
  }

  private InputStream in;
  private XElem root;
}
