/*
 * Answer type that adds no fields to the shared mTicket response.
 */
package com.velrilia.ticketappframework.services.mticket;

public class mTicketRegisterResponse extends mTicketBaseResponse {

}
