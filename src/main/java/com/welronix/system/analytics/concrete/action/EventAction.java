package com.welronix.system.analytics.concrete.action;

import com.welronix.util.ExtendedDataInputStream;
import com.welronix.util.ExtendedDataOutputStream;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class EventAction extends AnalyticsAction {
	private String name;
	private Map<String, String> parms;
	
	/**
	 * NO, REALLY, DON'T USE THIS!!! THIS IS FOR USE BY THE ANALYTICS READER &#151; EVERY
	 * OTHER USE OF THE ANALYTICS CLASS SHOULD BE THROUGH THE STATIC METHODS! <P/>
	 *
	 * Creates a new event action, of no interest to human beings.
	 */
	public EventAction() {
		super(ACTION_EVENT);
	}
	
	/**
	 * Creates a new event action with the given data.
	 * 
	 * @param name The name of the event to set
	 * @param parms A map containing string key/value pairs to send along with this event. If
	 *        there are no parameters, then this may be null.
	 */
	public EventAction(String name, Map<String, String> parms) {
		this();
		this.name = name;
		this.parms = parms;
	}

	/* (non-Javadoc)
	 * @see com.welronix.system.analytics.concrete.action.AnalyticsAction#readContent(com.welronix.util.ExtendedDataInputStream)
	 */
	protected Object readContent(ExtendedDataInputStream stream) throws IOException {
		name = stream.readUTF();
		// The count is one unsigned byte, so at most 255 parameters round-trip; writeContent
		// writes the size with writeByte, so larger maps are miscounted.
		int parmsSize=stream.readUnsignedByte();
		// The map is created only when there are parameters, so an event read with zero parameters
		// keeps parms null.
		if(parmsSize>0 && parms==null){
			parms=new HashMap<String,String>(parmsSize);
		}
		for(int i=0;i<parmsSize;i++){
			String key=stream.readUTF();
			String value=stream.readUTF();
			// Undoes the writer's escaping: a bare "null" becomes a real null, while "/null",
			// "//null" and so on lose one leading slash.
			if(checkForNull(value)){
				if(value.startsWith("/")){
					// there was a leading slash, drop it
					value=value.substring(1);
				} else {
					// we've got a real null
					value=null;
				}
			}
			parms.put(key, value);
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.welronix.system.analytics.concrete.action.AnalyticsAction#writeContent(com.welronix.util.ExtendedDataOutputStream)
	 */
	protected Object writeContent(ExtendedDataOutputStream stream, Long offset) throws IOException {
		stream.writeUTF(name);
		// The count written here must match the number of key/value pairs that follow, or reading
		// will lose its place.
		stream.writeByte(parms!=null?parms.size():0);
		if(parms!=null){
			for(String key:parms.keySet()){
				String value=parms.get(key);
				stream.writeUTF(key);
				if(value==null){
					// a null value is written as the string "null"
					stream.writeUTF("null");
				} else {
					// when we get a string that looks like "null", we insert a slash to distinguish it.
					if(checkForNull(value)){
						// Adding one slash means a literal "null" is read back as "null" instead
						// of as a null value, and already-slashed values stay distinct.
						value="/"+value;
					}
					stream.writeUTF(value);
				}
			}
		}
		return null;
	}

	public String toString() {
		return "Event: "+name+" parms="+parms;
	}

	/* (non-Javadoc)
	 * @see com.welronix.system.analytics.concrete.action.AnalyticsAction#checkContent(java.lang.Object)
	 */
	protected long checkContent(Object checkObject) {
		// Uses the map's hashCode, which depends only on its entries, so a map rebuilt on read
		// checks the same as the written one.
		return (name!=null?name.hashCode()/7:71)+(parms!=null?parms.hashCode()/8:72);
	}
	
	/**
	 * Checks to see if the given value is "null" preceded only by zero or more slashes.
	 * @param value The value to check
	 * @return true if the value matches that pattern
	 */
	private static boolean checkForNull(String value) {
		// the 4 is the length of "null"
		boolean isNull=false;
		// Requires zero or more slashes followed by "null" and nothing else; "anull" or "/x/null"
		// do not match.
		if(value.endsWith("null")){
			isNull=true;
			for(int i=0;i<value.length()-4;i++){
				if(value.charAt(i)!='/'){
					isNull=false;
					break;
				}
			}
		}
		return isNull;
	}

	public Map<String, String> unitTestGetParms(){
		return parms;
	}
}
