package com.ibm.CORBA.iiop;

/**
 * The code sets a party supports: its native sets and the ones it can convert to.
 */
public abstract class CodeSetComponentInfo {

    public abstract Object negotiate(CodeSetComponentInfo target);

    /**
     * The code sets chosen for a connection, sent in the CodeSets service context.
     */
    public static class CodeSetContext {
        private int charCodeSet;
        private int wcharCodeSet;

        public CodeSetContext(int charCodeSet, int wcharCodeSet) {
            this.charCodeSet = charCodeSet;
            this.wcharCodeSet = wcharCodeSet;
        }

        public int getCharCodeSet() { return charCodeSet; }
        public int getWCharCodeSet() { return wcharCodeSet; }

        public void write(CDROutputStream out) {
            out.write_ulong(charCodeSet);
            out.write_ulong(wcharCodeSet);
        }
    }
}
