package cfm;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

/**
 * A panel that draws an image, scaled to its set size, behind its children. Without an image it is
 * a plain panel.
 */
public class ImagePanel extends JPanel {

    private final int width;
    private final int height;
    private Image image;

    public ImagePanel(int width, int height) {
        this.width = width;
        this.height = height;
        setPreferredSize(new Dimension(width, height));
    }

    public ImagePanel(String resource, int width, int height) {
        this(width, height);
        setImage(resource);
    }

    /**
     * @param resource the image's resource path; a missing resource leaves no image
     */
    public void setImage(String resource) {
        image = BasicView.getImage(resource);
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        // The background is painted first, then the image. Children are painted after this method,
        // so they lie on top.
        super.paintComponent(g);
        if (image != null) {
            // Drawn at the size given at construction, not at the panel's current size. The panel
            // is the observer, so it repaints while the image loads.
            g.drawImage(image, 0, 0, width, height, this);
        }
    }
}
