package com.ibm.rmi.corba;

/**
 * A reference string "corbaname:...#name": a naming context and a name to look up in it.
 */
public class Corbaname extends Corbaloc {
    public Corbaname(String url) {
        super(url);
    }
}
