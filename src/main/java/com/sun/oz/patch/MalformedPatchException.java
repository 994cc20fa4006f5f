package com.sun.oz.patch;

/** A MalformedPatchException is thrown in attempts to create improperly formed patch IDs.*/
public class MalformedPatchException extends Exception {
    /**
     * Checked exception. PatchID's constructor throws it for each format rule it rejects.
     */
    public MalformedPatchException( String msg ) {
        super( msg );
    }
}
