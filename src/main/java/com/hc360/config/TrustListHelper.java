/*
 * Returns the trust list for a system by passing its name straight to TurstListWorker, which reads
 * it from trustlist.xml.
 */
package com.hc360.config;

import com.hc360.config.core.TurstListWorker;

import java.util.List;

public class TrustListHelper {

	/**
	 * 从配置中心的trustlist.xml中获得指定系统的Trust列表
	 * @param systemName 指定系统的名称
	 * @return 返回的为字符串为该系统的Trust系统的名称列表
	 */
	public static List<String> getTrustList(String systemName){
		return TurstListWorker.getTrustList(systemName);
	}
}
