package com.welronix.system.analytics.concrete.action;

import com.welronix.util.ExtendedDataInputStream;
import com.welronix.util.ExtendedDataOutputStream;

import java.io.IOException;
import java.util.Arrays;

public class UnknownAction extends AnalyticsAction {
	private byte[] content;
	
	public UnknownAction(byte actionTypeID) {
		super(actionTypeID);
	}

	/* (non-Javadoc)
	 * @see com.welronix.system.analytics.concrete.action.AnalyticsAction#readContent(com.welronix.util.ExtendedDataInputStream)
	 */
	protected Object readContent(ExtendedDataInputStream stream) throws IOException {
		// Whatever remains in the segment is kept as raw bytes so an unknown action can be written
		// back unchanged.
		int contentSize=stream.getSegmentLengthRemaining();
		if(contentSize>0){
			content=new byte[contentSize];
			stream.readFully(content,0,contentSize);
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.welronix.system.analytics.concrete.action.AnalyticsAction#writeContent(com.welronix.util.ExtendedDataOutputStream)
	 */
	protected Object writeContent(ExtendedDataOutputStream stream, Long offset) throws IOException {
		if(content!=null && content.length>0){
			stream.write(content);
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return "UnknownAction: "+this.getActionTypeID();
	}

	/* (non-Javadoc)
	 * @see com.welronix.system.analytics.concrete.action.AnalyticsAction#checkContent(java.lang.Object)
	 */
	protected long checkContent(Object checkObject) {
		// The hash is based on the array content, so this value matches between the
		// object that wrote the bytes and the one that read them.
		return content!=null && content.length>0?Arrays.hashCode(content)/4:986;
	}

}
