package com.elbedex.pknet;

import java.util.Date;

/**
 * The result of a time stamp's check: its serial number, time, policy and signer, or the error that stopped
 * the check.
 */
public class TimeStamp
{
	private String serialNumber;
	private Date genTime;
	private Signer signer;
	private String policyId;
	private int errorCode;
	private String errorMessage;

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public void setGenTime(Date genTime) {
		this.genTime = genTime;
	}

	/** The time of the time stamp. */
	public Date getGenTimeDate() {
		return genTime;
	}

	public void setSigner(Signer signer) {
		this.signer = signer;
	}

	public void setPolicyId(String policyId) {
		this.policyId = policyId;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
