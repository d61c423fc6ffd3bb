/*
 * Extends the SwingX login pane so its server list can be typed into and read back. Both
 * setServers and getServers reach the parent's private server combo box by reflection and fall
 * back to the parent's behaviour when that lookup fails. A static helper renders a banner image
 * with text for subclasses that override the banner.
 */
package cz.welrolin.launcher.common;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.UIManager;

import org.jdesktop.swingx.JXLoginPane;
import org.jdesktop.swingx.util.GraphicsUtilities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LauncherJXLoginPane extends JXLoginPane {

	private static final long serialVersionUID = 1L;
	
	private final static Logger LOG = LoggerFactory.getLogger(LauncherJXLoginPane.class);
	
	public LauncherJXLoginPane() {
		super();
	}
	
	@Override
	public void setServers(List<String> list) {
		super.setServers(list);
		// make the server combo box editable
		final JComboBox<String> cb = getServerComboBox();
		// A null combo box means the reflective lookup failed, so the list stays as the parent set
		// it.
		if (cb != null) {
			cb.setEditable(true);
		}
	}
	
	@Override
	public List<String> getServers() {
		final JComboBox<String> cb = getServerComboBox();
		if (cb != null) {
			// Returns the combo's current items in display order rather than the list originally
			// passed to setServers.
			List<String> servers = new ArrayList<>();
			for (int i=0; i<cb.getItemCount(); i++) {
				servers.add(cb.getItemAt(i));
			}
			return servers;
		} else {
			return super.getServers();
		}
	}
	
	private JComboBox<String> getServerComboBox() {
		try {
			// Depends on the parent declaring a field named serverCombo; a missing or inaccessible
			// field ends in the catch, which logs and returns null.
			final Field field = JXLoginPane.class.getDeclaredField("serverCombo");
			if (!field.isAccessible()) {
				field.setAccessible(true);
			}
			return (JComboBox<String>)field.get(this);
		} catch (Exception e) {
			LOG.error(null, e);
			return null;
		}
	}
	
    @SuppressWarnings("restriction")
	protected static Image createBanner(ImageIcon bannerIcon, String text) {
        int w = bannerIcon.getIconWidth();
        int h = bannerIcon.getIconHeight();
        // Text starts at 5% of the width and its baseline sits at 75% of the height: for a 400x60
        // icon that is x 20, y 45.
        float loginStringX = w * 0.05f;
        float loginStringY = h * 0.75f;
        // The image matches the icon's size, so the icon is drawn at 0,0 without scaling.
        BufferedImage img = GraphicsUtilities.createCompatibleImage(w, h);
        Graphics2D g2 = img.createGraphics();
        try {
            Font font = UIManager.getFont("JXLoginPane.bannerFont");
            g2.setFont(font);
            try {
                g2.setRenderingHint(RenderingHints.KEY_RENDERING,
                    RenderingHints.VALUE_RENDER_QUALITY);
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

                g2.drawImage(bannerIcon.getImage(), 0, 0, bannerIcon.getImageObserver());
                g2.drawString(text, loginStringX, loginStringY);
            }
            finally {
                g2.dispose();
            }
        }
        finally {
            g2.dispose();
        }
        return img;
    }	

}
