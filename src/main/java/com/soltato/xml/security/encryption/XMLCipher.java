package com.soltato.xml.security.encryption;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.apache.xml.security.algorithms.JCEMapper;
import org.apache.xml.security.c14n.Canonicalizer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XML 암호화(xenc) 처리기. 블록 암호는 CBC 이며, IV 를 주지 않으면 임의의 IV 를 만들어 CipherValue 앞에 붙인다
 * (XML Encryption 규격). init 에 IV 를 주면 그 IV 로 암호화하고 CipherValue 에는 암호문만 넣는다
 * (복호화 측도 같은 IV 를 설정해야 한다).
 */
public class XMLCipher {

	public static final int ENCRYPT_MODE = Cipher.ENCRYPT_MODE;
	public static final int DECRYPT_MODE = Cipher.DECRYPT_MODE;
	public static final int WRAP_MODE = Cipher.WRAP_MODE;
	public static final int UNWRAP_MODE = Cipher.UNWRAP_MODE;

	static final String XENC_NS = "http://www.w3.org/2001/04/xmlenc#";
	static final String DSIG_NS = "http://www.w3.org/2000/09/xmldsig#";

	static {
		org.apache.xml.security.Init.init();
		register("http://www.tta.or.kr/2001/04/xmlenc#seed-cbc", "SEED");
		register("http://www.gpki.go.kr/2006/04/xmlenc#aria-cbc", "ARIA");
		register("SEED", "SEED"); // KCS 3G 형식의 알고리즘 이름
	}

	private static void register(String uri, String alg) {
		// Each URI maps to CBC with ISO 10126 padding, a 128-bit key and a 128-bit IV, so doFinal
		// uses a 16-byte IV.
		JCEMapper.register(uri, new JCEMapper.Algorithm(alg, alg + "/CBC/ISO10126Padding", "BlockEncryption", 128, 128, "JCAOS"));
	}

	private final String algorithm;
	private final String provider;
	private final String canon;
	private Key key;
	private int mode;
	private byte[] iv;
	private EncryptedData encryptedData;
	private boolean kcs3g;
	private boolean showIV;

	private XMLCipher(String algorithm, String provider, String canon) throws XMLEncryptionException {
		// A given URI is checked here so a bad one fails at getInstance. null is allowed for
		// decryption, where the algorithm comes from EncryptionMethod.
		if (algorithm != null && JCEMapper.translateURItoJCEID(algorithm) == null)
			throw new XMLEncryptionException("The algorithm URI " + algorithm + " could not be mapped to a JCE algorithm.");
		this.algorithm = algorithm;
		this.provider = provider;
		this.canon = canon;
	}

	/** 복호화용: 알고리즘은 EncryptionMethod 에서 읽는다. */
	public static XMLCipher getInstance() throws XMLEncryptionException {
		return new XMLCipher(null, null, null);
	}

	/**
	 * @param algorithm 암호화 알고리즘 URI
	 * @param canon 평문 Element 직렬화에 쓸 정규화(c14n) URI
	 */
	public static XMLCipher getInstance(String algorithm, String canon) throws XMLEncryptionException {
		return new XMLCipher(algorithm, null, canon);
	}

	/**
	 * @param algorithm 암호화 알고리즘 URI
	 * @param provider JCE Provider 이름 (e.g. JCAOS, SunJCE)
	 * @param canon 평문 Element 직렬화에 쓸 정규화(c14n) URI
	 */
	public static XMLCipher getProviderInstance(String algorithm, String provider, String canon) throws XMLEncryptionException {
		return new XMLCipher(algorithm, provider, canon);
	}

	public void init(int mode, Key key) {
		init(mode, key, null);
	}

	/**
	 * @param mode ENCRYPT_MODE, DECRYPT_MODE (비밀키), WRAP_MODE (공개키), UNWRAP_MODE (개인키)
	 * @param iv 블록 암호화 IV (null 이면 임의의 IV 를 CipherValue 앞에 둔다)
	 */
	public void init(int mode, Key key, IvParameterSpec iv) {
		this.mode = mode;
		this.key = key;
		this.iv = iv == null ? null : iv.getIV();
		// Each init starts a new EncryptedData, so key info set before init is dropped.
		this.encryptedData = new EncryptedData();
	}

	public EncryptedData getEncryptedData() {
		return encryptedData;
	}

	/** KCS 3G 형식: EncryptedData 에 Type 속성을 두지 않는다. */
	public void setKCS3GEncryptOpt(boolean kcs3g) {
		this.kcs3g = kcs3g;
	}

	/** 복호화 시 IV 를 설정했어도 CipherValue 앞에 IV 가 있는(보이는) 형식으로 읽는다. */
	public void setShowIVParam(boolean showIV) {
		this.showIV = showIV;
	}

	/** WRAP_MODE: 비밀키를 암호화한 xenc:EncryptedKey 를 만든다. */
	public EncryptedKey encryptKey(Document doc, Key secretKey) throws XMLEncryptionException {
		try {
			Cipher c = cipher(algorithm);
			// Here key is the key-encryption key, algorithm is the key transport URI, and
			// secretKey is what gets wrapped.
			c.init(Cipher.WRAP_MODE, key);
			return new EncryptedKey(build(doc, "EncryptedKey", algorithm, c.wrap(secretKey)));
		} catch (Exception e) {
			throw new XMLEncryptionException(e.getMessage(), e);
		}
	}

