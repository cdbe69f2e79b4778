package com.velrilia.ticketappframework.services.rejseplanen;

/**
 * Common part of the journey planner's answers. The return code starts as
 * RejseplanenInterface.STATUS_OK (-1) and is only set on an error.
 */
public class RejseplanenBaseResponse {

	private int returnCode = RejseplanenInterface.STATUS_OK;
	private String errorMsg;

	public int getReturnCode() {
		return returnCode;
	}

	public void setReturnCode(int returnCode) {
		this.returnCode = returnCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	@Override
	public String toString() {
		return "RejseplanenBaseResponse [returnCode=" + returnCode
				+ ", errorMsg=" + errorMsg + "]";
	}

}
