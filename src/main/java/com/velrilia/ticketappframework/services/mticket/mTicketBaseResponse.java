package com.velrilia.ticketappframework.services.mticket;

/**
 * What every answer from mTicketInterface carries: a return code (-1 means success) and the
 * message that goes with a failure.
 */
public class mTicketBaseResponse {

	private int returnCode = -1;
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
		return "mTicketBaseResponse [returnCode=" + returnCode + ", errorMsg=" + errorMsg + "]";
	}

}
