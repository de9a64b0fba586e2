/*
 * Stand-in for the TableFixHeaders library (no registry serves it): a small table view. It asks
 * its adapter for every cell's view, sizes the cells by getWidth and getHeight, and keeps the
 * header row (row -1) and the first column (column -1) fixed while a drag scrolls the body.
 */
package com.inqbarna.tablefixheaders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.inqbarna.tablefixheaders.adapters.BaseTableAdapter;

public class TableFixHeaders extends ViewGroup {

	private BaseTableAdapter adapter;
	private int[] left = new int[0];
	private int[] top = new int[0];
	private int offsetX, offsetY, lastX, lastY;
	private boolean dragging;
	private final int touchSlop;

	public TableFixHeaders(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** The cell's place in the table, kept with its view. */
	private static class Cell extends ViewGroup.LayoutParams {
		final int row, column;

		Cell(int row, int column) {
			super(0, 0);
			this.row = row;
			this.column = column;
		}
	}

	public void setAdapter(BaseTableAdapter adapter) {
		this.adapter = adapter;
		removeAllViews();
		offsetX = offsetY = 0;
		int rows = adapter.getRowCount(), columns = adapter.getColumnCount();
		// The body first, then the first column, the header row and the corner: the fixed cells
		// are drawn over the body and get touches first.
		for (int row = 0; row < rows; row++) {
			for (int column = 0; column < columns; column++) {
				addCell(row, column);
			}
		}
		for (int row = 0; row < rows; row++) {
			addCell(row, -1);
		}
		for (int column = -1; column < columns; column++) {
			addCell(-1, column);
		}
	}

	private void addCell(int row, int column) {
		addView(adapter.getView(row, column, null, this), new Cell(row, column));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (adapter != null) {
			// left[c + 1] and top[r + 1] are the places of column c and row r before scrolling.
			left = new int[adapter.getColumnCount() + 2];
			top = new int[adapter.getRowCount() + 2];
			for (int c = 1; c < left.length; c++) {
				left[c] = left[c - 1] + adapter.getWidth(c - 2);
			}
			for (int r = 1; r < top.length; r++) {
				top[r] = top[r - 1] + adapter.getHeight(r - 2);
			}
			for (int i = 0; i < getChildCount(); i++) {
				Cell cell = (Cell) getChildAt(i).getLayoutParams();
				getChildAt(i).measure(
						MeasureSpec.makeMeasureSpec(adapter.getWidth(cell.column), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(adapter.getHeight(cell.row), MeasureSpec.EXACTLY));
			}
		}
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			Cell cell = (Cell) child.getLayoutParams();
			int x = cell.column == -1 ? 0 : left[cell.column + 1] - offsetX;
			int y = cell.row == -1 ? 0 : top[cell.row + 1] - offsetY;
			child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		int x = (int) event.getX(), y = (int) event.getY();
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			lastX = x;
			lastY = y;
			dragging = false;
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			dragging = Math.abs(x - lastX) > touchSlop || Math.abs(y - lastY) > touchSlop;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE && left.length > 0) {
			int x = (int) event.getX(), y = (int) event.getY();
			offsetX = Math.max(0, Math.min(offsetX + lastX - x, left[left.length - 1] - getWidth()));
			offsetY = Math.max(0, Math.min(offsetY + lastY - y, top[top.length - 1] - getHeight()));
			lastX = x;
			lastY = y;
			requestLayout();
		}
		return true;
	}
}
