/*
 * Wraps one AWT image as clipboard content that offers a single flavor, the image flavor, and
 * hands back the stored image only for that flavor.
 */
package com.bellaza.atcapture.utilities;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Puts an image on the system clipboard.
 */
public class CopyImg implements Transferable {

	private final Image image;

	public CopyImg(Image image) {
		this.image = image;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { DataFlavor.imageFlavor };
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return DataFlavor.imageFlavor.equals(flavor);
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		// Any other flavor fails with UnsupportedFlavorException instead of returning the image.
		if (!isDataFlavorSupported(flavor)) throw new UnsupportedFlavorException(flavor);
		return image;
	}
}
