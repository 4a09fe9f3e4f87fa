/*
 * Serializable value object for one shop: ids, display name, address, phone, cover image, location
 * region, computed distance and level.
 */
package com.fentalio.shoptv.bean;

import java.io.Serializable;

public class Shop implements Serializable{
	
	public String id;
	
	/** 账本id */
	public String compId;

	/** 公司会员id */
	public String custId;
	
	/** 名称 */
	public String name = "";
	
	/** 地址 */
	public String address = "";
	
	/** 电话 */
	public String  phone = "";
	
	public String coverImg;
	
	/** 定位*/
	public Region region;
	
	/** 距离 */
	public double distance;
	
	public int level;
	
}
