/*
 * Shows a directory listing in an AlertDialog and lets the user walk the file tree one dialog at a
 * time. The constructor loads the starting directory into the shared currentDir and names fields.
 * createDialog turns names into a clickable list whose taps are resolved through childFile: a
 * directory reloads both fields and opens a fresh dialog, while a file goes to the registered
 * FileClickListeners. The extension filter and the dirsOnly flag decide which entries loadEntries
 * keeps, and each dialog's title shows currentDir's path.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Environment;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jaltavan.iptvauth.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class FileBrowserDialog {
    /**
     * Lowercased suffix such as ".mp4", matched against lowercased entry names; null keeps every
     * readable file.
     */
    private String filter = null;
    private File currentDir;
    /**
     * Labels of the current listing, with ".." first when present; a click's position indexes
     * straight into this array.
     */
    private String[] names;
    private final Activity activity;
    private boolean dirsOnly;
    private final String tag = FileBrowserDialog.class.getSimpleName();
    private ObserverList<FileClickListener> fileClickListeners = new ObserverList<FileClickListener>();
    private ObserverList<DirectorySelectListener> dirSelectListeners = new ObserverList<DirectorySelectListener>();
    public interface FileClickListener {
        void onFileSelected(final File f);
    }

    public interface DirectorySelectListener {
        void onDirectorySelected(File dir);
    }

    /**
     * Passes the chosen directory to the registered directory listeners through
     * ObserverList.forEachItem.
     */
    private void notifyDirSelected(File dir) {
        dirSelectListeners.forEachItem(new ObserverList.Callback<DirectorySelectListener>() {
            @Override
            public void accept(DirectorySelectListener item) {
                item.onDirectorySelected(dir);
            }
        });
    }

    private void notifyFileClicked(File file) {
        fileClickListeners.forEachItem(new ObserverList.Callback<FileClickListener>() {
            @Override
            public void accept(FileClickListener item) {
                item.onFileSelected(file);
            }
        });
    }

    /**
     * Resolves a list label to a File: ".." means the parent of currentDir, and any other label is
     * a child of it.
     */
    private File childFile(String name) {
        if (name.equals("..")) {
            return currentDir.getParentFile();
        }
        return new File(currentDir, name);
    }

    /**
     * Replaces currentDir and names together. ".." is offered only when a parent exists and is not
     * the root, so /storage/emulated gets it but /storage does not. A directory that does not
     * exist still becomes currentDir, with an empty listing.
     */
    private void loadEntries(final File dir) {
        currentDir = dir;
        List<String> names = new ArrayList<>();
        if (dir.exists()) {
            if (dir.getParentFile() != null && ! dir.getParent().equals("/")) {
                names.add("..");
            }
            String[] filtered = dir.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    File file = new File(dir, name);
                    // Unreadable entries are dropped in both modes.
                    if (! file.canRead()) return false;
                    if (dirsOnly) {
                        return file.isDirectory();
                    } else {
                        // Directories pass so the user can keep navigating; with filter ".mp4", a
                        // file named "Clip.MP4" passes because both sides are lowercased.
                        return (filter == null ? true : name.toLowerCase().endsWith(filter)) || file.isDirectory();
                    }
                }
            });
            // list returns null when the directory cannot be read, which leaves only the ".."
            // entry, if any.
            if (filtered != null) {
                for (String name : filtered) {
                    names.add(name);
                }
            }
        }
        this.names =  names.toArray(new String[0]);
    }

    public FileBrowserDialog(Activity activity, File directory, String filter) {
        this.activity = activity;
        setFilter(filter);
        // A missing start directory falls back to the external storage root.
        loadEntries(directory.exists() ? directory : Environment.getExternalStorageDirectory());
    }

    private void setFilter(String filter) {
        this.filter = filter == null ? filter : filter.toLowerCase();
    }

    public void addFileClickListener(FileClickListener listener) {
        fileClickListeners.add(listener);
    }

    /**
     * Builds a new dialog from the current state; each navigation step calls this again rather
     * than updating an open dialog.
     */
    public Dialog createDialog() {
        Dialog result = null;
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyleDark);
        builder.setAdapter(new StringArrayAdapter(activity, names), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}});

        TextView titleTextView = new TextView(activity);
        titleTextView.setText(currentDir.getPath());
        titleTextView.setTextSize(20);
        titleTextView.setTypeface(titleTextView.getTypeface(), Typeface.BOLD);
        titleTextView.setTextColor(activity.getColor(R.color.default_text_dark));
        builder.setCustomTitle((titleTextView));
        if (dirsOnly) {
            builder.setPositiveButton((CharSequence) "Select directory", (DialogInterface.OnClickListener) (new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    notifyDirSelected(currentDir);
                }
            }));
        }
        // A tap on a directory loads it, closes this dialog and shows a new one for it; a tap on
        // anything else goes to the file listeners.
        builder.setItems((CharSequence[]) names, (DialogInterface.OnClickListener) (new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                String name = names[which];
                File file = childFile(name);
                if (file.isDirectory()) {
                    loadEntries(file);
                    dialog.cancel();
                    dialog.dismiss();
                    showDialog();
                } else {
                    notifyFileClicked(file);
                }
            }
        }));
        result = builder.create();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // These margins are in pixels and are set on the title view after the dialog is created.
        params.setMargins(20,  20, 20, 20);
        titleTextView.setLayoutParams(params);

        return result;
    }

    public void showDialog() {
        createDialog().show();
    }


}
