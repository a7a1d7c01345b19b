package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.ksoap2.serialization.SoapSerializationEnvelope;

/**
 * Stand-in for the kSOAP2 library's HttpTransport, which no registry here serves: it posts an
 * envelope to a web service over HTTP and reads back its result. A failed connection, an HTTP
 * error or a SOAP fault throws.
 */
public class HttpTransport
{
    private final String url;

    public HttpTransport(String url)
    {
        this.url = url;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException
    {
        byte[] body = envelope.envelope().getBytes("UTF-8");
        HttpConnection http = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
        try
        {
            http.setRequestMethod(HttpConnection.POST);
            http.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            http.setRequestProperty("Content-Length", Integer.toString(body.length));
            http.setRequestProperty("SOAPAction", soapAction);

            OutputStream out = http.openOutputStream();
            out.write(body);
            out.close();

            int status = http.getResponseCode();
            if (status != HttpConnection.HTTP_OK)
            {
                throw new IOException("HTTP " + status + " from " + url);
            }

            InputStream in = http.openInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int n;
            while ((n = in.read(chunk)) != -1)
            {
                reply.write(chunk, 0, n);
            }
            in.close();
            envelope.readReply(new String(reply.toByteArray(), "UTF-8"));
        }
        finally
        {
            http.close();
        }
    }
}
