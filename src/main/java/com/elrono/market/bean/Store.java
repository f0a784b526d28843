/*
 * Cart group for one store: its id, name, a price kept as text, and the goods listed under it.
 */
package com.elrono.market.bean;

import java.util.List;

/** 购物车中的店铺 */
public class Store {
	private String id;
	private String name;
	private String price;
	private List<Goods> goodsList;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	/**
	 * Returns the list as set, and stays null until setGoodsList is called.
	 */
	public List<Goods> getGoodsList() {
		return goodsList;
	}

	public void setGoodsList(List<Goods> goodsList) {
		this.goodsList = goodsList;
	}
}
