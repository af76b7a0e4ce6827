/* Stand-in of the kd.bos form platform (a host program not available here): told of a click on a control. */
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {

    void click(EventObject evt);
}
