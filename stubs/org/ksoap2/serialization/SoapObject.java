package org.ksoap2.serialization;

import java.util.Vector;

/**
 * Stand-in for the kSOAP2 library's SoapObject, which no registry here serves: the method of one
 * SOAP call, in its namespace, and its properties in the order they were added.
 */
public class SoapObject
{
    final String namespace;
    final String name;
    final Vector propertyNames = new Vector();
    final Vector propertyValues = new Vector();

    public SoapObject(String namespace, String name)
    {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value)
    {
        propertyNames.addElement(name);
        propertyValues.addElement(value);
        return this;
    }
}
