package zhang.zhe.tingke.util;

import android.content.res.XmlResourceParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlPullParser;

/**
 * school.xml / outline.xml: root element, then nested item elements with id and name
 * (省 > 市 > 学校 > 教师, 学段 > 科目 > 出版社 > 年级 > 单元).
 * R.xml.mark: subjects > subject(id = 科目代码) > item(id, name).
 */
public class XmlUtil {

	/**
	 * The items directly under the item whose id is parentId ("0" = the top level), in file
	 * order, as maps "id" and "name". Empty if there is no such item or the file can't be read.
	 */
	public static List<Map<String, Object>> getList(String file, String parentId) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new File(file));
			Element parent = null;
			if ("0".equals(parentId)) {
				parent = doc.getDocumentElement();
			} else {
				NodeList items = doc.getElementsByTagName("item");
				for (int i = 0; i < items.getLength(); i++) {
					Element e = (Element) items.item(i);
					if (e.getAttribute("id").equals(parentId)) {
						parent = e;
						break;
					}
				}
			}
			if (parent != null) {
				NodeList children = parent.getChildNodes();
				for (int i = 0; i < children.getLength(); i++) {
					Node n = children.item(i);
					if (n.getNodeType() == Node.ELEMENT_NODE) {
						Element e = (Element) n;
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("id", e.getAttribute("id"));
						map.put("name", e.getAttribute("name"));
						list.add(map);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Index of id in getList(file, parentId); 0 if it is not there.
	 */
	public static int getPosition(String file, String id, String parentId) {
		List<Map<String, Object>> list = getList(file, parentId);
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).get("id").equals(id)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * The mark items (maps "id", "name") of the subject whose id is subjectId; empty for a null
	 * or unknown subject.
	 */
	public static List<Map<String, Object>> getList(XmlResourceParser xrp, String subjectId) {
		return subjectItems(xrp, subjectId, "id", "name");
	}

	/**
	 * The items of the subject whose id is subjectId in R.xml.mark or R.xml.evaluate, each a map
	 * of the given attributes; empty for a null or unknown subject.
	 */
	@SuppressWarnings("unchecked")
	static <V> List<Map<String, V>> subjectItems(XmlResourceParser xrp, String subjectId, String... keys) {
		List<Map<String, V>> list = new ArrayList<Map<String, V>>();
		try {
			boolean inSubject = false;
			int event = xrp.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					if (xrp.getName().equals("subject")) {
						inSubject = xrp.getAttributeValue(null, "id").equals(subjectId);
					} else if (inSubject && xrp.getName().equals("item")) {
						Map<String, V> map = new HashMap<String, V>();
						for (String key : keys) {
							map.put(key, (V) xrp.getAttributeValue(null, key));
						}
						list.add(map);
					}
				} else if (event == XmlPullParser.END_TAG && xrp.getName().equals("subject")) {
					inSubject = false;
				}
				event = xrp.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			xrp.close();
		}
		return list;
	}

	/**
	 * The teaching designs of a parent course from the server, as maps "id" and "content" (the
	 * design's html). The reply is designs > design(id, text = html, escaped or in CDATA).
	 * Empty when there are none, null when the request or the parsing fails.
	 */
	public static List<Map<String, String>> getDesignList(String parentId) {
		try {
			String xml = HttpUtil.getRequest("http://server.example/tingke/design/list.xml?parentId=" + parentId);
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml)));
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			NodeList designs = doc.getElementsByTagName("design");
			for (int i = 0; i < designs.getLength(); i++) {
				Element e = (Element) designs.item(i);
				Map<String, String> map = new HashMap<String, String>();
				map.put("id", e.getAttribute("id"));
				map.put("content", e.getTextContent());
				list.add(map);
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Writes doc to path as UTF-8.
	 */
	public static void saveXml(String path, Document doc) {
		OutputStream os = null;
		try {
			os = new FileOutputStream(path);
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.transform(new DOMSource(doc), new StreamResult(os));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (os != null)
					os.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
