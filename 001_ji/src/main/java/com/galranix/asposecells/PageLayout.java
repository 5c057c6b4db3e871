package com.galranix.asposecells;

import com.aspose.cells.Cells;

/**
 * One printed page of a sheet. It starts at startColumn/startRow and takes further columns and
 * rows while their total width and height fit the sheet's page size. x,y is the page origin; right
 * and bottom are its far edges.
 */
public class PageLayout {

	private PageSequence		context			= null;
	private PrintSettings		options 		= null;
	private SheetContext		sheet			= null;
	private Cells				cells 			= null;
	private int					pageIndex		= -1;
	private int					maxColumn		= -1;					// max column across all rows on a sheet
	private double				fittedWidth		= -1d;
	private double				fittedHeight	= -1d;
	private double				x				= 0d;
	private double				y				= 0d;
	private double				right			= 0d;
	private double				bottom			= 0d;
	private int					startColumn		= 0;
	private int					endColumn		= 0;
	private int					startRow		= 0;
	private int					endRow			= 0;
	
	public PageLayout(PageSequence context, PrintSettings options, SheetContext sheet, int pageIndex, int startColumn, int startRow, double x, double y) {
		super();
		this.context 		= context;
		this.options		= options;
		this.sheet			= sheet;
		
		this.cells			= sheet.getWorksheet().getCells();
		
		// synchronize with sheet context
		this.pageIndex 		= pageIndex;
		this.maxColumn		= sheet.getMaxColumn();
		
		// set preliminary positions
		this.startColumn 	= startColumn;
		this.startRow		= startRow;
		this.x 				= x;
		this.y 				= y;
		
		// determine column positions
		fitColumns();
		// Must run after fitColumns, because it reads endColumn and any column widths that padding
		// changed.
		computeRightEdge();
		
		// determine row positions
		fitRows();
		// Must run after fitRows for the same reason.
		computeBottomEdge();
	}

	public double getFittedWidth() {
		return fittedWidth;
	}

	public double getFittedHeight() {
		return fittedHeight;
	}
	
	public int getStartColumn() {
		return startColumn;
	}

	public int getEndColumn() {
		return endColumn;
	}

	public int getStartRow() {
		return startRow;
	}

	public int getEndRow() {
		return endRow;
	}

	public int getMaxColumn() {
		return maxColumn;
	}

	/**
	 * Starts with the width of startColumn even if it alone exceeds the page, so a page always
	 * holds at least one column. For example, with a page width of 8.0 and columns of 3.0 each,
	 * the second column brings the total to 6.0 and the third would make 9.0, so endColumn is
	 * startColumn+1.
	 */
	private void fitColumns() {
		int 	currentColumn 	= this.startColumn;
		double 	fittedWidth		= this.cells.getColumnWidthInch(currentColumn);
		double	pageWidth		= this.sheet.getPageWidth();
		
		while ( currentColumn < this.sheet.getLastColumn() ) {
			double nextWidth = this.cells.getColumnWidthInch(currentColumn + 1);
			if ( (fittedWidth + nextWidth) > pageWidth ) {
				break;
			}
			else {
				currentColumn++;
				fittedWidth += nextWidth;
			}
		}
		
		// add blank columns up to page size if not yet near the end
		if ( (currentColumn >= this.sheet.getLastColumn()) && !this.sheet.isColumnsPadded() ) {
			// The flag is set before padding, so padding happens at most once per sheet.
			this.sheet.setColumnsPadded(true);
			if ( fittedWidth < pageWidth ) {
				int i = 0;
				// Uses <=, so the loop always ends past pageWidth and the trim below applies.
				while ( fittedWidth <= pageWidth ) {
					currentColumn++;
					i++;
					this.options.padColumn(this.cells, PrintSettings.PAD_STYLE, currentColumn, PrintSettings.PAD_COLUMN_WIDTH);
					fittedWidth += this.cells.getColumnWidthInch(currentColumn);
				}
				
				// log this condition
				this.context.getLogger().log(1, "Last data column: "+ currentColumn +", "+ i +" columns added to pad to page width");
				
				// record the number of added columns
				this.sheet.setPaddedColumns(i);
				
				// adjust the width to page end
				if ( fittedWidth > pageWidth ) {
					// For example, with a page width of 8.0, padding ending at 8.5 and a last
					// column of 1.0: lastWidth is 7.5, the column is set to 0.5, and fittedWidth
					// becomes 8.0.
					double lastWidth = fittedWidth - this.cells.getColumnWidthInch(currentColumn);
					this.cells.setColumnWidthInch(currentColumn, pageWidth - lastWidth);
					fittedWidth = lastWidth + this.cells.getColumnWidthInch(currentColumn);
				}
			}

			// record last data column
			this.sheet.setLastDataColumn(currentColumn);
		}
		
		// set result
		this.endColumn 		= currentColumn;
		this.fittedWidth	= fittedWidth;
	}
	
