/* Stand-in of the kd.bos form platform (a host program not available here): the grid of a tree entry. */
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class TreeEntryGrid extends Control {

    private Boolean collapse = Boolean.TRUE;

    public TreeEntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public Boolean getCollapse() {
        return collapse;
    }

    public void setCollapse(Boolean collapse) {
        this.collapse = collapse;
    }
}
