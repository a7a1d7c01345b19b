package org.ksoap2.serialization;

import java.io.IOException;

/**
 * Stand-in for the kSOAP2 library's SoapSerializationEnvelope, which no registry here serves: one
 * SOAP 1.1 exchange, the envelope made from the request object, and the text of the method's
 * result element taken from the reply. VER11, SOAP 1.1, is the one version it speaks.
 */
public class SoapSerializationEnvelope
{
    public static final int VER11 = 110;

    /**
     * A .NET service takes the properties in the method's own namespace; otherwise only the
     * method element is qualified.
     */
    public boolean dotNet;
    private SoapObject request;
    private String response;

    public SoapSerializationEnvelope(int version)
    {
    }

    public void setOutputSoapObject(SoapObject request)
    {
        this.request = request;
    }

    public Object getResponse()
    {
        return response;
    }

    /**
     * The body holds the method element in the request's namespace, with one child element a
     * property, its value escaped.
     */
    public String envelope()
    {
        String method = (dotNet ? "" : "n0:") + request.name;
        StringBuffer xml = new StringBuffer();
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>");
        xml.append("<").append(method).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"");
        xml.append(escape(request.namespace)).append("\">");
        for (int i = 0; i < request.propertyNames.size(); i++)
        {
            String name = (String) request.propertyNames.elementAt(i);
            xml.append("<").append(name).append(">");
            xml.append(escape(String.valueOf(request.propertyValues.elementAt(i))));
            xml.append("</").append(name).append(">");
        }
        xml.append("</").append(method).append("></soap:Body></soap:Envelope>");
        return xml.toString();
    }

    /**
     * Keeps the text of the <method>Result element; a reply without one, such as a SOAP fault,
     * throws.
     */
    public void readReply(String reply) throws IOException
    {
        String tag = request.name + "Result";
        int start = reply.indexOf("<" + tag);
        if (start == -1)
        {
            throw new IOException("No " + tag + " in the reply");
        }
        int open = reply.indexOf('>', start);
        if (reply.charAt(open - 1) == '/')
        {
            response = "";
            return;
        }
        int end = reply.indexOf("</" + tag, open);
        if (end == -1)
        {
            throw new IOException("Unterminated " + tag);
        }
        response = unescape(reply.substring(open + 1, end));
    }

    static String escape(String text)
    {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '<')
            {
                out.append("&lt;");
            }
            else if (c == '>')
            {
                out.append("&gt;");
            }
            else if (c == '&')
            {
                out.append("&amp;");
            }
            else if (c == '"')
            {
                out.append("&quot;");
            }
            else
            {
                out.append(c);
            }
        }
        return out.toString();
    }

    static String unescape(String text)
    {
        StringBuffer out = new StringBuffer();
        int i = 0;
        while (i < text.length())
        {
            int semi = text.indexOf(';', i);
            if (text.charAt(i) != '&' || semi == -1)
            {
                out.append(text.charAt(i++));
                continue;
            }
            String entity = text.substring(i + 1, semi);
            if (entity.equals("lt"))
            {
                out.append('<');
            }
            else if (entity.equals("gt"))
            {
                out.append('>');
            }
            else if (entity.equals("amp"))
            {
                out.append('&');
            }
            else if (entity.equals("quot"))
            {
                out.append('"');
            }
            else if (entity.equals("apos"))
            {
                out.append('\'');
            }
            else if (entity.startsWith("#x"))
            {
                out.append((char) Integer.parseInt(entity.substring(2), 16));
            }
            else if (entity.startsWith("#"))
            {
                out.append((char) Integer.parseInt(entity.substring(1)));
            }
            else
            {
                out.append('&');
                i++;
                continue;
            }
            i = semi + 1;
        }
        return out.toString();
    }
}
