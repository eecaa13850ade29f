/*
 * An ArrayList that carries a Paginator with paging totals. The constructors and setPaginator
 * never store null, so the deprecated accessors can delegate to it directly.
 */
package com.nortator.core.tools;

import java.util.ArrayList;
import java.util.Collection;

public class PageList extends ArrayList<Object> {

	private static final long serialVersionUID = 3257568390985103409L;
	private Paginator paginator;
	
	public PageList() {
		paginator = new Paginator();
	}

	public PageList(Collection<?> c) {
		this(c, null);
	}
	
	public PageList(Collection<?> c, Paginator paginator) {
		super(c);
		this.paginator = (paginator == null ? new Paginator() : paginator);
	}
	
	public Paginator getPaginator() {
        return paginator;
    }
	
	public void setPaginator(Paginator paginator) {
        if (paginator != null) {
            this.paginator = paginator;
        }
    }

	@Deprecated
	public int getPageSize() {
		return paginator.getItemsPerPage();
	}

	@Deprecated
	public int getTotalItem() {
		return paginator.getItems();
	}
	
	@Deprecated
	public int getTotalPage() {
		return paginator.getPages();
	}

	@Deprecated
	public void setPageSize(int pageSize) {
		paginator.setItemsPerPage(pageSize);
	}

	@Deprecated
	public void setTotalItem(int totalItem) {
		paginator.setItems(totalItem);
	}

	@Deprecated
	public void setTotalPage(int totalPage) {
		// Pages are stored as an item count: with 20 items per page, setTotalPage(3) sets items to
		// 60.
		setTotalItem(getPageSize() * totalPage);
	}
}
