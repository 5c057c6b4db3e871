/*
 * Holds one worksheet's paging state. The last column, last row and page size are fixed at
 * construction. The padding flags, pad counts and last data cell are changed through setters as
 * padding is added.
 */
package com.galranix.asposecells;

import com.aspose.cells.Worksheet;

/** A sheet being cut into pages: its last data cell, page size (inches) and padding state. */
public class SheetContext {

	private final Worksheet worksheet;
	private final int lastColumn, lastRow;
	private final double pageWidth, pageHeight;
	private boolean columnsPadded, rowsPadded;
	/**
	 * The last data column and row start equal to the constructor's last column and row and change
	 * only through their setters.
	 */
	private int paddedColumns, paddedRows, lastDataColumn, lastDataRow;

	public SheetContext(Worksheet worksheet, int lastColumn, int lastRow, double pageWidth, double pageHeight) {
		this.worksheet = worksheet;
		this.lastColumn = lastDataColumn = lastColumn;
		this.lastRow = lastDataRow = lastRow;
		this.pageWidth = pageWidth;
		this.pageHeight = pageHeight;
	}

	public Worksheet getWorksheet() { return worksheet; }
	public int getLastColumn() { return lastColumn; }
	public int getLastRow() { return lastRow; }
	/**
	 * Returns the last column fixed at construction, not the settable last data column.
	 */
	public int getMaxColumn() { return lastColumn; }
	public double getPageWidth() { return pageWidth; }
	public double getPageHeight() { return pageHeight; }
	public boolean isColumnsPadded() { return columnsPadded; }
	public void setColumnsPadded(boolean padded) { columnsPadded = padded; }
	public boolean isRowsPadded() { return rowsPadded; }
	public void setRowsPadded(boolean padded) { rowsPadded = padded; }
	public void setPaddedColumns(int n) { paddedColumns = n; }
	public void setPaddedRows(int n) { paddedRows = n; }
	public void setLastDataColumn(int column) { lastDataColumn = column; }
	public void setLastDataRow(int row) { lastDataRow = row; }
	public int getLastDataColumn() { return lastDataColumn; }
	public int getLastDataRow() { return lastDataRow; }
}