	public EncryptedKey loadEncryptedKey(Element element) {
		return new EncryptedKey(element);
	}

	/**
	 * UNWRAP_MODE: EncryptedKey 의 비밀키를 복호화한다.
	 * @param algorithm 그 비밀키로 데이터를 암호화한 알고리즘 URI
	 */
	public Key decryptKey(EncryptedKey encryptedKey, String algorithm) throws XMLEncryptionException {
		// keyAlg names the unwrapped key's algorithm and is taken from the data algorithm. The
		// unwrapping cipher itself follows the EncryptedKey's own EncryptionMethod.
		String keyAlg = JCEMapper.getJCEKeyAlgorithmFromURI(algorithm);
		if (keyAlg == null)
			throw new XMLEncryptionException("The algorithm URI " + algorithm + " could not be mapped to a JCE algorithm.");
		try {
			Element ek = encryptedKey.getElement();
			Cipher c = cipher(method(ek));
			c.init(Cipher.UNWRAP_MODE, key);
			return c.unwrap(cipherValue(ek), keyAlg, Cipher.SECRET_KEY);
		} catch (Exception e) {
			throw new XMLEncryptionException(e.getMessage(), e);
		}
	}

	/** ENCRYPT_MODE: element 를 EncryptedData 로 바꾼다. DECRYPT_MODE: element (또는 그 안의) EncryptedData 를 평문으로 바꾼다. */
	public Document doFinal(Document doc, Element element) throws XMLEncryptionException {
		return doFinal(doc, element, false);
	}

	/** @param content true 면 element 의 내용(자식 노드)만 암호화한다. */
	public Document doFinal(Document doc, Element element, boolean content) throws XMLEncryptionException {
		return doFinal(doc, element, content, null);
	}

