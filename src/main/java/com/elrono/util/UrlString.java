/*
 * Holds string constants for the shop's web addresses; most page addresses are built by appending
 * an index.php query to ServerIp, while a few repeat the host as a literal.
 */
package com.elrono.util;

public class UrlString {
	public static final String ServerIp = "http://www.shop.example";
	/**
	 * Same value as ServerIp but kept as a separate constant; LoginActivity builds its post-login
	 * redirect address from this one.
	 */
	public static final String WEBSITE = 	     "http://www.shop.example";
	/**
	 * Appending an empty string leaves HOMEURL equal to ServerIp.
	 */
	public static final String HOMEURL=ServerIp+"";
	//官网物流查询的地址
		public static final String KUAIDI = "http://m.kuaidi100.com/uc/index.html";
	//分类栏目
		public static final  String  CATEGORY =ServerIp+"/index.php?app=category";
	//店铺类目
		public static final  String  DIANPULEIMU =ServerIp+"/index.php?app=category&act=store";
	//我的收藏
		public static final  String  MYFAVORITE =ServerIp+"/index.php?app=my_favorite";
	//个人中心
		public static final  String  MEMBER ="http://www.shop.example/index.php?app=member";
		//购物车
		public static final  String  MYCART ="http://www.shop.example/index.php?app=cart";
		//我的订单
		public static final  String  BUYORDER =ServerIp+"/index.php?app=buyer_order";
		
	
}
