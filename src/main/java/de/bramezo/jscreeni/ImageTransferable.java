/*
 * Wraps one Image so it can go on the system clipboard: the flavor list and the support check both
 * name only DataFlavor.imageFlavor, and getTransferData returns the stored image unchanged for
 * that flavor.
 */
package de.bramezo.jscreeni;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Hands an image to the clipboard as DataFlavor.imageFlavor, the only flavor it offers.
 */
public class ImageTransferable implements Transferable
{
    private Image image;

    public ImageTransferable(Image image)
    {
        this.image = image;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors()
    {
        return new DataFlavor[] { DataFlavor.imageFlavor };
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor)
    {
        return DataFlavor.imageFlavor.equals(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
    {
        // Any other flavor, null included, is refused with UnsupportedFlavorException instead of
        // yielding the image.
        if(!isDataFlavorSupported(flavor))
        {
            throw new UnsupportedFlavorException(flavor);
        }
        return image;
    }
}
