// Stand-in for OI File Manager's FileManagerActivity (not on Maven Central): a list of the files in a folder
// (or in a zip archive, which it browses like a folder). A folder is opened by tapping it, a file is handed to
// openFile (by default to the app that views its MIME type), Back goes up one folder, and dialog 1 makes a
// new folder. Only the members this app calls and overrides.
package org.openintents.filemanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.talbeza.android.sh_hanadan.R;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.openintents.filemanager.util.FileUtils;
import org.openintents.filemanager.util.MimeTypeParser;
import org.openintents.filemanager.util.MimeTypes;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Lists the entries of a folder or zip archive, and browses, picks or opens the one tapped. Unlike
 * the library's activity, which scans in a background thread and shows icon rows, this stub reads
 * the folder on the UI thread in refreshList and shows bare names, with a "/" after folder names.
 */
public class FileManagerActivity extends ListActivity {
    private static final int DIALOG_NEW_FOLDER = 1;

    /** The folder (or zip archive) shown. */
    public File currentDirectory;
    /** The external storage root. */
    public String mSdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();

    private final List<File> mFiles = new ArrayList<>();
    private MimeTypes mMimeTypes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filelist);
        try {
            mMimeTypes = new MimeTypeParser().parse(getResources().getXml(R.xml.mimetypes));
        } catch (Exception e) {
            Log.e("FileManagerActivity", "mimetypes could not be read", e);
            mMimeTypes = new MimeTypes();
        }
        browseTo(getInitialDirectory());
    }

    /** The folder shown first: the file:// data of the intent, else the external storage root. */
    public File getInitialDirectory() {
        Uri data = getIntent() == null ? null : getIntent().getData();
        if (data != null && "file".equals(data.getScheme()) && data.getPath() != null) {
            return new File(data.getPath());
        }
        return new File(mSdCardPath);
    }

    private static boolean isZip(File file) {
        return file.isFile() && FileUtils.getFileType(file.getName()) == FileUtils.FILE_TYPE_ZIP;
    }

    public void browseTo(File directory) {
        if (directory.isDirectory() || isZip(directory)) {
            currentDirectory = directory;
            refreshList();
        } else {
            openFile(directory);
        }
    }

    public void refreshList() {
        mFiles.clear();
        if (currentDirectory.isDirectory()) {
            File[] children = currentDirectory.listFiles();
            List<File> dirs = new ArrayList<>();
            List<File> files = new ArrayList<>();
            if (children != null) {
                for (File child : children) {
                    if (!FileUtils.isHiddenFile(child.getPath())) {
                        (child.isDirectory() ? dirs : files).add(child);
                    }
                }
            }
            Collections.sort(dirs);
            Collections.sort(files);
            mFiles.addAll(dirs);
            mFiles.addAll(files);
        } else {
            ZipFile zipFile = null;
            try {
                zipFile = new ZipFile(currentDirectory, "shift_jis", true);
                for (Enumeration<ZipEntry> e = zipFile.getEntries(); e.hasMoreElements(); ) {
                    ZipEntry entry = e.nextElement();
                    if (!entry.isDirectory() && !FileUtils.isHiddenFile(entry.getName())) {
                        mFiles.add(FileUtils.getChildFile(currentDirectory, entry.getName()));
                    }
                }
                Collections.sort(mFiles);
            } catch (IOException e) {
                Log.e("FileManagerActivity", "cannot read " + currentDirectory, e);
            } finally {
                ZipFile.closeQuietly(zipFile);
            }
        }
        List<String> names = new ArrayList<>();
        for (File f : mFiles) {
            names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        setTitle(currentDirectory.getAbsolutePath());
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        File file = mFiles.get(position);
        if (file.isDirectory() || isZip(file)) {
            browseTo(file);
        } else if (Intent.ACTION_PICK.equals(getIntent().getAction())
                || Intent.ACTION_GET_CONTENT.equals(getIntent().getAction())) {
            pickFile(file);
        } else {
            openFile(file);
        }
    }

    /** Opens the file with the app that views its MIME type. */
    public void openFile(File file) {
        String type = mMimeTypes.mimeTypeMap.get(FileUtils.getExtension(file.getName()).toLowerCase());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileUtils.getUri(file), type == null ? "*/*" : type);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.filemanager_application_not_available, Toast.LENGTH_SHORT).show();
        }
    }

    /** Returns the picked file to the activity that asked for one. */
    public void pickFile(File file) {
        setResult(RESULT_OK, new Intent().setData(FileUtils.getUri(file)));
        finish();
    }

    @Override
    public void onBackPressed() {
        File parent = currentDirectory == null ? null : currentDirectory.getParentFile();
        if (parent != null) {
            browseTo(parent);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != DIALOG_NEW_FOLDER) {
            return super.onCreateDialog(id);
        }
        final EditText name = new EditText(this);
        return new AlertDialog.Builder(this)
                .setTitle(R.string.filemanager_create_new_folder)
                .setView(name)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String folderName = name.getText().toString();
                        if (folderName.length() > 0 && currentDirectory.isDirectory()) {
                            if (!FileUtils.getChildFile(currentDirectory, folderName).mkdirs()) {
                                Toast.makeText(FileManagerActivity.this, R.string.filemanager_error_creating_new_folder,
                                        Toast.LENGTH_SHORT).show();
                            }
                            refreshList();
                        }
                        name.setText("");
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
