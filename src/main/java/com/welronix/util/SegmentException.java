/*
 * Unchecked exception that carries only a message.
 */
package com.welronix.util;

public class SegmentException extends RuntimeException
{
	private static final long serialVersionUID = -1556187121593821747L;
	
	public SegmentException(String message)
	{
		super(message);
	}
}
