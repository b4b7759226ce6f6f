package com.ibm.rmi.wire;

import java.util.Properties;

import org.omg.CORBA.ORB;

/**
 * README example: a server ORB publishes a Calc, a client ORB in the same program calls it.
 */
public class Example {
    public static void main(String[] args) {
        Properties props = new Properties();
        props.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        props.put("com.ibm.CORBA.LocalHost", "127.0.0.1");
        ORB server = ORB.init(args, props);
        Calc.Servant servant = new Calc.Servant();
        server.connect(servant);
        String ior = server.object_to_string(servant);

        ORB client = ORB.init(args, props);
        Calc calc = Calc.narrow(client.string_to_object(ior));
        System.out.println("2 + 3 = " + calc.add(2, 3));

        client.shutdown(true);
        client.destroy();
        server.shutdown(true);
        server.destroy();
    }
}
