/*
 * Request body for a mall operation, mapped to capitalised JSON keys by SerializedName. It carries
 * an operation type, the MallOpContent lines it acts on, and shipping, payment, note and invoice
 * details. The constructor sets opType and payType at creation.
 */
package com.syvovio.mall.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class MallOp implements Serializable {

	/**
	 * Pay type codes, ONLINE 1 and OFFLINE 2, are bytes to match the payType field.
	 */
	public interface Paytype {
		byte ONLINE = 1;
		byte OFFLINE = 2;
	}

	/**
	 * Operation codes run from 1 to 5. Unlike Paytype, they are ints, matching opType.
	 */
	public interface Optype {
		int ADD = 1;
		int UPDATE = 2;
		int DELETE = 3;
		int CART = 4;
		int BUY_NOW = 5;
	}

	@SerializedName("OpType")
	private int opType;
	@SerializedName("Contents")
	private List<MallOpContent> opContents;
	@SerializedName("ShippingAddrID")
	private String shippingAddrID;
	@SerializedName("PayType")
	private byte payType;
	@SerializedName("Note")
	private String note;
	/**
	 * invoiceType has no named codes here, so any byte is accepted, and an unset value serializes
	 * as 0.
	 */
	@SerializedName("InvoiceType")
	private byte invoiceType;
	@SerializedName("InvoiceTitle")
	private String invoiceTitle;

	public MallOp(int opType, byte payType) {
		setOpType(opType);
		setPayType(payType);
	}

	public int getOpType() {
		return opType;
	}

	public void setOpType(int opType) {
		this.opType = opType;
	}

	public List<MallOpContent> getOpContents() {
		return opContents;
	}

	public void setOpContents(List<MallOpContent> opContents) {
		this.opContents = opContents;
	}

	public String getShippingAddrID() {
		return shippingAddrID;
	}

	public void setShippingAddrID(String shippingAddrID) {
		this.shippingAddrID = shippingAddrID;
	}

	public byte getPayType() {
		return payType;
	}

	public void setPayType(byte payType) {
		this.payType = payType;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public byte getInvoiceType() {
		return invoiceType;
	}

	public void setInvoiceType(byte invoiceType) {
		this.invoiceType = invoiceType;
	}

	public String getInvoiceTitle() {
		return invoiceTitle;
	}

	public void setInvoiceTitle(String invoiceTitle) {
		this.invoiceTitle = invoiceTitle;
	}
}
