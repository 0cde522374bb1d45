package com.welronix.system.crashreport;

import com.welronix.util.Dictionary;

/*
 * Public interface for invoking the error reporter dialog.
 * 
 * This is for reporting errors that may be recoverable. It asks the user
 * to provide any information about what may have caused this error.
 */

public class ErrorReport {
    /**
     * Settings for one recoverable error report. They are read by CrashReporting when the reporter
     * is shown.
     */
    private boolean collectLogMessages;
    /**
     * Hidden unless the caller opts in.
     */
    private boolean clearDataOptionVisible = false;
    private Dictionary dict;
    private String prompt;
    private String detailHint;
    private String reporterTitle;
    private Throwable exception;
    
    
    /**
     * Log collection is on by default; the title and hint stay null so the reporter falls back to
     * its own text.
     */
    public ErrorReport() {
        collectLogMessages = true;
        prompt = "Sorry, an error has occurred. The error may be recoverable, but providing any relevant information about what may have caused it could help us fix the problem.";
        detailHint = null;
        reporterTitle = null;
    }
    
    public ErrorReport(Throwable exception){
        this();
        this.exception = exception;
    }
    
    public void setExtraData( Dictionary dict ) {
        this.dict = dict;
    }
    
    public Dictionary getExtraData() {
        return dict;
    }
    
    
    public void setThrowable(Throwable exception) {
        this.exception = exception;
    }
    
    public Throwable getThrowable() {
        return exception;
    }
    
    public void setMessage(String message) {
        this.prompt = message;
    }
    
    public String getMessage() {
        return prompt;
    }
    
   
    public void setDetailHint(String detailHint) {
        this.detailHint = detailHint;
    }
    
    
    public String getDetailHint() {
        return detailHint;
    }
    
    
    public void setTitle(String title) {
        this.reporterTitle = title;
    }
    
    
    public String getTitle() {
        return reporterTitle;
    }
    
    
    public void setClearDataOptionVisible( boolean visible ) {
        clearDataOptionVisible = visible;
    }
    

    public boolean getClearDataOptionVisible() {
        return clearDataOptionVisible;
    }

    
    public void setCollectLogMessages( boolean collect ) {
        this.collectLogMessages = collect;
    }
    

    public boolean getCollectLogMessages() {
        return collectLogMessages;
    }
    
    
    /**
     * Brings up the error reporter dialog with the given parameters. 
     * 
     * @param extraKeys Extra keys passed along with the report.
     */
    public void showErrorReporter( String[] extraKeys ) {
        // The false flag distinguishes a user-facing error report from an assertion failure.
        CrashReporting.doErrorReport( this, false, extraKeys );
    }
    
    /**
     * Reports an assertion failure without extra keys, after giving the debug hook a chance to act
     * first.
     */
    public void submitAssertionFailure () {
		// Gives debugging tools a chance to break on the failure before it is reported
    	Asserts.throwExceptionForDebugging(this);
		CrashReporting.doErrorReport( this, true, null);
    }
}
