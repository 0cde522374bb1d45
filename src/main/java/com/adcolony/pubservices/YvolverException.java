/*
 * A checked exception that carries a numeric error code. Constructors that take the enum store its
 * ordinal, so the code follows the enum's declaration order. Constructors without a message take
 * their text from DisplayUtils.getErrorMessage for that code, and toString joins the code and the
 * message.
 */
package com.adcolony.pubservices;

class YvolverException extends Exception 
{
    private static final long serialVersionUID = 1L;
    int code;
    int errorCode;
    
    public YvolverException (YvolverDefines.YvolverError errCode)
    {
        super (DisplayUtils.getErrorMessage (errCode.ordinal()));
        errorCode = errCode.ordinal();
    }
    
    public YvolverException (YvolverDefines.YvolverError errCode, String str)
    {
        super(str);
        errorCode = errCode.ordinal();
    }
    
    public YvolverException (int errCode)
    {
        super (DisplayUtils.getErrorMessage (errCode));
        errorCode = errCode;
    }
    
    public YvolverException (int errCode, String str )
    {
        super (str);
        errorCode = errCode;
    }
    
    @Override
    public String toString()
    {
        return "YvolverException: Error code:" + errorCode + ", Message: " + this.getMessage();
    }
}
