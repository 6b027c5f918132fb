package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.CanvasUtils;
import com.quavovia.Roshan.MainCanvas;

/**
 * The window from firstVisible to lastVisible holds 0-based item indexes, and selectedIndex is
 * normally kept inside it.
 */
public class ScrollList {

	public static int titleHeight = MainCanvas.lastIndex + 6;
	public static int spacing = 3;
	public static int rowHeight = MainCanvas.lastIndex + 6;
	public static int horizontalPadding = 4;
	public int listWidth;
	public int listHeight;
	public int scrollArrowHeight = 8;
	/**
	 * The list may use three quarters of the screen width and 14/16 of the content height. For
	 * example, 176 gives 132, and 208 gives 13 * 14 = 182.
	 */
	public static int maxWidth = 3 * (MainCanvas.screenWidth / 4);
	public static int maxHeight = 14 * (MainCanvas.bottomBarY / 16);

	/**
	 * This is computed once from the static sizes. For example, 182 / 20 gives 9 rows.
	 */
	public static int visibleRows = maxHeight / rowHeight;

	private String title;

	public Vector items;
	public int selectedIndex = 0;

	private int firstVisible = 0;
	private int lastVisible = 0;

	public int itemWidth;

	public ScrollList(int width, String title) {
		itemWidth = width;
		setTitle(title);
		// This rounds maxHeight down to whole rows, for example 9 * 20 = 180. It is static, so it
		// affects every list.
		maxHeight = visibleRows * rowHeight;
		items = new Vector();
	}

	public void reset() {
		synchronized (this) {
			// firstVisible is set first so that index 0 is not taken as above the window and the
			// window is rebuilt from the top.
			firstVisible = 0;
			// lastVisible is set too, so that index 0 is not taken as below the window either.
			lastVisible = 0;
			setSelectedIndex(0);
			updateLastVisible();
		}
	}

	public void addItem(int icon, String item, byte type, String rightText,
			int mode, boolean selected, String leftText) {

		synchronized (items) {
			items.addElement(new ListItem(icon, item, type, rightText, mode,
					null, leftText, selected));
			afterAddItem(icon, item, rightText, selected, leftText);
		}
	}

	public void addItemWithFlag(int icon, String item, byte type,
			String rightText, int mode, boolean selected, String leftText,
			boolean flag) {

		synchronized (items) {
			items.addElement(new ListItem(icon, item, type, rightText, mode,
					leftText, selected, flag));
			afterAddItem(icon, item, rightText, selected, leftText);
		}
	}

	public void addLabel(String label, String id, boolean relative) {
		synchronized (items) {
			items.addElement(new ListItem(label, id, relative));
			// Labels are measured as items without an icon, a right text or a left text.
			afterAddItem(-1, label, null, false, null);
		}
	}

	public void addOrMarkSeparator(String label, String id) {
		synchronized (items) {
			// A null label marks the last item as having a divider; on an empty list lastElement
			// throws NoSuchElementException. This method does not update listWidth or listHeight.
			if (label != null)
				// add a new separator
				items.addElement(new ListItem(label, id, false));
			else {
				// or mark the end of a separator
				((ListItem) items.lastElement()).divider = true;
			}
		}
	}

	/**
	 * Inserting does not shift firstVisible, lastVisible or selectedIndex.
	 */
	public void insertItem(int icon, int idx, String item, byte type,
			String sec, String mode, boolean selected, String leftText,
			boolean relative) {
		synchronized (items) {
			if (relative == false)
				items.insertElementAt(new ListItem(icon, item, type, "", -1,
						mode, selected), idx);
			else
				items.insertElementAt(new ListItem(icon, item, type, "", -1,
						leftText, selected, relative), idx);

			afterAddItem(icon, item, sec, selected, leftText);
		}
	}

	private void updateLastVisible() {

		// When every item fits, the window ends at the last item; for an empty list it ends at -1.
		if (items.size() <= visibleRows) {
			lastVisible = items.size() - 1;
		} else {
			lastVisible = firstVisible + visibleRows - 1;
		}
	}

