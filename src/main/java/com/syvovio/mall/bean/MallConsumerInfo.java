/*
 * Consumer details for an order line: the ticket owners, the ticket expiry kept as raw text, and a
 * contact person's name and phone. Each field is mapped from a capitalised JSON key by
 * SerializedName. MallGoodSimple and MallOpContent each carry one of these, so the same shape
 * appears on a goods line and in an operation's contents.
 */
package com.syvovio.mall.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class MallConsumerInfo implements Serializable {

	@SerializedName("TicketOwners")
	private List<MallTicketOwner> ticketOwners;
	@SerializedName("TicketExpire")
	private String ticketExpire;
	@SerializedName("ContactPersonPhone")
	private String contactPersonPhone;
	@SerializedName("ContactPersonName")
	private String contactPersonName;

	public String getContactPersonName() {
		return contactPersonName;
	}

	public void setContactPersonName(String contactPersonName) {
		this.contactPersonName = contactPersonName;
	}

	public String getContactPersonPhone() {
		return contactPersonPhone;
	}

	public void setContactPersonPhone(String contactPersonPhone) {
		this.contactPersonPhone = contactPersonPhone;
	}

	public String getTicketExpire() {
		return ticketExpire;
	}

	public void setTicketExpire(String ticketExpire) {
		this.ticketExpire = ticketExpire;
	}

	public List<MallTicketOwner> getTicketOwners() {
		return ticketOwners;
	}

	public void setTicketOwners(List<MallTicketOwner> ticketOwners) {
		this.ticketOwners = ticketOwners;
	}
}
