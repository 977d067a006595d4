package com.solvalio.viewer.dialogs.files;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solvalio.viewer.util.ViewerUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

/**
 * Picks a file with one of the given extensions, starting in the external storage folder: a
 * folder opens, ".." goes up, a file is the choice and closes the dialog.
 */
public class OpenFileDialog extends Dialog {
	private final Vector<String> extensions;
	private final ArrayAdapter<String> adapter;
	private final Vector<File> files = new Vector<File>();
	private String selectedFile;

	public OpenFileDialog(Activity activity, Vector<String> extensions) {
		super(activity);
		this.extensions = extensions;
		adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1);
		ListView list = new ListView(activity);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File file = files.get(position);
				if (file.isDirectory()) {
					showFolder(file);
				} else {
					selectedFile = file.getPath();
					dismiss();
				}
			}
		});
		setContentView(list);
		showFolder(ViewerUtils.getExternalDir());
	}

	/**
	 * Lists the folder's parent, its folders and its files with a wanted extension, by name.
	 */
	private void showFolder(File folder) {
		setTitle(folder.getPath());
		files.clear();
		adapter.clear();
		if (folder.getParentFile() != null) {
			files.add(folder.getParentFile());
			adapter.add("..");
		}
		File[] content = folder.listFiles();
		if (content == null) {
			content = new File[0];
		}
		Arrays.sort(content);
		for (File file : content) {
			String name = file.getName();
			if (file.isDirectory() || extensions.contains(name.substring(name.lastIndexOf('.') + 1).toLowerCase())) {
				files.add(file);
				adapter.add(file.isDirectory() ? name + "/" : name);
			}
		}
	}

	/**
	 * The path of the file picked, or null.
	 */
	public String getSelectedFile() {
		return selectedFile;
	}
}