	private void updateFirstVisible() {

		if (items.size() <= visibleRows) {
			firstVisible = 0;
		} else {
			firstVisible = lastVisible - visibleRows + 1;
		}

	}

	private void afterAddItem(int icon, String item, String sec,
			boolean selected, String leftText) {
		measureItem(icon, item, sec, selected, leftText);

		// Once there are more items than visible rows, the height is fixed at maxHeight; before
		// that it grows by one row per item.
		if (items.size() > visibleRows) {
			listHeight = maxHeight;
		} else {
			listHeight += rowHeight;
		}
	}

	private void measureItem(int icon, String item, String sec,
			boolean selected, String leftText) {
		// check if this has changed the max width of list, account for text
		// length
		int width = horizontalPadding;
		// Once listWidth reaches maxWidth, further items are no longer measured. The 12 is the
		// same icon allowance that paint uses. For example, an icon item with 30-pixel text gives
		// 12 + 8 + 30 = 50.
		if (listWidth < maxWidth) {
			int w = horizontalPadding;

			if (icon != -1) {
				w = 12 + 2 * horizontalPadding + MainCanvas.smallFont
						.stringWidth(item);
			} else {
				w = horizontalPadding + MainCanvas.smallFont.stringWidth(item);
			}

			if (selected)
				w += 12 + 2 * horizontalPadding;

			// Only one of right text or left text is counted, with right text preferred, the same
			// way paint draws them.
			if (sec != null)
				w += MainCanvas.smallFont.stringWidth(sec) + (2 * horizontalPadding);
			else if (leftText != null)
				w += MainCanvas.smallFont.stringWidth(leftText) + 2
						* horizontalPadding + 12;

			if (w > maxWidth)
				listWidth = maxWidth;
			else if (w > listWidth)
				listWidth = w;
		}
	}

	public void setTitle(String title) {
		this.title = title;
		int w = 2 * horizontalPadding + MainCanvas.boldFont
				.stringWidth(title);

		// Once the list is at maxWidth, the title width no longer matters.
		if (listWidth == maxWidth) {
			return;
		}

		if (w > maxWidth)
			listWidth = maxWidth;
		else if (w > listWidth)
			listWidth = w;
	}

	public String getText(int idx) {

		return ((ListItem) items.elementAt(idx)).text;
	}

	public String getTitle() {
		return title;
	}

	public boolean isSpecial(int idx) {
		ListItem s = (ListItem) items.elementAt(idx);
		// Type 2 marks a special item, drawn in theme colour 30.
		return s.type == 2;
	}

	public int getIntValue(int index) {
		return ((ListItem) items.elementAt(index)).value;
	}

	public String getRightText(int index) {
		return ((ListItem) items.elementAt(index)).rightText;
	}

	public boolean hasSubmenu(int index) {
		return ((ListItem) items.elementAt(index)).submenu;
	}

	public String getSecondaryText(int index) {
		return ((ListItem) items.elementAt(index)).secondaryText;
	}

	public int getIcon(int index) {

		return ((ListItem) items.elementAt(index)).icon;
	}

	public String getLeftText(int index) {
		return ((ListItem) items.elementAt(index)).leftText;
	}

	public boolean hasDivider(int index) {
		return ((ListItem) items.elementAt(index)).divider;
	}

	public int getCount() {

		return items.size();
	}

	public void setSelectedIndex(int idx) {

		synchronized (this) {
			// The window keeps its size only when idx is exactly one past either end.
			if (idx > lastVisible) {
				firstVisible++;
				lastVisible = idx;
			} else if (idx < firstVisible) {
				firstVisible = idx;
				lastVisible--;
			}
			selectedIndex = idx;
		}
	}

