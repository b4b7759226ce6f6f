package com.ibm.org.omg.SendingContext;

/**
 * The SendingContext RunTime of RMI-IIOP: a partner's source of value type descriptions.
 */
public interface CodeBase extends com.sun.org.omg.SendingContext.CodeBase {
}
