// Stand-in for the host platform's link entry type: an entry row's links to its source rows.
package kd.bos.entity;

public class LinkEntryType extends EntryType {

    public LinkEntryType(String name, EntityType parent) {
        super(name, parent);
    }
}
