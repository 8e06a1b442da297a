/*
 * Result envelope returned by the job endpoints. JobController maps valid to the HTTP status, msg
 * carries an error or note, and data holds an optional payload.
 */
package com.norlavik.foundation.quartz.entity;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class JobResponse implements Serializable {

	private boolean valid;
	private String msg;
	private Object data;

	public JobResponse(final boolean valid, final String msg) {
		this.valid = valid;
		this.msg = msg;
	}

	public JobResponse(final boolean valid) {
		this.valid = valid;
	}

	public static JobResponse failure(final String msg) {
		return new JobResponse(false, msg);
	}

	public static JobResponse failure(final Exception e) {
		return new JobResponse(false, e.getMessage());
	}

	public static JobResponse failure() {
		return new JobResponse(false);
	}

	public static JobResponse success() {
		return new JobResponse(true);
	}

	public static JobResponse success(final String msg) {
		return new JobResponse(true, msg);
	}

	/**
	 * Setting data also marks the response valid. A failure followed by setData therefore turns
	 * into a success, so set data only on results meant to succeed.
	 */
	public void setData(final Object data) {
		this.valid = true;
		this.data = data;
	}

}
