/*
 * Holds paging and sorting parameters for list requests: 10 rows, page 1, sorted by createTime
 * descending, kept in an AjaxParams that callers extend and pass on.
 */
package com.bp.customer.http;

import net.tsz.afinal.http.AjaxParams;

public class ListRequestParams {
	public int rows = 10; // 每页多少条数据
	public int page = 1; // 第几页
	public String sidx = "createTime"; // 排序字段
	public String sord = "desc"; // 排序方式 asc或desc
	AjaxParams params = new AjaxParams();

	public ListRequestParams() {
		params.put("rows", rows + "");
		params.put("page", page + "");
		params.put("sidx", sidx);
		params.put("sord", sord);
	}

	public int getPage() {
		return page;
	}

	/**
	 * Only page is copied into params again; rows, sidx and sord are copied once, in the
	 * constructor.
	 */
	public void setPage(int page) {
		this.page = page;
		params.put("page", page + "");
	}

	/**
	 * 添加自定义参数
	 * 
	 * @param value
	 */
	public void addParam(String key, String value) {
		// Appending "" turns a null value into the string "null".
		params.put(key, value + "");
	}

	/**
	 * 删除自定义参数
	 * 
	 * @param key
	 */
	public void delParam(String key) {
		params.remove(key);
	}

	public AjaxParams getParams() {
		return params;
	}
}
