package com.soltato.xml.security.utils;

import com.soltato.xml.security.Init;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM 출력과 노드 검색 (Santuario XMLUtils 에 맡긴다)
 */
public class XMLUtils {

	/**
	 * 노드를 주석을 포함한 C14N 으로 출력한다 (하위 트리는 상위에서 선언된 namespace 도 함께 쓴다).
	 * @param addPreamble true 이면 앞에 XML 선언(UTF-8)을 붙인다
	 */
	public static void outputDOM(Node contextNode, OutputStream os, boolean addPreamble) {
		try {
			// The declaration is written separately because canonical output never contains one.
			// The declared UTF-8 matches the encoding of the C14N bytes that follow.
			if (addPreamble)
				os.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			// An IOException is wrapped unchecked so that the output methods declare no checked
			// exceptions.
			throw new UncheckedIOException(e);
		}
		outputDOMc14nWithComments(contextNode, os);
	}

	/**
	 * 문서를 출력한다. XML 선언은 bXMLDeclaration 이 true 일 때만 붙인다.
	 */
	public static void outputDOMOption(Document doc, OutputStream os, boolean bXMLDeclaration) {
		outputDOM(doc, os, bXMLDeclaration);
	}

	/** 노드를 주석을 포함한 C14N 으로 출력한다 */
	public static void outputDOMc14nWithComments(Node contextNode, OutputStream os) {
		Init.init(); // Santuario writes nothing before it is initialised
		org.apache.xml.security.utils.XMLUtils.outputDOMc14nWithComments(contextNode, os);
	}

	/**
	 * sibling 과 그 뒤의 형제 노드 중 namespace uri, 로컬 이름 nodeName 인 엘리먼트를 모두 찾는다.
	 */
	public static Element[] selectNodes(Node sibling, String uri, String nodeName) {
		return org.apache.xml.security.utils.XMLUtils.selectNodes(sibling, uri, nodeName);
	}
}
