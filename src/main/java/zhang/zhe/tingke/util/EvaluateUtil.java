package zhang.zhe.tingke.util;

import android.content.res.XmlResourceParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * R.xml.evaluate: subjects > subject(id = 科目代码) > item(id, name, score).
 */
public class EvaluateUtil {

	/**
	 * The rubric items (maps "id", "name", "score") of the subject whose id is subjectId; empty
	 * for a null or unknown subject.
	 */
	public static List<Map<String, String>> getList(XmlResourceParser xrp, String subjectId) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		try {
			boolean inSubject = false;
			int event = xrp.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					if (xrp.getName().equals("subject")) {
						inSubject = xrp.getAttributeValue(null, "id").equals(subjectId);
					} else if (inSubject && xrp.getName().equals("item")) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("id", xrp.getAttributeValue(null, "id"));
						map.put("name", xrp.getAttributeValue(null, "name"));
						map.put("score", xrp.getAttributeValue(null, "score"));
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
}
