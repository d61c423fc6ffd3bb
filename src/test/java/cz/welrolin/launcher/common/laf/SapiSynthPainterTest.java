package cz.welrolin.launcher.common.laf;

import static org.junit.Assert.assertEquals;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.plaf.synth.SynthLookAndFeel;
import javax.swing.table.JTableHeader;

import org.junit.Test;

import cz.welrolin.launcher.common.Main;

public class SapiSynthPainterTest {

	@Test
	public void sortedHeaderShowsSeparatorsAndTheSortArrow() throws Exception {
		final SynthLookAndFeel laf = new SynthLookAndFeel();
		// Resources named in the Synth file are looked up relative to Main.class.
		laf.load(Main.class.getResourceAsStream("/cz/welrolin/launcher/common/laf/modern/synth-laf.xml"), Main.class);
		UIManager.setLookAndFeel(laf);

		final JTable table = new JTable(new Object[][] { { "b", 1 }, { "a", 2 } }, new Object[] { "", "" });
		table.setAutoCreateRowSorter(true);
		// One toggle sorts column 0 ascending.
		table.getRowSorter().toggleSortOrder(0);
		// Nothing is shown, so sizes are set by hand; 200 pixels over two columns gives 100 each,
		// so the first column ends at x = 99.
		table.setSize(200, 40);
		table.doLayout();
		final JTableHeader header = table.getTableHeader();
		header.setSize(200, 21);

		final BufferedImage image = new BufferedImage(200, 21, BufferedImage.TYPE_INT_RGB);
		final Graphics2D g = image.createGraphics();
		header.paint(g);
		g.dispose();

		// the separator at the end of the first column in the style's foreground colour
		assertEquals(0x7A8799, image.getRGB(99, 2) & 0xFFFFFF);
		// the ascending arrow's base row, right of the sorted column's text, ending at the separator
		for (int x = 90; x < 99; x++) {
			assertEquals("x=" + x, 0x204A87, image.getRGB(x, 12) & 0xFFFFFF);
		}
		// The same row in the unsorted second column shows only the background, with no arrow.
		assertEquals(0xE8ECF2, image.getRGB(190, 12) & 0xFFFFFF);
	}
}
