/*
 * Extends Facet with a list of child TagFacet nodes, forming a tree; the list starts empty rather
 * than null.
 */
package jp.co.taltario.shoppingsearch.model.entity;

import java.util.ArrayList;
import java.util.List;

public class TagFacet extends Facet {
	
	protected List<TagFacet> childList = new ArrayList<TagFacet>();

	public List<TagFacet> getChildList() {
		return childList;
	}

	public void setChildList(List<TagFacet> childList) {
		this.childList = childList;
	}
	
}
