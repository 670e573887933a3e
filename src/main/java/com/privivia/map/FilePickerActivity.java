/*
 * Lets the user walk down a folder tree and pick one file. onCreate sets the two shared fields
 * (mDirectory from the "file_path" extra or else external storage, and the extension list from its
 * own extra), then refreshFilesList lists that folder. A folder tap replaces mDirectory and lists
 * again. A file tap ends the activity with the file's path.
 */
package com.privivia.map;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the sub-folders of a folder and the files whose names end with an accepted extension. A
 * folder opens; a file is returned with RESULT_OK and its absolute path in "file_path".
 */
public class FilePickerActivity extends ListActivity {

	public static final String EXTRA_FILE_PATH = "file_path";
	/**
	 * Extensions are matched as case-sensitive name suffixes, so ".gpx" accepts "a.gpx" but not
	 * "a.GPX".
	 */
	public static final String EXTRA_ACCEPTED_FILE_EXTENSIONS = "accepted_file_extensions";

	protected File mDirectory;
	/**
	 * Left empty, no file passes accepted, so only folders are listed.
	 */
	protected ArrayList<String> acceptedFileExtensions = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a start folder the list starts at external storage.
		mDirectory = Environment.getExternalStorageDirectory();
		if (getIntent().hasExtra(EXTRA_FILE_PATH)) {
			mDirectory = new File(getIntent().getStringExtra(EXTRA_FILE_PATH));
		}
		if (getIntent().hasExtra(EXTRA_ACCEPTED_FILE_EXTENSIONS)) {
			acceptedFileExtensions = getIntent().getStringArrayListExtra(EXTRA_ACCEPTED_FILE_EXTENSIONS);
		}
		refreshFilesList();
	}

	protected void refreshFilesList() {
		ArrayList<File> files = new ArrayList<File>();
		// listFiles gives null when the path is not a readable folder, which leaves the list empty
		// instead of failing.
		File[] all = mDirectory.listFiles();
		if (all != null) {
			// Files sort by path name, so folders and files are mixed in one order.
			Arrays.sort(all);
			for (File f : all) {
				if (f.isDirectory() || accepted(f.getName())) {
					files.add(f);
				}
			}
		}
		setListAdapter(new ArrayAdapter<File>(this, R.layout.file_picker_list_item, files) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled row is reused, and only its icon and name are set again.
				View row = convertView != null ? convertView
						: getLayoutInflater().inflate(R.layout.file_picker_list_item, parent, false);
				File f = getItem(position);
				((ImageView) row.findViewById(R.id.file_picker_image))
						.setImageResource(f.isDirectory() ? R.drawable.folder : R.drawable.file);
				((TextView) row.findViewById(R.id.file_picker_text)).setText(f.getName());
				return row;
			}
		});
	}

	private boolean accepted(String name) {
		for (String extension : acceptedFileExtensions) {
			if (name.endsWith(extension)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File f = (File) l.getItemAtPosition(position);
		if (f.isDirectory()) {
			mDirectory = f;
			refreshFilesList();
		} else {
			Intent data = new Intent();
			data.putExtra(EXTRA_FILE_PATH, f.getAbsolutePath());
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
