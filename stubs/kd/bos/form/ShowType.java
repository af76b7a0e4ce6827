/* Stand-in of the kd.bos form platform (a host program not available here): where a shown form opens. */
package kd.bos.form;

public enum ShowType {
    Modal
}
