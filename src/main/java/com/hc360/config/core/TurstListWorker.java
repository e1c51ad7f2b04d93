/*
 * Downloads trustlist.xml of the "configure" system and, from it, collects the trimmed text of
 * every trust element under each system element whose name attribute equals the trimmed server
 * name. A blank name, a missing file and a parse error are each raised as RuntimeException. A name
 * with no matching system gives an empty list.
 */
package com.hc360.config.core;

import com.hc360.config.ConfigureCentreHelper;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * trustlist相关操作
 *
 */
public class TurstListWorker {

	private static String SYSTEM_NAME = "configure";
	private static String FILE_NAME = "trustlist.xml";
	
	
	/**
	 * 方法只适应于固定格式的xml文档,返回serverName下面所有Trust节点的文本值.
	 * 如果没有找到Trust返回空列表.
	 * @param serverName 系统名称
	 * @return Trust节点文本值列表
	 */
	public static List<String> getTrustList(String serverName) {
		List<String> list = new ArrayList<String>();
		// Null, empty and whitespace-only names fail here, before any download.
		if( serverName == null || "".equals(serverName.trim())){
			throw new RuntimeException("参数错误,systemName=null");
		}
		
		byte[] data = ConfigureCentreHelper.downloadConfig(SYSTEM_NAME, FILE_NAME);
		
		if(data == null) {
			throw new RuntimeException("从配置中心未下载到文件,本地也没有该文件,systemName:" + SYSTEM_NAME + ",fileName:" + FILE_NAME);
		}
		
		try {
			SAXReader reader = new SAXReader();
			// 不加载外部实体和外部DTD
			try {
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (SAXException ex) {
				// 解析器不支持这些特性时沿用默认设置
			}
			// 读取xml文件
			Document doc = reader.read(new ByteArrayInputStream(data));
			// 通过document对象获取根节点trustlist。
			Element root = doc.getRootElement();
			// 遍历“system”节点，获得表中所有的系统配置信息
			Iterator iter = root.elementIterator("system");
			int i = 0;
			while(iter.hasNext()){
				Element e = (Element) iter.next();
				String name = e.attributeValue("name");
				// Every matching system element contributes its entries in document order. For
				// example, two "a" systems holding 2 and 1 trust elements give 3 values.
				if(serverName.trim().equals(name)){
					Iterator iters = e.elementIterator("trust");
					while(iters.hasNext()){
						i++;
						e = (Element) iters.next();
						// getTextTrim removes leading and trailing whitespace and collapses inner
						// runs to one space, so an empty trust element adds "".
						String value = e.getTextTrim();
						list.add(value);
					}
				}
			}
		} catch (DocumentException e) {
			throw new RuntimeException("解析XML文档错误",e);
		}
		return list;
	}
	

}
