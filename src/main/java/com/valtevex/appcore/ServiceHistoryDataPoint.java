package com.valtevex.appcore;

/**
 * One entry of the car's service history; the amount is "" when there is none.
 */
public class ServiceHistoryDataPoint {
	final String serviceDate;
	final String workType;
	final String mileage;
	String amount = "";

	public ServiceHistoryDataPoint(String serviceDate, String workType, String mileage) {
		this.serviceDate = serviceDate;
		this.workType = workType;
		this.mileage = mileage;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}
}
