package com.seltario.merge;

import org.docx4j.events.EventFinished;
import org.docx4j.events.JobIdentifier;

/**
 * Published when a merge job finishes, and when work on each of its block ranges finishes; the
 * range's package identifies it.
 */
public class MergeDocxEventFinished extends EventFinished {

	public MergeDocxEventFinished(JobIdentifier job) {
		super(job);
	}

	public MergeDocxEventFinished(JobIdentifier job, BlockRange blockRange) {
		super(job, blockRange.getUnderlyingPkg());
	}
}
