package zhang.zhe.tingke.util;

import android.content.res.XmlResourceParser;

import java.util.List;
import java.util.Map;

/**
 * R.xml.evaluate: subjects > subject(id = 科目代码) > item(id, name, score).
 */
public class EvaluateUtil {

	/**
	 * The rubric items (maps "id", "name", "score") of the subject whose id is subjectId; empty
	 * for a null or unknown subject.
	 */
	public static List<Map<String, String>> getList(XmlResourceParser xrp, String subjectId) {
		return XmlUtil.subjectItems(xrp, subjectId, "id", "name", "score");
	}
}
