/*
 * Shows a waiting dialog that, once it appears, fetches a report or an image as a PDF, writes the
 * decoded bytes to a file in external storage and hands the file's Uri to the caller, for example
 * to attach it to an email. The request starts from the show listener, and the cancel button also
 * aborts the running API call. The dialog is cancelled after a written file, a caught file error
 * or an API error.
 */
package de.obvitix.dialogs;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.widget.Toast;

import de.obvitix.cubeware.Helper;
import de.obvitix.cubeware.api.CubeWareApi;
import de.obvitix.cubeware.api.CubeWareApi.ApiCmd;
import de.obvitix.cubeware.api.CubeWareApi.CubeWareApiCallback;
import de.obvitix.cubeware.api.cmd.ApiResult;
import de.obvitix.cubeware.api.cmd.GetImagePDF;
import de.obvitix.cubeware.api.cmd.GetImagePDFResult;
import de.obvitix.cubeware.api.cmd.GetReportPDF;
import de.obvitix.cubeware.api.cmd.GetReportPDFResult;
import de.obvitix.media.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PDFDialog {

	public interface onAttachmentReadyListener {
		public void onAttachmentReady(Uri pdf);
	}

	/**
	 * A non-null reportId takes precedence over imageId; imageId is used only when it is zero or
	 * greater.
	 */
	public static AlertDialog createDialog(final Context context, final CubeWareApi api, final String reportId,
			final int imageId, String base64Image, final String title, final onAttachmentReadyListener listener) {
		View layout = View.inflate(context, R.layout.pdf_dialog, null);

		Builder builder = new AlertDialog.Builder(context);
		builder.setView(layout);
		builder.setTitle(R.string.pdf_title);
		builder.setNegativeButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancels the API work first, then the dialog; the dialog cannot otherwise be
				// cancelled, so this button is the only way out while waiting.
				api.cancel();
				dialog.cancel();
			}
		});
		final AlertDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface ignore) {
				getPDF(context, api, reportId, imageId, dialog, listener, title);
			}
		});

		return dialog;
	}
	
	private static void getPDF(final Context context, CubeWareApi api, String reportId, int imageId,
			final DialogInterface dialog, final onAttachmentReadyListener listener, final String title) {
		final ApiCmd cmd;

		// E.g. reportId null and imageId 7 requests the image PDF for "7"; reportId null and
		// imageId -1 sends no request at all.
		if (reportId != null)
			cmd = new GetReportPDF(reportId);
		else if (imageId > -1) {
            cmd = new GetImagePDF(String.valueOf(imageId));
        } else {
            return;
        }
		api.execute(cmd, new CubeWareApiCallback() {
			public void onSuccess(ApiResult result) {
				try {
					String base64;
					// The type of the result, not the id that was passed, decides which getter
					// supplies the Base64 text.
					if (result instanceof GetReportPDFResult) {
						GetReportPDFResult pdfResult = (GetReportPDFResult) result;
						base64 = pdfResult.getBase64();
					} else if (result instanceof GetImagePDFResult) {
						GetImagePDFResult pdfResult = (GetImagePDFResult) result;
						base64 = pdfResult.getBase64();
					} else {
						return;
					}

					byte[] bytes = Base64.decode(base64, Base64.DEFAULT);

					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.setType("application/pdf");

					// The file is named after the title, e.g. title "Sales" gives Sales.pdf at the
					// top of external storage; a title that resolves outside that directory throws
					// IOException and ends in a toast.
					File tmpFile = resolveInDirectory(Environment.getExternalStorageDirectory(), title + ".pdf");
					tmpFile.createNewFile();

					// FileOutputStream truncates an existing file of the same name, so an earlier
					// export under that title is overwritten; the stream is closed even when the
					// write fails.
					FileOutputStream outStream = new FileOutputStream(tmpFile);
					try {
						outStream.write(bytes);
						outStream.flush();
					} finally {
						outStream.close();
					}

					// The listener is called only after all bytes are written and the stream is
					// closed.
					listener.onAttachmentReady(Uri.fromFile(tmpFile));

				} catch (FileNotFoundException e) {
					Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
				} catch (IOException e) {
					Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
				}
				// Reached after both the success path and the caught-exception paths.
				dialog.cancel();
			}

			public void onError(String msg) {
				Helper.showError(context, msg);
				dialog.cancel();
			}
		});
	}

	/**
	 * Returns the file for fileName inside directory, or throws when its canonical path, with ".."
	 * and links resolved, does not start with the directory's canonical path.
	 */
	private static File resolveInDirectory(File directory, String fileName) throws IOException {
		File file = new File(directory, fileName);
		String directoryPath = directory.getCanonicalPath();
		// The trailing separator keeps the prefix test exact, e.g. a directory "/sdcard" must not
		// accept "/sdcard2/f.pdf".
		if (!directoryPath.endsWith(File.separator)) {
			directoryPath = directoryPath + File.separator;
		}
		if (!file.getCanonicalPath().startsWith(directoryPath)) {
			throw new IOException("Invalid file name: " + fileName);
		}
		return file;
	}
}
