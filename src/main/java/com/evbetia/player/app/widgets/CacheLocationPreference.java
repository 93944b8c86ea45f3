/*
 * Edits a single stored string: one of the two location markers, or a folder path.
 * onBindDialogView maps the stored value onto a radio button. onDialogClosed maps the checked
 * button back, then persists only a non-empty, changed value that the change listener accepts. The
 * Browse button opens FolderChooser, an inner dialog that walks directories and can create one.
 * Its OK only fills the custom path field, which is saved when the outer dialog is confirmed.
 */
package com.evbetia.player.app.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evbetia.player.R;
import com.evbetia.player.app.conf.AndroidAppContext;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

/**
 * Location of the content cache: external storage ("_external_"), internal storage
 * ("_internal_") or a custom folder, which can be picked with a folder chooser.
 */
public class CacheLocationPreference extends DialogClosablePreference implements ILabeledPreference {

	/**
	 * List entry shown above the subfolders; choosing it moves to the parent folder.
	 */
	private static final String PARENT_DIR = "..";

	/**
	 * Value used before onSetInitialValue runs; restoring falls back to it when nothing is
	 * persisted.
	 */
	private String value = AndroidAppContext.CACHE_LOCATION_EXTERNAL;
	/**
	 * These views are only set in onBindDialogView, and onDialogClosed and FolderChooser depend on
	 * that having run.
	 */
	private RadioGroup radioGroup;
	private EditText customPathEditText;

	public CacheLocationPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.cache_location_pref);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	/**
	 * Public, so the stored value can be read again after it has been changed elsewhere.
	 */
	@Override
	public void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// When restoring, the persisted string is read; otherwise the XML default is taken and
		// written, so that later reads find it.
		if (restoreValue) {
			value = getPersistedString(value);
		} else {
			value = (String) defaultValue;
			persistString(value);
		}
		// Lets the list refresh the label that getValueLabel returns.
		notifyChanged();
	}

	@Override
	public String getValueLabel() {
		if (AndroidAppContext.CACHE_LOCATION_EXTERNAL.equals(value)) {
			return "external storage";
		} else if (AndroidAppContext.CACHE_LOCATION_INTERNAL.equals(value)) {
			return "internal storage";
		}
		// A custom folder's label is its path as stored.
		return value;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		radioGroup = (RadioGroup) view.findViewById(R.id.cacheLocationRadioGroup);
		customPathEditText = (EditText) view.findViewById(R.id.customPathEditText);
		final View customPathLayout = view.findViewById(R.id.customPathLinearLayout);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The path row and Browse button are shown only while Custom is checked.
				customPathLayout.setVisibility(checkedId == R.id.customRadioButton ? View.VISIBLE : View.GONE);
			}
		});
		// the listener above sets the custom path's visibility for the checked button
		if (AndroidAppContext.CACHE_LOCATION_EXTERNAL.equals(value)) {
			radioGroup.check(R.id.externalRadioButton);
		} else if (AndroidAppContext.CACHE_LOCATION_INTERNAL.equals(value)) {
			radioGroup.check(R.id.internalRadioButton);
		} else {
			// Any value other than the two markers counts as a custom path and is put into the
			// field.
			radioGroup.check(R.id.customRadioButton);
			customPathEditText.setText(value);
		}
		view.findViewById(R.id.browseButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Text that is not an existing directory, including empty text, makes the chooser
				// start at the external storage root.
				File dir = new File(customPathEditText.getText().toString().trim());
				new FolderChooser(dir.isDirectory() ? dir : Environment.getExternalStorageDirectory()).show();
			}
		});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			int checkedId = radioGroup.getCheckedRadioButtonId();
			// A checked id matching neither internal nor custom, including -1 when nothing is
			// checked, selects external; a custom path such as " /mnt/media " is saved as
			// "/mnt/media".
			String newValue = checkedId == R.id.internalRadioButton ? AndroidAppContext.CACHE_LOCATION_INTERNAL
					: checkedId == R.id.customRadioButton ? customPathEditText.getText().toString().trim()
					: AndroidAppContext.CACHE_LOCATION_EXTERNAL;
			// An empty custom path is ignored, and an unchanged value skips both the listener and
			// the write.
			if (!newValue.isEmpty() && !newValue.equals(value) && callChangeListener(newValue)) {
				value = newValue;
				persistString(value);
				notifyChanged();
			}
		}
		// Runs last, so the close listener in the parent class reads the value just saved.
		super.onDialogClosed(positiveResult);
	}

	/**
	 * Dialog walking the folder tree; OK puts the shown folder into the custom path field.
	 */
	private class FolderChooser {
		/**
		 * Shared by the list, New folder and OK handlers; each navigation replaces it.
		 */
		File currentDir;
		TextView currentPathView;
		ArrayAdapter<String> dirAdapter;
		/**
		 * Kept so that the OK handler can dismiss the dialog it belongs to.
		 */
		AlertDialog dialog;

		FolderChooser(File startDir) {
			currentDir = startDir;
		}

		void show() {
			View view = LayoutInflater.from(getContext()).inflate(R.layout.open_file, null);
			currentPathView = (TextView) view.findViewById(R.id.currentPathTextView);
			ListView dirListView = (ListView) view.findViewById(R.id.dirListView);
			dirAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1);
			dirListView.setAdapter(dirAdapter);
			dirListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					String name = dirAdapter.getItem(position);
					// getParentFile() is null at the filesystem root, and the click is then
					// ignored.
					File dir = PARENT_DIR.equals(name) ? currentDir.getParentFile() : new File(currentDir, name);
					if (dir != null) {
						currentDir = dir;
						listDir();
					}
				}
			});
			view.findViewById(R.id.newDirectoryButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					askNewDir();
				}
			});
			view.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only fills the field; nothing is persisted until the outer dialog is
					// confirmed.
					customPathEditText.setText(currentDir.getAbsolutePath());
					dialog.dismiss();
				}
			});
			// The list is filled before the dialog is shown, so it opens populated.
			listDir();
			dialog = new AlertDialog.Builder(getContext()).setView(view).show();
		}

		void listDir() {
			currentPathView.setText(currentDir.getAbsolutePath());
			dirAdapter.clear();
			if (currentDir.getParentFile() != null) {
				dirAdapter.add(PARENT_DIR);
			}
			// listFiles returns null for a folder that can't be read, and the list then holds only
			// "..".
			File[] dirs = currentDir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					return file.isDirectory();
				}
			});
			if (dirs != null) {
				// File ordering compares paths, and on Android's filesystem that is
				// case-sensitive, so "B" sorts before "a".
				Arrays.sort(dirs);
				for (File dir : dirs) {
					dirAdapter.add(dir.getName());
				}
			}
		}

		void askNewDir() {
			final EditText nameInput = new EditText(getContext());
			nameInput.setSingleLine(true);
			new AlertDialog.Builder(getContext())
					.setTitle("New folder")
					.setView(nameInput)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int which) {
							// mkdir makes one level only: a name of an existing folder, a nested
							// name whose parent is missing, or an empty name (which resolves to
							// the current folder) makes it fail and shows the toast.
							File dir = new File(currentDir, nameInput.getText().toString().trim());
							if (dir.mkdir()) {
								currentDir = dir;
								listDir();
							} else {
								Toast.makeText(getContext(), "Can't create folder " + dir.getAbsolutePath(), Toast.LENGTH_LONG).show();
							}
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.show();
		}
	}
}
