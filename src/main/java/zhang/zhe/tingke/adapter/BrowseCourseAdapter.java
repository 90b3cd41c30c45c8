/*
 * List adapter over a Course list that it stores by reference, so later changes to that list show
 * once the list view refreshes. Each row shows the course's name and time. Its upload button calls
 * Upload.upload with that course's folder, id, moban and uploaded flag.
 */
package zhang.zhe.tingke.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import zhang.zhe.tingke.R;
import zhang.zhe.tingke.entity.Course;
import zhang.zhe.tingke.upload.Upload;

/**
 * 浏览列表：每行显示课程名称、时间，上传按钮上传该课程
 */
public class BrowseCourseAdapter extends BaseAdapter {
	private Context context;
	private List<Course> list;

	public BrowseCourseAdapter(Context context, List<Course> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows may be recycled views; the texts and the listener are set again on every call, so a
		// reused row never keeps an earlier course.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.adapter_browse_course, parent, false);
		}
		final Course course = list.get(position);
		((TextView) convertView.findViewById(R.id.courseName)).setText(course.getName());
		((TextView) convertView.findViewById(R.id.courseTime)).setText(course.getTime());
		convertView.findViewById(R.id.courseUpload).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Appending a slash hands Upload the record's folder as a directory path.
				Upload.upload(course.getParentDir() + "/", course.getId(), course.getMoban(), course.isUploaded());
			}
		});
		return convertView;
	}
}
