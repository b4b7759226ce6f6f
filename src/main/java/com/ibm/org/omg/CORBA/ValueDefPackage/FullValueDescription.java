package com.ibm.org.omg.CORBA.ValueDefPackage;

/**
 * The description of a value type that a codebase returns.
 */
public class FullValueDescription {
}
