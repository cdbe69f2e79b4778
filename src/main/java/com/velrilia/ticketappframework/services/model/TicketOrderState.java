/*
 * States a TicketOrder can hold: initiated, done or error.
 */
package com.velrilia.ticketappframework.services.model;

public enum TicketOrderState {
	INITIATED, DONE, ERROR;
}
