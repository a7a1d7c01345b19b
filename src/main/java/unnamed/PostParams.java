package unnamed;

import java.util.Vector;

/**
 * The method of one SOAP call, in its namespace, and its parameters in the order they were added.
 */
public class PostParams
{
    final String namespace;
    final String methodName;
    final Vector names = new Vector();
    final Vector values = new Vector();

    public PostParams(String namespace, String methodName)
    {
        this.namespace = namespace;
        this.methodName = methodName;
    }

    public void add(String name, String value)
    {
        names.addElement(name);
        values.addElement(value);
    }
}
