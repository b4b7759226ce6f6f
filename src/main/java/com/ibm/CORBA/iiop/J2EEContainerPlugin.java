package com.ibm.CORBA.iiop;

/**
 * Each check throws NO_PERMISSION to veto the call.
 */
public interface J2EEContainerPlugin extends Plugin {
    void checkShutdown();
    void checkDestroy();
    void checkRegister_value_factory(String id);
    void checkUnregister_value_factory(String id);
}
