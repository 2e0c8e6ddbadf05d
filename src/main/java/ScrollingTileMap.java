/*
 * Draws a scrolling two-layer tile map through an off-screen buffer that wraps around in both
 * directions like a ring. Callers set tile sheets with setTileImage, size the grid with
 * setGridSize, fill cells with setTile, and then call setViewport before paint; setGridSize relies
 * on the tile size from setTileImage, and setViewport divides by it. Each paint reads offsetX and
 * offsetY, and when the offset crosses one tile boundary only the newly exposed column or row is
 * redrawn into the buffer. Larger jumps, or an invalid buffer, make recenter redraw all of it. The
 * buffer is then copied to the screen in up to four pieces where the view straddles its wrap edge.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollingTileMap
{
	public int pixelWidth = 0;
	public int pixelHeight = 0;
	/**
	 * Scroll position in pixels. paint uses the absolute value but compares raw values against
	 * negative anchors, so scrolling right or down means a more negative value.
	 */
	public int offsetX;
	public int offsetY;

	private int tileWidth = 0;
	private int tileHeight = 0;
	private int rows;
	private int columns;
	/**
	 * Two layers, each with a tile sheet, the number of frames per row in that sheet, and one byte
	 * per grid cell in row-major order.
	 */
	private Image[] tileImages = new Image[2];
	private int[] tilesPerRow = new int[2];
	/**
	 * A cell value of 0 is empty; a value n draws frame n-1 of that layer's sheet.
	 */
	private byte[][] tileIndices = new byte[2][];
	
	
	private Image buffer;
	private Graphics bufferGraphics;
	/**
	 * When false, paint rebuilds the whole buffer through recenter.
	 */
	public boolean bufferValid;

	/**
	 * Buffer pixel where the map cell at the current scroll tile is drawn; it moves by one tile on
	 * each shift and wraps at bufferWidth or bufferHeight.
	 */
	private int bufferX;
	private int bufferY;
	private int bufferWidth;
	private int bufferHeight;
	/**
	 * Offset snapped to the tile boundary that the buffer contents start at; kept negative like
	 * offsetX.
	 */
	private int anchorX;
	private int anchorY;
	/**
	 * Offsets seen by the previous paint, used to tell the scroll direction.
	 */
	private int lastOffsetX;
	private int lastOffsetY;
	private int fillColor;
	
	
	private int viewWidth = 0;
	private int viewHeight = 0;

	/**
	 * Drops both layers' cells and sheets. With keepBuffers true, the tile size, buffer and
	 * viewport are kept; otherwise the zeroed view size makes the next setViewport build a new
	 * buffer.
	 */
	public final void reset(boolean keepBuffers)
	{
		int layer = tileIndices.length - 1;
		do
		{
			tileIndices[layer] = null;
			tileImages[layer] = null;
		}
		while (--layer >= 0);
		rows = 0;
		columns = 0;
		pixelHeight = 0;
		pixelWidth = 0;
		if (!keepBuffers)
		{
			tileHeight = 0;
			tileWidth = 0;
			buffer = null;
			bufferGraphics = null;
			viewHeight = 0;
			viewWidth = 0;
		}
	}

	public final void setTileImage(int tileSetIndex, Image image, int tileWidth, int tileHeight)
	{
		tileImages[tileSetIndex] = image;
		// Frames per row use the width passed here, e.g. a 64 px sheet with 16 px tiles gives 4.
		tilesPerRow[tileSetIndex] = image.getWidth() / tileWidth;
		// Only the first sheet's tile size is kept, so both layers are drawn at that size.
		if (this.tileWidth == 0)
		{
			this.tileWidth = tileWidth;
			this.tileHeight = tileHeight;
		}
	}

	public final void setTile(int tileSetIndex, int tileColumn, int tileRow, int tileIndex)
	{
		// setGridSize must run first, because it allocates the arrays.
		tileIndices[tileSetIndex][tileColumn + tileRow * columns] = (byte) tileIndex;
	}

	public final void setGridSize(int gridWidth, int gridHeight)
	{
		final int maxLayers = tileIndices.length;
		this.columns = gridWidth;
		this.rows = gridHeight;
		final int totalCellCount = columns * rows;

		int layer = maxLayers - 1;
		do
		{
			// The new arrays are zeroed, so resizing clears every cell of both layers.
			tileIndices[layer] = new byte[totalCellCount];
		}
		while (--layer >= 0);
		// Zero if no tile sheet has been set yet.
		this.pixelWidth = columns * tileWidth;
		this.pixelHeight = rows * tileHeight;
	}

	public final void setViewport(int viewWidth, int viewHeight, int fillColor)
	{
		if (this.viewWidth != viewWidth || this.viewHeight != viewHeight)
		{
			this.viewWidth = viewWidth;
			this.viewHeight = viewHeight;

			// The buffer covers the view plus one tile, plus another tile if the view is not a
			// whole number of tiles. With 16 px tiles, a 176 px view gives 11+1 = 12 tiles and a
			// 170 px view gives 10+1+1 = 12 tiles, so 192 px in both cases.
			bufferWidth = (viewWidth / tileWidth) + 1;
			if ((viewWidth % tileWidth) != 0)
				++bufferWidth;
			bufferHeight = (viewHeight / tileHeight) + 1;
			if ((viewHeight % tileHeight) != 0)
				++bufferHeight;
			buffer = null;
			bufferGraphics = null;
			bufferWidth *= tileWidth;
			bufferHeight *= tileHeight;
			buffer = Image.createImage(bufferWidth, bufferHeight);
			bufferGraphics = buffer.getGraphics();
		}
		// When the size is unchanged the old buffer is kept, but it is always invalidated so the
		// new fill color is used.
		this.fillColor = fillColor;
		bufferValid = false;
	}

	public final void paint(Graphics graphics)
	{
		final int scrollX = Math.abs(offsetX);
		final int scrollY = Math.abs(offsetY);
		// Moving this far (three tiles) from the anchor in the forward direction discards the
		// buffer.
		final int invalidPadX = tileWidth * 3;
		final int invalidPadY = tileHeight * 3;

		// Shift the buffer by one tile where possible; larger jumps invalidate it and skip the update
		updateBuffer:
		if (bufferValid && (lastOffsetX != offsetX || lastOffsetY != offsetY))
		{
			int newBufferX = 0;
			int newBufferY = 0;
			int redrawFlags = 0;
			// An offset that decreased means a scroll right, flag 1. Example with 16 px tiles:
			// anchorX is -32 and the offset goes from -40 to -50. Since -48 >= -50 the offset
			// crossed a boundary, and since -80 < -50 it is close enough. The column at the old
			// bufferX, which just left the left edge, is reused as the new right column, and
			// bufferX advances one tile.
			if (lastOffsetX > offsetX)
			{
				if (anchorX - tileWidth >= offsetX)
					if (anchorX - invalidPadX < offsetX)
					{
						redrawFlags |= 1;
						anchorX -= tileWidth;
						newBufferX = bufferX;
						bufferX += tileWidth;
						if (bufferX == bufferWidth)
							bufferX = 0;
					}
					else
					{
						bufferValid = false;
						break updateBuffer;
					}
			}
			else
				if (offsetX > anchorX)
					if (offsetX - tileWidth >= anchorX)
					{
						// Moved left by a tile or more past the anchor, which is too far for a
						// one-column shift.
						bufferValid = false;
						break updateBuffer;
					}
					else
					{
						// Scrolled left by less than a tile past the anchor, flag 2. bufferX steps
						// back one tile, wrapping to the last tile slot, and that slot receives
						// the new left column.
						redrawFlags |= 2;
						anchorX += tileWidth;
						bufferX -= tileWidth;
						if (bufferX < 0)
							bufferX = bufferWidth - tileWidth;
						newBufferX = bufferX;
					}

			// Same logic vertically, with flag 4 for down and flag 8 for up.
			if (lastOffsetY > offsetY)
			{
				if (anchorY - tileHeight >= offsetY)
					if (anchorY - invalidPadY < offsetY)
					{
						redrawFlags |= (1 << 2);
						anchorY -= tileHeight;
						newBufferY = bufferY;
						bufferY += tileHeight;
						if (bufferY == bufferHeight)
							bufferY = 0;
					}
					else
					{
						bufferValid = false;
						break updateBuffer;
					}
			}
			else
				if (offsetY > anchorY)
					if (offsetY - tileHeight >= anchorY)
					{
						bufferValid = false;
						break updateBuffer;
					}
					else
					{
						redrawFlags |= (1 << 3);
						anchorY += tileHeight;
						bufferY -= tileHeight;
						if (bufferY < 0)
							bufferY = bufferHeight - tileHeight;
						newBufferY = bufferY;
					}

			if (redrawFlags != 0)
			{
				// The strip starts at the current scroll tile and is clamped to the map edge. With
				// 20 columns, scroll tile column 10 and 12 buffer tiles, width becomes 10.
				final int tileRow = scrollY / tileHeight;
				final int firstTileIndex = scrollX / tileWidth + tileRow * columns;
				final int horizontalTileCount = bufferWidth / tileWidth;
				final int verticalTileCount = bufferHeight / tileHeight;
				int width = ((scrollX / tileWidth) + horizontalTileCount <= columns) ? horizontalTileCount : (columns - (scrollX / tileWidth));
				int height = ((scrollY / tileHeight) + verticalTileCount <= rows) ? verticalTileCount : (rows - (scrollY / tileHeight));
				// A left move draws the first visible map column at newBufferX; a right move draws
				// the last one, width-1 cells further along.
				if ((redrawFlags & (1 + (1 << 1))) != 0)
					if ((redrawFlags & (1 << 1)) != 0)
						drawTileRegion(newBufferX, bufferY, 1, height, firstTileIndex);
					else
						drawTileRegion(newBufferX, bufferY, 1, height, firstTileIndex + width - 1);
				// Rows work the same way: an up move draws the top visible row, and a down move
				// draws the row height-1 below it.
				if ((redrawFlags & ((1 << 2) + (1 << 3))) != 0)
					if ((redrawFlags & (1 << 3)) != 0)
						drawTileRegion(bufferX, newBufferY, width, 1, firstTileIndex);
					else
						drawTileRegion(bufferX, newBufferY, width, 1, firstTileIndex + (height - 1) * columns);
			}
		}
		// Also reached after a break above, which left bufferValid false.
		if (!bufferValid)
			recenter();

		// position inside the current tile
		final int srcX = bufferX + (scrollX % tileWidth);
		final int srcY = bufferY + (scrollY % tileHeight);

		int firstStripeWidth = viewWidth;
		int firstStripeHeight = viewHeight;
		int secondStripeWidth = 0;
		int secondStripeHeight = 0;
		// srcX may run past the buffer edge, so the view is split there. For example, with
		// bufferWidth 192, srcX 181 and a 176 px view, 11 px come from the end of the buffer and
		// 165 px from its start.
		if (srcX + viewWidth > bufferWidth)
		{
			firstStripeWidth = bufferWidth - srcX;
			secondStripeWidth = viewWidth - (bufferWidth - srcX);
		}
		if (srcY + viewHeight > bufferHeight)
		{
			firstStripeHeight = bufferHeight - srcY;
			secondStripeHeight = viewHeight - (bufferHeight - srcY);
		}

		// Pieces are placed from the current clip origin. The clip is restored afterwards because
		// drawBufferRegion narrows it.
		final int clipX = graphics.getClipX();
		final int clipY = graphics.getClipY();
		final int clipWidth = graphics.getClipWidth();
		final int clipHeight = graphics.getClipHeight();

		drawBufferRegion(buffer, graphics, srcX, srcY, firstStripeWidth, firstStripeHeight, clipX, clipY);
		if (secondStripeWidth != 0)
			drawBufferRegion(buffer, graphics, 0, srcY, secondStripeWidth, firstStripeHeight, clipX + firstStripeWidth, clipY);
		if (secondStripeHeight != 0)
		{
			drawBufferRegion(buffer, graphics, srcX, 0, firstStripeWidth, secondStripeHeight, clipX, clipY + firstStripeHeight);
			if (secondStripeWidth != 0)
				drawBufferRegion(buffer, graphics, 0, 0, secondStripeWidth, secondStripeHeight, clipX + firstStripeWidth, clipY + firstStripeHeight);
		}

		graphics.setClip(clipX, clipY, clipWidth, clipHeight);

		// Stored after drawing, so the next paint measures movement from this frame.
		lastOffsetX = offsetX;
		lastOffsetY = offsetY;
	}

	/**
	 * Clips to the destination rectangle and draws the whole buffer shifted so that buffer point
	 * (srcX, srcY) lands on (dstX, dstY).
	 */
	private static void drawBufferRegion(Image buffer, Graphics graphics, int srcX, int srcY, int width, int height, int dstX, int dstY)
	{
		graphics.setClip(dstX, dstY, width, height);
		graphics.drawImage(buffer, dstX - srcX, dstY - srcY, Graphics.LEFT | Graphics.TOP);
	}

	private void fillBufferRect(int bufferX, int bufferY, int width, int height)
	{
		bufferGraphics.fillRect(bufferX, bufferY, width, height);
	}

	/**
	 * Redraws tileCountH by tileCountV cells, starting at map cell firstTileIndex, into the ring
	 * buffer at (bufferX, bufferY), wrapping coordinates at the buffer edges. Both counts must be
	 * at least 1, because the loops test after decrementing.
	 */
	private void drawTileRegion(int bufferX, int bufferY, int tileCountH, int tileCountV, int firstTileIndex)
	{
		int width = tileCountH * tileWidth;
		int height = tileCountV * tileHeight;
		int fillWidth = 0;
		int fillHeight = 0;
		// Clamp to the buffer edge; the part that is cut off is filled at the start of the buffer
		// instead.
		if (bufferX + width > bufferWidth)
		{
			fillWidth = width - (bufferWidth - bufferX);
			width = bufferWidth - bufferX;
		}
		if (bufferY + height > bufferHeight)
		{
			fillHeight = height - (bufferHeight - bufferY);
			height = bufferHeight - bufferY;
		}

		bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
		bufferGraphics.setColor(fillColor);
		fillBufferRect(bufferX, bufferY, width, height);
		if (fillWidth != 0)
			fillBufferRect(0, bufferY, fillWidth, height);
		if (fillHeight != 0)
			fillBufferRect(bufferX, 0, width, fillHeight);

		final int maxLayers = tileIndices.length;
		int currentTileIndex = firstTileIndex;
		int rowCount = tileCountV;
		do
		{
			int columnCount = tileCountH;
			int x = bufferX;
			do
			{
				bufferGraphics.setClip(x, bufferY, tileWidth, tileHeight);
				// Layers run from the highest index down, so layer 0 is painted last and ends up
				// on top.
				int tileSetIndex = maxLayers - 1;
				do
				{
					int tileIndex = tileIndices[tileSetIndex][currentTileIndex];
					if (tileIndex != 0)
					{
						--tileIndex;
						// Clip to one cell and shift the sheet so the wanted frame lands in it.
						// For example, frame 5 with 4 frames per row is column 1, row 1, so with
						// 16 px tiles the sheet is drawn at (x-16, bufferY-16).
						bufferGraphics.drawImage(tileImages[tileSetIndex], x - (tileIndex % tilesPerRow[tileSetIndex]) * tileWidth, bufferY - (tileIndex / tilesPerRow[tileSetIndex]) * tileHeight, Graphics.LEFT | Graphics.TOP);
					}
				}
				while (--tileSetIndex >= 0);
				++currentTileIndex;
				x += tileWidth;
				if (x == bufferWidth)
					x = 0;
			}
			while (--columnCount != 0);

			// Skip the map cells outside the region to reach the same column on the next map row.
			currentTileIndex += columns - tileCountH;
			bufferY += tileHeight;
			if (bufferY == bufferHeight)
				bufferY = 0;
		}
		while (--rowCount != 0);
		bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
	}

	/**
	 * Fills the buffer from its origin with the cells starting at the current scroll tile. It then
	 * snaps the anchors to that tile's boundary and marks the buffer valid.
	 */
	private void recenter()
	{
		int scrollX = Math.abs(offsetX);
		int tileCountH;
		int tileCountV;
		// Near the map's right edge, only the remaining tiles are drawn, rounded up. For example,
		// pixelWidth 320, scrollX 150 and a 192 px buffer give 170/16 = 10 remainder 10, so 11
		// tiles.
		if (scrollX + bufferWidth <= pixelWidth)
		{
			tileCountH = bufferWidth / tileWidth;
		}
		else
		{
			tileCountH = (pixelWidth - scrollX) / tileWidth;
			if (((pixelWidth - scrollX) % tileWidth) != 0)
				++tileCountH;
		}
		int scrollY = Math.abs(offsetY);
		if (scrollY + bufferHeight <= pixelHeight)
		{
			tileCountV = bufferHeight / tileHeight;
		}
		else
		{
			tileCountV = (pixelHeight - scrollY) / tileHeight;
			if (((pixelHeight - scrollY) % tileHeight) != 0)
				++tileCountV;
		}
		bufferX = 0;
		bufferY = 0;
		drawTileRegion(0, 0, tileCountH, tileCountV, scrollX / tileWidth + ((scrollY / tileHeight) * columns));

		// Also records the offsets, so the next paint starts from here. For example, offsetX -50
		// with 16 px tiles gives anchorX -48.
		anchorX = -(Math.abs(lastOffsetX = offsetX) / tileWidth * tileWidth);
		anchorY = -(Math.abs(lastOffsetY = offsetY) / tileHeight * tileHeight);
		bufferValid = true;
	}
}
