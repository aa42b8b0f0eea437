// Stand-in for the host platform's sub entry type: an entry below an entry.
package kd.bos.entity;

public class SubEntryType extends EntryType {

    public SubEntryType(String name, EntityType parent) {
        super(name, parent);
    }
}
