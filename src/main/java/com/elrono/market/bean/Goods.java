/*
 * Plain data holder for one goods item: current and old price as doubles, sale count, image paths,
 * store id, area and a review count.
 */
package com.elrono.market.bean;

public class Goods {
	private int id;
	private String name;
	private double price;
	private double oldPrice;
	private int saleNum;
	/**
	 * Several image paths for the same item, in the order the caller set them.
	 */
	private String[] imagePath;
	private String dianpuId;
	private String area;
	private int pingjiarenshuCount;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getOldPrice() {
		return oldPrice;
	}

	public void setOldPrice(double oldPrice) {
		this.oldPrice = oldPrice;
	}

	public int getSaleNum() {
		return saleNum;
	}

	public void setSaleNum(int saleNum) {
		this.saleNum = saleNum;
	}

	/**
	 * Returns the stored array itself, not a copy, so a caller's changes show up here.
	 */
	public String[] getImagePath() {
		return imagePath;
	}

	/**
	 * Keeps the caller's array reference, so later edits to that array change this item.
	 */
	public void setImagePath(String[] imagePath) {
		this.imagePath = imagePath;
	}

	public void setDianpuId(String dianpuId) {
		this.dianpuId = dianpuId;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public void setPingjiarenshuCount(int pingjiarenshuCount) {
		this.pingjiarenshuCount = pingjiarenshuCount;
	}
}