	public void replaceItem(int i, int icon, String item, byte type,
			String rightText, int mode, String leftText, boolean selected) {
		synchronized (items) {
			items
					.setElementAt(new ListItem(icon, item, type, rightText,
							mode, leftText, selected), i);
			// Left text is measured as null here, and listHeight is not changed.
			measureItem(icon, item, rightText, selected, null);
		}
	}

	public void selectNext() {
		synchronized (items) {
			if (items.size() > 1) {
				// From the last item the selection wraps to the top, and the window is rebuilt
				// from index 0.
				if (selectedIndex == items.size() - 1) {
					// loop to the top of the list
					selectedIndex = firstVisible = 0;
					updateLastVisible();

				} else {
					// While scrolling, the selection stays one row above the bottom of the window.
					// It reaches the bottom row only when the window already shows the last item.
					if (selectedIndex < lastVisible - 1) {
						// move to next item
						selectedIndex++;
					}
					else if (selectedIndex == lastVisible - 1) {
						if (lastVisible == items.size() - 1) {
							// the window already shows the last item
							selectedIndex++;
						} else {
							// reposition keeping selection at same relative location
							// to top
							firstVisible++;
							selectedIndex++;
							lastVisible++;
						}
					}
				}
			}
		}
	}

	public void selectPrevious() {
		synchronized (items) {

			if (items.size() > 1) {

				if (selectedIndex == 0) {
					// From the first item the selection wraps to the last, and the window is
					// rebuilt to end there.
					selectedIndex = lastVisible = items.size() - 1;
					updateFirstVisible();
				} else {
					// While scrolling, the selection stays one row below the top of the window. It
					// reaches the top row only at index 0.
					if (selectedIndex > firstVisible + 1) {
						selectedIndex--;
					} else if (selectedIndex == firstVisible + 1) {
						if (firstVisible == 0) {
							selectedIndex--;
						} else {
							firstVisible--;
							selectedIndex--;
							lastVisible--;
						}
					}
				}
			}
		}
	}

	public void pageDown() {
		synchronized (items) {
			// if there are less items than there are visible rows, we
			// cannot page down; just jump to the last item
			if (items.size() < visibleRows) {
				selectedIndex = items.size() - 1;
				return;
			}

			// if on the bottom row, or after reaching the end of the list - shift
			// the entire window down
			if (selectedIndex == lastVisible - 1 || selectedIndex == items.size()
					- 1 || lastVisible == items.size() - 1) {
				// The new window starts just after the old one. For example, with 9 rows, 0..8
				// becomes 9..17 and the cursor goes to 16. With 15 items, the correction gives
				// 6..14 and the cursor goes to 14.
				firstVisible = lastVisible + 1;
				updateLastVisible();
				// place the cursor at the bottom row in the window
				selectedIndex = lastVisible - 1;

				// correct the position if it goes off the end of the list
				if (firstVisible + visibleRows > items.size()) {
					lastVisible = items.size() - 1;
					firstVisible = lastVisible - visibleRows + 1;
					selectedIndex = items.size() - 1;
				}
			} else {
				// otherwise move the selection to the lowest item in the window
				selectedIndex = lastVisible;
				firstVisible++;
				updateLastVisible();
			}
		}
	}

	public void pageUp() {
		synchronized (items) {
			// if there are less items than there are visible rows, we cannot
			// page up; just jump to the first item
			if (items.size() < visibleRows) {
				selectedIndex = 0;
				return;
			}

			// if on the top row, or after reaching the top of the list - shift
			// the entire window up
			if (selectedIndex == firstVisible + 1 || selectedIndex == 0
					|| firstVisible == 0) {

				// The new window ends at the old first item. For example, 9..17 becomes 1..9 and
				// the cursor goes to 2. If the start goes below 0, the window becomes 0..8 and the
				// cursor goes to 0.
				lastVisible = firstVisible;
				firstVisible = lastVisible - visibleRows + 1;
				// place the cursor at the top row in the window
				selectedIndex = firstVisible + 1;

				// correct the position if it goes off the top of the list
				if (firstVisible < 0) {
					firstVisible = 0;
					lastVisible = visibleRows - 1;
					selectedIndex = 0;
				}
			} else {
				// otherwise move the selection to the topmost item in the window
				selectedIndex = firstVisible;
				firstVisible--;
				updateLastVisible();
			}

		}
	}

