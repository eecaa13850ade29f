/*
 * Derives a page count from a page size, which defaults to 10, and an item count.
 */
package com.nortator.core.tools;

/**
 * 分页：每页条数、总条数，页数由两者得出。
 */
public class Paginator {

	private int itemsPerPage = 10;
	private int items;

	public int getItemsPerPage() {
		return itemsPerPage;
	}

	public void setItemsPerPage(int itemsPerPage) {
		this.itemsPerPage = itemsPerPage;
	}

	public int getItems() {
		return items;
	}

	public void setItems(int items) {
		this.items = items;
	}

	public int getPages() {
		// Rounds up: 25 items at 10 per page give 3 pages; a size of 0 or less gives 0.
		return itemsPerPage > 0 ? (items + itemsPerPage - 1) / itemsPerPage : 0;
	}
}
