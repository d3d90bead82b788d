/*
 * Stand-in for the outside org.corebounce utility library, which no registry serves:
 * a small working replacement of the members the editor calls.
 */
package org.corebounce.swt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;

/**
 * Shared images made from image descriptors at a given size; they live as long as the display.
 */
public final class ImageRegistry {

	private static final Map<List<Object>, Image> IMAGES = new HashMap<>();

	private ImageRegistry() {
	}

	/**
	 * The descriptor's image scaled to {@code width} x {@code height}, made once per descriptor and size
	 * (on the display thread).
	 */
	public static synchronized Image getImageDescriptorImage(ImageDescriptor descriptor, int width, int height) {
		List<Object> key = List.of(descriptor, width, height);
		Image image = IMAGES.get(key);
		if (image == null || image.isDisposed()) {
			Display display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
			ImageData data = descriptor.getImageData(100);
			if (data == null)
				data = ImageDescriptor.getMissingImageDescriptor().getImageData(100);
			image = new Image(display, data.scaledTo(width, height));
			IMAGES.put(key, image);
		}
		return image;
	}
}
