package de.dalredor.abasoftlogger;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.TransferHandler;

/**
 * Class to handle drag & drop operations
 */
public class DragAndDropHandler extends TransferHandler {
	LogViewer logViewer;

	/** 
	 * Instantiates a new drag & drop handler for the given 
	 * log viewer object.
	 *
	 * @param logViewer the log viewer object
	 */
	public DragAndDropHandler(LogViewer logViewer) {
		this.logViewer = logViewer;
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.TransferHandler#importData(javax.swing.TransferHandler.TransferSupport)
	 */
	@Override
	public boolean importData(TransferHandler.TransferSupport support) {
		// Only file-list flavors are handled; any other drop reports false.
		for(DataFlavor df : support.getDataFlavors()) {
			if(df.isFlavorJavaFileListType()) {
				try {
					@SuppressWarnings("rawtypes")
					List files =(List) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
					for(Object o : files) {
						File f = (File) o;
						// Only the first file is opened; an empty list still returns true without
						// opening anything.
						logViewer.openFile(f);
						// Only open the first file
						break;
					}
					return true;
				} catch (UnsupportedFlavorException | IOException e) {
					// Empty
				}
			}
		}
		// Reached when no file-list flavor is offered or reading the transfer data failed.
		return false;
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.TransferHandler#canImport(javax.swing.TransferHandler.TransferSupport)
	 */
    @Override
    public boolean canImport(TransferHandler.TransferSupport support) {
		for(DataFlavor df : support.getDataFlavors()) {
			if(df.isFlavorJavaFileListType()) {
				support.setShowDropLocation(true);
				return true;
			}
		}
		return false;
    }
}
