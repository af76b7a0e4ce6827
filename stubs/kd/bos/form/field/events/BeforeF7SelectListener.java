/* Stand-in of the kd.bos form platform (a host program not available here): told before a basedata field's F7 opens. */
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent evt);
}
