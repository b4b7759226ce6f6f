package com.ibm.rmi.iiop;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.omg.CORBA.Any;

/**
 * The DataInputStream and DataOutputStream that a custom value marshals itself on: each call goes
 * to the CDR stream method of the same name (read_Value to read_value, write_Abstract to
 * write_abstract_interface); an array read fills the array held by the holder it is given.
 */
class DataStreams implements InvocationHandler {
    private final Object stream;

    private DataStreams(Object stream) {
        this.stream = stream;
    }

    static Object over(Object stream, Class type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, new DataStreams(stream));
    }

    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
        String name = m.getName().replace("_Value", "_value").replace("_Abstract", "_abstract_interface");
        Class[] types = m.getParameterTypes();
        if (name.endsWith("_array")) {
            if (!types[0].isArray())
                args[0] = types[0].getField("value").get(args[0]);
            types[0] = args[0].getClass();
        }
        try {
            if (name.endsWith("any_array")) {
                Any[] a = (Any[]) args[0];
                for (int i = 0, at = ((Integer) args[1]).intValue(); i < ((Integer) args[2]).intValue(); i++)
                    if (name.startsWith("read"))
                        a[at + i] = ((org.omg.CORBA.portable.InputStream) stream).read_any();
                    else
                        ((org.omg.CORBA.portable.OutputStream) stream).write_any(a[at + i]);
                return null;
            }
            return stream.getClass().getMethod(name, types).invoke(stream, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