	public void paint(Graphics g, int xOffset, int footerHeight) {
		synchronized (items) {
			// clip the list
			int xLeft = xOffset;
			int yRow = 0;

			// The list is anchored above the footer; headerHeight is the title's top edge. For
			// example, 208 - 180 - 20 - 0 = 8.
			int headerHeight = MainCanvas.screenHeight - listHeight - titleHeight
					- footerHeight;
			// The clip reaches one pixel past the box on every side, so the border lines are kept.
			g.setClip(xLeft - 1, headerHeight - 1, listWidth + 2, listHeight
					+ titleHeight + 2);

			// draw background for the entire list including title header
			g.setColor(CanvasUtils.getIntResource(31));

			// draw top border
			g.drawLine(xLeft, headerHeight, xLeft + listWidth - 1,
					headerHeight);

			// draw the middle
			g.fillRect(xLeft - 1, headerHeight + 1, listWidth + 2, listHeight
					+ titleHeight - 2);

			// draw bottom border
			g.drawLine(xLeft, headerHeight + listHeight + titleHeight - 1, xLeft
					+ listWidth - 1, headerHeight + listHeight + titleHeight - 1);

			// draw the line below the title
			g.drawLine(xLeft, headerHeight + titleHeight - 1, xLeft + listWidth
					- 1, headerHeight + titleHeight - 1);

			// draw list background
			g.setColor(CanvasUtils.getIntResource(21));
			g.fillRect(xLeft, headerHeight + 1, listWidth, listHeight
					+ titleHeight - 2);

			// draw title
			g.setFont(Font.getFont(64, 1, 8));
			g.setColor(CanvasUtils.getIntResource(22));
			g.drawString(CanvasUtils.truncateWithEllipsis(title, listWidth - 2 * horizontalPadding,
					g), xLeft + horizontalPadding, headerHeight + titleHeight
					/ 2 - g.getFont().getHeight() / 2, Graphics.LEFT
					| Graphics.TOP);
			yRow = headerHeight + titleHeight;

			// draw options in the menu
			int nestLevel = 0;
			int sm_nestLevel = 0;
			// For an empty list lastVisible is -1, so no rows are drawn.
			for (int n = firstVisible; n <= lastVisible; n++) {
				g.setFont(Font.getFont(64, 0, 8));

				// draw the row background
				if (n == selectedIndex) {
					g.setColor(CanvasUtils.getIntResource(24));
				} else {
					g.setColor(CanvasUtils.getIntResource(23));
				}
				g.fillRect(xLeft, yRow, listWidth, rowHeight);

				// draw row icon, if it exists
				if (getIcon(n) != -1) {
					CanvasUtils.drawSpriteIcon(g, getIcon(n), xLeft
							+ horizontalPadding, yRow + rowHeight / 2 - 6,
							Graphics.LEFT | Graphics.TOP);
					// Here sm_nestLevel collects the icon's width for the text offset.
					sm_nestLevel += 12 + horizontalPadding;
				}

				// add the primary text offset now we've factored in any possible icon
				nestLevel += sm_nestLevel + horizontalPadding;

				// draw self offset across by width of this text element
				int selftx = xLeft + nestLevel;

				// From here on sm_nestLevel is reused as the inset from the right edge, starting
				// at the padding.
				sm_nestLevel = horizontalPadding;

				// draw arrow and add to width
				if (hasSubmenu(n)) {
					int arrowWidth = 12;
					// draw the arrow indicating there are sub-menu options
					CanvasUtils.drawInfoIcon(g, xOffset + listWidth
							- arrowWidth, yRow + rowHeight
							/ 2 - 6);

					nestLevel += arrowWidth;
					sm_nestLevel += arrowWidth;
				}

				// check for right alignment
				if ((getRightText(n)) != null) {
					int msw = g.getFont().stringWidth(getRightText(n));

					if (n == selectedIndex) {
						g.setColor(CanvasUtils.getIntResource(25));
					} else {
						g.setColor(CanvasUtils.getIntResource(26));
					}

					if (isSpecial(n)) {
						g.setColor(CanvasUtils.getIntResource(30));
					}

					// With no submenu the inset equals the padding, so the right text ends flush
					// with the list's right edge; a submenu arrow pushes it 12 pixels left.
					g.drawString(getRightText(n), xOffset + listWidth
							- msw - sm_nestLevel + horizontalPadding, yRow + rowHeight
							/ 2 - g.getFont().getHeight() / 2, Graphics.LEFT
							| Graphics.TOP);

					nestLevel += msw;

				} else if ((getLeftText(n)) != null) {
					int boxWidth = 14;

					if (n == selectedIndex) {

						g.setColor(CanvasUtils.getIntResource(29));
					} else {
						g.setColor(CanvasUtils.getIntResource(28));
					}
					// A 12-pixel box sits 14 pixels in from the right inset, with the left text
					// centred in it.
					g.drawRect(xOffset + listWidth - boxWidth - sm_nestLevel
							+ horizontalPadding, yRow + rowHeight / 2 - 6, 12, 12);
					g.drawString(getLeftText(n), xOffset + listWidth
							- boxWidth / 2 - sm_nestLevel + horizontalPadding, yRow
							+ rowHeight / 2 - g.getFont().getHeight() / 2,
							Graphics.HCENTER | Graphics.TOP);
					nestLevel += boxWidth + horizontalPadding;
				}

				// nestLevel now holds the left offset plus the space taken on the right, so the
				// text is cut to fit between them.
				String prettyOption = CanvasUtils.truncateWithEllipsis(getText(n), listWidth
						- nestLevel, g);

				// The special colour overrides the selection colour for the main text.
				if (isSpecial(n)) {
					g.setColor(CanvasUtils.getIntResource(30));
				} else if (n == selectedIndex) {
					g.setColor(CanvasUtils.getIntResource(25));
				} else {
					g.setColor(CanvasUtils.getIntResource(26));
				}

				g.drawString(prettyOption, selftx, yRow + rowHeight / 2 - g.getFont()
						.getHeight() / 2, Graphics.LEFT | Graphics.TOP);

				// draw separator line if there is one
				if (hasDivider(n)) {
					g.setColor(CanvasUtils.getIntResource(32));
					g.drawLine(xOffset, yRow + rowHeight - 1, xOffset
							+ listWidth - 1, yRow + rowHeight - 1);
				}

				yRow += rowHeight;
				xLeft = xOffset;
				nestLevel = 0;
				sm_nestLevel = 0;
			}

		}

		// if there are more items beyond firstVisible at the top
		if (firstVisible != 0) {
			// The scroll arrows are drawn while the clip is still the list box, so they stay
			// inside it.
			CanvasUtils.drawHeaderBar(g, xOffset, MainCanvas.screenHeight - listHeight
					- footerHeight, listWidth, scrollArrowHeight, 0);
		}

		// if there are more items beyond lastVisible at the bottom
		if (lastVisible != items.size() - 1) {
			CanvasUtils.drawHeaderBar(g, xOffset, MainCanvas.screenHeight - scrollArrowHeight
					- footerHeight, listWidth, scrollArrowHeight, 1);
		}

		// reset the clipping rect
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		g.setColor(CanvasUtils.getIntResource(31));

		// draw the line below the list
		g.drawLine(xOffset, MainCanvas.screenHeight - footerHeight - 1, xOffset
				+ listWidth - 1, MainCanvas.screenHeight - footerHeight - 1);
	}

	public boolean isSelectedSubmenu() {
		// An empty list returns false instead of reading index 0.
		if (items.size() == 0)
			return false;

		return hasSubmenu(selectedIndex);
	}
}