	private void fitRows() {
		int			currentRow  = this.startRow;
		double		fittedHeight= this.cells.getRowHeightInch(currentRow);
		double	 	pageHeight	= this.sheet.getPageHeight();
		
		// Runs while currentRow < lastRow, so currentRow stops at lastRow at most, as with the
		// columns.
		while ( currentRow < this.sheet.getLastRow() ) {
			double nextHeight = this.cells.getRowHeightInch(currentRow + 1);
			if ( (fittedHeight + nextHeight) > pageHeight ) {
				break;
			}
			else {
				currentRow++;
				fittedHeight += nextHeight;
			}
		}
		
		// add blank rows up to page size if not yet near the end
		if ( (currentRow >= this.sheet.getLastRow()) && !this.sheet.isRowsPadded() ) {
			this.sheet.setRowsPadded(true);
			if ( fittedHeight < pageHeight ) {
				int i = 0;
				// Stops once the total reaches pageHeight; an exact match skips the trim below.
				while ( fittedHeight < pageHeight ) {
					currentRow++;
					i++;
					this.options.padRow(this.cells, PrintSettings.PAD_STYLE, currentRow, PrintSettings.PAD_ROW_HEIGHT);
					fittedHeight += this.cells.getRowHeightInch(currentRow);
				}
			
				// log this condition
				this.context.getLogger().log(1, "Last data row   : "+ currentRow +", "+ i +" rows added to pad to page height");
				
				// record the number of added rows
				this.sheet.setPaddedRows(i);
			
				// adjust the height to page end
				if ( fittedHeight > pageHeight ) {
					// For example, with a page height of 10.0, a total of 10.3 and a last row of
					// 0.5: that row is set to 0.2.
					double lastHeight = fittedHeight - this.cells.getRowHeightInch(currentRow);
					this.cells.setRowHeightInch(currentRow, pageHeight - lastHeight);
					fittedHeight = lastHeight + this.cells.getRowHeightInch(currentRow);
				}
			}

			// record last data row
			this.sheet.setLastDataRow(currentRow);
		}
		
		// set results
		this.endRow 		= currentRow;
		this.fittedHeight	= fittedHeight;
	}
	
	/**
	 * Sums startColumn..endColumn inclusive, using widths as they are after padding and trimming.
	 */
	private void computeRightEdge() {
		int currentColumn = this.startColumn;
		double width = 0d;
		this.cells.getColumnWidthInch(currentColumn);
		while ( currentColumn <= this.endColumn ) {
			width += this.cells.getColumnWidthInch(currentColumn++);
		}
		this.right = this.x + width;
	}
	
	private void computeBottomEdge() {
		int currentRow = this.startRow;
		double height = 0d;
		this.cells.getRowHeightInch(currentRow);
		while ( currentRow <= this.endRow ) {
			height += this.cells.getRowHeightInch(currentRow++);
		}
		this.bottom = this.y + height;
	}
	
	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getRight() {
		return right;
	}

	public double getBottom() {
		return bottom;
	}

	/**
	 * Only the shared collaborators are dropped; cells and the computed bounds stay readable.
	 */
	public void release() {
		this.context	= null;
		this.options	= null;
		this.sheet		= null;
	}
}
