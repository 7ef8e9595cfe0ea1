package za.co.pelvito.xml;

import java.util.HashMap;
import java.util.WeakHashMap;

import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import za.co.pelvito.util.ThreadLocalFactory;

/**
 * Convenience class for keeping thread local references to XPath expressions
 */
public class XMLXPath 
{
  /**
   * XPath factories that are local to the invoking thread
   */
  private ThreadLocalFactory<XPathFactory> threadXPathFactories = new ThreadLocalFactory<XPathFactory>()
    {
      @Override
      public XPathFactory initialValue()
      {
        return XPathFactory.newInstance();
      };
    };
  
  /**
   * XPath expression pool, one for each thread's factory
   */
  private WeakHashMap<XPathFactory, HashMap<Object, XPathExpression>> threadXPathExpressions;
  
  public XMLXPath()
  {
    threadXPathExpressions = new WeakHashMap<XPathFactory, HashMap<Object, XPathExpression>>();
  }
  
  /**
   * Lazy load XPath expressions
   */
  public XPathExpression get(String xpath) throws XPathExpressionException
  {
    // The factory is per thread, so each thread gets its own expression map; access to the shared
    // map is synchronized.
    HashMap<Object, XPathExpression> expressions;
    synchronized(threadXPathExpressions)
    {
      expressions = threadXPathExpressions.get(threadXPathFactories.get());
      if(expressions == null)
        threadXPathExpressions.put(threadXPathFactories.get(), expressions = new HashMap<Object, XPathExpression>());
    }
    
    XPathExpression result = expressions.get(xpath);
    if(result == null)
      expressions.put(xpath, 
                      result = threadXPathFactories.get().newXPath().compile(xpath));
    return result;
  }
}
