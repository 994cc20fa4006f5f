package com.sun.oz.util;

/**
 *
 * The class is used to track if the user has requested
 * a cancel via interrupt or quit.  It is a Singleton class
 * that interested threads can retrieve via the getInstance()
 * method. The class also keeps track if the user requested
 * a forced cancel.
 *
 */
public class Cancel{

    //Only one instance
    private static Cancel cancel;
    private boolean cancelInProgress;
    private boolean force;

    /*
     * Get the instance of this Singleton class
     */
    public static synchronized Cancel getInstance() {
	    // Created on first use; the synchronized getter ensures concurrent first callers share one
	    // instance.
	    if ( cancel == null ) {
	        cancel = new Cancel();
	    }

	    return cancel;
    }

    /**
     *
     * Sets the cancel in progress flag if a cancel or
     * forced cancel has been requested
     */
    public synchronized void setCancelInProgress( boolean cancelInProgress ) {
    	// Accessors are synchronized so a flag set by one thread is seen by threads polling it.
    	this.cancelInProgress = cancelInProgress;
    }

    public synchronized boolean isCancelInProgress() {
    	return cancelInProgress;
    }

    public synchronized void setForceCancel( boolean force ) {
	    this.force = force ;
    }

    public synchronized boolean isForceCancel() {
	    return force ;
    }

    public synchronized void setWaitForCompletionMsg( String waitMessage ) {
	    this.waitMessage = waitMessage;
    }

    public synchronized String getWaitForCompletionMsg() {
	    // Wrapped in newlines; the default text is used until a message is set.
	    return "\n" + waitMessage + "\n";
    }


    private Cancel() {
    }

    private String waitMessage = "Interrupt detected ...";

}
