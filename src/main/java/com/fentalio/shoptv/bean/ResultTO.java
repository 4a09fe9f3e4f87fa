package com.fentalio.shoptv.bean;

/**
 * 返回信息数据对象
 *
 */
public class ResultTO <T> {
	
	/** 返回码 */
	public int code =  200 ;

	/** 返回消息*/
	public String msg;

	/** 是否成功*/
	public boolean success = true;

	/** 返回结果*/
	public T result;
	
	public Page page;

}
