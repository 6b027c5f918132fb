/*
 * Shows Badge items as a grid of rows by columns cells and tracks the selected item and the top
 * visible row, both 1-based. paint draws each visible item as an icon or colour swatch, plus
 * placeholders, a caption and scroll markers, and returns the url of the first visible item
 * lacking an icon; setItemImage stores an icon by url. Navigation methods move the selection,
 * scroll by rows and return false when they cannot move. Item changes and painting lock items;
 * navigation locks the grid.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.quavovia.Roshan.CanvasUtils;
import com.quavovia.Roshan.MainCanvas;

public class PagedGrid {

	// Displays a paged grid of material (e.g. icons, colours)
	// Number of cell rows that fit on the screen
	public static int rows;
	// Number of cell columns that fit on the screen
	public static int columns;

	private int currentIndex = 1;
	private int currentPage = 1;

	/**
	 * Static, so every grid shares it with rows and columns, and updateCellSize or a new grid
	 * recomputes all three.
	 */
	public static int cellSize = MainCanvas.iconSize + 3;

	public Vector items;
	public MainCanvas display;

	public PagedGrid(MainCanvas display) {
		// Screen width 240 and cellSize 35 give 240 / 35 - 2 = 4 columns.
		columns = MainCanvas.screenWidth / cellSize - 2;
		rows = MainCanvas.screenHeight / cellSize - 2;

		items = new Vector();
		this.display = display;
	}

	public void addItem(Badge badge) {
		synchronized (items) {
			items.addElement(badge);
		}
	}

	public void clear() {
		synchronized (items) {
			items.removeAllElements();
		}
	}

	public void updateCellSize() {
		cellSize = MainCanvas.iconSize + 3;
		columns = MainCanvas.screenWidth / cellSize - 2;
		rows = MainCanvas.screenHeight / cellSize - 2;
	}

	public String paint(Graphics g) {

		synchronized (items) {
			// url of the first visible item whose image is not loaded yet
			String pageText = null;
			g.setFont(Font.getFont(64, 0, 8));

			int x = (MainCanvas.screenWidth - columns * cellSize) / 2;
			int y = (MainCanvas.bottomBarY - rows * cellSize) / 2;

			CanvasUtils.drawFramedBox(g, 0, 0, 2, MainCanvas.screenWidth,
					MainCanvas.screenHeight, false, false);

			String caption = null;
			Image image = null;
			int r = 1;

			int drawx = x;
			int drawy = y;
			int c = 0;
			int n = currentPage;
			Badge cell = null;
			boolean drawDummy = true;
			// once an item without an image is found, no further cells are filled
			boolean imageMissing = false;

			while (r <= rows) {
				int i = 1;
				while (i <= columns) {
					// With 4 columns and top row 3, the second row (n = 4) and i = 2 give 3 * 4 +
					// 2 = 14.
					int cellIndex = (n - 1) * columns + i;

					// After an item lacking an icon, later cells stay placeholders.
					if ((cellIndex - 1) < items.size() && imageMissing == false) {
						cell = (Badge) items.elementAt(cellIndex - 1);

						// A url with id -1 draws the icon; id 0 or more fills a square using id as
						// the colour.
						if (cell.url != null && cell.id == -1) {
							if (cell.icon != null) {
								if (cellIndex <= items.size()
										&& imageMissing == false) {
									image = cell.icon;
									if (image != null) {
										g
												.drawImage(image, drawx, drawy,
														Graphics.TOP
																| Graphics.LEFT);
										drawDummy = false;
									}
								} else
									cell = null;

							} else {
								// This url becomes paint's return value.
								pageText = cell.url;
								imageMissing = true;
							}

						} else if (cell.id >= 0) {
							if (cellIndex - 1 < items.size()) {
								g.setColor(cell.id);
								g.fillRect(drawx, drawy, cellSize - 3,
										cellSize - 3);
								g.setColor(CanvasUtils.getIntResource(6));
								g.drawRect(drawx, drawy, MainCanvas.iconSize - 1,
										MainCanvas.iconSize - 1);
								drawDummy = false;
							} else
								cell = null;
						}
					}

					if (drawDummy) {
						// draw an empty placeholder block using the theme colour
						g.setColor(CanvasUtils.getIntResource(70));
						g.setStrokeStyle(Graphics.DOTTED);
						g.drawRect(drawx, drawy, MainCanvas.iconSize - 1,
								MainCanvas.iconSize - 1);
						g.setStrokeStyle(Graphics.SOLID);
					}

					// reset back to our default of no image data being found
					drawDummy = true;

					// A selected icon is also repeated below the grid with a caption of its title
					// and url.
					if (currentIndex == cellIndex) {
						g.setColor(CanvasUtils.getIntResource(71));
						g.drawRect(drawx - 1, drawy - 1, cellSize - 2,
								cellSize - 2);
						g.drawRect(drawx - 2, drawy - 2, cellSize, cellSize);

						if (image != null) {
							g.drawImage(image, x, rows * cellSize + 12,
									Graphics.TOP | Graphics.LEFT);
							caption = "["
									+ CanvasUtils.truncateWithEllipsis(cell.title,
											MainCanvas.screenWidth / 2, g)
									+ "] " + cell.url;
						}
					}

					image = null;
					drawx += cellSize;
					cell = null;

					i++;
				}
				n++;
				drawy += cellSize;
				drawx = x;
				r++;
			}

			if (caption != null) {
				g.setColor(CanvasUtils.getIntResource(69));
				g.drawString(CanvasUtils.truncateWithEllipsis(caption, MainCanvas.screenWidth - x - cellSize
						- 2, g), x + cellSize, rows * cellSize + 12,
						Graphics.TOP | Graphics.LEFT);
			}

			// if there are more items above
			if (currentPage > 1) {
				CanvasUtils.drawSettingsIcon(g, x + columns * cellSize,
						(MainCanvas.bottomBarY - rows * cellSize) / 2);
			}

			// if there are more items below
			if ((currentPage - 1) * columns + rows * columns < items.size()) {
				// Top row 1, 3 rows, 4 columns and 13 items give 12 < 13, so the marker shows.
				CanvasUtils.drawWarningIcon(g, x + columns * cellSize, cellSize
						* rows);
			}

			CanvasUtils.drawCorners(g, 0, 0, 2, MainCanvas.screenWidth,
					MainCanvas.screenHeight);
			return pageText;
		}
	}

	/**
	 * An index past the end, as with an empty list, gives "".
	 */
	public synchronized String getCurrentText() {
		synchronized (items) {
			if (currentIndex > items.size()) {
				return "";
			}
			return ((Badge) items.elementAt(currentIndex - 1)).url;
		}
	}

	public synchronized int getCurrentValue() {
		synchronized (items) {
			if (currentIndex > items.size()) {
				return -1;
			}
			return ((Badge) items.elementAt(currentIndex - 1)).id;
		}
	}

	// return false if cannot navigate
	public boolean previousRow() {
		synchronized (this) {
			// Selection on the top row scrolls up; with 4 columns, top row 2 and index 7, 8 >= 7
			// gives top row 1, index 3.
			if (currentPage * columns >= currentIndex) {
				if (currentPage == 1) {
					return false;
				} else {
					currentPage--;
					currentIndex -= columns;
				}
			} else {
				currentIndex -= columns;
			}
			return true;
		}
	}

	// return false if on last row
	public boolean nextRow() {
		synchronized (this) {
			// Off the last visible row the selection just moves down; on it, the window scrolls
			// only if (currentPage + rows - 1) * columns is at most items.size().
			if ((currentPage + rows - 2) * columns >= currentIndex) {
				currentIndex += columns;
			} else {
				if ((currentPage + rows - 1) * columns > items.size()) {
					return false;
				} else {
					currentPage++;
					currentIndex += columns;
				}
			}
			return true;
		}
	}

	// return whether it moved to the next rect, false if its end of list
	public boolean nextItem() {
		synchronized (this) {
			// The last column wraps to the next row, scrolling if needed, unless the last item is
			// already reached.
			if ((currentIndex % columns) == 0) {
				if (currentIndex >= items.size()) {
					return false;
				}
				currentIndex++;

				if ((currentPage + rows - 1) * columns < currentIndex) {
					currentPage++;
				}
			} else {
				currentIndex++;
			}
			return true;
		}
	}

	public boolean previousItem() {
		synchronized (this) {
			// The first column wraps to the previous row's last cell, scrolling up if needed.
			if ((currentIndex % columns) == 1) {
				if (currentIndex <= 1) {
					return false;
				}
				currentIndex--;

				if ((currentPage - 1) * columns >= currentIndex) {
					currentPage--;
				}
			} else {
				currentIndex--;
			}
			return true;
		}
	}

	public boolean nextPageGroup() {
		synchronized (this) {
			// 30 items, 4 columns, 3 rows: top row 1 jumps to 3, then to ceilDiv(30, 4) - 3 + 1 =
			// 6, each time selecting the row's first cell.
			if ((currentPage + rows - 1) * columns > items.size()) {
				return false;
			}
			if ((currentPage + 2 * rows - 1) * columns < items.size()) {
				currentPage = currentPage + rows - 1;
				currentIndex = (currentPage - 1) * columns + 1;
			} else {
				currentPage = CanvasUtils.ceilDiv(items.size(), columns)
						- rows + 1;
				currentIndex = (currentPage - 1) * columns + 1;
			}
			return true;
		}
	}

	public boolean previousPageGroup() {
		synchronized (this) {
			if (currentPage == 1) {
				return false;
			}
			// Moves back rows - 1 rows, clamped at row 1.
			if (currentPage - rows + 1 <= 1) {
				currentPage = 1;
				currentIndex = 1;
			} else {
				currentPage = currentPage - rows + 1;
				currentIndex = (currentPage - 1) * columns + 1;
			}
			return true;
		}
	}

	/**
	 * Only the first item with a matching url is updated.
	 */
	public void setItemImage(String r, Image img, String url) {

		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
				Badge cell = (Badge) items.elementAt(i);
				if (cell.url.equals(url)) {
					cell.icon = img;
					cell.title = r;
					break;
				}
			}
		}

	}
}
