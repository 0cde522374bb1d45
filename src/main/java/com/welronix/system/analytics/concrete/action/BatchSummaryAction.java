package com.welronix.system.analytics.concrete.action;

import com.welronix.system.analytics.concrete.BatchSummary;
import com.welronix.util.ExtendedDataInputStream;
import com.welronix.util.ExtendedDataOutputStream;

import java.io.IOException;

/**
 * This represents a batch summary action
 */
public class BatchSummaryAction extends AnalyticsAction {
	private BatchSummary batchSummary;
	

	/**
	 * NO, REALLY, DON'T USE THIS!!! THIS IS FOR USE BY THE ANALYTICS READER &#151; EVERY
	 * OTHER USE OF THE ANALYTICS CLASS SHOULD BE THROUGH THE STATIC METHODS! <P/>
	 * 
	 * Creates a new batch summary action, of no interest to human beings.
	 */
	public BatchSummaryAction() {
		super(ACTION_BATCH_SUMMARY);
	}

	/**
	 * Creates a new batch summary action with the given data
	 * 
	 * @param batchSummary The batch summary to use for this action
	 */
	public BatchSummaryAction(BatchSummary batchSummary) {
		this();
		this.batchSummary = batchSummary;
	}

	/**
	 * {@inheritDoc}
	 */
	protected Object readContent(ExtendedDataInputStream stream) throws IOException {
		// Batch summaries are only ever written; reading one fails with an exception that
		// readAction stores as the read error.
		throw new UnsupportedOperationException("BatchSummaryAction should never be read");
	}

	/**
	 * {@inheritDoc}
	 */
	protected Object writeContent(ExtendedDataOutputStream stream, Long offset) throws IOException {
		// The result of batchSummary.write becomes the checkObject handed back to
		// batchSummary.check.
		return batchSummary.write(stream,offset,false);
	}
	

	/**
	 * {@inheritDoc}
	 */
	protected long checkContent(Object checkObject) {
		// 127 stands in when there is no summary, as it is for any action created by the
		// no-argument constructor.
		return batchSummary!=null?batchSummary.check(checkObject):127;
	}
}
