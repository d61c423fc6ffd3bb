/*
 * Paints a Synth table header's border: a vertical divider in the style's foreground colour at
 * each column's right edge, plus the UI manager's ascending or descending sort icon in the column
 * holding the table's primary sort key. Columns are walked left to right, building an x offset
 * from column widths and the column margin.
 */
package cz.welrolin.launcher.common.laf;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.List;

import javax.swing.Icon;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.UIManager;
import javax.swing.plaf.synth.ColorType;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class SapiSynthPainter extends SynthPainter {

	@Override
	public void paintTableHeaderBorder(SynthContext context, Graphics g, int x, int y, int w, int h) {
		// Draws on a copy of the graphics so paint changes do not leak to the caller; the copy is
		// disposed at the end.
		Graphics2D g2 = (Graphics2D) g.create();

		Color darkColor = context.getStyle().getColor(context, ColorType.FOREGROUND);

		JTableHeader header = (JTableHeader) context.getComponent();
		TableColumnModel model = header.getColumnModel();

		int colCount = model.getColumnCount();
		int curPos = 0;
		for (int i = 0; i < colCount; i++) {
			// The -1 puts the divider on the column's last pixel; widths 75 and 75 with margin 1
			// give dividers at 74 and 149.
			curPos += model.getColumn(i).getWidth() - 1;

			g2.setPaint(darkColor);
			g2.drawLine(x + curPos, y, x + curPos, y + h - 1);

			// sorting
			RowSorter<? extends TableModel> rowSorter = header.getTable().getRowSorter();
			if (rowSorter != null) {
				List<? extends RowSorter.SortKey> sortKeys = rowSorter.getSortKeys();
				if (sortKeys.size() > 0) {
					// Only the first sort key gets an icon, so secondary sort columns stay
					// unmarked.
					RowSorter.SortKey sortKey = sortKeys.get(0);
					if (sortKey.getColumn() == i) {

						SortOrder sortOrder = sortKey.getSortOrder();
						switch (sortOrder) {
						case ASCENDING: {
							Icon iconAsc = UIManager.getIcon("Table.ascendingSortIcon");
							// The icon is right-aligned against the divider and vertically
							// centred; with h 20 and icon height 8 its top sits 6 below y.
							iconAsc.paintIcon(header, g2,
									x + curPos - iconAsc.getIconWidth(),
									y + (h - iconAsc.getIconHeight()) / 2);
							break;
						}
						case DESCENDING: {
							Icon iconDesc = UIManager.getIcon("Table.descendingSortIcon");
							iconDesc.paintIcon(header, g2,
									x + curPos - iconDesc.getIconWidth(),
									y + (h - iconDesc.getIconHeight()) / 2);
							break;
						}
						default:
							break;
						}
					}
				}
			}

			// The margin is added after drawing, so the next column's offset starts past the gap.
			curPos += model.getColumnMargin();
		}
		g2.dispose();
	}
}
