/*
 * Holds tariff pricing values: minimal and per-minute prices, per-km rates including a free
 * distance, a region serve rate, a delay in minutes, and a speed threshold with separate per-km
 * rates below and above it. Only some fields have setters; the rest are only read through getters.
 * equals and hashCode cover every field, so two tariffs match only when all of their values agree.
 */
package com.pelvalin.taxi.client.model;

public class Tariff {

    private String name;
	/**
	 * No setter in this class assigns minimalPrice, delayInMinutes, minutePrice,
	 * pricePerKmAfterMkad, minServeKmRegion or servePricePerKmRegion.
	 */
	private double minimalPrice;
    private int delayInMinutes;
	private double minutePrice;
	private double pricePerKmAfterMkad;
	private double freeDistanceKm;
	private double pricePerKm;
	private double minServeKmRegion;
	private double servePricePerKmRegion;
	private boolean addPricePerKmRegion;

	//Stairs
	private double thresholdSpeedKmH;
	private double pricePerKmForSpeedLowerThenThresholdSpeed;
	private double pricePerKmForSpeedHigherThenThresholdSpeed;

    public int getDelayInMinutes() {
        return delayInMinutes;
    }

    public double getFreeDistanceKm() {
		return freeDistanceKm;
	}

	public double getMinServeKmRegion() {
		return minServeKmRegion;
	}

	public double getMinimalPrice() {
		return minimalPrice;
	}

	public double getMinutePrice() {
		return minutePrice;
	}

	public String getName() {
		return name;
	}

	public double getPricePerKm() {
		return pricePerKm;
	}

	public double getPricePerKmAfterMkad() {
		return pricePerKmAfterMkad;
	}

	public double getPricePerKmForSpeedHigherThenThresholdSpeed() {
		return pricePerKmForSpeedHigherThenThresholdSpeed;
	}

	public double getPricePerKmForSpeedLowerThenThresholdSpeed() {
		return pricePerKmForSpeedLowerThenThresholdSpeed;
	}

	public double getServePricePerKmRegion() {
		return servePricePerKmRegion;
	}

	public double getThresholdSpeedKmH() {
		return thresholdSpeedKmH;
	}

	public boolean isAddPricePerKmRegion() {
		return addPricePerKmRegion;
	}

	public void setAddPricePerKmRegion(boolean addPricePerKmRegion) {
		this.addPricePerKmRegion = addPricePerKmRegion;
	}

	public void setFreeDistanceKm(double freeDistanceKm) {
		this.freeDistanceKm = freeDistanceKm;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPricePerKm(double pricePerKm) {
		this.pricePerKm = pricePerKm;
	}

	public void setPricePerKmForSpeedHigherThenThresholdSpeed(double pricePerKmForSpeedHigherThenThresholdSpeed) {
		this.pricePerKmForSpeedHigherThenThresholdSpeed = pricePerKmForSpeedHigherThenThresholdSpeed;
	}

	public void setPricePerKmForSpeedLowerThenThresholdSpeed(double pricePerKmForSpeedLowerThenThresholdSpeed) {
		this.pricePerKmForSpeedLowerThenThresholdSpeed = pricePerKmForSpeedLowerThenThresholdSpeed;
	}

	public void setThresholdSpeedKmH(double thresholdSpeedKmH) {
		this.thresholdSpeedKmH = thresholdSpeedKmH;
	}

	/**
	 * Compares doubles with Double.compare, so NaN equals NaN while 0.0 and -0.0 differ; the last
	 * clause treats two null names as equal and a null name against a non-null name as unequal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Tariff)) return false;

		Tariff tariff = (Tariff) o;

		return Double.compare(tariff.minimalPrice, minimalPrice) == 0
                && delayInMinutes == tariff.delayInMinutes
                && Double.compare(tariff.minutePrice, minutePrice) == 0
				&& Double.compare(tariff.pricePerKmAfterMkad, pricePerKmAfterMkad) == 0
				&& Double.compare(tariff.freeDistanceKm, freeDistanceKm) == 0
				&& Double.compare(tariff.pricePerKm, pricePerKm) == 0
				&& Double.compare(tariff.minServeKmRegion, minServeKmRegion) == 0
				&& Double.compare(tariff.servePricePerKmRegion, servePricePerKmRegion) == 0
				&& addPricePerKmRegion == tariff.addPricePerKmRegion
				&& Double.compare(tariff.thresholdSpeedKmH, thresholdSpeedKmH) == 0
				&& Double.compare(tariff.pricePerKmForSpeedLowerThenThresholdSpeed, pricePerKmForSpeedLowerThenThresholdSpeed) == 0
				&& Double.compare(tariff.pricePerKmForSpeedHigherThenThresholdSpeed, pricePerKmForSpeedHigherThenThresholdSpeed) == 0
				&& !(name != null ? !name.equals(tariff.name) : tariff.name != null);
	}

	/**
	 * Mixes the same fields as equals in a multiply-by-31 chain; Double.doubleToLongBits matches
	 * Double.compare's notion of equality, so equal tariffs always hash alike. Because the setters
	 * change hashed fields, a tariff must not be changed while it sits in a HashMap or HashSet, or
	 * later lookups will miss it.
	 */
	@Override
	public int hashCode() {
		int result;
		long temp;
		// A null name starts the chain at 0.
		result = name != null ? name.hashCode() : 0;
		temp = Double.doubleToLongBits(minimalPrice);
		// Folds the 64 bits into 32 by XORing the high half onto the low half; for 1.0 the bits
		// are 0x3FF0000000000000, so the folded int is 0x3FF00000.
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		result = 31 * result + delayInMinutes;
		temp = Double.doubleToLongBits(minutePrice);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(pricePerKmAfterMkad);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(freeDistanceKm);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(pricePerKm);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(minServeKmRegion);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(servePricePerKmRegion);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		// The boolean contributes 1 or 0 at its place in the chain.
		result = 31 * result + (addPricePerKmRegion ? 1 : 0);
		temp = Double.doubleToLongBits(thresholdSpeedKmH);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(pricePerKmForSpeedLowerThenThresholdSpeed);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(pricePerKmForSpeedHigherThenThresholdSpeed);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		return result;
	}
}
