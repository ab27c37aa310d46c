/* Stand-in for CDT: org.eclipse.cdt.ui.CDTSharedImages, only the image lookup the plug-in calls. */
package org.eclipse.cdt.ui;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.FrameworkUtil;

/**
 * Images by their path in this bundle (e.g. {@code icons/obj16/correction_change.gif}), created once and kept. The
 * stand-in ships no art: a path without an image gives a transparent 16x16 placeholder, also created once.
 */
public class CDTSharedImages {
    private static final Map<String, Image> IMAGES = new HashMap<>();
    private static Image placeholder;

    private CDTSharedImages() {
    }

    public static synchronized Image getImage(String key) {
        Image image = IMAGES.get(key);
        if (image == null) {
            URL url = FileLocator.find(FrameworkUtil.getBundle(CDTSharedImages.class), new Path(key));
            image = url == null ? null : ImageDescriptor.createFromURL(url).createImage(false);
            if (image == null) {
                image = placeholder();
            }
            IMAGES.put(key, image);
        }
        return image;
    }

    private static Image placeholder() {
        if (placeholder == null) {
            ImageData data = new ImageData(16, 16, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
            data.alphaData = new byte[16 * 16];
            placeholder = new Image(Display.getDefault(), data);
        }
        return placeholder;
    }
}
