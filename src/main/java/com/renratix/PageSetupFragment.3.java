package com.renratix;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import com.renratix.user_interface.ImageViewFixedDimension;
import com.renratix.user_interface.SeekBarDialogs;
import com.renratix.user_interface.SeekBarText;

import files.FileUtils;
import paths.PathUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PageSetupFragment extends androidx.fragment.app.d_2 {
	private final Paint paint=new Paint();
	private final Canvas canvas=new Canvas();
	private ActivityLibrary activityLibrary;
	private ImageViewFixedDimension previewImage;
	private float borderLeft;
	private float borderRight;
	private float borderTop;
	private float borderBottom;
	private EditText widthEdit;
	private EditText heightEdit;
	private EditText borderTopEdit;
	private EditText bottomMarginInput;
	private SeekBarText optionSeekBar;
	private int backgroundColor;
	private int lineColor;
	private int patternStyle;
	private String[] labels2;
	private EditText firstEdit;
	private EditText heightField;
	private int canvasWidth;
	private int canvasHeight;
	private EditText gridValueAEdit;
	private float gridValueA;
	private float footerMargin;
	private EditText footerMarginEdit;
	private float gridValueC;
	private EditText gridValueCEdit;
	private float columnWidth;
	private EditText columnWidthInput;
	private float cellSize;
	private EditText cellSizeEdit;
	private float angleValue;
	private EditText angleValueEdit;
	private float gridValueF;
	private float gridValueG;
	private EditText gridValueFEdit;
	private EditText gridValueGEdit;
	private float countValue;
	private EditText countValueEdit;
	private boolean loading;
	// true where the field holds a length shown in the chosen unit
	private boolean[] lengthFields;
	private byte unitOfMeasurement;
	private int fileCount;
	private final List<String> fontNames=new ArrayList<>();
	private final List<File> fontFiles=new ArrayList<>();
	private Typeface typeface;
	private int currentPage=1;
	private SeekBarDialogs pageSeekBar;
	private SeekBarDialogs dialogs;
	private int areaWidth;
	private int areaHeight;
	private float progressFraction;
	private int selectedType;
	private int accentColor;
	private int cornerStyle;
	boolean dismissed=false;

	public static PageSetupFragment newInstance(File destination, byte unit) {
		PageSetupFragment pageSetupFragment=new PageSetupFragment();
		Bundle args=new Bundle();
		if (destination!=null) {
			args.putString("destination", destination.getAbsolutePath());
		} else {
			args.putString("destination", null);
		}
		args.putByte("unit_of_measurement", unit);
		pageSetupFragment.y1(args);
		return(pageSetupFragment);
	}

	/**
	 * Reads a layout written by writeSettings. The field order here must match the write order
	 * exactly, because nothing in the stream marks where one value ends and the next begins.
	 */
	private void readSettings(Uri uri) {
		try {
			DataInputStream inputStream=new DataInputStream(AppSettings.contentResolver.openInputStream(uri));
			byte[] array=new byte[8];
			boolean areEqual;
			// The first 8 bytes must equal AppSettings.fileHeader. A shorter read also counts as a
			// mismatch and is rejected as an incorrect header.
			if ((inputStream.read(array)==8)&&Arrays.equals(array, AppSettings.fileHeader)) {
				areEqual=true;
			} else {
				areEqual=false;
			}
			if (areEqual) {
				int version=inputStream.readInt();
				int intType=inputStream.readInt();
				applyTypeIndex(intType);
				// Stays true while the fields are refilled and is cleared only just before the
				// single redraw at the end.
				loading=true;
				borderLeft=inputStream.readFloat();
				borderRight=inputStream.readFloat();
				borderTop=inputStream.readFloat();
				borderBottom=inputStream.readFloat();
				gridValueA=inputStream.readFloat();
				footerMargin=inputStream.readFloat();
				gridValueC=inputStream.readFloat();
				columnWidth=inputStream.readFloat();
				cellSize=inputStream.readFloat();
				angleValue=inputStream.readFloat();
				gridValueF=inputStream.readFloat();
				gridValueG=inputStream.readFloat();
				countValue=inputStream.readFloat();
				// lengthFields[i] matches the i-th stored float, in read order. Set entries are
				// shown in the chosen unit to three decimals; the others are rounded to whole
				// numbers.
				if (lengthFields[0]) {
					widthEdit.setText(String.valueOf(toDisplayUnitThousandth(borderLeft)));
				} else {
					widthEdit.setText(String.valueOf(Math.round(borderLeft)));
				}
				if (lengthFields[1]) {
					heightEdit.setText(String.valueOf(toDisplayUnitThousandth(borderRight)));
				} else {
					heightEdit.setText(String.valueOf(Math.round(borderRight)));
				}
				if (lengthFields[2]) {
					borderTopEdit.setText(String.valueOf(toDisplayUnitThousandth(borderTop)));
				} else {
					borderTopEdit.setText(String.valueOf(Math.round(borderTop)));
				}
				if (lengthFields[3]) {
					bottomMarginInput.setText(String.valueOf(toDisplayUnitThousandth(borderBottom)));
				} else {
					bottomMarginInput.setText(String.valueOf(Math.round(borderBottom)));
				}
				if (lengthFields[4]) {
					gridValueAEdit.setText(String.valueOf(toDisplayUnitThousandth(gridValueA)));
				} else {
					gridValueAEdit.setText(String.valueOf(Math.round(gridValueA)));
				}
				if (lengthFields[5]) {
					footerMarginEdit.setText(String.valueOf(toDisplayUnitThousandth(footerMargin)));
				} else {
					footerMarginEdit.setText(String.valueOf(Math.round(footerMargin)));
				}
				if (lengthFields[6]) {
					gridValueCEdit.setText(String.valueOf(toDisplayUnitThousandth(gridValueC)));
				} else {
					gridValueCEdit.setText(String.valueOf(Math.round(gridValueC)));
				}
				if (lengthFields[7]) {
					columnWidthInput.setText(String.valueOf(toDisplayUnitThousandth(columnWidth)));
				} else {
					columnWidthInput.setText(String.valueOf(Math.round(columnWidth)));
				}
				if (lengthFields[8]) {
					cellSizeEdit.setText(String.valueOf(toDisplayUnitThousandth(cellSize)));
				} else {
					cellSizeEdit.setText(String.valueOf(Math.round(cellSize)));
				}
				if (lengthFields[9]) {
					angleValueEdit.setText(String.valueOf(toDisplayUnitThousandth(angleValue)));
				} else {
					angleValueEdit.setText(String.valueOf(Math.round(angleValue)));
				}
				// For type 4, gridValueF is shown as stored, with no unit conversion or rounding.
				if (intType==4) {
					gridValueFEdit.setText(String.valueOf(gridValueF));
				} else {
					if (lengthFields[10]) {
						gridValueFEdit.setText(String.valueOf(toDisplayUnitThousandth(gridValueF)));
					} else {
						gridValueFEdit.setText(String.valueOf(Math.round(gridValueF)));
					}
				}
				if (lengthFields[11]) {
					gridValueGEdit.setText(String.valueOf(toDisplayUnitThousandth(gridValueG)));
				} else {
					gridValueGEdit.setText(String.valueOf(Math.round(gridValueG)));
				}
				if (lengthFields[12]) {
					countValueEdit.setText(String.valueOf(toDisplayUnitThousandth(countValue)));
				} else {
					countValueEdit.setText(String.valueOf(Math.round(countValue)));
				}
				float pageWidth;
				float pageHeight;
				// Version 1 uses the newer layout, like every version above 22.
				if ((version<=22)&&(version!=1)) {
					// older format: option value first, fonts stored by index, no page selection
					switch (intType) {
						case 0:
							// Type 0 has no use for this value, but it must still be read to keep
							// the stream aligned.
							inputStream.readInt();
							break;
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
							optionSeekBar.setProgress(inputStream.readInt());
							// Types 1 to 5 show progress as a fraction of the bar's maximum, e.g.
							// 30 of 100 shows 0.3.
							progressFraction=((float)optionSeekBar.getProgress())/optionSeekBar.getMax();
							optionSeekBar.setText(labels2[intType]+" "+progressFraction);
							break;
						case 6:
						case 7:
						case 8:
							optionSeekBar.setMax(fileCount-1);
							// The stored font index is clamped to the last available font, so a
							// file made with more fonts still loads.
							optionSeekBar.setProgress(Math.min(inputStream.readInt(), optionSeekBar.getMax()));
							typeface=Typeface.createFromFile(fontFiles.get(optionSeekBar.getProgress()));
							optionSeekBar.setText(fontNames.get(optionSeekBar.getProgress()));
							break;
						case 9:
						case 10:
							optionSeekBar.setProgress(inputStream.readInt());
							progressFraction=optionSeekBar.getProgress();
							optionSeekBar.setText(labels2[intType]+" "+optionSeekBar.getProgress());
							break;
						default:
							break;
					}
					backgroundColor=inputStream.readInt();
					lineColor=inputStream.readInt();
					accentColor=inputStream.readInt();
					cornerStyle=inputStream.readInt();
					patternStyle=inputStream.readInt();
					updateMaxPages();
					// Older files hold no page selection, so the first page is chosen and the
					// second bar is set to its maximum.
					pageSeekBar.setProgress(0);
					currentPage=pageSeekBar.getProgress()+1;
					dialogs.setProgress(dialogs.getMax());
					pageWidth=inputStream.readFloat();
					pageHeight=inputStream.readFloat();
				} else {
					backgroundColor=inputStream.readInt();
					lineColor=inputStream.readInt();
					accentColor=inputStream.readInt();
					cornerStyle=inputStream.readInt();
					patternStyle=inputStream.readInt();
					int pageCount=inputStream.readInt();
					int pageProgress=inputStream.readInt();
					pageWidth=inputStream.readFloat();
					pageHeight=inputStream.readFloat();
					switch (intType) {
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
							optionSeekBar.setProgress(inputStream.readInt());
							progressFraction=((float)optionSeekBar.getProgress())/optionSeekBar.getMax();
							optionSeekBar.setText(labels2[intType]+" "+progressFraction);
							break;
						case 6:
						case 7:
						case 8: {
							// Newer files match fonts by name rather than by index, so the match
							// still works if the font list order differs.
							String fontName=inputStream.readUTF();
							boolean found=false;
							int fontIndex=0;
							while (fontIndex<fileCount) {
								if (fontNames.get(fontIndex).equals(fontName)) {
									found=true;
									break;
								}
								fontIndex++;
							}
							if (found) {
								optionSeekBar.setMax(fileCount-1);
								optionSeekBar.setProgress(fontIndex);
							} else {
								// the font is embedded in the file: extract it and add it to the fonts folder
								File fontsDir=new File(AppSettings.fontsDirectoryPath);
								fontsDir.mkdirs();
								// Only the last part of the stored file name is used, which drops
								// any directory parts.
								File requestedFile=new File(AppSettings.tempDirectory(true).getAbsolutePath()+"/"+new File(inputStream.readUTF()).getName());
								requestedFile.createNewFile();
								DataOutputStream outputStream=new DataOutputStream(new BufferedOutputStream(new FileOutputStream(requestedFile)));
								try {
									// Exactly the stored length is copied, leaving the stream at
									// the next field. On failure the temp directory is cleared
									// before the error is passed on.
									FileUtils.copy(inputStream, outputStream, inputStream.readLong());
									outputStream.close();
								} catch (Exception e) {
									AppSettings.tempDirectory(false);
									inputStream.close();
									throw new IOException(e);
								}
								File renamed=FileUtils.uniqueFile(new File(fontName).getName(), fontsDir, PathUtils.getExtension(requestedFile.getAbsolutePath()));
								File renamedParent=renamed.getCanonicalFile().getParentFile();
								// Rejects a font name that resolves outside the fonts directory.
								if ((renamedParent==null)||!renamedParent.equals(fontsDir.getCanonicalFile())) {
									AppSettings.tempDirectory(false);
									inputStream.close();
									throw new IOException("Invalid font name.");
								}
								FileUtils.move(requestedFile, renamed);
								AppSettings.tempDirectory(false);
								fontFiles.add(renamed);
								fontNames.add(fontName);
								// The new font is appended, so its index is the last one,
								// fileCount-1.
								fileCount++;
								optionSeekBar.setMax(fileCount-1);
								optionSeekBar.setProgress(fileCount-1);
								AppSettings.fontsChanged=true;
							}
							typeface=Typeface.createFromFile(fontFiles.get(optionSeekBar.getProgress()));
							optionSeekBar.setText(fontNames.get(optionSeekBar.getProgress()));
							break;
						}
						case 9:
						case 10:
							optionSeekBar.setProgress(inputStream.readInt());
							progressFraction=optionSeekBar.getProgress();
							optionSeekBar.setText(labels2[intType]+" "+optionSeekBar.getProgress());
							break;
						default:
							break;
					}
					updateMaxPages();
					pageSeekBar.setProgress(pageCount);
					// currentPage is 1-based, while the bar's progress is 0-based.
					currentPage=pageSeekBar.getProgress()+1;
					dialogs.setProgress(pageProgress);
				}
				inputStream.close();
				firstEdit.setText(String.valueOf(toDisplayUnitTenth(pageWidth)));
				heightField.setText(String.valueOf(toDisplayUnitTenth(pageHeight)));
				loading=false;
				redrawPreview();
			} else {
				inputStream.close();
				throw new IOException("Incorrect file header.");
			}
		} catch (Throwable th) {
			throw rethrow(th);
		}
	}

	// converts points to inches (unit 1) or to centimetres
	private float toDisplayUnitTenth(float value) {
		if (unitOfMeasurement==1) {
			return(roundToTenth(value/72.0f));
		} else {
			return(roundToTenth(value/72.0f*2.54f));
		}
	}

	/**
	 * Rounds to one decimal, e.g. 20.99 becomes 21.0.
	 */
	private float roundToTenth(float value) {
		return((float)(Math.round(value*Math.pow(10, 1))/Math.pow(10, 1)));
	}

	private float toDisplayUnitThousandth(float value) {
		if (unitOfMeasurement==1) {
			return(roundToThousandth(value/72.0f));
		} else {
			return(roundToThousandth(value/72.0f*2.54f));
		}
	}

	/**
	 * Rounds to three decimals, e.g. 0.35278 becomes 0.353.
	 */
	private float roundToThousandth(float value) {
		return((float)(Math.round(value*Math.pow(10, 3))/Math.pow(10, 3)));
	}

	private void redrawPreview() {
		// The canvas is reused, so its matrix is reset before drawing the new bitmap.
		canvas.setMatrix(new Matrix());
		previewImage.setBackgroundColor(0);
		Bitmap previewBitmap=Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
		previewBitmap.eraseColor(0);
		canvas.setBitmap(previewBitmap);
		// Fits the whole page into the preview while keeping its aspect ratio. For example, a
		// 595x842 area in a 400x400 canvas gives scale 0.475 and a page size of 282.6x400.
		float scale=Math.min(((float)canvasWidth)/areaWidth, ((float)canvasHeight)/areaHeight);
		float scaledWidth=areaWidth*scale;
		float scaledHeight=areaHeight*scale;
		if (scaledWidth<scaledHeight) {
			// A page taller than it is wide is centred horizontally, e.g. (400-282.6)/2 = 58.7.
			float offsetX=0.5f*(canvasWidth-scaledWidth);
			ShapeFactory.rectangle(offsetX, 0.0f, offsetX+scaledWidth, scaledHeight, backgroundColor, paint).draw(canvas);
			// Saves the canvas so that restore after the pattern drawing undoes the translate.
			canvas.save();
			canvas.translate(offsetX, 0);
			drawPattern(canvas, scaledWidth, scaledHeight, scale, currentPage);
		} else {
			float offsetY=0.5f*(canvasHeight-scaledHeight);
			ShapeFactory.rectangle(0.0f, offsetY, scaledWidth, offsetY+scaledHeight, backgroundColor, paint).draw(canvas);
			canvas.save();
			canvas.translate(0, offsetY);
			drawPattern(canvas, scaledWidth, scaledHeight, scale, currentPage);
		}
		canvas.restore();
		previewImage.setImageBitmap(previewBitmap);
	}

	/**
	 * Writes in the newer layout: the header, the version, the type, 13 floats, 5 colour or style
	 * ints, 2 page ints, the page size, and then type-specific data.
	 */
	private void writeSettings(Uri uri) throws IOException {
		DataOutputStream outputStream=new DataOutputStream(AppSettings.contentResolver.openOutputStream(uri));
		outputStream.write(AppSettings.fileHeader);
		outputStream.writeInt(AppSettings.fileFormatVersion);
		outputStream.writeInt(selectedType);
		outputStream.writeFloat(borderLeft);
		outputStream.writeFloat(borderRight);
		outputStream.writeFloat(borderTop);
		outputStream.writeFloat(borderBottom);
		outputStream.writeFloat(gridValueA);
		outputStream.writeFloat(footerMargin);
		outputStream.writeFloat(gridValueC);
		outputStream.writeFloat(columnWidth);
		outputStream.writeFloat(cellSize);
		outputStream.writeFloat(angleValue);
		outputStream.writeFloat(gridValueF);
		outputStream.writeFloat(gridValueG);
		outputStream.writeFloat(countValue);
		outputStream.writeInt(backgroundColor);
		outputStream.writeInt(lineColor);
		outputStream.writeInt(accentColor);
		outputStream.writeInt(cornerStyle);
		outputStream.writeInt(patternStyle);
		outputStream.writeInt(pageSeekBar.getProgress());
		outputStream.writeInt(dialogs.getProgress());
		// These are read back as pageWidth and pageHeight.
		outputStream.writeFloat(areaWidth);
		outputStream.writeFloat(areaHeight);
		switch (selectedType) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 9:
			case 10:
				outputStream.writeInt(optionSeekBar.getProgress());
				break;
			case 6:
			case 7:
			// The font's length is written before its bytes so the reader knows exactly how many
			// bytes to copy.
			case 8: {
				// the selected font file is embedded after its name
				outputStream.writeUTF(fontNames.get(optionSeekBar.getProgress()));
				File fontFile=fontFiles.get(optionSeekBar.getProgress());
				outputStream.writeUTF(fontFile.getName());
				long fileSize=fontFile.length();
				outputStream.writeLong(fileSize);
				DataInputStream inputStream=new DataInputStream(new BufferedInputStream(new FileInputStream(fontFile)));
				try {
					FileUtils.copy(inputStream, outputStream, fileSize);
					inputStream.close();
				} catch (Exception e) {
				}
				break;
			}
			default:
				break;
		}
		outputStream.close();
	}
}
