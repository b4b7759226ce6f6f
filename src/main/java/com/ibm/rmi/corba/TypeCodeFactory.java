package com.ibm.rmi.corba;

/**
 * The map of TypeCodes by repository id that portable stubs use.
 */
public interface TypeCodeFactory {
    void setTypeCode(String id, TypeCodeImpl tc);
    TypeCodeImpl getTypeCode(String id);
}
