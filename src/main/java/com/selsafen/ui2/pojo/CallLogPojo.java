/*
 * Mutable holder for one call-history row, read by CallLogAdapter; the count and time are strings
 * too, so they must be formatted before they are set.
 */
package com.selsafen.ui2.pojo;

/**
 * One row of the call history: number, name, type flag, call count and formatted time.
 */
public class CallLogPojo {

	private String contactNo;
	private String contactName;
	/**
	 * contactType has a setter and no getter, so it is never read back through this class.
	 */
	private String contactType;
	/**
	 * The count as text, shown unchanged inside the brackets of the name line.
	 */
	private String noOfTimes;
	private String time;

	public String getContactNo() {
		return contactNo;
	}

	public void setContactNo(String contactNo) {
		this.contactNo = contactNo;
	}

	public String getContactName() {
		return contactName;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public void setContactType(String contactType) {
		this.contactType = contactType;
	}

	public String getNoOfTimes() {
		return noOfTimes;
	}

	public void setNoOfTimes(String noOfTimes) {
		this.noOfTimes = noOfTimes;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