	/**
	 * @param data 암호화할 평문 (null 이면 element 를 정규화한 값). element 가 null 이면 EncryptedData 가 문서 Element 가 된다.
	 */
	public Document doFinal(Document doc, Element element, boolean content, byte[] data) throws XMLEncryptionException {
		try {
			if (mode == DECRYPT_MODE)
				return decrypt(doc, element);
			if (data == null)
				data = serialize(element, content);
			// Without a configured IV, a random one of the URI's IV length is drawn on each call,
			// e.g. 128 / 8 = 16 bytes.
			byte[] bIV = iv;
			if (bIV == null) {
				bIV = new byte[JCEMapper.getIVLengthFromURI(algorithm) / 8];
				new SecureRandom().nextBytes(bIV);
			}
			Cipher c = cipher(algorithm);
			c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(bIV));
			byte[] out = c.doFinal(data);
			// The IV is prefixed only when it was random: a 16-byte IV and 32 bytes of ciphertext
			// give a 48-byte CipherValue.
			if (iv == null) {
				byte[] ct = out;
				out = Arrays.copyOf(bIV, bIV.length + ct.length);
				System.arraycopy(ct, 0, out, bIV.length, ct.length);
			}
			Element ed = build(doc, "EncryptedData", algorithm, out);
			if (!kcs3g)
				ed.setAttributeNS(null, "Type", XENC_NS + (content ? "Content" : "Element"));
			if (encryptedData.keyInfo != null)
				ed.insertBefore(encryptedData.keyInfo.getElement(), child(ed, XENC_NS, "CipherData"));
			if (element == null) {
				// The document must not already have a document element, or DOM rejects the
				// append.
				doc.appendChild(ed);
			} else if (content) {
				while (element.getFirstChild() != null)
					element.removeChild(element.getFirstChild());
				element.appendChild(ed);
			} else {
				element.getParentNode().replaceChild(ed, element);
			}
			return doc;
		} catch (XMLEncryptionException e) {
			throw e;
		} catch (Exception e) {
			throw new XMLEncryptionException(e.getMessage(), e);
		}
	}

	private Document decrypt(Document doc, Element element) throws Exception {
		// Uses the element itself when its local name is EncryptedData, otherwise its first
		// EncryptedData descendant.
		Element ed = "EncryptedData".equals(element.getLocalName()) ? element
				: (Element) element.getElementsByTagNameNS(XENC_NS, "EncryptedData").item(0);
		String alg = method(ed);
		byte[] value = cipherValue(ed);
		// With no IV set, or with showIV, the leading IV-length bytes of CipherValue are the IV
		// and decryption starts after them. Otherwise the whole value is ciphertext and the set IV
		// is used.
		int ivLength = iv == null || showIV ? JCEMapper.getIVLengthFromURI(alg) / 8 : 0;
		Cipher c = cipher(alg);
		c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(ivLength > 0 ? Arrays.copyOf(value, ivLength) : iv));
		byte[] plain = c.doFinal(value, ivLength, value.length - ivLength);

		Node parent = ed.getParentNode();
		if (parent.getNodeType() == Node.DOCUMENT_NODE) {
			// 복호한 문서는 밖에서 온 데이터이므로 문서형 선언(DOCTYPE)을 받지 않는다
			Document d = org.apache.xml.security.utils.XMLUtils.read(new ByteArrayInputStream(plain), true);
			doc.replaceChild(doc.importNode(d.getDocumentElement(), true), ed);
		} else {
			// 평문을 EncryptedData 의 부모에서 유효한 이름공간 선언을 가진 <x> 로 감싸 읽는다
			StringBuilder wrap = new StringBuilder("<x");
			java.util.Set<String> declared = new java.util.HashSet<>();
			// Walks from the nearest ancestor outward. declared keeps only the first, innermost
			// declaration of each prefix, so an outer one cannot override it.
			for (Node ancestor = parent; ancestor instanceof Element; ancestor = ancestor.getParentNode())
				for (int i = 0; i < ancestor.getAttributes().getLength(); i++) {
					Node ns = ancestor.getAttributes().item(i);
					// Escaping &, " and < keeps each namespace value valid as an attribute of the
					// wrapper.
					if ("http://www.w3.org/2000/xmlns/".equals(ns.getNamespaceURI()) && declared.add(ns.getNodeName()))
						wrap.append(' ').append(ns.getNodeName()).append("=\"").append(ns.getNodeValue().replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")).append('"');
				}
			byte[] frag = (wrap + ">" + new String(plain, StandardCharsets.UTF_8) + "</x>").getBytes(StandardCharsets.UTF_8);
			Element wrapper = org.apache.xml.security.utils.XMLUtils.read(new ByteArrayInputStream(frag), false).getDocumentElement();
			// importNode copies each node, so the inserts do not disturb the walk over the
			// wrapper's children. All nodes land before ed in their original order, and then ed is
			// removed.
			for (Node node = wrapper.getFirstChild(); node != null; node = node.getNextSibling())
				parent.insertBefore(doc.importNode(node, true), ed);
			parent.removeChild(ed);
		}
		return doc;
	}

	private byte[] serialize(Element element, boolean content) throws Exception {
		// Defaults to inclusive C14N with comments when no canon URI was given.
		String c14n = canon == null ? Canonicalizer.ALGO_ID_C14N_WITH_COMMENTS : canon;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (!content)
			Canonicalizer.getInstance(c14n).canonicalizeSubtree(element, out);
		else
			for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
				ByteArrayOutputStream part = new ByteArrayOutputStream();
				// 정규화기는 상속된 이름공간을 처음 쓰는 Element 에만 붙이므로 자식마다 새로 만든다
				Canonicalizer.getInstance(c14n).canonicalizeSubtree(n, part);
				// 주석, PI 만 따로 정규화하면 문서 Element 밖의 것처럼 줄바꿈이 붙는다
				boolean other = n.getNodeType() == Node.COMMENT_NODE || n.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE;
				// Drops only that trailing newline byte; the size check keeps an empty result from
				// producing a negative length.
				out.write(part.toByteArray(), 0, part.size() - (other && part.size() > 0 ? 1 : 0));
			}
		return out.toByteArray();
	}

	private Cipher cipher(String uri) throws Exception {
		String jce = uri == null ? null : JCEMapper.translateURItoJCEID(uri);
		if (jce == null)
			throw new XMLEncryptionException("The algorithm URI " + uri + " could not be mapped to a JCE algorithm.");
		// An explicit provider overrides the one mapped to the URI. With neither, the default JCE
		// lookup applies.
		String p = provider != null ? provider : JCEMapper.getJCEProviderFromURI(uri);
		return p == null ? Cipher.getInstance(jce) : Cipher.getInstance(jce, p);
	}

	private String method(Element e) {
		Element m = child(e, XENC_NS, "EncryptionMethod");
		// Without EncryptionMethod or its Algorithm attribute, the instance algorithm is used,
		// which is null after getInstance().
		return m != null && m.hasAttribute("Algorithm") ? m.getAttribute("Algorithm") : algorithm;
	}

	private static byte[] cipherValue(Element e) {
		Element v = child(child(e, XENC_NS, "CipherData"), XENC_NS, "CipherValue");
		// The MIME decoder tolerates line breaks in the Base64 text.
		return Base64.getMimeDecoder().decode(v.getTextContent());
	}

	private static Element build(Document doc, String name, String alg, byte[] value) {
		Element e = doc.createElementNS(XENC_NS, "xenc:" + name);
		e.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xenc", XENC_NS);
		add(e, "EncryptionMethod").setAttributeNS(null, "Algorithm", alg);
		add(add(e, "CipherData"), "CipherValue").setTextContent(Base64.getEncoder().encodeToString(value));
		return e;
	}

	private static Element add(Element parent, String name) {
		return (Element) parent.appendChild(parent.getOwnerDocument().createElementNS(XENC_NS, "xenc:" + name));
	}

	static Element child(Element parent, String ns, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getLocalName()) && ns.equals(n.getNamespaceURI()))
				return (Element) n;
		return null;
	}
}
