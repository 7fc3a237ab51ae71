package com.seltario.merge;

import org.docx4j.events.JobIdentifier;
import org.docx4j.events.StartEvent;

/**
 * Published when a merge job starts, and when work on each of its block ranges starts; the
 * range's package identifies it.
 */
public class MergeDocxStartEvent extends StartEvent {

	public MergeDocxStartEvent(JobIdentifier job) {
		super(job);
	}

	public MergeDocxStartEvent(JobIdentifier job, BlockRange blockRange) {
		super(job, blockRange.getUnderlyingPkg());
	}
}
