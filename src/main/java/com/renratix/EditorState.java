/*
 * Holds one page in memory and moves it to and from its page file. loadBackground paints a PDF
 * page into a white bitmap of the bounds set by setSize. load and collect read the file, and save
 * writes it in the same order: header, version, scale factor, pens, layers, layer order, then
 * paths, strokes, texts and images, each with its visibility flag. On load every item is scaled by
 * the ratio of the current factor to the stored one. release frees the bitmaps and empties the
 * item lists.
 */
package com.renratix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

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

import tools.PdfReader;

/**
 * The page being edited: its size and background, and the lists PageView shares by reference
 * (the items with their parallel visibility lists, the layers, pens and typewriters, the view
 * matrix). The page file "page<N>" of the notepad folder keeps them; setSize comes first.
 */
class EditorState
{
	/**
	 * In page units, from (0, 0) to the page size that setSize scaled.
	 */
	final RectF pageBounds = new RectF();
	Bitmap backgroundBitmap;
	/**
	 * Filtering smooths the background when the rendered PDF page is stretched into pageBounds.
	 */
	final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	/** The page area in page units, pixels at AppSettings.editorAreaPpi. */
	float pageArea;
	final Matrix viewMatrix = new Matrix();
	/**
	 * Each visibility list matches its item list index for index, and load and save step through
	 * the two together.
	 */
	final List<Boolean> imageVisible = new ArrayList<>(), strokeVisible = new ArrayList<>(), pathVisible = new ArrayList<>(), textVisible = new ArrayList<>();
	final List<Pen> pens = new ArrayList<>();
	final List<TextBlock> textBlocks = new ArrayList<>();
	/** layerOrder: drawing order of the layers; pathPenIndices: the pen of each path; textTypewriterIndices: the typewriter of each text. */
	final List<Integer> layerOrder = new ArrayList<>(), pathPenIndices = new ArrayList<>(), textTypewriterIndices = new ArrayList<>();
	final List<LayerInfo> layers = new ArrayList<>();
	final List<ImageItem> imageItems = new ArrayList<>();
	final List<StrokeItem> strokeItems = new ArrayList<>();
	final List<PathItem> pathItems = new ArrayList<>();
	final List<TextItem> textItems = new ArrayList<>();
	/** The notepad folder (ending in "/"), the page file's name and the page number. */
	String folder;
	String pageName;
	int page;
	private List<File> fonts;
	private List<String> fontNames;
	/** The typewriters of the page's texts, whose path() is the font file each uses; filled by collect. */
	final List<TextBlock> items = new ArrayList<>();

	/** The page size in points. */
	void setSize(int width, int height)
	{
		// Points are 1/72 inch. If editorAreaPpi were 144, the scale would be 2, and a page of 612
		// by 792 points would become 1224 by 1584 page units.
		float scale = AppSettings.editorAreaPpi / 72f;
		pageBounds.set(0, 0, Math.round(width * scale), Math.round(height * scale));
		// The area is width times height, so 1224 by 1584 gives 1938816.
		pageArea = pageBounds.width() * pageBounds.height();
		// TextItem.pageWidth is static, so the page sized last sets it for every text item.
		TextItem.pageWidth = pageBounds.width();
	}

