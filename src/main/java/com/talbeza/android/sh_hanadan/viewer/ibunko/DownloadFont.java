/*
 * Installs the two reader fonts as .enc files in the app's private fonts folder. The mincho font
 * is copied from a bundled asset, and the gothic font is fetched as a zip through DownloadTask
 * after the user agrees in a dialog. showDownloadDialog starts the flow, and downloadTaskListener
 * then runs the progress dialog. When the task reports, the listener checks the zip's size,
 * unpacks its .otf entries and deletes the zip. The static downloading flag is shared by every
 * instance and makes showDownloadDialog return early while a flow is in progress.
 */
package com.talbeza.android.sh_hanadan.viewer.ibunko;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.util.Log;
import android.view.Window;
import android.widget.ProgressBar;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManagerBlockingKeyListener;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.widget.CustomProgressDialog;
import com.talbeza.android.util.DownloadTask;
import com.talbeza.android.util.FileUtils;
import com.google.api.client.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DownloadFont {
	public static String			gothicFontFile					= Environment.getDataDirectory().getAbsolutePath() + "/data/com.talbeza.android.sh_hanadan/libOTFShinGo.otf";
	/**
	 * Asset that showDownloadDialog copies from when the mincho font is missing or has the wrong
	 * size.
	 */
	public static String minchoAssetPath = "font/libOTFRyumin.otf";
	/**
	 * ALL stands for both fonts; isInstalled checks MINCHO and GOTHIC in turn for it.
	 */
	public enum TYPE {
		MINCHO,
		GOTHIC,
		ALL
	}
	public static String			fontsDirName	= "fonts";
	/**
	 * Static, so it is shared across instances; it is set when the install dialog is shown and
	 * cleared by the paths that end the flow.
	 */
	public static boolean			downloading		= false;
	static public abstract interface OnDownloadListener {
		/**
		 * Codes used here are 1 when the user cancels, -101 when internal storage lacks space, and
		 * -4 when the zip has the wrong size or cannot be unpacked. Any other code comes from the
		 * task itself, and 0 follows a good extraction.
		 */
		public abstract void onResult(int result);
	}
	public final Activity			activity;
	public final MGFileManager		fileManager;
	public final TYPE				type;
	public final String				downloadUrl;
	/**
	 * Exact byte length the downloaded file must have; onResult rejects any other length with -4.
	 */
	public final long				expectedSize;
	public final String				downloadPath;
	public OnDownloadListener		listener		= null;
	public DownloadTask				downloadTask	= null;
	public AlertDialog				dialog			= null;
	public CustomProgressDialog		progressDialog	= null;
	/**
	 * Set by the progress dialog's cancel paths; onResult checks it so a download that completes
	 * after a cancel is discarded with result 1.
	 */
	public boolean					cancelled		= false;
	/**
	 * Returns the fonts folder under the app's files directory, creating it on first use; the
	 * install checks and the extraction both use this folder.
	 */
	public static File getFontDir(Context context)
	{
		File fontDir = new File(context.getApplicationContext().getFilesDir(), fontsDirName);
		if (!fontDir.exists()) {
			fontDir.mkdirs();
		}
		return fontDir;
	}
	/**
	 * The context must be an Activity whose application is a PBApplication, or the casts throw
	 * ClassCastException. type always ends up ALL because any other request is logged and
	 * replaced. The switch below therefore always takes its default branch, and the download
	 * target is the zip file in the fonts folder.
	 */
	public DownloadFont(Context context, TYPE requestedType)
	{
		this.activity = ((Activity)context);
		this.fileManager = ((PBApplication)this.activity.getApplication()).getMGFileManager();
		if (requestedType != TYPE.ALL)
		{
			this.type = TYPE.ALL;
			Log.w("PUBLIS", "DownloadFont:DownloadFont() does not support type(" + requestedType + "). It change to TYPE.ALL autimatically");
		}
		else
		{
			this.type = requestedType;
		}
		switch (this.type)
		{
			case MINCHO:
				this.downloadUrl = "https://fonts.example/Fonts/epub_gothic_20130802.zip";
				this.expectedSize = 9446104L;
				this.downloadPath = (getFontDir(this.activity).getAbsolutePath() + "/libOTFRyumin.otf" + ".enc");
				break;
			case GOTHIC:
				this.downloadUrl = "https://fonts.example/Fonts/epub_gothic_20130802.zip";
				this.expectedSize = 5093648L;
				this.downloadPath = (getFontDir(this.activity).getAbsolutePath() + "/libOTFShinGo.otf" + ".enc");
				break;
			default:
				this.downloadUrl = "https://fonts.example/Fonts/epub_gothic_20130802.zip";
				this.expectedSize = 5095333L;
				this.downloadPath = (getFontDir(this.activity).getAbsolutePath() + "/epub_gothic_20130802.zip");
		}
		if (!(context instanceof Activity)) {}
	}
	/**
	 * For ALL it walks every enum value except ALL and returns false at the first font that
	 * isTypeInstalled rejects. It returns true only when MINCHO and GOTHIC are both present at
	 * their exact sizes.
	 */
	public boolean isInstalled()
	{
		boolean allInstalled = false;
		boolean result = false;
		int count;
		if (this.type == TYPE.ALL) {
			count = TYPE.values().length;
			allInstalled = true;
			result = allInstalled;
			for (int index = 0;; index++)
			{
				result = allInstalled;
				if (index >= count) {
					break;
				}
				TYPE fontType = TYPE.values()[index];
				if (fontType != TYPE.ALL)
				{
					boolean installed = isTypeInstalled(fontType);
					if (!installed)
					{
						result = false;
						break;
					}
				}
			}
		}
		else
		{
			result = isTypeInstalled(this.type);
		}
		return result;
	}
	/**
	 * A font counts as installed only if its .enc file exists and its length matches exactly. For
	 * example, a GOTHIC file of 5093000 bytes instead of 5093648 is reported missing. ALL falls to
	 * the default branch and returns false.
	 */
	public final boolean isTypeInstalled(TYPE fontType)
	{
		File fontFile;
		long size;
		switch (fontType)
		{
			case MINCHO:
				fontFile = new File(getFontDir(this.activity), "libOTFRyumin.otf" + ".enc");
				size = 9446104L;
				break;
			case GOTHIC:
				fontFile = new File(getFontDir(this.activity), "libOTFShinGo.otf" + ".enc");
				size = 5093648L;
				break;
			default:
				Log.e("PUBLIS", "DownloadFont:[error] Unknown font file");
				return false;
		}
		if (fontFile.exists() && size == fontFile.length())
		{
			return true;
		}
		Log.e("PUBLIS", "DownloadFont:[error] Nothing file");
		return false;
	}
	/**
	 * Does nothing without an activity or while another flow is running. The mincho font is first
	 * restored from the asset with no dialog. If the gothic font is then already installed, it
	 * returns without calling the listener. Otherwise it keeps the listener and shows a dialog
	 * whose positive button is labeled cancel and whose negative button is labeled install.
	 */
	public void showDownloadDialog(OnDownloadListener onDownloadListener)
	{
		if (this.activity != null)
		{
			if (downloading) {
				return;
			}
			if (!isTypeInstalled(TYPE.MINCHO))
			{
				// Removes a leftover of the wrong size before copying the asset over it.
				File minchoFile = new File(getFontDir(this.activity), "libOTFRyumin.otf" + ".enc");
				if (minchoFile.exists()) {
					minchoFile.delete();
				}
				try
				{
					InputStream assetStream = this.activity.getAssets().open(minchoAssetPath);
					FileOutputStream outputStream = new FileOutputStream(minchoFile);
					try
					{
						// The true flag makes IOUtils close the asset stream after the copy; the
						// finally below closes the output stream.
						IOUtils.copy(assetStream, outputStream, true);
					}
					finally
					{
						outputStream.close();
					}
				}
				catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (isTypeInstalled(TYPE.GOTHIC)) {
				return;
			}

			// Set before the dialog appears so a second call made while it is open returns early.
			downloading = true;
			this.listener = onDownloadListener;
			String btnInstall = this.activity.getResources().getString(R.string.dnfontdialog_install);
			String btnCancel = this.activity.getResources().getString(R.string.dnfontdialog_cancel);

			AlertDialog alertDialog = new AlertDialog.Builder(this.activity)
					.setMessage(R.string.dnfontdialog_text)
					.setPositiveButton(btnCancel, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int which)
						{
							// The button labeled cancel reports 1 to the listener.
							DownloadFont.this.listener.onResult(1);
							DownloadFont.this.dialog = null;
							DownloadFont.downloading = false;
						}
					})
					.setNegativeButton(btnInstall, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int which)
						{
							// For ALL the free-space check asks for 20683661 bytes. That is more
							// than the zip plus both fonts together, 5095333 + 9446104 + 5093648 =
							// 19635085.
							long requiredSize = DownloadFont.this.type == TYPE.ALL ? 20683661L : DownloadFont.this.expectedSize;
							String str = MGFileManager.getWriteRoot();
							if (FileUtils.hasFreeSpaceInData(requiredSize))
							{
								// The task gets the url and the target path, and its callbacks
								// arrive through downloadTaskListener.
								DownloadFont.this.downloadTask = new DownloadTask(DownloadFont.this.fileManager, DownloadFont.this.downloadTaskListener);
								DownloadFont.this.downloadTask.execute(new String[] { DownloadFont.this.downloadUrl, DownloadFont.this.downloadPath });
							}
							else
							{
								// With too little room it reports -101, clears the flag and tells
								// the user the internal disk is full.
								DownloadFont.this.listener.onResult(-101);
								DownloadFont.downloading = false;
								MGDialogManager.showSingleBtnAlertDialog(DownloadFont.this.activity, DownloadFont.this.activity.getString(R.string.contents_downloading_error_when_internaldiskfull), DownloadFont.this.activity.getString(R.string.reader_ok), null);
							}
							DownloadFont.this.dialog = null;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							// Cancelling this dialog only clears the flag; the listener gets no
							// result in this case.
							DownloadFont.downloading = false;
						}
					})
					.create();
			this.dialog = alertDialog;
			MGDialogManager.applyKeyListener(alertDialog);
			MGDialogManager.trackDialog(alertDialog, this.activity);
			alertDialog.show();
			MGDialogManager.resizeWindowToScreen(alertDialog.getContext(), alertDialog.getWindow());
		}
	}
	/**
	 * Receives DownloadTask callbacks: onStart opens the progress dialog, onProgress advances it,
	 * and onCancel or onResult end the flow through finishWithResult.
	 */
	public final DownloadTask.OnDownloadListener downloadTaskListener = new DownloadTask.OnDownloadListener()
	{
		@Override
		public void onStart()
		{
			DownloadFont.this.progressDialog = new CustomProgressDialog(DownloadFont.this.activity);
			DownloadFont.this.progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			String msgDownloading = DownloadFont.this.activity.getResources().getString(R.string.dnfontdialog_downloading);
			String msgCloseDialog = DownloadFont.this.activity.getResources().getString(R.string.dnfontdialog_close);
			DownloadFont.this.progressDialog.setMessage(msgDownloading);
			DownloadFont.this.progressDialog.setCancelable(true);
			// Set the maximum on the bar if it already exists, otherwise keep it for later
			CustomProgressDialog customDialog = DownloadFont.this.progressDialog;
			ProgressBar progressBar = customDialog.progressBar;
			if (progressBar != null)
			{
				progressBar.setMax(100);
				customDialog.notifyProgress();
			}
			else
			{
				customDialog.maxProgress = 100;
			}
			DownloadFont.this.progressDialog.setProgress(0);
			// Cancelling marks the flow as cancelled, deletes the partial file and calls
			// cancel(false) on the task. Any result the listener gets later comes from onCancel or
			// onResult.
			DownloadFont.this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					DownloadFont.this.cancelled = true;
					MGFileManager.delete(DownloadFont.this.downloadPath);
					DownloadFont.this.downloadTask.cancel(false);
					DownloadFont.this.progressDialog = null;
					DownloadFont.downloading = false;
				}
			});
			DownloadFont.this.progressDialog.setButton(-2, msgCloseDialog, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int which)
				{
					// Cancelling the dialog here also runs the cancel listener above, so that
					// listener deletes the file and stops the task.
					DownloadFont.this.cancelled = true;
					if (DownloadFont.this.progressDialog != null)
					{
						DownloadFont.this.progressDialog.cancel();
						DownloadFont.this.progressDialog = null;
					}
					DownloadFont.downloading = false;
				}
			});
			DownloadFont.this.progressDialog.style = 1;
			DownloadFont.this.progressDialog.setOnKeyListener(new MGDialogManagerBlockingKeyListener());
			// The bar stays indeterminate until the first progress report arrives.
			DownloadFont.this.progressDialog.setIndeterminate(true);
			DownloadFont.this.progressDialog.show();
			MGDialogManager.resizeWindowToScreen(DownloadFont.this.progressDialog.getContext(),
					DownloadFont.this.progressDialog.getWindow());
		}
		@Override
		public void onProgress(int progress)
		{
			CustomProgressDialog customDialog = DownloadFont.this.progressDialog;
			if (customDialog != null)
			{
				ProgressBar progressBar = customDialog.progressBar;
				if (progressBar != null ? progressBar.isIndeterminate() : customDialog.indeterminate) {
					DownloadFont.this.progressDialog.setIndeterminate(false);
				}
				CustomProgressDialog currentDialog = DownloadFont.this.progressDialog;
				ProgressBar currentBar = currentDialog.progressBar;
				if ((currentBar != null ? currentBar.getProgress() : currentDialog.progress) < progress) {
					DownloadFont.this.progressDialog.setProgress(progress);
				}
			}
		}
		@Override
		public void onCancel()
		{
			MGFileManager.delete(DownloadFont.this.downloadPath);
			finishWithResult(1);
		}
		// Notifies the listener and then drops it. It also closes any progress dialog and clears
		// the task and the shared flag so a new flow can start.
		public final void finishWithResult(int result)
		{
			DownloadFont.this.listener.onResult(result);
			DownloadFont.this.listener = null;
			if (DownloadFont.this.progressDialog != null)
			{
				DownloadFont.this.progressDialog.dismiss();
				DownloadFont.this.progressDialog = null;
			}
			DownloadFont.this.downloadTask = null;
			DownloadFont.downloading = false;
		}
		// Unpacks each zip entry whose name ends in otf, matched case-sensitively after
		// backslashes become slashes, into the fonts folder with .enc appended. An entry named
		// libOTFShinGo.otf becomes libOTFShinGo.otf.enc, the name isTypeInstalled looks for. Other
		// entries are skipped. An I/O error or an entry that resolves outside the folder turns the
		// result into -4; otherwise the given result is passed on.
		public final synchronized void extractFont(int result)
		{
			byte[] buffer = new byte[1024];
			try
			{
				FileInputStream fileStream = new FileInputStream(DownloadFont.this.downloadPath);
				ZipInputStream zipStream = new ZipInputStream(fileStream);
				try
				{
					ZipEntry entry;
					while ((entry = zipStream.getNextEntry()) != null)
					{
						String entryName = entry.getName();
						String extension = null;
						if (entryName != null)
						{
							String normalizedName = entryName.replace('\\', '/');
							int dotIndex = normalizedName.lastIndexOf(".");
							if (dotIndex != -1)
							{
								dotIndex++;
								extension = normalizedName.substring(dotIndex, normalizedName.length());
							}
						}
						if (  extension != null  &&  extension.compareTo("otf") == 0)
						{
							String fileName = entry.getName();
							File outFile = new File(DownloadFont.getFontDir(DownloadFont.this.activity), fileName + ".enc");
							// Reject entries that would be written outside the font directory
							if (!outFile.getCanonicalPath().startsWith(DownloadFont.getFontDir(DownloadFont.this.activity).getCanonicalPath() + File.separator)) {
								// An entry named ../x.otf, for example, resolves to the files
								// directory itself and fails this check.
								throw new SecurityException();
							}
							if (outFile.exists()) {
								outFile.delete();
							}
							FileOutputStream outputStream = new FileOutputStream(outFile);
							try
							{
								int read;
								// read on a ZipInputStream stops at the end of the current entry,
								// so only this font's bytes are copied.
								while ((read = zipStream.read(buffer)) != -1)
								{
									outputStream.write(buffer, 0, read);
								}
							}
							finally
							{
								outputStream.close();
							}
						}
					}
				}
				finally
				{
					zipStream.close();
				}
			}
			catch (FileNotFoundException e)
			{
				Log.e("PUBLIS", "DownloadFont:" + e.getStackTrace());
				result = -4;
			}
			catch (IOException e)
			{
				Log.e("PUBLIS", "DownloadFont:" + e.getStackTrace());
				result = -4;
			}
			catch (SecurityException e)
			{
				Log.e("PUBLIS", "DownloadFont:" + e.getStackTrace());
				result = -4;
			}
			finishWithResult(result);
		}
		@Override
		public void onResult(int result)
		{
			if (result != 0)
			{
				MGFileManager.delete(DownloadFont.this.downloadPath);
				finishWithResult(result);
			}
			else
			{
				long length = new File(DownloadFont.this.downloadPath).length();
				if (length != DownloadFont.this.expectedSize)
				{
					MGFileManager.delete(DownloadFont.this.downloadPath);
					finishWithResult(-4);
				}
				else
				{
					if (DownloadFont.this.cancelled)
					{

						MGFileManager.delete(DownloadFont.this.downloadPath);
						finishWithResult(1);
					}
					else if (new File(DownloadFont.this.downloadPath).exists()) {

						try
						{
							extractFont(result);
						}
						finally
						{
							MGFileManager.delete(DownloadFont.this.downloadPath);
						}
					}
				}
			}
		}
	};
}
