/* Stand-in of the kd.bos form platform (a host program not available here): whom a shown form reports to on closing. */
package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

public class CloseCallBack {

    private final AbstractFormPlugin plugIn;
    private final String actionId;

    public CloseCallBack(AbstractFormPlugin plugIn, String actionId) {
        this.plugIn = plugIn;
        this.actionId = actionId;
    }

    public AbstractFormPlugin getPlugIn() {
        return plugIn;
    }

    public String getActionId() {
        return actionId;
    }
}
