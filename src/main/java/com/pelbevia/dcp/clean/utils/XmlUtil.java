/*
 * Reads the clean-task list from a clean.xml file kept in a config directory beside the working
 * directory, turning each clean element under the root into a CleanTaskVo and keeping only those
 * whose checkNotNull() passes.
 */
package com.pelbevia.dcp.clean.utils;

import com.pelbevia.dcp.clean.entity.CleanTaskVo;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class XmlUtil {

	 private static final Logger log = LoggerFactory.getLogger(XmlUtil.class);
	 
	//解析clean.xml获取清理任务信息
	 @SuppressWarnings("unchecked")
	public List<CleanTaskVo> getCleanVo() {
		 List<CleanTaskVo> cleanTaskVos = new ArrayList<CleanTaskVo>();  //定义类集合用来存放对象
		
		SAXReader sax = new SAXReader();//1.创建解析器对象	
		try {
			//禁止DOCTYPE声明，防止外部实体注入
			sax.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (SAXException e) {
			// If the parser rejects the feature, the failure is only logged and parsing goes on
			// without it.
			log.error("禁用DTD失败", e);
		}
		String basePath = System.getProperty("user.dir");
		// For example, a user.dir of /opt/app/bin gives /opt/app, so the file read is
		// /opt/app/config/clean.xml.
		String parentPath = StringUtils.substringBeforeLast(basePath, File.separator);  //获得工作目录的上级路径
		File xmlFile =  new File(parentPath + File.separator + "config" +  File.separator +"clean.xml");
		Document document = null;
		try {
			document = sax.read(xmlFile);
		} catch (DocumentException e) {
			   log.error("读取配置文件异常",e);	
			   e.printStackTrace();
		} // 2.获得Document对象
		
		Element root = document.getRootElement();//得到根元素对象；
	   
		// Only direct children of the root named clean are visited, in document order, so the list
		// keeps the file's order; a child element missing from an entry leaves that field null.
		for (Iterator<Element> iterator = root.elementIterator("clean"); iterator  
				.hasNext();) {  
			Element elem = iterator.next();
			
			CleanTaskVo cleanTaskVo = new CleanTaskVo();  //创建对象并赋值该对象属性
			cleanTaskVo.setHost(elem.elementTextTrim("host"));
			// A missing or empty port or daysAgo is left null; a non-numeric one throws
			// NumberFormatException out of this method.
			String port = elem.elementTextTrim("port");
			cleanTaskVo.setPort(StringUtils.isEmpty(port) ? null : Integer.valueOf(port)); 
			cleanTaskVo.setLoginType(elem.elementTextTrim("loginType")); 
			cleanTaskVo.setLoginUsername(elem.elementTextTrim("loginUsername")); 
			cleanTaskVo.setLoginPassword(elem.elementTextTrim("loginPassword")); 
			cleanTaskVo.setCleanPath(elem.elementTextTrim("cleanPath")); 
			String daysAgo = elem.elementTextTrim("daysAgo");
			cleanTaskVo.setDaysAgo(StringUtils.isEmpty(daysAgo) ? null : Integer.valueOf(daysAgo)); 
			cleanTaskVo.setRecursion(elem.elementTextTrim("recursion")); 
			// Entries for which checkNotNull() is false are dropped; checkNotNull() logs a warning.
			if(cleanTaskVo.checkNotNull()) {
				cleanTaskVos.add(cleanTaskVo);  //将对象存入集合中
			}
		}
		// An empty list means no clean element passed the check.
		return cleanTaskVos;
	}

}
