/*
 * Turns the first file accepted by the import scanner into a one-page template. onCreate takes the
 * output path and unit from the arguments and the file from AppSettings.importChecker. showPage
 * renders a preview and sets pageSize, and the OK button then saves the chosen PDF page through
 * PdfReader, or writes the image as a page of pageSize with PDFBox. The dialog is dismissed
 * whether or not writing succeeded.
 */
package com.renratix;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.renratix.trial.R;
import com.renratix.user_interface.ButtonSimpleIcon;
import com.renratix.user_interface.ImageViewFixedDimension;
import com.renratix.user_interface.SeekBarText;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.File;

import app.selectionbar.Toaster;
import files.FileUtils;
import tools.PdfReader;
import util.BitmapCache;
import util.ColorUtil;
import util.DrawableLoader;

/**
 * Makes a template of the file the import scanner last accepted (AppSettings.importChecker): the
 * chosen page of a PDF, or an image on a page of its shape with the area of the default paper,
 * written as a one-page PDF to outputPath. succeeded tells the dismiss listener that it was written.
 */
public class PdfImportDialog extends DialogFragment
{
	interface DismissListener
	{
		void onDismiss();
	}

	/**
	 * Set only after the page has been written without an exception.
	 */
	boolean succeeded;
	private DismissListener dismissListener;
	private String outputPath;
	private byte unitOfMeasurement;
	private Uri uri;
	private boolean isPdf;
	/**
	 * Width and height from the last showPage that succeeded; writeImagePage uses them.
	 */
	private int[] pageSize;
	private ImageViewFixedDimension pageImage;
	private TextView sizeText;

	/**
	 * Shows the dialog, over the notepad dialog or the settings dialog that ask for it.
	 * activityEditor is the host flag the dialogs take; the library passes false.
	 */
	static PdfImportDialog create(AppCompatActivity activity, String outputPath, byte unitOfMeasurement, boolean activityEditor)
	{
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		fragmentManager.executePendingTransactions();
		PdfImportDialog dialog = new PdfImportDialog();
		Bundle args = new Bundle();
		// Passed as arguments, which the fragment keeps when it is recreated, and read back in
		// onCreate.
		args.putString("output_path", outputPath);
		args.putByte("unit_of_measurement", unitOfMeasurement);
		dialog.setArguments(args);
		dialog.show(fragmentManager, "pdf_import_dialog");
		return dialog;
	}

	void setDismissListener(DismissListener listener)
	{
		dismissListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, R.style.DialogTheme);
		outputPath = getArguments().getString("output_path");
		unitOfMeasurement = getArguments().getByte("unit_of_measurement");
		uri = AppSettings.importChecker.uris.get(0);
		// Only the first scanned file is used; a kind of 1 is treated as a PDF and anything else
		// as an image.
		isPdf = AppSettings.importChecker.kinds.get(0) == 1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.dialog_pdf_import_layout, container, false);
		getDialog().setCanceledOnTouchOutside(true);
		Window window = getDialog().getWindow();
		window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.CENTER);
		pageImage = view.findViewById(R.id.imageView);
		// The preview is a square with sides of uiScale times 4, and its height is the render size
		// in showPage.
		pageImage.setFixedSize(Math.round(AppSettings.uiScale * 4), Math.round(AppSettings.uiScale * 4));
		sizeText = view.findViewById(R.id.textViewSize);
		final SeekBarText pageSeekBar = view.findViewById(R.id.seekBarPage);
		final ButtonSimpleIcon okButton = view.findViewById(R.id.ok);
		okButton.setup(AppSettings.uiScale, DrawableLoader.getDrawable(getActivity(), R.drawable.ic_check2), true);
		int pages = AppSettings.importChecker.pagesPerUri.get(0);
		// Progress counts from 0 while the label counts from 1; with a single page the bar is
		// hidden.
		pageSeekBar.setMax(pages - 1);
		pageSeekBar.setVisibility(pages > 1 ? View.VISIBLE : View.GONE);
		pageSeekBar.setText(getString(R.string.page, 1));
		pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				pageSeekBar.setText(getString(R.string.page, progress + 1));
			}

			@Override public void onStartTrackingTouch(SeekBar seekBar) { }

			@Override public void onStopTrackingTouch(SeekBar seekBar)
			{
				// The page is rendered only when the user lets go, not at each step of the drag.
				showPage(seekBar.getProgress());
			}
		});
		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				okButton.animateColor();
				try
				{
					if (isPdf)
					{
						PdfReader.open(uri);
						PdfReader.savePage(pageSeekBar.getProgress(), outputPath);
						PdfReader.close();
					}
					else
						writeImagePage();
					succeeded = true;
				}
				catch (Exception e)
				{
					Toaster.makeText(getActivity(), getString(R.string.import_11, AppSettings.getFileName(getActivity(), uri), e.toString()), Toast.LENGTH_LONG).show();
				}
				dismiss();
			}
		});
		// The first page is shown at once, which also sets pageSize if rendering succeeds.
		showPage(0);
		return view;
	}

	/** Shows the page (or the image) and its size as a template. */
	private void showPage(int index)
	{
		try
		{
			Bitmap bitmap;
			// The bitmap is rendered at the preview's fixed height for both width and height.
			int size = pageImage.getFixedHeight();
			if (isPdf)
			{
				PdfReader.open(uri);
				bitmap = PdfReader.renderPage(index, size, size, false);
				pageSize = PdfReader.getPageSize(index);
				PdfReader.close();
			}
			else
			{
				bitmap = BitmapCache.loadScaled(uri, new File(AppSettings.tempDir(true), "image"), size, size);
				// An image keeps its own aspect ratio and gets the area of paperWidths[4] times
				// paperHeights[4].
				pageSize = BitmapCache.fitDimensions(bitmap.getWidth(), bitmap.getHeight(),
						(float) AppSettings.paperWidths[4] * AppSettings.paperHeights[4]);
			}
			pageImage.setImageBitmap(bitmap);
			// Unit 2 is shown in centimetres and any other unit in inches.
			String unit = getString(unitOfMeasurement == 2 ? R.string.cm : R.string.in);
			sizeText.setText(ColorUtil.formatLength(pageSize[0], unitOfMeasurement) + " " + unit + " x "
					+ ColorUtil.formatLength(pageSize[1], unitOfMeasurement) + " " + unit);
		}
		catch (Exception e)
		{
			// On failure the error text replaces the size, and pageSize keeps its previous value.
			sizeText.setText(e.toString());
		}
	}

	/** Writes the image over a page of pageSize. */
	private void writeImagePage() throws Exception
	{
		File image = new File(AppSettings.tempDir(true), "image");
		// The source is copied to the temp file named image so that PDFBox reads it from a file.
		FileUtils.writeStream(AppSettings.contentResolver.openInputStream(uri), image);
		PDDocument document = new PDDocument();
		try
		{
			// The page is exactly pageSize and the image covers all of it from the origin, so
			// pageSize must come from a showPage that succeeded.
			PDPage page = new PDPage(new PDRectangle(pageSize[0], pageSize[1]));
			document.addPage(page);
			PDPageContentStream content = new PDPageContentStream(document, page);
			// createFromFileByContent picks the image format from the file's bytes rather than its
			// name.
			content.drawImage(PDImageXObject.createFromFileByContent(image, document), 0, 0, pageSize[0], pageSize[1]);
			content.close();
			document.save(new File(outputPath));
		}
		finally
		{
			// Closing in finally frees the document even when drawing or saving throws; the
			// exception still reaches the OK handler.
			document.close();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		if (dismissListener != null)
			dismissListener.onDismiss();
	}
}