	/** Renders the first page of the background PDF at the page size; without one the page is white. */
	void loadBackground(File file, int pdfPage)
	{
		int width = Math.round(pageBounds.width());
		int height = Math.round(pageBounds.height());
		// RGB_565 has no alpha channel. The bitmap is erased to white first, so if opening or
		// rendering the PDF throws an IOException, the page stays white.
		backgroundBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		backgroundBitmap.eraseColor(Color.WHITE);
		try
		{
			PdfReader.open(file);
			// The PDF page is rendered at the rounded size and then stretched by drawBitmap into
			// pageBounds.
			Bitmap background = PdfReader.renderPage(pdfPage, width, height, false);
			PdfReader.close();
			new Canvas(backgroundBitmap).drawBitmap(background, null, pageBounds, bitmapPaint);
			// Only backgroundBitmap is kept; the temporary rendered page is recycled once it has
			// been drawn.
			background.recycle();
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * Reads the page file pageName of folder, if there is one; fonts named by its typewriters are
	 * taken from files (with their names in fileNames). version is the notepad's format; page
	 * files carry their own.
	 */
	void load(List<File> files, List<String> fileNames, String folder, String pageName, int version)
	{
		// The fonts and their names are kept for readText, which matches typewriter fonts by file
		// name.
		fonts = files;
		fontNames = fileNames;
		this.folder = folder;
		this.pageName = pageName;
		// When the page has no file yet, the lists keep their current contents.
		if (new File(folder + pageName).exists())
			try
			{
				load(folder + pageName);
			}
			catch (IOException e)
			{
				throw PageView.sneakyRethrow(e);
			}
	}

	/** Reads the page file at path of the notepad folder without a view (context and view may be null) and fills items. */
	void collect(Context context, View view, String path, String folder, int page) throws IOException
	{
		this.folder = folder;
		this.page = page;
		load(path);
		// items is rebuilt after the read, with one entry per text, in text order.
		items.clear();
		for (TextItem text : textItems)
			items.add(text.typewriter);
	}

	/** The page file's name and number, for a page that was renumbered. */
	void setName(String pageName, int page)
	{
		this.pageName = pageName;
		this.page = page;
	}

	void load(String path) throws IOException
	{
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));
		try
		{
			byte[] header = new byte[8];
			in.readFully(header);
			// A file whose first 8 bytes differ from AppSettings.fileHeader is refused before any
			// list is cleared, so the lists keep their old contents.
			if (!Arrays.equals(header, AppSettings.fileHeader))
				throw new IOException("Incorrect file header.");
			int version = in.readInt();
			// page units per unit at 300 ppi now, over the same when the file was written
			float scale = scaleFactor / in.readFloat();
			pens.clear();
			// Each section starts with its count; a count of 0 or less leaves the list empty.
			for (int i = in.readInt(); i > 0; i--)
				pens.add(Pen.read(in, version, scale));
			layers.clear();
			for (int i = in.readInt(); i > 0; i--)
			{
				LayerInfo layer = new LayerInfo();
				layer.visible = in.readBoolean();
				layer.deleted = in.readBoolean();
				layer.editable = in.readBoolean();
				layer.active = in.readBoolean();
				layer.opacity = in.readInt();
				layer.itemCount = in.readInt();
				// The types and indices are read in pairs, in the order save writes them.
				for (int j = 0; j < layer.itemCount; j++)
				{
					layer.itemTypes.add(in.readByte());
					layer.itemIndices.add(in.readInt());
				}
				layers.add(layer);
			}
			layerOrder.clear();
			for (int i = in.readInt(); i > 0; i--)
				layerOrder.add(in.readInt());
			pathItems.clear();
			pathVisible.clear();
			pathPenIndices.clear();
			for (int i = in.readInt(); i > 0; i--)
			{
				pathPenIndices.add(in.readInt());
				pathVisible.add(in.readBoolean());
				// The pen index must name a pen read above, and the path takes that pen's paint.
				pathItems.add(readPath(in, pens.get(pathPenIndices.get(pathPenIndices.size() - 1))));
			}
			strokeItems.clear();
			strokeVisible.clear();
			for (int i = in.readInt(); i > 0; i--)
			{
				strokeVisible.add(in.readBoolean());
				strokeItems.add(readStroke(in));
			}
			textItems.clear();
			textVisible.clear();
			textTypewriterIndices.clear();
			for (int i = in.readInt(); i > 0; i--)
			{
				textVisible.add(in.readBoolean());
				textTypewriterIndices.add(in.readInt());
				textItems.add(readText(in));
			}
			imageItems.clear();
			imageVisible.clear();
			for (int i = in.readInt(); i > 0; i--)
			{
				imageVisible.add(in.readBoolean());
				// The image's index is passed on so that readImage can find its resource file,
				// which is named by page and index.
				imageItems.add(readImage(in, imageItems.size()));
			}
			// a page written at another resolution keeps its items' place and size on the page
			Matrix m = new Matrix();
			m.setScale(scale, scale);
			// each path is built once scaled, at the widths of its pen, which Pen.read scaled
			for (int i = 0; i < pathItems.size(); i++)
			{
				pathItems.get(i).applyMatrix(m);
				pathItems.get(i).setPen(pens.get(pathPenIndices.get(i)));
			}
			for (StrokeItem item : strokeItems)
			{
				item.applyMatrix(m);
				// The stroke width is scaled along with the points: a stroke 4 units wide read at
				// scale 0.5 becomes 2 units wide.
				item.setColorAndWidth(item.color, item.strokeWidth * scale);
			}
			for (TextItem item : textItems)
				item.transform(m);
			for (ImageItem item : imageItems)
				item.transform(m);
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Writes fields in exactly the order load reads them, so a change must be made in both places.
	 * The current scaleFactor is stored so that a later load can compute its ratio.
	 */
	void save(String path) throws IOException
	{
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
		try
		{
			out.write(AppSettings.fileHeader);
			out.writeInt(AppSettings.versionCode);
			out.writeFloat(scaleFactor);
			out.writeInt(pens.size());
			for (Pen pen : pens)
				pen.write(out, 1);
			out.writeInt(layers.size());
			for (LayerInfo layer : layers)
			{
				out.writeBoolean(layer.visible);
				out.writeBoolean(layer.deleted);
				out.writeBoolean(layer.editable);
				out.writeBoolean(layer.active);
				out.writeInt(layer.opacity);
				out.writeInt(layer.itemCount);
				for (int j = 0; j < layer.itemCount; j++)
				{
					out.writeByte(layer.itemTypes.get(j));
					out.writeInt(layer.itemIndices.get(j));
				}
			}
			out.writeInt(layerOrder.size());
			for (int index : layerOrder)
				out.writeInt(index);
			out.writeInt(pathItems.size());
			// Items are matched by index across parallel lists, so every visibility and index list
			// must be as long as its item list, or get throws.
			for (int i = 0; i < pathItems.size(); i++)
			{
				out.writeInt(pathPenIndices.get(i));
				out.writeBoolean(pathVisible.get(i));
				writePath(out, pathItems.get(i));
			}
			out.writeInt(strokeItems.size());
			for (int i = 0; i < strokeItems.size(); i++)
			{
				out.writeBoolean(strokeVisible.get(i));
				writeStroke(out, strokeItems.get(i));
			}
			out.writeInt(textItems.size());
			for (int i = 0; i < textItems.size(); i++)
			{
				out.writeBoolean(textVisible.get(i));
				out.writeInt(textTypewriterIndices.get(i));
				writeText(out, textItems.get(i));
			}
			out.writeInt(imageItems.size());
			for (int i = 0; i < imageItems.size(); i++)
			{
				out.writeBoolean(imageVisible.get(i));
				ImageItem image = imageItems.get(i);
				// Only the suffix, rectangle and matrix are stored. readImage decodes the bitmap
				// from a separate resource file.
				out.writeUTF(image.suffix);
				writeRect(out, image.destRect);
				EditAction.writeMatrix(out, image.matrix);
			}
		}
		finally
		{
			out.close();
		}
	}

	private static PathItem readPath(DataInputStream in, Pen pen) throws IOException
	{
		PathItem item = new PathItem();
		item.points = EditAction.readPoints(in);
		// On read, pointCount equals the array length; writePath writes only the first pointCount
		// points, so any spare array capacity is not stored.
		item.pointCount = item.points.length;
		item.present = EditAction.readBooleans(in);
		item.activeCount = in.readInt();
		item.matrix.set(EditAction.readMatrix(in));
		for (int i = 0; i < item.pointCount; i++)
		{
			// The pressure and time values come in pairs, one pair per point.
			item.pressures.add(in.readFloat());
			item.times.add(in.readLong());
		}
		item.path = new Path();
		// The paint is the pen's own Paint object and is shared, not copied.
		item.paint = pen.paint;
		return item;
	}

	private static void writePath(DataOutputStream out, PathItem item) throws IOException
	{
		EditAction.writePoints(out, Arrays.copyOf(item.points, item.pointCount));
		EditAction.writeBooleans(out, item.present);
		out.writeInt(item.activeCount);
		EditAction.writeMatrix(out, item.matrix);
		for (int i = 0; i < item.pointCount; i++)
		{
			out.writeFloat(item.pressures.get(i));
			out.writeLong(item.times.get(i));
		}
	}

	private static StrokeItem readStroke(DataInputStream in) throws IOException
	{
		PointF[] points = EditAction.readPoints(in);
		// Java evaluates arguments from left to right, so the width, colour and the two flags are
		// read after the points in that order, matching writeStroke.
		StrokeItem item = new StrokeItem(points, in.readFloat(), in.readInt(), in.readBoolean(), in.readBoolean());
		// The fill colour is always read, which keeps the stream aligned, but it is applied only
		// when filled is true.
		boolean filled = in.readBoolean();
		int fill = in.readInt();
		if (filled)
			item.setFillColor(fill);
		item.visible = in.readBoolean();
		// The transform mode byte is read first, followed by its x and y values.
		item.setTransform(in.readByte(), in.readFloat(), in.readFloat());
		item.updateVisibility();
		return item;
	}

	private static void writeStroke(DataOutputStream out, StrokeItem item) throws IOException
	{
		EditAction.writePoints(out, Arrays.copyOf(item.points, item.pointCount));
		out.writeFloat(item.strokeWidth);
		out.writeInt(item.color);
		out.writeBoolean(item.closed);
		out.writeBoolean(item.curved);
		out.writeBoolean(item.filled);
		out.writeInt(item.fillColor);
		out.writeBoolean(item.visible);
		out.writeByte(item.transformMode);
		out.writeFloat(item.transformX);
		out.writeFloat(item.transformY);
	}

	private TextItem readText(DataInputStream in) throws IOException
	{
		String name = in.readUTF();
		String fontPath = in.readUTF();
		// The stored font path is matched by file name against fileNames. A match replaces it with
		// the path of the file in fonts, and with fontNames null the stored path is kept.
		int font = fontNames == null ? -1 : fontNames.indexOf(new File(fontPath).getName());
		if (font != -1)
			fontPath = fonts.get(font).getPath();
		// A path that is not an existing file falls back to Typeface.DEFAULT, but fontPath keeps
		// that path, and save writes it back unchanged.
		Typeface typeface = new File(fontPath).isFile() ? Typeface.createFromFile(fontPath) : Typeface.DEFAULT;
		String text = in.readUTF();
		int color = in.readInt();
		float size = in.readFloat();
		// The byte read here is the alignment, which comes after the size. The bold,
		// strike-through and underline flags follow it.
		TextItem item = new TextItem(new TextBlock(name, typeface, fontPath), color, size, in.readByte());
		item.setText(text);
		item.setBold(in.readBoolean());
		item.setStrikeThrough(in.readBoolean());
		item.setUnderline(in.readBoolean());
		item.matrix = EditAction.readMatrix(in);
		item.setMaxWidth(in.readFloat());
		return item;
	}

	private static void writeText(DataOutputStream out, TextItem item) throws IOException
	{
		out.writeUTF(item.typewriter.name);
		out.writeUTF(item.typewriter.fontPath);
		out.writeUTF(item.text);
		out.writeInt(item.color);
		out.writeFloat(item.getTextSize());
		out.writeByte(item.getAlignment());
		out.writeBoolean(item.isBold());
		out.writeBoolean(item.isStrikeThru());
		out.writeBoolean(item.isUnderline());
		EditAction.writeMatrix(out, item.matrix);
		out.writeFloat(item.getMaxWidth());
	}

	private ImageItem readImage(DataInputStream in, int index) throws IOException
	{
		String suffix = in.readUTF();
		RectF rect = readRect(in);
		ImageItem item = new ImageItem(suffix, rect, rect, EditAction.readMatrix(in));
		item.updateBounds();
		// The file name is "resource" followed by page, index and suffix, so page must already be
		// set by collect or setName. BitmapFactory.decodeFile returns null when the file is
		// missing or cannot be decoded.
		item.bitmap = BitmapFactory.decodeFile(folder + "resource" + page + "-" + index + "-" + suffix);
		return item;
	}

	private static RectF readRect(DataInputStream in) throws IOException
	{
		return new RectF(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
	}

	private static void writeRect(DataOutputStream out, RectF rect) throws IOException
	{
		out.writeFloat(rect.left);
		out.writeFloat(rect.top);
		out.writeFloat(rect.right);
		out.writeFloat(rect.bottom);
	}

	/** The thumbnail of the page that the library shows. */
	Bitmap getThumbnail()
	{
		return BitmapFactory.decodeFile(folder + "thumbnail" + page);
	}

	/** Lets go of the background and the items. */
	void release()
	{
		// Only the item lists are emptied; pens, layers and the visibility lists stay as they are.
		if (backgroundBitmap != null)
			backgroundBitmap.recycle();
		backgroundBitmap = null;
		for (ImageItem image : imageItems)
			image.discard();
		imageItems.clear();
		strokeItems.clear();
		pathItems.clear();
		textItems.clear();
	}

	/** Pen widths in pen files are divided by this: page units per unit at 300 ppi, kept in page files. */
	float scaleFactor = AppSettings.editorAreaPpi / 300f;
}
